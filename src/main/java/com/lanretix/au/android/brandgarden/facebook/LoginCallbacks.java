package com.lanretix.au.android.brandgarden.facebook;

/**
 * Called once a Facebook login has completed and its session has been saved.
 */
public interface LoginCallbacks {
	/**
	 * The callback for onComplete login via Facebook.
	 */
	public void onComplete();
}
