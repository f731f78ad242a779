/*
 * Shrinks ViewPager pages as they move off centre, from full size at position 0 down to 90% at one
 * page away or further.
 */
package com.cysalio.buygo.view;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

@SuppressLint("NewApi")
public class ScalePageTransformer implements ViewPager.PageTransformer {
    public static final float MAX_SCALE = 1f;
    public static final float MIN_SCALE = 0.9f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1) {
            position = -1;
        } else if (position > 1) {
            position = 1;
        }

        // Maps distance from the centre to 1..0; for example, position -0.5 gives 0.5 and a scale
        // of 0.9 + 0.5*0.1 = 0.95.
        float tempScale = position < 0 ? 1 + position : 1 - position;

        float slope = (MAX_SCALE - MIN_SCALE) / 1;
        float scaleValue = MIN_SCALE + tempScale * slope;
        page.setScaleX(scaleValue);
        page.setScaleY(scaleValue);

        if (Build.VERSION.SDK_INT < 19) {
            page.getParent().requestLayout();
        }
    }

}
