/*
 * Feeds a RecyclerView with one fixed header row followed by one row per user object in a
 * JSONArray. Each user row shows an alias, a gender icon, an avatar, up to three moment
 * thumbnails, a score, an order count and a follow toggle. The array is the shared state: setData
 * replaces it, appendData merges another page into it, and the follow and unfollow requests change
 * an entry's is_fans flag in place before redrawing. Binding subtracts one from the adapter
 * position, so header index 0 never reaches the array. Tapping the toggle posts User.Follow or
 * User.UnFollow for the stored user id, opening LoginUpActivity when no id is available.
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
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.OSSUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.XCRoundRectImageView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.autolayout.AutoRelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchUserEmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private LayoutInflater mInflater = null;
    /**
     * Backing rows for every user position; getItemCount calls length() on it directly, so it must
     * be non-null before the RecyclerView first asks for a count.
     */
    private JSONArray mJSONArray;
    private Context context;

    public SearchUserEmptyAdapter(Context context, JSONArray mJSONArray) {
        this.mJSONArray = mJSONArray;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Swaps in a new array by reference and redraws every row, including the header.
     */
    public void setData(JSONArray mJSONArray) {
        this.mJSONArray = mJSONArray;
        notifyDataSetChanged();
    }

    /**
     * Merges the new page through CommonUtils.joinJSONArray; if that throws, the assignment never
     * happens, so the old array is kept and the redraw still runs.
     */
    public void appendData(JSONArray jsonArray) {
        try {
            mJSONArray = CommonUtils.joinJSONArray(mJSONArray, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    // position 0 is the header row (type 1), all others are user rows (type 0)
    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View v;

        // View type 0 (every position but the first) gets the user row layout, and anything else
        // gets the header; attachToRoot is false because the RecyclerView attaches the view
        // itself.
        if (viewType == 0) {
            v = mInflater.inflate(R.layout.listitem_hotbuyer, parent,
                false);
            viewHolder = new MyViewHolder(context,v);}
        else{
            v = mInflater.inflate(R.layout.view_head_search_user_empty, parent, false);
            viewHolder = new MyViewHolderEmpty(context, v);
        }

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mholder, int oldposition) {

        // The header needs no data from the array, only a fixed title string.
        if (oldposition == 0) {
            MyViewHolderEmpty holder = (MyViewHolderEmpty) mholder;
            holder.mTvTitle.setText("热门用户");
        } else {
            // data rows are shifted by one because of the header
            final int position = oldposition - 1;
            // This cast relies on getItemViewType returning type 0 for every non-zero position, so
            // this holder was always built by the viewType 0 branch.
            MyViewHolder holder = (MyViewHolder) mholder;
            // A missing or mistyped key throws JSONException and skips the rest of this row's
            // binding, so fields not yet reached keep whatever a recycled holder showed before.
            try{
                holder.mTvName.setText(mJSONArray.getJSONObject(position).getString("alias"));
                // Only the exact string "FEMALE" selects the girl icon; any other value, including
                // other casings, falls through to the boy icon.
                if(mJSONArray.getJSONObject(position).getString("gender").equals("FEMALE")){
                    holder.mIvSex.setImageResource(R.mipmap.girl);
                }else {
                    holder.mIvSex.setImageResource(R.mipmap.boy);
                }
                // is_fans decides the label, colours, background and which request a tap sends.
                // The listener is replaced on every bind because holders are recycled, and it
                // captures the data index rather than the adapter position.
                if (mJSONArray.getJSONObject(position).getBoolean("is_fans")) {
                    holder.mTvAttention.setText("已关注");
                    holder.mTvAttention.setTextColor(context.getResources().getColor(R.color.colortexta));
                    holder.mTvAttention.setBackgroundResource(R.drawable.back_e8);
                    holder.mTvAttention.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelAttention(position);
                        }
                    });
                } else {
                    holder.mTvAttention.setText("+关注");
                    holder.mTvAttention.setTextColor(context.getResources().getColor(R.color.colorsend));
                    holder.mTvAttention.setBackgroundResource(R.drawable.price_back);
                    holder.mTvAttention.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            attention(position);
                        }
                    });

                }


                // Avatar loading is delegated to CommonUtils with the raw URL, with no crop suffix
                // added here.
                CommonUtils.showICon(mJSONArray.getJSONObject(position).getString("user_avatar"), holder.mXIvIcon);
                // With no pictures all three slots use GONE and collapse their space; with one or
                // two pictures the unused slots use INVISIBLE, so the shown thumbnails keep their
                // place in the row.
                if (mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").length()==0){
                    holder.mIvPhoto1.setVisibility(View.GONE);
                    holder.mIvPhoto2.setVisibility(View.GONE);
                    holder.mIvPhoto3.setVisibility(View.GONE);
                }else if (mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").length()==1){
                    // The tag stores the raw URL last loaded into this view, without the crop
                    // suffix. Comparing against it skips a reload when a holder is rebound to the
                    // same picture, for example after notifyDataSetChanged from a follow toggle.
                    if (!mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0).equals(holder.mIvPhoto1.getTag())) {
                        // The URL sent to the loader gets the OSSUtils.ossCut(200, 200) suffix
                        // appended, while the tag keeps the unsuffixed URL.
                        CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0)+ OSSUtils.ossCut(200, 200), holder.mIvPhoto1);
                        holder.mIvPhoto1.setTag(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0));
                    }
                    holder.mIvPhoto1.setVisibility(View.VISIBLE);
                    holder.mIvPhoto2.setVisibility(View.INVISIBLE);
                    holder.mIvPhoto3.setVisibility(View.INVISIBLE);
                }else if (mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").length()==2){
                    if (!mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0).equals(holder.mIvPhoto1.getTag())) {
                        CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0)+ OSSUtils.ossCut(200, 200), holder.mIvPhoto1);
                        holder.mIvPhoto1.setTag(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0));
                    }
                    if (!mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(1).equals(holder.mIvPhoto2.getTag())) {
                        CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(1)+ OSSUtils.ossCut(200, 200), holder.mIvPhoto2);
                        holder.mIvPhoto2.setTag(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(1));
                    }
                    holder.mIvPhoto1.setVisibility(View.VISIBLE);
                    holder.mIvPhoto2.setVisibility(View.VISIBLE);
                    holder.mIvPhoto3.setVisibility(View.INVISIBLE);
                }else if (mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").length()==3){
                    if (!mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0).equals(holder.mIvPhoto1.getTag())) {
                        CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0)+ OSSUtils.ossCut(200, 200), holder.mIvPhoto1);
                        holder.mIvPhoto1.setTag(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0));
                    }
                    if (!mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(1).equals(holder.mIvPhoto2.getTag())) {
                        CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(1) + OSSUtils.ossCut(200, 200), holder.mIvPhoto2);
                        holder.mIvPhoto2.setTag(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(1));
                    }
                    if (!mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(2).equals(holder.mIvPhoto3.getTag())) {
                        CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(2) + OSSUtils.ossCut(200, 200), holder.mIvPhoto3);
                        holder.mIvPhoto3.setTag(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(2));
                    }
                    holder.mIvPhoto1.setVisibility(View.VISIBLE);
                    holder.mIvPhoto2.setVisibility(View.VISIBLE);
                    holder.mIvPhoto3.setVisibility(View.VISIBLE);
                }
                // The score is compared as text: "0.0" gets the gray star, while a value such as
                // "4.5" gets the coloured one. The raw string is displayed either way.
                if (mJSONArray.getJSONObject(position).getString("score").equals("0.0")) {
                    holder.mIvStar.setImageResource(R.mipmap.yao_icon_evaluate_small_gray);
                } else {
                    holder.mIvStar.setImageResource(R.mipmap.yao_icon_evaluate_small);
                }
                holder.mTvStar.setText( mJSONArray.getJSONObject(position).getString("score")  );
                // The completed order quantity is shown with the 单 suffix appended, e.g. "12"
                // becomes "12单".
                holder.mTvOrderCount.setText(mJSONArray.getJSONObject(position).getString("completed_order_quantity") + "单");
                // The user id is read from the array at tap time, not at bind time, so the opened
                // PersonHomeActivity gets whatever entry sits at this index when the row is
                // clicked.
                holder.mLaynormal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PersonHomeActivity.class);
                        try {
                            intent.putExtra("id", mJSONArray.getJSONObject(position).getString("user_id"));
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        }
                });


            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra one accounts for the header. For example, 5 users give 6 items, where position
        // 0 is the header and positions 1 to 5 map to array indexes 0 to 4.
        return mJSONArray.length() + 1;
    }

    /**
     * Holder for the header row; it only needs the title view that onBindViewHolder fills in.
     */
    protected static final class MyViewHolderEmpty extends RecyclerView.ViewHolder {
        public View view;
        public TextView mTvTitle;


        public MyViewHolderEmpty(Context context, View convertView) {
            super(convertView);
            view = convertView;
            mTvTitle = (TextView) convertView.findViewById(R.id.TvTitle);
        }
    }


    /**
     * Holder for a user row; every child view is looked up once here, so binding a recycled holder
     * never repeats the findViewById calls.
     */
    protected static final class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvName;
        public TextView mTvAttention;
        public XCRoundRectImageView mXIvIcon;
        public RoundedImageView mIvPhoto1;
        public RoundedImageView mIvPhoto2;
        public RoundedImageView mIvPhoto3;
        public ImageView mIvSex;
        public ImageView mIvEmpty;
        public TextView mTvStar;
        public TextView mTvOrderCount;
        public ImageView mIvStar;
        public AutoRelativeLayout mLayEmpty;
        public AutoRelativeLayout mLaynormal;


        public MyViewHolder(Context context, View convertView) {
            super(convertView);
            mTvName = (TextView) convertView.findViewById(R.id.TvName);
            mTvAttention = (TextView) convertView.findViewById(R.id.TvAttention);
            mXIvIcon = (XCRoundRectImageView) convertView.findViewById(R.id.XIvIcon);
            mIvPhoto1 = (RoundedImageView) convertView.findViewById(R.id.IvPhoto1);
            mIvPhoto2 = (RoundedImageView) convertView.findViewById(R.id.IvPhoto2);
            mIvPhoto3 = (RoundedImageView) convertView.findViewById(R.id.IvPhoto3);
            mIvSex = (ImageView) convertView.findViewById(R.id.IvSex);
            mIvEmpty = (ImageView) convertView.findViewById(R.id.IvEmpty);
            mTvStar = (TextView) convertView.findViewById(R.id.TvStar);
            mTvOrderCount = (TextView) convertView.findViewById(R.id.TvOrderCount);
            mIvStar = (ImageView) convertView.findViewById(R.id.IvStar);
            mLayEmpty = (AutoRelativeLayout) convertView.findViewById(R.id.LayEmpty);
            mLaynormal = (AutoRelativeLayout) convertView.findViewById(R.id.Laynormal);

        }
    }

    /**
     * Sends a follow request for the user at the given data index. On success it marks that entry
     * as followed, redraws, and broadcasts freshenattention and freshenfans so other listening
     * screens can refresh.
     */
    private void attention(final int position) {
        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "User.Follow");
        try {
            // The signed-in id comes from the stored "userinfor" JSON. If the key is missing, the
            // JSONException leaves the id empty, and the check below sends the user to login
            // instead of posting.
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(userId)) {
            Intent intent = new Intent(context, LoginUpActivity.class);
            context.startActivity(intent);
            return;
        }
        param.addParam("userId", userId);
        try {
            param.addParam("idolUserId", mJSONArray.getJSONObject(position).getString("user_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The failure handler does nothing, so the toggle keeps its current look. A success code
        // of 0 flips the flag, and any other code shows the server's message in a toast.
        Api.post("", param, new ApiCallback(context) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // The index was captured at bind time, so the update targets whatever
                        // entry holds that index when the response arrives. The full redraw then
                        // rebinds the row as "已关注" with the unfollow listener.
                        mJSONArray.getJSONObject(position).put("is_fans", true);
                        notifyDataSetChanged();
                        Intent intent = new Intent("freshenattention");
                        context.sendBroadcast(intent);
                        Intent intent1 = new Intent("freshenfans");
                        context.sendBroadcast(intent1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(context, result.getMsg());
                }
            }
        }, context);
    }
    /**
     * Mirror of attention: same login check and parameters, but it calls User.UnFollow and on
     * success sets is_fans to false, so the row rebinds as "+关注" with the follow listener.
     */
    private void cancelAttention(final int position) {
        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "User.UnFollow");
        try {
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(userId)) {
            Intent intent = new Intent(context, LoginUpActivity.class);
            context.startActivity(intent);
            return;
        }
        param.addParam("userId", userId);
        try {
            param.addParam("idolUserId", mJSONArray.getJSONObject(position).getString("user_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", param, new ApiCallback(context) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // The change is made in place in the adapter's own array, so it lasts
                        // until setData replaces the array or appendData merges in a new one.
                        mJSONArray.getJSONObject(position).put("is_fans", false);
                        notifyDataSetChanged();
                        Intent intent = new Intent("freshenattention");
                        context.sendBroadcast(intent);
                        Intent intent1 = new Intent("freshenfans");
                        context.sendBroadcast(intent1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(context, result.getMsg());
                }
            }
        }, context);
    }
}
