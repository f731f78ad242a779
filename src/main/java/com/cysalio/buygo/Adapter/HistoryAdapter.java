/*
 * Lists search-history strings from a JSONArray, one single-line text row each, built by
 * Util.textRow from the convertView with a text size of 14.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cysalio.buygo.utils.Util;

import org.json.JSONArray;

/**
 * 搜索历史：每行一个搜索词（JSONArray 里的字符串，最新的在前）
 */
public class HistoryAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Never null: it starts empty and setData substitutes an empty array for null, so getCount
     * needs no null check.
     */
    private JSONArray mJSONArray = new JSONArray();

    public HistoryAdapter(Context context) {
        this.mContext = context;
    }

    public void setData(JSONArray jsonArray) {
        this.mJSONArray = jsonArray == null ? new JSONArray() : jsonArray;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        // optString returns each element's string form, so a non-string entry such as a number
        // shows as its text.
        return mJSONArray.optString(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = Util.textRow(mContext, convertView, 14);
        tv.setTextColor(0xFF333333);
        tv.setSingleLine(true);
        tv.setText(mJSONArray.optString(position));
        return tv;
    }
}
