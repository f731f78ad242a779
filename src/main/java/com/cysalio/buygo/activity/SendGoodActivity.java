/*
 * Sends a delivery notice for an order: the user types the courier company and tracking number,
 * and tapping send posts them with the order id passed in the intent. On success it shows the
 * server message, broadcasts a freshenOrder intent so listeners can reload order data, and closes;
 * on an error code it only shows the message and stays open.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;

import org.json.JSONException;

/**
 * 发货界面
 */
public class SendGoodActivity extends BaseActivity {

    TitleView mTitleView;//标题
    EditText mEtPsotCom,mEtPsotNumber;
    TextView mTvSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so that views exist if the base class runs init
        // during its own onCreate; this class never calls init itself.
        setContentView(R.layout.activity_send_good);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {

        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("发货");

        mEtPsotCom = (EditText) findViewById(R.id.EtPsotCom);
        mEtPsotNumber = (EditText) findViewById(R.id.EtPsotNumber);
        mTvSend = (TextView) findViewById(R.id.TvSend);

        mTvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                send();
            }
        });

    }

    private void send(){

        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "Req_Order.Deliver");
        // If reading user_id throws JSONException, the request is sent with an empty user id.
        try {
            userId = SharedPreferencesKit.getJsonObject(SendGoodActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        // reqOrderId must be supplied by the starting intent as a string extra.
        param.addParam("reqOrderId", getIntent().getStringExtra("reqOrderId"));
        param.addParam("expressCompany", mEtPsotCom.getText().toString());
        param.addParam("trackingNumber", mEtPsotNumber.getText().toString());

        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {

                    ToastKit.showShort(SendGoodActivity.this, result.getMsg());
                    // Sent before finish so receivers of freshenOrder learn of the change even
                    // though this screen closes right after.
                    Intent intent = new Intent("freshenOrder");
                    sendBroadcast(intent);
                    finish();

                } else {
                    ToastKit.showShort(SendGoodActivity.this, result.getMsg());
                }
            }

            // Network failures are ignored, leaving the screen open with the entered values
            // intact.
            @Override
            public void handleFailure(Exception e, String msg) {

            }
        }, this);

    }
}
