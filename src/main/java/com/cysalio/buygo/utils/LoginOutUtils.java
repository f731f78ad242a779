/*
 * Signs the user out locally by overwriting the stored user info, post draft and photo list with
 * empty values, without removing the keys, and by wiping all cached comment strings.
 */
package com.cysalio.buygo.utils;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

public class LoginOutUtils {
    public static void loginOut(Context context){
        SharedPreferencesKit.putJsonObject(context, "userinfor", new JSONObject());
        SharedPreferencesKit.putJsonObject(context, "DCACHE", new JSONObject());
        SharedPreferencesKit.putArrayList(context, "photoList", new ArrayList<String>());
        CommentCacheUtils.clean(context);
    }
}
