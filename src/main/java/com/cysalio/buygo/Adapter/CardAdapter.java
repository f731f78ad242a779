/*
 * Binds a JSON array of coupon records to list rows, one card per element. When the array is empty
 * it reports a single row and shows an empty-state panel in it. For each coupon it fills the
 * amount, usage rule, name and validity period, then colours the card by usage scenario. Later
 * checks grey it out when it is not allowed, expired, used or disabled. setData and appendData
 * swap or extend the backing array and trigger a redraw.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.utils.CommonUtils;
import com.zhy.autolayout.AutoLinearLayout;

import org.json.JSONArray;
import org.json.JSONException;

public class CardAdapter extends BaseAdapter {
    Context context;
    JSONArray mJSONArray;
    private LayoutInflater mInflater = null;
    private int from = 0;
    private String price="0";
    /**
     * Picks the row layout in getView: 0 inflates listitem_card and any other value inflates
     * listitem_card_mini. The four-argument constructor never sets it, so it stays 0 there.
     */
    private int type=0;


    /**
     * @param type 0 使用 listitem_card，其他使用 listitem_card_mini
     */
    public CardAdapter(Context context, JSONArray jsonArray,int type) {
        //建立上下文环境
        mJSONArray = jsonArray;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.type=type;
    }

    /**
     * Rows built through this constructor always use the full listitem_card layout, because type
     * keeps its default of 0.
     */
    public CardAdapter(Context context, JSONArray jsonArray, int from,String price) {
        //建立上下文环境
        mJSONArray = jsonArray;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.from = from;
        this.price = price;
    }

    /**
     * Keeps the given array itself rather than a copy, so later changes the caller makes to it
     * show up on the next redraw.
     */
    public void setData(JSONArray jsonArray) {
        this.mJSONArray = jsonArray;
        this.notifyDataSetChanged();
    }
    public JSONArray getData() {
        return mJSONArray;
    }

    /**
     * If the join throws, mJSONArray keeps its old contents, but the list is still told to redraw.
     */
    public void appendData(JSONArray jsonArray) {
        try {
            mJSONArray = CommonUtils.joinJSONArray(mJSONArray,jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty array still yields one row so getView can show the LayEmpty placeholder. Three
        // coupons yield 3 rows.
        if (mJSONArray.length() == 0) {
            return 1;
        } else {
            return mJSONArray.length();
        }
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;
        try {
            // With an empty array, position 0 is out of range, so the JSONException is caught and
            // null is returned.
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
        // Inflates a new row only when no recycled view is offered and caches its child views in a
        // ViewHolder tag, so later binds skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            if(type==0){
                convertView = mInflater.inflate(R.layout.listitem_card, null);
            }else{
                convertView = mInflater.inflate(R.layout.listitem_card_mini, null);
            }
            holder.mLayBack = (AutoLinearLayout) convertView.findViewById(R.id.LayBack);
            holder.mLayEmpty = (AutoLinearLayout) convertView.findViewById(R.id.LayEmpty);
            holder.mTvHowmatch = (TextView) convertView.findViewById(R.id.TvHowmatch);
            holder.mTvHowUse = (TextView) convertView.findViewById(R.id.TvHowUse);
            holder.mTvTitle = (TextView) convertView.findViewById(R.id.TvTitle);
            holder.mTvTime = (TextView) convertView.findViewById(R.id.TvTime);
            holder.mTvType = (TextView) convertView.findViewById(R.id.TvType);
            holder.mIvUse = (ImageView) convertView.findViewById(R.id.IvUse);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Empty array: this is the lone placeholder row, so the coupon body is hidden and the
        // empty panel shown.
        if (mJSONArray.length() == 0) {
            holder.mLayBack.setVisibility(View.GONE);
            holder.mLayEmpty.setVisibility(View.VISIBLE);
        } else {
            holder.mLayBack.setVisibility(View.VISIBLE);
            holder.mLayEmpty.setVisibility(View.GONE);
            // Hidden on every bind because a recycled row may still show the used or overdue stamp
            // from another coupon.
            holder.mIvUse.setVisibility(View.GONE);
            try {
                holder.mTvHowmatch.setText(mJSONArray.getJSONObject(position).getJSONObject("category").getString("discount_money"));
                // Only WITH_THRESHOLD and NO_THRESHOLD set the usage text. With WITH_THRESHOLD and
                // a threshold_money of 100, the text reads 满100可用.
                if (mJSONArray.getJSONObject(position).getJSONObject("category").getString("discount_type").equals("WITH_THRESHOLD")) {
                    holder.mTvHowUse.setText("满" + mJSONArray.getJSONObject(position).getJSONObject("category").getString("threshold_money") + "可用");
                } else if (mJSONArray.getJSONObject(position).getJSONObject("category").getString("discount_type").equals("NO_THRESHOLD")) {
                    holder.mTvHowUse.setText("无门槛");
                }
                holder.mTvTitle.setText(mJSONArray.getJSONObject(position).getJSONObject("category").getString("name"));
                String starTtime = mJSONArray.getJSONObject(position).getString("start_time");
                String endTime = mJSONArray.getJSONObject(position).getString("end_time");
                holder.mTvTime.setText("有效期：" + CommonUtils.getDateToBirthday(starTtime) + "至" + CommonUtils.getDateToBirthday(endTime));

                // Sets the card background and tag colour for GOODS, COMMON or REQUIREMENT. The
                // grey checks below run afterwards and override these colours.
                if (mJSONArray.getJSONObject(position).getJSONObject("category").getString("usage_scenario").equals("GOODS")) {
                    holder.mLayBack.setBackgroundResource(R.mipmap.yao_icon_red);
                    holder.mTvType.setText("自营");
                    holder.mTvType.setBackgroundResource(R.drawable.price_back_red);
                } else if (mJSONArray.getJSONObject(position).getJSONObject("category").getString("usage_scenario").equals("COMMON")) {
                    holder.mLayBack.setBackgroundResource(R.mipmap.yao_icon_orange);
                    holder.mTvType.setText("通用");
                    holder.mTvType.setBackgroundResource(R.drawable.back_orange);
                } else if (mJSONArray.getJSONObject(position).getJSONObject("category").getString("usage_scenario").equals("REQUIREMENT")) {
                    holder.mLayBack.setBackgroundResource(R.mipmap.yao_icon_yellow);
                    holder.mTvType.setText("代购");
                    holder.mTvType.setBackgroundResource(R.drawable.back_yellow);
                }

                // Greys the card only when the key is present and false. A missing is_allow_use
                // leaves the scenario colour.
                if (mJSONArray.getJSONObject(position).has("is_allow_use") && !mJSONArray.getJSONObject(position).getBoolean("is_allow_use")) { // 不可用
                    holder.mLayBack.setBackgroundResource(R.mipmap.yao_icon_gray);
                    holder.mTvType.setBackgroundResource(R.drawable.back_glary);
                }

                if (TextUtils.isEmpty(mJSONArray.getJSONObject(position).getString("mix_no"))) { // 未使用，判断是否过期
                    // end_time is multiplied by 1000 before comparing with the current millisecond
                    // clock, so it is read as seconds. An end_time of 100 becomes 100000 ms.
                    if (System.currentTimeMillis() > mJSONArray.getJSONObject(position).getLong("end_time") * 1000) {
                        holder.mLayBack.setBackgroundResource(R.mipmap.yao_icon_gray);
                        holder.mIvUse.setImageResource(R.mipmap.yao_icon_overdue);
                        holder.mTvType.setBackgroundResource(R.drawable.back_glary);
                        holder.mIvUse.setVisibility(View.VISIBLE);
                    }
                } else { // 已使用

                    holder.mLayBack.setBackgroundResource(R.mipmap.yao_icon_gray);
                    holder.mIvUse.setImageResource(R.mipmap.yao_icon_used);
                    holder.mTvType.setBackgroundResource(R.drawable.back_glary);
                    holder.mIvUse.setVisibility(View.VISIBLE);
                }
                // Checked last, so a disabled coupon ends up grey whatever the earlier checks
                // chose. The value is compared as the string "1".
                if (mJSONArray.getJSONObject(position).getString("is_disable").equals("1")) { // 已禁用
                    holder.mLayBack.setBackgroundResource(R.mipmap.yao_icon_gray);
                    holder.mTvType.setBackgroundResource(R.drawable.back_glary);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return convertView;
    }

    static class ViewHolder {
        public AutoLinearLayout mLayBack;
        public AutoLinearLayout mLayEmpty;
        public TextView mTvHowmatch;
        public TextView mTvHowUse;
        public TextView mTvTitle;
        public TextView mTvTime;
        public TextView mTvType;
        public ImageView mIvUse;
    }
}
