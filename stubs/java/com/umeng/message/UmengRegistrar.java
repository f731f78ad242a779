// Stand-in for the old Umeng push UmengRegistrar: a device token made once per install and kept in SharedPreferences.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UmengRegistrar {

    private static final String PREFS = "umeng_message_state";
    private static final String KEY = "device_token";

    public static synchronized String getRegistrationId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString(KEY, null);
        if (token == null) {
            // 友盟 device token 为 44 位
            token = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "").substring(0, 44);
            sp.edit().putString(KEY, token).commit();
        }
        return token;
    }
}
