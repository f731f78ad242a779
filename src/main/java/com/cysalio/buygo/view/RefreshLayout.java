/*
 * Adds load-more to a swipe refresh layout. The first ListView found by a depth-first search of
 * its children is cached and given this class as its scroll listener. A load starts from a scroll
 * callback or on finger up, only when the gesture moved up by at least the touch slop, neither a
 * refresh nor a load is running and the last item is visible; it adds a footer and calls the
 * listener. The caller must call setLoading(false) when done, which removes the footer and resets
 * the gesture record.
 */
package com.cysalio.buygo.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新 + 上拉加载更多。里面第一个 ListView 在用户往上拉到最后一项时触发 OnLoadListener，
 * 加载中在列表底部显示“正在加载...”，setLoading(false) 收起。ListView 的滚动事件转给 OnScrollListener。
 */
public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    public interface OnLoadListener {
        void onLoad();
    }

    public interface OnScrollListener {
        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /**
     * Least upward travel for a gesture to count as a pull up.
     */
    private final int mTouchSlop;
    private ListView mListView;
    private View mFooter;
    private OnLoadListener mOnLoadListener;
    private OnScrollListener mOnScrollListener;
    private boolean isLoading = false;
    private boolean footerAdded = false;
    /**
     * Screen Y of the finger at down and at the latest event, compared by isPullUp; raw Y does not
     * shift as the list scrolls.
     */
    private float mYDown, mLastY;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
        // Looking the list up here lets the listener hook scrolling before the first layout, if
        // the list is already a child.
        getListView();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
        getListView();
    }

    /**
     * 第一次用到时找出里面的第一个 ListView，并接管它的滚动监听
     */
    private ListView getListView() {
        if (mListView == null) {
            mListView = findListView(this);
            // Replaces whatever scroll listener the list had; callers receive its scroll events
            // only through setOnScrollListener.
            if (mListView != null) mListView.setOnScrollListener(this);
        }
        return mListView;
    }

    private static ListView findListView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first in child order: a child is checked before its descendants, and the first
            // ListView at any depth wins.
            if (child instanceof ListView) return (ListView) child;
            if (child instanceof ViewGroup) {
                ListView lv = findListView((ViewGroup) child);
                if (lv != null) return lv;
            }
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Retries after layout in case the list was added after the setters ran.
        getListView();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Recorded before children see the event, so the values are set even when the list
                // consumes the touch.
                mYDown = mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                mLastY = ev.getRawY();
                // 列表不满一屏时没有滚动事件，抬手时也检查一次
                if (isPullUp()) tryLoad();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isPullUp() {
        // Example: down at 800, now 760, slop 16 gives 40 >= 16, a pull up; a downward drag gives
        // a negative value.
        return mYDown - mLastY >= mTouchSlop;
    }

    private boolean isBottom() {
        ListView lv = getListView();
        // An empty adapter never counts as the bottom.
        return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() > 0
                && lv.getLastVisiblePosition() == lv.getAdapter().getCount() - 1;
    }

    private void tryLoad() {
        // isLoading stops a second load while one is running, even though scroll events keep
        // calling this.
        if (mOnLoadListener != null && !isLoading && !isRefreshing() && isBottom()) {
            setLoading(true);
            mOnLoadListener.onLoad();
        }
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
        ListView lv = getListView();
        if (lv == null) return;
        if (loading) {
            if (!footerAdded) {
                // Added as not selectable; footerAdded keeps it from being added twice.
                lv.addFooterView(getFooter(), null, false);
                footerAdded = true;
            }
        } else {
            if (footerAdded) {
                lv.removeFooterView(getFooter());
                footerAdded = false;
            }
            // Clearing the record stops a later scroll event from starting another load off the
            // finished gesture.
            mYDown = mLastY = 0;
        }
    }

    private View getFooter() {
        if (mFooter == null) {
            // 12dp padding; the spinner is 20dp square beside the text.
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            LinearLayout footer = new LinearLayout(getContext());
            footer.setGravity(Gravity.CENTER);
            footer.setPadding(pad, pad, pad, pad);
            ProgressBar bar = new ProgressBar(getContext());
            int size = (int) (20 * getResources().getDisplayMetrics().density);
            footer.addView(bar, new LinearLayout.LayoutParams(size, size));
            TextView tv = new TextView(getContext());
            tv.setText("正在加载...");
            tv.setTextColor(0xFF666666);
            tv.setPadding(pad / 2, 0, 0, 0);
            footer.addView(tv);
            mFooter = footer;
        }
        return mFooter;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // Checked on every scroll event, so a fling that reaches the last item after an upward
        // drag also starts a load.
        if (isPullUp()) tryLoad();
    }
}
