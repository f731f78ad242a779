/*
 * Binds a JSON array of comments to list rows and leaves the delete, report and edit dialogs to a
 * subclass. getView reuses rows through a ViewHolder stored in the view tag and fills in the
 * avatar, name, relative time, floor and content. It also wires click handlers that look up the
 * item by position in the current array. Each handler compares the row's author with the user_id
 * stored under userinfor to choose between deleting and reporting or editing. setData replaces the
 * array, while appendData and addTopData merge a page after or before it, and each of them calls
 * notifyDataSetChanged.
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
 * 笔记评论列表 Adapter
 */
public abstract class NoteCommentListAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    /**
     * Backing data for every row; getCount, getView and the click handlers all index into it, so
     * it must be non-null before the list is shown.
     */
    private JSONArray mJSONArray;
    private Context context;

    public NoteCommentListAdapter(Context context, JSONArray mJSONArray) {
        super();
        this.context = context;
        //实例化LayoutInflater
        mInflater = LayoutInflater.from(context);
        this.mJSONArray = mJSONArray;
    }


    //设置数据源方法
    public void setData(JSONArray mJSONArray) {
        this.mJSONArray = mJSONArray;
        notifyDataSetChanged();
    }


    //返回数据源
    public JSONArray getData() {
        return mJSONArray;

    }

    //在数据后追加数据的方法
    public void appendData(JSONArray jsonArray) {
        try {
            // Existing rows come first and the new page follows; if joining throws, the old array
            // is kept but the list is still refreshed.
            mJSONArray = CommonUtils.joinJSONArray(mJSONArray, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * 在数据前追加一部分数据
     */

    public void addTopData(JSONArray jsonArray) {
        try {
            // The arguments are in the reverse order from appendData, so the new rows are placed
            // ahead of the existing ones.
            mJSONArray = CommonUtils.joinJSONArray(jsonArray, mJSONArray);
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
    public Object getItem(int i) {
        //返回位置i的对象
        Object obj = null;
        try {
            // Returns null when the index is out of range or reading fails, because the exception
            // is only logged.
            obj = mJSONArray.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public long getItemId(int i) {

        // The id is just the position, so it shifts whenever addTopData inserts rows at the top.
        return i;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        final ViewHolder holder;
        //如果缓存convertView为空，则需要创建View
        if (convertView == null) {
            holder = new ViewHolder();
            //根据布局note_details_comment_listitem.xml文件生成convertView
            convertView = mInflater.inflate(R.layout.note_details_comment_listitem, null);


            holder.mIvCommentIcon = (XCRoundRectImageView) convertView.findViewById(R.id.IvCommentIcon);
            holder.mTvCommentName = (TextView) convertView.findViewById(R.id.TvCommentName);
            holder.mTvCommentTime = (TextView) convertView.findViewById(R.id.TvCommentTime);
            holder.mTvCommentContent = (TextView) convertView.findViewById(R.id.TvCommentContent);
            holder.mTvFloor = (TextView) convertView.findViewById(R.id.TvFloor);
            holder.mIvReport = (ImageView) convertView.findViewById(R.id.IvReport);
            holder.mLayParent = (LinearLayout) convertView.findViewById(R.id.LayParent);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            CommonUtils.showICon(mJSONArray.getJSONObject(position).getString("avatar_url"), holder.mIvCommentIcon);
            holder.mTvCommentName.setText(mJSONArray.getJSONObject(position).getString("user_alias"));
            holder.mTvCommentTime.setText(CommonUtils.timeToBeforeStr(mJSONArray.getJSONObject(position).getLong("create_time")));
            // Example: a floor_count of 3 produces 第3楼.
            holder.mTvFloor.setText("第" + mJSONArray.getJSONObject(position).getString("floor_count") + "楼");
            // A reply_comment_id of "0" marks a top-level comment, which is shown as plain text.
            // Any other value renders the reply form with the target's alias and id.
            if (mJSONArray.getJSONObject(position).getString("reply_comment_id").equals("0")) {
                setText(holder.mTvCommentContent, mJSONArray.getJSONObject(position).getString("content"));
            } else {
                setText1(holder.mTvCommentContent, mJSONArray.getJSONObject(position).getString("reply_to_user_alias"),
                        mJSONArray.getJSONObject(position).getString("reply_to_user_id"),
                        mJSONArray.getJSONObject(position).getString("content"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        //注意这个要放在外面
        holder.mIvReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The comment author gets the delete dialog, and anyone else gets the report
                    // dialog with type POST_COMMENT and the comment id.
                    if (mJSONArray.getJSONObject(position).getString("user_id").equals(SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id"))) {
//                        是自己
                        showDeleteDialog(mJSONArray.getJSONObject(position).getString("id"), position);
                    } else {
                        showReportDialog("POST_COMMENT", mJSONArray.getJSONObject(position).getString("id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
//        点击头像
        holder.mIvCommentIcon.setOnClickListener(new View.OnClickListener() {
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
        holder.mTvCommentName.setOnClickListener(new View.OnClickListener() {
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


//        点击文本编辑
        holder.mLayParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Tapping the row body sends the author to the delete dialog, and other users
                    // to the edit dialog, which gets the author's alias and the comment id.
                    if (mJSONArray.getJSONObject(position).getString("user_id").equals(SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id"))) {
//                        是自己

                        showDeleteDialog(mJSONArray.getJSONObject(position).getString("id"), position);
                    } else {
//                       不是自己
                        showEditDialog(mJSONArray.getJSONObject(position).getString("user_alias"), mJSONArray.getJSONObject(position).getString("id"));


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        return convertView;

    }


    /**
     * Caches one row's child views; it is created once per inflated row and kept in that row's
     * tag.
     */
    static class ViewHolder {
        public XCRoundRectImageView mIvCommentIcon;
        public TextView mTvCommentName;
        public TextView mTvCommentTime;
        public TextView mTvCommentContent;
        public TextView mTvFloor;
        public ImageView mIvReport;
        public LinearLayout mLayParent;
    }

    /**
     * Implemented by the host to confirm deletion of commentId; position is the row index in the
     * current array.
     */
    public abstract void showDeleteDialog(String commentId, int position);

    private void setText(TextView textView, String content) {

        TextStyleItem textStyleItem3 = new TextStyleItem(content);
        StyleBuilder styleBuilder = new StyleBuilder();
        styleBuilder.addStyleItem(textStyleItem3);
        styleBuilder.show(textView);
    }

    /**
     * Builds the reply line from three styled segments: the prefix, the target name in colorblue,
     * and the content after a colon. Only the name segment is clickable, and it opens the profile
     * for id.
     */
    private void setText1(TextView textView, String name, final String id, String content) {

        TextStyleItem textStyleItem1 = new TextStyleItem("回复 ");
        TextStyleItem textStyleItem2 = new TextStyleItem(name).setTextColor(context.getResources().getColor(R.color.colorblue)).setClickListener(new TextStyleItem.OnClickListener() {
            @Override
            public void onClick(String s) {
                Intent intent = new Intent(context, PersonHomeActivity.class);
                intent.putExtra("id", id);
                context.startActivity(intent);
            }
        });
        TextStyleItem textStyleItem3 = new TextStyleItem(" : " + content);
        StyleBuilder styleBuilder = new StyleBuilder();
        styleBuilder.addStyleItem(textStyleItem1);
        styleBuilder.addStyleItem(textStyleItem2);
        styleBuilder.addStyleItem(textStyleItem3);
        styleBuilder.show(textView);
    }


    /**
     * Receives a type tag and the id of the item being reported; within this adapter the only
     * caller passes POST_COMMENT.
     */
    public abstract void showReportDialog(String type, String reportId);

    /**
     * Called for rows written by someone other than the stored user, with that author's alias and
     * the comment id.
     */
    public abstract void showEditDialog(String userName, String reportId);
}
