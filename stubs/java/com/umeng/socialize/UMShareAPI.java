// Stand-in for Umeng Share UMShareAPI: the entry the app forwards activity results to (no platform apps here, so nothing comes back).
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** 平台应用返回的结果；这里没有平台应用，ShareAction 已直接回调 */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
