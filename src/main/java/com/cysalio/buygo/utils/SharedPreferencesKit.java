/*
 * Static wrappers over one private SharedPreferences file for strings, booleans, ints and JSON
 * values. JSON objects, arrays and string lists are stored as text through putString and parsed
 * again on read. A missing or unparsable value comes back as an empty object or array rather than
 * as an exception. Every write uses commit, so it finishes before the call returns.
 */
package com.cysalio.buygo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用的本地存储, 一个 "buygo" 文件; 没有存过的 JSON 读出为空对象/空数组
 */
public class SharedPreferencesKit {

    public static final String PREFERENCE_NAME = "buygo";

    /**
     * Looked up on each call rather than cached, so any Context that reaches the app's preferences
     * works.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static JSONObject getJsonObject(Context context, String key) {
        try {
            // A stored value that is not JSON object text is caught here and also gives an empty
            // object.
            return new JSONObject(sp(context).getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static void putJsonObject(Context context, String key, JSONObject value) {
        putString(context, key, value.toString());
    }

    public static JSONArray getJsonArray(Context context, String key) {
        try {
            // As with objects, a value that does not parse as an array falls back to an empty one.
            return new JSONArray(sp(context).getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static void putJsonArray(Context context, String key, JSONArray value) {
        putString(context, key, value.toString());
    }

    public static void putArrayList(Context context, String key, ArrayList<String> value) {
        // Each element becomes a JSON string, and reading it back yields a JSONArray through
        // getJsonArray, not an ArrayList.
        putJsonArray(context, key, new JSONArray(value));
    }

    public static String getString(Context context, String key) {
        // A missing key returns an empty string, not null.
        return sp(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        sp(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key, int def) {
        return sp(context).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).commit();
    }
}
