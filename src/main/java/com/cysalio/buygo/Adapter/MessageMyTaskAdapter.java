/*
 * Reuses the buyer-side order chat rows but reads MainActivity.myTaskMessageJSONArray and shows
 * WAIT_CUSTOMER_SERVICE as cancelled rather than cancelling; every other status falls through to
 * the parent's labels.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;

import com.cysalio.buygo.activity.MainActivity;

import org.json.JSONArray;

/**
 * “我的任务”（买手一方）订单聊天列表，数据读 MainActivity.myTaskMessageJSONArray；行样式同买买买
 */
public class MessageMyTaskAdapter extends MessageMyBuyAdapter {

    public MessageMyTaskAdapter(Context context) {
        super(context);
    }

    @Override
    JSONArray data() {
        return MainActivity.myTaskMessageJSONArray;
    }

    @Override
    String statusText(String status) {
        if ("WAIT_CUSTOMER_SERVICE".equals(status)) return "订单取消";
        return super.statusText(status);
    }
}
