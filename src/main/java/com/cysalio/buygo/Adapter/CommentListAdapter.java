/*
 * Shows comments held in a JSON array, one row per object, and leaves the dialogs for deleting or
 * replying to a comment to a subclass. getView fills a recycled row from the object at its
 * position and renders the text either plain or with a clickable reply target. It also wires taps:
 * the avatar and name open the author's home page, and the row calls showDeleteDialog when the
 * author is the logged-in user and showEditDialog otherwise. setData and appendData replace or
 * extend the array and notify the list, so each listener reads the array that is current when it
 * fires.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.view.XCRoundRectImageView;

import org.json.JSONArray;
import org.json.JSONException;

import textstyleplus.StyleBuilder;
import textstyleplus.TextStyleItem;

/**
 * Abstract because the row-tap handling relies on the two dialog methods declared near the end;
 * getCount and getView read the array directly, so it has to be set before the list asks for rows.
 */
public abstract class CommentListAdapter extends BaseAdapter {
    private Context context;

    private LayoutInflater mInflater = null;

    private JSONArray mJSONArray;

    public CommentListAdapter(Context context,JSONArray jsonArray){
        this.context= context;
        mInflater = LayoutInflater.from(context);
        this.mJSONArray=jsonArray;
    }

    public void setData(JSONArray jsonArray) {
        this.mJSONArray= jsonArray;
        notifyDataSetChanged();
    }

    public JSONArray getData(){
        return mJSONArray;
    }

    /**
     * Replaces the array with the result of joining the new page onto it; if the join throws, the
     * old array is kept but the list is still notified.
     */
    public void appendData(JSONArray jsonArray){
        try {
            mJSONArray = CommonUtils.joinJSONArray(mJSONArray, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        Object object= null;
        try {
            object= mJSONArray.get(position);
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
        ViewHolder holder=null;
        // Rows are recycled: a layout is inflated only when no old view is offered, and the holder
        // kept in its tag saves the findViewById lookups on reuse.
        if(convertView==null){
            holder= new ViewHolder();
            convertView= mInflater.inflate(R.layout.dynamic_details_comment_listitem, null);
            holder.mIvCommentIcon= (XCRoundRectImageView) convertView.findViewById(R.id.IvCommentIcon);
            holder.mTvCommentName= (TextView) convertView.findViewById(R.id.TvCommentName);
            holder.mTvCommentTime= (TextView) convertView.findViewById(R.id.TvCommentTime);
            holder.mTvCommentContent= (TextView) convertView.findViewById(R.id.TvCommentContent);
            holder.mLayParent= (LinearLayout) convertView.findViewById(R.id.LayParent);
            convertView.setTag(holder);
        }else{
            holder= (ViewHolder) convertView.getTag();
        }

        // Any missing key throws here and ends the binding without a log, so the fields not yet
        // set keep what the recycled row last showed.
        try {
            CommonUtils.showICon(mJSONArray.getJSONObject(position).getString("user_avatar_sd_url"),holder.mIvCommentIcon);

            holder.mTvCommentName.setText(mJSONArray.getJSONObject(position).getString("user_alias"));

            holder.mTvCommentTime.setText(CommonUtils.timeToBeforeStr(mJSONArray.getJSONObject(position).getLong("publish_time")));
            holder.mTvCommentContent.setText(mJSONArray.getJSONObject(position).getString("comment_content"));

            // A reply_comment_id of "0" marks a top-level comment, rendered as plain text; any
            // other value marks a reply, rendered with the target user's alias in front.
            if(mJSONArray.getJSONObject(position).getString("reply_comment_id").equals("0")){
                setText(holder.mTvCommentContent,mJSONArray.getJSONObject(position).getString("comment_content"));
            }else{
                setText1(holder.mTvCommentContent,mJSONArray.getJSONObject(position).getString("reply_to_user_alias"),mJSONArray.getJSONObject(position).getString("reply_to_user_id"),mJSONArray.getJSONObject(position).getString("comment_content"));
            }
        } catch (JSONException e) {
        }

        // Listeners are attached on every bind so a recycled row never keeps the position of its
        // earlier item; the captured position is looked up in mJSONArray only when the tap
        // happens.
        holder.mIvCommentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(context, PersonHomeActivity.class);
                try {
                    intent.putExtra("id", mJSONArray.getJSONObject(position).getString("user_id"));
                    context.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        holder.mTvCommentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(context, PersonHomeActivity.class);
                try {
                    intent.putExtra("id", mJSONArray.getJSONObject(position).getString("user_id"));
                    context.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        holder.mLayParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Compares the comment's author with the user id saved under "userinfor"; if
                    // either read throws, the tap only logs the exception.
                    if(mJSONArray.getJSONObject(position).getString("user_id").equals(SharedPreferencesKit.getJsonObject(context,"userinfor").getString("user_id"))){
                        showDeleteDialog(mJSONArray.getJSONObject(position).getString("moments_comment_id"),position);
                    }else{
                        // Someone else's comment: passes that author's alias and this comment's
                        // moments_comment_id as the reply target.
                        showEditDialog(mJSONArray.getJSONObject(position).getString("user_alias"),mJSONArray.getJSONObject(position).getString("moments_comment_id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return convertView;
    }

    public  abstract void showEditDialog(String userAlias, String replyId);

    public abstract void showDeleteDialog(String commentId, int positon);

    static class ViewHolder {
        public TextView mTvCommentName;
        public XCRoundRectImageView mIvCommentIcon;
        public TextView mTvCommentTime;
        public TextView mTvCommentContent;
        public LinearLayout mLayParent;
    }

    private void setText(TextView tv, String content) {
        new StyleBuilder()
                .addStyleItem(new TextStyleItem(content))
                .show(tv);

    }

    /**
     * Builds the reply line from three items: a fixed prefix, then the target alias in the blue
     * colour resource, which opens the target's home page with id when tapped, then " : " and the
     * content. Example: alias "Ann" and content "ok" render as the prefix followed by "Ann : ok",
     * with only "Ann" clickable.
     */
    private void setText1(TextView tv,String userAlias,final String id,String content) {
        TextStyleItem item1 = new TextStyleItem(userAlias)
                .setTextColor(context.getResources().getColor(R.color.colorblue))
                .setClickListener(new TextStyleItem.OnClickListener() {
                    @Override
                    public void onClick(String substring) {
                        Intent intent= new Intent(context, PersonHomeActivity.class);
                        intent.putExtra("id",id);
                        context.startActivity(intent);
                    }
                });

        new StyleBuilder()
                .addStyleItem(new TextStyleItem("回复 "))
                .addStyleItem(item1)
                .addStyleItem(new TextStyleItem(" : " + content))
                .show(tv);
    }
}
