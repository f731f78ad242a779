/*
 * Shows the tracking history of one shipment in a pull-to-refresh list. The intent supplies the
 * shipper code and tracking number; the number is shown in a list header, and both are sent in an
 * Express.Query request. The first load and every pull-to-refresh run the same getData, which
 * replaces the adapter's data with the returned traces and stops the refresh spinner.
 */
package com.cysalio.buygo.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.LogisticAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;
import com.mylhyl.prlayout.SwipeRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;

//物流跟踪
public class LogisticsDetailsActivity extends BaseActivity {

    private TitleView myTitle;
    private SwipeRefreshListView mLvList; //物流列表
    private LogisticAdapter mLogisticAdapter;
    private TextView mTvOrderNumber;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_logistics_details);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void init(){
        myTitle = (TitleView) findViewById(R.id.myTitle);
        mLvList = (SwipeRefreshListView) findViewById(R.id.SLvList);
        myTitle.setTitle("物流跟踪");
        // The header is added before the adapter is set, since older ListView versions only accept
        // headers added before setAdapter.
        View headView = getLayoutInflater().inflate(R.layout.view_logistic_head, null);
        mLvList.getScrollView().addHeaderView(headView);
        mTvOrderNumber = (TextView) headView.findViewById(R.id.TvOrderNumber);

        // Starts with an empty array so the list can render before the first response arrives.
        mLogisticAdapter = new LogisticAdapter(this,new JSONArray());
        mLvList.setAdapter(mLogisticAdapter);
        mTvOrderNumber.setText(getIntent().getStringExtra("trackingNumber"));

        getData();
        mLvList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
    }

    private void getData() {
        ApiParam param = ApiParam.create();
        param.addParam("service","Express.Query");
        param.addParam("shipperCode",getIntent().getStringExtra("shipperCode"));//快递商编码
        param.addParam("logisticCode",getIntent().getStringExtra("trackingNumber"));//快递单号
        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleFailure(Exception e, String msg) {
                // The spinner is stopped on failure too, otherwise a failed pull-to-refresh would
                // keep spinning.
                mLvList.setRefreshing(false);
                ToastKit.showShort(LogisticsDetailsActivity.this, msg);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                mLvList.setRefreshing(false);
                if (result.getCode() == 0) {
                    try {
                        // traces is read with getString and parsed again, which works whether the
                        // server sends it as an array or as a JSON text; setData replaces the
                        // previous list rather than appending.
                        JSONArray json = new JSONArray(result.getdata().getJSONObject("info").getString("traces"));
                        mLogisticAdapter.setData(json);
                        mLvList.setRefreshing(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                else
                {
                    ToastKit.showShort(LogisticsDetailsActivity.this,result.getMsg());
                }

            }
        },LogisticsDetailsActivity.this);
    }
}
