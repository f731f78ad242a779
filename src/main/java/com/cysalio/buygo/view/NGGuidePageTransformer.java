/*
 * Crossfades ViewPager pages in place. Each page is shifted against the pager's scroll so it stays
 * still, and its opacity falls with its distance from the centre. Pages more than one width away
 * are fully transparent.
 */
package com.cysalio.buygo.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

/**
 * 新手导引的动画
 */
public class NGGuidePageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_ALPHA = 0.0f;

    Context context;
    ArrayList<Fragment> fragments;
    int nowPostion = 0;

    public NGGuidePageTransformer(Context context) {
        this.context = context;
    }

    @Override
    public void transformPage(View view, float position) {
        Log.e("transformPage", position + "");
        int pageWidth = view.getWidth();
        if (position < -1) { // [-Infinity,-1)

            view.setAlpha(MIN_ALPHA);
        } else if (position <= 1) { // [-1,1]
            if (position < 0) { // [-1,0)
                // Translating by -pageWidth*position cancels the pager's scroll; for example,
                // width 1000 at position -0.4 gives +400, pulling the page back to x = 0.
                view.setTranslationX(-pageWidth * position);
            } else {
                view.setTranslationX(pageWidth);
                view.setTranslationX(-pageWidth * position);
            }
            // 淡出淡出效果
            float alphaFactor = Math.max(MIN_ALPHA, 1 - Math.abs(position));
            // Opacity falls linearly: position 0.25 gives alpha 0.75, and ±1 gives 0.
            view.setAlpha(alphaFactor);
        } else { // (1,+Infinity]
            view.setAlpha(MIN_ALPHA);
        }
    }

    public void setCurrentItem(Context context, int number) {
        nowPostion = number;
        this.context = context;
    }

    public void setCurrentItem(int number) {
        nowPostion = number;
    }
}
