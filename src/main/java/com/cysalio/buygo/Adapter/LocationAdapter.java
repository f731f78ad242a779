/*
 * Lists province, city or district entries by name and highlights one chosen row with red text on
 * a grey background. mSelected starts at -1, so no row is highlighted at first, and changeSelected
 * redraws only when the chosen position actually changes.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cysalio.buygo.beans.AddressListItem;
import com.cysalio.buygo.utils.Util;

import java.util.List;

/**
 * 省/市/区列表，changeSelected 高亮选中的那一行
 */
public class LocationAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Held by reference, so the caller's later edits show up after the next notifyDataSetChanged.
     */
    private final List<AddressListItem> mList;
    private int mSelected = -1;

    public LocationAdapter(Context context, List<AddressListItem> list) {
        this.mContext = context;
        this.mList = list;
    }

    public void changeSelected(int position) {
        // Skipping an unchanged position avoids redrawing every visible row for nothing.
        if (position != mSelected) {
            mSelected = position;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public AddressListItem getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = Util.textRow(mContext, convertView, 15);
        tv.setText(mList.get(position).getName());
        boolean selected = position == mSelected;
        // Both colours are set on every bind because Util.textRow may hand back a recycled row
        // painted for another position.
        tv.setTextColor(selected ? 0xFFFF5A5F : 0xFF333333);
        tv.setBackgroundColor(selected ? 0xFFF2F2F2 : 0xFFFFFFFF);
        return tv;
    }
}
