/*
 * Supplies grid cells, one per object in mJSONArray. Each cell shows a picture loaded through the
 * shared ImageLoader, an English region name, a Chinese region name and an order count. setData
 * swaps the array and refreshes the grid, and getView reuses cell views through a holder kept in
 * each view's tag.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;

public class GetTaskGridAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private Context context;
    private JSONArray mJSONArray;
    public GetTaskGridAdapter(Context context, JSONArray JSONArray) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.mJSONArray=JSONArray;
    }
    public void setData(JSONArray jsonArray){
        mJSONArray=jsonArray;
        notifyDataSetChanged();
    }
    public JSONArray getData(){
        return mJSONArray;
    }
    @Override
    public int getCount() {
        // mJSONArray must not be null; a null passed to the constructor or setData throws here.
        return mJSONArray.length();
    }
    @Override
    public Object getItem(int i) {
        // An index outside the array makes get throw; that is caught, and null is returned
        // instead.
        Object object = null;
        try {
            object = mJSONArray.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
    @Override
    public long getItemId(int i) {
        // The id is just the position, so it names a different object after setData swaps the
        // array.
        return i;
    }
    static class ViewHolder {
        public ImageView mIvBack;
        public TextView mTvChinese;
        public TextView mTvEnglish;
        public TextView mTvCount;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new cell is inflated and its four views looked up once; a recycled cell gets its
        // holder back from the tag instead.
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.listitem_gettask_grid, null);
            holder.mTvCount = (TextView) view.findViewById(R.id.TvCount);
            holder.mTvChinese = (TextView)view.findViewById(R.id.TvChinese);
            holder.mTvEnglish = (TextView)view. findViewById(R.id.TvEnglish);
            holder.mIvBack = (ImageView)view. findViewById(R.id.IvBack);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        try {
            // A missing key shows as an empty value, so a recycled cell's old values are replaced.
            ImageLoader.getInstance().displayImage(mJSONArray.getJSONObject(i).optString("picture_url"), holder.mIvBack);
            holder.mTvEnglish.setText(mJSONArray.getJSONObject(i).optString("region_english_name"));
            holder.mTvChinese.setText(mJSONArray.getJSONObject(i).optString("region_chinese_name"));
            holder.mTvCount.setText(mJSONArray.getJSONObject(i).optString("order_amount"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }
}
