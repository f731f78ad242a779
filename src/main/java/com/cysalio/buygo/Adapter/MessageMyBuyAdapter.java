/*
 * Lists order chat threads for the buyer side. Rows are read straight from the static
 * MainActivity.myBuyMessageJSONArray on every call rather than from a copy, so whoever changes
 * that array must call notifyDataSetChanged. Each row shows the product name, a label from
 * statusText and a relative time from create_time. data and statusText are package-private hooks
 * that MessageMyTaskAdapter overrides to read its own array and relabel one status.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * “我的买买买”订单聊天列表，数据直接读 MainActivity.myBuyMessageJSONArray（Fragment 改完后 notifyDataSetChanged）。
 * 每行：商品名、订单状态、最后消息时间。
 */
public class MessageMyBuyAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;

    public MessageMyBuyAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /** 本列表的数据 */
    JSONArray data() {
        // Called anew in getCount, getItem and getView, so a replaced static array is picked up on
        // the next redraw.
        return MainActivity.myBuyMessageJSONArray;
    }

    /** 订单状态的显示文字；买家和买手只在客服介入时说法不同 */
    String statusText(String status) {
        // Unknown or missing statuses yield an empty label; WAIT_CUSTOMER_SERVICE reads as
        // cancelling here, while the task-side subclass shows it as cancelled.
        if ("WAIT_REPORT_COMMISSION".equals(status) || "WAIT_TALK".equals(status)) return "待抢单";
        if ("TALKING".equals(status)) return "聊一聊";
        if ("WAIT_PAY_COMMISSION".equals(status)) return "待付跑腿费";
        if ("WAIT_PURCHASE".equals(status)) return "购物中";
        if ("WAIT_PAY_REMAIN_MONEY".equals(status)) return "待付余款";
        if ("WAIT_DELIVER".equals(status)) return "待发货";
        if ("WAIT_RECEIVE".equals(status)) return "待收货";
        if ("DONE".equals(status)) return "完成";
        if ("TALK_CANCELED".equals(status)) return "对话取消";
        if ("APPLYING_FOR_CANCEL".equals(status) || "WAIT_CUSTOMER_SERVICE".equals(status)) return "订单取消中";
        if ("CANCELED".equals(status)) return "订单取消";
        return "";
    }

    @Override
    public int getCount() {
        return data() == null ? 0 : data().length();
    }

    @Override
    public Object getItem(int position) {
        return data().optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_im_order, parent, false);
            holder = new ViewHolder();
            holder.mTvProductName = convertView.findViewById(R.id.TvProductName);
            holder.mTvStatus = convertView.findViewById(R.id.TvStatus);
            holder.mTvTime = convertView.findViewById(R.id.TvTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        JSONObject item = data().optJSONObject(position);
        if (item == null) return convertView;
        holder.mTvProductName.setText(item.optString("product_name"));
        holder.mTvStatus.setText(statusText(item.optString("status")));
        // A missing or zero create_time shows no time at all instead of a relative time measured
        // from zero.
        long time = item.optLong("create_time", 0);
        holder.mTvTime.setText(time > 0 ? CommonUtils.timeToBeforeStr(time) : "");
        return convertView;
    }

    static class ViewHolder {
        TextView mTvProductName, mTvStatus, mTvTime;
    }
}
