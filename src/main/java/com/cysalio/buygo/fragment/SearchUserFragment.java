/*
 * Shows the USER results of a search in a pull-to-refresh list, or, when the search found nothing,
 * a list of buyers fetched from Banner.GetBuyerList. setDefultData takes the first page, a
 * max_time marker and the keyword. If it runs before the view exists, onCreateView replays it once
 * init has built the adapters. Refresh and load-more go through getdata, which posts Search.Search
 * for category USER and replaces or appends rows, sharing the paging fields currentPage, maxTime
 * and noData.
 */
package com.cysalio.buygo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysalio.buygo.Adapter.SearchUserAdapter;
import com.cysalio.buygo.Adapter.SearchUserEmptyAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.mylhyl.prlayout.SwipeRefreshRecyclerView;
import com.mylhyl.prlayout.internal.OnListLoadListener;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchUserFragment extends Fragment {
    private SwipeRefreshRecyclerView mLvList;

    /**
     * Starts at 2 because setDefultData supplies page 1; load-more asks for this page next.
     */
    private int currentPage = 2;
    private SearchUserAdapter mSearchUserAdapter;
    private JSONArray mData;
    /**
     * Sent as maxTime on each search request, replaced by each successful max_time, and reset to
     * "0" on refresh.
     */
    private String maxTime = "0";
    /**
     * True after an empty later page; load-more then only closes its spinner.
     */
    private boolean noData = false;
    private String key;
    private RecyclerView mLvRecommend;
    private SearchUserEmptyAdapter mSearchUserEmptyAdapter;

    public SearchUserFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mData == null) {
            mData = new JSONArray();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list, container, false);
        mLvList = (SwipeRefreshRecyclerView) view.findViewById(R.id.LvList);
        mLvRecommend = (RecyclerView) view.findViewById(R.id.LvRecommend);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getContext());
        mLvList.setLayoutManager(layoutManager);
        mLvRecommend.setLayoutManager(layoutManager2);
        init();
        // key is only set by setDefultData, so a non-null key means data arrived before the view
        // and must be applied now that the adapters exist.
        if(key != null){
            setDefultData(mData, maxTime, key);
        }
        return view;
    }

    /**
     * Resets paging to the state after page 1, with currentPage at 2 and noData false. It takes no
     * recommendation data: an empty array shows the recommendation list and fetches its rows with
     * getHotBuyerData, once for each empty result.
     */
    public void setDefultData(JSONArray array,String Time,String k){
        maxTime = Time;
        mData = array;
        key = k;
        currentPage = 2;
        noData = false;
        if(mSearchUserAdapter != null){
            mSearchUserAdapter.setData(array);
        }
        // Before onCreateView the views are null, so only the fields are kept for the replay in
        // onCreateView.
        if(mLvList == null){
            return;
        }
        if(array.length() == 0){
            mLvList.setVisibility(View.GONE);
            mLvRecommend.setVisibility(View.VISIBLE);
            getHotBuyerData();
        }else{
            mLvList.setVisibility(View.VISIBLE);
            mLvRecommend.setVisibility(View.GONE);

        }

    }
    // 获取达人列表
    private void getHotBuyerData(){
        // Always asks for page 1 with 10 buyers and the detail flag "true", so this list has no
        // paging. On success top_buyer_list replaces the recommendation rows; a failure or a
        // missing key leaves them as they were.
        ApiParam param = ApiParam.create();
        String userId="";

        param.addParam("service", "Banner.GetBuyerList");
        try {
            userId = SharedPreferencesKit.getJsonObject(getActivity(),"userinfor").getString("user_id");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An unreadable or empty user_id falls back to the fixed id "2", the same rule getdata
        // follows.
        if(TextUtils.isEmpty(userId)){
            userId="2";
        }

        param.addParam("userId",userId);
        param.addParam("isGetDetail", "true");
        param.addParam("currentPage", 1);
        param.addParam("pageSize", 10);
        Api.post("", param, new ApiCallback(getContext(),true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("top_buyer_list");
                        mSearchUserEmptyAdapter.setData(mJSONArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(getContext(), result.getMsg());
                }
            }
        }, getContext());
    }

    /**
     * Must run after both views are found; it creates the adapters that setDefultData and
     * getHotBuyerData write to, then wires refresh and load-more.
     */
    private void init() {
        mSearchUserAdapter = new SearchUserAdapter(getContext(), mData);
        mSearchUserEmptyAdapter = new SearchUserEmptyAdapter(getContext(),new JSONArray());
        mLvList.setAdapter(mSearchUserAdapter);
        mLvRecommend.setAdapter(mSearchUserEmptyAdapter);
        mLvList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh clears noData and maxTime and asks for page 1, so the response
                // replaces the rows.
                noData=false;
                currentPage = 1;
                maxTime = "0";
                getdata();
            }
        });
        mLvList.setOnListLoadListener(new OnListLoadListener() {
            @Override
            public void onListLoad() {
                // While noData is true the request is skipped and the loading indicator is closed
                // at once.
                if(!noData){
                    getdata();
                }else{
                    mLvList.setLoading(false);
                }
            }
        });
    }


    /**
     * Builds a Search.Search request for the USER category from key, currentPage, a page size of
     * 20 and maxTime. Every outcome closes both indicators, and only a page-1 reload or a
     * non-empty later page advances currentPage.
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
        params.addParam("category", "USER");
        params.addParam("currentPage", currentPage);
        params.addParam("pageSize", 20);
        params.addParam("maxTime", maxTime);
        Api.post("", params, new ApiCallback(getContext(), true) {
            @Override
            public void handleFailure(Exception e, String msg) {
                mLvList.setRefreshing(false);
                mLvList.setLoading(false);
            }
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // max_time and user_list both sit under info.user; a missing key lands in
                        // the catch and leaves the paging state unchanged.
                        maxTime = result.getdata().getJSONObject("info").getJSONObject("user").getString("max_time");
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONObject("user").getJSONArray("user_list");
                        if (currentPage == 1) {
                            mSearchUserAdapter.setData(mJSONArray);
                        } else {
                            if (mJSONArray.length() > 0) {
                                mSearchUserAdapter.appendData(mJSONArray);
                            } else {
                                // An empty later page ends paging: noData becomes true and
                                // currentPage stays where it was.
                                ToastKit.showShort(getContext(), "已没有更多数据");
                                noData= true;
                                mLvList.setRefreshing(false);
                                mLvList.setLoading(false);
                                return;
                            }
                        }
                        mLvList.setRefreshing(false);
                        mLvList.setLoading(false);
                        // Trace: a refresh loads page 1 and leaves currentPage at 2, and a
                        // non-empty load-more then fetches page 2 and moves it to 3.
                        currentPage++;
                        noData= false;

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mLvList.setRefreshing(false);
                        mLvList.setLoading(false);
                    }
                } else {
                    mLvList.setRefreshing(false);
                    mLvList.setLoading(false);
                    ToastKit.showToast(getContext(), result.getMsg());
                }
            }
        }, getContext());
    }

}
