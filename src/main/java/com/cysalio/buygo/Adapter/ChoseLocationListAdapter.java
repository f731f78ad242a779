/*
 * Shows one list row per JSON element, holding its region name and its wait_grab_order_count
 * value. setData replaces the array and redraws the list.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cysalio.buygo.R;

import org.json.JSONArray;
import org.json.JSONException;

public class ChoseLocationListAdapter extends BaseAdapter{
    private Context context;
    private LayoutInflater mInflater = null;
    private JSONArray mJSONArray;

    public ChoseLocationListAdapter(Context _context,JSONArray mJSONArray){
        this.context=_context;
        mInflater =LayoutInflater.from(context);
        this.mJSONArray=mJSONArray;

    }
    public void setData(JSONArray jsonArray) {
        this.mJSONArray = jsonArray;
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        // Unlike CardAdapter, an empty array gives zero rows and no placeholder.
        return mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;
        try {
            obj = mJSONArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // Inflates listitem_chose_location only when no recycled view is given. The ViewHolder tag
        // then saves repeated findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_chose_location, null);
            holder.mTvCountryName=(TextView)convertView.findViewById(R.id.TvCountryName);
            holder.mTvOrderCount=(TextView)convertView.findViewById(R.id.TvOrderCount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // Both values are read with getString and shown as plain text. If either key is
            // missing, the JSONException is caught and that row may keep text from a recycled
            // view.
            holder.mTvCountryName.setText(mJSONArray.getJSONObject(position).getString("region"));
            holder.mTvOrderCount.setText(mJSONArray.getJSONObject(position).getString("wait_grab_order_count"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    static class ViewHolder{
        public TextView mTvCountryName;
        public TextView mTvOrderCount;
    }
}
