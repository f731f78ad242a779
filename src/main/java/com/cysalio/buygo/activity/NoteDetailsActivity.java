/*
 * Shows one note with its author, images, like state and paged comments, and lets the user like
 * it, comment or reply, report comments and delete their own note or comments. getDetails loads
 * the note by post id or by a comment id from a message, and showPost fills the views and, on its
 * first successful run only, starts comment paging through getCommentData. Like, send and delete
 * calls update the shared fields isLike, likeCount and replyCommentId and record changes in the
 * intent field, which finish hands back with result code 4 when the screen was opened with a
 * "position". A "freshenlogin" broadcast reloads the details.
 */
package com.cysalio.buygo.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.NoteCommentListAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;
import com.cysalio.buygo.view.XCRoundRectImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 笔记详情页面: 笔记内容, 点赞, 评论/回复, 删除自己的笔记和评论
 * 打开方式: extra "id"(+"position") 或 "commentId"+"from"="message"
 */
public class NoteDetailsActivity extends BaseActivity {

    private TitleView mTitleView;
    private TextView mTvEmpty, mTvTitle, mTvName, mTvTime, mTvContent, mTvCommentTitle, mTvMore, mTvLikeNumber;
    private XCRoundRectImageView mIvIcon;
    private ImageView mIvLike;
    private LinearLayout mLlayPhotos, mLlayBottom;
    private ScrollView mSvNote;
    private EditText mComment;
    private NoteCommentListAdapter mAdapter;
    private InputMethodManager imm;
    private FreshenBroadcast mFreshenBroadcast;// 登录后刷新详情

