/*
 * Shows a user's posts, held in one JSONArray, as rows of a list. When PersonHomeActivity.ISME is
 * true, the first row is a publish button and each data row is shifted down by one. When it is
 * false and the array is empty, a single placeholder row is shown instead. getView binds each row
 * and attaches click handlers. Those handlers call like, dislike and send, which post to Api and,
 * on code 0, write the server's values into the same JSONObject and call notifyDataSetChanged to
 * redraw. Subclasses supply publishN and startActivity; the popup helpers dim the window through
 * backgroundAlpha.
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

public abstract class PersonNoteListAdapter extends BaseAdapter {


    private LayoutInflater mInflater = null;
    /**
     * The single data source for every row. Click handlers read it by index when clicked, and the
     * network callbacks write into its elements, so a caller holding the same array sees those
     * edits.
     */
    private JSONArray mJSONArray;

    String moments_comment_id;
    private Context context;

    /**
     * Holds the most recently shown delete popup, so the listeners set up in
     * initPopwindowMomentDelete dismiss that one.
     */
    private PopupWindow popupWindow;
    /**
     * The window whose alpha backgroundAlpha changes to dim the screen behind the popup.
     */
    private Window window;

    /**
     * Used to hide the soft keyboard before a comment is sent and when a row is touched.
     */
    InputMethodManager imm;

    public PersonNoteListAdapter(Context context, JSONArray mJSONArray, Window window) {
        this.context = context;
        this.mJSONArray = mJSONArray;
        mInflater = LayoutInflater.from(context);
        this.window = window;
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    /**
     * Replaces the array reference without copying it, then redraws every row.
     */
    public void setData(JSONArray mJSONArray) {
        this.mJSONArray = mJSONArray;
        notifyDataSetChanged();
    }

    public JSONArray getData() {
        return mJSONArray;
    }

    /**
     * Appends the new items to the current array through CommonUtils.joinJSONArray. If the join
     * throws, the assignment is skipped and the old array stays, but the list is still notified.
     */
    public void appendData(JSONArray mJSONArray) {
        try {
            this.mJSONArray = CommonUtils.joinJSONArray(this.mJSONArray, mJSONArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * Called when the header row's add image is clicked. The subclass decides what publishing
     * means.
     */
    public abstract void publishN();

    /**
     * All navigation from a row, to another profile, to login or to post details, goes through
     * this hook rather than through context.
     */
    public abstract void startActivity(Intent intent);

    /**
     * Returns one extra slot for the header when ISME is true. For an empty array it returns 1
     * either way: the header or the placeholder. Examples: ISME with 3 posts gives 4, and not ISME
     * with 3 posts gives 3.
     */
    @Override
    public int getCount() {
        if (mJSONArray.length() == 0) {
            return 1;
        } else {
            if (PersonHomeActivity.ISME) {
                return mJSONArray.length() + 1;
            } else {
                return mJSONArray.length();
            }
        }

    }

    /**
     * The position is used directly as an array index, with no shift for a header row. An index
     * outside the array makes JSONArray.get throw, which yields null here.
     */
    @Override
    public Object getItem(int position) {
        Object t;
        try {
            t = mJSONArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
            t = null;
        }
        return t;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses a recycled row when one is given. Every branch below sets both the visibility of
     * mLlay1 and mLlay2 and of each content view, so state left over from a previous row is
     * overwritten. Any JSONException from a missing key ends binding at that point and returns the
     * row as far as it got.
     */
    @Override
    public View getView(final int pos, View view, ViewGroup arg2) {

        final ViewHolder holder;
        // Looks up every child view once per inflated row and keeps them in a ViewHolder stored as
        // the row's tag, so later recycling skips findViewById.
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.listitem_note_person, null);

            holder.mLlayLike = (LinearLayout) view.findViewById(R.id.LlayLike);
            holder.mLlayComment = (LinearLayout) view.findViewById(R.id.LlayComment);
            holder.mLlayShare = (LinearLayout) view.findViewById(R.id.LlayShare);
            holder.mLlaySend = (LinearLayout) view.findViewById(R.id.LlaySend);


            holder.mIvicon = (ImageView) view.findViewById(R.id.IvItemIcon);
            holder.mIvPhoto = (ImageView) view.findViewById(R.id.IvItemPhoto);
            holder.mIvSystem = (ImageView) view.findViewById(R.id.IvSystem);
            holder.mRlayPersonal = (RelativeLayout) view.findViewById(R.id.RlayPersonal);
            holder.mAKGvFour = (AKGridView) view.findViewById(R.id.AKGvFour);
            holder.mAKGvMore = (AKGridView) view.findViewById(R.id.AKGvMore);
            holder.mIvLike = (ImageView) view.findViewById(R.id.IvItemLike);
            holder.mAlayDo = (AutoLinearLayout) view.findViewById(R.id.AlayDo);
            holder.mIvComment = (ImageView) view.findViewById(R.id.IvItemComment);

            holder.mTvName = (TextView) view.findViewById(R.id.TvItemName);
            holder.mTvTime = (TextView) view.findViewById(R.id.TvItemTime);
            holder.mTvLikeNumber = (TextView) view.findViewById(R.id.TvItemLikenumber);
            holder.mTvCommentNumber = (TextView) view.findViewById(R.id.TvItemCommentnumber);
            holder.mTvContent = (TextView) view.findViewById(R.id.TvContent);
            holder.mLayParent = (AutoLinearLayout) view.findViewById(R.id.LayParent);
            holder.mEtCommentContent = (EditText) view.findViewById(R.id.EtCommentContent);
            holder.mVe = view.findViewById(R.id.Ve);

            holder.mIvAdd = (ImageView) view.findViewById(R.id.IvAdd);

            holder.mTvNoteType = (TextView) view.findViewById(R.id.TvNoteType);
            holder.mTvTitle = (TextView) view.findViewById(R.id.TvTitle);
            holder.mTvCommentSend = (TextView) view.findViewById(R.id.TvCommentSend);

            holder.mLlay1 = (AutoLinearLayout) view.findViewById(R.id.Llay1);
            holder.mLlay2 = (AutoLinearLayout) view.findViewById(R.id.Llay2);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        try {
            int position;
            // Maps the list position to a data index. With ISME, pos 0 is the header and pos 3
            // reads item 2. Without ISME, an empty array shows only the placeholder.
            if (PersonHomeActivity.ISME) {
                if (pos == 0) {
                    holder.mLlay1.setVisibility(View.GONE);
                    holder.mLlay2.setVisibility(View.VISIBLE);
                    holder.mIvAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            publishN();
                        }
                    });
                    // Returns early, so none of the post binding or listeners below apply to the
                    // header row.
                    return view;
                } else {
                    position = pos - 1;
                }
            } else {
                if (mJSONArray.length() == 0) {
                    holder.mLlay1.setVisibility(View.GONE);
                    holder.mLlay2.setVisibility(View.VISIBLE);
                    // The placeholder reuses the header layout with a different image and no click
                    // listener.
                    holder.mIvAdd.setImageResource(R.mipmap.no_note);
                    return view;
                } else {
                    position = pos;
                }
            }

            // Reached only for real posts; switches the row back from header/placeholder layout to
            // post layout.
            holder.mLlay1.setVisibility(View.VISIBLE);
            holder.mLlay2.setVisibility(View.GONE);

            // The comment entry bar starts hidden each time a row is bound.
            holder.mLlaySend.setVisibility(View.GONE);
            holder.mTvTitle.setText(mJSONArray.getJSONObject(position).getString("post_title"));

            // Posts whose author_type is ADMIN show a thumbnail, a title and an excerpt only. The
            // author block, the action bar, the tag label and the user images are all hidden for
            // them.
            if (mJSONArray.getJSONObject(position).getString("author_type").equals("ADMIN")) {
                holder.mIvSystem.setVisibility(View.VISIBLE);
                CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getString("thumb"), holder.mIvSystem);
                if (TextUtils.isEmpty(mJSONArray.getJSONObject(position).getString("post_excerpt"))) {
                    holder.mTvContent.setVisibility(View.GONE);
                } else {
                    holder.mTvContent.setVisibility(View.VISIBLE);
                    setText3(holder.mTvContent, mJSONArray.getJSONObject(position).getString("post_excerpt"));
                }
                holder.mRlayPersonal.setVisibility(View.GONE);
                holder.mAlayDo.setVisibility(View.GONE);
                holder.mVe.setVisibility(View.VISIBLE);
                holder.mIvPhoto.setVisibility(View.GONE);
                holder.mAKGvFour.setVisibility(View.GONE);
                holder.mAKGvMore.setVisibility(View.GONE);
                holder.mTvNoteType.setVisibility(View.GONE);

            } else {
                holder.mIvSystem.setVisibility(View.GONE);
                holder.mRlayPersonal.setVisibility(View.VISIBLE);
                holder.mAlayDo.setVisibility(View.VISIBLE);
                holder.mTvNoteType.setVisibility(View.VISIBLE);
                holder.mVe.setVisibility(View.GONE);
                // Maps the tag to a label and a coloured background. Any value other than LIFE,
                // JOB or INTEREST hides the label entirely.
                if (mJSONArray.getJSONObject(position).getString("tag").equals("LIFE")) {
                    holder.mTvNoteType.setText("生活");
                    holder.mTvNoteType.setBackgroundResource(R.drawable.note_type_life);
                } else if (mJSONArray.getJSONObject(position).getString("tag").equals("JOB")) {
                    holder.mTvNoteType.setText("工作");
                    holder.mTvNoteType.setBackgroundResource(R.drawable.note_type_work);
                } else if (mJSONArray.getJSONObject(position).getString("tag").equals("INTEREST")) {
                    holder.mTvNoteType.setText("趣闻");
                    holder.mTvNoteType.setBackgroundResource(R.drawable.note_type_news);
                } else {
                    holder.mTvNoteType.setVisibility(View.GONE);
                }
                if (TextUtils.isEmpty(mJSONArray.getJSONObject(position).getString("content"))) {
                    holder.mTvContent.setVisibility(View.GONE);
                } else {
                    holder.mTvContent.setVisibility(View.VISIBLE);
                    setText3(holder.mTvContent, mJSONArray.getJSONObject(position).getString("content"));
                }
                CommonUtils.showICon(mJSONArray.getJSONObject(position).getString("avatar_url"), holder.mIvicon);
                holder.mTvName.setText(mJSONArray.getJSONObject(position).getString("user_alias"));
                holder.mTvTime.setText(CommonUtils.getDateToString(mJSONArray.getJSONObject(position).getString("post_date")));
                // Chooses the image layout by count: 0 hides all three image views, 1 uses the
                // single ImageView, 2 or 4 use the AKGvFour grid, and 3 or 5 and more use
                // AKGvMore. For example, three URLs go to AKGvMore.
                JSONArray arrayUrl = mJSONArray.getJSONObject(position).getJSONArray("image_urls");
                if (arrayUrl.length() == 0) {
                    holder.mIvPhoto.setVisibility(View.GONE);
                    holder.mAKGvFour.setVisibility(View.GONE);
                    holder.mAKGvMore.setVisibility(View.GONE);
                } else if (arrayUrl.length() == 1) {
                    holder.mIvPhoto.setVisibility(View.VISIBLE);
                    holder.mAKGvFour.setVisibility(View.GONE);
                    holder.mAKGvMore.setVisibility(View.GONE);
                    String url = arrayUrl.get(0).toString();

                    // The thumbnail loads the URL with the OSSUtils.ossCut(300, 300) suffix
                    // appended, while the list given to the viewer keeps the plain URL.
                    CommonUtils.showBigPhoto(url + OSSUtils.ossCut(300, 300), holder.mIvPhoto);
                    final ArrayList<String> list = new ArrayList<>();
                    list.add(url);
                    holder.mIvPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtils.showBigImageView(context, list, 0);
                        }
                    });
                } else if (arrayUrl.length() == 4 || arrayUrl.length() == 2) {
                    holder.mIvPhoto.setVisibility(View.GONE);
                    holder.mAKGvFour.setVisibility(View.VISIBLE);
                    holder.mAKGvMore.setVisibility(View.GONE);
                    holder.mAKGvFour.setAdapter(new ImageBuyerGridAdapter(context, arrayUrl, 200));
                    // Copies the URLs into a list so that the grid cell index passed to
                    // onItemClick opens the viewer at the matching image.
                    final ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < arrayUrl.length(); i++) {
                        list.add(arrayUrl.get(i).toString());
                    }
                    holder.mAKGvFour.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            CommonUtils.showBigImageView(context, list, i);
                        }
                    });
                } else {
                    holder.mIvPhoto.setVisibility(View.GONE);
                    holder.mAKGvFour.setVisibility(View.GONE);
                    holder.mAKGvMore.setVisibility(View.VISIBLE);
                    holder.mAKGvMore.setAdapter(new ImageBuyerGridAdapter(context, arrayUrl, 200));
                    final ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < arrayUrl.length(); i++) {
                        list.add(arrayUrl.get(i).toString());
                    }
                    holder.mAKGvMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            CommonUtils.showBigImageView(context, list, i);
                        }
                    });
                }
            }


            // Captured by the listeners below as a data index, already shifted for the header. It
            // is read against mJSONArray at click time, so after setData it refers to the new
            // array.
            final int i = position;


            holder.mIvicon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PersonHomeActivity.class);
                    try {
                        intent.putExtra("id", mJSONArray.getJSONObject(i).getString("post_author"));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // The tag set here records the current like state. The like click handler reads it to
            // choose between dislike and like, so the image and the tag must stay in step.
            if (mJSONArray.getJSONObject(position).getBoolean("is_like")) {
                holder.mIvLike.setImageResource(R.mipmap.yao_icon_love);
                holder.mLlayLike.setTag("like");
            } else {
                holder.mIvLike.setImageResource(R.mipmap.yao_icon_love_gray);
                holder.mLlayLike.setTag("dislike");
            }

            holder.mTvLikeNumber.setText(CommonUtils.max99(mJSONArray.getJSONObject(position).getString("post_like")));
            holder.mTvCommentNumber.setText(CommonUtils.max99(mJSONArray.getJSONObject(position).getString("comment_count")));
            holder.mLlayLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty user_id, including when reading the stored user info throws, counts
                    // as logged out and opens the login screen instead of sending anything.
                    String uid = "";
                    try {
                        uid = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(uid)) {
                        Intent intent = new Intent(context, LoginUpActivity.class);
                        startActivity(intent);
                    } else {
                        if (holder.mLlayLike.getTag().equals("like")) {
                            dislike(i);
                        } else {
                            like(i);
                        }
                    }
                }
            });


            holder.mLlayShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ADMIN posts share their thumbnail, title and excerpt. Other posts share
                    // their first image, or Const.LOGOURL when they have none, with the title and
                    // content. Every share link ends with the post id.
                    ShareBean mShareBean = new ShareBean();
                    try {
                        String shareurl;
                        if (mJSONArray.getJSONObject(i).getString("author_type").equals("ADMIN")) {
                            shareurl = mJSONArray.getJSONObject(i).getString("thumb");
                            mShareBean.setUmImage(new UMImage(context, shareurl));
                            mShareBean.setTitle(mJSONArray.getJSONObject(i).getString("post_title"));
                            mShareBean.setContent(mJSONArray.getJSONObject(i).getString("post_excerpt"));
                        } else {
                            JSONArray arrayUrl = mJSONArray.getJSONObject(i).getJSONArray("image_urls");
                            if (arrayUrl.length() == 0) {
                                shareurl = Const.LOGOURL;
                            } else {
                                shareurl = arrayUrl.get(0).toString();
                            }
                            mShareBean.setUmImage(new UMImage(context, shareurl));
                            mShareBean.setTitle(mJSONArray.getJSONObject(i).getString("post_title"));
                            mShareBean.setContent(mJSONArray.getJSONObject(i).getString("content"));
                        }
                        mShareBean.setUrl("http://m.shop.example/share/post_share.html?postId=" + mJSONArray.getJSONObject(i).getString("id"));
                        UmengShareUtils.defultShare(context, mShareBean);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


            holder.mTvCommentSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Hides the keyboard and the send bar, and clears the field before the
                            // request is sent, so the text is captured in content first.
                            imm.hideSoftInputFromWindow(holder.mEtCommentContent.getWindowToken(), 0);
                            holder.mLlaySend.setVisibility(View.GONE);
                            String content = holder.mEtCommentContent.getText().toString();
                            holder.mEtCommentContent.setText("");
                            send(i, content, moments_comment_id);
                        }
                    }
            );
            holder.mLayParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Passes the data index as position, not the list position, so a header row
                    // does not shift it.
                    Intent intent = new Intent(context, NoteDetailsActivity.class);

                    try {
                        intent.putExtra("id", mJSONArray.getJSONObject(i).getString("id"));
                        intent.putExtra("position", i);
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Returning false leaves the touch unconsumed, so the click listener above still fires
            // after the keyboard and send bar are hidden.
            holder.mLayParent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    imm.hideSoftInputFromWindow(holder.mEtCommentContent.getWindowToken(), 0);
                    holder.mLlaySend.setVisibility(View.GONE);
                    return false;

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return view;
    }

    /**
     * Caches one row's child views. One instance is created per inflated row and kept in its tag.
     */
    static class ViewHolder {
        public LinearLayout mLlayLike, mLlayComment, mLlayShare, mLlaySend;

        public AutoLinearLayout mAlayDo;
        public ImageView mIvicon, mIvPhoto, mIvLike, mIvComment, mIvSystem, mIvAdd;

        public TextView mTvName, mTvTime, mTvLikeNumber, mTvCommentNumber, mTvContent, mTvNoteType, mTvTitle, mTvCommentSend;

        public RelativeLayout mRlayPersonal;

        public EditText mEtCommentContent;
        public AutoLinearLayout mLayParent, mLlay1, mLlay2;
        public AKGridView mAKGvFour, mAKGvMore;
        public View mVe;

    }


    /**
     * Builds a full-width popup at the bottom of the root view and dims the window to 0.3 while it
     * is shown. The dismiss listener restores alpha 1, so each way of closing it undims the
     * screen. The view argument is used only to find the root for positioning.
     */
    private void showPopwindowMomentDelete(String moments_comment_id, int i, View view, final int postion) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popview_moment_detete, null);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);//设置外部可点击
        backgroundAlpha(0.3f);//背景变暗
        popupWindow.showAtLocation(view.getRootView().getRootView(), Gravity.BOTTOM, 0, 0);//相对容器位置
        //添加pop窗口关闭事件
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        initPopwindowMomentDelete(contentView, moments_comment_id, i, postion);
    }


    /**
     * Sets the alpha of the whole window given to the constructor, not just the list.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = bgAlpha;//0.0-1.0
        window.setAttributes(lp);
    }


    /**
     * Both the background view and the cancel text dismiss the popup stored in the field. The
     * delete text calls delete with the comment id and the post position.
     */
    private void initPopwindowMomentDelete(View contentView, final String moments_comment_id, final int i, final int postion) {
        TextView mTvDeleteM = (TextView) contentView.findViewById(R.id.TvDeleteM);
        TextView mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);

        View mView = contentView.findViewById(R.id.View);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
     * Sends Moments.DeleteComment with the comment id, the post's id at postion, returnCount 3 and
     * the user id. If reading the post id throws, momentsId and returnCount are both left out, but
     * the request is still posted.
     */
    private void delete(String moments_comment_id, int i, int postion) {
        ApiParam params = ApiParam.create();
        String uid = "";
        try {
            uid = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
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
        params.addParam("userId", uid);
        Api.post("", params, new ApiCallback(context, true) {
            @Override
            public void handleSuccess(ApiResult apiResult) {
                // On code 0 nothing is shown and the local array is left untouched. Any other code
                // shows the server's message.
                if (apiResult.getCode() != 0) {
                    ToastKit.showToast(context, apiResult.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String s) {
            }
        }, context);
    }

    /**
     * Sends Post_Post.Like for the post at the given data index. uid and postId share one try
     * block, so a failure reading the user info also leaves postId out of the request.
     */
    private void like(final int position) {
        ApiParam param = ApiParam.create();
        String uid = "";
        param.addParam("service", "Post_Post.Like");
        try {
            uid = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
            param.addParam("postId", mJSONArray.getJSONObject(position).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", uid);
        Api.post("", param, new ApiCallback(context, true) {

            @Override
            public void handleSuccess(ApiResult apiResult) {
                // On code 0 the post is marked liked and its like count is replaced with the
                // server's post_like. Then notifyDataSetChanged rebinds the row, which flips the
                // heart image and the tag read by the like handler.
                if (apiResult.getCode() == 0) {
                    try {

                        mJSONArray.getJSONObject(position).put("is_like", true);
                        mJSONArray.getJSONObject(position).put("post_like", apiResult.getdata().getJSONObject("info").getString("post_like"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    notifyDataSetChanged();
                } else {
                    ToastKit.showShort(context, apiResult.getMsg());
                }

            }

            @Override
            public void handleFailure(Exception e, String s) {
            }
        }, context);
    }

    /**
     * Sends Moments.AddComment using the post's moments_id key, not id, plus the reply target.
     * Every parameter is added inside one try block, so if the user info lookup throws, the
     * request is posted with no parameters.
     */
    private void send(final int position, String contont, String moments_comment_id) {
        ApiParam mApiParam = ApiParam.create();
        try {
            String uid = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
            mApiParam.addParam("service", "Moments.AddComment");
            mApiParam.addParam("momentsId", mJSONArray.getJSONObject(position).getString("moments_id"));
            mApiParam.addParam("userId", uid);
            mApiParam.addParam("content", contont);
            mApiParam.addParam("replyCommentId", moments_comment_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Api.post("", mApiParam, new ApiCallback(context, true) {
            @Override
            public void handleSuccess(ApiResult apiResult) {
                if (apiResult.getCode() == 0) {
                    ToastKit.showToast(context, apiResult.getMsg());
                    try {
                        // Only on code 0 are comment_count and comment_list replaced with the
                        // server's values. The message toast is shown once for every response.
                        JSONArray c = apiResult.getdata().getJSONObject("info").getJSONArray("comment_list");
                        mJSONArray.getJSONObject(position).put("comment_count", apiResult.getdata().getJSONObject("info").getString("moments_comment_count"));
                        mJSONArray.getJSONObject(position).put("comment_list", c);
                        notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showToast(context, apiResult.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String s) {
            }
        }, context);
    }

    /**
     * Mirrors like with Post_Post.Unlike. On code 0 it sets is_like to false and stores the
     * server's post_like, so the next click goes back to like.
     */
    private void dislike(final int position) {
        ApiParam param = ApiParam.create();
        String uid = "";
        param.addParam("service", "Post_Post.Unlike");
        try {
            uid = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
            param.addParam("postId", mJSONArray.getJSONObject(position).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", uid);
        Api.post("", param, new ApiCallback(context, true) {

            @Override
            public void handleSuccess(ApiResult apiResult) {
                if (apiResult.getCode() == 0) {
                    try {

                        mJSONArray.getJSONObject(position).put("is_like", false);
                        mJSONArray.getJSONObject(position).put("post_like", apiResult.getdata().getJSONObject("info").getString("post_like"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    notifyDataSetChanged();
                } else {
                    ToastKit.showShort(context, apiResult.getMsg());
                }

            }

            @Override
            public void handleFailure(Exception e, String s) {
            }
        }, context);
    }


    /**
     * Limits text to its first 65 characters and adds "...". A 100-character text becomes 68
     * characters on screen, and text of exactly 65 characters is shown unchanged.
     */
    private void setText3(TextView tv_moments_childcomment_content, String fromuser) {
        if (fromuser.length() > 65) {
            tv_moments_childcomment_content.setText(fromuser.substring(0, 65) + "...");
        } else {
            tv_moments_childcomment_content.setText(fromuser);
        }
    }

    /**
     * Builds "fromuser 回复 touser : content" with both names coloured and clickable, each opening
     * PersonHomeActivity with its own id. It starts activities through context directly, not
     * through the abstract startActivity.
     */
    private void setText2(TextView tv_moments_childcomment_content, final String fromuser, final String fromid,
                          final String touser, final String toid, String content) {
        TextStyleItem one = new TextStyleItem(fromuser).setTextColor(context.getResources().getColor(R.color.colorblue)).setClickListener(new TextStyleItem.OnClickListener() {

            @Override
            public void onClick(String text) {
                Intent intent = new Intent(context, PersonHomeActivity.class);
                intent.putExtra("id", fromid);
                context.startActivity(intent);
            }
        });

        TextStyleItem two = new TextStyleItem(touser).setTextColor(context.getResources().getColor(R.color.colorblue)).setClickListener(new TextStyleItem.OnClickListener() {

            @Override
            public void onClick(String text) {
                Intent intent = new Intent(context, PersonHomeActivity.class);
                intent.putExtra("id", toid);
                context.startActivity(intent);
            }
        });
        new StyleBuilder()
                .addStyleItem(one)
                .addStyleItem(new TextStyleItem(" 回复 "))
                .addStyleItem(two)
                .addStyleItem(new TextStyleItem(" : " + content))
                .show(tv_moments_childcomment_content);
    }

    /**
     * Single-name form of setText2: shows "fromuser : content", where only the name is coloured
     * and opens that user's PersonHomeActivity.
     */
    private void setText1(TextView tv_momentscomment_content, final String fromuser, final String fromid, String content) {
        TextStyleItem one = new TextStyleItem(fromuser).setTextColor(context.getResources().getColor(R.color.colorblue)).setClickListener(new TextStyleItem.OnClickListener() {

            @Override
            public void onClick(String text) {
                Intent intent = new Intent(context, PersonHomeActivity.class);
                intent.putExtra("id", fromid);
                context.startActivity(intent);
            }
        });


        new StyleBuilder()
                .addStyleItem(one)
                .addStyleItem(new TextStyleItem(" : " + content))
                .show(tv_momentscomment_content);
    }
}
