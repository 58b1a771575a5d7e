// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil: replaces the Google Play
// services client class. Play services always count as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error code is ever produced, so none is recoverable. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /** Never reached (no recoverable error); there is no dialog to give. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
