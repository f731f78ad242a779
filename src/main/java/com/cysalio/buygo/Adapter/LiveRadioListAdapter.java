/*
 * Shows a feed of moments held in a JSONArray, one row per moment, with the author, text,
 * pictures, like and comment counts, and up to three comments. A signed-in user can like or unlike
 * a moment, comment on it, reply to a comment, delete their own comment, share it or report it.
 * getView binds each recycled row through ViewHolder. It attaches listeners that capture the row
 * position and read the current mJSONArray when tapped. The like, dislike, send and delete
 * requests post through Api. On result code 0, each writes the values the server returns into that
 * row's JSONObject and calls notifyDataSetChanged, so getView redraws from the updated data.
 * Unsent comment text is cached in CommentCacheUtils under the reply target plus the moments_id.
 * All navigation inside the adapter's own handlers goes through the abstract startActivity.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.DynamicDetailsActivity;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.activity.ReportActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.beans.ShareBean;
import com.cysalio.buygo.utils.CommentCacheUtils;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.OSSUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.utils.UmengShareUtils;
import com.cysalio.buygo.view.AKGridView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.media.UMImage;
import com.zhy.autolayout.AutoLinearLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import textstyleplus.StyleBuilder;
import textstyleplus.TextStyleItem;

//电台列表
public abstract class LiveRadioListAdapter extends BaseAdapter {
    /**
     * Built once in the constructor from the given context and used to inflate every row layout.
     */
    private LayoutInflater mInflater = null;
    /**
     * Backing data for the list. Each element is a JSONObject for one moment, read by index in
     * getView and in every click handler and callback, so changes made here show on the next
     * redraw.
     */
    private JSONArray mJSONArray;
    /**
     * Used for resources, stored user info, the comment draft cache, toasts, intents and API
     * callbacks.
     */
    private Context context;
    /**
     * Obtained from the context in the constructor. It shows the keyboard when a comment box
     * opens, and hides it on send or on any touch on the row body.
     */
    InputMethodManager imm;
    /**
     * The reply target last chosen in any row. "0" means a comment on the moment itself; any other
     * value is the id of a comment being replied to. Each choice is also copied onto that row's
     * send button tag, which the send button and the draft watcher read. The target starts the
     * draft cache key. For example, "0" plus moments_id "123" gives "0123", and reply target "57"
     * gives "57123".
     */
    String moments_comment_id;
    /**
     * The window whose attributes backgroundAlpha changes to dim the screen while the delete popup
     * is open.
     */
    private Window window;
    /**
     * Holds only the most recently created delete popup. showPopwindowMomentDelete replaces it on
     * each call, and the popup buttons and the delete success callback dismiss whatever is stored
     * here at that moment.
     */
    private PopupWindow popupWindow;

    /**
     * The array reference is stored as given, so the in-place updates made by like, dislike, send
     * and delete change the same JSONArray object the caller passed in.
     */
    public LiveRadioListAdapter(Context context, JSONArray mJSONArray, Window window) {
        this.context = context;
        this.mJSONArray = mJSONArray;
        mInflater = LayoutInflater.from(context);
        this.window = window;
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Replaces the whole list and redraws. Listeners bound earlier hold only positions, so after
     * the swap they index into the new array.
     */
    public void setData(JSONArray mJSONArray) {
        this.mJSONArray = mJSONArray;
        this.notifyDataSetChanged();
    }

    public JSONArray getData() {
        return this.mJSONArray;
    }

    /**
     * Joins the new moments after the current ones with CommonUtils.joinJSONArray. If the join
     * throws, the old data is kept, but the list is still told to redraw.
     */
    public void appendData(JSONArray mJSONArray) {
        try {
            this.mJSONArray = CommonUtils.joinJSONArray(this.mJSONArray, mJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.notifyDataSetChanged();
    }

    /**
     * mJSONArray must not be null, since its length is read directly.
     */
    @Override
    public int getCount() {
        return this.mJSONArray.length();
    }

    /**
     * Returns the element at the position, or null when the index is out of range, because the
     * JSONException is caught and o keeps its initial value.
     */
    @Override
    public Object getItem(int position) {
        Object o = null;
        try {
            o = this.mJSONArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * The id is the position itself, so a row's id changes whenever rows are inserted or removed
     * ahead of it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one moment to a row. A recycled row may still show another moment's state, so each
     * visibility, tag and listener that varies per row is reset or set again here. The comment-box
     * watcher is also swapped so that drafts go to the right key.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // First use of a row view: create the holder and look up all child views once.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.liveradio_listitem, null);

            holder.mLlayLike = (LinearLayout) convertView.findViewById(R.id.LlayLike);
            holder.mLlayComment = (LinearLayout) convertView.findViewById(R.id.LlayComment);
            holder.mLlayShare = (LinearLayout) convertView.findViewById(R.id.LlayShare);
            holder.mLlaySend = (LinearLayout) convertView.findViewById(R.id.LlaySend);


            holder.mIvicon = (ImageView) convertView.findViewById(R.id.IvItemIcon);
            holder.mIvPhoto = (ImageView) convertView.findViewById(R.id.IvItemPhoto);
            holder.mAKGvFour = (AKGridView) convertView.findViewById(R.id.AKGvFour);
            holder.mAKGvMore = (AKGridView) convertView.findViewById(R.id.AKGvMore);
            holder.mIvLike = (ImageView) convertView.findViewById(R.id.IvItemLike);
            holder.mIvComment = (ImageView) convertView.findViewById(R.id.IvItemComment);
            holder.mTvName = (TextView) convertView.findViewById(R.id.TvItemName);
            holder.mTvTime = (TextView) convertView.findViewById(R.id.TvItemTime);
            holder.mTvLikeNumber = (TextView) convertView.findViewById(R.id.TvItemLikenumber);
            holder.mTvCommentNumber = (TextView) convertView.findViewById(R.id.TvItemCommentnumber);
            holder.mIvReport = (ImageView) convertView.findViewById(R.id.IvReport);


            holder.mTvCommentContent1 = (TextView) convertView.findViewById(R.id.TvCommentContent1);
            holder.mTvCommentContent2 = (TextView) convertView.findViewById(R.id.TvCommentContent2);
            holder.mTvCommentContent3 = (TextView) convertView.findViewById(R.id.TvCommentContent3);


            holder.mTvContent = (TextView) convertView.findViewById(R.id.TvContent);
            holder.mTvCommentMore = (TextView) convertView.findViewById(R.id.TvCommentMore);
            holder.mLayParent = (AutoLinearLayout) convertView.findViewById(R.id.LayParent);
            holder.mEtCommentContent = (EditText) convertView.findViewById(R.id.EtCommentContent);
            holder.mview = convertView.findViewById(R.id.view);
            holder.mVLine = convertView.findViewById(R.id.VLine);
            holder.mTvCommentSend = (TextView) convertView.findViewById(R.id.TvCommentSend);
            // Storing the holder on the view's tag lets a recycled convertView skip every
            // findViewById call.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The whole binding runs inside one try. A missing key throws JSONException and stops
        // binding at that point, so the views after it keep whatever the recycled row last showed.
        try {
            // A redrawn row always starts with the comment box closed and with the "more comments"
            // text and the comment divider hidden. The comment code below shows them again when
            // needed.
            holder.mLlaySend.setVisibility(View.GONE);
            holder.mTvCommentMore.setVisibility(View.GONE);
            holder.mview.setVisibility(View.GONE);

            // Loads the author's avatar. Tapping it opens PersonHomeActivity with that moment's
            // user_id.
            CommonUtils.showICon(mJSONArray.getJSONObject(position).getString("user_avatar_sd_url"), holder.mIvicon);
            holder.mIvicon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PersonHomeActivity.class);
                    try {
                        // The user_id is read from the array at tap time rather than at bind time,
                        // so an update made in between is used.
                        intent.putExtra("id", mJSONArray.getJSONObject(position).getString("user_id"));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The picture layout is chosen by count. With 0 every image view is hidden. With 1 the
            // single large ImageView is used. With 2 or 4 the mAKGvFour grid is used. Any other
            // count, such as 3 or 5 and up, uses mAKGvMore. Only one of the three views is visible
            // in each case.
            JSONArray mArray = mJSONArray.getJSONObject(position).getJSONArray("picture_url_list");
            if (mArray.length() == 0) {
                holder.mIvPhoto.setVisibility(View.GONE);
                holder.mAKGvFour.setVisibility(View.GONE);
                holder.mAKGvMore.setVisibility(View.GONE);
            } else if (mArray.length() == 1) {

                holder.mIvPhoto.setVisibility(View.VISIBLE);
                holder.mAKGvFour.setVisibility(View.GONE);
                holder.mAKGvMore.setVisibility(View.GONE);
                // Prefixing with "" keeps url a String built from the first element of
                // picture_url_list.
                String url = "" + mJSONArray.getJSONObject(position).getJSONArray("picture_url_list").get(0).toString();
                // Only addresses starting with "http" get the OSSUtils.ossCut(300, 300) suffix
                // appended. Any other value is shown unchanged.
                if (url.startsWith("http")) {
                    CommonUtils.showBigPhoto(url + OSSUtils.ossCut(300, 300), holder.mIvPhoto);
                } else {
                    CommonUtils.showBigPhoto(url, holder.mIvPhoto);
                }
                // The list for the full-screen viewer holds url without the resize suffix, so the
                // viewer loads the address exactly as stored.
                final ArrayList<String> list = new ArrayList<>();
                list.add(url);
                holder.mIvPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtils.showBigImageView(context, list, 0);
                    }
                });
            } else if (mArray.length() == 4 || mArray.length() == 2) {
                holder.mIvPhoto.setVisibility(View.GONE);
                holder.mAKGvFour.setVisibility(View.VISIBLE);
                holder.mAKGvMore.setVisibility(View.GONE);
                // A new grid adapter is created on each bind, so a recycled grid always shows this
                // row's pictures.
                holder.mAKGvFour.setAdapter(new ImageBuyerGridAdapter(context, mArray, 200));
                final ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < mArray.length(); i++) {
                    list.add(mArray.get(i).toString());
                }
                holder.mAKGvFour.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        CommonUtils.showBigImageView(context, list, position);
                    }
                });
            } else {
                holder.mIvPhoto.setVisibility(View.GONE);
                holder.mAKGvFour.setVisibility(View.GONE);
                holder.mAKGvMore.setVisibility(View.VISIBLE);
                holder.mAKGvMore.setAdapter(new ImageBuyerGridAdapter(context, mArray, 200));
                final ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < mArray.length(); i++) {
                    list.add(mArray.get(i).toString());
                }

                holder.mAKGvMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        CommonUtils.showBigImageView(context, list, position);
                    }
                });
            }
            // is_like sets both the heart icon and the tag "like" or "dislike" on the like button.
            // The like click reads that tag to choose between dislike and like, so it must be
            // reset on every bind.
            if (mJSONArray.getJSONObject(position).getBoolean("is_like")) {
                holder.mIvLike.setImageResource(R.mipmap.yao_icon_love);
                holder.mLlayLike.setTag("like");
            } else {
                holder.mIvLike.setImageResource(R.mipmap.yao_icon_love_gray);
                holder.mLlayLike.setTag("dislike");
            }
            holder.mTvName.setText(mJSONArray.getJSONObject(position).getString("user_alias"));
            holder.mTvTime.setText(CommonUtils.getDateToString(mJSONArray.getJSONObject(position).getString("publish_time")));

            // An empty content string hides the text view. Otherwise setText3 shows it, shortened
            // if it is long.
            if (TextUtils.isEmpty(mJSONArray.getJSONObject(position).getString("content"))) {
                holder.mTvContent.setVisibility(View.GONE);
            } else {
                holder.mTvContent.setVisibility(View.VISIBLE);
                setText3(holder.mTvContent, mJSONArray.getJSONObject(position).getString("content"));
            }

            // Both counts are stored as strings and pass through CommonUtils.max99 before display.
            holder.mTvLikeNumber.setText(CommonUtils.max99(mJSONArray.getJSONObject(position).getString("like_count")));
            holder.mTvCommentNumber.setText(CommonUtils.max99(mJSONArray.getJSONObject(position).getString("comment_count")));

            // All three comment lines start hidden. The code below shows one line for each comment
            // in comment_list, up to three.
            holder.mTvCommentContent1.setVisibility(View.GONE);
            holder.mTvCommentContent2.setVisibility(View.GONE);
            holder.mTvCommentContent3.setVisibility(View.GONE);
            // The EditText's tag holds the watcher added on the previous bind. Removing it first
            // stops a recycled box from keeping watchers of earlier rows. Those watchers would
            // also save drafts under those rows' keys whenever this box's text changes.
            if (holder.mEtCommentContent.getTag() instanceof TextWatcher) {
                holder.mEtCommentContent.removeTextChangedListener((TextWatcher) holder.mEtCommentContent.getTag());
            }

            // A moment that has a "no_click" key, whatever its value, is display only and gets the
            // else branch. Every other moment gets the like, comment, share, report, reply and
            // navigation handlers below.
            if (!mJSONArray.getJSONObject(position).has("no_click")) {
                // holder is not final, so this final copy is what the listeners below capture.
                final ViewHolder holder1 = holder;
                holder.mLlayLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The analytics event is recorded before the sign-in check, so taps by
                        // signed-out users are counted too.
                        MobclickAgent.onEvent(context, "002");

                        // Sign-in test used throughout this class: an empty or unreadable user_id
                        // from the stored "userinfor" object sends the user to LoginUpActivity
                        // instead of doing the action.
                        String user_id = "";
                        try {
                            user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!TextUtils.isEmpty(user_id)) {

                            // The tag set during binding tells the current state: "like" sends an
                            // unlike request and anything else sends a like. The tag changes only
                            // on the redraw after the server replies.
                            if (holder1.mLlayLike.getTag().equals("like")) {
                                dislike(position);
                            } else {
                                like(position);
                            }

                        } else {
                            Intent intent = new Intent(context, LoginUpActivity.class);
                            startActivity(intent);
                        }


                    }
                });
                // The server returns the comments to preview. A reply_comment_id of "0" marks a
                // top-level comment shown as "author : text" by setText1. Any other value is a
                // reply shown by setText2 with both names.
                final JSONArray mcommentlist = mJSONArray.getJSONObject(position).getJSONArray("comment_list");
                if (mcommentlist.length() == 0) {
                    holder.mVLine.setVisibility(View.GONE);
                }
                if (mcommentlist.length() > 0) {
                    holder.mVLine.setVisibility(View.VISIBLE);
                    // The divider and the first comment line appear only when at least one comment
                    // exists.
                    holder.mview.setVisibility(View.VISIBLE);
                    holder.mTvCommentContent1.setVisibility(View.VISIBLE);
                    if (mcommentlist.getJSONObject(0).getString("reply_comment_id").equals("0")) {
                        setText1(holder.mTvCommentContent1, mcommentlist.getJSONObject(0).getString("user_alias"), mcommentlist.getJSONObject(0).getString("user_id"), mcommentlist.getJSONObject(0).getString("comment_content"));
                    } else {
                        setText2(holder.mTvCommentContent1, mcommentlist.getJSONObject(0).getString("user_alias"), mcommentlist.getJSONObject(0).getString("user_id"), mcommentlist.getJSONObject(0).getString("reply_to_user_alias"), mcommentlist.getJSONObject(0).getString("reply_to_user_id"), mcommentlist.getJSONObject(0).getString("comment_content"));
                    }
                }
                if (mcommentlist.length() > 1) {
                    holder.mTvCommentContent2.setVisibility(View.VISIBLE);
                    if (mcommentlist.getJSONObject(1).getString("reply_comment_id").equals("0")) {
                        setText1(holder.mTvCommentContent2, mcommentlist.getJSONObject(1).getString("user_alias"), mcommentlist.getJSONObject(1).getString("user_id"), mcommentlist.getJSONObject(1).getString("comment_content"));
                    } else {
                        setText2(holder.mTvCommentContent2, mcommentlist.getJSONObject(1).getString("user_alias"), mcommentlist.getJSONObject(1).getString("user_id"), mcommentlist.getJSONObject(1).getString("reply_to_user_alias"), mcommentlist.getJSONObject(1).getString("reply_to_user_id"), mcommentlist.getJSONObject(1).getString("comment_content"));
                    }
                }
                if (mcommentlist.length() > 2) {
                    holder.mTvCommentContent3.setVisibility(View.VISIBLE);
                    if (mcommentlist.getJSONObject(2).getString("reply_comment_id").equals("0")) {
                        setText1(holder.mTvCommentContent3, mcommentlist.getJSONObject(2).getString("user_alias"), mcommentlist.getJSONObject(2).getString("user_id"), mcommentlist.getJSONObject(2).getString("comment_content"));
                    } else {
                        setText2(holder.mTvCommentContent3, mcommentlist.getJSONObject(2).getString("user_alias"), mcommentlist.getJSONObject(2).getString("user_id"), mcommentlist.getJSONObject(2).getString("reply_to_user_alias"), mcommentlist.getJSONObject(2).getString("reply_to_user_id"), mcommentlist.getJSONObject(2).getString("comment_content"));
                    }
                }
                // The "more" text depends on comment_count, not on the list length. For example, a
                // count of 5 with three listed comments shows it. getInt also accepts the numeric
                // string that send and delete store in comment_count.
                if (mJSONArray.getJSONObject(position).getInt("comment_count") > 3) {
                    holder.mTvCommentMore.setVisibility(View.VISIBLE);
                }

                // Sharing is skipped when moments_id reads as the string "null". The same check
                // guards the comment button, like, and the detail views.
                holder.mLlayShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (mJSONArray.getJSONObject(position).getString("moments_id").equals("null")) {
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ShareBean mShareBean = new ShareBean();
                        try {
                            // A moment without text gets a title built from the author's alias and
                            // a fixed line as content. A moment with text uses that text as the
                            // title and the alias line as the content.
                            if (TextUtils.isEmpty(mJSONArray.getJSONObject(position).getString("content"))) {
                                mShareBean.setTitle("我分享了" + mJSONArray.getJSONObject(position).getString("user_alias") + "的航空圈动态，快来围观吧");
                                mShareBean.setContent("这里有好看的航空圈");
                            } else {
                                mShareBean.setTitle(mJSONArray.getJSONObject(position).getString("content"));
                                mShareBean.setContent("我分享了" + mJSONArray.getJSONObject(position).getString("user_alias") + "的航空圈动态，快来围观吧");
                            }
                            // The share image is the first picture, or Const.LOGOURL when the
                            // moment has none.
                            if (mJSONArray.getJSONObject(position).getJSONArray("picture_url_list").length() == 0) {
                                mShareBean.setUmImage(new UMImage(context, Const.LOGOURL));
                            } else {
                                mShareBean.setUmImage(new UMImage(context, mJSONArray.getJSONObject(position).getJSONArray("picture_url_list").get(0).toString()));
                            }
                            // The share page address carries moments_id as its query parameter,
                            // and UmengShareUtils.defultShare opens the share flow with the filled
                            // bean.
                            mShareBean.setUrl("http://m.market.example/share/moments_share.html?momentsId=" + mJSONArray.getJSONObject(position).getString("moments_id"));
                            UmengShareUtils.defultShare(context, mShareBean);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                // Opens the comment box for a top-level comment on this moment, restoring any
                // saved draft for that target.
                holder.mLlayComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (mJSONArray.getJSONObject(position).getString("moments_id").equals("null")) {
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String user_id = "";
                        try {
                            user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!TextUtils.isEmpty(user_id)) {
                            // The target is written to the send button tag before the text is
                            // restored, so the watcher fired by setText saves under this new key
                            // rather than the key of the previous target.
                            moments_comment_id = "0";
                            holder1.mTvCommentSend.setTag(moments_comment_id);
                            holder1.mLlaySend.setVisibility(View.VISIBLE);

                            try {
                                // Restores the draft saved under "0" plus moments_id. If
                                // moments_id cannot be read, the box is cleared instead.
                                holder1.mEtCommentContent.setText(CommentCacheUtils.getStringD(context, moments_comment_id+mJSONArray.getJSONObject(position).getString("moments_id")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                holder1.mEtCommentContent.setText("");
                            }
                            holder1.mEtCommentContent.setHint("说说你的心得吧...");
                            holder1.mEtCommentContent.requestFocus();
                            // The field is focused before the keyboard is shown, so the keyboard
                            // opens for this EditText.
                            imm.showSoftInput(holder1.mEtCommentContent, 0);

                        } else {
                            Intent intent = new Intent(context, LoginUpActivity.class);
                            startActivity(intent);
                        }


                    }
                });
                // The watcher reads the reply target from this row's send button tag when the text
                // changes, so a draft is saved under this row's target plus its moments_id.
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit writes the box's full text to the cache. Clearing the box
                        // before a send therefore saves an empty string under the current key,
                        // which send removes on success.
                        try {
                            CommentCacheUtils.putStringD(context, holder1.mTvCommentSend.getTag() + mJSONArray.getJSONObject(position).getString("moments_id"), holder1.mEtCommentContent.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Adding the watcher and storing it in the tag go together: the tag is how the
                // next bind of this view finds and removes it.
                holder.mEtCommentContent.addTextChangedListener(watcher);
                holder.mEtCommentContent.setTag(watcher);
                holder.mTvCommentSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sending closes the keyboard and the comment box first. The text is read
                        // into mcontent before the box is cleared.
                        imm.hideSoftInputFromWindow(holder1.mEtCommentContent.getWindowToken(), 0); //强制隐藏键盘
                        holder1.mLlaySend.setVisibility(View.GONE);
                        String mcontent = holder1.mEtCommentContent.getText().toString();
                        holder1.mEtCommentContent.setText("");
                        // This row's reply target is passed by value, so the success callback in
                        // send removes the draft for this target even if a later tap changes it.
                        send(position, mcontent, (String) holder1.mTvCommentSend.getTag());

                    }
                });

                // Tapping the first comment opens the delete popup when the signed-in user wrote
                // it. Otherwise it opens the comment box as a reply to that comment.
                holder.mTvCommentContent1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String user_id = "";
                        try {
                            user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!TextUtils.isEmpty(user_id)) {
                            try {
                                // Compares the stored user_id with the comment author's user_id. A
                                // JSONException here skips the delete check and falls through to
                                // replying.
                                if (SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id").equals(mcommentlist.getJSONObject(0).getString("user_id"))) {
                                    // Passes the comment's id, its index 0 and the row position.
                                    // The return keeps the reply box closed while the popup is
                                    // open.
                                    showPopwindowMomentDelete(mcommentlist.getJSONObject(0).getString("moments_comment_id"), 0, holder1.mTvCommentContent2, position);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            holder1.mLlaySend.setVisibility(View.VISIBLE);

                            try {
                                // The reply target becomes this comment's moments_comment_id. send
                                // passes it as replyCommentId, and it prefixes the draft key. For
                                // example, id "57" on moment "123" gives the key "57123".
                                moments_comment_id = mcommentlist.getJSONObject(0).getString("moments_comment_id");
                                holder1.mTvCommentSend.setTag(moments_comment_id);
                                try {
                                    holder1.mEtCommentContent.setText(CommentCacheUtils.getStringD(context, moments_comment_id+mJSONArray.getJSONObject(position).getString("moments_id")));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    holder1.mEtCommentContent.setText("");
                                }
                                // The hint names the author being replied to.
                                holder1.mEtCommentContent.setHint("回复" + mcommentlist.getJSONObject(0).getString("user_alias"));
                                holder1.mEtCommentContent.requestFocus();
                                imm.showSoftInput(holder1.mEtCommentContent, 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Intent intent = new Intent(context, LoginUpActivity.class);
                            startActivity(intent);
                        }


                    }
                });
                // Same delete-or-reply logic as the first line, for comment index 1.
                holder.mTvCommentContent2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String user_id = "";
                        try {
                            user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!TextUtils.isEmpty(user_id)) {
                            try {
                                if (SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id").equals(mcommentlist.getJSONObject(1).getString("user_id"))) {
                                    // The view passed here only supplies the root view the popup
                                    // is anchored to.
                                    showPopwindowMomentDelete(mcommentlist.getJSONObject(1).getString("moments_comment_id"), 1, holder1.mTvCommentContent2, position);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            holder1.mLlaySend.setVisibility(View.VISIBLE);

                            try {
                                moments_comment_id = mcommentlist.getJSONObject(1).getString("moments_comment_id");
                                holder1.mTvCommentSend.setTag(moments_comment_id);
                                try {
                                    holder1.mEtCommentContent.setText(CommentCacheUtils.getStringD(context, moments_comment_id+mJSONArray.getJSONObject(position).getString("moments_id")));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    holder1.mEtCommentContent.setText("");
                                }
                                holder1.mEtCommentContent.setHint("回复" + mcommentlist.getJSONObject(1).getString("user_alias"));
                                holder1.mEtCommentContent.requestFocus();
                                imm.showSoftInput(holder1.mEtCommentContent, 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Intent intent = new Intent(context, LoginUpActivity.class);
                            startActivity(intent);
                        }


                    }
                });
                // Same delete-or-reply logic as the first line, for comment index 2.
                holder.mTvCommentContent3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String user_id = "";
                        try {
                            user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!TextUtils.isEmpty(user_id)) {

                            try {
                                if (SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id").equals(mcommentlist.getJSONObject(2).getString("user_id"))) {
                                    // Any view in the row works as the anchor, since
                                    // showPopwindowMomentDelete uses only its root view.
                                    showPopwindowMomentDelete(mcommentlist.getJSONObject(2).getString("moments_comment_id"), 2, holder1.mTvCommentContent2, position);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            holder1.mLlaySend.setVisibility(View.VISIBLE);
                            try {
                                moments_comment_id = mcommentlist.getJSONObject(2).getString("moments_comment_id");
                                holder1.mTvCommentSend.setTag(moments_comment_id);
                                try {
                                    holder1.mEtCommentContent.setText(CommentCacheUtils.getStringD(context, moments_comment_id+mJSONArray.getJSONObject(position).getString("moments_id")));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    holder1.mEtCommentContent.setText("");
                                }
                                holder1.mEtCommentContent.setHint("回复" + mcommentlist.getJSONObject(2).getString("user_alias"));
                                holder1.mEtCommentContent.requestFocus();
                                imm.showSoftInput(holder1.mEtCommentContent, 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Intent intent = new Intent(context, LoginUpActivity.class);
                            startActivity(intent);
                        }

                    }
                });

                // Signed-in users open ReportActivity with the moment's id and the type "MOMENTS".
                // If moments_id cannot be read, the activity still starts with the type only.
                holder.mIvReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String user_id = "";
                        try {
                            user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!TextUtils.isEmpty(user_id)) {
                            Intent intent = new Intent(context, ReportActivity.class);
                            try {
                                intent.putExtra("id", mJSONArray.getJSONObject(position).getString("moments_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            intent.putExtra("type", "MOMENTS");
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, LoginUpActivity.class);
                            startActivity(intent);
                        }

                    }
                });
                // Tapping the text opens DynamicDetailsActivity with the moment id and the row
                // position. It is skipped when moments_id reads as "null".
                holder.mTvContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            if (mJSONArray.getJSONObject(position).getString("moments_id").equals("null")) {
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(context, DynamicDetailsActivity.class);
                        try {
                            intent.putExtra("id", mJSONArray.getJSONObject(position).getString("moments_id"));
                            intent.putExtra("position", position);
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // A tap anywhere on the row body opens the same detail screen as tapping the text.
                holder.mLayParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            if (mJSONArray.getJSONObject(position).getString("moments_id").equals("null")) {
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        Intent intent = new Intent(context, DynamicDetailsActivity.class);
                        try {
                            intent.putExtra("id", mJSONArray.getJSONObject(position).getString("moments_id"));
                            intent.putExtra("position", position);
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Any touch on the row body hides the keyboard and closes the comment box.
                // Returning false leaves the event unconsumed, so the click listener above still
                // fires.
                holder.mLayParent.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        imm.hideSoftInputFromWindow(holder1.mEtCommentContent.getWindowToken(), 0); //强制隐藏键盘
                        holder1.mLlaySend.setVisibility(View.GONE);
                        return false;
                    }
                });
            } else {
                // A recycled view may still carry handlers from a clickable moment, so these six
                // are cleared for display-only rows. The avatar and picture handlers set earlier
                // in getView stay active.
                holder.mLlayLike.setOnClickListener(null);
                holder.mLlayShare.setOnClickListener(null);
                holder.mLlayComment.setOnClickListener(null);
                holder.mIvReport.setOnClickListener(null);
                holder.mTvContent.setOnClickListener(null);
                holder.mLayParent.setOnClickListener(null);
            }
        } catch (JSONException e) {
            // Binding stops at the first missing key. The view is still returned, partly bound.
            e.printStackTrace();
        }

        return convertView;
    }

        /**
         * Opens the delete popup at the bottom of the row's window at full width and dims the
         * window to 0.3. The dismiss listener restores full opacity however the popup closes. The
         * buttons are wired last, through initPopwindowMomentDelete.
         */
        private void showPopwindowMomentDelete(String moments_comment_id, int i, View View1, int postion) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.popview_moment_detete, null);
            popupWindow = new PopupWindow();
            popupWindow.setContentView(contentView);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // With outside touches enabled, a tap outside the popup can dismiss it, which also
            // runs the dismiss listener.
            popupWindow.setOutsideTouchable(true);
            backgroundAlpha(0.3f);
            popupWindow.showAtLocation(View1.getRootView().getRootView(), Gravity.BOTTOM, 0, 0);

