/*
 * Shows the user's favorites of every type from Favorite.GetListByUserId in a two-column staggered
 * grid, 20 per page. A pull-to-refresh resets page to 1, and the reply for page 1 replaces the
 * list. When scrolling stops at the last item after a downward move, the next page is requested
 * unless noData is set. page and noData are shared between the scroll listener, the refresh
 * listener and the network callback, while each request keeps its own copy of the page it asked
 * for.
 */
package com.cysalio.buygo.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.cysalio.buygo.Adapter.CollectAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 收藏列表
 */

public class CollectActivity extends BaseActivity {
  private CollectAdapter mCollectAdapter;
  /**
   * The next page to request, starting at 1; it is set to the requested page plus one only after a
   * reply that added rows.
   */
  private int page = 1;
  /**
   * Set when a later page comes back empty, which stops scroll loading; it is cleared again by the
   * next successful page that has data, for example a refresh.
   */
  private boolean noData = false;
  private TitleView myTitle;
  private RecyclerView mRvCollect;
  private SwipeRefreshLayout mSwLay;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_collect);
    super.onCreate(savedInstanceState);
    getdata();
  }
  private void getdata() {
    ApiParam params = ApiParam.create();
    String userId = "";
    try {
      userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    params.addParam("service", "Favorite.GetListByUserId");
    params.addParam("userId", userId);
    params.addParam("type", "ALL");
    final int requestPage = page;
    params.addParam("currentPage", requestPage);
    params.addParam("pageSize", 20);
    Api.post("", params, new ApiCallback(this) {
      @Override
      public void handleSuccess(ApiResult result) {
        // A reply for a page that is no longer the next one (refresh or a repeated load) is dropped.
        if (requestPage != page) {
          return;
        }
        if (result.getCode() == 0) {
          try {
            // The favorites are read from data.info.favorites.
            JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("favorites");
            if (requestPage == 1) {
              mCollectAdapter.setData(mJSONArray);
            } else {
              if (mJSONArray.length() > 0) {
                mCollectAdapter.appendData(mJSONArray);
              } else {
                // An empty later page leaves page unchanged and sets noData, so reaching the
                // bottom again sends no new request.
                noData = true;
                mSwLay.setRefreshing(false);
                return;
              }
            }
            mSwLay.setRefreshing(false);
            // For example, a successful request for page 2 that returns items sets page to 3.
            page = requestPage + 1;
            noData = false;
          } catch (JSONException e) {
            e.printStackTrace();
            // A reply that cannot be parsed only stops the spinner; page stays the same, so the
            // same page can be asked for again.
            mSwLay.setRefreshing(false);
          }
        }else {
          mSwLay.setRefreshing(false);
          ToastKit.showToast(CollectActivity.this,result.getMsg());
        }
      }

      @Override
      public void handleFailure(Exception e, String msg) {
        mSwLay.setRefreshing(false);
      }
    }, this);
  }

  @Override
  protected void init() {
    myTitle = (TitleView) findViewById(R.id.myTitle);
    myTitle.setTitle("收藏");
    mRvCollect = (RecyclerView) findViewById(R.id.RvCollect);
    mSwLay = (SwipeRefreshLayout) findViewById(R.id.SwLay);
    // Two columns, scrolling vertically; the scroll listener below depends on this being a
    // StaggeredGridLayoutManager, because it casts to that type.
    StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
    mRvCollect.setLayoutManager(manager);
    mCollectAdapter = new CollectAdapter(new JSONArray(), this);
    mCollectAdapter.setLayoutManager(manager);
    mRvCollect.setAdapter(mCollectAdapter);
    mSwLay.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        page = 1;
        getdata();
      }
    });
    mRvCollect.setOnScrollListener(new RecyclerView.OnScrollListener() {
      // Records whether the last scroll moved down, so that coming to rest at the bottom after an
      // upward scroll does not load more.
      boolean isSlidingToLast = false;

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        // 当不滚动时
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          //获取最后一个可见的ItemPosition
          int[] lastVisiblePositions = manager.findLastVisibleItemPositions(new int[manager.getSpanCount()]);
          // Each column reports its own last visible item, and the largest one is the furthest
          // item shown. For example, [17, 18] with 19 items gives 18, which equals 19 - 1, so it
          // counts as the bottom.
          int lastVisiblePos = getMaxElem(lastVisiblePositions);
          int totalItemCount = manager.getItemCount();
          // 判断是否滚动到底部，并且是向下滚动
          if (lastVisiblePos == (totalItemCount - 1) && isSlidingToLast) {
            //加载更多功能的代码
            if (!noData) {
              getdata();
            }
          }
        }
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // 大于0表示正在向下滚动
        isSlidingToLast = dy > 0;
      }
    });
  }

  /**
   * Returns the largest value in the array, or Integer.MIN_VALUE if the array is empty; for
   * example, [-1, 4] gives 4.
   */
  private int getMaxElem(int[] arr) {
    int size = arr.length;
    int maxVal = Integer.MIN_VALUE;
    for (int i = 0; i < size; i++) {
      if (arr[i] > maxVal)
        maxVal = arr[i];
    }
    return maxVal;
  }

}
