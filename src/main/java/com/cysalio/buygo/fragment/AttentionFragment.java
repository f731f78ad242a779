/*
 * Shows a paged list of the users a target user follows, loaded from the User.GetIdolList service
 * into an AttentionListAdapter. Pull-to-refresh and the "freshenattention" broadcast both reset
 * paging and reload from page one. Scrolling to the end asks for the next page until an empty page
 * sets noData. The request callback and these triggers share the paging state in currentPage,
 * maxTime and noData.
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

import com.cysalio.buygo.Adapter.AttentionListAdapter;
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

public class AttentionFragment extends Fragment {


    SwipeRefreshListView mLvList;

    AttentionListAdapter mAttentionListAdapter;
    private FreshenBroadcast mFreshenBroadcast;
    /**
     * Page number sent with the next request. It starts at 1 and advances after each successful
     * page-one load or non-empty later page.
     */
    private int currentPage = 1;
    /**
     * The server's max_time from the last response, sent back with later pages; it is "0" on a
     * fresh load.
     */
    private String maxTime = "0";
    /**
     * Set when a later page comes back empty. It blocks further load-more requests until a refresh
     * clears it.
     */
    private boolean noData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attention, container, false);
        mLvList = (SwipeRefreshListView) view.findViewById(R.id.LvList);
        init();
        getdata();
        return view;
    }

    private void getdata() {
        ApiParam params = ApiParam.create();
        params.addParam("service", "User.GetIdolList");
        String userId = "";
        try {
            userId=SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.addParam("userId", userId);
        // The target comes from a static field on AttentionAndFansListActivity, so that screen
        // must set it before this fragment loads.
        params.addParam("targetUserId", AttentionAndFansListActivity.tagetId);
        params.addParam("currentPage", currentPage);
        params.addParam("pageSize", 10);
        params.addParam("maxTime", maxTime);
        // Captures the page this request asked for, and the response is dropped if currentPage has
        // changed since. For example, a refresh that resets currentPage to 1 while page 3 is in
        // flight causes the page 3 response to be dropped.
        final int requestPage = currentPage;

        Api.post("", params, new ApiCallback(getContext(), true) {

            @Override
            public void handleFailure(Exception e, String msg) {
                mLvList.setRefreshing(false);
                mLvList.setLoading(false);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                int code = result.getCode();
                if (requestPage != currentPage)
                    return;

                try {
                    if (code == 0) {
                        maxTime = result.getdata().getJSONObject("info").getString("max_time");
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("user_list");
                        // Page 1 replaces the adapter's rows and later pages are appended. For
                        // example, after pages 1 and 2 load, currentPage is 3, and an empty page 3
                        // sets noData without advancing the page.
                        if (currentPage == 1)
                            mAttentionListAdapter.setData(mJSONArray);
                        else {
                            if (mJSONArray.length() > 0)
                                mAttentionListAdapter.appendData(mJSONArray);
                            else {
                                noData = true;
                                mLvList.setRefreshing(false);
                                mLvList.setLoading(false);
                                return;
                            }
                        }

                        mLvList.setRefreshing(false);
                        mLvList.setLoading(false);
                        currentPage++;
                        noData = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block stops both indicators even when the code is non-zero or
                    // the JSON is malformed.
                    mLvList.setRefreshing(false);
                    mLvList.setLoading(false);
                }

            }
        }, getContext());

    }

    private void init() {
        // Unregisters any receiver left from an earlier init, so running onCreateView again does
        // not leave two receivers registered.
        if (mFreshenBroadcast != null)
            getContext().unregisterReceiver(mFreshenBroadcast);
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("freshenattention");
        getContext().registerReceiver(mFreshenBroadcast, filter);

        mAttentionListAdapter = new AttentionListAdapter(getContext(), new JSONArray());
        mLvList.setAdapter(mAttentionListAdapter);
        mLvList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {


            @Override
            public void onRefresh() {
                noData = false;
                currentPage = 1;
                maxTime = "0";
                getdata();

            }
        });

        mLvList.setOnListLoadListener(new OnListLoadListener() {
            @Override
            public void onListLoad() {
                // Once noData is set, a load-more gesture only hides the loading indicator and
                // sends no request.
                if (!noData) {
                    getdata();
                } else {
                    mLvList.setLoading(false);
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        getContext().unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }


    public class FreshenBroadcast extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("freshenattention")) {
                // The same reset as pull-to-refresh, so another screen can make this list reload
                // from the first page.
                noData = false;
                currentPage = 1;
                maxTime = "0";
                getdata();
            }
        }
    }

}
