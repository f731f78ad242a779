/*
 * Binds a JSONArray of posted moments into the rows of a ListView on a person's home screen, and
 * sends like, unlike, comment and comment-delete requests whose replies are written back into that
 * same array before notifyDataSetChanged redraws the rows. When PersonHomeActivity.ISME is true,
 * list row 0 is a publish tile that calls the subclass's publishD, and every moment is shifted
 * down one row; otherwise an empty array shows a single placeholder tile. getView attaches per-row
 * listeners that capture the moment's array index, so later API callbacks update the right JSON
 * object. Subclasses supply publishD and startActivity, and the Window passed to the constructor
 * is dimmed while the comment-delete popup is open.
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
 *
 * 功能说明:个人主页发布动态具体实现类
 */
public abstract class PersonDynamicListAdapter extends BaseAdapter {

    /**
     * Moments being shown. Each element is a JSONObject that getView reads by key, and that like,
     * dislike, send and delete change in place. It must not be null, since getCount calls length()
     * on it.
     */
    private JSONArray mJSONArray;
    private LayoutInflater mInflater = null;
    private Context context;
    /**
     * Held only for callers through setDataPerson and getDataPerson; getView does not read it.
     */
    private JSONArray mPersonFlie;
    /**
     * Id of the comment being replied to, shared by every row. "0" means a new top-level comment.
     * The comment button resets it to "0", tapping one of the three comment lines sets it to that
     * comment's id, and each such tap also copies it onto that row's send button tag, which the
     * send button reads when tapped.
     */
    private String moments_comment_id = "0";
    /**
     * Comment-delete popup. It is a field because the background tap, the cancel button and a
     * successful delete reply all dismiss it. Each call to showPopwindowMomentDelete replaces it
     * with a new instance.
     */
    private PopupWindow popupWindow;
    /**
     * Host window whose alpha backgroundAlpha changes to dim the screen behind the popup.
     */
    private Window window;
    /**
     * Shows the keyboard when a comment box opens, and hides it on send or when a row is touched.
     */
    InputMethodManager imm;
    /**
     * The window must be non-null before any comment-delete popup opens, because backgroundAlpha
     * reads and writes its attributes.
     */
    public PersonDynamicListAdapter(Context context, JSONArray jsonArray,Window window) {
        this.context = context;
        this.mJSONArray = jsonArray;
        this.mInflater = LayoutInflater.from(context);
        this.window=window;
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

    }


    /**
     * Activity 调用Adapter里面的数据刷新ListView
     */
    public void setData(JSONArray jsonArray) {

        // Stores the caller's array reference itself, so the in-place edits made by like, dislike,
        // send and delete land in this same object.
        this.mJSONArray = jsonArray;
        notifyDataSetChanged();
    }

    /**
     * Activity 调用ListView的数据使用
     */
    public JSONArray getData() {
        return mJSONArray;
    }


    /**
     * Activity 调用Adapter里面的数据刷新ListView
     */
    public void setDataPerson(JSONArray jsonArray) {

        // Triggers a redraw of the list even though the rows do not read this array.
        this.mPersonFlie = jsonArray;
        notifyDataSetChanged();
    }


    /**
     * Activity 调用ListView的数据使用
     */
    public JSONArray getDataPerson() {
        return mPersonFlie;
    }

