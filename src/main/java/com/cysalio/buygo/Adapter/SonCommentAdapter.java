/*
 * Shows the replies under one parent comment, cut to the first two rows until the list is opened,
 * with every row bound straight from a JSON object in mJSONArray. getView fills each row and wires
 * its taps. The avatar opens a person's home screen, and the like area sends a like or unlike
 * request and then updates that row's JSON. The reply button, the row and the reply text open
 * reply or action-sheet flows. Reply and delete are not done here but broadcast with
 * parentPosition and the row position so a receiver can act, while a report goes straight to the
 * API after a confirmation dialog.
 */
package com.cysalio.buygo.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.cysalio.buygo.view.ActionSheetDialog;
import com.cysalio.buygo.view.XCRoundRectImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import textstyleplus.StyleBuilder;
import textstyleplus.TextStyleItem;

public class SonCommentAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private JSONArray mJSONArray;
    private Context context;
    /**
     * Index of the parent comment in the enclosing list, sent as the "parent" extra in every reply
     * and delete broadcast.
     */
    private int parentPosition;
    /**
     * Read by getCount to decide between two rows and all rows; setOpen only stores it, so the
     * list must be redrawn (for example through setData or notifyDataSetChanged) before the new
     * count shows.
     */
    private Boolean open = false;

    public SonCommentAdapter(Context context,JSONArray mJSONArray ,int parentPosition) {
        this.mJSONArray = mJSONArray;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.parentPosition = parentPosition;
    }

    public void setOpen(Boolean open) {
        this.open = open;

    }

    /**
     * Replaces the whole array, so positions carried by later taps and broadcasts refer to the new
     * contents.
     */
    public void setData(JSONArray mJSONArray) {
        this.mJSONArray = mJSONArray;
        this.notifyDataSetChanged();
    }


    public void appendData(JSONArray jsonArray) {
        try {
            // If joining fails the old array is kept, and the list is still told to redraw.
            mJSONArray = CommonUtils.joinJSONArray(mJSONArray, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {

        // With 5 replies it returns 2 while closed and 5 once open; with 1 reply it returns 1, and
        // an empty array gives 0.
        int count = 2;
        if (mJSONArray.length() > 2) {

            if (open) {
                count = mJSONArray.length();

            } else {
                count = 2;
            }

        } else {
            count = mJSONArray.length();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object mObject = null;
        try {
            // An index outside the array ends in the catch, so the method returns null instead of
            // throwing.
            mObject = mJSONArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mObject;
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id, so ids move whenever rows are inserted or removed.
        return position;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated once and cached in a ViewHolder on the tag; recycled rows reuse those
        // references.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_son_comment, null);

            holder.mRlayRoot = (RelativeLayout) convertView.findViewById(R.id.RlayRoot);
            holder.mTvPersonName = (TextView) convertView.findViewById(R.id.TvPersonName);
            holder.mTvContent = (TextView) convertView.findViewById(R.id.TvContent);
            holder.mTvReply = (TextView) convertView.findViewById(R.id.TvReply);
            holder.mTvTime = (TextView) convertView.findViewById(R.id.TvTime);
            holder.mTvNiceCount = (TextView) convertView.findViewById(R.id.TvNiceCount);
            holder.mXcIcon = (XCRoundRectImageView) convertView.findViewById(R.id.XcIcon);
            holder.mIvNice = (ImageView) convertView.findViewById(R.id.IvNice);
            holder.mLayNice = (LinearLayout) convertView.findViewById(R.id.LayNice);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        // One missing or mistyped key jumps to the catch and skips every later field and listener
        // for this row, so a recycled view can keep the previous row's values there.
        try {
            holder.mTvPersonName.setText(mJSONArray.getJSONObject(position).getString("user_alias"));
            CommonUtils.showICon(mJSONArray.getJSONObject(position).getString("avatar_url"), holder.mXcIcon);
            // A reply_to_user_id of 0 marks a plain comment; any other value shows a coloured
            // "回复了<alias> : " prefix before the content.
            if (mJSONArray.getJSONObject(position).getInt("reply_to_user_id") == 0) {

                holder.mTvContent.setText(mJSONArray.getJSONObject(position).getString("content"));
            } else {
                TextStyleItem replyStyle = new TextStyleItem("回复了" + mJSONArray.getJSONObject(position).getString("reply_to_user_alias") + " : ").setTextColor(context.getResources().getColor(R.color.colortexta)).setClickListener(new TextStyleItem.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {

                    }
                });
                // Only the content item calls replyPop, so tapping the prefix does not open the
                // action sheet.
                new StyleBuilder()
                        .addStyleItem(replyStyle)
                        .addStyleItem(
                                new TextStyleItem(mJSONArray.getJSONObject(position).getString("content")).setClickListener(new TextStyleItem.OnClickListener() {
                                    @Override
                                    public void onClick(String clickedText) {
                                        replyPop(position);
                                    }
                                })
                        )
                        .show(holder.mTvContent);
            }
            // The reply button is hidden on the current user's own replies, matched by user_id as
            // a string.
            if (CommonUtils.getUserId(context).equals(mJSONArray.getJSONObject(position).getString("user_id"))) {
                holder.mTvReply.setVisibility(View.GONE);
            } else {
                holder.mTvReply.setVisibility(View.VISIBLE);
            }
            // create_time is read as a long and turned into a relative time string by CommonUtils.
            holder.mTvTime.setText(CommonUtils.timeToBeforeStr((mJSONArray.getJSONObject(position).getLong("create_time"))));
            holder.mTvNiceCount.setText(mJSONArray.getJSONObject(position).getString("like_count"));
            if (mJSONArray.getJSONObject(position).getBoolean("is_like")) {
                holder.mIvNice.setImageResource(R.mipmap.yao_like_red);
            } else {
                holder.mIvNice.setImageResource(R.mipmap.yao_like_gray);
            }


            // Listeners are set again on every bind because the holder's views are reused for
            // other positions; each one reads mJSONArray when tapped, not when bound.
            holder.mXcIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mIntent = new Intent(context, PersonHomeActivity.class);
                    try {
                        mIntent.putExtra("id", mJSONArray.getJSONObject(position).getString("user_id"));
                        context.startActivity(mIntent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.mLayNice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The stored is_like flag decides whether the tap sends a like or an
                        // unlike request.
                        if (mJSONArray.getJSONObject(position).getBoolean("is_like")) {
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
                    reply(position);
                }
            });

            holder.mRlayRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    replyPop(position);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }


    /**
     * For the user's own reply the sheet offers only delete; for anyone else it lists the reply's
     * text, then reply and report.
     */
    private void replyPop(final int position) {
        try {
            // The owner check uses the user_id from the "userinfor" preferences object, and if
            // either id cannot be read the catch runs and no sheet opens.
            if (SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id").equals(mJSONArray.getJSONObject(position).getString("user_id"))) {
                ActionSheetDialog mActionSheetDialog = new ActionSheetDialog(context).builder().setCancelable(false).setCanceledOnTouchOutside(true)
                        .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                deleteComment(position);
                            }
                        }).addOK();

                mActionSheetDialog.show();
            } else {

                ActionSheetDialog mActionSheetDialog = new ActionSheetDialog(context).builder().setCancelable(false).setCanceledOnTouchOutside(true)
                        .addSheetItem(mJSONArray.getJSONObject(position).getString("user_alias") + ":" + mJSONArray.getJSONObject(position).getString("content"), ActionSheetDialog.SheetItemColor.Text, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {


                            }

                        }).addSheetItem("回复", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                reply(position);
                            }
                        }).addSheetItem("举报", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                sureReport(position);
                            }
                        }).addOK();


                mActionSheetDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a "reply" broadcast instead of posting the reply itself, carrying the reply id, its
     * parent comment id, both list positions and the author's alias for the receiver to use.
     */
    private void reply(int position) {
        Intent mIntent = new Intent("reply");
        try {
            mIntent.putExtra("replyComId", mJSONArray.getJSONObject(position).getString("id"));
            mIntent.putExtra("parentComId", mJSONArray.getJSONObject(position).getString("parent_comment_id"));
            mIntent.putExtra("parent", parentPosition);
            mIntent.putExtra("son", position);
            mIntent.putExtra("name", mJSONArray.getJSONObject(position).getString("user_alias"));
            context.sendBroadcast(mIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports need confirmation; only the positive button goes on to subReport.
     */
    private void sureReport(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("确认举报吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                subReport(position);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Posts Report.Add with type REQ_COMMENT, an empty reason and the reply id as mixId; if the
     * user or reply id cannot be read it returns without sending.
     */
    private void subReport(int position) {
        ApiParam params = ApiParam.create();
        try {
            String userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");


            params.addParam("service", "Report.Add");
            params.addParam("userId", userId);
            params.addParam("type", "REQ_COMMENT");
            params.addParam("reason", "");
            params.addParam("mixId", mJSONArray.getJSONObject(position).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Api.post("", params, new ApiCallback(context) {
            @Override
            public void handleFailure(Exception e, String errorMsg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                // The server's message is toasted whatever result code came back.
                ToastKit.showToast(context, result.getMsg());
            }
        },context);
    }

    /**
     * Deletion is only broadcast as "delete" with the reply id and both positions; the receiver
     * must remove the row and refresh.
     */
    private void deleteComment(int position) {
        Intent mIntent = new Intent("delete");
        try {
            mIntent.putExtra("deleteId", mJSONArray.getJSONObject(position).getString("id"));
            mIntent.putExtra("parent", parentPosition);
            mIntent.putExtra("son", position);
            context.sendBroadcast(mIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts Req_Comment.Like for the reply at this position; an unreadable user id is sent as "",
     * but an unreadable reply returns before any request.
     */
    private void like(final int postion) {
        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "Req_Comment.Like");
        try {
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        // The JSONObject taken from the array is captured for the callback, so the later edits
        // change that row's data directly.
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
            public void handleFailure(Exception e, String errorMsg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                // Code 0 counts as success; a like_count of 3 becomes 4 with is_like true, then
                // the list redraws, and any other code shows the server message.
                if (result.getCode() == 0) {
                    int likeCount = 0;
                    try {
                        likeCount = comment.getInt("like_count") + 1;
                        comment.put("is_like", true);
                        comment.put("like_count", likeCount);
                        notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(context, result.getMsg());
                }
            }
        },context);
    }

    /**
     * Same steps as like, but it sends Req_Comment.Unlike and lowers the stored count.
     */
    private void disLike(final int postion) {
        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "Req_Comment.Unlike");
        try {
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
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
            public void handleFailure(Exception e, String errorMsg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    int likeCount = 0;
                    try {
                        // On success a like_count of 4 becomes 3 and is_like turns false before
                        // the list redraws.
                        likeCount = comment.getInt("like_count") - 1;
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
        },context);
    }

    /**
     * Holds the row's child views so getView looks each one up only once per inflated row.
     */
    static class ViewHolder {
        public XCRoundRectImageView mXcIcon;
        public TextView mTvPersonName;
        public TextView mTvContent;
        public TextView mTvReply;
        public LinearLayout mLayNice;
        public TextView mTvTime;
        public TextView mTvNiceCount;
        public ImageView mIvNice;
        public RelativeLayout mRlayRoot;

    }

}
