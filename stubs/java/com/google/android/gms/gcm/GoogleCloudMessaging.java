// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging: replaces the Google Play services
// GCM client. register makes up a registration id locally (no network); getMessageType reads
// the intent as the real client does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    /** Returns a registration id derived from the sender ids (same ids, same id). */
    public String register(String... senderIds) throws IOException {
        // Never throws IOException, unlike the real client.
        return "APA91b-" + Integer.toHexString(String.join(",", senderIds).hashCode());
    }

    /** null unless the intent is a GCM RECEIVE; then its "message_type" extra, or "gcm". */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : "gcm";
    }
}
