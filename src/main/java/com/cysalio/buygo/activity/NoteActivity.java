/*
 * Shows a paged list of posts fetched from the Post_Post.GetList service, ten per request, with
 * pull-to-refresh and load-more on a RefreshLayout. The first page of each fresh load is saved
 * under the notedata preference and handed to the adapter when the screen opens, before the
 * network reply arrives. Paging state lives in currentPage, maxTime, noData and isLoading: refresh
 * and both broadcasts reset it, and getListData's reply advances it. Post screens opened from the
 * adapter report back for result, and onActivityResult patches likes and comment counts or removes
 * a row in the adapter's data.
 */
package com.cysalio.buygo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.cysalio.buygo.Adapter.NoteListAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.RefreshLayout;
import com.cysalio.buygo.view.TitleView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 攻略页面
 */
public class NoteActivity extends BaseActivity {

    private TitleView mTitleView;
    private RefreshLayout mLayRefresh;
    private ListView mLvList;
    private NoteListAdapter mAdapter;
    /**
     * Page to request next; starts at 1, goes back to 1 on refresh, and rises only after a
     * successful reply with posts, e.g. 1 becomes 2 after the first load.
     */
    private int currentPage = 1;
    /**
     * Set when a later page comes back empty; while true, load-more only stops its spinner and
     * sends no request.
     */
    private Boolean noData = false;
    /**
     * Sent as maxTime with each request; "0" on a fresh load, then replaced by info.max_time from
     * every successful reply.
     */
    private String maxTime = "0";
    /**
     * Keeps load-more from sending a second request while one is still running.
     */
    Boolean isLoading = false;
    long time = 0L;
    FreshenBroadcast mFreshenBroadcast;
    /**
     * Posts shown so far; starts from the cached first page and is replaced or joined as pages
     * arrive.
     */
    private JSONArray mJSONArrayListData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_note);
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter loginFilter = new IntentFilter();
        loginFilter.addAction("freshenlogin");
        // One receiver handles both refresh actions; onDestroy unregisters it.
        this.registerReceiver(mFreshenBroadcast, loginFilter);
        IntentFilter noteFilter = new IntentFilter();
        noteFilter.addAction("fresheNote");
        this.registerReceiver(mFreshenBroadcast, noteFilter);
        mJSONArrayListData = new JSONArray();
        // Cached first page from the last successful load, so the list has content before
        // getListData replies.
        mJSONArrayListData = SharedPreferencesKit.getJsonArray(this, "notedata");

        getListData();
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void init() {
        // 头部title
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle(R.string.notetitle);
        mTitleView.setTitleRightImage(R.mipmap.yao_icon_publish_card,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stays empty if reading user_id fails, which sends the user to the login
                        // screen.
                        String userId = "";
                        try {
                            userId = SharedPreferencesKit.getJsonObject(
                                    NoteActivity.this, "userinfor").getString(
                                    "user_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (TextUtils.isEmpty(userId)) {// 未登录
                            Intent intent = new Intent(NoteActivity.this,
                                    LoginUpActivity.class);
                            startActivity(intent);
                        } else {// 已登录
                            // 跳转到发布攻略
                            Intent intent = new Intent(NoteActivity.this,
                                    PublishNoteActivity.class);
                            startActivity(intent);
                        }
                    }
                });
        mLayRefresh = (RefreshLayout) findViewById(R.id.LayRefresh);
        mLvList = (ListView) findViewById(R.id.LvList);
        // 添加头部空View
        View head = getLayoutInflater().inflate(R.layout.view, null);
        mLvList.addHeaderView(head);
        // 从接口取数据到适配器
        mAdapter = new NoteListAdapter(this, mJSONArrayListData, getWindow()) {
            @Override
            public void startActivity(Intent intent) {
                // 适配器里的跳转改为等待返回结果
                NoteActivity.this.startActivityForResult(intent, 0);
            }
        };
        mLvList.setAdapter(mAdapter);

        mLayRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears paging state so the reply replaces the list instead of being appended.
                noData = false;
                currentPage = 1;
                maxTime = "0";
                getListData();
            }
        });
        mLayRefresh.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Load-more does nothing but stop its spinner once the end was reached, and is
                // skipped while a request is already running.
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
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 4 carries row updates; each one is applied to the adapter's array,
        // which is then pushed back with setData.
        if (resultCode == 4) {
            // Falls back to -1 when missing; getJSONObject(-1) then throws JSONException, which is
            // caught and printed, leaving that row unchanged.
            int position = data.getIntExtra("position", -1);
            JSONArray mJSONArray = mAdapter.getData();

            // Both branches store the returned like count; only is_like differs.
            if (data.getBooleanExtra("like", false)) {
                try {
                    mJSONArray.getJSONObject(position).put("is_like", true);
                    mJSONArray.getJSONObject(position).put("post_like",
                            data.getStringExtra("likecount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mJSONArray.getJSONObject(position).put("is_like", false);
                    mJSONArray.getJSONObject(position).put("post_like",
                            data.getStringExtra("likecount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (data.getBooleanExtra("comment", false)) {
                try {
                    mJSONArray.getJSONObject(position).put("comment_count",
                            data.getStringExtra("commentcount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The result of removeJSONArray replaces mJSONArray, so the following setData shows
            // the list without that row.
            if (data.getBooleanExtra("delete", false)) {
                try {
                    mJSONArray = CommonUtils
                            .removeJSONArray(mJSONArray, position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mAdapter.setData(mJSONArray);
        }
    }

    /**
     * 获取攻略列表数据
     */
    private void getListData() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Post_Post.GetList");

        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor")
                    .getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no logged-in user the request goes out with user id "2".
        if (TextUtils.isEmpty(userId)) {// 未登录
            userId = "2";
        }
        param.addParam("userId", userId);

        // Example: a fresh load sends currentPage 1, pageSize 10 and maxTime "0"; the next
        // load-more sends page 2 with the max_time from that reply.
        param.addParam("currentPage", currentPage);
        param.addParam("pageSize", 10);
        param.addParam("maxTime", maxTime);
        Api.get("", param, new ApiCallback(this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
                isLoading = false;
                mLayRefresh.setRefreshing(false);
                mLayRefresh.setLoading(false);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                int code = result.getCode();
                try {
                    // A non-zero code changes no list or paging state; only the flags and spinners
                    // below are reset.
                    if (code == 0) {
                        JSONObject data = result.getdata();
                        String infos = data.getJSONObject("info").getString(
                                "max_time");
                        maxTime = infos;
                        JSONObject info = data.getJSONObject("info");
                        JSONArray mJSONArray = info.getJSONArray("post_list");
                        // Page 1 replaces the list, rewrites the notedata cache and scrolls to the
                        // top; later pages are appended.
                        if (currentPage == 1) {
                            SharedPreferencesKit.putJsonArray(NoteActivity.this, "notedata", mJSONArray);
                            mAdapter.setData(mJSONArray);
                            mLvList.setSelection(0);
                            mJSONArrayListData = mJSONArray;
                        } else {
                            // An empty later page ends paging: noData becomes true and currentPage
                            // is not advanced, so only a refresh or broadcast loads again.
                            if (mJSONArray.length() <= 0) {// 根据返回判断是否是最后一组数据
                                ToastKit.showShort(NoteActivity.this, "已没有更多数据");
                                noData = true;
                                mLayRefresh.setRefreshing(false);
                                mLayRefresh.setLoading(false);
                                return;
                            }
                            mAdapter.appendData(mJSONArray);
                            mJSONArrayListData = CommonUtils.joinJSONArray(mJSONArrayListData, mJSONArray);
                        }
                        mLayRefresh.setRefreshing(false);
                        mLayRefresh.setLoading(false);
                        currentPage++;
                        noData = false;
                        isLoading = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after success, a non-zero code or a JSON error, so the spinners stop
                // whatever the reply held.
                isLoading = false;
                mLayRefresh.setRefreshing(false);
                mLayRefresh.setLoading(false);
            }
        }, this);
    }

    /**
     * Both actions reset paging and reload from page 1 with the refresh spinner shown; fresheNote
     * also scrolls the list back to the top first.
     */
    public class FreshenBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("freshenlogin")) {
                noData = false;
                currentPage = 1;
                maxTime = "0";
                mLayRefresh.setRefreshing(true);
                getListData();
            } else if (intent.getAction().equals("fresheNote")) {
                noData = false;
                currentPage = 1;
                maxTime = "0";
                mLvList.setSelection(0);
                mLayRefresh.setRefreshing(true);
                getListData();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate before the base teardown runs.
        unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }
}
