/*
 * Lists the comments on one goods item page by page and lets the signed-in user post top-level
 * comments, reply to comments and replies, delete their own comments and report others'.
 * getListData feeds the adapter: page 1 replaces its data and sets the title count, and later
 * pages append until an empty page sets noData. Reply state (replytype, parentComId, replyComId,
 * positionParent) is set by the adapter callbacks, the "reply" broadcast or the launching intent.
 * send reads that state when the popup's send button is tapped. Broadcasts also delete replies
 * under a comment and reload the list after login.
 */
package com.cysalio.buygo.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.GoodSComAdapter;
import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.ActionSheetDialog;
import com.cysalio.buygo.view.RefreshLayout;
import com.cysalio.buygo.view.TitleView;
import com.cysalio.buygo.view.XCRoundRectImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GoodCommentActivity extends BaseActivity implements View.OnClickListener {

    private TitleView myTitle;
    private String goodsId;
    /**
     * Total shown in the title. It is set from the server on page 1 and moved by one on each
     * successful add or delete.
     */
    private int commentCount;
    /**
     * Next page to request. It starts at 1 and advances only after a successful page with data.
     */
    private int currentPage = 1;
    /**
     * Set when a later page comes back empty. It blocks load-more until a pull-to-refresh clears
     * it.
     */
    private Boolean noData = false;
    /**
     * Cursor returned with each page and sent back with the next request. It is reset to "0"
     * whenever paging restarts at page 1.
     */
    private String maxTime = "0";
    private RefreshLayout mLayRefresh;
    private XCRoundRectImageView mXcIcon;
    private ListView mLvList;
    private TextView mTvShow;
    private GoodSComAdapter mGoodSComAdapter;
    private EditText mComment;
    private PopupWindow popupWindow;
    private InputMethodManager imm;
    private ActionSheetDialog mActionSheetDialog;
    private FreshenBroadcast mFreshenBroadcast;
    /**
     * Comes from the "commentId" extra. When it is non-empty it is sent with every list request.
     */
    private String targetCommentId;
    /**
     * Stops onLoad from starting a second request while one is in flight. Each response path,
     * failure included, sets it back to false.
     */
    Boolean isLoading = false;
    long time = 0;
    /**
     * Adapter index of the comment a reply belongs to. On success, send appends the new reply to
     * that item's son_comments.
     */
    private int positionParent = -1;
    private int positionSon = -1;
    private int replytype = 0;//0普通回复，1二级回复，2三级回复
    /**
     * Id of the comment being replied to. It is sent for replytype 1 and 2; replyComId is sent
     * only for 2.
     */
    private String parentComId;
    private String replyComId;
    /**
     * From the "reply" extra. It makes the first page load open the reply popup once, using the
     * intent's parentComId, positionParent and name extras.
     */
    private Boolean firstInreply = false;
    /**
     * Parent position from the intent. The adapter starts with it expanded, and the first page
     * load scrolls to it once and then sets it back to -1.
     */
    int open = -1;
    int inType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_comment);

        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("reply");
        // The "reply" and "delete" actions are only accepted from senders holding
        // Const.OWN_BROADCAST. "freshenlogin" is registered below without a permission.
        registerReceiver(mFreshenBroadcast, mIntentFilter, Const.OWN_BROADCAST, null);
        IntentFilter mIntentFilter1 = new IntentFilter();
        mIntentFilter1.addAction("delete");
        registerReceiver(mFreshenBroadcast, mIntentFilter1, Const.OWN_BROADCAST, null);
        IntentFilter mIntentFilter2 = new IntentFilter();
        mIntentFilter2.addAction("freshenlogin");
        registerReceiver(mFreshenBroadcast, mIntentFilter2);

        super.onCreate(savedInstanceState);
        // Read before the first getListData so the initial request already carries the target
        // comment id.
        targetCommentId = getIntent().getStringExtra("commentId");
        getListData();
    }

    @Override
    protected void init() {
        inType = getIntent().getIntExtra("type", 0);
        firstInreply = getIntent().getBooleanExtra("reply", false);
        goodsId = getIntent().getStringExtra("GoodId");

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        myTitle = (TitleView) findViewById(R.id.myTitle);
        mLayRefresh = (RefreshLayout) findViewById(R.id.LayRefresh);
        mLvList = (ListView) findViewById(R.id.LvList);
        mXcIcon = (XCRoundRectImageView) findViewById(R.id.XcIcon);
        mTvShow = (TextView) findViewById(R.id.TvShow);


        open = getIntent().getIntExtra("positionParent", -1);
        // Holds at most one position, the one from the "positionParent" extra, for the adapter to
        // show expanded.
        ArrayList<Integer> openPositions = new ArrayList<>();
        if (open != -1) {
            openPositions.add(open);
        }

        // The anonymous subclass links adapter callbacks to this activity's dialogs and requests.
        // Every position it passes is an index into the adapter's JSONArray.
        mGoodSComAdapter = new GoodSComAdapter(this, new JSONArray(), openPositions) {
            @Override
            protected void reply(final int position) {
                // Every action here starts with hasLogin, which sends a signed-out user to the
                // login screen instead.
                if (hasLogin()) {
                    try {
                        String id = SharedPreferencesKit.getJsonObject(GoodCommentActivity.this, "userinfor").getString("user_id");
                        // If the logged-in user wrote the comment, the sheet offers delete.
                        // Otherwise it shows an inert "alias:content" item followed by a report
                        // item.
                        if (id.equals(mGoodSComAdapter.getData().getJSONObject(position).getString("user_id"))) {
                            mActionSheetDialog = new ActionSheetDialog(GoodCommentActivity.this)
                                    .builder()
                                    .setCancelable(false)
                                    .setCanceledOnTouchOutside(true)
                                    .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            deleteCommentParent(position);
                                        }
                                    })
                                    .addOK();
                            mActionSheetDialog.show();
                        } else {
                            mActionSheetDialog = new ActionSheetDialog(GoodCommentActivity.this)
                                    .builder()
                                    .setCancelable(false)
                                    .setCanceledOnTouchOutside(true)
                                    .addSheetItem(mGoodSComAdapter.getData().getJSONObject(position).getString("user_alias") + ":" +
                                                    mGoodSComAdapter.getData().getJSONObject(position).getString("content"),
                                            ActionSheetDialog.SheetItemColor.Text, new ActionSheetDialog.OnSheetItemClickListener() {
                                                @Override
                                                public void onClick(int which) {
                                                }
                                            })
                                    .addSheetItem("举报", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            sureReport(position);
                                        }
                                    })
                                    .addOK();
                            mActionSheetDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void replyA(int position) {
                if (hasLogin()) {
                    try {
                        replyComId = "";
                        parentComId = mGoodSComAdapter.getData().getJSONObject(position).getString("id");
                        replytype = 1;
                        positionParent = position;
                        showPopwindowCommentSend("", "回复" + mGoodSComAdapter.getData().getJSONObject(position).getString("user_alias"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void scrollto(int position) {
                mLvList.setSelection(position);
            }
        };
        try {
            // Shows the stored avatar beside the comment prompt when one is saved. A missing key
            // only logs the exception.
            String iconUrl = SharedPreferencesKit.getJsonObject(GoodCommentActivity.this, "userinfor").getString("avatar_hd_url");
            if (!TextUtils.isEmpty(iconUrl)) {
                CommonUtils.showICon(iconUrl, mXcIcon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mLvList.setAdapter(mGoodSComAdapter);
        mLayRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts paging at page 1 with cursor "0". It also clears noData
                // so load-more works again.
                noData = false;
                currentPage = 1;
                maxTime = "0";
                getListData();
            }
        });
        mLayRefresh.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Once an empty page has been seen, load-more only stops its spinner and makes no
                // request.
                if (!noData) {
                    if (!isLoading) {
                        isLoading = true;
                        getListData();
                    }
                } else {
                    mLayRefresh.setLoading(false);
                }
            }
        });
        mTvShow.setOnClickListener(this);
        mXcIcon.setOnClickListener(this);
        mLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    //删除一级评论
    private void deleteCommentParent(final int position) {
        // Deletes a top-level comment by the id at the given adapter position. On code 0 it
        // removes the row and lowers the title count by one; on any other code it shows the server
        // message. A JSON error while building the parameters returns before any request is sent.
        ApiParam params = ApiParam.create();
        try {
            String userId = SharedPreferencesKit.getJsonObject(GoodCommentActivity.this, "userinfor").getString("user_id");
            params.addParam("service", "Goods_Comment.Delete");
            params.addParam("userId", userId);
            params.addParam("commentId", mGoodSComAdapter.getData().getJSONObject(position).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Api.post("", params, new ApiCallback(GoodCommentActivity.this) {
            @Override
            public void handleFailure(Exception e, String failureInfo) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    mGoodSComAdapter.deleteItem(position);
                    commentCount = commentCount - 1;
                    myTitle.setTitle("大家来种草(" + commentCount + ")");
                } else {
                    ToastKit.showToast(GoodCommentActivity.this, result.getMsg());
                }
            }
        }, GoodCommentActivity.this);
    }

    //删除二级评论
    private void deleteCommentSon(final int positionParent, final int positionSon) {
        // Same request as deleteCommentParent, but the id comes from son_comments[positionSon] of
        // the comment at positionParent. For example, parent 2 and son 0 deletes the first reply
        // under the third comment, and deleteItemSon then removes that same entry.
        ApiParam params = ApiParam.create();
        try {
            String userId = SharedPreferencesKit.getJsonObject(GoodCommentActivity.this, "userinfor").getString("user_id");
            params.addParam("service", "Goods_Comment.Delete");
            params.addParam("userId", userId);
            params.addParam("commentId", mGoodSComAdapter.getData().getJSONObject(positionParent).getJSONArray("son_comments").getJSONObject(positionSon).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Api.post("", params, new ApiCallback(GoodCommentActivity.this) {
            @Override
            public void handleFailure(Exception e, String failureInfo) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    mGoodSComAdapter.deleteItemSon(positionParent, positionSon);
                    commentCount = commentCount - 1;
                    myTitle.setTitle("大家来种草(" + commentCount + ")");
                } else {
                    ToastKit.showToast(GoodCommentActivity.this, result.getMsg());
                }
            }
        }, GoodCommentActivity.this);
    }

    /**
     * Asks for confirmation. Only the positive button goes on to subReport.
     */
    private void sureReport(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Files a report of type "GOODS" with an empty reason against the comment id at the position.
     * The server's message is shown whatever the result code.
     */
    private void subReport(final int position) {
        ApiParam params = ApiParam.create();
        try {
            String userId = SharedPreferencesKit.getJsonObject(GoodCommentActivity.this, "userinfor").getString("user_id");
            params.addParam("service", "Report.Add");
            params.addParam("userId", userId);
            params.addParam("type", "GOODS");
            params.addParam("reason", "");
            params.addParam("mixId", mGoodSComAdapter.getData().getJSONObject(position).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Api.post("", params, new ApiCallback(GoodCommentActivity.this) {
            @Override
            public void handleFailure(Exception e, String failureInfo) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                ToastKit.showToast(GoodCommentActivity.this, result.getMsg());

            }
        }, GoodCommentActivity.this);

    }

    /**
     * Requests one page of 10 comments for goodsId at currentPage, sending the maxTime cursor and
     * any targetCommentId. The paging fields are updated only in the callback.
     */
    private void getListData() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Goods_Comment.GetListByGoodsId");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(GoodCommentActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When no user id is stored, the request still goes out with "2" in its place.
        if (TextUtils.isEmpty(userId)) {
            userId = "2";
        }
        param.addParam("userId", userId);
        // An empty goods id is sent as "0". The page-1 response then replaces it with the server's
        // goods_id.
        if (TextUtils.isEmpty(goodsId)) {
            goodsId = "0";
        }
        param.addParam("goodsId", goodsId);
        param.addParam("currentPage", currentPage);
        param.addParam("pageSize", 10);
        if (!TextUtils.isEmpty(targetCommentId)) {
            param.addParam("commentId", targetCommentId);
        }
        param.addParam("maxTime", maxTime);
        Api.get("", param, new ApiCallback(this, true) {
            @Override
            public void handleFailure(Exception e, String failureInfo) {
                isLoading = false;
                mLayRefresh.setRefreshing(false);
                mLayRefresh.setLoading(false);

            }

            @Override
            public void handleSuccess(ApiResult result) {
                int code = result.getCode();
                JSONArray mJSONArray;
                try {
                    if (code == 0) {
                        // max_time is stored before branching, so every successful page updates
                        // the cursor, empty ones included.
                        maxTime = result.getdata().getJSONObject("info").getString("max_time");
                        mJSONArray = result.getdata().getJSONObject("info").getJSONArray("comments");
                        // Page 1 replaces the whole list and takes the total count from the
                        // server. It also handles the one-time scroll and reply popup requested by
                        // the launching intent.
                        if (currentPage == 1) {
                            commentCount = result.getdata().getJSONObject("info").getInt("comment_count");
                            myTitle.setTitle("大家来种草(" + commentCount + ")");
                            // send posts new comments under this server-side goods_id.
                            goodsId = result.getdata().getJSONObject("info").getString("goods_id");
                            mGoodSComAdapter.setData(mJSONArray);

                            if (open != -1) {
                                mLvList.setSelection(open);
                                open = -1;
                            }
                            if (firstInreply) {
                                parentComId = getIntent().getStringExtra("parentComId");
                                replytype = 1;
                                // Sets the parent position so a successful reply is appended to
                                // the right son_comments array.
                                positionParent = getIntent().getIntExtra("positionParent", -1);
                                showPopwindowCommentSend("", "回复" + getIntent().getStringExtra("name"));
                                firstInreply = false;
                            }

                        } else {
                            if (mJSONArray.length() > 0) {
                                mGoodSComAdapter.appendData(mJSONArray);
                            } else {
                                // An empty later page marks the end of the list. Returning here
                                // leaves currentPage unchanged.
                                noData = true;
                                isLoading = false;
                                mLayRefresh.setRefreshing(false);
                                mLayRefresh.setLoading(false);
                                return;
                            }
                        }
                        mLayRefresh.setRefreshing(false);
                        mLayRefresh.setLoading(false);
                        // Advances only after data has arrived. For example, after page 1 loads,
                        // the next onLoad asks for page 2.
                        currentPage = currentPage + 1;
                        noData = false;
                        isLoading = false;
                    } else {
                        isLoading = false;
                        mLayRefresh.setRefreshing(false);
                        mLayRefresh.setLoading(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    isLoading = false;
                    mLayRefresh.setRefreshing(false);
                    mLayRefresh.setLoading(false);
                }

            }
        }, GoodCommentActivity.this);
    }

    /**
     * Opens a full-screen, focusable input popup anchored to the bottom of the window and toggles
     * the soft keyboard. Each call builds a new PopupWindow and view, replacing popupWindow and
     * mComment.
     */
    private void showPopwindowCommentSend(String showtext, String hint) {
        final View contentView = LayoutInflater.from(this).inflate(R.layout.popview_comment_send, null);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0);
        // A background drawable is set together with outside-touchable. Here it is fully
        // transparent (color 0).
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(myTitle.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        initPopwindowCommentSend(contentView, showtext, hint);
    }

    /**
     * Binds the popup's views. showtext restores a draft after a failed send, and the hint names
     * the reply target. The send button and the outside view both go to onClick.
     */
    private void initPopwindowCommentSend(View contentView, String showtext, String hint) {
        mComment = (EditText) contentView.findViewById(R.id.EtCommentContent);
        mComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mComment.setText(showtext);
        mComment.setHint(hint);
        TextView mTvSend = (TextView) contentView.findViewById(R.id.TvCommentSend);
        View viewOutside = contentView.findViewById(R.id.view);
        viewOutside.setOnClickListener(this);
        mTvSend.setOnClickListener(this);
    }

    /**
     * Posts mComment's text with goodsId and the current reply state. replytype 1 adds
     * parentComId, 2 adds parentComId and replyComId, and 0 adds neither.
     */
    private void send() {
        ApiParam params = ApiParam.create();
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(GoodCommentActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.addParam("service", "Goods_Comment.Add");
        params.addParam("goodsId", goodsId);
        params.addParam("userId", userId);
        params.addParam("content", mComment.getText().toString());
        if (replytype == 1) {
            params.addParam("parentComId", parentComId);
        } else if (replytype == 2) {
            params.addParam("parentComId", parentComId);
            params.addParam("replyComId", replyComId);
        }
        // Text and hint are captured before the field is cleared, so a failed post can reopen the
        // popup with the draft intact.
        final String content = mComment.getText().toString();
        final String hint = mComment.getHint().toString();
        mComment.setText("");
        Api.post("", params, new ApiCallback(GoodCommentActivity.this) {
            @Override
            public void handleFailure(Exception e, String failureInfo) {
                ToastKit.showToast(GoodCommentActivity.this, failureInfo);
                // The popup needs a live window, so it is not reopened while the activity is
                // finishing.
                if (!isFinishing()) {
                    showPopwindowCommentSend(content, hint);
                }
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    commentCount = commentCount + 1;
                    myTitle.setTitle("大家来种草(" + commentCount + ")");
                    try {
                        // A top-level result goes to the head of the list through
                        // CommonUtils.addInTop. A reply is appended to the end of positionParent's
                        // son_comments, and the array is set again so the list redraws.
                        if (replytype == 0) {
                            mGoodSComAdapter.setData(CommonUtils.addInTop(mGoodSComAdapter.getData(), result.getdata().getJSONObject("info")));
                        } else {
                            JSONArray array = mGoodSComAdapter.getData();
                            array.getJSONObject(positionParent).getJSONArray("son_comments").put(result.getdata().getJSONObject("info"));
                            mGoodSComAdapter.setData(array);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    ToastKit.showToast(GoodCommentActivity.this, result.getMsg());
            }
        }, GoodCommentActivity.this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.XcIcon:
                // The avatar opens the logged-in user's own home page, and only when a non-empty
                // id is stored.
                if (hasLogin()) {
                    try {
                        String id = SharedPreferencesKit.getJsonObject(GoodCommentActivity.this, "userinfor").getString("user_id");
                        if (!TextUtils.isEmpty(id)) {
                            Intent intetn = new Intent(GoodCommentActivity.this, PersonHomeActivity.class);
                            intetn.putExtra("id", id);
                            startActivity(intetn);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.TvShow:
                if (hasLogin()) {
                    // Resets replytype to 0 so this post is top-level, whatever reply state was
                    // left from earlier.
                    replytype = 0;
                    showPopwindowCommentSend("", "说点你的心得吧...");
                }
                break;
            case R.id.TvCommentSend:
                // Hides the keyboard and closes the popup before send. mComment still refers to
                // the dismissed popup's field, so send can read its text.
                imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
                popupWindow.dismiss();
                send();
                break;
            case R.id.view:
                // Tapping outside only closes the popup. The next popup is inflated fresh, so the
                // typed text is lost.
                imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
                popupWindow.dismiss();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks a new prompt from the randomString array each time the screen comes to the
        // foreground.
        mTvShow.setText(CommonUtils.randomString(getResources().getStringArray(R.array.randomString)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A single call removes all three registrations made in onCreate.
        unregisterReceiver(mFreshenBroadcast);
    }

    /**
     * Handles the three actions registered in onCreate and writes to the same reply and paging
     * fields as the adapter callbacks.
     */
    public class FreshenBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // "reply" sets third-level reply state from the extras and opens the popup with the
            // given name as its hint. A missing "parent" extra leaves positionParent at -1.
            if (intent.getAction().equals("reply")) {
                if (hasLogin()) {
                    replyComId = intent.getStringExtra("replyComId");
                    parentComId = intent.getStringExtra("parentComId");
                    positionParent = intent.getIntExtra("parent", -1);
                    String name = intent.getStringExtra("name");
                    replytype = 2;
                    showPopwindowCommentSend("", name);
                }
            } else if (intent.getAction().equals("delete")) {
                // "delete" passes the parent and son positions straight to deleteCommentSon, each
                // defaulting to -1.
                deleteCommentSon(intent.getIntExtra("parent", -1), intent.getIntExtra("son", -1));
            } else if (intent.getAction().equals("freshenlogin")) {
                // After login the list reloads from page 1 with a reset cursor, so user-specific
                // data comes back with the new user id.
                maxTime = "0";
                currentPage = 1;
                getListData();
            }

        }
    }

    /**
     * Reads the stored user id. When the key is missing or the id is empty, it opens
     * LoginUpActivity and returns false so the caller skips its action.
     */
    private Boolean hasLogin() {
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(GoodCommentActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(userId)) {
            Intent intent = new Intent(this, LoginUpActivity.class);
            startActivity(intent);
            return false;
        } else {
            return true;
        }
    }
}
