/*
 * Lists themed topics from a JSONArray, each row showing a large image, the topic name, a brief
 * and how many goods it holds. Tapping a row opens the topic's topic_url in WebDetailsActivity.
 * setData replaces the array and appendData extends it, and both redraw the list.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.WebDetailsActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONException;

public class ThemeAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private JSONArray mJSONArray;
    private Context context;

    public ThemeAdapter(Context context,JSONArray mJSONArray) {
        this.mJSONArray = mJSONArray;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }



    public void setData(JSONArray mJSONArray) {
        this.mJSONArray = mJSONArray;
        this.notifyDataSetChanged();
    }
    /**
     * If the join fails the current array is kept and the list still redraws.
     */
    public void appendData(JSONArray jsonArray) {
        try {
            mJSONArray = CommonUtils.joinJSONArray(mJSONArray, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Every entry is shown; there is no cap here.
        return mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        Object mObject = null;
        try {
            // An index outside the array is caught, so the method returns null instead of
            // throwing.
            mObject = mJSONArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mObject;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once, and their child views are cached in a ViewHolder stored on the
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_theme, null);
            holder.mIvImage = (RoundedImageView) convertView.findViewById(R.id.IvImage);
            holder.mTvTitle = (TextView) convertView.findViewById(R.id.TvTitle);
            holder.mTvContent = (TextView) convertView.findViewById(R.id.TvContent);
            holder.mTvNumber = (TextView) convertView.findViewById(R.id.TvNumber);
            holder.mRlayRoot = (RelativeLayout) convertView.findViewById(R.id.RlayRoot);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        // A missing key stops binding at that field, so the rest of the row and its click listener
        // are left as a recycled view had them.
        try {
            CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getString("list_image_url"),holder.mIvImage);
            holder.mTvTitle.setText(mJSONArray.getJSONObject(position).getString("name"));
            holder.mTvContent.setText(mJSONArray.getJSONObject(position).getString("brief"));
            // The goods count is the length of goods_list followed by a fixed suffix, so three
            // goods show as "3件好礼物".
            holder.mTvNumber.setText(mJSONArray.getJSONObject(position).getJSONArray("goods_list").length()+"件好礼物");

            // The listener is reset on each bind and reads topic_url only when tapped, so it
            // follows the array's current contents.
            holder.mRlayRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mIntent = new Intent(context, WebDetailsActivity.class);
                    try {
                        mIntent.putExtra("url",mJSONArray.getJSONObject(position).getString("topic_url"));
                        context.startActivity(mIntent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    static class ViewHolder {
        public RoundedImageView mIvImage;
        public TextView mTvTitle;
        public TextView mTvContent;
        public TextView mTvNumber;
        public RelativeLayout mRlayRoot;
    }

}
