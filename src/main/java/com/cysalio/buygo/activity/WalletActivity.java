/*
 * Shows the user's wallet balances and offers links to payout, wallet details, payout records and
 * a help pop-up. init only wires the views and click handlers. onResume calls getData each time
 * the screen comes to the front, so the amounts refresh after returning from another screen.
 * getData fills the two amounts and stores the account and name that the payout button forwards.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;

import org.json.JSONException;

public class WalletActivity extends BaseActivity {
    private ImageView mIvTitleBack;
    private TextView mTvLeftMoney;
    private TextView mTvRightMoney;
    private TextView mTvPresent;
    private LinearLayout mLlayPop;
    private LinearLayout mLlayQuestion;
    private LinearLayout mLlayWalletDetalis;
    private LinearLayout mLlayPresentRecord;
    /**
     * Set by getData; they stay null until the first successful reply, and the payout button
     * passes them on as they are.
     */
    private String mAlipayAccount;
    private String mAlipayName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wallet);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mIvTitleBack = (ImageView) this.findViewById(R.id.IvTitleBack);
        mIvTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WalletActivity.this.finish();
            }
        });
        mTvLeftMoney = (TextView) this.findViewById(R.id.TvLeftMoney);
        mTvRightMoney = (TextView) this.findViewById(R.id.TvRightMoney);
        mTvPresent = (TextView) this.findViewById(R.id.TvPresent);
        mLlayWalletDetalis = (LinearLayout) this.findViewById(R.id.LlayWalletDetalis);
        mLlayPresentRecord = (LinearLayout) this.findViewById(R.id.LlayPresentRecord);
        mLlayQuestion = (LinearLayout) this.findViewById(R.id.LlayQuestion);
        mLlayPop = (LinearLayout) this.findViewById(R.id.LlayPop);
        mTvPresent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WalletActivity.this, PresentActivity.class);
                intent.putExtra("Account", mAlipayAccount);
                intent.putExtra("Name", mAlipayName);
                // Passes the text currently shown as the available amount. That is the last
                // available_money string, or the layout's initial text if no reply has arrived
                // yet.
                intent.putExtra("presentmoney", mTvLeftMoney.getText().toString());
                WalletActivity.this.startActivity(intent);
            }
        });
        mLlayQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the help overlay; tapping the overlay itself hides it again.
                mLlayPop.setVisibility(View.VISIBLE);
            }
        });
        mLlayPop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLlayPop.setVisibility(View.GONE);
            }
        });
        mLlayWalletDetalis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WalletActivity.this, WalletDetailsActivity.class);
                WalletActivity.this.startActivity(intent);
            }
        });
        mLlayPresentRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WalletActivity.this, PresentRecordActivity.class);
                WalletActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // Fetches on every resume rather than once in init, so the amounts reflect a payout made
        // on another screen.
        getData();
        super.onResume();
    }

    private void getData() {
        ApiParam param = ApiParam.create();
        // Stays empty if the stored user info has no user_id.
        String userId = "";
        param.addParam("service", "Wallet.GetDetailByUserId");
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // available_money is the amount offered for payout, and unsettled_money is
                        // shown beside it. Any missing key stops the remaining assignments.
                        mTvLeftMoney.setText(result.getdata().getJSONObject("info").getString("available_money"));
                        mTvRightMoney.setText(result.getdata().getJSONObject("info").getString("unsettled_money"));
                        mAlipayAccount = result.getdata().getJSONObject("info").getString("alipay_account");
                        mAlipayName = result.getdata().getJSONObject("info").getString("real_name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A nonzero code shows the server's own message.
                    ToastKit.showShort(WalletActivity.this, result.getMsg());
                }
            }
        }, this);
    }
}
