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
 * 代购订单支付跑腿费或余款: reqOrderId, money, comOfferId, coupon_id;
 * Const.PAYFROM、GROUPNAME、PRODUCTNAME 由打开它的页面设好
 */
public class PayOtherActivity extends BaseActivity {
    private TextView mTvPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pay);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        TitleView titleView = (TitleView) findViewById(R.id.myTitle);
        titleView.setTitle(getIntent().hasExtra("comOfferId") ? "支付跑腿费" : "支付余款");
        ((TextView) findViewById(R.id.TvPayMoney)).setText("¥" + getIntent().getStringExtra("money"));
        mTvPay = (TextView) findViewById(R.id.TvPay);
        mTvPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    private void pay() {
        mTvPay.setClickable(false);
        Map<String, String> fields = new HashMap<>();
        for (String key : new String[]{"reqOrderId", "money", "comOfferId", "coupon_id"}) {
            if (getIntent().hasExtra(key)) {
                fields.put(key, getIntent().getStringExtra(key));
            }
        }
        PayProvider.pay(this, Api.url(), "Pay.NotifyReqOrder", CommonUtils.getUserId(this), fields, new PayProvider.Callback() {
            @Override
            public void onResult(boolean paid, String msg) {
                mTvPay.setClickable(true);
                if (paid) {
                    sendBroadcast(new Intent("freshenOrderMyBuy"));
                    sendBroadcast(new Intent("freshenOrderDetail").putExtra("requirement_order_id", getIntent().getStringExtra("reqOrderId")));
                }
                Intent intent = new Intent(PayOtherActivity.this, ResultPayActivity.class);
                intent.putExtra("result", paid ? "成功" : "失败");
                startActivity(intent);
            }
        });
    }
}
