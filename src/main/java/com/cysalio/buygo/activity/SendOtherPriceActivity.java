/*
 * Lets the user report a remaining amount for an order. Two price fields feed a live total, and a
 * send button posts both values to the server. The activity itself is the TextWatcher for both
 * fields, so an edit in either one recomputes the total from the current text of both. On a
 * success code it broadcasts "freshenOrder" and closes; any other code leaves the screen open and
 * shows the server's message.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.cysalio.buygo.utils.Util;
import com.cysalio.buygo.view.TitleView;

import java.text.DecimalFormat;

import org.json.JSONException;

public class SendOtherPriceActivity extends BaseActivity implements TextWatcher {

    TitleView mTitleView;
    EditText mEtPrice, mEtPost;
    TextView mTvSend, mTvAllPrice;

    /**
     * Inflates the layout before delegating to the superclass, so the views that init() looks up
     * already exist if init() is reached from there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_send_other_price);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("报余款");
        mEtPrice = (EditText) findViewById(R.id.EtPrice);
        mEtPost = (EditText) findViewById(R.id.EtPost);
        mTvSend = (TextView) findViewById(R.id.TvSend);
        mTvAllPrice = (TextView) findViewById(R.id.TvAllPrice);
        Util.setPricePoint(mEtPrice);
        Util.setPricePoint(mEtPost);
        // One listener is registered on both fields, so afterTextChanged cannot tell which field
        // changed; that is why it rereads both.
        mEtPrice.addTextChangedListener(this);
        mEtPost.addTextChangedListener(this);

        mTvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /**
     * Sends the raw text of both fields, not the computed total. The order id comes from the
     * launching intent's "reqOrderId" extra.
     */
    private void send(){
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.ReportRemainMoney");
        String userId = "";
        // If the stored user info lacks "user_id", the exception is only logged and userId stays
        // empty, so the request still goes out.
        try {
            userId = SharedPreferencesKit.getJsonObject(SendOtherPriceActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("reqOrderId", getIntent().getStringExtra("reqOrderId"));
        param.addParam("realPrice", mEtPrice.getText().toString());
        param.addParam("postage", mEtPost.getText().toString());

        Api.post("", param, new ApiCallback(SendOtherPriceActivity.this) {
            @Override
            public void handleSuccess(ApiResult result) {
                // Code 0 counts as success: the message is shown, the "freshenOrder" broadcast
                // lets any registered receiver reload its order data, and the activity finishes.
                if (result.getCode() == 0) {
                    ToastKit.showShort(SendOtherPriceActivity.this, result.getMsg());
                    Intent intent = new Intent("freshenOrder");
                    SendOtherPriceActivity.this.sendBroadcast(intent);
                    finish();
                } else {
                    ToastKit.showShort(SendOtherPriceActivity.this, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String desc) {

            }

        }, SendOtherPriceActivity.this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Treats an empty field as 0 and formats the sum to two decimals. For example, price "12.5"
     * and postage "3" display "15.50", and clearing the postage field shows "12.50".
     */
    @Override
    public void afterTextChanged(Editable s) {
        Float price = 0.0f, post = 0.0f;
        if (TextUtils.isEmpty(mEtPrice.getText().toString())) {
            price = 0.0f;
        } else {
            price = Float.valueOf(mEtPrice.getText().toString());
        }
        if (TextUtils.isEmpty(mEtPost.getText().toString())) {
            post = 0.0f;
        } else {
            post = Float.valueOf(mEtPost.getText().toString());
        }
        DecimalFormat df = new DecimalFormat("0.00");
        mTvAllPrice.setText(df.format(price + post));
    }
}
