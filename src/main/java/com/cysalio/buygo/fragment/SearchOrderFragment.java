/*
 * Shows the REQUIREMENT results of a search as a two-column staggered grid, or a recommendation
 * grid when the search found nothing, and has a button that opens AddOrderActivity. The first
 * page, the recommendations, a max_time marker and the keyword arrive through setDefultData, which
 * may run before or after the views exist. Swipe-to-refresh and a scroll listener that detects the
 * bottom of the grid both call getdata. getdata replaces the grid on page 1 and appends on later
 * pages, using the shared paging fields currentPage, maxTime and noData.
 */
package com.cysalio.buygo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.SearchFlowAdapter;
import com.cysalio.buygo.Adapter.SearchFlowEmptyAdapter;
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

public class SearchOrderFragment extends Fragment {

    private RecyclerView mRvCollect;
    private SearchFlowAdapter mSearchFlowAdapter;
    /**
     * Starts at 2 because page 1 comes in through setDefultData; getdata raises it after each page
     * it shows.
     */
    private int currentPage = 2;
    private JSONArray mData;
    private String maxTime = "0";
    private SwipeRefreshLayout mSwLay;
    /**
     * Set when a later page is empty; the scroll listener then skips getdata until setDefultData
     * or a successful page clears it.
     */
    private boolean noData = false;
    private String key;
    private TextView mTvSend;
    private RecyclerView mRvRecommend;
    private SearchFlowEmptyAdapter mSearchFlowEmptyAdapter;
    private JSONArray mRecommendData;

