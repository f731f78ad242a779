/*
 * Binds a JSON array of comment objects to list rows, each showing author, avatar, text, relative
 * time, like state and count, plus a preview of the first child reply with the total reply count.
 * Tapping the name or avatar opens PersonHomeActivity with the author's user_id. Tapping Reply or
 * the reply preview opens CommentActivity with the values from setReqId and setCommentCount, so
 * those setters should run before rows are tapped. The like toggle first checks login through the
 * stored "userinfor" user_id, then posts Req_Comment.Like or Req_Comment.Unlike. Only when the
 * server returns code 0 does it change the same JSONObject held in the array and refresh the list.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.CommentActivity;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import textstyleplus.StyleBuilder;
import textstyleplus.TextStyleItem;

/**
 * 评论适配器
 */
public class OrderCommentAdapter extends BaseAdapter {
    /**
     * Array of comment JSONObjects that every row and click handler reads by position; setData and
     * deleteItem replace it as a whole rather than editing it.
     */
    JSONArray mJSONArray;
    private LayoutInflater mInflater = null;
    Context context;
    /**
     * Sent to CommentActivity as the "commentCount" extra; it stays 0 until setCommentCount is
     * called.
     */
    private int commentCount;
    /**
     * Sent as the "ReqId" extra on every CommentActivity launch; it is null until setReqId is
     * called.
     */
    private String ReqId;


