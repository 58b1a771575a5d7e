/*
 * Turns the raw JSON string result into a map. onSuccess(String) parses it with JsonHelper and
 * hands the map to the subclass, or reports a parse error through onFailure instead.
 */
package com.solvania.pusher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public abstract class GetAttributesCallback implements PusherCallbackable {
    @Override
    public abstract void onFailure(final PusherException e);

    @Override
    public void onSuccess(final String jsonString) {
        Map<String, Object> attrs = new HashMap<>();
        try {
            attrs = JsonHelper.jsonStringToMap(jsonString);
        } catch (JSONException e) {
            onFailure(new PusherException(e.getMessage()));
            return;
        }
        this.onSuccess(attrs);
    }

    public abstract void onSuccess(final Map<String, Object> attrs);
}
