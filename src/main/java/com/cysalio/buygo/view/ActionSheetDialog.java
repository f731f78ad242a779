/*
 * Builds a bottom-anchored action sheet entirely in code. builder() must run first, because it
 * creates the root layout, the white item block and the Dialog that every other method uses. Each
 * addSheetItem appends a row, with a one-pixel divider before all but the first, whose click
 * dismisses the dialog and reports that row's index. addOK adds a separate rounded block below the
 * items with a row that only dismisses. The same helpers style all rows and blocks, with sizes
 * scaled by screen density.
 */
package com.cysalio.buygo.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 仿 iOS 的底部菜单：new ActionSheetDialog(ctx).builder().addSheetItem(...)...addOK().show()。
 * 每个选项一行，点了先关闭再回调；addOK 在下面加一块“取消”。
 */
public class ActionSheetDialog {

    /**
     * ARGB ints applied directly as the row text color.
     */
    public enum SheetItemColor {
        Blue(0xFF037BFF), Red(0xFFFD4A2E), Text(0xFF666666);

        private final int color;

        SheetItemColor(int color) {
            this.color = color;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private final Context context;
    private final float density;
    private Dialog dialog;
    private LinearLayout root;
    private LinearLayout items;
    /**
     * Next index to hand out; a non-zero value also tells addSheetItem that a divider must come
     * first.
     */
    private int itemCount = 0;

    public ActionSheetDialog(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Calling this again replaces the dialog and both layouts, so rows added before are lost.
     */
    public ActionSheetDialog builder() {
        int pad = dp(8);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        items = whiteBlock();
        root.addView(items, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent background lets the rounded white blocks and the 8 dp padding around
            // them appear as separate cards. Bottom gravity with full width spreads the sheet
            // across the foot of the screen.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        // Needs builder() to have run, since dialog is only created there.
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * which 是选项的序号，从 0 开始
     */
    public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
        if (itemCount > 0) {
            View line = new View(context);
            line.setBackgroundColor(0xFFDDDDDD);
            items.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // Post-increment gives the first row 0, the next 1, and so on; dividers are not counted,
        // so which follows the order of addSheetItem calls.
        final int which = itemCount++;
        // A null color falls back to Blue.
        TextView tv = row(text, color == null ? SheetItemColor.Blue.color : color.color);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called with the sheet already dismissed, so whatever it opens is
                // not stacked under this dialog.
                dialog.dismiss();
                if (listener != null) listener.onClick(which);
            }
        });
        items.addView(tv);
        return this;
    }

    /**
     * Each call adds another cancel card, placed after whatever was added so far. Calling it after
     * the items puts cancel at the bottom.
     */
    public ActionSheetDialog addOK() {
        LinearLayout block = whiteBlock();
        TextView tv = row("取消", SheetItemColor.Blue.color);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        block.addView(tv);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 8 dp gap separates the cancel card from the items card.
        lp.topMargin = dp(8);
        root.addView(block, lp);
        return this;
    }

    public void show() {
        dialog.show();
    }

    private LinearLayout whiteBlock() {
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        bg.setCornerRadius(dp(8));
        block.setBackgroundDrawable(bg);
        return block;
    }

    private TextView row(String text, int color) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER);
        // Rows are at least 48 dp high and show up to three lines before the end is ellipsized.
        tv.setMinHeight(dp(48));
        tv.setPadding(dp(12), dp(10), dp(12), dp(10));
        tv.setMaxLines(3);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tv;
    }

    private int dp(int value) {
        // Truncates instead of rounding: 12 dp at density 2.625 is 31.5, so 31 pixels.
        return (int) (value * density);
    }
}
