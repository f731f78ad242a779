/*
 * Adds one setter to ViewPager that installs SpeedScroller, a Scroller whose two startScroll
 * overloads both force the duration given at construction. After that, every page change animates
 * for that same time, whatever the distance.
 */
package com.cysalio.buygo.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * 两侧露出相邻页的ViewPager（容器 clipChildren=false），翻页速度可调
 */
public class ClipViewPager extends ViewPager {

    public ClipViewPager(Context context) {
        super(context);
    }

    public ClipViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 翻页动画固定为 duration 毫秒：用反射替换 ViewPager 的 mScroller，失败时保持原速
     */
    public void setSpeedScroller(int duration) {
        try {
            // Looked up on ViewPager.class rather than getClass(), because getDeclaredField only
            // finds fields declared by that exact class.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            // Applies to page changes made after this call, easing with a DecelerateInterpolator.
            field.set(this, new SpeedScroller(getContext(), new DecelerateInterpolator(), duration));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class SpeedScroller extends Scroller {
        private final int mDuration;

        SpeedScroller(Context context, Interpolator interpolator, int duration) {
            super(context, interpolator);
            mDuration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // With duration 800, a one-page swipe and a jump across several pages both take 800
            // ms.
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }
}