//		        添加pop窗口关闭事件
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    backgroundAlpha(1f);
                }
            });
            initPopwindowMomentDelete(contentView, moments_comment_id, i, postion);
        }

        /**
         * Sets the alpha of the whole window. 0.3f is used while the popup is open and 1f restores
         * it.
         */
        public void backgroundAlpha(float bgAlpha) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.alpha = bgAlpha;
            window.setAttributes(lp);
        }


        /**
         * The backdrop view with id View and the cancel button only dismiss the popup. The delete
         * button sends the request, and the popup closes only when the server reports success.
         */
        private void initPopwindowMomentDelete(View contentView, final String moments_comment_id, final int i, final int postion) {
            TextView mTvDeleteM = (TextView) contentView.findViewById(R.id.TvDeleteM);
            TextView mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);
            View View14 = contentView.findViewById(R.id.View);
            View14.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
            mTvDeleteM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delete(moments_comment_id, i, postion);
                }
            });
            mTvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();

                }
            });
        }

        /**
         * Asks the server to delete one comment and return the remaining preview. On code 0 it
         * closes the popup and puts the returned comment_list and moments_comment_count into the
         * row. The redraw then shows the comments that move up.
         */
        private void delete(String moments_comment_id, int i, final int postion) {
            final ApiParam params = ApiParam.create();
            String user_id = "";
            try {
                user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            params.addParam("service", "Moments.DeleteComment");
            params.addParam("commentId", moments_comment_id);
            try {
                params.addParam("momentsId", mJSONArray.getJSONObject(postion).getString("moments_id"));
                // returnCount 3 asks for as many comments as getView can preview.
                params.addParam("returnCount", 3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.addParam("userId", user_id);
            Api.post("", params, new ApiCallback(context, true) {
                @Override
                public void handleFailure(Exception e, String errMsg) {
                }
                @Override
                public void handleSuccess(ApiResult result) {
                    // Result code 0 means success. Any other code shows the server's message and
                    // leaves the popup open.
                    if (result.getCode() == 0) {
                        try {
                            popupWindow.dismiss();
                            JSONArray newcommentlist = result.getdata().getJSONObject("info").getJSONArray("comment_list");
                            // The row's JSONObject is changed in place. getView reads it again
                            // after notifyDataSetChanged.
                            mJSONArray.getJSONObject(postion).put("comment_list", newcommentlist);
                            String newcount = result.getdata().getJSONObject("info").getString("moments_comment_count");
                            mJSONArray.getJSONObject(postion).put("comment_count", newcount);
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
         * Sends a like for the moment at this position unless its moments_id reads as "null". On
         * success it sets is_like to true and copies the server's like_count. The redraw then
         * switches the icon and the tag to "like".
         */
        private void like(final int position) {
            try {
                if (mJSONArray.getJSONObject(position).getString("moments_id").equals("null")) {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiParam param = ApiParam.create();
            // user_id stays empty if the stored info cannot be read, and the request is still
            // posted.
            String user_id = "";
            param.addParam("service", "Moments.Like");
            try {
                user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                param.addParam("momentsId", mJSONArray.getJSONObject(position).getString("moments_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            param.addParam("userId", user_id);
            Api.post("", param, new ApiCallback(context, true) {
                @Override
                public void handleFailure(Exception e, String errMsg) {

                }
                @Override
                public void handleSuccess(ApiResult result) {
                    if (result.getCode() == 0) {
                        try {
                            mJSONArray.getJSONObject(position).put("is_like", true);
                            mJSONArray.getJSONObject(position).put("like_count", result.getdata().getJSONObject("info").getString("like_count"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LiveRadioListAdapter.this.notifyDataSetChanged();
                    } else {
                        ToastKit.showShort(context, result.getMsg());
                    }
                }
            }, context);
        }

        /**
         * Posts a comment. replyCommentId is "0" for a comment on the moment or a comment id for a
         * reply. On success it drops the draft for that target and replaces the row's comment_list
         * and comment_count with the server's values.
         */
        private void send(final int position, String content, final String replyCommentId) {
            final ApiParam params = ApiParam.create();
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
                public void handleFailure(Exception e, String errMsg) {

                }
                @Override
                public void handleSuccess(ApiResult result) {
                    if (result.getCode() == 0) {
                        // The server's message is shown on success as well as on failure.
                        ToastKit.showToast(context, result.getMsg());
                        try {
                            // The key is rebuilt from replyCommentId and moments_id in the same
                            // way as in getView, so the draft removed is the one the box saved
                            // while typing.
                            CommentCacheUtils.removeD(context,replyCommentId+  mJSONArray.getJSONObject(position).getString("moments_id"));
                            JSONArray mcommentlist = result.getdata().getJSONObject("info").getJSONArray("comment_list");
                            mJSONArray.getJSONObject(position).put("comment_count", result.getdata().getJSONObject("info").getString("moments_comment_count"));
                            mJSONArray.getJSONObject(position).put("comment_list", mcommentlist);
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
         * Mirrors like. On success it sets is_like to false and stores the server's like_count, so
         * the redraw shows the grey icon and the tag "dislike".
         */
        private void dislike(final int position) {
            ApiParam param = ApiParam.create();
            String user_id = "";
            param.addParam("service", "Moments.Unlike");
            try {
                user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                param.addParam("momentsId", mJSONArray.getJSONObject(position).getString("moments_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            param.addParam("userId", user_id);
            Api.post("", param, new ApiCallback(context, true) {
                @Override
                public void handleFailure(Exception e, String errMsg) {

                }
                @Override
                public void handleSuccess(ApiResult result) {
                    if (result.getCode() == 0) {
                        try {
                            mJSONArray.getJSONObject(position).put("is_like", false);
                            mJSONArray.getJSONObject(position).put("like_count", result.getdata().getJSONObject("info").getString("like_count"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LiveRadioListAdapter.this.notifyDataSetChanged();
                    } else {
                        ToastKit.showShort(context, result.getMsg());
                    }
                }
            }, context);

        }


        /**
         * Caches a row's child views after the first lookup. getView reuses one instance for each
         * inflated row, which is why each bind must reset every per-row field it changes.
         */
        static class ViewHolder {
            public ImageView mIvicon;
            public EditText mEtCommentContent;
            public ImageView mIvPhoto;
            public ImageView mIvLike;
            public ImageView mIvComment;
            public TextView mTvName, mTvLikeNumber, mTvCommentNumber;
            public ImageView mIvReport;
            public TextView mTvContent, mTvCommentMore, mTvCommentContent1, mTvCommentContent2, mTvCommentContent3, mTvCommentSend, mTvTime;

            public LinearLayout mLlaySend;
            public AKGridView mAKGvFour, mAKGvMore;
            public AutoLinearLayout mLayParent;
            public View mVLine;
            public View mview;
            public LinearLayout mLlayLike, mLlayComment, mLlayShare;
        }

        /**
         * Text longer than 65 characters is cut to its first 65 and followed by a blue "...查看全部"
         * suffix. For example, an 80-character post shows 65 characters plus the suffix, and a
         * 65-character post is shown whole. The suffix has no handler of its own. Taps on the text
         * view go to its listener, which opens the detail screen.
         */
        private void setText3(TextView textView, String line) {
            if (line.length() > 65) {
                TextStyleItem one = new TextStyleItem("...查看全部").setTextColor(context.getResources().getColor(R.color.colorblue));
                String s = line.substring(0, 65);
                new StyleBuilder().addStyleItem(new TextStyleItem(s))
                        .addStyleItem(one)
                        .show(textView);
            } else {
                textView.setText(line);
            }

        }

        /**
         * Builds "author 回复 target : text". Both names are blue and clickable, each opening
         * PersonHomeActivity for its own user id.
         */
        private void setText2(TextView textView, String line, final String firstid, String line2, final String otherid, String line3) {

            TextStyleItem one = new TextStyleItem(line).setTextColor(context.getResources().getColor(R.color.colorblue)).setClickListener(new TextStyleItem.OnClickListener() {
                @Override
                public void onClick(String clickedText) {
                    Intent intent = new Intent(context, PersonHomeActivity.class);
                    intent.putExtra("id", firstid);
                    context.startActivity(intent);
                }
            });
            TextStyleItem two = new TextStyleItem(line2).setTextColor(context.getResources().getColor(R.color.colorblue)).setClickListener(new TextStyleItem.OnClickListener() {
                @Override
                public void onClick(String clickedText) {
                    Intent intent = new Intent(context, PersonHomeActivity.class);
                    intent.putExtra("id", otherid);
                    context.startActivity(intent);
                }
            });


            // Items are shown in the order added, so the two names always appear before the
            // comment text.
            new StyleBuilder().addStyleItem(one)
                    .addStyleItem(new TextStyleItem(" 回复 "))
                    .addStyleItem(two)
                    .addStyleItem(new TextStyleItem(" : " + line3))
                    .show(textView);
        }

        /**
         * Builds "author : text" with only the author's name blue and clickable.
         */
        private void setText1(TextView textView, String line, final String firstid, String line3) {

            TextStyleItem one = new TextStyleItem(line).setTextColor(context.getResources().getColor(R.color.colorblue)).setClickListener(new TextStyleItem.OnClickListener() {
                @Override
                public void onClick(String clickedText) {
                    Intent intent = new Intent(context, PersonHomeActivity.class);
                    intent.putExtra("id", firstid);
                    context.startActivity(intent);
                }
            });


            new StyleBuilder().addStyleItem(one)
                    .addStyleItem(new TextStyleItem(" : " + line3))
                    .show(textView);
        }

        /**
         * Each listener in getView starts its activity through this method, so the subclass
         * decides how to launch it. setText1 and setText2 call context.startActivity directly
         * instead.
         */
        public abstract void startActivity(Intent intent);

}
