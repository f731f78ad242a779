/*
 * Lets the user pick one of three cancellation reasons or type their own reason, then posts a
 * cancel request for the order given in the "reqOrderId" extra. The "type" extra chooses the
 * wording: "1" changes the first two labels and the reason strings that are sent. Tapping a reason
 * row resets all three marks through clear(), marks the chosen row and stores its number in
 * selecttype, which sure() later reads. The confirm button sends the request only when a reason is
 * chosen or text is entered. On success it broadcasts "freshenOrderMyBuy" and closes the screen.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.zhy.autolayout.AutoLinearLayout;

import org.json.JSONException;

public class CancelOrderActivity extends BaseActivity implements View.OnClickListener {

    private TitleView mTitleView;
    private TextView mTvSure;
    private AutoLinearLayout mALlayReson1, mALlayReson2, mALlayReson3;
    private TextView mTvReson1, mTvReson2, mTvReson3,TvNotCancel;
    private ImageView mIvReson1, mIvReson2, mIvReson3;
    private EditText mEtOther;
    /**
     * 0 means no reason is chosen yet; 1 to 3 match the three reason rows and decide which text
     * sure() sends.
     */
    private int selecttype = 0;
    /**
     * Replaced in init by the "type" extra; "1" selects the alternate reason wording and any other
     * value selects the default wording.
     */
    private String type = "2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cancel_order);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        type = getIntent().getStringExtra("type");
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("取消订单原因");
        mALlayReson1 = (AutoLinearLayout) findViewById(R.id.ALlayReson1);
        mALlayReson2 = (AutoLinearLayout) findViewById(R.id.ALlayReson2);
        mALlayReson3 = (AutoLinearLayout) findViewById(R.id.ALlayReson3);
        mTvReson1 = (TextView) findViewById(R.id.TvReson1);
        mTvReson2 = (TextView) findViewById(R.id.TvReson2);
        mTvReson3 = (TextView) findViewById(R.id.TvReson3);
        mIvReson1 = (ImageView) findViewById(R.id.IvReson1);
        mIvReson2 = (ImageView) findViewById(R.id.IvReson2);
        mIvReson3 = (ImageView) findViewById(R.id.IvReson3);
        mEtOther = (EditText) findViewById(R.id.EtOther);
        mTvSure = (TextView) findViewById(R.id.TvSure);
        TvNotCancel = (TextView) findViewById(R.id.TvNotCancel);
        mTvSure.setOnClickListener(this);
        TvNotCancel.setOnClickListener(this);
        mALlayReson1.setOnClickListener(this);
        mALlayReson2.setOnClickListener(this);
        mALlayReson3.setOnClickListener(this);
        // Only the first two labels change; the third row keeps its layout text, and sure() sends
        // the same third reason for both types.
        if (type.equals("1")) {
            mTvReson1.setText("我买不到");
            mTvReson2.setText("商品断货");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ALlayReson1:
                // Tapping the row that is already selected does nothing, so a reason can be
                // swapped for another but never cleared back to none.
                if (selecttype != 1) {
                    clear();
                    mIvReson1.setImageResource(R.mipmap.icon_select_cycle);
                    selecttype = 1;
                }
                break;
            case R.id.ALlayReson2:
                if (selecttype != 2) {
                    clear();
                    mIvReson2.setImageResource(R.mipmap.icon_select_cycle);
                    selecttype = 2;
                }
                break;
            case R.id.ALlayReson3:
                if (selecttype != 3) {
                    clear();
                    mIvReson3.setImageResource(R.mipmap.icon_select_cycle);
                    selecttype = 3;
                }
                break;
            case R.id.TvSure:
                // Either a chosen reason or non-empty text is enough: with selecttype 0 and the
                // text "late", the request still goes to sure().
                if (selecttype == 0 && TextUtils.isEmpty(mEtOther.getText().toString())) {
                    ToastKit.showShort(this, "请先选择或填写原因");
                } else {
                    sure();
                }
                break;
            case R.id.TvNotCancel:
                finish();
                break;
        }
    }

    private void sure() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.StarterApplyCancel");
        try {
            // The user id is read from the JSON stored under "userinfor". If "user_id" is missing,
            // the JSONException skips the remaining parameters, but the request is still posted.
            String userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
            param.addParam("userId", userId);
            param.addParam("reqOrderId", getIntent().getStringExtra("reqOrderId"));
            // Stays empty when selecttype is 0, so only the typed text follows the dash.
            String resion = "";
            if (type.equals("1")) {
                if (selecttype == 1) {
                    resion = "我买不到";
                } else if (selecttype == 2) {
                    resion = "商品断货";
                } else if (selecttype == 3) {
                    resion = "价格谈不拢";
                }
            } else {
                if (selecttype == 1) {
                    resion = "我不想买了";
                } else if (selecttype == 2) {
                    resion = "买手买不到";
                } else if (selecttype == 3) {
                    resion = "价格谈不拢";
                }
            }
            // Sent as the reason label, a dash and the free text. For example, type "1" with
            // selecttype 2 and the text "x" gives "商品断货-x"; with no text the value ends in a bare
            // dash.
            param.addParam("reason", resion + "-" + mEtOther.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", param, new ApiCallback(this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                // Code 0 means success: a broadcast with the action "freshenOrderMyBuy" notifies
                // any receiver registered for that action, then the screen closes. Any other code
                // shows the server message and leaves the screen open so the user can try again.
                if (result.getCode() == 0) {
                    Intent intent = new Intent("freshenOrderMyBuy");
                    sendBroadcast(intent);
                    finish();
                } else {
                    ToastKit.showShort(CancelOrderActivity.this, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {

            }
        }, this);

    }

    /**
     * Sets all three marks back to the empty circle; each caller then marks the chosen row, so
     * exactly one row is marked after a selection.
     */
    private void clear() {
        mIvReson1.setImageResource(R.mipmap.icon_empty_cycle);
        mIvReson2.setImageResource(R.mipmap.icon_empty_cycle);
        mIvReson3.setImageResource(R.mipmap.icon_empty_cycle);
    }

}
