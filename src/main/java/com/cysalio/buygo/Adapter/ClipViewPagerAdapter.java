/*
 * Supplies pager pages that each show one image, loaded from the picture_url of the matching JSON
 * element. It reuses page views offered back through convertView, and setData swaps the array and
 * redraws.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cysalio.buygo.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;

public class ClipViewPagerAdapter extends RecyclingPagerAdapter {
    private LayoutInflater mInflater = null;
    private JSONArray mJSONArray;
    private Context mContext;

    public ClipViewPagerAdapter(Context context, JSONArray jsonArray) {
        this.mContext = context;
        this.mJSONArray = jsonArray;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(JSONArray jsonArray) {
        this.mJSONArray = jsonArray;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.view_imagehome, null);
            holder.mIv = (ImageView) convertView.findViewById(R.id.IvImageViewView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // Loading goes through the shared Universal Image Loader instance, which must be
            // configured before any page is shown.
            ImageLoader.getInstance().displayImage(mJSONArray.getJSONObject(position).getString("picture_url"), holder.mIv);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // The page count equals the array length, so an empty array gives no pages.
        return mJSONArray.length();
    }

    static class ViewHolder {
        public ImageView mIv;
    }

}
