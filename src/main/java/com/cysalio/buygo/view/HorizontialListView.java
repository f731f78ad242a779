/*
 * Places every adapter item in one horizontal row and scrolls the row by a pixel offset. A data
 * change or a new adapter sets mDataChanged, and the next measure or layout pass rebuilds all
 * children through populate, offering each old child by index as convertView. onLayout clamps
 * mOffset to the scrollable range and puts the children side by side, shifted left by it. Touch
 * handling turns horizontal movement past the touch slop into offset changes, and a tap without
 * dragging into performItemClick on the child under the finger.
 */
package com.cysalio.buygo.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向列表：把 adapter 的每一项从左到右排成一行，可以左右拖动；数据变化时重建，
 * 点在某一项上（不是拖动）时走 performItemClick
 */
public class HorizontialListView extends AdapterView<ListAdapter> {
    /**
     * Watched through mObserver; setAdapter unregisters the old adapter before switching.
     */
    private ListAdapter mAdapter;
    /**
     * Starts true so the first measure pass builds the children.
     */
    private boolean mDataChanged = true;
    private int mOffset;            // 向左滚动的距离
    /**
     * Sum of all child widths without padding; set in onMeasure and used by onLayout as the scroll
     * limit.
     */
    private int mContentWidth;
    private final int mTouchSlop;
    private float mDownX, mLastX;
    private boolean mDragging;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Only marks the data as stale; children are replaced in the next measure or layout
            // pass, not here.
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontialListView(Context context) {
        this(context, null);
    }

    public HorizontialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
        // Old children are dropped so none is offered as convertView to the new adapter.
        removeAllViewsInLayout();
        mOffset = 0;
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // 把第 position 项滚到最左边
        int x = 0;
        // Adds up the widths of the children before position; the loop stops at the child count,
        // and onLayout clamps the result. Example: widths 100, 120, 80 and position 2 give offset
        // 220.
        for (int i = 0; i < position && i < getChildCount(); i++) x += getChildAt(i).getMeasuredWidth();
        mOffset = x;
        requestLayout();
    }

    /**
     * 按 adapter 重建子View，旧的子View按位置当 convertView 复用
     */
    private void populate() {
        List<View> old = new ArrayList<View>();
        // Kept in order so item i is offered the view that was at index i; the adapter decides
        // whether to reuse it.
        for (int i = 0; i < getChildCount(); i++) old.add(getChildAt(i));
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, i < old.size() ? old.get(i) : null, this);
                LayoutParams lp = child.getLayoutParams();
                if (lp == null) lp = generateDefaultLayoutParams();
                // Added without requesting another layout, since this runs inside measure or
                // layout.
                addViewInLayout(child, -1, lp, true);
            }
        }
        mDataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) populate();
        int vertical = getPaddingTop() + getPaddingBottom();
        int width = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // EXACTLY for a fixed width and UNSPECIFIED otherwise, so MATCH_PARENT and
            // WRAP_CONTENT children both take their natural width and the row can be wider than
            // the view.
            int ws = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // Height follows the usual rules against this view's height minus vertical padding.
            int hs = getChildMeasureSpec(heightMeasureSpec, vertical, lp.height);
            child.measure(ws, hs);
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        mContentWidth = width;
        // resolveSize can cap the reported width, while mContentWidth keeps the full row width for
        // scrolling.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + vertical, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mDataChanged) {
            populate();
            // When the rebuild happens here, the new children are measured against the current
            // bounds before they are placed.
            measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        }
        // Example: content 900, view 400 with 20 padding each side leaves 360 visible, so the
        // offset is limited to 0..540.
        int maxOffset = Math.max(0, mContentWidth - (r - l - getPaddingLeft() - getPaddingRight()));
        mOffset = Math.max(0, Math.min(mOffset, maxOffset));
        int x = getPaddingLeft() - mOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child is aligned to the top padding; none is centred vertically.
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Takes the gesture away from the children only after horizontal travel passes the
                // slop, so taps still reach them.
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    mLastX = ev.getX();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) mDragging = true;
                if (mDragging) {
                    // Stops a scrolling parent from taking over while the row is dragged.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    // Moving the finger left raises the offset, e.g. from x 200 to 150 adds 50;
                    // clamping happens in onLayout.
                    mOffset += (int) (mLastX - ev.getX());
                    mLastX = ev.getX();
                    requestLayout();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        // Child bounds already include the offset and are in this view's
                        // coordinates; only x is tested.
                        if (ev.getX() >= child.getLeft() && ev.getX() < child.getRight()) {
                            // The child index equals the adapter position because populate adds
                            // one child per item in order.
                            performItemClick(child, i, mAdapter.getItemId(i));
                            break;
                        }
                    }
                }
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // Always consumes, so the rest of the gesture keeps arriving here.
        return true;
    }
}
