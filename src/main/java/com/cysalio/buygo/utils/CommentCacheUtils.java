/*
 * Caches per-comment strings in the private "buygoComment" preferences file under two key
 * families, "D" plus id and "N" plus id, so one id can hold one value of each kind. Writes use
 * commit, which saves synchronously and returns whether it succeeded. Reads fall back to an empty
 * string when the key is absent.
 */
package com.cysalio.buygo.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CommentCacheUtils {
    public static final String PREFERENCE_NAME = "buygoComment";
    private static String TAG = "CommentCacheUtils";

    /**
     * @param id 留言的ID
     */
    public static boolean removeD(Context context, String id){
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Removing an absent key is not an error; commit still returns true once the write
        // succeeds.
        editor.remove("D"+id);
        return editor.commit();
    }
    public static boolean putStringD(Context context, String id, String value){
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("D" + id, value);
        return editor.commit();
    }
    public static String getStringD(Context context, String id){
        // The prefix is added here, so getString needs the full key, for example "D42" for id 42.
        return getString(context, "D"+id, "");
    }
    public static boolean removeN(Context context, String id){
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("N"+id);
        return editor.commit();
    }
    public static boolean putStringN(Context context, String id, String value){
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("N" + id, value);
        return editor.commit();
    }
    public static String getStringN(Context context, String id){
        return getString(context, "N"+id, "");
    }
    /**
     * Takes a full key, prefix included, and returns def when nothing is stored.
     */
    public static String getString(Context context, String key, String def) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, 0);
        return settings.getString(key, def);
    }

    /**
     * Drops every key in this file, both D and N entries; LoginOutUtils calls it on sign-out.
     */
    public static boolean clean(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        return editor.commit();
    }

}
