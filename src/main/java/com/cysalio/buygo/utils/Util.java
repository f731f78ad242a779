/*
 * Small view helpers: density-based dp-to-pixel conversion, a reusable plain text row for list
 * adapters, and a watcher that keeps a price field to at most two decimals. textRow uses dip2px
 * for its padding.
 */
package com.cysalio.buygo.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class Util {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 1 dp at density 2.625 gives
        // 3.125, so 3, where plain truncation of 2.625 would give 2.
        return (int) (dpValue * scale + 0.5f);
    }

    // 列表里的一行文字: 复用 convertView, 否则新建一个四周 12dp 留白的 TextView
    public static TextView textRow(Context context, View convertView, float textSize) {
        // convertView must be null or a TextView for this cast. A reused view keeps its earlier
        // padding and size, so textSize only affects new rows.
        TextView tv = (TextView) convertView;
        if (tv == null) {
            tv = new TextView(context);
            int pad = dip2px(context, 12);
            tv.setPadding(pad, pad, pad, pad);
            tv.setTextSize(textSize);
        }
        return tv;
    }

    /**
     * 金额输入: 最多两位小数, 以"."开头时补0
     */
    public static void setPricePoint(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // Counts the characters after the first dot. For "12.345" the dot is at 2 and
                // 6-1-2 = 3 > 2, so the text becomes "12.34". The setText re-enters this watcher,
                // which then finds nothing to change.
                if (text.contains(".") && text.length() - 1 - text.indexOf(".") > 2) {
                    text = text.substring(0, text.indexOf(".") + 3);
                    editText.setText(text);
                    editText.setSelection(text.length());
                } else if (text.startsWith(".")) {
                    // ".5" becomes "0.5", and the cursor lands right after "0.".
                    text = "0" + text;
                    editText.setText(text);
                    editText.setSelection(2);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
