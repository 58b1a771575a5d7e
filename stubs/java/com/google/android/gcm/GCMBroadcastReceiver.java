// Stand-in for com.google.android.gcm.GCMBroadcastReceiver: replaces the receiver of the old
// gcm.jar. Hands each GCM broadcast (action and extras) to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, context.getPackageName() + ".GCMIntentService");
        // No wake lock, unlike gcm.jar.
        context.startService(service);
    }
}
