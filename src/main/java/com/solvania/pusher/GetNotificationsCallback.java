/*
 * Parses the JSON string result into a map for the subclass's onSuccess(Map). A JSONException is
 * only printed, and the subclass still receives onSuccess with an empty map; this class never
 * calls onFailure.
 */
package com.solvania.pusher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public abstract class GetNotificationsCallback implements PusherCallbackable {
    @Override
    public abstract void onFailure(final PusherException e);

    @Override
    public void onSuccess(final String jsonString) {
        Map<String, Object> notifications = new HashMap<>();
        try {
            notifications = JsonHelper.jsonStringToMap(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.onSuccess(notifications);
    }

    public abstract void onSuccess(final Map<String, Object> notifications);
}
