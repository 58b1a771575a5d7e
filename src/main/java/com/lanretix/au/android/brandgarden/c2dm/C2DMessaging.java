package com.lanretix.au.android.brandgarden.c2dm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored state of the legacy C2DM registration (own preference file).
 */
public class C2DMessaging {

	/**
	 * Preference file of the C2DM state
	 */
	private static final String PREFERENCE = "com.google.android.c2dm";

	private static final String KEY_REGISTRATION_ID = "dm_registration";

	private static final String KEY_BACKOFF = "backoff";

	/**
	 * First retry delay in ms
	 */
	private static final long DEFAULT_BACKOFF = 30000;

	private C2DMessaging() {
	}

	/**
	 * @return the stored registration id, "" when none
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(KEY_REGISTRATION_ID, "");
	}

	/**
	 * Package-private, so only code in this package, such as C2DMBaseReceiver, stores an id.
	 */
	static void setRegistrationId(Context context, String registrationId) {
		getPreferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	public static void clearRegistrationId(Context context) {
		// Stores an empty value instead of removing the key, so getRegistrationId reads the same
		// as when the app was never registered.
		getPreferences(context).edit().putString(KEY_REGISTRATION_ID, "").commit();
	}

	public static long getBackoff(Context context) {
		// Gives 30000 ms (30 s) until setBackoff stores a value.
		return getPreferences(context).getLong(KEY_BACKOFF, DEFAULT_BACKOFF);
	}

	public static void setBackoff(Context context, long backoff) {
		getPreferences(context).edit().putLong(KEY_BACKOFF, backoff).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	}
}
