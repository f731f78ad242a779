/*
 * Binds a JSONArray of product comments to list rows and handles the taps on each row. getView
 * fills a recycled row from the entry at its position: the author, avatar, text, relative time,
 * like count and like icon, plus a styled preview of the first entry in son_comments. Taps on the
 * name or avatar open PersonHomeActivity with the entry's user_id. Taps on the replies area open
 * GoodCommentActivity with the GoodId and commentCount given through setReqId and setCommentCount,
 * so those setters should run before rows are tapped. A tap on the like area first checks the
 * stored login; like or disLike then post to the API and, on success, edit the entry in place and
 * redraw.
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
import com.cysalio.buygo.activity.GoodCommentActivity;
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

public class GoodCommentAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    /**
     * Backing data. Every row reads its fields by position from this array, and like/disLike
     * change its objects in place.
     */
    JSONArray mJSONArray;
    Context context;
    /**
     * Set by setReqId and passed on as the GoodId extra. It stays null until that setter runs.
     */
    private String GoodId;
    /**
     * Passed on unchanged as the commentCount extra. It is 0 until setCommentCount is called.
     */
    private int commentCount;

    public GoodCommentAdapter(Context context, JSONArray mJSONArray) {
        this.mJSONArray = mJSONArray;
        this.context = context;
        mInflater = LayoutInflater.from(context);

    }

    public void setCommentCount(int commentCount){
        this.commentCount = commentCount;
    }
    /**
     * Replaces the reference with the caller's array rather than copying it, so later edits by the
     * caller show up on the next redraw.
     */
    public void setData(JSONArray mJSONArray) {
        this.mJSONArray = mJSONArray;
        notifyDataSetChanged();
    }

    public void setReqId(String ReqId) {
        GoodId = ReqId;
    }


    /**
     * The array returned by CommonUtils.removeJSONArray replaces the current one. If that call
     * throws, the array and the list are left as they were and no redraw happens.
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
        // an empty list still shows one row with the empty hint
        return mJSONArray.length() == 0 ? 1 : mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        // On an empty array getCount still reports 1, so index 0 can be asked for. JSONArray.get
        // throws JSONException for it, which is caught, and null is returned.
        Object mObject = null;
        try {
            mObject = mJSONArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mObject;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A new row is inflated and its views are looked up once. Recycled rows reuse the holder
        // stored in the tag, which avoids findViewById on every bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.listitem_order_comment, null);

            holder.mTvPersonName = (TextView) convertView.findViewById(R.id.TvPersonName);
            holder.mTvContent = (TextView) convertView.findViewById(R.id.TvContent);
            holder.mTvReply = (TextView) convertView.findViewById(R.id.TvReply);
            holder.mTvTime = (TextView) convertView.findViewById(R.id.TvTime);
            holder.mTvSonName = (TextView) convertView.findViewById(R.id.TvSonName);
            holder.mTvSonAll = (TextView) convertView.findViewById(R.id.TvSonAll);
            holder.mTvNiceCount = (TextView) convertView.findViewById(R.id.TvNiceCount);
            holder.mXcIcon = (XCRoundRectImageView) convertView.findViewById(R.id.XcIcon);
            holder.mIvNice = (ImageView) convertView.findViewById(R.id.IvNice);
            holder.mLayNice = (LinearLayout) convertView.findViewById(R.id.LayNice);
            holder.mLaySon = (LinearLayout) convertView.findViewById(R.id.LaySon);
            holder.mLayNormal = (LinearLayout) convertView.findViewById(R.id.LayNormal);
            holder.mTvEmpty = (TextView) convertView.findViewById(R.id.TvEmpty);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // One try covers the whole bind. A missing or mistyped key makes the rest of the bind
        // stop, including the listener setup, so a recycled row keeps what its last bind set.
        try {
            // Matches the placeholder row from getCount. With no comments, position 0 shows only
            // the empty hint, and no listeners are attached.
            if (mJSONArray.length() == 0) {
                holder.mTvEmpty.setVisibility(View.VISIBLE);
                holder.mLayNormal.setVisibility(View.GONE);
            } else {
                holder.mTvEmpty.setVisibility(View.GONE);
                holder.mLayNormal.setVisibility(View.VISIBLE);
                holder.mTvPersonName.setText(mJSONArray.getJSONObject(
                        position).getString("user_alias"));
                CommonUtils.showICon(mJSONArray.getJSONObject(
                        position).getString("avatar_url"), holder.mXcIcon);
                holder.mTvContent.setText(mJSONArray.getJSONObject(
                        position).getString("content"));
                // create_time is read as a long and passed to timeToBeforeStr for a relative time
                // label.
                holder.mTvTime.setText(CommonUtils.timeToBeforeStr(mJSONArray.getJSONObject(
                        position).getLong("create_time")));
                // like_count is read as a String because setText(int) would treat a number as a
                // resource id.
                holder.mTvNiceCount.setText(mJSONArray.getJSONObject(
                        position).getString("like_count"));
                // The icon is set on both branches so that a recycled row never keeps the previous
                // entry's like state.
                if (mJSONArray.getJSONObject(
                        position).getBoolean("is_like")) {
                    holder.mIvNice.setImageResource(R.mipmap.yao_like_red);
                } else {
                    holder.mIvNice.setImageResource(R.mipmap.yao_like_gray);
                }

                // The replies block is hidden when son_comments is empty. A missing son_comments
                // key throws and ends the bind.
                if (mJSONArray.getJSONObject(
                        position).getJSONArray("son_comments").length() == 0) {
                    holder.mLaySon.setVisibility(View.GONE);
                } else {
                    holder.mLaySon.setVisibility(View.VISIBLE);
                    // The label includes the number of replies; for example, an entry with 3
                    // replies puts 3 in the text.
                    holder.mTvSonAll.setText("共" + mJSONArray.getJSONObject(
                            position).getJSONArray("son_comments").length() + "条回复 >");

                    // preview of the first reply: "name:" in title colour followed by its content
                    TextStyleItem styleItem1 = new TextStyleItem(mJSONArray.getJSONObject(
                            position).getJSONArray("son_comments").getJSONObject(0)
                            .getString("user_alias")
                            + ":").setTextColor(
                            context.getResources().getColor(R.color.colortitle)).setClickListener(
                            new TextStyleItem.OnClickListener() {
                                @Override
                                public void onClick(String clickedText) {
                                    toComActivity(position);

                                }
                            });
                    // Both spans of the preview call toComActivity, the same as a tap on the
                    // LaySon area, so tapping the name or the text of the first reply does the
                    // same thing.
                    TextStyleItem styleItem2 = new TextStyleItem(mJSONArray.getJSONObject(
                            position).getJSONArray("son_comments").getJSONObject(0)
                            .getString("content")).setClickListener(
                            new TextStyleItem.OnClickListener() {
                                @Override
                                public void onClick(String clickedText) {
                                    toComActivity(position);
                                }
                            });

                    // The two items are joined in order, name then content, and applied to
                    // mTvSonName.
                    new StyleBuilder().addStyleItem(styleItem1).addStyleItem(styleItem2).show(
                            holder.mTvSonName);
                }

                // Listeners are attached again on every bind, because position is captured by the
                // anonymous classes. A recycled row must point at its current entry, not the one
                // it showed before.
                holder.mTvPersonName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PersonHomeActivity.class);
                        try {
                            // user_id is read when the tap happens, so it comes from the array as
                            // it is at that moment.
                            intent.putExtra("id", mJSONArray.getJSONObject(position)
                                    .getString("user_id"));
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The reply text is hidden on every bound row.
                holder.mTvReply.setVisibility(View.GONE);
                holder.mXcIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PersonHomeActivity.class);
                        try {
                            intent.putExtra("id", mJSONArray.getJSONObject(position)
                                    .getString("user_id"));
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                holder.mLayNice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // hasLogin opens the login screen and returns false when no user is
                        // stored; then no request is sent.
                        if (hasLogin()) {
                            try {
                                // The current is_like value picks the direction: a liked entry is
                                // unliked, anything else is liked.
                                if (mJSONArray.getJSONObject(
                                        position).getBoolean("is_like")) {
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
                holder.mTvReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (hasLogin()) {
                            // Same extras as toComActivity, plus a reply flag and the tapped
                            // comment's id and user_alias, read at tap time.
                            Intent intent = new Intent(context, GoodCommentActivity.class);
                            intent.putExtra("GoodId", GoodId);
                            intent.putExtra("reply", true);
                            try {
                                intent.putExtra("parentComId", mJSONArray.getJSONObject(
                                        position).getString("id"));
                                intent.putExtra("name", mJSONArray.getJSONObject(
                                        position).getString("user_alias"));
                                intent.putExtra("commentCount", commentCount);
                                intent.putExtra("positionParent", position);
                                context.startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                holder.mLaySon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toComActivity(position);

                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Opens GoodCommentActivity for the comment at postitonParent, passing GoodId and commentCount
     * as they were last set.
     */
    private void toComActivity(int postitonParent) {
        Intent intent = new Intent(context, GoodCommentActivity.class);
        intent.putExtra("GoodId", GoodId);
        intent.putExtra("commentCount", commentCount);
        intent.putExtra("positionParent", postitonParent);
        context.startActivity(intent);
    }

    /**
     * Opens the login screen when no user is stored.
     */
    private Boolean hasLogin() {
        // Starts empty, so if user_id can't be read the user counts as not logged in.
        String userId = "";
        try {

            JSONObject jsonObject = SharedPreferencesKit
                    .getJsonObject(context, "userinfor");
            userId = jsonObject.getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // TextUtils.isEmpty is true for both null and "", and either leads to the login screen.
        if (TextUtils.isEmpty(userId)) {

            Intent intent = new Intent(context, LoginUpActivity.class);
            context.startActivity(intent);

            return false;

        }
        return true;
    }

    /**
     * Sends Goods_Comment.Like with the stored user id and the entry's id. If the entry or its id
     * can't be read, it returns before any request is made.
     */
    private void like(final int postion) {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Goods_Comment.Like");
        // If no user_id is stored, the request still goes out with an empty userId.
        String userId = "";
        try {

            JSONObject jsonObject = SharedPreferencesKit.getJsonObject(context, "userinfor");
            userId = jsonObject.getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);

        // The entry object is kept so that the callback can change that same object later.
        final JSONObject comment;
        try {
            comment = mJSONArray.getJSONObject(postion);
            param.addParam("commentId", comment.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // handleFailure is empty, so a failed request leaves the count and the icon unchanged.
        Api.post("", param, new ApiCallback(context) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {

                // Only code 0 changes local data. Any other code shows the server's message as a
                // toast and leaves the entry untouched.
                if (result.getCode() == 0) {
                    try {
                        // The comment taken at send time is updated, even if the array changed
                        // meanwhile. Example: like_count 4 becomes 5 and is_like becomes true.
                        int current = comment.getInt("like_count");
                        current = current + 1;
                        comment.put("is_like", true);
                        comment.put("like_count", current);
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
     * Mirror of like using Goods_Comment.Unlike. On code 0 it removes one from like_count (for
     * example 5 becomes 4) and sets is_like to false on the captured entry.
     */
    private void disLike(final int postion) {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Goods_Comment.Unlike");
        String userId = "";
        try {

            JSONObject jsonObject = SharedPreferencesKit.getJsonObject(context, "userinfor");
            userId = jsonObject.getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);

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
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {

                // Only code 0 changes local data. Any other code shows the server's message.
                if (result.getCode() == 0) {
                    try {
                        int current = comment.getInt("like_count");
                        current = current - 1;
                        comment.put("is_like", false);
                        comment.put("like_count", current);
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
     * Returns the live array, not a copy, so changes made by the caller affect the rows.
     */
    public JSONArray getData() {
        return mJSONArray;
    }

    /**
     * Caches the row's views in the row's tag. Some rows are filled while others are hidden,
     * depending on the empty and replies states.
     */
    static class ViewHolder {
        public TextView mTvPersonName;
        public TextView mTvContent;
        public TextView mTvTime, mTvSonName, mTvSonAll, mTvNiceCount;
        public XCRoundRectImageView mXcIcon;
        public TextView mTvReply;
        public ImageView mIvNice;
        public LinearLayout mLayNice, mLaySon, mLayNormal;
        public TextView mTvEmpty;
    }
}
