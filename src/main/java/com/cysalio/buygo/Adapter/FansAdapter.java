/*
 * Lists a user's fans from a JSON array and lets the logged-in user follow or unfollow each of
 * them. getView shows either a placeholder image when the array is empty or the fan's avatar,
 * alias, motto and a follow button whose label comes from the is_follow and is_fans flags. Tapping
 * the button asks for confirmation and then calls cancelAttention, or calls attention directly.
 * Both post a request and, on success, flip is_follow in the shared array, refresh the list and
 * send a "freshenattention" broadcast. Tapping the row opens the fan's home page.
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

public class FansAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;

    Context context;
    /**
     * Shared by getView and the network callbacks, which write is_follow back into it after a
     * request succeeds.
     */
    JSONArray mJSONArray;

    public FansAdapter(Context context, JSONArray jsonArray) {
        this.mJSONArray=jsonArray;
        this.context= context;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(JSONArray jsonArray) {
        this.mJSONArray= jsonArray;
        notifyDataSetChanged();
    }

    public JSONArray getData(){
        return mJSONArray;
    }

    /**
     * Joins the next page onto the current array; a failed join keeps the old array but still
     * notifies.
     */
    public void appendData(JSONArray jsonArray){
        try {
            mJSONArray=CommonUtils.joinJSONArray(mJSONArray, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // one row for the empty placeholder when there is no data
        return mJSONArray.length()==0?1:mJSONArray.length();
    }

    /**
     * With no data the count is still 1, and asking for position 0 of the empty array throws
     * JSONException, which is logged so null is returned.
     */
    @Override
    public Object getItem(int position) {
        Object object=null;
        try {
            object= mJSONArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  object;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Views are recycled through the holder in the tag; the placeholder and the data section
        // live in the same inflated layout and are switched by visibility.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_attention, null);
            holder.mXIvIcon = (XCRoundRectImageView) convertView.findViewById(R.id.XIvIcon);
            holder.mTvName = (TextView) convertView.findViewById(R.id.TvName);
            holder.mTvSign = (TextView) convertView.findViewById(R.id.TvSign);
            holder.mTvAttention = (TextView) convertView.findViewById(R.id.TvAttention);
            holder.mARlay1= (AutoRelativeLayout) convertView.findViewById(R.id.ARlay1);
            holder.mALlay2= (AutoLinearLayout) convertView.findViewById(R.id.ALlay2);
            holder.mIvEmpty= (ImageView) convertView.findViewById(R.id.IvEmpty);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Empty array: hide the data section and show the no-fans image instead; the single row
        // counted by getCount lands here.
        if(mJSONArray.length()==0){
            holder.mARlay1.setVisibility(View.GONE);
            holder.mIvEmpty.setImageResource(R.mipmap.yao_no_fans);
            holder.mALlay2.setVisibility(View.VISIBLE);
        }else {
            // Both visibilities are reset on each bind because a recycled view may have been the
            // placeholder.
            holder.mARlay1.setVisibility(View.VISIBLE);
            holder.mALlay2.setVisibility(View.GONE);

            try {
                CommonUtils.showICon(mJSONArray.getJSONObject(position).getString("avatar_url"), holder.mXIvIcon);
                holder.mTvName.setText(mJSONArray.getJSONObject(position).getString("alias"));
                holder.mTvSign.setText(mJSONArray.getJSONObject(position).getString("motto"));

                // The follow button is hidden when the listed fan is the logged-in user, whose id
                // is read from the object saved under "userinfor".
                if(mJSONArray.getJSONObject(position).getString("fans_user_id").equals(SharedPreferencesKit.getJsonObject(context,"userinfor").getString("user_id"))){
                    holder.mTvAttention.setVisibility(View.GONE);
                }else{
                    holder.mTvAttention.setVisibility(View.VISIBLE);
                }
                // Label rules: following and followed back gives the mutual label, following only
                // gives the unfollow label, not following gives the follow label. Example:
                // is_follow false with is_fans true shows the follow label; after a successful
                // follow, is_follow becomes true and the same row shows the mutual label.
                if(mJSONArray.getJSONObject(position).getBoolean("is_follow")){
                    if(mJSONArray.getJSONObject(position).getBoolean("is_fans")){
                        holder.mTvAttention.setText("互相关注");
                    }else{
                        holder.mTvAttention.setText("取消关注");
                    }
                }else{
                    holder.mTvAttention.setText("+关注");
                }

                // The flag is read again at tap time, so the action matches the current state even
                // after a callback has changed it; an exception here makes the tap do nothing.
                holder.mTvAttention.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(mJSONArray.getJSONObject(position).getBoolean("is_follow")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("确认取消关注吗？");
                                builder.setTitle("提示");
                                // Unfollowing proceeds only after the user confirms; the negative
                                // button just closes the dialog.
                                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        cancelAttention(position);
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                            }else{
                                attention(position);
                            }
                        } catch (JSONException e) {
                        }
                    }
                });

                // Row taps open the fan's home page with fans_user_id as the id extra.
                holder.mARlay1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PersonHomeActivity.class);
                        try {
                            intent.putExtra("id",mJSONArray.getJSONObject(position).getString("fans_user_id"));
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }catch (JSONException e){
                // A missing key stops the binding at that point and is only logged, so later
                // fields keep the recycled row's values.
                e.printStackTrace();
            }
        }
        return convertView;
    }

    static class ViewHolder {
        public XCRoundRectImageView mXIvIcon;
        public TextView mTvName;
        public TextView mTvSign;
        public TextView mTvAttention;
        public AutoRelativeLayout mARlay1;
        public AutoLinearLayout mALlay2;
        public ImageView mIvEmpty;
    }

    /**
     * Follows the fan at position on behalf of the logged-in user. The user id starts empty, so a
     * failed read of "userinfor" falls through to the login screen and no request is sent.
     */
    private void attention(final int position) {
        ApiParam param=ApiParam.create();
        param.addParam("service","User.Follow");
        String userId="";
        try {
            userId= SharedPreferencesKit.getJsonObject(context,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(TextUtils.isEmpty(userId)){
            Intent intent= new Intent(context, LoginUpActivity.class);
            context.startActivity(intent);
            return;
        }

        // The request names the logged-in user and the fan to follow; if the row lacks
        // fans_user_id, the error is logged and the request goes out without idolUserId.
        param.addParam("userId",userId);
        try {
            param.addParam("idolUserId",mJSONArray.getJSONObject(position).getString("fans_user_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The failure handler is empty, so the row keeps its old state and nothing is shown.
        Api.post("",param,new ApiCallback(context) {
            @Override
            public void handleFailure(Exception e, String errorEnvelope) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                // Code 0 means success: the flag is updated in place and the list redrawn without
                // reloading. The position is the index captured when the request was made, applied
                // to whatever array the adapter holds when the response arrives.
                if(result.getCode()==0){
                    try {
                        mJSONArray.getJSONObject(position).put("is_follow",true);
                        notifyDataSetChanged();

                        // Notifies receivers registered for the "freshenattention" action that a
                        // follow state changed.
                        Intent intent= new Intent("freshenattention");
                        context.sendBroadcast(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    // Any non-zero code shows the server's message as a short toast.
                    ToastKit.showShort(context,result.getMsg());
                }
            }
        },context);
    }

    /**
     * Same flow as attention but for the unfollow service: the same login check and parameters,
     * and on success is_follow is set to false.
     */
    private void cancelAttention(final int position) {
        ApiParam param=ApiParam.create();
        param.addParam("service","User.UnFollow");
        String userId="";
        try {
            userId= SharedPreferencesKit.getJsonObject(context,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(TextUtils.isEmpty(userId)){
            Intent intent= new Intent(context, LoginUpActivity.class);
            context.startActivity(intent);
            return;
        }

        param.addParam("userId",userId);
        try {
            // If this read throws, the exception is swallowed without logging and the request is
            // still posted without idolUserId.
            param.addParam("idolUserId",mJSONArray.getJSONObject(position).getString("fans_user_id"));
        } catch (JSONException e) {
        }

        Api.post("",param,new ApiCallback(context) {
            @Override
            public void handleFailure(Exception e, String errorEnvelope) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if(result.getCode()==0){
                    try {
                        mJSONArray.getJSONObject(position).put("is_follow",false);
                        notifyDataSetChanged();

                        Intent intent= new Intent("freshenattention");
                        context.sendBroadcast(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    ToastKit.showShort(context,result.getMsg());
                }
            }
        },context);
    }
}