    public OrderCommentAdapter(Context context, JSONArray data) {
        mJSONArray = data;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    /**
     * Replaces the current rows instead of merging with them, then redraws the list.
     */
    public void setData(JSONArray data) {
        mJSONArray = data;
        notifyDataSetChanged();
    }

    public void setReqId(String reqId) {
        ReqId = reqId;
    }
    /**
     * The array returned by CommonUtils.removeJSONArray replaces the current one. After the
     * refresh, later rows bind again with their shifted positions. On JSONException the array
     * stays as it was and no refresh happens.
     */
    public void deleteItem(int postiion) {
        try {
            mJSONArray = CommonUtils.removeJSONArray(mJSONArray, postiion);
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // An empty array gives zero rows.
        return mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position makes JSONArray.get throw, so this returns null instead of an
        // item.
        Object obj = null;
        try {
            obj = mJSONArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across deleteItem.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflation and view lookups happen only for a new row; recycled rows get their holder
        // back from the view tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_order_comment, null);
            viewHolder.mTvPersonName = (TextView) convertView.findViewById(R.id.TvPersonName);
            viewHolder.mTvContent = (TextView) convertView.findViewById(R.id.TvContent);
            viewHolder.mTvReply = (TextView) convertView.findViewById(R.id.TvReply);
            viewHolder.mTvTime = (TextView) convertView.findViewById(R.id.TvTime);
            viewHolder.mTvSonName = (TextView) convertView.findViewById(R.id.TvSonName);
            viewHolder.mTvSonAll = (TextView) convertView.findViewById(R.id.TvSonAll);
            viewHolder.mTvNiceCount = (TextView) convertView.findViewById(R.id.TvNiceCount);
            viewHolder.mXcIcon = (XCRoundRectImageView) convertView.findViewById(R.id.XcIcon);
            viewHolder.mIvNice = (ImageView) convertView.findViewById(R.id.IvNice);
            viewHolder.mLayNice = (LinearLayout) convertView.findViewById(R.id.LayNice);
            viewHolder.mLaySon = (LinearLayout) convertView.findViewById(R.id.LaySon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Each key read throws JSONException if the key is missing or the wrong type. The shared
        // catch then skips the rest of this row's binding, so views further down keep whatever a
        // recycled row last set.
        try {
            viewHolder.mTvPersonName.setText(mJSONArray.getJSONObject(position).getString("user_alias"));
            CommonUtils.showICon(mJSONArray.getJSONObject(position).getString("avatar_url"), viewHolder.mXcIcon);
            viewHolder.mTvContent.setText(mJSONArray.getJSONObject(position).getString("content"));
            // create_time is read as a long and passed to CommonUtils.timeToBeforeStr for the
            // relative-time text.
            viewHolder.mTvTime.setText(CommonUtils.timeToBeforeStr( mJSONArray.getJSONObject(position).getLong("create_time")));
            viewHolder.mTvNiceCount.setText(mJSONArray.getJSONObject(position).getString("like_count"));
            // The icon is set in both branches so a recycled row never keeps the previous row's
            // like state.
            if (mJSONArray.getJSONObject(position).getBoolean("is_like")) {
                viewHolder.mIvNice.setImageResource(R.mipmap.yao_like_red);
            } else {
                viewHolder.mIvNice.setImageResource(R.mipmap.yao_like_gray);
            }
            // With no child replies the preview area is hidden. Otherwise it shows the count, for
            // example 3 children give "共3条回复 >", followed by the first child's alias and content.
            if (mJSONArray.getJSONObject(position).getJSONArray("son_comments").length() == 0) {
                viewHolder.mLaySon.setVisibility(View.GONE);
            } else {
                viewHolder.mLaySon.setVisibility(View.VISIBLE);
                viewHolder.mTvSonAll.setText("共" + mJSONArray.getJSONObject(position).getJSONArray("son_comments").length() + "条回复 >");
                // The first child's alias, with a colon and colortitle color, and its content are
                // two separate clickable spans; each opens CommentActivity for this parent row
                // through toComActivity.
                final TextStyleItem one = new TextStyleItem(mJSONArray.getJSONObject(position).getJSONArray("son_comments").getJSONObject(0).getString("user_alias") + ":").setTextColor(context.getResources().getColor(R.color.colortitle)).setClickListener(new TextStyleItem.OnClickListener() {
                    @Override
                    public void onClick(String text) {
                        toComActivity(position);
                    }
                });
                new StyleBuilder()
                        .addStyleItem(one)
                        .addStyleItem(
                                new TextStyleItem(mJSONArray.getJSONObject(position).getJSONArray("son_comments").getJSONObject(0).getString("content"))
                                        .setClickListener(
                                                new TextStyleItem.OnClickListener() {
                                                    @Override
                                                    public void onClick(String text) {
                                                        toComActivity(position);
                                                    }
                                                }))
                        .show(viewHolder.mTvSonName);
            }
            // Listeners are reset on every bind so each one captures the current final position
            // rather than the position of a row this view showed before.
            viewHolder.mTvPersonName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, PersonHomeActivity.class);
                    try {
                        i.putExtra("id", mJSONArray.getJSONObject(position).getString("user_id"));
                        context.startActivity(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The Reply button is hidden on comments whose user_id matches the logged-in user's
            // id.
            if(CommonUtils.getUserId(context).equals(mJSONArray.getJSONObject(position).getString("user_id"))){
                viewHolder.mTvReply.setVisibility(View.GONE);
            }else {
                viewHolder.mTvReply.setVisibility(View.VISIBLE);
            }
            viewHolder.mXcIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, PersonHomeActivity.class);
                    try {
                        i.putExtra("id", mJSONArray.getJSONObject(position).getString("user_id"));
                        context.startActivity(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Which request is sent depends on the local is_like flag; the visible state changes
            // only when that request succeeds.
            viewHolder.mLayNice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasLogin()) {
                        try {
                            if (mJSONArray.getJSONObject(position).getBoolean("is_like")) {
                                disLike(position);
                            } else {
                                like(position);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            viewHolder.mTvReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasLogin()) {
                        // Opens the composer in reply mode. parentComId and name identify the
                        // comment being answered, and positionParent is its row index.
                        Intent i = new Intent(context, CommentActivity.class);
                        i.putExtra("ReqId",ReqId );
                        i.putExtra("reply", true);
                        try {
                            i.putExtra("parentComId", mJSONArray.getJSONObject(position).getString("id"));
                            i.putExtra("name", mJSONArray.getJSONObject(position).getString("user_alias"));
                            i.putExtra("commentCount", commentCount);
                            i.putExtra("positionParent", position);
                            context.startActivity(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            viewHolder.mLaySon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toComActivity(position);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Sends the same ReqId, commentCount and positionParent as the reply button, but without the
     * reply flag, parentComId or name.
     */
    private void toComActivity(int position) {
        Intent i = new Intent(context, CommentActivity.class);
        i.putExtra("ReqId",ReqId );
        i.putExtra("commentCount", commentCount);
        i.putExtra("positionParent", position);
        context.startActivity(i);
    }

    /**
     * Holds the row's views so a recycled row can be bound without calling findViewById again.
     */
    static class ViewHolder {
        public TextView mTvPersonName, mTvContent, mTvReply, mTvTime, mTvSonName, mTvSonAll, mTvNiceCount;
        public XCRoundRectImageView mXcIcon;
        public ImageView mIvNice;
        public LinearLayout mLayNice, mLaySon;
    }

    /**
     * A missing "user_id" leaves the value as "", which counts as logged out. In that case
     * LoginUpActivity is started and false is returned, and callers then do nothing further.
     */
    private Boolean hasLogin() {
        String user_id = "";
        try {
            user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Boolean hasLogin = true;
        if (TextUtils.isEmpty(user_id)) {
            Intent intent = new Intent(context, LoginUpActivity.class);
            context.startActivity(intent);
            hasLogin = false;
        }
        return hasLogin;
    }
    /**
     * Sends service, userId and commentId. userId is "" if the stored user info can't be read, and
     * the method returns before posting if the comment has no "id".
     */
    private void like(final int postion) {
        ApiParam param = ApiParam.create();
        String user_id = "";
        param.addParam("service", "Req_Comment.Like");
        try {
            user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", user_id);
        final JSONObject comment;
        try {
            // The JSONObject captured here is the instance inside the array. Changing it in the
            // callback changes the row, unless setData or deleteItem has replaced the array in the
            // meantime.
            comment = mJSONArray.getJSONObject(postion);
            param.addParam("commentId", comment.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Api.post("", param, new ApiCallback(context) {

            @Override
            public void handleFailure(Exception e, String response) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // The count is updated locally and not refetched, for example like_count 4
                        // becomes 5 and is_like becomes true.
                        int likeCount = comment.getInt("like_count") + 1;
                        comment.put("is_like", true);
                        comment.put("like_count", likeCount);
                        notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-zero code leaves the row unchanged and shows the server's message.
                    ToastKit.showShort(context, result.getMsg());
                }
            }
        }, context);
    }

    /**
     * Works like like(), sending Req_Comment.Unlike instead.
     */
    private void disLike(final int postion) {
        ApiParam param = ApiParam.create();
        String user_id = "";
        param.addParam("service", "Req_Comment.Unlike");
        try {
            user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", user_id);
        final JSONObject comment;
        try {
            comment = mJSONArray.getJSONObject(postion);
            param.addParam("commentId", comment.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Api.post("", param, new ApiCallback(context) {

            @Override
            public void handleFailure(Exception e, String response) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // Lowers the local count by one, for example 5 becomes 4, and sets is_like
                        // to false.
                        int likeCount = comment.getInt("like_count") - 1;
                        comment.put("is_like", false);
                        comment.put("like_count", likeCount);
                        notifyDataSetChanged();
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
     * Returns the array this adapter reads from, so changes made through it show up on the next
     * redraw.
     */
    public JSONArray getData() {
        return mJSONArray;
    }
}
