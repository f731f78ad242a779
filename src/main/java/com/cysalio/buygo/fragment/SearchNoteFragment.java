/*
 * Shows the post results of a search in a pull-to-refresh list, or a recommendation list when the
 * search found nothing. A caller passes in the first page, the recommendations, a max_time marker
 * and the keyword through setDefultData. That call can come before or after the view exists, and
 * init replays it once the views are built. Refresh and load-more both run getdata, which posts a
 * Search.Search request for category POST and then replaces or appends the adapter's rows, with
 * currentPage, maxTime and noData as the paging state they all share.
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

import com.cysalio.buygo.Adapter.SearchNoteAdapter;
import com.cysalio.buygo.Adapter.SearchNoteEmptyAdapter;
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

public class SearchNoteFragment extends Fragment {

    /**
     * Starts at 2 because page 1 arrives through setDefultData, so the first load-more asks for
     * page 2.
     */
    private int currentPage = 2;
    private JSONArray mData;
    SwipeRefreshRecyclerView mLvList;
    private SearchNoteAdapter mSearchNoteAdapter;
    /**
     * Sent as maxTime with every request and replaced by each successful response's max_time; a
     * refresh resets it to "0".
     */
    private String maxTime ="0";
    /**
     * Set once a later page comes back empty; while true, load-more only stops its spinner and
     * sends no request.
     */
    private boolean noData = false;
    private String key;
    private RecyclerView mLvRecommend;
    private SearchNoteEmptyAdapter mSearchemptyAdapter;
    private JSONArray mRecommendData;

    public SearchNoteFragment() {
        super();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setDefultData may already have stored an array before onCreate runs, so only a missing
        // one is replaced with an empty array.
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
        return view;
    }

    /**
     * Resets paging to the state right after page 1, with currentPage at 2 and noData false. An
     * empty array shows the recommendation list filled with recommentData; otherwise the result
     * list is shown.
     */
    public void setDefultData(JSONArray array,JSONArray recommentData,String Time,String k){
        maxTime = Time;
        mData = array;
        mRecommendData = recommentData;
        key = k;
        currentPage = 2;
        noData = false;
        if(mSearchNoteAdapter != null){
            mSearchNoteAdapter.setData(array);
        }
        // Before onCreateView the views are null, so only the fields are kept; init calls this
        // method again once the views exist.
        if(mLvList == null){
            return;
        }
        if(array.length() == 0){

            mLvRecommend.setVisibility(View.VISIBLE);
            mLvList.setVisibility(View.GONE);
            mSearchemptyAdapter.setData(recommentData);
        }else{
            mLvList.setVisibility(View.VISIBLE);
            mLvRecommend.setVisibility(View.GONE);

        }

    }

    /**
     * Must run after onCreateView has found both views; it builds the adapters that setDefultData
     * writes to, then wires refresh and load-more.
     */
    private void init() {
        mSearchemptyAdapter = new SearchNoteEmptyAdapter(getContext(),new JSONArray());
        mSearchNoteAdapter = new SearchNoteAdapter(getContext(), mData);
        mLvRecommend.setAdapter(mSearchemptyAdapter);
        mLvList.setAdapter(mSearchNoteAdapter);
        mLvList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh clears noData and maxTime and asks for page 1, so the response
                // replaces the rows instead of appending them.
                noData=false;
                currentPage = 1;
                maxTime = "0";
                getdata();
            }
        });
        mLvList.setOnListLoadListener(new OnListLoadListener() {
            @Override
            public void onListLoad() {
                if(!noData){
                    getdata();
                }else{
                    mLvList.setLoading(false);
                }
            }
        });
        if(mRecommendData != null){
            setDefultData(mData, mRecommendData, maxTime, key);
        }
    }


    /**
     * A JSONException or an empty user_id falls back to the fixed id "2". Every outcome of the
     * callback closes both the refresh and the loading indicators.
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
        params.addParam("category", "POST");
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
                        // max_time and post_list both come from info.post; a missing key jumps to
                        // the catch and leaves the paging state untouched.
                        maxTime = result.getdata().getJSONObject("info").getJSONObject("post").getString("max_time");
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONObject("post").getJSONArray("post_list");
                        if (currentPage == 1) {
                            mSearchNoteAdapter.setData(mJSONArray);
                        } else {
                            if (mJSONArray.length() > 0) {
                                mSearchNoteAdapter.appendData(mJSONArray);
                            } else {
                                // An empty later page marks the end: noData becomes true and
                                // currentPage is not advanced.
                                ToastKit.showShort(getContext(), "已没有更多数据");
                                noData= true;
                                mLvList.setRefreshing(false);
                                mLvList.setLoading(false);
                                return;
                            }
                        }
                        mLvList.setRefreshing(false);
                        mLvList.setLoading(false);
                        // Trace: a refresh loads page 1 and leaves currentPage at 2, and each
                        // non-empty load-more then moves it on by one, from 2 to 3 and so on.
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
