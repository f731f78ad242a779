/*
 * Backs a ListView of shipping addresses held as a JSONArray of objects. getView inflates
 * item_address only for a new row, caches its four TextViews in a ViewHolder tag, then fills in
 * receiver, mobile and one joined address string from that row's object. The Edit text in each row
 * starts ModifyAddressActivity and passes every field of that address as a string extra. setData
 * swaps in a whole new array and redraws, and a null array simply shows zero rows.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.ModifyAddressActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收货地址列表：每行收货人、电话、完整地址；“编辑”打开 ModifyAddressActivity 修改这一条。
 * 点整行选地址由 ManageAddressActivity 的 OnItemClickListener 处理。
 */
public class AddressAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Replaced as a whole by setData; it may be null, which getCount reports as an empty list.
     */
    private JSONArray mJSONArray;

    public AddressAdapter(Context context, JSONArray jsonArray) {
        this.mContext = context;
        this.mJSONArray = jsonArray;
        this.mInflater = LayoutInflater.from(context);
    }

    public void setData(JSONArray jsonArray) {
        this.mJSONArray = jsonArray;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mJSONArray == null ? 0 : mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject yields null for an index whose entry is not a JSON object, so callers can
        // receive null.
        return mJSONArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a freshly inflated row looks up its child views; a recycled row reuses the holder
        // stored in its tag, which saves a findViewById per field on every scroll.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_address, parent, false);
            holder = new ViewHolder();
            holder.mTvReceiver = convertView.findViewById(R.id.TvReceiver);
            holder.mTvMobile = convertView.findViewById(R.id.TvMobile);
            holder.mTvAddress = convertView.findViewById(R.id.TvAddress);
            holder.mTvEdit = convertView.findViewById(R.id.TvEdit);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final JSONObject item = mJSONArray.optJSONObject(position);
        // A row whose entry is not a JSON object is returned without being filled in.
        if (item == null) return convertView;
        holder.mTvReceiver.setText(item.optString("receiver"));
        holder.mTvMobile.setText(item.optString("mobile"));
        // The parts are joined with no separators, so province A, city B, district C and street D
        // show as ABCD; a missing key adds nothing because optString then gives an empty string.
        holder.mTvAddress.setText(item.optString("province") + item.optString("city")
                + item.optString("district") + item.optString("shipping_address"));
        // The listener is reattached on every bind, so a recycled row's Edit button refers to the
        // item now shown, captured through the final local item.
        holder.mTvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ModifyAddressActivity.class);
                // These extra keys must match what ModifyAddressActivity reads; optString passes
                // ids as strings even when the JSON holds numbers.
                intent.putExtra("shippingAddressId", item.optString("shipping_address_id"));
                intent.putExtra("receiver", item.optString("receiver"));
                intent.putExtra("mobile", item.optString("mobile"));
                intent.putExtra("shippingAddress", item.optString("shipping_address"));
                intent.putExtra("province", item.optString("province"));
                intent.putExtra("city", item.optString("city"));
                intent.putExtra("district", item.optString("district"));
                intent.putExtra("province_id", item.optString("province_id"));
                intent.putExtra("city_id", item.optString("city_id"));
                intent.putExtra("district_id", item.optString("district_id"));
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView mTvReceiver, mTvMobile, mTvAddress, mTvEdit;
    }
}
