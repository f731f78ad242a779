package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.view.XCRoundRectImageView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;
import com.zhy.autolayout.AutoRelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageSystemRAdapter extends SwipeMenuAdapter<MessageSystemRAdapter.MyViewHolder> {
    private LayoutInflater mInflater;
    public JSONArray mJsonarray;
    Context mContext;

    public MessageSystemRAdapter(JSONArray mJsonarray, Context context) {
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
    public int getItemCount() {
        return mJsonarray.length();
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        View realContentView = mInflater.inflate(R.layout.listitem_message, parent, false);
        return realContentView;
    }

    @Override
    public MyViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        MyViewHolder viewHolder = new MyViewHolder(realContentView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int position) {
        try {
            CommonUtils.showICon(mJsonarray.getJSONObject(position).getString("from_user_avatar"), myViewHolder.mXIvIcon);
            myViewHolder.mTvTitle.setText(mJsonarray.getJSONObject(position).getString("title"));
            myViewHolder.mTvTime.setText(CommonUtils.getDateToString(mJsonarray.getJSONObject(position).getString("create_time")));
            if (mJsonarray.getJSONObject(position).getString("is_read").equals("0")) {
                myViewHolder.mIvRead.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.mIvRead.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected static final class MyViewHolder extends RecyclerView.ViewHolder {
        public XCRoundRectImageView mXIvIcon;
        public TextView mTvTitle;
        public TextView mTvTime;
        public ImageView mIvRead;
        public AutoRelativeLayout mARlayMessage;

        public MyViewHolder(View itemView) {
            super(itemView);
            mXIvIcon = (XCRoundRectImageView) itemView.findViewById(R.id.XIvIcon);
            mTvTitle = (TextView) itemView.findViewById(R.id.TvTitle);
            mTvTime = (TextView) itemView.findViewById(R.id.TvTime);
            mIvRead = (ImageView) itemView.findViewById(R.id.IvRead);
            mARlayMessage = (AutoRelativeLayout) itemView.findViewById(R.id.ARlayMessage);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }
}
