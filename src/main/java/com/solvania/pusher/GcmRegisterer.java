/*
 * Registers the device with Google Cloud Messaging on a background thread and caches the returned
 * registration ID in shared preferences, tagged with the app version at the time it was stored.
 * After registration, the callback gets the ID read back from preferences; getRegistrationId
 * treats that stored ID as empty once the app version changes. Preference access goes through
 * PusherHelper with the held Context.
 */
package com.solvania.pusher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

class GcmRegisterer {
    Context mContext;
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    GcmRegisterer(Context context) {
        this.mContext = context;
    }

    /**
     * Returns an empty string when no ID is stored. Integer.MIN_VALUE as the default version makes
     * a missing version count as a mismatch, unless getAppVersion returns that same value.
     */
    private String getRegistrationId() {
        final SharedPreferences prefs = PusherHelper.getGCMPreferences(mContext);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            registrationId = "";
        } else {
            // A stored ID is discarded when the app version has changed
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = PusherHelper.getAppVersion(mContext);
            if (registeredVersion != currentVersion) {
                registrationId = "";
            }
        }
        return registrationId;
    }

    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = PusherHelper.getGCMPreferences(mContext);
        // commit writes synchronously, so the ID is already in preferences when onPostExecute
        // reads it back.
        prefs.edit().putString(PROPERTY_REG_ID, regId).putInt(PROPERTY_APP_VERSION, PusherHelper.getAppVersion(mContext)).commit();
    }

    void registerInBackgroundInner(final String projectId, final GetRegistrationIdCallback callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = null;
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    String regid = gcm.register(projectId);
                    storeRegistrationId(regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(final String msg) {
                if (callback != null) {
                    if (msg == null) {
                        callback.onSuccess(getRegistrationId());
                    } else {
                        callback.onFailure(msg);
                    }
                }
            }
        }.execute(null, null, null);
    }
}
