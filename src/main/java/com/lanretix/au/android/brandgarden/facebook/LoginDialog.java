/*
 * Handles the outcome of the Facebook login dialog. On success it wraps the Facebook object in a
 * new Session, saves it with the given context and then notifies the callback. Error and cancel do
 * nothing, so the callback fires only after a successful login.
 */
package com.lanretix.au.android.brandgarden.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Facebookのダイアログイベントのリスナークラス。
 *
 */
public class LoginDialog implements Facebook.DialogListener {
	private LoginCallbacks mCallback;
	private Facebook mFacebook;
	private Context mContext;
	
	/**
	 * Constructor
	 */
	public LoginDialog(Facebook fb, Context context,
			LoginCallbacks callback) {
		this.mFacebook = fb;
		this.mContext = context;
		this.mCallback = callback;
	}

	public void onComplete(Bundle values) {
		Session session = new Session(mFacebook, null, null);
		session.save(mContext);
		mCallback.onComplete();
	}

	public void onFacebookError(FacebookError e) {
	}

	public void onError(DialogError e) {
	}

	public void onCancel() {
	}
}
