package com.lanretix.au.android.brandgarden.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * A signed-in Facebook session (token, expiry, user id and name), kept in its own
 * SharedPreferences file.
 */
public class Session {

	private static final String PREFS_NAME = "facebook-session";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_EXPIRES = "expires_in";
	private static final String KEY_UID = "uid";
	private static final String KEY_NAME = "name";

	/** The same app id as ItemDetailActivity's login. */
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	private Facebook fb;
	private String uid;
	private String name;

	public Session(Facebook fb, String uid, String name) {
		this.fb = fb;
		this.uid = uid;
		this.name = name;
	}

	public Facebook getFb() {
		return fb;
	}

	/**
	 * Saves the Facebook object's token and expiry with the user id and name.
	 */
	public boolean save(Context context) {
		// Stores what fb holds at this moment. commit returns false when the write fails.
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_TOKEN, fb.getAccessToken());
		editor.putLong(KEY_EXPIRES, fb.getAccessExpires());
		editor.putString(KEY_UID, uid);
		editor.putString(KEY_NAME, name);
		return editor.commit();
	}

	/**
	 * The saved session, or null when none is saved or its token is no longer valid.
	 */
	public static Session restore(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A new Facebook object is built on each call. A missing token reads as null and a missing
		// expiry as 0. isSessionValid alone decides whether a session is returned.
		Facebook fb = new Facebook(APP_ID);
		fb.setAccessToken(prefs.getString(KEY_TOKEN, null));
		fb.setAccessExpires(prefs.getLong(KEY_EXPIRES, 0));
		if (!fb.isSessionValid()) {
			return null;
		}
		// uid and name are null when they were not stored.
		return new Session(fb, prefs.getString(KEY_UID, null), prefs.getString(KEY_NAME, null));
	}

	public static void clearSavedSession(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// Removes every key of this session file, and nothing in any other file.
		editor.clear();
		editor.commit();
	}
}
