/*
 * Shows the amount and, on tap, hands the intent's payment fields to PayProvider, then opens
 * ResultPayActivity with "成功" or "失败". Subclasses change the title, notify service name, field
 * list and post-payment step through the four protected hooks.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.view.TitleView;

import java.util.HashMap;
import java.util.Map;

import pay.PayProvider;

/**
 * 商品/秒杀订单支付: orderId(已有订单) 或 goodsId/secKillId + goodCount + adressId, money, coupon_id;
 * Const.PAYFROM 由打开它的页面设好, 结果页按它显示
 */
public class PayActivity extends BaseActivity {
    /**
     * Pay button, made unclickable while a payment is running.
     */
    private TextView mTvPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pay);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        TitleView titleView = findViewById(R.id.myTitle);
        titleView.setTitle(payTitle());
        ((TextView) findViewById(R.id.TvPayMoney)).setText("¥" + getIntent().getStringExtra("money"));
        mTvPay = findViewById(R.id.TvPay);
        mTvPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    protected String payTitle() {
        return "支付";
    }

    // 支付通知的接口与带上的字段
    protected String notifyService() {
        return "Pay.NotifyGoods";
    }

    protected String[] payFields() {
        return new String[]{"orderId", "goodsId", "secKillId", "goodCount", "adressId", "money", "coupon_id"};
    }

    // 支付结束后通知列表刷新
    protected void onPayResult(boolean paid) {
        sendBroadcast(new Intent("freshenOrderMyBuy"));
    }

    private void pay() {
        // Blocks repeated taps until the callback makes the button clickable again.
        mTvPay.setClickable(false);
        Map<String, String> fields = new HashMap<>();
        for (String key : payFields()) {
            // Only extras present in the intent are sent; absent keys are left out of the map.
            if (getIntent().hasExtra(key)) {
                fields.put(key, getIntent().getStringExtra(key));
            }
        }
        PayProvider.pay(this, Api.url(), notifyService(), CommonUtils.getUserId(this), fields, new PayProvider.Callback() {
            @Override
            public void onResult(boolean paid, String msg) {
                mTvPay.setClickable(true);
                // In this class the hook sends the refresh broadcast whether the payment succeeded
                // or not, before the result page opens.
                onPayResult(paid);
                Intent intent = new Intent(PayActivity.this, ResultPayActivity.class);
                intent.putExtra("result", paid ? "成功" : "失败");
                startActivity(intent);
            }
        });
    }
}
