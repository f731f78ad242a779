/*
 * Feeds a list of followed users from a JSONArray. Each row shows an avatar, alias, motto and a
 * follow toggle. When the array is empty, the adapter reports one row and shows an empty-state
 * image in it. Tapping the toggle follows at once, or, if the user is already followed, asks for
 * confirmation first. It then posts a User.Follow or User.UnFollow request using the logged-in
 * user id stored under "userinfor". On a zero result code it updates the row's is_follow flag in
 * place, redraws the list and sends a "freshenfans" broadcast. Tapping the row body opens
 * PersonHomeActivity for that row's idol_user_id, while setData and appendData replace or extend
 * the array.
 */
package com.cysalio.buygo.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.XCRoundRectImageView;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 关注列表的Adapter
 */

public class AttentionListAdapter extends BaseAdapter {
    /**
     * Backing rows for the list. setData and appendData replace this array, and the follow
     * callbacks change its objects in place, so getView re-reads is_follow on every redraw.
     */
    JSONArray mJSONArray;
    Context context;
    private LayoutInflater mInflater = null;

    public AttentionListAdapter(Context context, JSONArray jsonArray) {
        this.mJSONArray = jsonArray;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(JSONArray jsonArray) {
        this.mJSONArray = jsonArray;
        this.notifyDataSetChanged();
    }

    public JSONArray getData() {
        return mJSONArray;
    }


    /**
     * Joins the next page onto the current rows through CommonUtils.joinJSONArray. If that throws,
     * the old array is kept, but the list is still redrawn.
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
        // Reports one row for an empty array so getView can draw the empty-state placeholder. For
        // example, length 0 gives 1 and length 5 gives 5.
        return mJSONArray.length()==0?1:mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        // Stays null when JSONArray.get throws for an out-of-range index, as happens for the
        // single placeholder row when the data is empty.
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

            convertView = mInflater.inflate(R.layout.listitem_attention, null);
            holder.mXIvIcon = (XCRoundRectImageView) convertView.findViewById(R.id.XIvIcon);
            holder.mTvName = (TextView) convertView.findViewById(R.id.TvName);
            holder.mTvSign = (TextView) convertView.findViewById(R.id.TvSign);
            holder.mTvAttention = (TextView) convertView.findViewById(R.id.TvAttention);
            holder.mARlay1 = (AutoRelativeLayout) convertView.findViewById(R.id.ARlay1);
            holder.mALlay2 = (AutoLinearLayout) convertView.findViewById(R.id.ALlay2);
            holder.mIvEmpty = (ImageView) convertView.findViewById(R.id.IvEmpty);

            // The holder is kept in the view's tag so that recycled rows skip the findViewById
            // lookups above.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both branches set the visibility of both containers because a recycled row may arrive
        // from the other state, for example a placeholder row reused after data has loaded.
        if (mJSONArray.length() == 0) {

            holder.mARlay1.setVisibility(View.GONE);
            holder.mIvEmpty.setImageResource(R.mipmap.yao_no_attention);
            holder.mALlay2.setVisibility(View.VISIBLE);

        } else {


            holder.mARlay1.setVisibility(View.VISIBLE);
            holder.mALlay2.setVisibility(View.GONE);

            try {
                CommonUtils.showICon(mJSONArray.getJSONObject(position).getString("avatar_url"), holder.mXIvIcon);
                holder.mTvName.setText(mJSONArray.getJSONObject(position).getString("alias"));
                holder.mTvSign.setText(mJSONArray.getJSONObject(position).getString("motto"));
                // Hides the follow toggle when the row's idol_user_id matches the logged-in user's
                // stored user_id, so users cannot follow themselves from this list.
                if (mJSONArray.getJSONObject(position).getString("idol_user_id").equals(SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id"))) {
                    holder.mTvAttention.setVisibility(View.GONE);
                } else {
                    holder.mTvAttention.setVisibility(View.VISIBLE);
                }
                // Chooses the toggle label from two flags. Followed and a fan gives the
                // mutual-follow label, followed only gives the unfollow label, and not followed
                // gives "+关注".
                if (mJSONArray.getJSONObject(position).getBoolean("is_follow")) {
                    if (mJSONArray.getJSONObject(position).getBoolean("is_fans")) {
                        holder.mTvAttention.setText("互相关注");
                    } else {
                        holder.mTvAttention.setText("取消关注");
                    }
                } else {
                    holder.mTvAttention.setText("+关注");
                }

                // The listener keeps only the position and reads mJSONArray when clicked, so it
                // acts on whatever row sits at that index at click time.
                holder.mTvAttention.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // An already-followed row needs confirmation before unfollowing. A row
                            // that is not followed goes straight to attention with no dialog.
                            if (mJSONArray.getJSONObject(position).getBoolean("is_follow")) {
                                AlertDialog.Builder builder=new AlertDialog.Builder(context);
                                builder.setMessage("确认取消关注吗？");
                                builder.setTitle("提示");
                                builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        cancelAttention(position);
                                    }
                                });

                                builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();

                                    }
                                });

                                builder.create().show();


                            } else {
                                attention(position);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                // Tapping the row body opens the profile page, passing the followed user's
                // idol_user_id as the "id" extra.
                holder.mARlay1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PersonHomeActivity.class);
                        try {
                            intent.putExtra("id", mJSONArray.getJSONObject(position).getString("idol_user_id"));
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    /**
     * Caches the row's child views. mARlay1 holds the normal row content and mALlay2 holds the
     * empty-state image.
     */
    static class ViewHolder {
        public TextView mTvName;
        public TextView mTvSign;
        public TextView mTvAttention;
        public XCRoundRectImageView mXIvIcon;
        public AutoRelativeLayout mARlay1;
        public AutoLinearLayout mALlay2;
        public ImageView mIvEmpty;


    }

    /**
     * 关注
     */
    private void attention(final int position) {
        // Builds a User.Follow request from the logged-in user id and the row's idol_user_id.
        ApiParam param = ApiParam.create();
        param.addParam("service", "User.Follow");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty stored user id is treated as not logged in: the login screen opens and no
        // request is sent.
        if (TextUtils.isEmpty(userId)) {
            Intent intent = new Intent(context, LoginUpActivity.class);
            context.startActivity(intent);
            return;
        }
        param.addParam("userId", userId);
        try {
            param.addParam("idolUserId", mJSONArray.getJSONObject(position).getString("idol_user_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

            // A failure callback does nothing. On success, only code 0 changes the row, and any
            // other code shows the returned message as a short toast.
            Api.post("", param, new ApiCallback(context) {

                @Override
                public void handleFailure(Exception e, String errorMessage) {

                }

                @Override
                public void handleSuccess(ApiResult result) {
                    if (result.getCode() == 0) {
                        try {
                            // Sets is_follow locally instead of reloading, so after
                            // notifyDataSetChanged the toggle shows the unfollow or mutual label.
                            mJSONArray.getJSONObject(position).put("is_follow", true);
                            notifyDataSetChanged();
                            //发广播通知刷新
                            Intent intent = new Intent("freshenfans");
                            context.sendBroadcast(intent);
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
     * 取消关注
     */
    private void cancelAttention(final int position) {
        // Builds a User.UnFollow request the same way as attention. It is reached only from the
        // confirmation dialog's positive button.
        ApiParam param = ApiParam.create();
        param.addParam("service", "User.UnFollow");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same login check as attention: with no stored user id, this opens LoginUpActivity and
        // returns before posting.
        if (TextUtils.isEmpty(userId)) {
            Intent intent = new Intent(context, LoginUpActivity.class);
            context.startActivity(intent);
            return;
        }
        param.addParam("userId", userId);
        try {
            param.addParam("idolUserId", mJSONArray.getJSONObject(position).getString("idol_user_id"));
        } catch (JSONException e) {
        }

            // Failure is ignored here too. A non-zero result code only shows a toast and leaves
            // the row unchanged.
            Api.post("", param, new ApiCallback(context) {

                @Override
                public void handleFailure(Exception e, String errorMessage) {

                }

                @Override
                public void handleSuccess(ApiResult result) {
                    if (result.getCode() == 0) {
                        try {
                            // Clearing is_follow makes the redrawn toggle show "+关注", so the next
                            // tap follows again without a dialog.
                            mJSONArray.getJSONObject(position).put("is_follow", false);
                            notifyDataSetChanged();
                            //发广播通知刷新
                            Intent intent = new Intent("freshenfans");
                            context.sendBroadcast(intent);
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
