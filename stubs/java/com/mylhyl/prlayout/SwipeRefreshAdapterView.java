// Stand-in for mylhyl PullRefreshLayout's common base: a LinearLayout holding a SwipeRefreshLayout around a list, plus a "loading more" footer.
package com.mylhyl.prlayout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mylhyl.prlayout.internal.OnListLoadListener;

public abstract class SwipeRefreshAdapterView<T extends View> extends LinearLayout {

    private final SwipeRefreshLayout mSwipeRefresh;
    private final T mScrollView;
    private final TextView mFooter;
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener;
    private OnListLoadListener mOnListLoadListener;
    private boolean mLoading;

    SwipeRefreshAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mSwipeRefresh = new SwipeRefreshLayout(context);
        mScrollView = createScrollView(context);
        mSwipeRefresh.addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mSwipeRefresh, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        mFooter = new TextView(context);
        mFooter.setText("加载中...");
        mFooter.setGravity(Gravity.CENTER);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        mFooter.setPadding(pad, pad, pad, pad);
        mFooter.setVisibility(GONE);
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // 下拉手势触发的刷新
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onRefresh();
                }
            }
        });
    }

    abstract T createScrollView(Context context);

    public T getScrollView() {
        return mScrollView;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void setOnListLoadListener(OnListLoadListener listener) {
        mOnListLoadListener = listener;
    }

    /** 设为 true 时同时回调 onRefresh（与原库一致） */
    public void setRefreshing(boolean refreshing) {
        mSwipeRefresh.setRefreshing(refreshing);
        if (refreshing && mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh();
        }
    }

    public boolean isRefreshing() {
        return mSwipeRefresh.isRefreshing();
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
        mFooter.setVisibility(loading ? VISIBLE : GONE);
    }

    public boolean isLoading() {
        return mLoading;
    }

    /** 列表滚到最后一行：不在加载、不在刷新时开始加载更多 */
    void onLastItemVisible() {
        if (!mLoading && !mSwipeRefresh.isRefreshing() && mOnListLoadListener != null) {
            setLoading(true);
            mOnListLoadListener.onListLoad();
        }
    }
}
