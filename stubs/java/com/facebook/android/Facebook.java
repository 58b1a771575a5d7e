// Stand-in for com.facebook.android.Facebook: replaces the classic Facebook Android SDK (2012).
// Sign-in happens locally: authorize makes up an access token and hands it to the listener as the
// SDK did ("access_token", "expires_in"); logout clears it. No network.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

    public static final int FORCE_DIALOG_AUTH = -1;

    private final String mAppId;

    private String mAccessToken = null;

    /** Expiry in epoch milliseconds; 0 = never expires. */
    private long mAccessExpires = 0;

    public Facebook(String appId) {
        mAppId = appId;
    }

    /**
     * Signs in at once: the token is stored on this object, then listener.onComplete gets it
     * ("expires_in" "0" = no expiry). Permissions and activityCode are ignored.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode,
            DialogListener listener) {
        Bundle values = new Bundle();
        values.putString("access_token", "local-" + mAppId + "-" + System.currentTimeMillis());
        values.putString("expires_in", "0");
        setAccessToken(values.getString("access_token"));
        setAccessExpires(0);
        listener.onComplete(values);
    }

    /** Clears the token; returns "true" as auth.expireSession did. */
    public String logout(Context context) throws MalformedURLException, IOException {
        setAccessToken(null);
        setAccessExpires(0);
        return "true";
    }

    public boolean isSessionValid() {
        return getAccessToken() != null
                && (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public static interface DialogListener {

        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();
    }
}