    private String id;// 笔记id
    private String author = "";// 作者user_id
    private Intent intent = new Intent();// 返回给列表的结果
    /**
     * Current like state; the like button sends its opposite, and finish writes it into the
     * result.
     */
    private boolean isLike = false;
    /**
     * Like count kept as the server's string and written into the result on finish.
     */
    private String likeCount = "0";
    private String replyCommentId = "0";// "0" 为评论笔记, 否则为被回复的评论id
    /**
     * Next comment page to request; starts at 1 and grows after each parsed page.
     */
    private int currentPage = 1;
    /**
     * The server's "max_time" from the last page, sent with the next request; reset to "0"
     * whenever paging restarts.
     */
    private String maxTime = "0";
    /**
     * Lets only the first successful showPost start comment loading, so later detail reloads keep
     * the loaded comments.
     */
    private boolean commentLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init looks up views from this layout, so it is set before super.onCreate.
        setContentView(R.layout.activity_note_details);
        super.onCreate(savedInstanceState);
        // getDetails needs the id and views that init sets, so it is called only after
        // super.onCreate.
        getDetails();
    }

    @Override
    protected void init() {
        // Null when the screen is opened from a message; getDetails then sends "commentId", and
        // showPost later fills id from the loaded note.
        id = getIntent().getStringExtra("id");
        // Copies the list row into the result so the list knows which row to update; -1 when
        // absent.
        intent.putExtra("position", getIntent().getIntExtra("position", -1));
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mFreshenBroadcast = new FreshenBroadcast();
        // Registered here and unregistered in onDestroy.
        registerReceiver(mFreshenBroadcast, new IntentFilter("freshenlogin"));

        mTitleView = findViewById(R.id.myTitle);
        mTitleView.setTitle("笔记详情");
        mTvEmpty = findViewById(R.id.TvEmpty);
        mSvNote = findViewById(R.id.SvNote);
        mTvTitle = findViewById(R.id.TvNoteTitle);
        mIvIcon = findViewById(R.id.IvNoteIcon);
        mTvName = findViewById(R.id.TvNoteName);
        mTvTime = findViewById(R.id.TvNoteTime);
        mTvContent = findViewById(R.id.TvNoteContent);
        mLlayPhotos = findViewById(R.id.LlayPhotos);
        mTvCommentTitle = findViewById(R.id.TvCommentTitle);
        mTvMore = findViewById(R.id.TvMore);
        mLlayBottom = findViewById(R.id.LlayBottom);
        mIvLike = findViewById(R.id.IvLike);
        mTvLikeNumber = findViewById(R.id.TvLikeNumber);
        mComment = findViewById(R.id.EtCommentContent);

        // Starts with an empty list; the three overrides route the adapter's delete, report and
        // reply actions into this screen.
        mAdapter = new NoteCommentListAdapter(this, new JSONArray()) {
            @Override
            public void showDeleteDialog(final String commentId, int position) {
                new AlertDialog.Builder(NoteDetailsActivity.this).setMessage("确定删除这条评论吗？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only after the user confirms in the dialog.
                                deleteComment(commentId);
                            }
                        }).setNegativeButton("取消", null).show();
            }

            @Override
            public void showReportDialog(String type, String reportId) {
                // Report and reply need login; a guest is sent to the login page and nothing else
                // happens.
                if (needLogin()) return;
                Intent i = new Intent(NoteDetailsActivity.this, ReportActivity.class);
                i.putExtra("id", reportId);
                i.putExtra("type", type);
                startActivity(i);
            }

            @Override
            public void showEditDialog(String userName, String commentId) {
                if (needLogin()) return;
                // send() posts this id as replyCommentId, so every send is a reply to this comment
                // until a successful send resets it to "0".
                replyCommentId = commentId;
                mComment.setHint("回复 " + userName);
                mComment.requestFocus();
                imm.showSoftInput(mComment, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        ((ListView) findViewById(R.id.LvComment)).setAdapter(mAdapter);

        // author stays empty until showPost has run, so taps before the note loads do nothing.
        View.OnClickListener toAuthor = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(author)) {
                    Intent i = new Intent(NoteDetailsActivity.this, PersonHomeActivity.class);
                    i.putExtra("id", author);
                    startActivity(i);
                }
            }
        };
        mIvIcon.setOnClickListener(toAuthor);
        mTvName.setOnClickListener(toAuthor);
        findViewById(R.id.LlayLike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Liked calls Unlike and not liked calls Like; a guest only sees the login page.
                if (!needLogin()) like(!isLike);
            }
        });
        mTvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests page currentPage, continuing from the last loaded page.
                getCommentData();
            }
        });
        findViewById(R.id.TvCommentSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needLogin()) return;
                // Whitespace-only text counts as empty; send() trims the text again before
                // posting.
                if (TextUtils.isEmpty(mComment.getText().toString().trim())) {
                    ToastKit.showShort(NoteDetailsActivity.this, "请输入评论内容");
                    return;
                }
                imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
                send();
            }
        });
    }

    /**
     * 未登录时打开登录页, 返回true
     */
    private boolean needLogin() {
        if (CommonUtils.isLogin(this)) return false;
        startActivity(new Intent(this, LoginUpActivity.class));
        return true;
    }

    /**
     * 笔记详情: 按id, 或按消息里的评论id找到所在笔记
     */
    private void getDetails() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Post_Post.GetDetailById");
        // id is set when opened with "id" or after a previous showPost; otherwise the note is
        // looked up by the message's comment id.
        if (id != null) {
            param.addParam("postId", id);
        } else {
            param.addParam("commentId", getIntent().getStringExtra("commentId"));
        }
        param.addParam("userId", CommonUtils.getUserId(this));
        Api.post("", param, new ApiCallback(this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                // Code 0 shows data.info.post; code 3 hides the note and input bar and shows the
                // empty view; any other code toasts the server message. A JSON error is only
                // logged and leaves the views as they were.
                if (result.getCode() == 0) {
                    try {
                        showPost(result.getdata().getJSONObject("info").getJSONObject("post"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (result.getCode() == 3) {
                    // 笔记已删除
                    mTvEmpty.setVisibility(View.VISIBLE);
                    mSvNote.setVisibility(View.GONE);
                    mLlayBottom.setVisibility(View.GONE);
                    mTitleView.goneTitleRightImage();
                } else {
                    ToastKit.showShort(NoteDetailsActivity.this, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {
            }
        }, this);
    }

    private void showPost(JSONObject post) throws JSONException {
        // Takes the server's id, so later like, comment and delete calls work even when the screen
        // was opened by comment id.
        id = post.getString("id");
        // Used by the avatar and name click and by the owner check below.
        author = post.getString("post_author");
        mTvTitle.setText(post.getString("post_title"));
        CommonUtils.showICon(post.getString("avatar_url"), mIvIcon);
        mTvName.setText(post.getString("user_alias"));
        mTvTime.setText(CommonUtils.getDateToString(post.getString("post_date")));
        mTvContent.setText(post.getString("content"));
        final ArrayList<String> urls = new ArrayList<String>();
        // Each getX here throws JSONException on a missing field, which ends showPost at that
        // point; the caller only logs it.
        JSONArray a = post.getJSONArray("image_urls");
        for (int i = 0; i < a.length(); i++) urls.add(a.getString(i));
        // Cleared first because showPost runs again on every detail reload; without it the images
        // would be added twice.
        mLlayPhotos.removeAllViews();
        for (int i = 0; i < urls.size(); i++) {
            // Copies i into a final so each image's click opens the full list of urls at its own
            // index.
            final int pos = i;
            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Layout params take pixels, so this is an 8px gap between images.
            lp.topMargin = 8;
            iv.setLayoutParams(lp);
            // Width follows the parent and adjustViewBounds lets the height follow the image's
            // aspect ratio.
            iv.setAdjustViewBounds(true);
            CommonUtils.showBigPhoto(urls.get(i), iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.showBigImageView(NoteDetailsActivity.this, urls, pos);
                }
            });
            mLlayPhotos.addView(iv);
        }
        // Stores and shows the server's like state and count; the number is passed through max99
        // for display.
        setLike(post.getBoolean("is_like"), post.getString("post_like"));
        mTvCommentTitle.setText("评论 " + post.getString("comment_count"));
        // 自己的笔记可删除
        if (!TextUtils.isEmpty(author) && author.equals(CommonUtils.getUserId(this))) {
            mTitleView.setTitleRight("删除", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(NoteDetailsActivity.this).setMessage("确定删除这篇笔记吗？")
                            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    delete();
                                }
                            }).setNegativeButton("取消", null).show();
                }
            });
        } else {
            mTitleView.goneTitleRightImage();
        }
        if (!commentLoaded) {
            commentLoaded = true;
            getCommentData();
        }
    }

    /**
     * Keeps isLike and likeCount in step with the icon and number, since finish returns these
     * fields.
     */
    private void setLike(boolean like, String count) {
        isLike = like;
        likeCount = count;
        mIvLike.setImageResource(like ? R.mipmap.yao_icon_love : R.mipmap.yao_icon_love_gray);
        mTvLikeNumber.setText(CommonUtils.max99(count));
    }

    /**
     * 点赞 / 取消点赞
     */
    private void like(final boolean like) {
        ApiParam param = ApiParam.create();
        param.addParam("service", like ? "Post_Post.Like" : "Post_Post.Unlike");
        param.addParam("postId", id);
        param.addParam("userId", CommonUtils.getUserId(this));
        Api.post("", param, new ApiCallback(this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // The local state changes only on code 0, using the count from the reply,
                        // so a failed call leaves icon and number unchanged.
                        setLike(like, result.getdata().getJSONObject("info").getString("post_like"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(NoteDetailsActivity.this, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {
            }
        }, this);
    }

    /**
     * 评论列表, 最新在前, 按页加载
     */
    private void getCommentData() {
        // Each page asks for 10 comments; the same 10 decides below whether the more button stays
        // visible.
        ApiParam params = ApiParam.create();
        params.addParam("service", "Post_Comment.GetListByPostId");
        params.addParam("postId", id);
        params.addParam("currentPage", currentPage);
        params.addParam("pageSize", 10);
        params.addParam("maxTime", maxTime);
        Api.post("", params, new ApiCallback(this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() != 0) return;
                try {
                    // Stores max_time from each page so the next request sends it back.
                    maxTime = result.getdata().getJSONObject("info").getString("max_time");
                    JSONArray list = result.getdata().getJSONObject("info").getJSONArray("comment_list");
                    // Page 1 replaces the list and later pages append, e.g. after pages 1 and 2
                    // have loaded, currentPage is 3.
                    if (currentPage == 1) {
                        mAdapter.setData(list);
                    } else {
                        mAdapter.appendData(list);
                    }
                    // Advances only after the page parsed, so a failed or non-zero reply is
                    // requested again on the next tap of more.
                    currentPage++;
                    // 不足一页说明没有更多了
                    mTvMore.setVisibility(list.length() < 10 ? View.GONE : View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {
            }
        }, this);
    }

    /**
     * 从第一页重新加载评论
     */
    private void reloadComments() {
        // Resets both paging fields so page 1 replaces the list, as needed after a comment is
        // added or removed.
        currentPage = 1;
        maxTime = "0";
        getCommentData();
    }

    /**
     * 评论数变化: 显示并带回列表
     */
    private void setCommentCount(String count) {
        mTvCommentTitle.setText("评论 " + count);
        // Flags the comment change for the list; the new count travels back in the result on
        // finish.
        intent.putExtra("comment", true);
        intent.putExtra("commentcount", count);
    }

    /**
     * 发送评论或回复
     */
    private void send() {
        ApiParam params = ApiParam.create();
        params.addParam("service", "Post_Comment.Add");
        params.addParam("postId", id);
        params.addParam("userId", CommonUtils.getUserId(this));
        params.addParam("content", mComment.getText().toString().trim());
        // "0" posts a comment on the note, any other value a reply to that comment.
        params.addParam("replyCommentId", replyCommentId);
        Api.post("", params, new ApiCallback(this) {
            @Override
            public void handleSuccess(ApiResult result) {
                // On success the input is cleared, the default hint restored and the reply target
                // dropped, so the next send is a plain comment; the new count comes from the reply
                // and comments reload from page 1. The server message is toasted whatever the
                // code.
                if (result.getCode() == 0) {
                    mComment.setText("");
                    mComment.setHint("说说你的看法...");
                    replyCommentId = "0";
                    try {
                        setCommentCount(result.getdata().getJSONObject("info").getString("comment_count"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    reloadComments();
                }
                ToastKit.showShort(NoteDetailsActivity.this, result.getMsg());
            }

            @Override
            public void handleFailure(Exception e, String msg) {
            }
        }, this);
    }

    /**
     * 删除自己的评论
     */
    private void deleteComment(String commentId) {
        ApiParam params = ApiParam.create();
        params.addParam("service", "Post_Comment.Delete");
        params.addParam("commentId", commentId);
        params.addParam("userId", CommonUtils.getUserId(this));
        Api.post("", params, new ApiCallback(this) {
            @Override
            public void handleSuccess(ApiResult result) {
                // The server message is shown first; only code 0 updates the count and reloads the
                // comments.
                ToastKit.showShort(NoteDetailsActivity.this, result.getMsg());
                if (result.getCode() == 0) {
                    try {
                        setCommentCount(result.getdata().getJSONObject("info").getString("comment_count"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    reloadComments();
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {
            }
        }, this);
    }

    /**
     * 删除自己的笔记
     */
    private void delete() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Post_Post.Delete");
        param.addParam("postId", id);
        param.addParam("userId", CommonUtils.getUserId(this));
        Api.post("", param, new ApiCallback(this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                ToastKit.showShort(NoteDetailsActivity.this, result.getMsg());
                if (result.getCode() == 0) {
                    // Tells the list to drop the row; finish then adds the like fields and result
                    // code.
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
        // 从列表打开时把点赞/评论/删除结果带回 (NoteActivity, PersonHomeActivity 认结果码4)
        if (getIntent().hasExtra("position")) {
            // The result intent also carries position and any comment or delete extras set
            // earlier; without a "position" extra no result is set at all.
            intent.putExtra("like", isLike);
            intent.putExtra("likecount", likeCount);
            // RESULT_FIRST_USER is 1, so the result code is 4.
            setResult(RESULT_FIRST_USER + 3, intent);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init.
        unregisterReceiver(mFreshenBroadcast);
    }

    /**
     * 登录后刷新点赞状态和删除按钮
     */
    public class FreshenBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the note and like state; comments reload only if no earlier call ever
            // reached showPost.
            getDetails();
        }
    }
}
