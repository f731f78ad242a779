/*
 * Abstract list adapter for a JSONArray of comments. A subclass supplies reply, replyA and
 * scrollto. getView fills each recycled row with the author, avatar, text, relative time and like
 * state, and wires its taps. The avatar opens PersonHomeActivity, the row root calls reply, the
 * reply text calls replyA, and the like area calls like or disLike. Those post to the API and, on
 * code 0, edit the tapped entry in place. The show list records the positions toggled by the
 * replies label, and a collapse also calls scrollto. setData, appendData, addTopData, deleteItem
 * and deleteItemSon replace or edit the array and redraw.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.AKListView;
import com.cysalio.buygo.view.XCRoundRectImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GoodSComAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    JSONArray mJSONArray;
    Context context;
    /**
     * Positions toggled by TvSonAll, stored as boxed Integers. A list passed in is kept by
     * reference, so the caller sees the toggles.
     */
    private ArrayList show;

    public GoodSComAdapter(Context context, JSONArray mJSONArray, ArrayList show) {
        this.mJSONArray = mJSONArray;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        // A null argument gets an empty list, so the contains, add and remove calls always have a
        // list to work on.
        if (show == null) {
            this.show = new ArrayList();
        } else {
            this.show = show;
        }
    }

    public void setData(JSONArray mJSONArray) {
        this.mJSONArray = mJSONArray;
        notifyDataSetChanged();
    }

    /**
     * The joined array replaces the current one. If the join throws, the old array is kept, but
     * the redraw still runs.
     */
    public void appendData(JSONArray jsonArray) {
        try {
            mJSONArray = CommonUtils.joinJSONArray(mJSONArray, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public void addTopData(JSONArray jsonArray) {
        try {
            // The arguments are in the reverse order of appendData, with the incoming array passed
            // first.
            mJSONArray = CommonUtils.joinJSONArray(jsonArray, mJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // There is no placeholder row here; an empty array gives zero rows.
        return mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        // JSONArray.get throws JSONException for an index out of range; it is caught and null is
        // returned.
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
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.listitem_req_comment, null);

            holder.mTvPersonName = (TextView) convertView.findViewById(R.id.TvPersonName);
            holder.mTvContent = (TextView) convertView.findViewById(R.id.TvContent);
            holder.mRlayRoot = (RelativeLayout) convertView.findViewById(R.id.RlayRoot);
            holder.mTvReply = (TextView) convertView.findViewById(R.id.TvReply);
            holder.mTvTime = (TextView) convertView.findViewById(R.id.TvTime);
            holder.mAkLvSon = (AKListView) convertView.findViewById(R.id.AkLvSon);
            holder.mTvSonAll = (TextView) convertView.findViewById(R.id.TvSonAll);
            holder.mTvNiceCount = (TextView) convertView.findViewById(R.id.TvNiceCount);
            holder.mXcIcon = (XCRoundRectImageView) convertView.findViewById(R.id.XcIcon);
            holder.mIvNice = (ImageView) convertView.findViewById(R.id.IvNice);
            holder.mLayNice = (LinearLayout) convertView.findViewById(R.id.LayNice);
            holder.mLaySon = (LinearLayout) convertView.findViewById(R.id.LaySon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // One try covers the whole bind. A missing or mistyped key stops the rest of it, including
        // the listener setup.
        try {
            holder.mTvPersonName.setText(mJSONArray.getJSONObject(
                    position).getString("user_alias"));
            CommonUtils.showICon(mJSONArray.getJSONObject(
                    position).getString("avatar_url"), holder.mXcIcon);
            holder.mTvContent.setText(mJSONArray.getJSONObject(
                    position).getString("content"));
            holder.mTvTime.setText(CommonUtils.timeToBeforeStr(mJSONArray.getJSONObject(
                    position).getLong("create_time")));
            // like_count is read as a String because setText(int) would treat a number as a
            // resource id.
            holder.mTvNiceCount.setText(mJSONArray.getJSONObject(
                    position).getString("like_count"));
            if (mJSONArray.getJSONObject(
                    position).getBoolean("is_like")) {
                holder.mIvNice.setImageResource(R.mipmap.yao_like_red);
            } else {
                holder.mIvNice.setImageResource(R.mipmap.yao_like_gray);
            }

            // Both views are hidden on every bind, whatever the show list holds.
            holder.mLaySon.setVisibility(View.GONE);
            holder.mTvReply.setVisibility(View.GONE);

            // toggles whether this row's replies are expanded
            holder.mTvSonAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is autoboxed to an Integer for the lookup in show.
                    if (show.contains(position)) {
                        // The cast selects remove(Object). Without it, remove(int) would remove by
                        // index: for example, position 5 with two entries stored would throw
                        // IndexOutOfBoundsException.
                        show.remove((Integer) position);
                        notifyDataSetChanged();
                        // scrollto runs only on collapse, after the redraw has been requested.
                        scrollto(position);
                    } else {
                        show.add(position);
                        notifyDataSetChanged();
                    }

                }
            });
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
                    try {
                        // is_like is read at tap time and picks Unlike when true, Like otherwise.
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
            });
            holder.mTvReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replyA(position);
                }
            });
            // A tap anywhere on the row root goes to the subclass's reply with this row's
            // position.
            holder.mRlayRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reply(position);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Sends Goods_Comment.Like. On code 0 it adds one to like_count (e.g. 4 to 5) and sets
     * is_like, on the entry captured when the request was sent.
     */
    private void like(final int postion) {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Goods_Comment.Like");
        // Starts empty, and the request is still sent if no user_id is stored.
        String userId = "";
        try {

            JSONObject jsonObject = SharedPreferencesKit.getJsonObject(context, "userinfor");
            userId = jsonObject.getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);

        final JSONObject item;
        try {
            item = mJSONArray.getJSONObject(postion);
            param.addParam("commentId", item.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns before any request if the entry or its id can't be read.
            return;
        }
        // handleFailure is empty, so a failed request changes nothing locally.
        Api.post("", param, new ApiCallback(context) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {

                if (result.getCode() == 0) {
                    try {
                        int current = item
                                .getInt("like_count");
                        current = current + 1;
                        item
                                .put("is_like", true);
                        item.put("like_count", current);
                        notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any code other than 0 shows the server's message, and the entry stays as it
                    // was.
                    ToastKit.showShort(context, result.getMsg());
                }
            }

        }, context);

    }

    /**
     * Mirror of like using Goods_Comment.Unlike. On code 0 it removes one from like_count (for
     * example 5 becomes 4) and sets is_like to false on the entry captured when the request was
     * sent.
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

        final JSONObject item;
        try {
            item = mJSONArray.getJSONObject(postion);
            param.addParam("commentId", item.getString("id"));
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

                if (result.getCode() == 0) {
                    try {
                        int current = item
                                .getInt("like_count");
                        current = current - 1;
                        item
                                .put("is_like", false);
                        item.put("like_count", current);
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
     * The array returned by removeJSONArray replaces the current one. If that call throws, nothing
     * changes and no redraw happens.
     */
    public void deleteItem(int postiion) {

        try {
            mJSONArray = CommonUtils.removeJSONArray(mJSONArray, postiion);
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the parent entry's son_comments with a copy that lacks sonPosition. The parent
     * object is edited in place inside the array. Any failed lookup leaves the data as it was and
     * skips the redraw.
     */
    public void deleteItemSon(int parentPosition, int sonPosition) {

        try {
            mJSONArray.getJSONObject(parentPosition).put("son_comments", CommonUtils
                    .removeJSONArray(mJSONArray.getJSONObject(parentPosition)
                            .getJSONArray("son_comments"), sonPosition));

            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the live array, not a copy.
     */
    public JSONArray getData() {
        return mJSONArray;
    }

    /**
     * Called with the row's position when the row root is tapped.
     */
    protected abstract void reply(int position);

    /**
     * Called with the row's position after that row is removed from show.
     */
    protected abstract void scrollto(int position);

    /**
     * Called with the row's position when its reply text is tapped.
     */
    protected abstract void replyA(int position);

    /**
     * Caches each row's views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        public AKListView mAkLvSon;
        public TextView mTvPersonName;
        public TextView mTvContent;
        public TextView mTvTime, mTvSonAll, mTvNiceCount;
        public RelativeLayout mRlayRoot;
        public XCRoundRectImageView mXcIcon;
        public TextView mTvReply;
        public ImageView mIvNice;
        public LinearLayout mLayNice, mLaySon;
    }
}
