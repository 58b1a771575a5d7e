/*
 * Callback adapter that turns a server's JSON reply into a map before passing it to the subclass's
 * onSuccess(Map).
 */
package com.solvania.pusher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public abstract class SaveAttributesCallback implements PusherCallbackable {
    public abstract void onSuccess(Map<String, Object> param);
    public abstract void onFailure(PusherException exception);

    @Override
    public void onSuccess(String message) {
        // If parsing fails, the stack trace is printed and this empty map is passed on.
        Map<String, Object> result = new HashMap<>();
        try {
            result = JsonHelper.jsonStringToMap(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onSuccess(result);
    }
}