    /**
     * Activity 调用Adapter里面的数据刷新ListView
     */
    public void appendData(JSONArray jsonArray) {


        try {
            // The joined array replaces the current one. If joinJSONArray throws, the assignment
            // is skipped, the old array stays, and the list is still refreshed below.
            this.mJSONArray = CommonUtils.joinJSONArray(this.mJSONArray, jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        // Row count depends on whose page this is. Own page with 5 moments gives 6 (publish tile
        // plus 5). Another user's page with 5 gives 5. With 0 moments both cases give 1, which
        // getView turns into the publish tile or the no-moments image.
        int count = 0;
        if (mJSONArray.length() == 0) {
            count = 1;
        } else {
            if (PersonHomeActivity.ISME) {
                count = mJSONArray.length() + 1;
            } else {
                count = mJSONArray.length();
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object object = null;
        try {
            // On the own page, list row 1 maps to array index 0. Row 0 maps to index -1, which
            // JSONArray.get rejects with a JSONException, so null is returned.
            object = mJSONArray.get(PersonHomeActivity.ISME ? position - 1 : position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;

    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, not a moment id.
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // ViewHolder pattern: inflation and the findViewById lookups run only for a new view. A
        // recycled view carries its holder in its tag, so every field set below must be reset on
        // each bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.persondynamic_listitem, null);
            holder.mLayParent = (AutoLinearLayout) convertView
                    .findViewById(R.id.LayParent);
            holder.mLlay2 = (AutoLinearLayout) convertView.findViewById(R.id.Llay2);
            holder.mLlayLike = (LinearLayout) convertView.findViewById(R.id.LlayLike);
            holder.mLlayComment = (LinearLayout) convertView.findViewById(R.id.LlayComment);
            holder.mLlayShare = (LinearLayout) convertView.findViewById(R.id.LlayShare);
            holder.mLlaySend = (LinearLayout) convertView.findViewById(R.id.LlaySend);
            holder.mIvicon = (ImageView) convertView.findViewById(R.id.IvItemIcon);
            holder.mIvPhoto = (ImageView) convertView.findViewById(R.id.IvItemPhoto);
            holder.mIvLike = (ImageView) convertView.findViewById(R.id.IvItemLike);
            holder.mAKGvFour = (AKGridView) convertView.findViewById(R.id.AKGvFour);
            holder.mAKGvMore = (AKGridView) convertView.findViewById(R.id.AKGvMore);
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
            holder.mIvAdd = (ImageView) convertView.findViewById(R.id.IvAdd);
            holder.mview = convertView.findViewById(R.id.view);
            holder.mVLine = convertView.findViewById(R.id.VLine);
            holder.mTvCommentSend = (TextView) convertView.findViewById(R.id.TvCommentSend);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int position;
        final int i;

        // On the own page, position 0 is always the publish tile. The content block is hidden, the
        // tile is shown and wired to publishD, and the method returns early so no moment data is
        // read for this row.
        if (PersonHomeActivity.ISME) {
            if (pos == 0) {
                holder.mLayParent.setVisibility(View.GONE);
                holder.mLlay2.setVisibility(View.VISIBLE);
                holder.mIvAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        publishD();
                    }
                });
                return convertView;
            }
            // position and i both hold the array index; i is final so the listeners created below
            // can capture it. Example: own page, list row 3 becomes index 2.
            position = pos - 1;
            i = position;
        } else {
            // Another user's page with no moments has exactly one row. It shows the tile with the
            // nodynamic image instead of moment content.
            if (mJSONArray.length() == 0) {
                holder.mLayParent.setVisibility(View.GONE);
                holder.mLlay2.setVisibility(View.VISIBLE);
                holder.mIvAdd.setImageResource(R.mipmap.nodynamic);
                return convertView;
            }
            position = pos;
            i = position;
        }


        // A missing key makes getString, getJSONArray, getBoolean or getInt throw a JSONException,
        // which is caught at the end of getView. The row is then returned with only the steps done
        // before the failure applied.
        try {
            // Recycled rows can carry another moment's state, so every visibility is reset here
            // first. The send bar, the more-comments link and the divider start hidden and are
            // shown below only when this moment needs them.
            holder.mLayParent.setVisibility(View.VISIBLE);
            holder.mLlay2.setVisibility(View.GONE);
            holder.mLlaySend.setVisibility(View.GONE);
            holder.mTvCommentMore.setVisibility(View.GONE);
            holder.mview.setVisibility(View.GONE);

            CommonUtils.showICon(mJSONArray.getJSONObject(position).getString("user_avatar_sd_url"), holder.mIvicon);

            // The listener reads index i when tapped, not at bind time, so it uses whatever object
            // sits at that index at tap time.
            holder.mIvicon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PersonHomeActivity.class);
                    try {
                        intent.putExtra("id", mJSONArray.getJSONObject(i).getString("user_id"));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            final JSONArray array = mJSONArray.getJSONObject(position).getJSONArray("picture_url_list");


            // Picture count picks the layout. 0 hides all image views, 1 uses the single large
            // ImageView, 2 or 4 use the AKGvFour grid, and any other count (3, or 5 and up) uses
            // AKGvMore. Example: 4 pictures go to AKGvFour and 3 go to AKGvMore.
            if (array.length() == 0) {
                holder.mIvPhoto.setVisibility(View.GONE);
                holder.mAKGvFour.setVisibility(View.GONE);
                holder.mAKGvMore.setVisibility(View.GONE);
            } else if (array.length() == 1) {
                holder.mIvPhoto.setVisibility(View.VISIBLE);
                holder.mAKGvFour.setVisibility(View.GONE);
                holder.mAKGvMore.setVisibility(View.GONE);

                // The empty-string prefix turns the element into a String. Values that start with
                // http get the OSSUtils.ossCut(300, 300) suffix before loading, and other values
                // load unchanged. The tap viewer below gets the URL without that suffix.
                String urls = "" + mJSONArray.getJSONObject(position).getJSONArray("picture_url_list").get(0).toString();
                if (urls.startsWith("http")) {
                    CommonUtils.showBigPhoto(urls + OSSUtils.ossCut(300, 300), holder.mIvPhoto);


                } else {
                    CommonUtils.showBigPhoto(urls, holder.mIvPhoto);
                }
                // One-element list so the full-screen viewer opens at index 0 on the single photo.
                final ArrayList<String> list = new ArrayList<>();
                list.add(urls);
                holder.mIvPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        CommonUtils.showBigImageView(context, list, 0);
                    }
                });

            } else if (array.length() == 4 || array.length() == 2) {
                holder.mIvPhoto.setVisibility(View.GONE);
                holder.mAKGvFour.setVisibility(View.VISIBLE);
                holder.mAKGvMore.setVisibility(View.GONE);
                // The grid adapter gets the raw JSON array, while the list built below copies each
                // element as a String for the full-screen viewer.
                holder.mAKGvFour.setAdapter(new ImageBuyerGridAdapter(context, array, 200));
                final ArrayList<String> list = new ArrayList<>();
                for (int j = 0; j < array.length(); j++) {
                    list.add(array.get(j).toString());
                }
                // Inside this listener, position is the tapped grid cell, so the viewer opens at
                // that picture rather than at the list row.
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
                // Same wiring as the two- and four-picture grid, but on the other grid view.
                holder.mAKGvMore.setAdapter(new ImageBuyerGridAdapter(context, array, 200));
                final ArrayList<String> list = new ArrayList<>();
                for (int j = 0; j < array.length(); j++) {
                    list.add(array.get(j).toString());
                }
                holder.mAKGvMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        CommonUtils.showBigImageView(context, list, position);
                    }
                });
            }

            // Like state is kept in the like layout's tag as "like" or "dislike", so the click
            // handler picks the request without reading the JSON again.
            boolean isLike = mJSONArray.getJSONObject(position).getBoolean("is_like");

            if (isLike) {
                holder.mIvLike.setImageResource(R.mipmap.yao_icon_love);
                holder.mLlayLike.setTag("like");
            } else {

                holder.mIvLike.setImageResource(R.mipmap.yao_icon_love_gray);
                holder.mLlayLike.setTag("dislike");
            }
            holder.mTvName.setText(mJSONArray.getJSONObject(position).getString("user_alias"));
            // publish_time is read as a string and formatted by CommonUtils.getDateToString.
            holder.mTvTime.setText(CommonUtils.getDateToString(mJSONArray.getJSONObject(position).getString("publish_time")));


            // Empty content hides the text view. A missing content key throws here instead and
            // ends the bind through the catch below.
            if (TextUtils.isEmpty(mJSONArray.getJSONObject(position).getString("content"))) {
                holder.mTvContent.setVisibility(View.GONE);

            } else {
                holder.mTvContent.setVisibility(View.VISIBLE);
                // setText3 shortens long content to a preview.
                setText3(holder.mTvContent, mJSONArray.getJSONObject(position).getString("content"));
            }
            holder.mTvLikeNumber.setText(CommonUtils.max99(mJSONArray.getJSONObject(position).getString("like_count")));
            holder.mTvCommentNumber.setText(CommonUtils.max99(mJSONArray.getJSONObject(position).getString("comment_count")));
            // All three comment lines start hidden; the checks on comment_list below re-show one
            // per available entry.
            holder.mTvCommentContent1.setVisibility(View.GONE);
            holder.mTvCommentContent2.setVisibility(View.GONE);
            holder.mTvCommentContent3.setVisibility(View.GONE);


            // Moments carrying a no_click key are display-only. The else branch clears the main
            // listeners so a recycled row does not keep handlers from a moment bound earlier, and
            // the comment lines stay hidden from above.
            if (!mJSONArray.getJSONObject(position).has("no_click")) {
                holder.mLlayLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String id = null;
                        try {
                            // Login check. If user_id cannot be read, id stays null, and
                            // TextUtils.isEmpty(null) is true, so the user is sent to the login
                            // screen.
                            id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (TextUtils.isEmpty(id)) {
                            Intent intent = new Intent(context, LoginUpActivity.class);
                            startActivity(intent);
                        } else {
                            // The tag set during binding decides: already liked means unlike,
                            // anything else means like. Both calls update is_like on success and
                            // redraw, and the redraw sets the tag again.
                            if (holder.mLlayLike.getTag().equals("like")) {
                                dislike(i);

                            } else {
                                like(i);
                            }
                        }
                    }
                });

                // Only the first three entries of comment_list are drawn, one per comment
                // TextView.
                final JSONArray arrayComment = mJSONArray.getJSONObject(position).getJSONArray("comment_list");

                // With no comments the divider is hidden. With one or more it is shown together
                // with mview and the first comment line.
                if (arrayComment.length() == 0) {

                    holder.mVLine.setVisibility(View.GONE);
                }

                if (arrayComment.length() > 0) {
                    holder.mVLine.setVisibility(View.VISIBLE);
                    holder.mview.setVisibility(View.VISIBLE);
                    holder.mTvCommentContent1.setVisibility(View.VISIBLE);
                    // A reply_comment_id of "0" marks a top-level comment, shown as "name : text".
                    // Any other value is a reply, shown as "name 回复 target : text" with both names
                    // clickable.
                    if (arrayComment.getJSONObject(0).getString("reply_comment_id").equals("0")) {
                        setText1(holder.mTvCommentContent1, arrayComment.getJSONObject(0).getString("user_alias"),
                                arrayComment.getJSONObject(0).getString("user_id"),
                                arrayComment.getJSONObject(0).getString("comment_content"));
                    } else {
                        setText2(holder.mTvCommentContent1, arrayComment.getJSONObject(0).getString("user_alias"),
                                arrayComment.getJSONObject(0).getString("user_id"),
                                arrayComment.getJSONObject(0).getString("reply_to_user_alias"),
                                arrayComment.getJSONObject(0).getString("reply_to_user_id"),
                                arrayComment.getJSONObject(0).getString("comment_content"));
                    }
                }
                // Second line appears only when at least two comments exist; same top-level or
                // reply choice as the first.
                if (arrayComment.length() > 1) {
                    holder.mTvCommentContent2.setVisibility(View.VISIBLE);
                    if (arrayComment.getJSONObject(1).getString("reply_comment_id").equals("0")) {
                        setText1(holder.mTvCommentContent2, arrayComment.getJSONObject(1).getString("user_alias"),
                                arrayComment.getJSONObject(1).getString("user_id"),
                                arrayComment.getJSONObject(1).getString("comment_content"));
                    } else {
                        setText2(holder.mTvCommentContent2, arrayComment.getJSONObject(1).getString("user_alias"),
                                arrayComment.getJSONObject(1).getString("user_id"),
                                arrayComment.getJSONObject(1).getString("reply_to_user_alias"),
                                arrayComment.getJSONObject(1).getString("reply_to_user_id"),
                                arrayComment.getJSONObject(1).getString("comment_content"));
                    }
                }


                // Third line appears only when at least three comments exist.
                if (arrayComment.length() > 2) {
                    holder.mTvCommentContent3.setVisibility(View.VISIBLE);
                    if (arrayComment.getJSONObject(2).getString("reply_comment_id").equals("0")) {
                        setText1(holder.mTvCommentContent3, arrayComment.getJSONObject(2).getString("user_alias"),
                                arrayComment.getJSONObject(2).getString("user_id"),
                                arrayComment.getJSONObject(2).getString("comment_content"));
                    } else {
                        setText2(holder.mTvCommentContent3, arrayComment.getJSONObject(2).getString("user_alias"),
                                arrayComment.getJSONObject(2).getString("user_id"),
                                arrayComment.getJSONObject(2).getString("reply_to_user_alias"),
                                arrayComment.getJSONObject(2).getString("reply_to_user_id"),
                                arrayComment.getJSONObject(2).getString("comment_content"));
                    }
                }

                // The more link depends on the server's comment_count, not on the list length.
                // Example: comment_count 5 with three entries shows it, and 3 does not.
                if (mJSONArray.getJSONObject(position).getInt("comment_count") > 3) {

                    holder.mTvCommentMore.setVisibility(View.VISIBLE);
                }

                // Sharing needs no login. With empty content, the title names the poster and the
                // body is fixed text. With content, the content becomes the title and the poster
                // line becomes the body.
                holder.mLlayShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareBean mShareBean = new ShareBean();

                        try {
                            if (TextUtils.isEmpty(mJSONArray.getJSONObject(i).getString("content"))) {

                                mShareBean.setTitle("我分享了" + mJSONArray.getJSONObject(i).getString("user_alias") + "的航空圈动态，快来围观吧");
                                mShareBean.setContent("这里有好看的航空圈");

                            } else {

                                mShareBean.setTitle(mJSONArray.getJSONObject(i).getString("content"));
                                mShareBean.setContent("我分享了" + mJSONArray.getJSONObject(i).getString("user_alias") + "的航空圈动态，快来围观吧");

                            }


                            // The share image is the moment's first picture, or Const.LOGOURL when
                            // it has none.
                            if (mJSONArray.getJSONObject(i).getJSONArray("picture_url_list").length() == 0) {

                                mShareBean.setUmImage(new UMImage(context, Const.LOGOURL));
                            } else {

                                mShareBean.setUmImage(new UMImage(context, mJSONArray.getJSONObject(i).getJSONArray("picture_url_list").get(0).toString()));
                            }

                            // The share link carries this moment's moments_id as a query
                            // parameter.
                            mShareBean.setUrl("http://m.app.example/share/moments_share.html?momentsId=" + mJSONArray.getJSONObject(i).getString("moments_id"));

                            UmengShareUtils.defultShare(context, mShareBean);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

                // Comment button: after the same login check, it opens this row's send bar for a
                // new top-level comment.
                holder.mLlayComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String id = null;
                        try {
                            id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (TextUtils.isEmpty(id)) {
                            Intent intent = new Intent(context, LoginUpActivity.class);
                            startActivity(intent);
                        } else {
                            // The field is shared by all rows, so the value is also put on this
                            // row's send button tag. A later send then posts a new comment instead
                            // of reusing a reply id set by a tap on another comment line.
                            moments_comment_id = "0";
                            holder.mTvCommentSend.setTag(moments_comment_id);
                            holder.mLlaySend.setVisibility(View.VISIBLE);
                            holder.mEtCommentContent.setText("");
                            holder.mEtCommentContent.setHint("说说你的心得吧...");

                            // Focus goes to the field before the keyboard is shown, so typed
                            // text lands in this row's comment box.
                            holder.mEtCommentContent.requestFocus();
                            imm.showSoftInput(holder.mEtCommentContent, 0);
                        }
                    }
                });


                // Send order matters: the keyboard and bar close, the typed text is read, and only
                // then is the box cleared. The reply id comes from this button's tag, which was
                // set by the comment button or by a comment-line tap.
                holder.mTvCommentSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        imm.hideSoftInputFromWindow(holder.mEtCommentContent.getWindowToken(), 0);

                        holder.mLlaySend.setVisibility(View.GONE);
                        String content = holder.mEtCommentContent.getText().toString();

                        holder.mEtCommentContent.setText("");

                        send(i, content, (String) holder.mTvCommentSend.getTag());
                    }
                });

                // Tapping the first comment line: if the logged-in user wrote that comment, the
                // delete popup opens and the handler returns. Otherwise the send bar opens as a
                // reply to that comment, with a hint naming its author.
                holder.mTvCommentContent1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String id = null;
                        try {
                            id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (TextUtils.isEmpty(id)) {
                            Intent intent = new Intent(context, LoginUpActivity.class);
                            startActivity(intent);
                        } else {

                            try {
                                // The stored user id is read again here and compared with the
                                // comment author's user_id.
                                String userid = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                                if (userid.equals(arrayComment.getJSONObject(0).getString("user_id"))) {

                                    showPopwindowMomentDelete(arrayComment.getJSONObject(0).getString("moments_comment_id"), 0, holder.mTvCommentContent2, i);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            holder.mLlaySend.setVisibility(View.VISIBLE);
                            try {
                                // Sets the reply target to this comment's id, both in the shared
                                // field and on this row's send button tag.
                                moments_comment_id = arrayComment.getJSONObject(0).getString("moments_comment_id");
                                holder.mTvCommentSend.setTag(moments_comment_id);
                                holder.mEtCommentContent.setText("");
                                holder.mEtCommentContent.setHint("回复" + arrayComment.getJSONObject(0).getString("user_alias"));
                                holder.mEtCommentContent.requestFocus();
                                imm.showSoftInput(holder.mEtCommentContent, 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });


                // Same flow as the first comment line, for comment index 1.
                holder.mTvCommentContent2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String id = null;
                        try {
                            id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (TextUtils.isEmpty(id)) {
                            Intent intent = new Intent(context, LoginUpActivity.class);
                            startActivity(intent);
                        } else {

                            try {
                                String userid = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                                if (userid.equals(arrayComment.getJSONObject(1).getString("user_id"))) {

                                    // Index 1 tells the popup which comment is meant; the view
                                    // argument only anchors the popup to the root view.
                                    showPopwindowMomentDelete(arrayComment.getJSONObject(1).getString("moments_comment_id"), 1, holder.mTvCommentContent2, i);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            holder.mLlaySend.setVisibility(View.VISIBLE);
                            try {
                                moments_comment_id = arrayComment.getJSONObject(1).getString("moments_comment_id");
                                holder.mTvCommentSend.setTag(moments_comment_id);
                                holder.mEtCommentContent.setText("");
                                holder.mEtCommentContent.setHint("回复" + arrayComment.getJSONObject(1).getString("user_alias"));
                                holder.mEtCommentContent.requestFocus();
                                imm.showSoftInput(holder.mEtCommentContent, 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });


                // Same flow as the first comment line, for comment index 2.
                holder.mTvCommentContent3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String id = null;
                        try {
                            id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (TextUtils.isEmpty(id)) {
                            Intent intent = new Intent(context, LoginUpActivity.class);
                            startActivity(intent);
                        } else {

                            try {
                                String userid = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                                if (userid.equals(arrayComment.getJSONObject(2).getString("user_id"))) {

                                    showPopwindowMomentDelete(arrayComment.getJSONObject(2).getString("moments_comment_id"), 2, holder.mTvCommentContent2, i);

                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            holder.mLlaySend.setVisibility(View.VISIBLE);
                            try {
                                moments_comment_id = arrayComment.getJSONObject(2).getString("moments_comment_id");
                                holder.mTvCommentSend.setTag(moments_comment_id);
                                holder.mEtCommentContent.setText("");
                                holder.mEtCommentContent.setHint("回复" + arrayComment.getJSONObject(2).getString("user_alias"));
                                holder.mEtCommentContent.requestFocus();
                                imm.showSoftInput(holder.mEtCommentContent, 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });


                // Report needs login. It opens ReportActivity with the moment id and type MOMENTS;
                // if moments_id cannot be read, the activity still starts without the id extra.
                holder.mIvReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String id = null;
                        try {
                            id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (TextUtils.isEmpty(id)) {
                            Intent intent = new Intent(context, LoginUpActivity.class);
                            startActivity(intent);
                        } else {

                            Intent intent = new Intent(context, ReportActivity.class);
                            try {
                                intent.putExtra("id", mJSONArray.getJSONObject(i).getString("moments_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            intent.putExtra("type", "MOMENTS");
                            startActivity(intent);
                        }
                    }
                });


                // Tapping the text opens the details screen with the moment id and the array index
                // i, not the list row.
                holder.mTvContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, DynamicDetailsActivity.class);
                        try {
                            intent.putExtra("id", mJSONArray.getJSONObject(i).getString("moments_id"));
                            intent.putExtra("position", i);
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Tapping anywhere else on the moment's block opens the same details screen.
                holder.mLayParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, DynamicDetailsActivity.class);
                        try {
                            intent.putExtra("id", mJSONArray.getJSONObject(i).getString("moments_id"));
                            intent.putExtra("position", i);
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Any touch on the row closes the keyboard and the send bar. Returning false
                // leaves the event unconsumed, so the click listener still fires and one tap both
                // closes the bar and opens details.
                holder.mLayParent.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        imm.hideSoftInputFromWindow(holder.mEtCommentContent.getWindowToken(), 0);

                        holder.mLlaySend.setVisibility(View.GONE);

                        return false;
                    }
                });

            } else {
                // Display-only moment: listeners from a moment bound earlier to this recycled view
                // are removed.
                holder.mLlayLike.setOnClickListener(null);
                holder.mLlayComment.setOnClickListener(null);
                holder.mLlayShare.setOnClickListener(null);
                holder.mIvReport.setOnClickListener(null);
                holder.mTvContent.setOnClickListener(null);
                holder.mLayParent.setOnClickListener(null);
            }

        } catch (
                JSONException e
                )

        {
            // A JSON error only logs; the partly bound row is still returned below.
            e.printStackTrace();
        }

        return convertView;

    }

    //发布动态
    public abstract void publishD();

    /**
     * 由子类负责启动页面
     *
     * @param intent
     */
    public abstract void startActivity(Intent intent);


    /**
     * Caches a row's child views and is stored in the row's tag. mLlay2 and mIvAdd form the
     * publish or no-moments tile, and mLayParent holds the moment content.
     */
    static class ViewHolder {

        public ImageView mIvicon;
        public ImageView mIvPhoto;
        public ImageView mIvLike;
        public ImageView mIvComment;
        public TextView mTvName;
        public TextView mTvTime;
        public TextView mTvLikeNumber;
        public TextView mTvCommentNumber;
        public AutoLinearLayout mLayParent;
        public TextView mTvCommentContent1;
        public ImageView mIvReport;
        public TextView mTvCommentContent2;

        public EditText mEtCommentContent;
        public TextView mTvCommentContent3;
        public TextView mTvContent;
        public View mVLine;
        public TextView mTvCommentMore;
        public LinearLayout mLlayLike;
        public LinearLayout mLlayComment;
        public LinearLayout mLlayShare;
        public LinearLayout mLlaySend;


        public AutoLinearLayout mLlay2;

        public AKGridView mAKGvFour;
        public AKGridView mAKGvMore;
        public ImageView mIvAdd;
        public View mview;
        public TextView mTvCommentSend;


    }


    /**
     * 功能说明:删除评论弹窗
     */
    private void showPopwindowMomentDelete(String moments_comment_id, int i, View view, int postion) {
        //设定布局
        View contentView = LayoutInflater.from(context).inflate(R.layout.popview_moment_detete, null);
        // A new popup is built on every call and replaces the field. It spans the full width and
        // sits at the bottom of the root view of the passed view, which is used only for that
        // placement.
        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);//设定弹窗布局
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);//设定点击弹窗外部弹窗消失
        // The window dims to 0.3 before the popup shows, and the dismiss listener restores 1.0.
        // Every dismiss path (background tap, cancel, or a successful delete) therefore undims the
        // screen.
        backgroundAlpha(0.3f);
        popupWindow.showAtLocation(view.getRootView().getRootView(), Gravity.BOTTOM, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                backgroundAlpha(1.0f);

            }
        });

        // Button listeners are wired after showing. The comment id, its index in the list and the
        // moment's array index are passed through.
        initPopwindowMomentDelete(contentView, moments_comment_id, i, postion);
    }


    /**
     * 设置窗口的透明度
     *
     * @param bgAlpha 透明度
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changing the copy returned by getAttributes has no effect until setAttributes applies
        // it, so both steps are needed. 1.0 is fully opaque and 0.3 dims the screen.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = bgAlpha; // 0.0-1.0
        window.setAttributes(lp);
    }

    /**
     * 功能说明:初始化评论删除窗口
     */
    private void initPopwindowMomentDelete(View contentView, final String moments_comment_id, final int i, final int postion) {
        // R.id.View is the popup's background area. Tapping it or the cancel button dismisses the
        // popup.
        TextView mTvDeleteM = (TextView) contentView.findViewById(R.id.TvDeleteM);
        TextView mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);
        View viewBackground = contentView.findViewById(R.id.View);
        viewBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();

            }
        });
        // The delete button does not dismiss the popup itself. The popup stays open until delete's
        // success reply closes it, and a non-zero result code leaves it open with a toast.
        mTvDeleteM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete(moments_comment_id, i, postion);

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
     * 功能说明:删除评论接口
     */
    private void delete(String moments_comment_id, int i, final int postion) {
        // Builds a Moments.DeleteComment request with the comment id, the moment id, returnCount
        // and the user id. If the stored user info cannot be read, userId stays an empty string
        // and is still sent.
        ApiParam params = ApiParam.create();
        String userId = "";


        try {
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.addParam("service", "Moments.DeleteComment");
        params.addParam("commentId", moments_comment_id);
        try {
            params.addParam("momentsId", mJSONArray.getJSONObject(postion).getString("moments_id"));
            // Asks for three comments back, the same count as the comment lines getView can show.
            params.addParam("returnCount", 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.addParam("userId", userId);
        Api.post("", params, new ApiCallback(context, true) {

            @Override
            public void handleSuccess(ApiResult result) {
                // Code 0 is success: the popup closes and the server's comment_list and
                // moments_comment_count replace the moment's local values before a redraw. The
                // deleted comment disappears because the server's list replaces the local one, not
                // because it is removed here. Other codes show the server message, and
                // handleFailure does nothing.
                if (result.getCode() == 0) {
                    try {
                        popupWindow.dismiss();
                        JSONArray commentList = result.getdata().getJSONObject("info").getJSONArray("comment_list");
                        mJSONArray.getJSONObject(postion).put("comment_list", commentList);
                        String newcount = result.getdata().getJSONObject("info").getString("moments_comment_count");

                        // The count is stored as the server's string; getView later reads it with
                        // getInt, which org.json parses from a numeric string.
                        mJSONArray.getJSONObject(postion).put("comment_count", newcount);
                        notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showToast(context, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String s) {
            }
        }, context);
    }


    /**
     * 功能说明:点赞接口
     */
    private void like(final int position) {
        // userId defaults to an empty string and is sent even if reading the stored user info
        // fails.
        ApiParam param = ApiParam.create();
        String userId = "";


        param.addParam("service", "Moments.Like");
        try {
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");

            param.addParam("momentsId", mJSONArray.getJSONObject(position).getString("moments_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        Api.post("", param, new ApiCallback(context, true) {

            @Override
            public void handleSuccess(ApiResult result) {
                // On code 0, is_like becomes true and like_count is taken from the server's reply.
                // The redraw then sets the like icon and the "like" tag from the new values. Other
                // codes show a short toast.
                if (result.getCode() == 0) {
                    try {
                        mJSONArray.getJSONObject(position).put("is_like", true);

                        mJSONArray.getJSONObject(position).put("like_count", result.getdata().getJSONObject("info").getString("like_count"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    notifyDataSetChanged();
                } else {
                    ToastKit.showShort(context, result.getMsg());
                }

            }

            @Override
            public void handleFailure(Exception e, String s) {
            }
        }, context);
    }


    /**
     * 功能说明:评论接口
     */
    private void send(final int position, String content, String replyCommentId) {
        // replyCommentId is "0" for a new top-level comment, or the id of the comment being
        // replied to.
        ApiParam params = ApiParam.create();
        String userId = null;
        try {
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");

            params.addParam("service", "Moments.AddComment");
            params.addParam("momentsId", mJSONArray.getJSONObject(position).getString("moments_id"));
            params.addParam("userId", userId);
            params.addParam("content", content);
            params.addParam("replyCommentId", replyCommentId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api.post("", params, new ApiCallback(context, true) {

            @Override
            public void handleSuccess(ApiResult result) {
                // Success also shows the server's message. The moment's comment_count and
                // comment_list are then replaced from info, so the new comment appears if it falls
                // within the returned list.
                if (result.getCode() == 0) {
                    ToastKit.showToast(context, result.getMsg());
                    try {
                        JSONArray array = result.getdata().getJSONObject("info").getJSONArray("comment_list");


                        mJSONArray.getJSONObject(position).put("comment_count", result.getdata().getJSONObject("info").getString("moments_comment_count"));

                        mJSONArray.getJSONObject(position).put("comment_list", array);
                        notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    ToastKit.showToast(context, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String s) {

            }
        }, context);
    }


    /**
     * 功能说明:取消点赞接口
     */
    private void dislike(final int position) {
        // Mirror of like with Moments.Unlike. userId defaults to an empty string.
        ApiParam param = ApiParam.create();
        String userId = "";


        param.addParam("service", "Moments.Unlike");
        try {
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
            param.addParam("momentsId", mJSONArray.getJSONObject(position).getString("moments_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        Api.post("", param, new ApiCallback(context, true) {

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // On code 0, is_like becomes false and the server's like_count replaces
                        // the local one. The redraw then sets the gray icon and the "dislike" tag.
                        mJSONArray.getJSONObject(position).put("is_like", false);
                        mJSONArray.getJSONObject(position).put("like_count", result.getdata().getJSONObject("info").getString("like_count"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    notifyDataSetChanged();

                } else {
                    ToastKit.showShort(context, result.getMsg());
                }

            }

            @Override
            public void handleFailure(Exception e, String s) {
            }
        }, context);

    }

    /**
     * 功能说明:调用TextStyle文本框控件
     */


    //点击文本框"全文"
    private void setText3(TextView view, String content) {
        TextStyleItem two;
        // Content longer than 65 characters shows its first 65 followed by a blue "...查看全部" item.
        // Example: 100 characters show 65 plus the label, while exactly 65 are shown whole. The
        // label has no click handler of its own; tapping the TextView opens details through the
        // listener set in getView.
        if (content.length() > 65) {
            two = new TextStyleItem("...查看全部").setTextColor(context.getResources().getColor(R.color.colorblue));
            String preview = content.substring(0, 65);
            new StyleBuilder()
                    .addStyleItem(new TextStyleItem(preview))
                    .addStyleItem(two)
                    .show(view);
        } else {
            view.setText(content);
        }
    }


    //点击文本框"某人回复某人"
    private void setText2(TextView view, String userName1, final String id1, String userName2, final String id2, String content) {

        // Each blue name is clickable and opens PersonHomeActivity with its own user id. These
        // calls go through context.startActivity directly, not through the abstract startActivity.
        TextStyleItem one = new TextStyleItem(userName1).setTextColor(context.getResources().getColor(R.color.colorblue))
                .setClickListener(new TextStyleItem.OnClickListener() {
                    @Override
                    public void onClick(String text) {
                        Intent intent = new Intent(PersonDynamicListAdapter.this.context, PersonHomeActivity.class);
                        intent.putExtra("id", id1);
                        context.startActivity(intent);

                    }
                });
        TextStyleItem two = new TextStyleItem(userName2).setTextColor(context.getResources().getColor(R.color.colorblue))
                .setClickListener(new TextStyleItem.OnClickListener() {
                    @Override
                    public void onClick(String text) {
                        Intent intent = new Intent(PersonDynamicListAdapter.this.context, PersonHomeActivity.class);
                        intent.putExtra("id", id2);
                        context.startActivity(intent);

                    }
                });
        // Order of the styled items: replier name, " 回复 ", replied-to name, then " : " and the
        // comment text.
        new StyleBuilder()
                .addStyleItem(one)
                .addStyleItem(new TextStyleItem(" 回复 "))
                .addStyleItem(two)
                .addStyleItem(new TextStyleItem(" : " + content))
                .show(view);


    }


    //点击文本框"某人发表"
    private void setText1(TextView view, String userName, final String id, String content) {

        // Only the author's name is clickable; it opens that user's home page by id.
        TextStyleItem one = new TextStyleItem(userName).setTextColor(context.getResources().getColor(R.color.colorblue))
                .setClickListener(new TextStyleItem.OnClickListener() {
                    @Override
                    public void onClick(String text) {
                        Intent intent = new Intent(PersonDynamicListAdapter.this.context, PersonHomeActivity.class);
                        intent.putExtra("id", id);
                        context.startActivity(intent);

                    }
                });

        // Renders "name : text", with only the name styled blue.
        new StyleBuilder()
                .addStyleItem(one)
                .addStyleItem(new TextStyleItem(" : " + content))
                .show(view);
    }

}
