/*
 * Recursively turns a JSON object string into Java collections. toJava sorts each value: toMap and
 * toList walk objects and arrays and call toJava for every member, so nesting of any depth is
 * converted. Strings, numbers and booleans stay the types org.json parsed.
 */
package com.solvania.pusher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts JSON answers of the push provider into plain Java maps and lists.
 */
public class JsonHelper {

    private JsonHelper() {
        /* private constructor */
    }

    /**
     * Objects become Map, arrays List, JSONObject.NULL null; other values stay as read.
     */
    public static Map<String, Object> jsonStringToMap(String jsonString) throws JSONException {
        // Throws JSONException when the string is not a JSON object, for example when its top
        // level is an array.
        return toMap(new JSONObject(jsonString));
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // A HashMap keeps no key order. A JSON null is stored as a key with a null value.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(object.get(key)));
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toJava(array.get(i)));
        }
        return list;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // JSONObject.NULL is a single shared marker, so comparing identity is enough.
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
