/*
 * Shows the requirement orders for a region in a two-column staggered grid, paged 20 at a time
 * with pull-to-refresh and load-more. onCreate registers a receiver for "quotedprice" broadcasts,
 * runs the base setup, shows the progress bar and requests the first page. getData's callback and
 * both list listeners share currentPage, maxTime and noData, and the same callback keeps jsonarray
 * in step with the adapter's rows. The receiver is unregistered in onDestroy.
 */
package com.cysalio.buygo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ProgressBar;

import com.cysalio.buygo.Adapter.OrderhallRecycleViewAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;
import com.mylhyl.prlayout.SwipeRefreshRecyclerView;
import com.mylhyl.prlayout.internal.OnListLoadListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这是订单大厅界面
 */
public class OrdersHallActivity extends BaseActivity {
    TitleView mTitleView;  //头布局
    SwipeRefreshRecyclerView mRecyclerView;
    OrderhallRecycleViewAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private ProgressBar mProgress;//进度条
    int currentPage = 1;
    private String maxTime = "0";
    private boolean noData = false;
    /**
     * Mirrors the rows given to the adapter. Page 1 replaces it and later pages are joined onto
     * it.
     */
    private JSONArray jsonarray;//获取请求的数据
    private FreshenBroadcast mFreshenBroadcast;
    /**
     * Sent as the request's region and shown as the title.
     */
    String region;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_orders_hall);
        // The receiver is registered before any data loads, and this registration is paired with
        // unregisterReceiver in onDestroy.
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("quotedprice");
        registerReceiver(mFreshenBroadcast, filter);
        super.onCreate(savedInstanceState);
        // mProgress is assigned in init(), so this line needs init() to have run during
        // super.onCreate.
        mProgress.setVisibility(View.VISIBLE);
        getData();

    }

    @Override
    protected void init() {

        mTitleView = (TitleView) findViewById(R.id.myTitle);
        // The "area" extra is required. "在哪买" is replaced by "随便在哪买", and that replacement is used
        // for both the title and the request.
        if(getIntent().getStringExtra("area").equals("在哪买")){
            region="随便在哪买";
        }else{
            region=getIntent().getStringExtra("area");
        }
        mTitleView.setTitle(region);
        mRecyclerView = (SwipeRefreshRecyclerView) findViewById(R.id.RvOrders);
        mProgress = (ProgressBar) findViewById(R.id.Progress);
        jsonarray = new JSONArray();
        // Two columns, stacked vertically.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mAdapter = new OrderhallRecycleViewAdapter(jsonarray,this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts from page 1 and clears noData, so load-more works again
                // afterwards.
                noData = false;
                currentPage = 1;
                maxTime = "0";
                getData();//请求任务
            }
        });
        mRecyclerView.setOnListLoadListener(new OnListLoadListener() {
            @Override
            public void onListLoad() {
                // After an empty later page, load-more only ends the loading state.
                if (noData) {
                    mRecyclerView.setLoading(false);
                } else {
                    getData();
                }
            }
        });
    }

    /**
     * 获取订单列表的数据
     */
    private void getData() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Requirement.getListByRegion");
        String userId = "";
        try {
            JSONObject jsonObject = SharedPreferencesKit.getJsonObject(this, "userinfor");
            userId = jsonObject.getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("region", region);
        param.addParam("currentPage", currentPage);
        // Twenty requirements per page.
        param.addParam("pageSize", 20);
        param.addParam("maxTime", maxTime);
        Api.post("", param, new ApiCallback(this, true) {

            @Override
            public void handleFailure(Exception e, String error) {
                mProgress.setVisibility(View.GONE);
                mRecyclerView.setRefreshing(false);
                mRecyclerView.setLoading(false);
            }

            @Override
            public void handleSuccess(ApiResult apiResult) {
                // The progress bar is hidden on every response, so it only covers the first load.
                mProgress.setVisibility(View.GONE);
                if (apiResult.getCode() == 0) {
                    try {
                        maxTime = apiResult.getdata().getJSONObject("info").getString("max_time");
                        JSONArray mJSONArray = apiResult.getdata().getJSONObject("info").getJSONArray("requirement_list");
                        if (currentPage == 1) {
                            mAdapter.setData(mJSONArray);
                            jsonarray = mJSONArray;
                        } else {
                            // An empty later page shows a toast, sets noData and returns before
                            // currentPage++. The page number stays unchanged.
                            if (mJSONArray.length() > 0) {
                                mAdapter.appendData(mJSONArray);
                                jsonarray=CommonUtils.joinJSONArray(jsonarray, mJSONArray);
                            } else {
                                ToastKit.showShort(OrdersHallActivity.this,"已没有更多数据");
                                noData = true;
                                mRecyclerView.setRefreshing(false);
                                mRecyclerView.setLoading(false);
                                return;
                            }
                        }
                        mRecyclerView.setRefreshing(false);
                        mRecyclerView.setLoading(false);
                        // For example, after page 1 loads, currentPage becomes 2, and the next
                        // load-more requests page 2.
                        currentPage++;
                        noData = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed response still stops both spinners, so the list does not
                        // stay in a loading state.
                        mRecyclerView.setRefreshing(false);
                        mRecyclerView.setLoading(false);
                    }
                } else {
                    ToastKit.showShort(OrdersHallActivity.this, apiResult.getMsg());
                    mRecyclerView.setRefreshing(false);
                    mRecyclerView.setLoading(false);
                }

            }
        }, this);
    }

    /**
     * -----------------------报价成功以后的广播接收者--------------------------------
     */
    public class FreshenBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "postion" key must match the sender's spelling. A missing extra gives -1, and
            // the broadcast is then ignored.
            if (intent.getAction().equals("quotedprice") && intent.getIntExtra("postion", -1) != -1) {
                mAdapter.sendPrice(intent.getIntExtra("postion", -1));
            }
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }
}
