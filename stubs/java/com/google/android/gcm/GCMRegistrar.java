// Stand-in for com.google.android.gcm.GCMRegistrar: replaces the old gcm.jar helper library.
// Registration goes through the GoogleCloudMessaging stand-in, so both members do nothing.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    public static void onDestroy(Context context) {
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
    }
}
