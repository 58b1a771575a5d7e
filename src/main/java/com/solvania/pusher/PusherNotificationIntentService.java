/*
 * Handles a tap on a push notification off the main thread. When the extras carry push_id, it
 * stores that id, reports the opening through Pusher.trackNotificationOpening, and starts the
 * receiver activity with the same extras if one is set.
 */
package com.solvania.pusher;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public class PusherNotificationIntentService extends IntentService {

    public PusherNotificationIntentService() {
        super("PusherNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Extras must be non-null, or containsKey throws; intents without push_id are ignored.
        final Bundle extras = intent.getExtras();
        if (extras.containsKey("push_id")) {
            String pushId = extras.getString("push_id");
            UserHelper.storeLastPushId(getBaseContext(), pushId);

            Pusher.trackNotificationOpening(getApplicationContext(), extras);

            if (Pusher.sPusherInstance != null && Pusher.sPusherInstance.mReceiverActivityClass != null) {
                Intent urlViewerActivity = new Intent(getBaseContext(), Pusher.sPusherInstance.mReceiverActivityClass);
                // NEW_TASK is required when an activity is started from a service context.
                urlViewerActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                urlViewerActivity.putExtras(extras);
                getBaseContext().startActivity(urlViewerActivity);
            }
        }
    }
}
