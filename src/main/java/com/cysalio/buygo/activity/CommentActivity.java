/*
 * Shows the comment thread of one requirement and lets the user post, reply to, delete and report
 * comments. getListData pages comments from the server into a ReqCommentAdapter. The first page
 * replaces the adapter data and sets the title count, and later pages are appended. Adapter
 * callbacks and the "reply" broadcast set shared reply state (replytype, parentComId, replyComId,
 * positionParent). A popup editor then collects text, and send() reads that state once the popup's
 * send button reaches onClick. hasLogin guards each user action and opens the login screen when no
 * user id is stored.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.ReqCommentAdapter;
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

/**
 * 评论界面
 */

public class CommentActivity extends BaseActivity implements View.OnClickListener{

    private TitleView myTitle;
    private RefreshLayout mLayRefresh;
    private ListView mLvList;
    private ReqCommentAdapter mReqCommentAdapter;
    private ActionSheetDialog mActionSheetDialog;
    private XCRoundRectImageView mXcIcon;
    private TextView mTvShow;

    /**
     * EditText of the most recently shown popup. send() reads and clears this one, so opening a
     * new popup rebinds it.
     */
    private EditText mComment;


    private int commentCount;   //评论总数
    private int currentPage = 1;    //当前页
    private String reqId;   //需求id
    /**
     * Paging cursor sent with every list request. It is "0" for a first load or refresh, and
     * otherwise holds the max_time returned by the previous successful page.
     */
    private String maxTime="0";
    private Boolean noData=false;   //没有更多数据了
    Boolean isLoading=false;    //正在加载更多

    /**
     * Only the latest popup is kept here. The send and background clicks in onClick dismiss this
     * instance.
     */
    private PopupWindow popupWindow;
    private InputMethodManager imm;

    private String targetCommentId; //目标评论id


    private FreshenBroadcast mFreshenBroadcast;
    long time=0;

    private String parentComId; //父评论id
    private String replyComId;  //回复评论id

    private int positionParent=-1;    //回复的评论位置
    private int positionSon=-1;   //子评论位置

    private int replytype=0;    //发送评论类型，0顶层评论，1子评论，2楼中楼

    //是否第一次进入回复状态，如果是在查询评论结束之后再进行回复状态，因为要有评论的位置
    private Boolean firstInreply=false;


    /**
     * Row index from the intent's positionParent extra. After the first page loads, the list
     * scrolls to it once and it is reset to -1.
     */
    int open=-1;

