/*
 * Shows one moment (a post with text, pictures and like and comment counts) and a paged list of
 * its comments, and lets the user like it, comment on it, reply, delete, report and share. The
 * moment id comes from a deep-link query parameter or an "id" extra. getDetails fills the header
 * and getCommentData fills the list; both run at creation and again on pull-to-refresh.
 * currentPage, maxTime and noData are paging state shared by getCommentData, send and the refresh
 * and load-more listeners. replyCommentId plus id keys a per-target comment draft. The four popups
 * share one popupWindow field and send their taps to onClick, and the result intent collects
 * extras that finish returns with result code 3.
 */
package com.cysalio.buygo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.CommentListAdapter;
import com.cysalio.buygo.Adapter.ImageBuyerGridAdapter;
import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.beans.ShareBean;
import com.cysalio.buygo.utils.CommentCacheUtils;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.utils.UmengShareUtils;
import com.cysalio.buygo.view.AKGridView;
import com.cysalio.buygo.view.TitleView;
import com.cysalio.buygo.view.XCRoundRectImageView;
import com.mylhyl.prlayout.SwipeRefreshListView;
import com.mylhyl.prlayout.internal.OnListLoadListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.zhy.autolayout.AutoLinearLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 动态详情页面
 */
public class DynamicDetailsActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTvDetailsName;// 用户昵称
    private TextView mTvDetailsTime;// 发布时间
    private TextView mTvDetailsContent;// 动态描述
    private TextView mTvDetailsLikenumber;// 点赞
    private TextView mTvDetailsCommentnumber;// 评论
    private TextView mTvSend;// 发送评论
    private RelativeLayout mRlayParent;// 父布局
    private EditText mComment;// 评论输入框
    private ImageView mIvDetailsLike;// 点赞
    private ImageView mIvDetailsComment;// 评论
    /**
     * Pull-to-refresh list whose inner ListView also carries the moment header, so comments start
     * at list position 1.
     */
    private SwipeRefreshListView mLvDetailsList;
    /**
     * Grid used for any picture count other than 0, 1 or 4.
     */
    private AKGridView mAKGvMore;
    /**
     * Grid used only when the moment has exactly four pictures.
     */
    private AKGridView mAKGvFour;
    /**
     * Used only when the moment has exactly one picture.
     */
    private ImageView mIvDetailsPhoto;
    private CommentListAdapter mCommentListAdapter;
    /**
     * Assigned after the adapter is built; the adapter callbacks use it only on later user taps,
     * so it is set by then.
     */
    private InputMethodManager imm;
    private LinearLayout mlLayLike;// 点赞
    private LinearLayout mlLayC;// 评论
    private LinearLayout mlLayShare;// 分享
    /**
     * Registered in init and unregistered in onDestroy.
     */
    private FreshenBroadcast mFreshenBroadcast;// 登录后刷新详情的广播
    private LinearLayout mLlayComment;
    private LinearLayout mlEmpty;// 数据为空
    private TitleView mTitleView;
    private XCRoundRectImageView mXIvIcon;
    /**
     * Shown only while the comment list has entries: on the first page result, and after a
     * successful send.
     */
    private View mVLine;// 横线

    /**
     * One field is shared by the share, delete, report and comment-delete popups. Each show method
     * replaces it, so onClick's dismiss acts on the popup shown last.
     */
    private PopupWindow popupWindow;
    /**
     * Set by the adapter's delete callback and read when the delete request succeeds, to remove
     * that row locally.
     */
    int deletePostion;// 需要删除的评论对应的位置
    /**
     * Moment id, sent as momentsId and used as the suffix of every draft cache key.
     */
    private String id;
    /**
     * Author's user id from the details response; until details load it is null and avatar taps do
     * nothing.
     */
    private String user;
    /**
     * Replaced by the picture URL only when the moment has exactly one picture; otherwise sharing
     * uses the logo URL.
     */
    private String url = Const.LOGOURL;// 分享时使用的图片url
    /**
     * Result intent built up across the screen's life and handed back in finish().
     */
    private Intent intent;
    /**
     * Chooses whether a tap on the like area sends a like or an unlike request. It is set by
     * getDetails, like and dislike.
     */
    private Boolean isLike = false;// 是否喜欢
    /**
     * "0" means a top-level comment. The delete callback also stores the target comment's id here.
     * The draft key is this value followed by id, e.g. reply target "12" on moment "5" gives key
     * "125", and a top-level comment gives "05".
     */
    private String replyCommentId = "0";// 要回复的评论ID
    /**
     * Page to request next; it is 1 means the next result replaces the list instead of appending.
     */
    private int currentPage = 1;// 对应查询评论列表时的页码
    /**
     * Time value returned by the server; "0" is sent on the first page, and later pages send the
     * value from the previous response.
     */
    private String maxTime = "0";// 评论时间戳
    /**
     * Set when a later page comes back empty, so load-more stops the spinner without requesting
     * again.
     */
    private boolean noData = false;// 没有数据
    private String shareTitle;// 分享内容的标题
    private String shareContent;// 分享内容
    /**
     * Stays 0 until details load. While it is 0, a logged-in tap on the more button shows no
     * popup.
     */
    int isMySelf = 0;// 判断是否是自己发的动态 等于1说明是自己发的动态 等于2说明不是自己发的动态

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout is set before super.onCreate, and the two requests run after it, so they rely
        // on the views and id prepared by init.
        setContentView(R.layout.activity_dynamic_details);
        super.onCreate(savedInstanceState);
        // Details and the first comment page are requested independently; neither waits for the
        // other.
        getDetails();
        getCommentData();
    }

    @Override
    protected void onResume() {
        // Closes any popup still open when the user returns, e.g. from the report screen or a
        // share app. Dismissing also triggers the listener that restores full window alpha.
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
        super.onResume();
        // When opened with from="comment", the comment bar is shown and focused on every resume,
        // not only the first.
        if (getIntent().getStringExtra("from") != null) {
            if (getIntent().getStringExtra("from").equals("comment")) {
                mLlayComment.setVisibility(View.VISIBLE);
                mComment.requestFocus();
            }
        }
        // Paired with onPageEnd in onPause for page analytics.
        MobclickAgent.onPageStart("DynamicDetailsActivity");
    }

    @Override
    protected void init() {
        // A deep-link URI carries the id as the momentsId query parameter; a normal launch passes
        // it as the "id" extra.
        if(getIntent().getData()!=null){
            id = getIntent().getData().getQueryParameter("momentsId");
        }else {
            id = getIntent().getStringExtra("id");
        }
        // After a "freshenlogin" broadcast the details are reloaded. The request then carries the
        // new userId, so is_like and ownership reflect the logged-in user.
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("freshenlogin");
        registerReceiver(mFreshenBroadcast, filter);
        intent = new Intent();
        // Echoes the caller's list position (-1 when absent) so the caller can find the row to
        // update from the result.
        intent.putExtra("position", getIntent().getIntExtra("position", -1));
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle(R.string.details);
        // More button. A logged-out user is sent to login; otherwise the user's own moment gets
        // the delete popup and anyone else's gets the report popup.
        mTitleView.setTitleRightImage(R.mipmap.yao_icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user id is read from the stored "userinfor" JSON. A JSONException leaves it
                // empty, which counts as logged out.
                String userid = "";
                try {
                    userid = SharedPreferencesKit.getJsonObject(DynamicDetailsActivity.this, "userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(userid)) {
                    startActivity(new Intent(DynamicDetailsActivity.this, LoginUpActivity.class));
                } else {
                    if (isMySelf == 1) {// 是
                        showPopwindowDeleteDynamic();
                    } else if (isMySelf == 2) {// 否
                        showPopwindowReport();
                    }
                }
            }
        });
        mLvDetailsList = (SwipeRefreshListView) findViewById(R.id.LvDetailsList);
        // The header is added to the inner ListView, so it sits at position 0. send() relies on
        // this when it scrolls with setSelection(1).
        View headview = (View) LayoutInflater.from(this).inflate(R.layout.view_dynamic_details, null);
        mLvDetailsList.getScrollView().addHeaderView(headview);
        mVLine = headview.findViewById(R.id.VLine);
        mXIvIcon = (XCRoundRectImageView) headview.findViewById(R.id.IvDetailsIcon);
        mTvDetailsName = (TextView) headview.findViewById(R.id.TvDetailsName);
        mTvDetailsTime = (TextView) headview.findViewById(R.id.TvDetailsTime);
        mTvDetailsContent = (TextView) headview.findViewById(R.id.TvDetailsContent);
        // The counts and the like and comment icons come from the activity layout, not from the
        // header view.
        mTvDetailsLikenumber = (TextView) findViewById(R.id.TvDetailsLikenumber);
        mTvDetailsCommentnumber = (TextView) findViewById(R.id.TvDetailsCommentnumber);
        mAKGvMore = (AKGridView) headview.findViewById(R.id.AKGvMore);
        mAKGvFour = (AKGridView) headview.findViewById(R.id.AKGvFour);
        mIvDetailsPhoto = (ImageView) headview.findViewById(R.id.IvDetailsPhoto);
        mIvDetailsLike = (ImageView) findViewById(R.id.IvDetailsLike);
        mIvDetailsComment = (ImageView) findViewById(R.id.IvDetailsComment);
        mRlayParent = (RelativeLayout) findViewById(R.id.RlayParent);
        mLlayComment = (LinearLayout) findViewById(R.id.LlayComment);
        mlLayLike = (LinearLayout) findViewById(R.id.LlayLike);
        mlLayC = (LinearLayout) findViewById(R.id.LlayC);
        mlLayShare = (LinearLayout) findViewById(R.id.LlayShare);
        mlEmpty = (LinearLayout) findViewById(R.id.empty);
        mComment = (EditText) findViewById(R.id.EtCommentContent);
        mTvSend = (TextView) findViewById(R.id.TvCommentSend);
        // The adapter starts with an empty array. This subclass supplies its reply and delete
        // callbacks.
        mCommentListAdapter = new CommentListAdapter(this, new JSONArray()) {
            @Override
            public void showEditDialog(String name, String Id) {
                String userid = "";
                try {
                    userid = SharedPreferencesKit.getJsonObject(DynamicDetailsActivity.this, "userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(userid)) {
                    startActivity(new Intent(DynamicDetailsActivity.this, LoginUpActivity.class));
                } else {
                    replyCommentId = Id;
                    // Setting the text fires the text watcher, which writes the same draft back
                    // under the new key.
                    mComment.setText(CommentCacheUtils.getStringD(DynamicDetailsActivity.this,replyCommentId+id));
                    mComment.setHint("回复" + name);
                    mLlayComment.setVisibility(View.VISIBLE);
                    mComment.requestFocus();
                    imm.showSoftInput(mComment, 0);
                }
            }

            @Override
            public void showDeleteDialog(String Id, int pos) {
                replyCommentId = Id;
                deletePostion = pos;
                showPopwindowMomentDelete();
            }
        };
        mLvDetailsList.setAdapter(mCommentListAdapter);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mXIvIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(user)) {
                    Intent intent = new Intent(DynamicDetailsActivity.this, PersonHomeActivity.class);
                    intent.putExtra("id", user);
                    startActivity(intent);
                }
            }
        });
        mlLayShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopwindowShare();
            }
        });
        // Pull-to-refresh reloads the header and resets paging. The three fields are set before
        // getCommentData because the request reads them when it is built, so the result replaces
        // the list.
        mLvDetailsList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDetails();
                noData = false;
                currentPage = 1;// 刷新将页码置为1
                maxTime = "0";// 将评论时间戳置为0
                getCommentData();
            }
        });
        mLvDetailsList.setOnListLoadListener(new OnListLoadListener() {
            @Override
            public void onListLoad() {
                // Load-more stops its spinner at once when the previous later page was empty.
                if (!noData) {
                    getCommentData();
                } else {
                    mLvDetailsList.setLoading(false);
                }

            }
        });
        // Sends the opposite of the current like state.
        mlLayLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLike) {
                    dislike();
                } else {
                    like();
                }
            }
        });
        mlLayC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userid = "";
                try {
                    userid = SharedPreferencesKit.getJsonObject(DynamicDetailsActivity.this, "userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(userid)) {
                    startActivity(new Intent(DynamicDetailsActivity.this, LoginUpActivity.class));
                } else {
                    // A top-level comment uses target "0", so its draft key is "0" followed by the
                    // moment id.
                    replyCommentId = "0";
                    mComment.setText(CommentCacheUtils.getStringD(DynamicDetailsActivity.this,replyCommentId+id));
                    mComment.setHint("说说你的心得吧...");
                    mLlayComment.setVisibility(View.VISIBLE);
                    mComment.requestFocus();
                    imm.showSoftInput(mComment, 0);
                }
            }
        });
        mTvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard and bar are hidden before the request. The field is cleared inside
                // send() and restored there if the request fails.
                imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
                mLlayComment.setVisibility(View.GONE);
                send();
            }
        });
        // Any touch on the list hides the input bar. Returning false leaves scrolling and item
        // clicks working.
        mLvDetailsList.getScrollView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
                mLlayComment.setVisibility(View.GONE);
                return false;
            }
        });
        mComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit saves the draft under the current target key. Clearing the field in
                // send() also stores an empty draft, and a successful send then removes that key.
                CommentCacheUtils.putStringD(DynamicDetailsActivity.this,replyCommentId+id,mComment.getText().toString());
            }
        });
    }

    /**
     * 点赞
     */
    private void like() {
        // Requires a stored user id; without one the user is sent to login and no request is made.
        ApiParam param = ApiParam.create();
        String userid = "";
        param.addParam("service", "Moments.Like");
        try {
            userid = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(userid)) {
            startActivity(new Intent(DynamicDetailsActivity.this, LoginUpActivity.class));
        } else {
            param.addParam("momentsId", id);
            param.addParam("userId", userid);
            Api.post("", param, new ApiCallback(this, true) {
                @Override
                public void handleSuccess(ApiResult result) {
                    if (result.getCode() == 0) {
                        // The displayed count is replaced by the server's like_count rather than
                        // incremented locally.
                        mIvDetailsLike.setImageResource(R.mipmap.yao_icon_love);
                        try {
                            mTvDetailsLikenumber.setText(result.getdata().getJSONObject("info").getString("like_count"));
                            isLike = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ToastKit.showShort(DynamicDetailsActivity.this, result.getMsg());
                    }
                }

                @Override
                public void handleFailure(Exception e, String msg) {
                }
            }, this);
        }

    }

    /**
     * 取消点赞
     */
    private void dislike() {
        // Unlike sends whatever user id is stored and has no login redirect. It is reached only
        // when isLike is true.
        ApiParam param = ApiParam.create();
        String userid = "";
        param.addParam("service", "Moments.Unlike");
        try {
            userid = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("momentsId", id);
        param.addParam("userId", userid);
        Api.post("", param, new ApiCallback(this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    mIvDetailsLike.setImageResource(R.mipmap.yao_icon_love_gray);
                    isLike = false;
                    try {
                        mTvDetailsLikenumber.setText(result.getdata().getJSONObject("info").getString("like_count"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(DynamicDetailsActivity.this, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {
            }
        }, this);
    }

    /**
     * 发送
     */
    private void send() {
        // Posts a comment, or a reply when replyCommentId is not "0". The response carries a fresh
        // first page of comments.
        ApiParam params = ApiParam.create();
        String userid = "";
        try {
            userid = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.addParam("service", "Moments.AddComment");
        params.addParam("momentsId", id);
        params.addParam("userId", userid);
        params.addParam("content", mComment.getText().toString());
        params.addParam("replyCommentId", replyCommentId);
        // Asks the server to return the newest 10 comments with the result, which then replace the
        // list.
        params.addParam("returnCount", 10);
        // Captured before the field is cleared so that handleFailure can put the text back.
        final String content = mComment.getText().toString();
        mComment.setText("");
        Api.post("", params, new ApiCallback(this) {
            @Override
            public void handleFailure(Exception e, String msg) {
                mComment.setText(content);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // The draft for this target is removed only after a successful post.
                        CommentCacheUtils.removeD(DynamicDetailsActivity.this,replyCommentId+id);
                        // Adopting the returned max_time and setting currentPage to 2 makes the
                        // next load-more continue right after the returned first page.
                        maxTime = result.getdata().getJSONObject("info").getString("max_time");
                        mTvDetailsCommentnumber.setText(result.getdata().getJSONObject("info").getString("moments_comment_count"));
                        intent.putExtra("comment", true);
                        intent.putExtra("commentcount", result.getdata().getJSONObject("info").getString("moments_comment_count"));
                        // The returned list is also saved under "cachecomment".
                        SharedPreferencesKit.putJsonArray(DynamicDetailsActivity.this, "cachecomment", result.getdata().getJSONObject("info").getJSONArray("comment_list"));
                        mVLine.setVisibility(View.VISIBLE);// 首次发送评论后显示出线
                        mCommentListAdapter.setData(result.getdata().getJSONObject("info").getJSONArray("comment_list"));
                        currentPage = 2;
                        noData = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ((ListView) mLvDetailsList.getScrollView()).setSelection(1);
                } else {
                    ToastKit.showToast(DynamicDetailsActivity.this, result.getMsg());
                }
            }
        }, this);
    }

    /**
     * 删除评论
     */
    private void deteleComment() {
        // Deletes the comment whose id the delete callback stored in replyCommentId.
        ApiParam params = ApiParam.create();
        String userid = "";
        try {
            userid = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.addParam("service", "Moments.DeleteComment");
        params.addParam("commentId", replyCommentId);
        params.addParam("userId", userid);
        Api.post("", params, new ApiCallback(this) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        popupWindow.dismiss();
                        // The count is taken from the displayed text and reduced by one, e.g. "5"
                        // becomes "4". That value is also returned to the caller.
                        mTvDetailsCommentnumber.setText("" + (Integer.valueOf(mTvDetailsCommentnumber.getText().toString()) - 1));
                        intent.putExtra("comment", true);
                        intent.putExtra("commentcount", mTvDetailsCommentnumber.getText().toString());
                        // The row at deletePostion is removed from the adapter's data. The result
                        // is saved under "cachecomment" and shown in the list.
                        SharedPreferencesKit.putJsonArray(DynamicDetailsActivity.this, "cachecomment", CommonUtils.removeJSONArray(mCommentListAdapter.getData(), deletePostion));
                        mCommentListAdapter.setData(CommonUtils.removeJSONArray(mCommentListAdapter.getData(), deletePostion));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showToast(DynamicDetailsActivity.this, result.getMsg());
                }
            }
        }, this);
    }

    /**
     * 删除动态
     */
    private void delete() {
        // Deletes the whole moment. It is reachable only from the more popup shown to the moment's
        // author.
        ApiParam param = ApiParam.create();
        String userid = "";
        param.addParam("service", "Moments.Delete");
        try {
            userid = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("momentsId", id);
        param.addParam("userId", userid);
        Api.post("", param, new ApiCallback(this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                // The server message is shown for every result code. Only code 0 marks the result
                // intent and closes the screen.
                ToastKit.showShort(DynamicDetailsActivity.this, result.getMsg());
                if (result.getCode() == 0) {
                    popupWindow.dismiss();
                    intent.putExtra("delete", true);
                    finish();
                }

            }

            @Override
            public void handleFailure(Exception e, String msg) {
            }
        }, this);
    }

    @Override
    public void finish() {
        // Every exit, including back press and a successful delete, returns the like state, the
        // displayed like count and any extras added earlier, with result code 3.
        intent.putExtra("like", isLike);
        intent.putExtra("likecount", mTvDetailsLikenumber.getText().toString());
        setResult(3, intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in init.
        unregisterReceiver(mFreshenBroadcast);
    }

    /**
     * 得到详情
     */
    private void getDetails() {
        // The request includes the stored user id so the response can report is_like for this
        // user.
        ApiParam param = ApiParam.create();
        String userid = "";
        param.addParam("service", "Moments.GetDetailByMomentsId");
        try {
            userid = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("momentsId", id);
        param.addParam("userId", userid);
        Api.post("", param, new ApiCallback(this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // Stored for the avatar tap and compared with the logged-in user further
                        // down.
                        user = result.getdata().getJSONObject("info").getJSONObject("moments").getString("user_id");
                        CommonUtils.showICon(result.getdata().getJSONObject("info").getJSONObject("moments").getString("user_avatar_sd_url"), mXIvIcon);
                        final JSONArray arrayUrl = result.getdata().getJSONObject("info").getJSONObject("moments").getJSONArray("picture_url_list");
                        // The picture count picks the layout: 0 hides all picture views, 1 uses
                        // the single image view, 4 uses the four-grid, and any other count (e.g. 3
                        // or 6) uses the general grid.
                        if (arrayUrl.length() == 0) {
                            mIvDetailsPhoto.setVisibility(View.GONE);
                            mAKGvMore.setVisibility(View.GONE);
                            mAKGvFour.setVisibility(View.GONE);
                        } else if (arrayUrl.length() == 1) {
                            mIvDetailsPhoto.setVisibility(View.VISIBLE);
                            mAKGvMore.setVisibility(View.GONE);
                            mAKGvFour.setVisibility(View.GONE);
                            url = arrayUrl.get(0).toString();
                            ImageLoader.getInstance().displayImage(url, mIvDetailsPhoto);
                            // The full-screen viewer gets the URL list and the tapped index
                            // (always 0 for a single picture).
                            final ArrayList<String> list = new ArrayList<String>();
                            list.add(url);
                            mIvDetailsPhoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonUtils.showBigImageView(DynamicDetailsActivity.this, list, 0);
                                }
                            });
                        } else if (arrayUrl.length() == 4) {
                            mIvDetailsPhoto.setVisibility(View.GONE);
                            mAKGvMore.setVisibility(View.GONE);
                            mAKGvFour.setVisibility(View.VISIBLE);
                            mAKGvFour.setAdapter(new ImageBuyerGridAdapter(DynamicDetailsActivity.this, arrayUrl, 200));
                            final ArrayList<String> list = new ArrayList<String>();
                            for (int i = 0; i < arrayUrl.length(); i++) {
                                list.add(arrayUrl.get(i).toString());
                            }
                            mAKGvFour.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    CommonUtils.showBigImageView(DynamicDetailsActivity.this, list, position);
                                }
                            });
                        } else {
                            mIvDetailsPhoto.setVisibility(View.GONE);
                            mAKGvMore.setVisibility(View.VISIBLE);
                            mAKGvFour.setVisibility(View.GONE);
                            mAKGvMore.setAdapter(new ImageBuyerGridAdapter(DynamicDetailsActivity.this, arrayUrl, 200));
                            final ArrayList<String> list = new ArrayList<String>();
                            for (int i = 0; i < arrayUrl.length(); i++) {
                                list.add(arrayUrl.get(i).toString());
                            }
                            mAKGvMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    CommonUtils.showBigImageView(DynamicDetailsActivity.this, list, position);
                                }
                            });
                        }
                        mTvDetailsName.setText(result.getdata().getJSONObject("info").getJSONObject("moments").getString("user_alias"));
                        mTvDetailsTime.setText(CommonUtils.timeToBeforeStr(result.getdata().getJSONObject("info").getJSONObject("moments").getLong("publish_time")));
                        // With empty text, the content view is hidden and the share title is built
                        // from the author's alias. Otherwise the text is the share title and the
                        // alias sentence becomes the share content.
                        if (TextUtils.isEmpty(result.getdata().getJSONObject("info").getJSONObject("moments").getString("content"))) {
                            mTvDetailsContent.setVisibility(View.GONE);
                            shareTitle = "我分享了" + result.getdata().getJSONObject("info").getJSONObject("moments").getString("user_alias") + "的航空圈动态，快来围观吧";
                            shareContent = "这里有好看的航空圈";
                        } else {
                            shareTitle = result.getdata().getJSONObject("info").getJSONObject("moments").getString("content");
                            shareContent = "我分享了" + result.getdata().getJSONObject("info").getJSONObject("moments").getString("user_alias") + "的航空圈动态，快来围观吧";
                            mTvDetailsContent.setVisibility(View.VISIBLE);
                            mTvDetailsContent.setText(result.getdata().getJSONObject("info").getJSONObject("moments").getString("content"));
                        }
                        // Initial counts go through max99, while later like, unlike and comment
                        // responses set raw server values.
                        mTvDetailsLikenumber.setText(CommonUtils.max99(result.getdata().getJSONObject("info").getJSONObject("moments").getString("like_count")));
                        mTvDetailsCommentnumber.setText(CommonUtils.max99(result.getdata().getJSONObject("info").getJSONObject("moments").getString("comment_count")));
                        if (result.getdata().getJSONObject("info").getJSONObject("moments").getBoolean("is_like")) {
                            mIvDetailsLike.setImageResource(R.mipmap.yao_icon_love);
                            isLike = true;
                        } else {
                            mIvDetailsLike.setImageResource(R.mipmap.yao_icon_love_gray);
                            isLike = false;
                        }
                        // Compares the stored user id with the author's id: 1 means own moment, 2
                        // means someone else's. A JSONException at any earlier field skips this
                        // and leaves isMySelf unchanged.
                        if (SharedPreferencesKit.getJsonObject(DynamicDetailsActivity.this, "userinfor").getString("user_id").equals(result.getdata().getJSONObject("info").getJSONObject("moments").getString("user_id"))) {
                            isMySelf = 1;// 是自己的动态
                        } else {
                            isMySelf = 2;// 不是自己的动态
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (result.getCode() == 3) {
                    mlEmpty.setVisibility(View.VISIBLE);// 调用接口后数据为空显示出空布局
                    mTitleView.goneTitleRightImage();
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {
            }
        }, this);
    }

    /**
     * popwindow点击分享
     */
    public void showPopwindowShare() {
        // 加载popupWindow的布局文件
        View contentView = LayoutInflater.from(this).inflate(R.layout.popview_more_share, null);
        // Each call builds a new popup and replaces the field.
        popupWindow = new PopupWindow();
        mComment.setFocusable(true);
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // A touch outside dismisses the popup, which also restores window alpha.
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(mRlayParent, Gravity.BOTTOM, 0, 0);
        // Dims the window while the popup is open; the dismiss listener restores alpha to 1.
        backgroundAlpha(0.3f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        initPopwindowShare(contentView);
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window; values run from 0 (clear) to 1 (opaque).
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * 初始化分享的PopupWindow
     *
     * @param contentView
     */
    private void initPopwindowShare(View contentView) {
        AutoLinearLayout mALlayWechatFriend;// 微信好友
        AutoLinearLayout mALlayQQFriend;// QQ好友
        AutoLinearLayout mALlayQQSpace;// QQ空间
        AutoLinearLayout mALlayWechatCircle;// 微信朋友圈
        TextView mTvCancel;// 取消
        View shade;// 阴影
        // Every target here, plus the shade and cancel, is handled by the activity's onClick,
        // which switches on view id.
        mALlayWechatFriend = (AutoLinearLayout) contentView.findViewById(R.id.ALlayWechatFriend);
        mALlayQQFriend = (AutoLinearLayout) contentView.findViewById(R.id.ALlayQQFriend);
        mALlayQQSpace = (AutoLinearLayout) contentView.findViewById(R.id.ALlayQQSpace);
        mALlayWechatCircle = (AutoLinearLayout) contentView.findViewById(R.id.ALlayWechatCircle);
        mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);
        shade = contentView.findViewById(R.id.View);
        shade.setOnClickListener(this);
        mALlayWechatFriend.setOnClickListener(this);
        mALlayQQFriend.setOnClickListener(this);
        mALlayQQSpace.setOnClickListener(this);
        mALlayWechatCircle.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }

    /**
     * 删除动态
     */
    private void showPopwindowDeleteDynamic() {
        // 加载popupWindow的布局文件
        View contentView = LayoutInflater.from(this).inflate(R.layout.popview_more_delete, null);
        // Same popup setup as the share popup, with the delete-moment layout.
        popupWindow = new PopupWindow();
        mComment.setFocusable(true);
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(mRlayParent, Gravity.BOTTOM, 0, 0);
        backgroundAlpha(0.3f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        initPopwindowDeleteDynamic(contentView);
    }

    /**
     * 删除动态的popupwindow
     *
     * @param contentView
     */
    private void initPopwindowDeleteDynamic(View contentView) {
        View shade;
        TextView mTvDeleteD, mTvCancel;
        // The delete button routes to delete() through onClick; the shade and cancel only dismiss.
        mTvDeleteD = (TextView) contentView.findViewById(R.id.TvDeleteD);
        mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);
        shade = contentView.findViewById(R.id.View);
        shade.setOnClickListener(this);
        mTvDeleteD.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }

    /**
     * 举报的Popupwindow
     */
    private void showPopwindowReport() {
        // 加载popupWindow的布局文件
        View contentView = LayoutInflater.from(this).inflate(R.layout.popview_more_report, null);
        // Same popup setup, with the report layout, shown for moments the user did not write.
        popupWindow = new PopupWindow();
        mComment.setFocusable(true);
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(mRlayParent, Gravity.BOTTOM, 0, 0);
        backgroundAlpha(0.3f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        initPopwindowReport(contentView);
    }

    /**
     * 举报
     *
     * @param contentView
     */
    private void initPopwindowReport(View contentView) {
        View shade;
        TextView mTvReport, mTvCancel;
        // Report opens ReportActivity through onClick and leaves the popup open; onResume
        // dismisses it on return.
        mTvReport = (TextView) contentView.findViewById(R.id.TvReport);
        mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);
        shade = contentView.findViewById(R.id.View);
        shade.setOnClickListener(this);
        mTvReport.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }

    /**
     * 点击评论列表获取的删除popupwindow
     */
    private void showPopwindowMomentDelete() {
        // 加载popupWindow的布局文件
        View contentView = LayoutInflater.from(this).inflate(R.layout.popview_moment_detete, null);
        // Same popup setup, with the comment-delete layout, opened by the adapter's delete
        // callback.
        popupWindow = new PopupWindow();
        mComment.setFocusable(true);
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(mRlayParent, Gravity.BOTTOM, 0, 0);
        backgroundAlpha(0.3f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        initPopwindowMomentDelete(contentView);
    }

    /**
     * 点击评论列表获取的删除
     *
     * @param contentView
     */
    private void initPopwindowMomentDelete(View contentView) {
        View shade;
        TextView mTvDeleteM, mTvCancel;
        // Confirming runs deteleComment, which dismisses this popup only when the server returns
        // code 0.
        mTvDeleteM = (TextView) contentView.findViewById(R.id.TvDeleteM);
        mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);
        shade = contentView.findViewById(R.id.View);
        shade.setOnClickListener(this);
        mTvDeleteM.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }

    /**
     * 评论列表接口
     */
    public void getCommentData() {
        // Requests 10 comments for currentPage, with maxTime from the previous response ("0" on
        // the first page).
        ApiParam params = ApiParam.create();
        params.addParam("service", "Moments.GetCommentByMomentsId");
        params.addParam("momentsId", id);
        params.addParam("currentPage", currentPage);
        params.addParam("pageSize", 10);
        params.addParam("maxTime", maxTime);
        Api.post("", params, new ApiCallback(this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                int code = result.getCode();
                try {
                    if (code == 0) {
                        // max_time is taken from every successful response, so each later page
                        // uses the value from the page before it.
                        maxTime = result.getdata().getJSONObject("info").getString("max_time");
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("moments_comment_list");
                        // Page 1 replaces the list and sets the divider. Later pages append, and
                        // an empty later page sets noData and returns before currentPage advances.
                        // E.g. refresh loads page 1 and moves to 2; load-more loads 2 and moves to
                        // 3; an empty page 3 sets noData and currentPage stays 3.
                        if (currentPage == 1) {
                            if (mJSONArray.length() <= 0) {
                                mVLine.setVisibility(View.GONE);// 没有评论列表就隐藏出线
                            } else {
                                mVLine.setVisibility(View.VISIBLE);// 有就显示出线
                            }
                            mCommentListAdapter.setData(mJSONArray);
                        } else {
                            if (mJSONArray.length() <= 0) {
                                noData = true;
                                mLvDetailsList.setRefreshing(false);
                                mLvDetailsList.setLoading(false);
                                return;
                            }
                            mCommentListAdapter.appendData(mJSONArray);
                        }
                        mLvDetailsList.setRefreshing(false);
                        mLvDetailsList.setLoading(false);
                        currentPage++;
                        noData = false;
                    } else {
                        mLvDetailsList.setRefreshing(false);
                        mLvDetailsList.setLoading(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {
                // On failure the spinners stop and paging is unchanged, so the next pull or load
                // retries the same page.
                mLvDetailsList.setRefreshing(false);
                mLvDetailsList.setLoading(false);
            }
        }, this);
    }

    /**
     * Reloads only the header after login, not the comments.
     */
    public class FreshenBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("freshenlogin")) {
                getDetails();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The share data is rebuilt on every tap, even for cancel or delete. It uses the current
        // title, content, image URL and a share link carrying the moment id.
        ShareBean mShareBean = new ShareBean();
        mShareBean.setTitle(shareTitle);
        mShareBean.setContent(shareContent);
        mShareBean.setUmImage(new UMImage(this, url));
        mShareBean.setUrl("http://m.shopapp.example/share/moments_share.html?momentsId=" + id);
        switch (v.getId()) {
            case R.id.ALlayQQFriend:
                UmengShareUtils.share(this, SHARE_MEDIA.QQ, mShareBean);
                break;
            case R.id.ALlayQQSpace:
                UmengShareUtils.share(this, SHARE_MEDIA.QZONE, mShareBean);
                break;
            case R.id.ALlayWechatFriend:
                UmengShareUtils.share(this, SHARE_MEDIA.WEIXIN, mShareBean);
                break;
            case R.id.ALlayWechatCircle:
                UmengShareUtils.share(this, SHARE_MEDIA.WEIXIN_CIRCLE, mShareBean);
                break;
            // The popup layouts reuse the same ids for cancel and shade, so one branch dismisses
            // whichever popup is showing.
            case R.id.TvCancel:
                popupWindow.dismiss();
                break;
            case R.id.View:
                popupWindow.dismiss();
                break;
            case R.id.TvDeleteM:
                deteleComment();
                break;
            case R.id.TvDeleteD:
                delete();
                break;
            case R.id.TvReport:
                // Opens the report screen for this moment with type "MOMENTS".
                Intent intent = new Intent(DynamicDetailsActivity.this, ReportActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("type", "MOMENTS");
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page started in onResume.
        MobclickAgent.onPageEnd("DynamicDetailsActivity");
    }
}
