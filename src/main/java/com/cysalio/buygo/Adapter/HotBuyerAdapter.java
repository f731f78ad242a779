/*
 * Lists buyers from a JSON array with one object per row, showing name, gender icon, avatar, up to
 * three moment photos, score, completed order count and a follow button. getView binds each row
 * from its object's fields and attaches listeners that open the buyer's home page or send a follow
 * or unfollow request. attention and cancelAttention read the logged-in user's id and post the
 * request. On success they flip is_fans in the stored object and redraw, so the array held here
 * also carries each row's follow state. setData replaces the rows and appendData adds a further
 * page to them.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import org.json.JSONObject;

public class HotBuyerAdapter extends BaseAdapter {

    JSONArray mJSONArray;
    private LayoutInflater mInflater = null;
    Context context;

    /**
     * The array must be non-null, because getCount calls length on it without a check.
     */
    public HotBuyerAdapter(Context context, JSONArray JSONArray) {
        this.mJSONArray = JSONArray;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(JSONArray JSONArray) {
        mJSONArray = JSONArray;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mJSONArray.length();
    }


    /**
     * If joining throws, the old array is kept, but the list is still redrawn.
     */
    public void appendData(JSONArray jsonArray) {
        try {
            mJSONArray = CommonUtils.joinJSONArray(mJSONArray, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public JSONArray getData() {
        return mJSONArray;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a position outside the array, because the JSONException is only
        // printed.
        Object object = null;
        try {
            object = mJSONArray.get(position);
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
            convertView = mInflater.inflate(R.layout.listitem_hotbuyer, null);
            holder.mTvName = (TextView) convertView.findViewById(R.id.TvName);
            holder.mTvAttention = (TextView) convertView.findViewById(R.id.TvAttention);
            holder.mXIvIcon = (XCRoundRectImageView) convertView.findViewById(R.id.XIvIcon);
            holder.mIvPhoto1 = (RoundedImageView) convertView.findViewById(R.id.IvPhoto1);
            holder.mIvPhoto2 = (RoundedImageView) convertView.findViewById(R.id.IvPhoto2);
            holder.mIvPhoto3 = (RoundedImageView) convertView.findViewById(R.id.IvPhoto3);
            holder.mIvSex = (ImageView) convertView.findViewById(R.id.IvSex);
            holder.mTvStar = (TextView) convertView.findViewById(R.id.TvStar);
            holder.mTvOrderCount = (TextView) convertView.findViewById(R.id.TvOrderCount);
            holder.mIvStar = (ImageView) convertView.findViewById(R.id.IvStar);
            holder.mLayEmpty = (AutoRelativeLayout) convertView.findViewById(R.id.LayEmpty);
            holder.mLaynormal = (AutoRelativeLayout) convertView.findViewById(R.id.Laynormal);
            holder.mIvEmpty = (ImageView) convertView.findViewById(R.id.IvEmpty);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // All bindings share one try block, so a missing or mistyped key stops binding this row at
        // that point. The views after it keep whatever a recycled row last showed.
        try {
            holder.mTvName.setText(mJSONArray.getJSONObject(position).getString("alias"));
            //性别
            if (mJSONArray.getJSONObject(position).getString("gender").equals("FEMALE")) {
                holder.mIvSex.setImageResource(R.mipmap.girl);
            } else {
                // Any gender value other than exactly FEMALE, including an empty one, gets this
                // icon.
                holder.mIvSex.setImageResource(R.mipmap.boy);
            }
            //是否关注
            if (mJSONArray.getJSONObject(position).getBoolean("is_fans")) {
                // Followed state: a muted text color and a tap that unfollows. Both branches
                // replace the listener on every bind, so the tap action matches the label that was
                // drawn.
                holder.mTvAttention.setText("已关注");
                holder.mTvAttention.setTextColor(context.getResources().getColor(R.color.colortexta));
                holder.mTvAttention.setBackgroundResource(R.drawable.back_e8);
                holder.mTvAttention.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelAttention(position);
                    }
                });
            } else {
                // Not followed: the follow label in the send color, with a tap that calls
                // attention.
                holder.mTvAttention.setText("+关注");
                holder.mTvAttention.setTextColor(context.getResources().getColor(R.color.colorsend));
                holder.mTvAttention.setBackgroundResource(R.drawable.price_back);
                holder.mTvAttention.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attention(position);
                    }
                });
            }
            //头像
            CommonUtils.showICon(mJSONArray.getJSONObject(position).getString("user_avatar"), holder.mXIvIcon);

            //图片
            if (mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").length() == 0) {
                // With no photos the three slots collapse with GONE. With one or two photos,
                // unused slots are INVISIBLE, so they keep their space and the filled slots stay
                // in place. A list of more than three URLs matches no branch, so all three views
                // keep their previous images and visibility.
                holder.mIvPhoto1.setVisibility(View.GONE);
                holder.mIvPhoto2.setVisibility(View.GONE);
                holder.mIvPhoto3.setVisibility(View.GONE);
            } else if (mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").length() == 1) {
                // The tag holds the raw URL last loaded into this view, without the size suffix
                // appended for display. A rebind of the same row therefore skips the reload, while
                // a recycled view that still shows another buyer's URL gets a new load.
                if (!mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0).equals(holder.mIvPhoto1.getTag())) {
                    CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0) + OSSUtils.ossCut(200, 200), holder.mIvPhoto1);
                    holder.mIvPhoto1.setTag(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0));
                }
                holder.mIvPhoto1.setVisibility(View.VISIBLE);
                holder.mIvPhoto2.setVisibility(View.INVISIBLE);
                holder.mIvPhoto3.setVisibility(View.INVISIBLE);
            } else if (mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").length() == 2) {
                if (!mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0).equals(holder.mIvPhoto1.getTag())) {
                    CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0) + OSSUtils.ossCut(200, 200), holder.mIvPhoto1);
                    holder.mIvPhoto1.setTag(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0));
                }
                if (!mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(1).equals(holder.mIvPhoto2.getTag())) {
                    CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(1) + OSSUtils.ossCut(200, 200), holder.mIvPhoto2);
                    holder.mIvPhoto2.setTag(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(1));
                }
                holder.mIvPhoto1.setVisibility(View.VISIBLE);
                holder.mIvPhoto2.setVisibility(View.VISIBLE);
                holder.mIvPhoto3.setVisibility(View.INVISIBLE);
            } else if (mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").length() == 3) {
                if (!mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0).equals(holder.mIvPhoto1.getTag())) {
                    CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getJSONArray("moments_pic_url_list").getString(0) + OSSUtils.ossCut(200, 200), holder.mIvPhoto1);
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
            //评分
            if (mJSONArray.getJSONObject(position).getString("score").equals("0.0")) {
                // This is an exact string compare, so only the text 0.0 gives the gray star; 4.5
                // or a plain 0 would get the colored star.
                holder.mIvStar.setImageResource(R.mipmap.yao_icon_evaluate_small_gray);
            } else {
                holder.mIvStar.setImageResource(R.mipmap.yao_icon_evaluate_small);

            }

            // The score text is shown exactly as received, with no formatting.
            holder.mTvStar.setText(mJSONArray.getJSONObject(position).getString("score"));

            //完成订单数
            holder.mTvOrderCount.setText(mJSONArray.getJSONObject(position).getString("completed_order_quantity") + "单");
            // The order count above gets 单 appended, so 12 shows as 12单. A tap on the row body
            // reads user_id again at tap time and passes it to PersonHomeActivity as the id extra.
            holder.mLaynormal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PersonHomeActivity.class);
                    try {
                        intent.putExtra("id", mJSONArray.getJSONObject(position).getString("user_id"));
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
     * Caches the row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView mTvName;
        public TextView mTvAttention;
        public XCRoundRectImageView mXIvIcon;
        public RoundedImageView mIvPhoto1;
        public RoundedImageView mIvPhoto2;
        public RoundedImageView mIvPhoto3;
        public ImageView mIvSex;
        public TextView mTvStar;
        public TextView mTvOrderCount;
        public ImageView mIvStar;
        public AutoRelativeLayout mLayEmpty;
        public ImageView mIvEmpty;
        public AutoRelativeLayout mLaynormal;

    }

    /**
     * Sends a User.Follow request for the buyer at position, made as the logged-in user. That
     * user's id comes from the stored userinfor JSON. If the id is empty, including when user_id
     * is missing and the exception leaves it empty, the login screen opens and nothing is sent.
     */
    private void attention(final int position) {
        ApiParam param = ApiParam.create();
        String mUserId = "";
        param.addParam("service", "User.Follow");
        // optJSONObject returns null instead of throwing when the position is out of range or the
        // entry is not an object.
        final JSONObject item = mJSONArray.optJSONObject(position);
        try {
            mUserId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(mUserId)) {
            Intent intent = new Intent(context, LoginUpActivity.class);
            context.startActivity(intent);
            return;
        }
        // userId is the follower; idolUserId, added next, is the buyer being followed. If that
        // buyer has no user_id, the request is still sent without idolUserId.
        param.addParam("userId", mUserId);
        try {
            param.addParam("idolUserId", mJSONArray.getJSONObject(position).getString("user_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", param, new ApiCallback(context) {

            // A failed request is ignored: the flag and the button stay as they were.
            @Override
            public void handleFailure(Exception exception, String errMsg) {

            }

            @Override
            public void handleSuccess(ApiResult apiResult) {
                // Code 0 means success. Any other code shows the server message as a toast and
                // leaves the flag unchanged.
                if (apiResult.getCode() == 0) {

                    try {
                        // The flag goes to the buyer captured when the tap happened.
                        item.put("is_fans", true);
                        // Redrawing rebinds the button from the updated flag, which switches its
                        // label, colors and listener to the followed state.
                        notifyDataSetChanged();
                        //刷新关注列表和粉丝列表
                        Intent intent = new Intent("freshenattention");
                        context.sendBroadcast(intent);
                        Intent intent1 = new Intent("freshenfans");
                        context.sendBroadcast(intent1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(context, apiResult.getMsg());
                }
            }
        }, context);
    }

    /**
     * Mirrors attention but sends User.UnFollow, with the same login check and parameters. On code
     * 0 it clears is_fans on the row object taken at tap time.
     */
    private void cancelAttention(final int position) {
        ApiParam param = ApiParam.create();
        String mUserId = "";
        param.addParam("service", "User.UnFollow");
        final JSONObject item = mJSONArray.optJSONObject(position);
        try {
            mUserId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(mUserId)) {
            Intent intent = new Intent(context, LoginUpActivity.class);
            context.startActivity(intent);
            return;
        }
        param.addParam("userId", mUserId);
        try {
            param.addParam("idolUserId", mJSONArray.getJSONObject(position).getString("user_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // As in attention, a failure is ignored and a non-zero code only shows a toast.
        Api.post("", param, new ApiCallback(context) {

            @Override
            public void handleFailure(Exception exception, String errMsg) {

            }

            @Override
            public void handleSuccess(ApiResult apiResult) {
                if (apiResult.getCode() == 0) {
                    try {
                        // With the flag false, the next bind shows the follow label and wires the
                        // tap to attention again.
                        item.put("is_fans", false);
                        notifyDataSetChanged();
                        //刷新关注列表和粉丝列表
                        Intent intent = new Intent("freshenattention");
                        context.sendBroadcast(intent);
                        Intent intent1 = new Intent("freshenfans");
                        context.sendBroadcast(intent1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(context, apiResult.getMsg());
                }
            }
        }, context);
    }

}
