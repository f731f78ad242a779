/*
 * Keeps a pull-to-refresh container from taking sideways drags. It records where each gesture
 * starts and clears the horizontal flag on DOWN, UP and CANCEL. Once a move has gone past the
 * touch slop more sideways than vertically, it stops intercepting for the rest of that gesture.
 * Until then, and for every other action, the base class decides whether to intercept.
 */
package com.cysalio.buygo.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 下拉刷新只拦截以竖直方向为主的拖动，横向拖动留给里面的ViewPager
 */
public class VpSwipeRefreshLayout extends SwipeRefreshLayout {
    private final int mTouchSlop;
    private float mStartX, mStartY;
    private boolean mDragHorizontal;

    public VpSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public VpSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = ev.getX();
                mStartY = ev.getY();
                mDragHorizontal = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a gesture is judged horizontal it stays that way until the next DOWN, even
                // if later moves turn vertical.
                if (mDragHorizontal) return false;
                float dx = Math.abs(ev.getX() - mStartX);
                float dy = Math.abs(ev.getY() - mStartY);
                // Example: with a slop of 8 px, a move of dx 12, dy 5 counts as horizontal. A move
                // of dx 6, dy 1 is still within the slop and falls through to the base class.
                if (dx > mTouchSlop && dx > dy) {
                    mDragHorizontal = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragHorizontal = false;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
