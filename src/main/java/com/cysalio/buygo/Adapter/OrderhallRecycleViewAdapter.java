/*
 * Shows a RecyclerView of order or need cards from a JSON array: product name, alias, avatar, an
 * optional first picture, and a marker when is_reported_commission is true. setData replaces the
 * rows, appendData joins new rows through CommonUtils.joinJSONArray, and sendPrice marks one row
 * as reported. Clicking a card checks the stored user_id. If it is empty, LoginUpActivity opens;
 * otherwise NeedDetailsActivity opens with the row's requirement_order_id and position.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.activity.NeedDetailsActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.autolayout.AutoLinearLayout;

import org.json.JSONArray;
import org.json.JSONException;

public class OrderhallRecycleViewAdapter extends RecyclerView.Adapter<OrderhallRecycleViewAdapter.MyViewHolder> {

    private LayoutInflater mInflater;
    Context mContext;
    /**
     * Static, so the static nested view holder can read rows on click. Every instance shares this
     * field, and creating or refreshing any adapter changes what all of them read.
     */
    public static JSONArray mJsonarray;

    public OrderhallRecycleViewAdapter(JSONArray jsonarray, Context context) {
        mJsonarray = jsonarray;
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(JSONArray jsonarray) {
        mJsonarray = jsonarray;
        notifyDataSetChanged();
    }

    /**
     * New rows are added after the current ones. On JSONException the array is unchanged but the
     * list is still redrawn.
     */
    public void appendData(JSONArray jsonarray) {
        try {
            mJsonarray = CommonUtils.joinJSONArray(mJsonarray, jsonarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public JSONArray getData() {
        return mJsonarray;
    }

    /**
     * Sets the row's is_reported_commission flag so the IvHasBuy marker appears on the redraw.
     */
    public void sendPrice(int postion) {
        try {
            mJsonarray.getJSONObject(postion).put("is_reported_commission", true);
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates against the RecyclerView with attach set to false, so the row gets layout
        // params from its parent but RecyclerView itself adds it.
        View view = mInflater.inflate(R.layout.rv_orders_hall, viewGroup, false);
        MyViewHolder viewHolder = new MyViewHolder(mContext, view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int position) {
        try {
            // Reset on every bind so the normal layout is visible for this row.
            viewHolder.mALlayNormal.setVisibility(View.VISIBLE);
            // picture_amount is compared as the string "0"; any other value, such as "2", shows
            // the photo and loads the first URL in picture_url_list.
            if (mJsonarray.getJSONObject(position).getString("picture_amount").equals("0")) {
                viewHolder.mIvPhoto.setVisibility(View.GONE);
            } else {
                viewHolder.mIvPhoto.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage( mJsonarray.getJSONObject(position).getJSONArray("picture_url_list").get(0).toString(), viewHolder.mIvPhoto);
            }
            // Shows or hides the marker on every bind so recycled cards don't carry over another
            // row's marker.
            if (mJsonarray.getJSONObject(position).getBoolean("is_reported_commission")) {
                viewHolder.mIvHasBuy.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mIvHasBuy.setVisibility(View.GONE);
            }
            CommonUtils.showICon(mJsonarray.getJSONObject(position).getString("avatar_url"), viewHolder.mIvIcon);
            viewHolder.mTvNeedName.setText(mJsonarray.getJSONObject(position).getString("product_name"));
            viewHolder.mTvName.setText(mJsonarray.getJSONObject(position).getString("alias"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mJsonarray.length();
    }

    protected static final class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView mTvNeedName, mTvName;
        public AutoLinearLayout mALlayNormal;
        public ImageView mIvPhoto, mIvHasBuy;
        public CircleImageView mIvIcon;
        private Context context;


        public MyViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            mALlayNormal = (AutoLinearLayout) itemView.findViewById(R.id.ALlayNormal);
            mTvNeedName = (TextView) itemView.findViewById(R.id.TvNeedName);
            mTvName = (TextView) itemView.findViewById(R.id.TvName);
            mIvPhoto = (ImageView) itemView.findViewById(R.id.IvPhoto);
            mIvHasBuy = (ImageView) itemView.findViewById(R.id.IvHasBuy);
            mIvIcon = (CircleImageView) itemView.findViewById(R.id.IvIcon);
            // The holder is its own click listener, so the whole card is the tap target.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            String user_id = "";
            try {
                user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An empty or unreadable user_id sends the user to login instead of the detail screen.
            if (TextUtils.isEmpty(user_id)) {
                Intent intent = new Intent(context, LoginUpActivity.class);
                context.startActivity(intent);
            } else {
//                根据订单id获取订单具体信息
                Intent i = new Intent(context, NeedDetailsActivity.class);
                try {
                    // getPosition gives the card's position at tap time, which is used to read the
                    // row from the shared static array and is also sent as the "postion" extra.
                    i.putExtra("requirement_order_id", mJsonarray.getJSONObject(getPosition()).getString("requirement_order_id"));
                    i.putExtra("postion", getPosition());
                    context.startActivity(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
