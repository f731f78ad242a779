/*
 * Shows one full-size image page per URL in a pager, with a dot indicator laid over the bottom
 * centre. setImagesUrl replaces the URL list that the inner adapter reads, moves the pager back to
 * the first page if the current one no longer exists, and shows the indicator and calls
 * startAutoScroll only for more than one URL. A tap on a page reaches the listener with that
 * page's index.
 */
package com.cysalio.buygo.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络图片轮播：每个地址一页，多于一张时自动轮播并显示圆点；点击某页回调它的位置
 */
public class FlyBanner extends RelativeLayout {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Shared by the adapter and setImagesUrl; the caller's list is copied in, not kept.
     */
    private final List<String> mUrls = new ArrayList<String>();
    private final AutoScrollViewPager mPager;
    private final CirclePageIndicatorB mIndicator;
    private OnItemClickListener mListener;

    private final PagerAdapter mAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Every page gets a new ImageView, and the URL is handed to the ImageLoader singleton
            // to fill it.
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(mUrls.get(position), iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is fixed when the page is built; because getItemPosition returns
                    // POSITION_NONE, pages are rebuilt after each data change, so the index stays
                    // in step with mUrls.
                    if (mListener != null) mListener.onItemClick(position);
                }
            });
            container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // 换了一组图时全部重建
            return POSITION_NONE;
        }
    };

    public FlyBanner(Context context) {
        this(context, null);
    }

    public FlyBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new AutoScrollViewPager(context);
        mPager.setAdapter(mAdapter);
        mPager.setInterval(3000);
        mPager.setCycle(true);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndicator = new CirclePageIndicatorB(context);
        // 8dp converted to pixels, e.g. density 2.0 gives 16px on each side.
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        mIndicator.setPadding(pad, pad, pad, pad);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(CENTER_HORIZONTAL);
        addView(mIndicator, lp);
        mIndicator.setViewPager(mPager);
        // Stays hidden until setImagesUrl receives more than one URL.
        mIndicator.setVisibility(GONE);
    }

    public void setImagesUrl(List<String> urls) {
        mUrls.clear();
        // null is treated as an empty list, leaving the banner with no pages.
        if (urls != null) mUrls.addAll(urls);
        mAdapter.notifyDataSetChanged();
        // After the list shrinks the current page may be past the end; jump to page 0 without
        // animation.
        if (mPager.getCurrentItem() >= mUrls.size()) mPager.setCurrentItem(0, false);
        mIndicator.setVisibility(mUrls.size() > 1 ? VISIBLE : GONE);
        // Zero or one URL does not call startAutoScroll.
        if (mUrls.size() > 1) mPager.startAutoScroll();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }
}
