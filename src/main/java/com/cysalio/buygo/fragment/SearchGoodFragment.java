/*
 * Shows goods search results in a two-column grid with pull-to-refresh and scroll-to-load paging,
 * and falls back to a recommendation grid when a search returns neither goods nor topic entries.
 * Results can be handed in through setDefultData before or after the view exists; data that
 * arrives early is held in fields and replayed by init once onCreateView has built the views and
 * both adapters. getdata sends the keyword with currentPage and maxTime and either replaces the
 * list (page 1) or appends to it. noData stops further load-more requests after an empty page.
 */
package com.cysalio.buygo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.SearchGoodAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.AddOrderActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 搜索商品
 */

public class SearchGoodFragment extends Fragment {

    private RecyclerView mRvGood, mRvRecommend;
    private LinearLayout mLayNormal, mLayEmpty;
    private SwipeRefreshLayout mLayRefresh;
    private SearchGoodAdapter mSearchGoodAdapter;
    private SearchGoodEmptyAdapter mSearchGoodEmptyAdapter;
    private JSONArray mData, mTop;
    private TextView mTvSend;

    /**
     * Page requested by the next getdata; setDefultData resets it to 2 so the first load-more
     * follows the data handed in, and a refresh sets it to 1.
     */
    private int currentPage = 2;
    private String key;
    /**
     * Reset to 0 on refresh and replaced by the server's max_time after each successful response.
     */
    private String maxTime = "0";
    /**
     * Set when a later page comes back empty; cleared by refresh, new data or a non-empty page.
     */
    private boolean noData=false;
    private JSONArray mRecommendData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If setDefultData already ran before onCreate, its arrays are kept; otherwise empty lists
        // give the adapters built in init something non-null.
        if (mData == null) {
            mData=new JSONArray();
            mTop=new JSONArray();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_grid_list, container, false);
        mRvGood = (RecyclerView) view.findViewById(R.id.RvGood);
        mTvSend = (TextView) view.findViewById(R.id.TvSend);
        mRvRecommend = (RecyclerView) view.findViewById(R.id.RvRecommend);
        mLayRefresh = (SwipeRefreshLayout) view.findViewById(R.id.SwLay);
         GridLayoutManager manager  = new GridLayoutManager(this.getContext(), 2);
         GridLayoutManager manager2  = new GridLayoutManager(this.getContext(), 2);
        // Set before init attaches the adapters, so SearchGoodEmptyAdapter finds a
        // GridLayoutManager when it installs its full-width header span.
        mRvGood.setLayoutManager(manager);
        mRvRecommend.setLayoutManager(manager2);
        init();
        return view;
    }

    /**
     * Before onCreateView the data is only kept; init applies it. array and top must be non-null.
     * They are stored by reference.
     */
    public void setDefultData(JSONArray array,JSONArray recommentData,JSONArray top,String Time,String k) {
        maxTime =Time;
        mData = array;
        mTop = top;
        key = k;
        mRecommendData = recommentData;
        currentPage = 2;
        noData = false;
        // A null refresh layout means onCreateView has not run yet; init replays this call later.
        if (mLayRefresh == null) {
            return;
        }
        // The recommendation grid is shown, filled with recommentData, only when both goods and
        // topic lists are empty; otherwise the results layout is shown.
        if (array.length() == 0&&top.length()==0) {
            mRvRecommend.setVisibility(View.VISIBLE);
            mLayRefresh.setVisibility(View.GONE);
            mSearchGoodEmptyAdapter.setData(recommentData);
        } else {
            mLayRefresh.setVisibility(View.VISIBLE);
            mRvRecommend.setVisibility(View.GONE);

        }
        if(mSearchGoodAdapter!=null)
        {
            mSearchGoodAdapter.setData(mTop,mData);
        }

    }

    private void init() {

        // Both adapters are created before the replay below, since setDefultData uses them once
        // mLayRefresh is set.
        mSearchGoodEmptyAdapter = new SearchGoodEmptyAdapter(getContext(), new JSONArray());
        mRvRecommend.setAdapter(mSearchGoodEmptyAdapter);

        mSearchGoodAdapter=new SearchGoodAdapter(getContext(),mData,mTop);
         mRvGood.setAdapter( mSearchGoodAdapter);
        // The results adapter already holds mData and mTop, so stored results display without this
        // replay; the replay adds the empty-or-results visibility choice and runs only when
        // recommendation data was stored.
        if (mRecommendData != null) {
            setDefultData(mData, mRecommendData, mTop, maxTime, key);
        }

        mLayRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                noData=false;
                // Page 1 with maxTime 0 makes getdata replace the list, topics included, instead
                // of appending.
                currentPage = 1;
                maxTime="0";
                getdata();
            }
        });
        mTvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), AddOrderActivity.class);
                getContext().startActivity(intent);
            }
        });

        mRvGood.setOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean isSlidingToLast = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
                // 当不滚动时
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 通过LayoutManager找到当前显示的最后的item的position
                    int lastVisibleItem = manager.findLastVisibleItemPosition();

                    // 判断是否滚动到底部，并且是向下滚动
                    int totalItemCount = manager.getItemCount();
                    // Loads more only when scrolling has stopped, the last item is visible, the
                    // last scroll moved down (dy > 0) and no empty page has been seen since the
                    // last reset.
                    if (lastVisibleItem == (totalItemCount - 1)  && isSlidingToLast&&noData==false) {
                        getdata();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 大于0表示，正在向下滚动
                isSlidingToLast = dy > 0;

            }
        });
    }

    // 获取数组内的最大值
    private int getMaxElem(int[] arr) {
        int num = arr.length;
        // Holds the largest value seen; an empty array returns Integer.MIN_VALUE, and {3, 9, 4}
        // returns 9.
        int maxIndex = Integer.MIN_VALUE;
        for (int i = 0; i < num; i++) {
            if (arr[i] > maxIndex) {
                maxIndex = arr[i];
            }
        }
        return maxIndex;
    }

    private void getdata() {
        ApiParam params = ApiParam.create();
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(userId)) {
            // An empty user id, from a blank value or a failed read, is replaced with 2.
            userId = "2";
        }
        params.addParam("service", "Search.Search");
        params.addParam("userId", userId);
        params.addParam("keyword", key);
        params.addParam("category", "GOODS");
        params.addParam("currentPage", currentPage);
        params.addParam("pageSize", 20);
        params.addParam("maxTime", maxTime);

        Api.post("", params, new ApiCallback(getContext(), true) {

            @Override
            public void handleFailure(Exception e, String msg) {
                mLayRefresh.setRefreshing(false);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                         // max_time is stored before the page is checked, so even an empty page
                         // updates it.
                         maxTime = result.getdata().getJSONObject("info").getJSONObject("goods").getString("max_time");
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONObject("goods").getJSONArray("goods_list");
                        if (currentPage == 1) {
                            mSearchGoodAdapter.setData(result.getdata().getJSONObject("info").getJSONArray("goods_topic"), mJSONArray);
                        } else {
                            if (mJSONArray.length() > 0) {
                                mSearchGoodAdapter.appendData(mJSONArray);
                            } else {
                                ToastKit.showShort(getContext(), "已没有更多数据");
                                // Ends paging without advancing currentPage; only a refresh or
                                // setDefultData clears noData.
                                noData=true;
                                mLayRefresh.setRefreshing(false);
                                return;
                            }
                        }
                        mLayRefresh.setRefreshing(false);
                        // Advances only after a non-empty page: a refresh at page 1 leaves 2 next,
                        // then scrolling loads page 2 and leaves 3.
                        currentPage++;
                        noData=false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mLayRefresh.setRefreshing(false);
                    }
                } else {
                    ToastKit.showToast(getContext(), result.getMsg());
                    mLayRefresh.setRefreshing(false);
                }
            }
        }, getContext());
    }
}
