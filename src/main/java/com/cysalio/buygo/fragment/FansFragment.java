/*
 * Shows a paged list of the followers of the user whose id is in
 * AttentionAndFansListActivity.tagetId, fetched ten at a time from the User.GetFollowerList
 * service. onCreateView sets up the list, adapter, listeners and broadcast receiver in init, then
 * requests the first page. Pull-to-refresh and a "freshenfans" broadcast both reset the paging
 * state and reload page 1, while reaching the end of the list loads the next page unless noData is
 * set. currentPage, maxTime, noData and requestSeq are shared between these triggers and the
 * request callback.
 */
package com.cysalio.buygo.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysalio.buygo.Adapter.FansAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.AttentionAndFansListActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.mylhyl.prlayout.SwipeRefreshListView;
import com.mylhyl.prlayout.internal.OnListLoadListener;

import org.json.JSONArray;
import org.json.JSONException;

public class FansFragment extends Fragment {
    /**
     * Page to request next; page 1 replaces the adapter's data and any later page is appended. It
     * only advances after a successful response that was not an empty later page.
     */
    private int currentPage = 1;
    /**
     * Sent as "0" for a fresh load, then replaced by the server's max_time from each successful
     * response and sent back with the following pages.
     */
    private String maxTime = "0";
    SwipeRefreshListView mLvList;
    FansAdapter mFansListAdapter;
    /**
     * Set when a later page comes back empty, so load-more stops requesting until a refresh or
     * broadcast clears it.
     */
    private boolean noData = false;
    private FreshenBroadcast mFreshenBroadcast;
    /**
     * Counter for issued requests, used to drop stale responses: if a refresh issues request 3
     * while request 2 is in flight, the success for request 2 sees seq 2 != 3 and is discarded.
     */
    private int requestSeq = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView=inflater.inflate(R.layout.fragment_attention,container,false);
        mLvList=(SwipeRefreshListView) mView.findViewById(R.id.LvList);
        init();
        getdata();
        return mView;
    }

    private void getdata() {
        ApiParam param  = ApiParam.create();
        param.addParam("service","User.GetFollowerList");
        String user_id="";
        try {
            // If reading user_id throws JSONException, user_id stays "" and the request is still
            // sent with it.
            user_id=SharedPreferencesKit.getJsonObject(getContext(),"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId",user_id);
        param.addParam("targetUserId",AttentionAndFansListActivity.tagetId);
        param.addParam("currentPage",currentPage);
        param.addParam("pageSize",10);
        param.addParam("maxTime",maxTime);
        final int seq = ++requestSeq;
        Api.post("", param, new ApiCallback(getContext(),true) {
            @Override
            public void handleFailure(Exception e, String msg) {
                // Only the indicators are stopped; currentPage is unchanged, so the next load asks
                // for the same page again.
                mLvList.setRefreshing(false);
                mLvList.setLoading(false);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (seq != requestSeq) {
                    // a newer request is pending and will update the list
                    return;
                }
                int code = result.getCode();
                JSONArray mJSONArray;
                try {
                    if (code == 0) {
                        maxTime=result.getdata().getJSONObject("info").getString("max_time");
                        mJSONArray=result.getdata().getJSONObject("info").getJSONArray("user_list");
                        // After a refresh currentPage is 1, so the list is replaced instead of
                        // extended.
                        if(currentPage==1){
                            mFansListAdapter.setData(mJSONArray);
                        }else{
                            if(mJSONArray.length()>0){
                                mFansListAdapter.appendData(mJSONArray);
                            }else{
                                // an empty later page means everything has been loaded
                                noData=true;
                                mLvList.setRefreshing(false);
                                mLvList.setLoading(false);
                                return;
                            }
                        }
                        mLvList.setRefreshing(false);
                        mLvList.setLoading(false);
                        // For example, once page 1 has loaded, the next load-more requests page 2.
                        currentPage++;
                        noData=false;
                    } else {
                        // A non-zero result code stops the indicators and leaves the paging state
                        // as it was.
                        mLvList.setRefreshing(false);
                        mLvList.setLoading(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, getContext());
    }

    private void init() {
        if (mFreshenBroadcast != null) {
            getContext().unregisterReceiver(mFreshenBroadcast);
        }
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("freshenfans");
        // A receiver from an earlier view is unregistered above; the last one in onDestroy.
        getContext().registerReceiver(mFreshenBroadcast,filter);
        // A fresh, empty adapter is made for each created view, so the list starts empty until the
        // first response.
        mFansListAdapter=new FansAdapter(getContext(),new JSONArray());
        mLvList.setAdapter(mFansListAdapter);
        mLvList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets the same state as the broadcast receiver so the reload starts from page 1
                // with maxTime "0".
                noData=false;
                currentPage=1;
                maxTime="0";
                getdata();
            }
        });
        mLvList.setOnListLoadListener(new OnListLoadListener() {
            @Override
            public void onListLoad() {
                // With nothing left to load, only the loading indicator is cleared and no request
                // is sent.
                if(!noData){
                    getdata();
                }else{
                    mLvList.setLoading(false);
                }
            }
        });
    }
    @Override
    public void onDestroy() {
        // Unregisters the receiver registered by the most recent init call.
        getContext().unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }
    public class FreshenBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only holds "freshenfans", and this check repeats it before resetting to
            // page 1.
            if (intent.getAction().equals("freshenfans")) {
                noData=false;
                currentPage=1;
                maxTime="0";
                getdata();
            }
        }
    }
}
