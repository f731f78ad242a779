/*
 * Reuses PayActivity's flow for requirement orders, changing the title, notify service, field list
 * and post-payment broadcasts.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;

/**
 * 代购订单支付跑腿费或余款: reqOrderId, money, comOfferId, coupon_id;
 * Const.PAYFROM、GROUPNAME、PRODUCTNAME 由打开它的页面设好
 */
public class PayOtherActivity extends PayActivity {

    @Override
    protected String payTitle() {
        // A comOfferId extra selects the errand-fee title, otherwise the balance title.
        return getIntent().hasExtra("comOfferId") ? "支付跑腿费" : "支付余款";
    }

    @Override
    protected String notifyService() {
        return "Pay.NotifyReqOrder";
    }

    @Override
    protected String[] payFields() {
        return new String[]{"reqOrderId", "money", "comOfferId", "coupon_id"};
    }

    @Override
    protected void onPayResult(boolean paid) {
        // Both refresh broadcasts go out only on success; the detail one carries the order id.
        if (paid) {
            sendBroadcast(new Intent("freshenOrderMyBuy"));
            sendBroadcast(new Intent("freshenOrderDetail").putExtra("requirement_order_id", getIntent().getStringExtra("reqOrderId")));
        }
    }
}
