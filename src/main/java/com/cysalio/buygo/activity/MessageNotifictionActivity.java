/*
 * Shows the user's notices of type NOTIFICATION in a paged list with pull-to-refresh and
 * load-more, and asks the server to mark them read when the screen stops. init binds the list to
 * an adapter over an empty JSONArray, installs the refresh, load and item-click listeners, then
 * makes the first getData call. Each request sends currentPage, a page size of 10 and the maxTime
 * cursor from the previous reply. Page 1 replaces the adapter rows and later pages append, and
 * currentPage advances only after rows are applied. The noData and isload flags gate load-more so
 * that one request runs at a time and none runs after an empty page.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cysalio.buygo.Adapter.MessageSystemAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.RefreshLayout;
import com.cysalio.buygo.view.TitleView;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageNotifictionActivity extends BaseActivity {
    private ListView mLvlist;
    private MessageSystemAdapter mMessageAdapter;
    private JSONArray mJSONArray;
    private TitleView mTitleView;
    private RefreshLayout mLayRefresh;
    /**
     * Set when a later page comes back empty; while it is true, load-more only stops the spinner.
     * Pull-to-refresh clears it, and so does each non-empty page.
     */
    private boolean noData = false;
    /**
     * Guards load-more against overlapping requests: onLoad sets it, and the reply paths clear it.
     */
    private boolean isload = false;
    /**
     * Next page to request; a value of 1 means the reply replaces the list instead of appending to
     * it.
     */
    private int currentPage = 1;
    /**
     * Cursor sent with every request and replaced by max_time from every successful reply; a
     * refresh resets it to "0".
     */
    private String maxTime = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_message_dynamic);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("通知");
        mLvlist = (ListView) findViewById(R.id.LvList);
        mLayRefresh = (RefreshLayout) findViewById(R.id.LayRefresh);

        currentPage = 1;
        mJSONArray = new JSONArray();
        mMessageAdapter = new MessageSystemAdapter(mJSONArray, this);
        mLvlist.setAdapter(mMessageAdapter);


        mLayRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts paging from page 1 with a fresh cursor and allows load-more
                // again.
                noData = false;
                currentPage = 1;
                maxTime = "0";
                getData();
            }
        });

        mLayRefresh.setOnLoadListener(new RefreshLayout.OnLoadListener() {//上拉加载
            @Override
            public void onLoad() {
                // A load is skipped when an empty page has already arrived or a request is still
                // in flight; in the first case only the loading indicator is cleared.
                if (!noData) {
                    if (!isload) {
                        isload = true;
                        getData();
                    }
                } else {
                    mLayRefresh.setLoading(false);

                }
            }
        });

        mLvlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Marks the tapped row read only in the local data and hands the array back to
                    // the adapter; no request is sent here.
                    JSONArray mJSONArray = mMessageAdapter.getData();
                    mJSONArray.getJSONObject(position).put("is_read","1");
                    mMessageAdapter.setData(mJSONArray);

                    // Only COUPON_ISSUE notices open CardActivity; taps on other types just mark
                    // the row read.
                    if (mJSONArray.getJSONObject(position).getString("type").equals("COUPON_ISSUE")) {
                        Intent intent = new Intent(MessageNotifictionActivity.this, CardActivity.class);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        getData();

    }

    private void getData() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Notice.GetListByUserId");
        // If user_id cannot be read, the error is only printed and the request goes out with this
        // empty userId.
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("type", "NOTIFICATION");
        param.addParam("currentPage", currentPage);
        param.addParam("pageSize", 10);
        param.addParam("maxTime", maxTime);

        Api.get("", param, new ApiCallback(this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
                // On failure the spinners stop and isload clears, so the user can retry by pulling
                // or scrolling.
                isload = false;
                mLayRefresh.setRefreshing(false);
                mLayRefresh.setLoading(false);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                int code = result.getCode();
                try {
                    if (code == 0) {
                        // The cursor is stored before the list is checked, so an empty page still
                        // moves maxTime forward.
                        maxTime = result.getdata().getJSONObject("info").getString("max_time");

                        final JSONArray mJSONArrayRvData = result.getdata().getJSONObject("info").getJSONArray("notice_list");
                        // Example: after a refresh currentPage is 1, so the rows replace the list
                        // and currentPage becomes 2; the next load then requests page 2 and
                        // appends its rows.
                        if (currentPage == 1) {
                            mMessageAdapter.setData(mJSONArrayRvData);
                        } else {
                            if (mJSONArrayRvData.length() > 0) {
                                mMessageAdapter.appendData(mJSONArrayRvData);
                            } else {
                                // An empty later page shows the "no more data" toast and sets
                                // noData, and returns before currentPage can advance.
                                ToastKit.showShort(MessageNotifictionActivity.this, "已没有更多数据");
                                noData = true;
                                mLayRefresh.setRefreshing(false);
                                mLayRefresh.setLoading(false);
                                isload = false;
                                return;
                            }
                        }
                        mLayRefresh.setRefreshing(false);
                        mLayRefresh.setLoading(false);
                        currentPage++;
                        noData = false;
                        isload = false;
                    } else {
                        isload = false;
                        mLayRefresh.setRefreshing(false);
                        mLayRefresh.setLoading(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    isload = false;
                }
            }
        }, this);
    }

    @Override
    protected void onStop() {
        // The mark-read request for the NOTIFICATION type is sent each time the activity stops,
        // before the superclass handles onStop.
        isRead("NOTIFICATION");
        super.onStop();
    }

    private void isRead(String type) {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Notice.MarkRead");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("type", type);
        Api.get("", param, new ApiCallback(this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    // Only a successful mark-read sends the messageSystemMessage broadcast, which
                    // lets registered receivers react to it.
                    Intent intent2 = new Intent("messageSystemMessage");
                    sendBroadcast(intent2);
                }
            }
        }, this);
    }
}
