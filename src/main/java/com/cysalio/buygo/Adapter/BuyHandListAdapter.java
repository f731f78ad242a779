/*
 * Binds a JSONArray of user profiles to list rows showing an avatar, alias, gender icon, score
 * with a star and completed order count. setData replaces the rows and appendData joins a further
 * page onto them with CommonUtils.joinJSONArray. Both redraw the list. Tapping a row opens
 * PersonHomeActivity with that row's user_id.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.view.XCRoundRectImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.autolayout.AutoRelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 买手列表的Adapter
 */

public class BuyHandListAdapter extends BaseAdapter{
    private LayoutInflater mInflater=null;
    /**
     * Profile rows read in getView. This is the same array that getData hands out and that
     * appendData extends.
     */
    private JSONArray mJSONArray;
    private Context context;

    public BuyHandListAdapter(Context context, JSONArray jsonArray) {
        this.context=context;
        mInflater = LayoutInflater.from(context);
        this.mJSONArray=jsonArray;
    }

    public void setData(JSONArray jsonArray) {
        this.mJSONArray = jsonArray;
        this.notifyDataSetChanged();
    }

    public void appendData(JSONArray jsonArray){
        try {
            // If joining fails, the current rows stay as they are, and the list is still refreshed
            // below.
            mJSONArray= CommonUtils.joinJSONArray(mJSONArray,jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.notifyDataSetChanged();
    }

    public JSONArray getData() {
        return mJSONArray;
    }

    @Override
    public int getCount() {
        // Unlike the follow list, an empty array gives zero rows and no placeholder.
        return mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the index is out of range and JSONArray.get throws.
        Object object=null;
        try {
            object=mJSONArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.listitem_buyhand, null);
            holder.mXIvIcon= (XCRoundRectImageView) convertView.findViewById(R.id.XIvIcon);
            holder.mTvName= (TextView) convertView.findViewById(R.id.TvName);
            holder.mIvSex= (ImageView) convertView.findViewById(R.id.IvSex);
            holder.mTvStar= (TextView) convertView.findViewById(R.id.TvStar);
            holder.mTvOrderCount= (TextView) convertView.findViewById(R.id.TvOrderCount);
            holder.mIvStar= (ImageView) convertView.findViewById(R.id.IvStar);
            holder.mRlay1= (AutoRelativeLayout) convertView.findViewById(R.id.Rlay1);

            // The holder is kept in the tag so recycled rows skip the view lookups.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            holder.mTvName.setText(mJSONArray.getJSONObject(position).getString("alias"));
            ImageLoader.getInstance().displayImage(mJSONArray.getJSONObject(position).getString("avatar_url"),holder.mXIvIcon);
            // Compares the score as text, so only exactly "0.0" gets the gray star. For example,
            // "4.5" gets the normal star, and so would "0" or "0.00".
            if(mJSONArray.getJSONObject(position).getString("score").equals("0.0")){
                holder.mIvStar.setImageResource(R.mipmap.yao_icon_evaluate_small_gray);
            }else {
                holder.mIvStar.setImageResource(R.mipmap.yao_icon_evaluate_small);
            }
            holder.mTvStar.setText(mJSONArray.getJSONObject(position).getString("score"));
            // Appends the order unit to the raw count. For example, "12" becomes "12单".
            holder.mTvOrderCount.setText(mJSONArray.getJSONObject(position).getString("completed_order_quantity")+"单");
            // Only the exact value "FEMALE" picks the girl icon. Any other gender string picks the
            // boy icon.
            if(mJSONArray.getJSONObject(position).getString("gender").equals("FEMALE")){
                holder.mIvSex.setImageResource(R.mipmap.girl);
            }
            else {
                holder.mIvSex.setImageResource(R.mipmap.boy);
            }


            // The listener reads user_id from mJSONArray at click time using the captured
            // position, not a copy taken when the row was bound.
            holder.mRlay1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(context, PersonHomeActivity.class);
                    try {
                        intent.putExtra("id",mJSONArray.getJSONObject(position).getString("user_id"));

                        context.startActivity(intent);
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

    /**
     * Caches the row's child views. mRlay1 is the clickable row area that opens the profile.
     */
    static class ViewHolder{
        public XCRoundRectImageView mXIvIcon;
        public TextView mTvName;
        public ImageView mIvSex;
        public TextView mTvStar;
        public TextView mTvOrderCount;
        public ImageView mIvStar;
        public AutoRelativeLayout mRlay1;
        
        

    }
}