    int inType=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_comment);

        mFreshenBroadcast = new FreshenBroadcast();
        // One receiver instance is registered under three filters. Only senders holding
        // Const.OWN_BROADCAST can deliver "reply" and "delete".
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("reply");
        registerReceiver(mFreshenBroadcast, mIntentFilter, Const.OWN_BROADCAST, null);

        IntentFilter mIntentFilterserDelete = new IntentFilter();
        mIntentFilterserDelete.addAction("delete");
        registerReceiver(mFreshenBroadcast, mIntentFilterserDelete, Const.OWN_BROADCAST, null);

        IntentFilter mIntentFilterfreshenlogin = new IntentFilter();
        mIntentFilterfreshenlogin.addAction("freshenlogin");
        registerReceiver(mFreshenBroadcast, mIntentFilterfreshenlogin);


        // getListData below uses reqId and the views that init assigns, so it has to run after
        // they are set.
        super.onCreate(savedInstanceState);

        // Sent as commentId with every list request while non-empty, so the server can page around
        // that comment.
        targetCommentId=getIntent().getStringExtra("commentId");

        getListData();
    }

    //初始化数据
    @Override
    protected void init() {
        inType=getIntent().getIntExtra("type",0);
        firstInreply=getIntent().getBooleanExtra("reply",false);

        reqId=getIntent().getStringExtra("ReqId");

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        myTitle = (TitleView) findViewById(R.id.myTitle);

        mLayRefresh = (RefreshLayout) findViewById(R.id.LayRefresh);
        mLvList = (ListView) findViewById(R.id.LvList);

        mXcIcon= (XCRoundRectImageView) findViewById(R.id.XcIcon);
        mTvShow= (TextView) findViewById(R.id.TvShow);

        // The same extra seeds the adapter's open list and later drives the one-time scroll after
        // the first page.
        open=getIntent().getIntExtra("positionParent",-1);
        ArrayList<Integer> openarray=new ArrayList<>();
            if(open!=-1){
                openarray.add(open);
            }


        mReqCommentAdapter = new ReqCommentAdapter(this, new JSONArray(),openarray) {
            // For the user's own comment, shows a sheet whose only action is delete. Otherwise the
            // sheet has a no-op header item "alias:content", a reply item and a report item.
            // Ownership is decided by comparing the stored user_id with the row's user_id. A
            // missing key in either object throws JSONException, and then no sheet is shown.
            @Override
            protected void reply(final int position) {

                if(hasLogin()) {
                    try {
                        if(SharedPreferencesKit.getJsonObject(CommentActivity.this,"userinfor").getString("user_id").equals
                                (mReqCommentAdapter.getData().getJSONObject(position).getString("user_id"))){

                            mActionSheetDialog = new ActionSheetDialog(CommentActivity.this)
                                    .builder()
                                    .setCancelable(false)
                                    .setCanceledOnTouchOutside(true)
                                    .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Blue,
                                            new ActionSheetDialog.OnSheetItemClickListener() {
                                                @Override
                                                public void onClick(int which) {
                                                    deleteCommentParent(position);

                                                }
                                            })
                                    .addOK();

                            mActionSheetDialog.show();



                        }else {

                            mActionSheetDialog = new ActionSheetDialog(CommentActivity.this)
                                    .builder()
                                    .setCancelable(false)
                                    .setCanceledOnTouchOutside(true)
                                    .addSheetItem(mReqCommentAdapter.getData().getJSONObject(position).getString("user_alias")+":"+mReqCommentAdapter.getData().
                                            getJSONObject(position).getString("content"), ActionSheetDialog.SheetItemColor.Text,
                                            new ActionSheetDialog.OnSheetItemClickListener() {
                                                @Override
                                                public void onClick(int which) {

                                                }
                                            })
                                    .addSheetItem("回复", ActionSheetDialog.SheetItemColor.Blue,
                                            new ActionSheetDialog.OnSheetItemClickListener() {
                                                @Override
                                                public void onClick(int which) {

                                                    try {
                                                        replyComId="";
                                                        // replyComId is cleared so send() posts a plain
                                                        // child reply. positionParent records the row whose
                                                        // son_comments array the server's new reply gets
                                                        // appended to.
                                                        parentComId=mReqCommentAdapter.getData().getJSONObject(position).getString("id");
                                                        replytype=1;
                                                        positionParent=position;

                                                        showPopwindowCommentSend("","回复"+mReqCommentAdapter.getData().getJSONObject(position).getString("user_alias"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }




                                                }
                                            })
                                    .addSheetItem("举报", ActionSheetDialog.SheetItemColor.Blue,
                                            new ActionSheetDialog.OnSheetItemClickListener() {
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
            protected void replyA(final int position) {
                if(hasLogin()) {
                    try {
                        replyComId="";
                        parentComId=mReqCommentAdapter.getData().getJSONObject(position).getString("id");
                        replytype=1;
                        positionParent=position;

                        showPopwindowCommentSend("","回复"+mReqCommentAdapter.getData().getJSONObject(position).getString("user_alias"));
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

        // The avatar is loaded only when the stored URL is non-empty. A missing userinfor key
        // throws, and then the view keeps its layout image.
        try {
            String url=SharedPreferencesKit.getJsonObject(CommentActivity.this,"userinfor").getString("avatar_hd_url");

            if(!TextUtils.isEmpty(url)) {
                CommonUtils.showICon(url, mXcIcon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mLvList.setAdapter(mReqCommentAdapter);

        mLayRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts paging: page 1 and cursor "0" make the next response replace
                // the adapter data instead of appending to it.
                noData=false;
                currentPage = 1;
                maxTime="0";

                getListData();
            }
        });

        mLayRefresh.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // isLoading is set before the request and cleared in the callbacks, so repeated
                // load triggers during one request start only one fetch. Once an empty page has
                // set noData, the spinner is just stopped.
                if(!noData){
                    if(!isLoading){
                        isLoading=true;
                        getListData();
                    }

                }else {
                    mLayRefresh.setLoading(false);
                }
            }
        });

        mTvShow.setOnClickListener(this);
        mXcIcon.setOnClickListener(this);


        //ListView子项点击事件
        mLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });








    }

    //删除顶级评论
    private void deleteCommentParent(final int position){
        // Deletes the top-level comment at the given adapter row. If the user id or comment id
        // cannot be read, it returns without sending anything.
        ApiParam param = ApiParam.create();

        try {
            String id= SharedPreferencesKit.getJsonObject(CommentActivity.this,"userinfor")
                    .getString("user_id");

            param.addParam("service","Req_Comment.Delete");
            param.addParam("userId",id);
            param.addParam("commentId",mReqCommentAdapter.getData().getJSONObject(position).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }


        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleFailure(Exception e, String errMsg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                // On code 0, the row is removed locally and the count drops, e.g. 12 becomes 11
                // and the title shows "11条评论". Any other code only shows the server message.
                if (result.getCode() == 0) {
                    mReqCommentAdapter.deleteItem(position);
                    commentCount--;
                    myTitle.setTitle(commentCount+"条评论");
                }else{
                    ToastKit.showToast(CommentActivity.this, result.getMsg());
                }



            }
        }, this);

    }

    //删除子级评论
    private void deleteCommentSon(final int positionParent,final int positionSon){
        // Deletes a reply found at son_comments[positionSon] of row positionParent; both indices
        // come from the "delete" broadcast. An index of -1 or one out of range makes org.json
        // throw JSONException, so the method returns without a request.
        ApiParam param = ApiParam.create();

        try {
            String id= SharedPreferencesKit.getJsonObject(CommentActivity.this,"userinfor")
                    .getString("user_id");

            param.addParam("service","Req_Comment.Delete");
            param.addParam("userId",id);
            param.addParam("commentId",mReqCommentAdapter.getData().getJSONObject(positionParent).
                    getJSONArray("son_comments").getJSONObject(positionSon).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }


        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleFailure(Exception e, String errMsg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    // The adapter removes the child locally. The shared comment count also drops,
                    // because it includes replies.
                    mReqCommentAdapter.deleteItemSon(positionParent,positionSon);
                    commentCount--;
                    myTitle.setTitle(commentCount+"条评论");
                }else{
                    ToastKit.showToast(CommentActivity.this, result.getMsg());
                }



            }
        }, this);

    }

    //举报对话框
    private void sureReport(final int position){

        // Asks for confirmation first. Only the positive button calls subReport; the negative one
        // just closes the dialog.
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
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    //提交举报
    private void subReport(final int position){
        // Reports the comment at the given row as type REQ_COMMENT with an empty reason.
        ApiParam param=ApiParam.create();

        String userId="";

        try {
             userId = SharedPreferencesKit.getJsonObject(CommentActivity.this,"userinfor").getString("user_id");

            param.addParam("service","Report.Add");
            param.addParam("userId",userId);
            param.addParam("type","REQ_COMMENT");
            param.addParam("reason","");
            param.addParam("mixId",mReqCommentAdapter.getData().getJSONObject(position).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }


        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleSuccess(ApiResult result) {
                // The server's message is shown whatever the result code is.
                ToastKit.showToast(CommentActivity.this,result.getMsg());

            }

            @Override
            public void handleFailure(Exception exception, String msg) {

            }
        },this);
    }

    /**
     * Fetches one page of 10 comments for reqId using currentPage and maxTime. Whether the result
     * replaces or extends the adapter depends on currentPage being 1.
     */
    private void getListData() {

        ApiParam param = ApiParam.create();

        param.addParam("service", "Req_Comment.GetListByReqId");

        String userId="";


            try {
                userId= SharedPreferencesKit.getJsonObject(CommentActivity.this,"userinfor")
                        .getString("user_id");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // With no logged-in user, or no user_id stored, the request is sent with the fixed id
            // "2".
            if (TextUtils.isEmpty(userId)) {
                userId = "2";
            }


        param.addParam("userId", userId);

        // An empty reqId is sent as "0". It is later replaced by the requirement_id in the
        // first-page response.
        if (TextUtils.isEmpty(reqId)) {
            reqId = "0";
        }

        param.addParam("reqId", reqId);

        param.addParam("currentPage", currentPage);
        param.addParam("pageSize", 10);

        //定位到指定评论
        if(!TextUtils.isEmpty(targetCommentId)){
            param.addParam("commentId", targetCommentId);
        }

        param.addParam("maxTime",maxTime);

        Api.get("", param, new ApiCallback(this, true) {
            @Override
            public void handleFailure(Exception e, String errMsg) {
                isLoading=false;

                mLayRefresh.setRefreshing(false);
                mLayRefresh.setLoading(false);
            }

            @Override
            public void handleSuccess(ApiResult result) {

                int code = result.getCode();

                try {
                    if (code == 0) {
                        // The cursor advances on every successful page, including the first, so
                        // the following page request carries the server's max_time.
                        maxTime=result.getdata().getJSONObject("info").getString("max_time");

                        JSONArray mJSONArray = result.getdata().getJSONObject("info")
                                .getJSONArray("comments");

                        // Page 1 replaces the list, resets the total count from comment_count and
                        // overwrites reqId. Later requests and send() then use the server's
                        // requirement id.
                        if (currentPage ==1) {
                            commentCount = result.getdata().getJSONObject("info")
                                    .getInt("comment_count");

                            myTitle.setTitle(commentCount+"条评论");

                            reqId=result.getdata().getJSONObject("info").getString("requirement_id");
                            mReqCommentAdapter.setData(mJSONArray);

                            if(open!=-1){
                                mLvList.setSelection(open);
                                open=-1;
                            }

                            // The intent-driven reply editor opens only here, after rows exist.
                            // The flag is cleared so a later refresh does not reopen it.
                            if(firstInreply){
                                parentComId=getIntent().getStringExtra("parentComId");

                                replytype=1;
                                positionParent=getIntent().getIntExtra("positionParent",-1);
                                showPopwindowCommentSend("","回复"+getIntent().getStringExtra("name"));

                                firstInreply=false;
                            }

                        } else {

                            // An empty later page marks the end. The return skips currentPage++,
                            // so the page number stays where it was.
                            if (mJSONArray.length() > 0) {

                                mReqCommentAdapter.appendData(mJSONArray);

                            } else {

                                noData=true;

                                mLayRefresh.setRefreshing(false);
                                mLayRefresh.setLoading(false);
                                return;
                            }
                        }
                        mLayRefresh.setRefreshing(false);
                        mLayRefresh.setLoading(false);
                        // Each non-empty success moves to the next page. For example, after the
                        // first load currentPage goes from 1 to 2, and the next load-more request
                        // asks for page 2.
                        currentPage++;
                        noData=false;
                        isLoading=false;
                    } else {
                        // A non-zero code only clears the loading state. currentPage and the data
                        // are left as they were.
                        isLoading=false;
                        mLayRefresh.setRefreshing(false);
                        mLayRefresh.setLoading(false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, this);
    }

    /**
     * Builds a new full-screen popup with a transparent background each time it is called. The
     * popup is focusable so its EditText can take input. showtext pre-fills the editor and hint
     * labels it, which is how a failed send is restored.
     */
    private void showPopwindowCommentSend(String showtext,String hint) {

        View contentView = LayoutInflater.from(this).inflate(R.layout.popview_comment_send, null);

        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        // 设置外部可点击
        popupWindow.setOutsideTouchable(true);

        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        // setSoftInputMode replaces the previous mode instead of combining with it, so
        // adjust-resize is the mode that takes effect.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        popupWindow.showAtLocation(myTitle.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        // Toggles the soft keyboard so it comes up together with the editor.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        // Runs after the popup is shown and binds mComment to this popup's EditText.
        initPopwindowCommentSend(contentView, showtext,hint);
    }

    private void initPopwindowCommentSend(View contentView, String showtextt, String hint) {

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
        // Pre-filled text. It is empty for a new comment and holds the old content after a failed
        // send.
        mComment.setText(showtextt);

        mComment.setHint(hint);

        TextView mTvSend = (TextView) contentView.findViewById(R.id.TvCommentSend);

        View view = contentView.findViewById(R.id.view);
        // Taps on this area and on the send button both go to the activity's onClick, which closes
        // the popup.
        view.setOnClickListener(this);

        mTvSend.setOnClickListener(this);

    }
    /**
     * Posts the editor text using the current reply state. replytype 0 sends no parent, 1 adds
     * parentComId, and 2 adds both parentComId and replyComId.
     */
    private void send() {
        ApiParam param = ApiParam.create();

        String userId = "";

            try {
                userId = SharedPreferencesKit.getJsonObject(CommentActivity.this,"userinfor").getString("user_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        param.addParam("service", "Req_Comment.Add");
        param.addParam("reqId", reqId);
        param.addParam("userId", userId);
        param.addParam("content", mComment.getText().toString());

        if(replytype==1) {
            param.addParam("parentComId",parentComId);
        }else if(replytype==2){

            param.addParam("parentComId",parentComId);
            param.addParam("replyComId",replyComId);
        }


        // Content and hint are saved before the field is cleared. If the request fails, the editor
        // is reopened with them, unless the activity is finishing.
        final String content = mComment.getText().toString();
        final String hint = mComment.getHint().toString();
        mComment.setText("");

        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleFailure(Exception e, String errMsg) {
                ToastKit.showShort(CommentActivity.this, errMsg);
                if (!isFinishing()) {
                    showPopwindowCommentSend(content, hint);
                }
            }

            @Override
            public void handleSuccess(ApiResult result) {
                // replytype and positionParent are read when the response arrives, not when the
                // request was built.
                if (result.getCode() == 0) {
                    commentCount++;
                    myTitle.setTitle(commentCount+"条评论");
                    try {
                        if(replytype==0) {
                            // A new top-level comment is inserted through addTopData as a
                            // one-element array.
                            mReqCommentAdapter.addTopData(new JSONArray().put(result.getdata().getJSONObject("info")));

                        }else {

                            JSONArray mJSONArray = mReqCommentAdapter.getData();

                            // A reply is appended to son_comments of row positionParent. For
                            // example, a reply to row 3 goes to data[3].son_comments, and setData
                            // redraws the list. An invalid positionParent throws here and the row
                            // is not updated.
                            mJSONArray.getJSONObject(positionParent).getJSONArray("son_comments").put(result.getdata().getJSONObject("info"));

                                mReqCommentAdapter.setData(mJSONArray);


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showToast(CommentActivity.this, result.getMsg());
                }
            }
        }, this);
    }

    @Override
    public void onClick(View v) {
        // The avatar click opens the user's own home page, and TvShow starts a top-level comment.
        // The send button hides the keyboard, dismisses the popup and posts, while the background
        // view only closes the editor.
        switch (v.getId()){
            case R.id.XcIcon:

                if(hasLogin()) {
                    try {
                        String id = SharedPreferencesKit.getJsonObject(CommentActivity.this, "userinfor").getString("user_id");

                        if (!TextUtils.isEmpty(id)) {
                            Intent intetn = new Intent(CommentActivity.this, PersonHomeActivity.class);
                            intetn.putExtra("id", id);
                            startActivity(intetn);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.TvShow:
                if(hasLogin()) {
                    // Resetting to 0 stops leftover parent and reply ids from an earlier reply
                    // being sent with a new top-level comment.
                    replytype = 0;

                    showPopwindowCommentSend("", "说点你的心得吧...");

                }
                break;
            case R.id.TvCommentSend:
                // Send is only reachable from a shown popup, so mComment and popupWindow have been
                // set by then.
                imm.hideSoftInputFromWindow(mComment.getWindowToken(),0);
                popupWindow.dismiss();
                send();
                break;
            case R.id.view:
                imm.hideSoftInputFromWindow(mComment.getWindowToken(),0);
                popupWindow.dismiss();
                break;


        }
    }

    @Override
    protected void onResume() {
        super.onResume();
         // Picks new placeholder text from the randomString array each time the screen resumes.
         mTvShow.setText(CommonUtils.randomString(getResources().getStringArray(R.array.randomString)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A single unregisterReceiver call removes all three registrations of this receiver.
        unregisterReceiver(mFreshenBroadcast);
    }

    /**
     * Returns true only for a non-empty stored user_id. Otherwise it also launches
     * LoginUpActivity, so every caller starts the login screen as a side effect. A missing
     * userinfor key counts as logged out.
     */
    private Boolean hasLogin(){
        String userId="";
        try {
            userId=SharedPreferencesKit.getJsonObject(CommentActivity.this,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(TextUtils.isEmpty(userId)){
            Intent intent=new Intent(CommentActivity.this,LoginUpActivity.class);
            startActivity(intent);

            return false;
        }else {
            return true;
        }
    }

    /**
     * Handles actions sent from elsewhere in the app. "reply" enters nested-reply mode (replytype
     * 2) using the ids and row index from the extras. "delete" removes the indicated child
     * comment. "freshenlogin" reloads page 1 so the list reflects the new login.
     */
    public class FreshenBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("reply")) {

                if(hasLogin()) {
                    replyComId = intent.getStringExtra("replyComId");
                    parentComId = intent.getStringExtra("parentComId");
                    positionParent = intent.getIntExtra("parent", -1);
                    String name = intent.getStringExtra("name");
                    replytype = 2;

                    // Here the hint is the name extra as given, without the "回复" prefix that the
                    // other reply paths add.
                    showPopwindowCommentSend("", name);
                }

            } else if (intent.getAction().equals("delete")) {

                deleteCommentSon(intent.getIntExtra("parent", -1), intent.getIntExtra("son", -1));

            }else if (intent.getAction().equals("freshenlogin")) {
                // Resets only the page and cursor before reloading, so the page-1 response
                // replaces the list.
                maxTime="0";
                currentPage=1;

                getListData();


            }
        }
    }


}
