/*
 * Binds a JSONArray of post objects to rows inflated from listitem_note. Each row is drawn as one
 * of three kinds: an admin card (thumbnail, title, excerpt), a user post (avatar, name, date, tag
 * label, content and an image layout picked by image count), or a single placeholder row when the
 * array is empty. Click handlers capture the row position and read mJSONArray again when tapped.
 * The like, unlike and comment actions post to Api; on success they write the returned values into
 * that row's JSON object and call notifyDataSetChanged, so the next getView pass redraws the row.
 * The host subclass supplies startActivity, which row navigation uses, and the host window, whose
 * alpha the comment-delete popup dims.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.activity.NoteDetailsActivity;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.beans.ShareBean;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.OSSUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.utils.UmengShareUtils;
import com.cysalio.buygo.view.AKGridView;
import com.umeng.socialize.media.UMImage;
import com.zhy.autolayout.AutoLinearLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import textstyleplus.StyleBuilder;
import textstyleplus.TextStyleItem;

/**
 * Abstract so the host can decide how to launch screens: the avatar, row, login-redirect and share
 * paths call startActivity, while the name spans built by setText1 and setText2 call
 * context.startActivity directly.
 */
public abstract class NoteListAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    /**
     * Backing list of post objects. setData replaces it, appendData extends it, and the like,
     * dislike and send callbacks change its objects in place. It must not be null, because
     * getCount calls length() on it.
     */
    private JSONArray mJSONArray;
    private Context context;
    /**
     * Holds the popup built by showPopwindowMomentDelete so the outside-view and cancel handlers
     * can dismiss it; each show replaces the previous reference.
     */
    private PopupWindow popupWindow;
    /**
     * Host window whose attributes backgroundAlpha changes to dim the whole screen while the popup
     * is open.
     */
    private Window window;
    /**
     * Implemented by the host to launch the profile, details and login screens opened from row
     * clicks.
     */
    public abstract void startActivity(Intent intent);
    /**
     * Caches the input method manager once, so the comment-send and row-touch handlers can hide
     * the soft keyboard without looking the service up on every event.
     */
    public NoteListAdapter(Context context,JSONArray mJSONArray,Window window) {
        this.context = context;
        this.mJSONArray = mJSONArray;
        mInflater = LayoutInflater.from(context);
        this.window = window;
        imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    /**
     * Used only to hide the keyboard, by passing the comment field's window token.
     */
    InputMethodManager imm;
    /**
     * Swaps the whole array reference; listeners already attached read the field when tapped, so a
     * tap after the swap resolves its position against the new data.
     */
    public void setData(JSONArray data) {
        this.mJSONArray = data;
        notifyDataSetChanged();
    }

    public JSONArray getData() {
        return mJSONArray;
    }
    /**
     * If CommonUtils.joinJSONArray throws, the old array is kept unchanged, but
     * notifyDataSetChanged still runs and the list redraws from the current data.
     */
    public void appendData(JSONArray data){
        try {
            this.mJSONArray = CommonUtils.joinJSONArray(this.mJSONArray,data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty array still reports one row, so getView can show the placeholder layout: length
        // 0 gives 1 row, length 5 gives 5 rows.
        return mJSONArray.length()==0?1:mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        Object o = null;
        try {
            o = mJSONArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; rows have no stable id across setData or appendData.
        return position;
    }

    /**
     * A single value shared by the whole adapter and passed to send as the reply comment id for
     * whichever row's send button is tapped.
     */
    String moments_comment_id;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Standard holder pattern: the findViewById lookups run only when a new view is inflated,
        // and the holder is stored as the view's tag so recycled views skip them.
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the item layout's own root layout params are not
            // applied against the ListView.
            convertView = mInflater.inflate(R.layout.listitem_note, null);
            holder.mLlayLike=(LinearLayout)convertView.findViewById(R.id.LlayLike);
            holder.mLlayComment = (LinearLayout)convertView.findViewById(R.id.LlayComment);
            holder.mLlayShare = (LinearLayout)convertView.findViewById(R.id.LlayShare);
            holder.mLlaySend=(LinearLayout)convertView.findViewById(R.id.LlaySend);
            holder.mIvicon = (ImageView)convertView.findViewById(R.id.IvItemIcon);
            holder.mIvPhoto = (ImageView)convertView.findViewById(R.id.IvItemPhoto);
            holder.mIvSystem = (ImageView)convertView.findViewById(R.id.IvSystem);
            holder.mRlayPersonal = (RelativeLayout)convertView.findViewById(R.id.RlayPersonal);
            holder.mAKGvFour =(AKGridView) convertView.findViewById(R.id.AKGvFour);
            holder.mAKGvMore =(AKGridView) convertView.findViewById(R.id.AKGvMore);
            holder.mIvLike=(ImageView) convertView.findViewById(R.id.IvItemLike);
            holder.mAlayDo = (AutoLinearLayout)convertView.findViewById(R.id.AlayDo);
            holder.mIvComment = (ImageView)convertView.findViewById(R.id.IvItemComment);
            holder.mTvName = (TextView)convertView.findViewById(R.id.TvItemName);
            holder.mTvTime = (TextView)convertView.findViewById(R.id.TvItemTime);
            holder.mTvLikeNumber =(TextView) convertView.findViewById(R.id.TvItemLikenumber);
            holder.mTvCommentNumber =(TextView) convertView.findViewById(R.id.TvItemCommentnumber);
            holder.mTvContent =(TextView) convertView.findViewById(R.id.TvContent);
            holder.mLayParent =(AutoLinearLayout) convertView.findViewById(R.id.LayParent);
            holder.mEtCommentContent =(EditText) convertView.findViewById(R.id.EtCommentContent);
            holder.mVe =convertView.findViewById(R.id.Ve);
            holder.mTvNoteType = (TextView)convertView.findViewById(R.id.TvNoteType);
            holder.mTvTitle=(TextView)convertView.findViewById(R.id.TvTitle);
            holder.mTvCommentSend = (TextView)convertView.findViewById(R.id.TvCommentSend);
            holder.mLlay1 = (AutoLinearLayout)convertView.findViewById(R.id.Llay1);
            holder.mLlay2 = (AutoLinearLayout)convertView.findViewById(R.id.Llay2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Any missing key throws JSONException, which stops binding this row partway through;
        // views not yet set keep whatever state the recycled view last had.
        try {
            // Empty data: mLlay2 (the placeholder area) is shown in place of the post body mLlay1,
            // matching the single row reported by getCount.
            if(mJSONArray.length()==0){
                holder.mLlay1.setVisibility(View.GONE);
                holder.mLlay2.setVisibility(View.VISIBLE);
            }else{
                holder.mLlay1.setVisibility(View.VISIBLE);
                holder.mLlay2.setVisibility(View.GONE);
                // The comment send bar is collapsed on every bind, so a recycled view never opens
                // with another row's input bar visible.
                holder.mLlaySend.setVisibility(View.GONE);
                holder.mTvTitle.setText(mJSONArray.getJSONObject(position).getString("post_title"));
                // An author_type of "ADMIN" marks an admin card: only the thumbnail, title and
                // excerpt are shown, and the personal header, action bar, images and tag label are
                // hidden.
                if(mJSONArray.getJSONObject(position).getString("author_type").equals("ADMIN")){
                    holder.mIvSystem.setVisibility(View.VISIBLE);
                    CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getString("thumb"),holder.mIvSystem);
                    // An empty excerpt hides the content view instead of leaving an empty gap.
                    if(TextUtils.isEmpty(mJSONArray.getJSONObject(position).getString("post_excerpt"))){
                        holder.mTvContent.setVisibility(View.GONE);
                    }else{
                        holder.mTvContent.setVisibility(View.VISIBLE);
                        // The excerpt goes through setText3, so text longer than 65 characters is
                        // cut and ends with an ellipsis.
                        setText3(holder.mTvContent,mJSONArray.getJSONObject(position).getString("post_excerpt"));
                    }
                    holder.mRlayPersonal.setVisibility(View.GONE);
                    holder.mAlayDo.setVisibility(View.GONE);
                    holder.mVe.setVisibility(View.VISIBLE);
                    holder.mIvPhoto.setVisibility(View.GONE);
                    holder.mAKGvFour.setVisibility(View.GONE);
                    holder.mAKGvMore.setVisibility(View.GONE);
                    holder.mTvNoteType.setVisibility(View.GONE);
                }else{
                    // User post: the personal header, action bar and tag label are shown, and the
                    // admin-only thumbnail and mVe view are hidden.
                    holder.mIvSystem.setVisibility(View.GONE);
                    holder.mRlayPersonal.setVisibility(View.VISIBLE);
                    holder.mAlayDo.setVisibility(View.VISIBLE);
                    holder.mTvNoteType.setVisibility(View.VISIBLE);
                    holder.mVe.setVisibility(View.GONE);
                    // The tag values LIFE, JOB and INTEREST each set their own label text and
                    // background drawable.
                    if(mJSONArray.getJSONObject(position).getString("tag").equals("LIFE")){
                        holder.mTvNoteType.setText("生活");
                        holder.mTvNoteType.setBackgroundResource(R.drawable.note_type_life);
                    }else if(mJSONArray.getJSONObject(position).getString("tag").equals("JOB")){
                        holder.mTvNoteType.setText("工作");
                        holder.mTvNoteType.setBackgroundResource(R.drawable.note_type_work);
                    }else if(mJSONArray.getJSONObject(position).getString("tag").equals("INTEREST")){
                        holder.mTvNoteType.setText("趣闻");
                        holder.mTvNoteType.setBackgroundResource(R.drawable.note_type_news);
                    }
                    if(TextUtils.isEmpty(mJSONArray.getJSONObject(position).getString("content"))){
                        holder.mTvContent.setVisibility(View.GONE);
                    }else{
                        holder.mTvContent.setVisibility(View.VISIBLE);
                        // The same 65-character limit as the admin excerpt applies to user post
                        // content.
                        setText3(holder.mTvContent,mJSONArray.getJSONObject(position).getString("content"));
                    }


                    CommonUtils.showICon(mJSONArray.getJSONObject(position).getString("avatar_url"),holder.mIvicon);
                    holder.mTvName.setText(mJSONArray.getJSONObject(position).getString("user_alias"));
                    // post_date is formatted by CommonUtils.getDateToString before it is shown.
                    holder.mTvTime.setText(CommonUtils.getDateToString(mJSONArray.getJSONObject(position).getString("post_date")));
                    // The image count picks the layout: 0 hides all image views, 1 uses the single
                    // ImageView, 2 or 4 use mAKGvFour, and any other count (3, 5 and up) uses
                    // mAKGvMore.
                    JSONArray arrayUrl = mJSONArray.getJSONObject(position).getJSONArray("image_urls");

                    if(arrayUrl.length()==0){ //無圖
                        holder.mIvPhoto.setVisibility(View.GONE);
                        holder.mAKGvFour.setVisibility(View.GONE);
                        holder.mAKGvMore.setVisibility(View.GONE);
                    }else if(arrayUrl.length()==1){ //一張圖
                        holder.mIvPhoto.setVisibility(View.VISIBLE);
                        holder.mAKGvFour.setVisibility(View.GONE);
                        holder.mAKGvMore.setVisibility(View.GONE);
                        String url = arrayUrl.get(0).toString();
                        // The single thumbnail loads the URL with the OSSUtils.ossCut(300,300)
                        // suffix appended, while the list passed to the viewer keeps the plain
                        // URL, so the full image opens on tap.
                        CommonUtils.showBigPhoto(url+ OSSUtils.ossCut(300,300),holder.mIvPhoto);
                        // A fresh final list is built on each bind, so the click listener captures
                        // this row's URLs and not those of a recycled row.
                        final ArrayList<String> list = new ArrayList<String>();
                        list.add(url);
                        holder.mIvPhoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonUtils.showBigImageView(context, list, 0);
                            }
                        });

                    }else if(arrayUrl.length()==4||arrayUrl.length()==2){ //大於一張圖
                        holder.mIvPhoto.setVisibility(View.GONE);
                        holder.mAKGvFour.setVisibility(View.VISIBLE);
                        holder.mAKGvMore.setVisibility(View.GONE);
                        // Both grids use ImageBuyerGridAdapter with the same size argument of 200;
                        // the layout's two grid views decide how 2 or 4 images are arranged
                        // compared with other counts.
                        holder.mAKGvFour.setAdapter(new ImageBuyerGridAdapter(context, arrayUrl, 200));
                        final ArrayList<String> list = new ArrayList<String>();
                        for (int i = 0; i < arrayUrl.length(); i++) {
                            list.add(arrayUrl.get(i).toString());
                        }
                        holder.mAKGvFour.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                CommonUtils.showBigImageView(context, list, position);
                            }
                        });

                    }else{
                        holder.mIvPhoto.setVisibility(View.GONE);
                        holder.mAKGvFour.setVisibility(View.GONE);
                        holder.mAKGvMore.setVisibility(View.VISIBLE);
                        holder.mAKGvMore.setAdapter(new ImageBuyerGridAdapter(context, arrayUrl, 200));
                        final ArrayList<String> list = new ArrayList<String>();
                        for (int i = 0; i < arrayUrl.length(); i++) {
                            list.add(arrayUrl.get(i).toString());
                        }
                        holder.mAKGvMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                CommonUtils.showBigImageView(context, list, position);
                            }
                        });


                    }
                }
                // Set on every non-empty row, admin rows included; it opens PersonHomeActivity
                // with the post_author value as "id".
                holder.mIvicon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PersonHomeActivity.class);
                        try {
                            intent.putExtra("id",mJSONArray.getJSONObject(position).getString("post_author"));
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The like state is also stored as the like button's tag ("like" or "dislike").
                // The click handler reads that tag, not the JSON, to choose between unlike and
                // like.
                if (mJSONArray.getJSONObject(position).getBoolean("is_like")) {
                    holder.mIvLike.setImageResource(R.mipmap.yao_icon_love);
                    holder.mLlayLike.setTag("like");
                } else {
                    holder.mIvLike.setImageResource(R.mipmap.yao_icon_love_gray);
                    holder.mLlayLike.setTag("dislike");
                }
                // Both counts are passed through CommonUtils.max99 before display, so the text
                // shown can differ from the raw count.
                holder.mTvLikeNumber.setText(CommonUtils.max99(mJSONArray.getJSONObject(position).getString("post_like")));
                holder.mTvCommentNumber.setText(CommonUtils.max99(mJSONArray.getJSONObject(position).getString("comment_count")));



                // Final alias that the anonymous listeners below use to reach this row's views.
                final ViewHolder holder1 = holder;
                holder.mLlayLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user id comes from the stored "userinfor" JSON; if it is empty or
                        // the key is missing (caught JSONException), the user is sent to
                        // LoginUpActivity and no request is made.
                        String user_id = "";
                        try {
                            user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (TextUtils.isEmpty(user_id)) {
                            Intent intent = new Intent(context, LoginUpActivity.class);
                            startActivity(intent);
                        } else {
                            // A "like" tag sends an unlike, and anything else sends a like; the
                            // icon and tag change only after the server call succeeds and the row
                            // is redrawn.
                            if (holder1.mLlayLike.getTag().equals("like")) {
                                dislike(position);
                            } else {
                                like(position);
                            }
                        }
                    }
                });
                holder.mLlayShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Admin cards share their thumbnail, title and excerpt. User posts share
                        // their first image, or Const.LOGOURL when they have none, with the title
                        // and content.
                        ShareBean mShareBean = new ShareBean();
                        try {

                            String shareurl;
                            if(mJSONArray.getJSONObject(position).getString("author_type").equals("ADMIN")){
                                shareurl = mJSONArray.getJSONObject(position).getString("thumb");
                                mShareBean.setUmImage(new UMImage(context, shareurl));
                                mShareBean.setTitle(mJSONArray.getJSONObject(position).getString("post_title"));
                                mShareBean.setContent(mJSONArray.getJSONObject(position).getString("post_excerpt"));
                            }else{
                                JSONArray arrayUrl = mJSONArray.getJSONObject(position).getJSONArray("image_urls");
                                if (arrayUrl.length() == 0) {
                                    shareurl = Const.LOGOURL;
                                } else {
                                    shareurl = arrayUrl.get(0).toString();
                                }
                                mShareBean.setUmImage(new UMImage(context, shareurl));
                                mShareBean.setTitle(mJSONArray.getJSONObject(position).getString("post_title"));
                                mShareBean.setContent(mJSONArray.getJSONObject(position).getString("content"));
                            }

                            // The share link is a fixed page address with the post's "id" appended
                            // as the postId query value.
                            mShareBean.setUrl("http://m.notes-app.example/share/post_share.html?postId="+ mJSONArray.getJSONObject(position).getString("id"));
                            UmengShareUtils.defultShare(context, mShareBean);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

                // The keyboard is hidden and the send bar collapsed first. The text is then read
                // before the field is cleared, so the captured string is what send receives.
                holder.mTvCommentSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        imm.hideSoftInputFromWindow(holder1.mEtCommentContent.getWindowToken(), 0);
                        holder1.mLlaySend.setVisibility(View.GONE);
                        String s = holder1.mEtCommentContent.getText().toString();
                        holder1.mEtCommentContent.setText("");
                        send(position, s,moments_comment_id);
                    }
                });
                // Tapping anywhere on the row body opens NoteDetailsActivity with the post id and
                // the list position as extras.
                holder.mLayParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, NoteDetailsActivity.class);
                        try {
                            intent.putExtra("id", mJSONArray.getJSONObject(position).getString("id"));
                            intent.putExtra("position",position);
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Any touch on the row hides the keyboard and the send bar. Returning false leaves
                // the event unconsumed, so the click listener above still fires.
                holder.mLayParent.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view,MotionEvent motionEvent) {
                        imm.hideSoftInputFromWindow(holder1.mEtCommentContent.getWindowToken(),0);
                        holder1.mLlaySend.setVisibility(View.GONE);
                        return false;
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Builds a full-width, bottom-anchored popup from popview_moment_detete over the root of the
     * given view. It dims the window to 0.3 alpha while the popup shows and restores 1.0 on
     * dismiss. The comment id, i and the row position are passed through to the delete handler.
     */
    private void showPopwindowMomentDelete(String moments_comment_idtemp, int i, View view, final int postion) {
        final String moments_comment_id = moments_comment_idtemp;
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.popview_moment_detete, null);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        backgroundAlpha(0.3f);
        // Anchoring to the root view with Gravity.BOTTOM and zero offsets places the popup at the
        // bottom edge of the window.
        popupWindow.showAtLocation(view.getRootView().getRootView(), Gravity.BOTTOM, 0, 0);
        // Registered after showing; every dismissal path (outside view, cancel, outside touch)
        // ends here and restores full alpha.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        initPopwindowMomentDelete(contentView, moments_comment_id, i,postion);
    }
    /**
     * Sets the host window's alpha (0.0 transparent to 1.0 opaque), which fades the whole window
     * behind any popup; 0.3 dims it and 1 restores it.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        window.setAttributes(lp);
    }
    /**
     * Connects the popup's three controls: the outside view and cancel button only dismiss, and
     * the delete button calls delete with the captured ids.
     */
    private void initPopwindowMomentDelete(View contentView, final String moments_comment_id, final int i, final int postion) {
        TextView mTvDeleteM = (TextView) contentView.findViewById(R.id.TvDeleteM);
        TextView mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);
        View viewOutside = contentView.findViewById(R.id.View);
        viewOutside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        mTvDeleteM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete tap sends the request but does not dismiss the popup itself.
                delete(moments_comment_id, i,postion);
            }
        });
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Posts Moments.DeleteComment with the comment id, the row's "id" as momentsId, returnCount 3
     * and the user id. On success only a nonzero result code is acted on, as a toast; mJSONArray
     * is not changed here.
     */
    private void delete(String moments_comment_id, int i, final int postion) {
        ApiParam params = ApiParam.create();
        String user_id = "";
        try {
            user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.addParam("service", "Moments.DeleteComment");
        params.addParam("commentId", moments_comment_id);
        try {
            params.addParam("momentsId", mJSONArray.getJSONObject(postion).getString("id"));
            params.addParam("returnCount", 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.addParam("userId", user_id);
        Api.post("", params, new ApiCallback(context,true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
               if(result.getCode()!=0){
                   ToastKit.showToast(context,result.getMsg());
               }

            }
        }, context);
    }


    /**
     * Posts Post_Post.Like for the row's "id". When the result code is 0, it sets is_like to true
     * and replaces post_like with data.info.post_like from the response, then redraws so getView
     * updates the icon, tag and count. Any other code shows the server message.
     */
    private void like(final int i) {
        ApiParam param = ApiParam.create();
        String user_id = "";
        param.addParam("service","Post_Post.Like");
        try {
            user_id = SharedPreferencesKit.getJsonObject(context,"userinfor").getString("user_id");
            param.addParam("postId",mJSONArray.getJSONObject(i).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId",user_id);
        Api.post("", param, new ApiCallback(context, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if(result.getCode()==0){
                    try {
                        mJSONArray.getJSONObject(i).put("is_like",true);
                        mJSONArray.getJSONObject(i).put("post_like",result.getdata().getJSONObject("info").getString("post_like"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    notifyDataSetChanged();
                }else{
                    ToastKit.showShort(context,result.getMsg());
                }
            }
        }, context);
    }
    /**
     * Posts Moments.AddComment using the row's moments_id, the current user, the text and the
     * reply id. When the result code is 0, it stores data.info.moments_comment_count as
     * comment_count and data.info.comment_list as comment_list on the row, then redraws. The
     * server message is toasted in both cases.
     */
    private void send(final int position,final String content,String replyCommentId) {
        ApiParam params = ApiParam.create();
        try {
            String user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
            params.addParam("service", "Moments.AddComment");
            params.addParam("momentsId", mJSONArray.getJSONObject(position).getString("moments_id"));
            params.addParam("userId", user_id);
            params.addParam("content", content);
            params.addParam("replyCommentId", replyCommentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", params, new ApiCallback(context, true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    ToastKit.showToast(context, result.getMsg());
                    JSONArray comments;
                    try {
                        comments = result.getdata().getJSONObject("info").getJSONArray("comment_list");
                        mJSONArray.getJSONObject(position).put("comment_count",result.getdata().getJSONObject("info").getString("moments_comment_count"));
                        mJSONArray.getJSONObject(position).put("comment_list", comments);
                        notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showToast(context, result.getMsg());
                }
            }
        }, context);
    }
    /**
     * Mirror of like that uses Post_Post.Unlike: when the result code is 0, it sets is_like to
     * false and takes post_like from the response, so the count shown is the server's value and is
     * not decremented locally.
     */
    private void dislike(final int i) {
        ApiParam param = ApiParam.create();
        String user_id = "";
        param.addParam("service","Post_Post.Unlike");
        try {
            user_id = SharedPreferencesKit.getJsonObject(context,"userinfor").getString("user_id");
            param.addParam("postId",mJSONArray.getJSONObject(i).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId",user_id);
        Api.post("", param, new ApiCallback(context, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }
            @Override
            public void handleSuccess(ApiResult result) {
                if(result.getCode()==0){
                    try {
                        mJSONArray.getJSONObject(i).put("is_like",false);
                        mJSONArray.getJSONObject(i).put("post_like",result.getdata().getJSONObject("info").getString("post_like"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    notifyDataSetChanged();
                }else{
                    ToastKit.showShort(context,result.getMsg());
                }
            }
        }, context);
    }

    /**
     * Limits preview text to 65 UTF-16 characters plus "...". A 100-character post shows its first
     * 65 characters and the ellipsis, and a post of exactly 65 characters shows in full.
     */
    private void setText3(TextView tvContent, String content) {
        if(content.length()>65){
            tvContent.setText(content.substring(0,65)+"...");
        }else{
            tvContent.setText(content);
        }
    }
    /**
     * Builds a line of the form "first name, fixed reply text, second name, colon, content". Each
     * name is colored with colorblue and opens PersonHomeActivity with its own id when tapped.
     */
    private void setText2(TextView tvTemp, String first_nametemp, final String firstid, String second_nametemp, final String otherid, String tempContent) {
        final String first_name = first_nametemp;
        final String second_name = second_nametemp;
        final String content = tempContent;
        final TextView tvContent = tvTemp;
        TextStyleItem one = new TextStyleItem(first_name)
                .setTextColor(context.getResources().getColor(R.color.colorblue))
                .setClickListener(new TextStyleItem.OnClickListener() {
                    @Override
                    public void onClick(String text) {
                        Intent intent = new Intent(context,
                                PersonHomeActivity.class);
                        intent.putExtra("id", firstid);
                        context.startActivity(intent);
                    }
                });
        TextStyleItem two = new TextStyleItem(second_name)
                .setTextColor(context.getResources().getColor(R.color.colorblue))
                .setClickListener(new TextStyleItem.OnClickListener() {
                    @Override
                    public void onClick(String text) {
                        Intent intent = new Intent(context,
                                PersonHomeActivity.class);
                        intent.putExtra("id", otherid);
                        context.startActivity(intent);
                    }
                });
        // StyleBuilder joins the items in order and renders the styled, clickable spans into
        // tvContent.
        new StyleBuilder().addStyleItem(one).addStyleItem(
                new TextStyleItem(" 回复 ")).addStyleItem(two).addStyleItem(
                new TextStyleItem(" : " + content)).show(tvContent);
    }

    /**
     * Single-name form of setText2: a colored, tappable name that opens that user's profile,
     * followed by " : " and the content.
     */
    private void setText1(TextView tvTemp, String first_nametemp, final String firstid, String tempContent) {
        final String first_name = first_nametemp;

        final String content = tempContent;
        final TextView tvContent = tvTemp;
        TextStyleItem one = new TextStyleItem(first_name)
                .setTextColor(context.getResources().getColor(R.color.colorblue))
                .setClickListener(new TextStyleItem.OnClickListener() {
                    @Override
                    public void onClick(String text) {
                        Intent intent = new Intent(context,
                                PersonHomeActivity.class);
                        intent.putExtra("id", firstid);
                        context.startActivity(intent);
                    }
                });
        new StyleBuilder().addStyleItem(one).addStyleItem(
                new TextStyleItem(" : " + content)).show(tvContent);
    }

    /**
     * Per-row cache of the views looked up in getView, stored as the row's tag. mLlay1 holds the
     * post body and mLlay2 the empty-list placeholder; only one of them is visible at a time.
     */
    static class ViewHolder {
        public TextView mTvTitle;
        public RelativeLayout mRlayPersonal;
        public AutoLinearLayout mLayParent;
        public ImageView mIvicon;
        public ImageView mIvPhoto;
        public LinearLayout mLlayLike;
        public AutoLinearLayout mAlayDo;
        public LinearLayout mLlayComment;
        public LinearLayout mLlayShare;
        public ImageView mIvLike;
        public ImageView mIvComment;
        public TextView mTvName;
        public TextView mTvTime;
        public TextView mTvLikeNumber;
        public TextView mTvCommentNumber;
        public TextView mTvContent;
        public EditText mEtCommentContent;
        public AKGridView mAKGvFour;
        public AKGridView mAKGvMore;
        public ImageView mIvSystem;
        public View mVe;
        public TextView mTvNoteType;
        public LinearLayout mLlaySend;
        public TextView mTvCommentSend;
        public AutoLinearLayout mLlay1;
        public AutoLinearLayout mLlay2;

    }
}
