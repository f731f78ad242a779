/*
 * Turns a ViewPager into a self-advancing pager driven by a main-looper Handler. startAutoScroll
 * sets the flag and queues one delayed message; each handled message moves one page and queues the
 * next, so at most one scroll message is pending. A touch down pauses the loop and marks it as
 * paused by touch, and the matching up or cancel restarts it. Detaching removes the pending
 * message but keeps the flag, so attaching again resumes.
 */
package com.cysalio.buygo.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自动轮播的ViewPager。startAutoScroll 后每隔 interval 毫秒翻一页；
 * 到最后一页时 cycle 为 true 回到第一页，否则停止。手指按下时暂停，抬起后继续。
 */
public class AutoScrollViewPager extends ViewPager {
    private static final int MSG_SCROLL = 0;

    private long interval = 1500;
    private boolean isCycle = true;
    private boolean isAutoScroll = false;
    private boolean stopByTouch = false;

    /**
     * The flag is checked on every message, so one that arrives after the loop was turned off does
     * nothing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SCROLL && isAutoScroll) {
                // scrollOnce returns false only when cycling is off and the last page is reached.
                // The flag is then cleared and no further message is sent.
                if (scrollOnce()) {
                    sendScrollMessage();
                } else {
                    isAutoScroll = false;
                }
            }
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setCycle(boolean isCycle) {
        this.isCycle = isCycle;
    }

    public void startAutoScroll() {
        isAutoScroll = true;
        sendScrollMessage();
    }

    private void stopAutoScroll() {
        isAutoScroll = false;
        handler.removeMessages(MSG_SCROLL);
    }

    private void sendScrollMessage() {
        // Removing first keeps a single pending message even if start is called repeatedly. The
        // interval is read here, so setInterval takes effect from the next page.
        handler.removeMessages(MSG_SCROLL);
        handler.sendEmptyMessageDelayed(MSG_SCROLL, interval);
    }

    /**
     * 翻到下一页，返回是否还要继续轮播
     */
    private boolean scrollOnce() {
        PagerAdapter adapter = getAdapter();
        // With no adapter, or at most one page, nothing moves but the loop stays alive, so pages
        // added later start rotating.
        if (adapter == null) return true;
        int count = adapter.getCount();
        if (count <= 1) return true;
        int next = getCurrentItem() + 1;
        if (next >= count) {
            if (!isCycle) return false;
            // The wrap jumps without animation. With 3 pages at index 2, next is 3 ≥ 3 and the
            // pager snaps to 0.
            setCurrentItem(0, false);
        } else {
            setCurrentItem(next, true);
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // stopByTouch is recorded only while auto scroll is running, so releasing a finger on a
        // stopped pager does not start it.
        if (action == MotionEvent.ACTION_DOWN && isAutoScroll) {
            stopByTouch = true;
            stopAutoScroll();
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && stopByTouch) {
            stopByTouch = false;
            startAutoScroll();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isAutoScroll) sendScrollMessage();
    }

    @Override
    protected void onDetachedFromWindow() {
        // 离开窗口时不再发消息，isAutoScroll 保留，回到窗口后继续
        handler.removeMessages(MSG_SCROLL);
        super.onDetachedFromWindow();
    }
}
