/*
 * Draws a dot indicator for a ViewPager. setViewPager detaches from any pager and adapter bound
 * before, then hooks a page-change listener on the new pager and a data-set observer on its
 * current adapter. A page selection updates the filled index and redraws; an adapter change
 * re-measures and redraws. Measuring and drawing both read the page count through the pager's
 * adapter and lay the dots out as a centered row with fixed radius and gap.
 */
package com.cysalio.buygo.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager 的圆点指示器：每页一个点，当前页为实心红点，其余灰点；跟随翻页和数据变化
 */
public class CirclePageIndicatorB extends View {
    private final Paint mPaintNormal = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;
    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    private int mCurrentItem;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    private final ViewPager.SimpleOnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            mCurrentItem = position;
            invalidate();
        }
    };

    public CirclePageIndicatorB(Context context) {
        this(context, null);
    }

    public CirclePageIndicatorB(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // 3.5 dp radius and 8 dp between dot edges, converted once with the screen density.
        mRadius = 3.5f * density;
        mGap = 8f * density;
        mPaintNormal.setColor(0xFFDDDDDD);
        mPaintSelected.setColor(0xFFFF5A5F);
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) mViewPager.removeOnPageChangeListener(mPageListener);
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mViewPager = viewPager;
        mAdapter = viewPager.getAdapter();
        if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
        // addOnPageChangeListener，不会被调用方的 setOnPageChangeListener 顶掉
        viewPager.addOnPageChangeListener(mPageListener);
        // Starts from the pager's current page so the right dot is filled before any page event
        // arrives.
        mCurrentItem = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (mViewPager != null) mViewPager.setCurrentItem(item);
        // Set here as well so the dot moves even when no pager is bound.
        mCurrentItem = item;
        invalidate();
    }

    private int getCount() {
        // With no pager or adapter the count is 0: the width is just padding plus 1, and nothing
        // is drawn.
        if (mViewPager == null || mViewPager.getAdapter() == null) return 0;
        return mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Example at density 2 with 3 pages and no padding: radius 7 and gap 16 give width 3*14 +
        // 2*16 + 1 = 75 and height 14 + 1 = 15.
        int w = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(0, count - 1) * mGap + 1);
        int h = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) return;
        float total = count * 2 * mRadius + (count - 1) * mGap;
        // The row is centered inside the padding. In the example above, a 175-pixel-wide view has
        // total 74, so left is (175-74)/2 = 50.5 and the dot centers fall at 57.5, 87.5 and 117.5.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + mRadius + i * (2 * mRadius + mGap);
            // A current index outside 0..count-1 leaves every dot gray.
            canvas.drawCircle(cx, cy, mRadius, i == mCurrentItem ? mPaintSelected : mPaintNormal);
        }
    }
}