    public SearchOrderFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setDefultData may already have stored data before onCreate, so only a null array is
        // replaced.
        if (mData == null) {
            mData = new JSONArray();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search_order, container, false);
        mTvSend = (TextView) view.findViewById(R.id.TvSend);
        mRvCollect = (RecyclerView) view.findViewById(R.id.RvCollect);
        mRvRecommend = (RecyclerView) view.findViewById(R.id.RvRecommend);
        mSwLay = (SwipeRefreshLayout) view.findViewById(R.id.SwLay);
        init();
        return view;
    }


    /**
     * Resets paging to the state after page 1, with currentPage at 2 and noData false. An empty
     * array shows the recommendation grid; otherwise the result grid is shown.
     */
    public void setDefultData(JSONArray array,JSONArray recommentData,String Time,String k){
        maxTime = Time;
        mData = array;
        key = k;
        mRecommendData = recommentData;
        currentPage = 2;
        noData = false;
        if(mSearchFlowAdapter != null){
            mSearchFlowAdapter.setData(array);
        }
        // mSwLay is null until onCreateView, so an early call only stores the fields, and init
        // applies them afterwards.
        if(mSwLay == null){
            return;
        }
        if(array.length() == 0){
            mSearchFlowEmptyAdapter.setData(recommentData);
            mSwLay.setVisibility(View.GONE);
            mRvRecommend.setVisibility(View.VISIBLE);
        }else{
            mSwLay.setVisibility(View.VISIBLE);
            mRvRecommend.setVisibility(View.GONE);

        }

    }

    private void init() {
        // Each grid gets two vertical columns, and each adapter is also handed the manager of the
        // grid it fills.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        StaggeredGridLayoutManager layoutManager2 = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRvCollect.setLayoutManager(layoutManager);
        mRvRecommend.setLayoutManager(layoutManager2);
        mSearchFlowEmptyAdapter = new SearchFlowEmptyAdapter(new JSONArray(),getContext());
        mSearchFlowAdapter = new SearchFlowAdapter(mData, getContext());
        mSearchFlowAdapter.setLayoutManager(layoutManager);
        mSearchFlowEmptyAdapter.setLayoutManager(layoutManager2);
        mRvRecommend.setAdapter(mSearchFlowEmptyAdapter);
        mRvCollect.setAdapter(mSearchFlowAdapter);
        // Replays an early setDefultData call. Only the empty case needs handling here, because
        // the result adapter was just built from mData.
        if(mRecommendData != null && mData.length() == 0){
            mSearchFlowEmptyAdapter.setData(mRecommendData);
            mSwLay.setVisibility(View.GONE);
            mRvRecommend.setVisibility(View.VISIBLE);
        }
        mSwLay.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Page 1 makes the response replace the grid instead of appending to it.
                currentPage = 1;
                getdata();
            }
        });
        mRvCollect.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Holds whether the most recent scroll moved downward (dy > 0), so settling at the
            // bottom only loads after a downward scroll.
            private boolean isSlidingToLast = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {// 当屏幕停止滚动
                    // With two spans the manager reports one last visible position per column, for
                    // example {8, 9}. The larger one, 9, equals itemCount - 1 when itemCount is
                    // 10, which counts as the bottom.
                    int[] lastVisiblePositions = manager.findLastVisibleItemPositions(new int[manager.getSpanCount()]);
                    int lastVisibleItemPosition = getMaxElem(lastVisiblePositions);
                    // 当前RecyclerView的所有子项个数
                    int itemCount = manager.getItemCount();

                    //判断是否滚动到底部，并且是向下滚动
                    if (lastVisibleItemPosition == (itemCount - 1) && isSlidingToLast) {
                        if (!noData) {
                            getdata();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                isSlidingToLast = dy > 0;
            }
        });
        mTvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AddOrderActivity.class);
                getContext().startActivity(intent);

            }
        });
    }

    /**
     * 查找一个数组种的最大元素
     */
    private int getMaxElem(int[] arr) {
        // An empty array would give Integer.MIN_VALUE; here the array has one entry per span,
        // which is 2.
        int size = arr.length;
        int maxVal = Integer.MIN_VALUE;
        for (int i = 0; i < size; i++) {
            if (arr[i] > maxVal)
                maxVal = arr[i];
        }

        return maxVal;
    }

    /**
     * Builds a Search.Search request for the REQUIREMENT category from the keyword and the paging
     * fields. user_id comes from the stored user info and falls back to "2" when it can't be read
     * or is empty. Only the refresh spinner is stopped, since the scroll path shows no indicator.
     */
    private void getdata() {
        ApiParam params = ApiParam.create();
        String userId="";
        try {
            userId = SharedPreferencesKit.getJsonObject(getContext(),"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(TextUtils.isEmpty(userId)){
            userId="2";
        }
        params.addParam("service", "Search.Search");
        params.addParam("userId", userId);
        params.addParam("keyword", key);
        params.addParam("category", "REQUIREMENT");
        params.addParam("currentPage", currentPage);
        params.addParam("pageSize", 20);
        params.addParam("maxTime", maxTime);
        Api.post("", params, new ApiCallback(getContext(), true) {

            @Override
            public void handleFailure(Exception e, String msg) {
                mSwLay.setRefreshing(false);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // max_time and requirement_list are read from info.requirement; a missing
                        // key goes to the catch, which stops the spinner and leaves paging as it
                        // was.
                        maxTime = result.getdata().getJSONObject("info").getJSONObject("requirement").getString("max_time");
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONObject("requirement").getJSONArray("requirement_list");
                        if (currentPage == 1) {
                            mSearchFlowAdapter.setData(mJSONArray);
                        } else {
                            if (mJSONArray.length() > 0) {
                                mSearchFlowAdapter.appendData(mJSONArray);
                            } else {
                                // An empty later page marks the end: noData turns true and
                                // currentPage stays put.
                                ToastKit.showShort(getContext(), "已没有更多数据");
                                noData = true;
                                mSwLay.setRefreshing(false);
                                return;
                            }
                        }
                        mSwLay.setRefreshing(false);
                        // Trace: a successful refresh loads page 1 and leaves currentPage at 2,
                        // and two non-empty scroll loads then take it to 4.
                        currentPage++;
                        noData = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mSwLay.setRefreshing(false);
                    }
                } else {
                    mSwLay.setRefreshing(false);
                    ToastKit.showToast(getContext(), result.getMsg());
                }
            }
        }, getContext());
    }
}
