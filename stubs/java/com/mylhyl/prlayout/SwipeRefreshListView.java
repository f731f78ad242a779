// Stand-in for mylhyl PullRefreshLayout SwipeRefreshListView: pull-to-refresh ListView with load-more at the last row.
package com.mylhyl.prlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeRefreshListView extends SwipeRefreshAdapterView<ListView> {

    public SwipeRefreshListView(Context context) {
        this(context, null);
    }

    public SwipeRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    ListView createScrollView(Context context) {
        ListView listView = new ListView(context);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int state = SCROLL_STATE_IDLE;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                state = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // 最后一行可见，且列表已被滚动过（首屏布局不算）
                if (total > 0 && first + visible >= total && (first > 0 || state != SCROLL_STATE_IDLE)) {
                    onLastItemVisible();
                }
            }
        });
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        getScrollView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getScrollView().setOnItemClickListener(listener);
    }
}
