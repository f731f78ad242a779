/*
 * Static shortcuts that create and show a new Toast on every call. The choices are short text, a
 * short string resource, long text, or a short toast centered on screen with no offset.
 */
package com.cysalio.buygo.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastKit {

    public static void showShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void showInCenter(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
