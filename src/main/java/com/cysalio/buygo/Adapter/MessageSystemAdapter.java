package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.view.XCRoundRectImageView;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageSystemAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    public JSONArray mJsonarray;
    Context mContext;

    public MessageSystemAdapter(JSONArray mJsonarray, Context context) {
        this.mJsonarray = mJsonarray;
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(JSONArray mJsonarray) {
        this.mJsonarray = mJsonarray;
        notifyDataSetChanged();
    }

    public void appendData(JSONArray mJsonarray) {
        try {
            this.mJsonarray = CommonUtils.joinJSONArray(this.mJsonarray, mJsonarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public JSONArray getData() {
        return mJsonarray;
    }

    @Override
    public int getCount() {
        // An empty list still shows one row holding the empty-state layout
        return mJsonarray.length() == 0 ? 1 : mJsonarray.length();
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;
        try {
            obj = mJsonarray.get(position);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.listitem_message, null);
            holder.mLlay1 = (AutoLinearLayout) convertView.findViewById(R.id.Llay1);
            holder.mLlay2 = (AutoLinearLayout) convertView.findViewById(R.id.Llay2);
            holder.mXIvIcon = (XCRoundRectImageView) convertView.findViewById(R.id.XIvIcon);
            holder.mTvTitle = (TextView) convertView.findViewById(R.id.TvTitle);
            holder.mTvTime = (TextView) convertView.findViewById(R.id.TvTime);
            holder.mIvRead = (ImageView) convertView.findViewById(R.id.IvRead);
            holder.mARlayMessage = (AutoRelativeLayout) convertView.findViewById(R.id.ARlayMessage);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        if (mJsonarray.length() == 0) {

            holder.mLlay1.setVisibility(View.GONE);
            holder.mLlay2.setVisibility(View.VISIBLE);
        } else {
            holder.mLlay1.setVisibility(View.VISIBLE);
            holder.mLlay2.setVisibility(View.GONE);

            try {
                CommonUtils.showICon(mJsonarray.getJSONObject(position).getString("from_user_avatar"), holder.mXIvIcon);
                holder.mTvTitle.setText(mJsonarray.getJSONObject(position).getString("title"));
                holder.mTvTime.setText(CommonUtils.getDateToString(mJsonarray.getJSONObject(position).getString("create_time")));
                if (mJsonarray.getJSONObject(position).getString("is_read").equals("0")) {
                    holder.mIvRead.setVisibility(View.VISIBLE);
                } else {
                    holder.mIvRead.setVisibility(View.GONE);
                }
            } catch (JSONException e) {

            }
        }

        return convertView;
    }

    static class ViewHolder {
        public AutoLinearLayout mLlay1;
        public AutoLinearLayout mLlay2;
        public XCRoundRectImageView mXIvIcon;
        public TextView mTvTitle;
        public TextView mTvTime;
        public ImageView mIvRead;
        public AutoRelativeLayout mARlayMessage;
    }
}
