/*
 * Shows a user's profile page as one ListView with two header views, a profile card and a tab bar,
 * whose adapter is swapped among three tabs: moments (type 0), profile info (type 1) and notes
 * (type 2). onCreate starts the profile request and the first page of moments and notes, and
 * getUserData decides on its first reply which tab is shown. Each list keeps its own paging state
 * (page number, maxTime, no-more-data flag), which pull-to-refresh, load-more, the broadcast
 * receiver and the request callbacks all read and reset. Detail screens opened for a result send
 * back like, comment and delete changes, and onActivityResult patches the in-memory JSON arrays
 * without a network call. The class also handles follow and unfollow, image picking behind a
 * storage permission check, a RenderScript blur and saving a downloaded image.
 */
package com.cysalio.buygo.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysalio.buygo.Adapter.InfoAdapter;
import com.cysalio.buygo.Adapter.PersonDynamicListAdapter;
import com.cysalio.buygo.Adapter.PersonNoteListAdapter;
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
import com.cysalio.buygo.view.MultiImageSelector;
import com.cysalio.buygo.view.RefreshLayout;
import com.cysalio.buygo.view.TitleView;
import com.cysalio.buygo.view.XCRoundRectImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人主页
 */
public class PersonHomeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code given to the multi-image selector; onActivityResult branches on resultCode
     * only, so this code is not checked there.
     */
    private static final int REQUEST_IMAGE = 2;
    /**
     * Request code for the storage permission; onRequestPermissionsResult matches it and calls
     * pickImage again once the permission is granted.
     */
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    private RefreshLayout mLayRefresh;
    private ListView mLvList;
    private TitleView mTitleView;
    private View headview;
    private View headview2;
    private XCRoundRectImageView mIvHomePersonIcon;
    private TextView mTvHomePersonName;
    private TextView mTvAge;
    private ImageView mIvSex;
    private TextView mTvAttention;
    TextView mTvAddress;
    private LinearLayout mLay2;
    private LinearLayout mLay3;
    private LinearLayout mLay4;
    private View view1;
    TextView mTvCollectCount;
    TextView mTvFansCount;
    TextView mTvAttentionCount;
    TextView mTvSign;
    TextView mTvperson;
    private TextView mTvDynamic;
    private TextView mTvNote;
    private TextView mTvInfo;
    /**
     * Each tab has its own adapter, and each adapter keeps its data while it is detached from
     * mLvList, so switching tabs shows the last loaded data without a new request.
     */
    private PersonDynamicListAdapter mAdapterD;
    private PersonNoteListAdapter mAdapterN;
    private InfoAdapter mInfoAdapter;
    /**
     * Array handed to mAdapterD.setDataPerson; switching to the moments tab drops its entry at
     * index 0, and a profile refresh on the info tab drops index 0 and appends the fresh profile.
     */
    private JSONArray mPersonFile;
    private String userId;
    private String personType;
    private JSONObject personalFile;
    /**
     * Page number for the next moments request; it advances only after a successful page that was
     * not empty, and refresh or the "freshefly" broadcast resets it to 1.
     */
    private int currentPageD = 1;//当前页码
    /**
     * "0" on the first request, then replaced by the server's max_time from every successful reply
     * and sent back with the following page request.
     */
    private String maxTimeD = "0";
    private int currentPageN = 1;//当前页码
    private String maxTimeN = "0";

    /**
     * Also selects which list pull-to-refresh, load-more and item clicks act on; it starts at 0
     * and becomes 1 on the first profile reply when the user's auth_type is BIG_V.
     */
    private int type = 0;//选择了哪个列表 0动态，1资料，2笔记
    /**
     * Set to true when a page after the first comes back empty; load-more then only stops the
     * loading indicator. Refresh and any successful non-empty page set it back to false.
     */
    private Boolean noDataD = false;
    private Boolean noDataN = false;
    /**
     * Static, so every instance shares it; each init overwrites it by comparing the logged-in id
     * with the "id" extra.
     */
    public static Boolean ISME = false;
    int i = 0;
    /**
     * Written by upload on the AsyncTask's background thread; loadImgSuccess is then read by
     * saveImg.onPostExecute on the main thread.
     */
    private File fTemp1;
    private boolean loadImgSuccess;
    private FreshenBroadcast mFreshenBroadcast;
    /**
     * Whether the viewer follows this user, as reported by is_follow or by the last successful
     * follow or unfollow; a click on the follow button picks the opposite call from it.
     */
    private Boolean attention = false;
    /**
     * The three Top views and mLlayTop form a pinned copy of the header tab bar that onScroll
     * shows once the real tab bar scrolls under the title.
     */
    private TextView mTvInfoTop;
    private TextView mTvDynamicTop;
    private TextView mTvNoteTop;
    private LinearLayout mLlayTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate because init, which this class never calls
        // itself, looks up views with findViewById and needs this content in place.
        setContentView(R.layout.activity_person_home);
        super.onCreate(savedInstanceState);
        // The three requests run at the same time; both lists are filled even though only one is
        // visible, and getUserData(true) may replace the initial moments adapter with the info
        // adapter when its reply arrives.
        getListDataD();
        getUserData(true);
        getListDataN();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void init() {

        // One receiver instance is registered four times, once per action; the single
        // unregisterReceiver in onDestroy removes all four registrations.
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("freshenInfo");
        registerReceiver(mFreshenBroadcast, filter);
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("fresheNote");
        registerReceiver(mFreshenBroadcast, filter1);
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("flyadd");
        registerReceiver(mFreshenBroadcast, filter2);
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("freshefly");
        registerReceiver(mFreshenBroadcast, filter3);
        try {
            // Reads the logged-in user's id from the stored "userinfor" object; on a JSONException
            // the field keeps its earlier value, which is null on first creation.
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // TextUtils.isEmpty treats null and "" alike, so a failed lookup falls back to the id "2".
        if (TextUtils.isEmpty(userId)) {
            userId = "2";
        }
        // The "id" extra is the profile being shown; a match with the viewer's id means the viewer
        // is looking at their own page.
        if (userId.equals(getIntent().getStringExtra("id"))) {
            ISME = true;
        } else
            ISME = false;
        mPersonFile = new JSONArray();
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        // The title shows "--" with a transparent background until the profile reply sets the
        // user's alias and onScroll fades the background in.
        mTitleView.setTitle("--");
        mTitleView.setBackAlpha(0);
        // Headers are inflated without a parent and added to the list, so list positions 0 and 1
        // are always these two headers, which is why item clicks subtract 2.
        headview = LayoutInflater.from(this).inflate(R.layout.view_homepersonlisthead, null);
        headview2 = LayoutInflater.from(this).inflate(R.layout.view_homepersonlisthead2, null);
        mTvAddress = (TextView) headview.findViewById(R.id.TvAddress);
        mLay2 = (LinearLayout) headview.findViewById(R.id.Lay2);
        mLay3 = (LinearLayout) headview.findViewById(R.id.Lay3);
        mLay4 = (LinearLayout) headview.findViewById(R.id.Lay4);
        view1 = headview.findViewById(R.id.view1);
        // The collect entry (Lay4) and its divider are hidden on other users' pages.
        if (!ISME) {
            mLay4.setVisibility(View.GONE);
            view1.setVisibility(View.GONE);
        }
        mTvCollectCount = (TextView) headview.findViewById(R.id.TvCollect);
        mTvFansCount = (TextView) headview.findViewById(R.id.TvFansCount);
        mTvAttentionCount = (TextView) headview.findViewById(R.id.TvAttentionCount);
        mTvSign = (TextView) headview.findViewById(R.id.TvSign);
        mTvperson = (TextView) headview.findViewById(R.id.Tvperson);
        mTvDynamic = (TextView) headview2.findViewById(R.id.TvDynamic);
        mTvNote = (TextView) headview2.findViewById(R.id.TvNote);
        mTvInfo = (TextView) headview2.findViewById(R.id.TvInfo);
        mLayRefresh = (RefreshLayout) findViewById(R.id.LayRefresh);
        mLvList = (ListView) findViewById(R.id.LvList);
        mIvHomePersonIcon = (XCRoundRectImageView) headview.findViewById(R.id.IvHomePersonIcon);
        mLlayTop = (LinearLayout) findViewById(R.id.LlayTop);
        // The two headers stay attached across later setAdapter calls, so all three tabs scroll
        // beneath the same profile card and tab bar.
        mLvList.addHeaderView(headview);
        mLvList.addHeaderView(headview2);
        mTvInfoTop = (TextView) findViewById(R.id.TvInfoTop);
        mTvDynamicTop = (TextView) findViewById(R.id.TvDynamicTop);
        mTvNoteTop = (TextView) findViewById(R.id.TvNoteTop);

        mIvSex = (ImageView) headview.findViewById(R.id.IvSex);
        mTvHomePersonName = (TextView) headview.findViewById(R.id.TvHomePersonName);
        mTvAge = (TextView) headview.findViewById(R.id.TvAge);
        mTvAttention = (TextView) headview.findViewById(R.id.TvAttention);
        // The adapter's startActivity is overridden to use startActivityForResult with request
        // code 0, so detail screens opened from list rows can return like, comment and delete
        // changes to onActivityResult.
        mAdapterD = new PersonDynamicListAdapter(this, new JSONArray(), getWindow()) {
            @Override
            public void startActivity(Intent intent) {
                PersonHomeActivity.this.startActivityForResult(intent, 0);
            }

            @Override
            public void publishD() {
                // This local userId shadows the activity's field, so publishing never changes the
                // id the page requests use.
                String userId = null;
                try {
                    userId = SharedPreferencesKit.getJsonObject(PersonHomeActivity.this, "userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Without a login the login screen opens; startActivity here resolves to the
                // adapter's override above, so it is launched for a result.
                if (TextUtils.isEmpty(userId)) {
                    Intent intent = new Intent(PersonHomeActivity.this, LoginUpActivity.class);
                    startActivity(intent);
                } else {
                    // Const.PHOTOCHOSE is set to 3 before the picker opens; pickImage may first
                    // stop to ask for the storage permission.
                    Const.PHOTOCHOSE = 3;
                    PersonHomeActivity.this.pickImage();
                }
            }
        };
        mAdapterN = new PersonNoteListAdapter(this, new JSONArray(), getWindow()) {
            @Override
            public void startActivity(Intent intent) {
                PersonHomeActivity.this.startActivityForResult(intent, 0);
            }

            @Override
            public void publishN() {
                String userId = null;
                try {
                    userId = SharedPreferencesKit.getJsonObject(PersonHomeActivity.this, "userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Same login check as publishD, but a logged-in user goes straight to
                // PublishNoteActivity; both go through the adapter's startActivityForResult
                // override.
                if (TextUtils.isEmpty(userId)) {
                    Intent intent = new Intent(PersonHomeActivity.this, LoginUpActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(PersonHomeActivity.this, PublishNoteActivity.class);
                    startActivity(intent);
                }

            }
        };
        // The moments adapter is attached first; the first profile reply keeps it or swaps in the
        // info adapter depending on auth_type.
        mLvList.setAdapter(mAdapterD);
        // Starts with an empty profile and receives personalFile each time the info tab is
        // selected.
        mInfoAdapter = new InfoAdapter(this, new JSONObject());

        mTvInfoTop.setOnClickListener(this);
        mTvDynamicTop.setOnClickListener(this);
        mTvNoteTop.setOnClickListener(this);
        mTvDynamic.setOnClickListener(this);
        mTvNote.setOnClickListener(this);
        mTvInfo.setOnClickListener(this);
        mTvAttention.setOnClickListener(this);
        mLay2.setOnClickListener(this);
        mLay3.setOnClickListener(this);
        mLay4.setOnClickListener(this);
        mLayRefresh.setOnScrollListener(new RefreshLayout.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // headview.getTop() becomes negative as the profile card scrolls up, so its
                // absolute value is the scrolled distance in pixels.
                int top = headview.getTop();
                int h = Math.abs(top);
                if (h < 100) {
                    mTitleView.setBackAlpha(0);
                } else {
                    if (h >= 100 && h < 250) {
                        // The title fades in between 100 and 250 px of scroll; for example, a
                        // header top of -175 gives h = 175 and an alpha of (175 - 100) / 250 =
                        // 0.3.
                        float f = ((float) h - 100) / 250;
                        mTitleView.setBackAlpha(f);
                    } else {
                        mTitleView.setBackAlpha(1);

                    }
                }
                // Once firstVisibleItem reaches 1 the profile card has scrolled fully out, so the
                // title is opaque and the pinned tab bar is always shown.
                if (firstVisibleItem >= 1) {
                    mTitleView.setBackAlpha(1);
                    mLlayTop.setVisibility(View.VISIBLE);
                } else {
                    int top2 = headview2.getTop();
                    // Otherwise the pinned bar appears as soon as the real tab bar's top passes
                    // under the title bar; with a title 120 px high and headview2 at top 100, 100
                    // - 120 < 0 shows it.
                    if (top2 - mTitleView.getHeight() < 0) {
                        mLlayTop.setVisibility(View.VISIBLE);
                    } else {
                        mLlayTop.setVisibility(View.GONE);
                    }

                }


            }
        });
        // 设置手动刷新
        mLayRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Every tab reloads the profile; the moments and notes tabs also reset their own
                // paging state so the list request fetches page 1 with maxTime "0" and replaces
                // the data, while the info tab only reloads the profile.
                if (type == 2) {
                    getUserData(false);
                    noDataN = false;
                    currentPageN = 1;
                    maxTimeN = "0";
                    getListDataN();
                } else if (type == 0) {
                    getUserData(false);
                    noDataD = false;
                    currentPageD = 1;
                    maxTimeD = "0";
                    getListDataD();
                } else if (type == 1) {
                    getUserData(false);
                }
            }
        });
        // 设置加载更多
        mLayRefresh.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Load-more requests the next page only while the visible list has not hit an
                // empty page; otherwise, and always on the info tab, it just ends the loading
                // indicator.
                if (type == 2) {
                    if (!noDataN) {
                        getListDataN();
                    } else
                        mLayRefresh.setLoading(false);
                } else if (type == 0) {
                    if (!noDataD) {
                        getListDataD();
                    } else {
                        mLayRefresh.setLoading(false);
                    }
                } else if (type == 1) {
                    mLayRefresh.setLoading(false);
                }


            }
        });
        mLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                if (type == 0) {
                    // Subtracting the two header rows maps the list position to the adapter's
                    // array index; tapping the first row (position 2) opens element 0. Clicks on
                    // the info tab open nothing.
                    position -= 2;
                    Intent intent = new Intent(PersonHomeActivity.this, DynamicDetailsActivity.class);
                    try {
                        // Notes are read by the same "moments_id" key as moments; the index is
                        // passed along so the detail screen can send it back in its result.
                        intent.putExtra("id", mAdapterD.getData().getJSONObject(position).getString("moments_id"));
                        intent.putExtra("position", position);
                        // Request code 0 matches the adapters' overrides; onActivityResult tells
                        // the two lists apart by result code.
                        startActivityForResult(intent, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (type == 2) {
                    position -= 2;
                    Intent intent = new Intent(PersonHomeActivity.this, NoteDetailsActivity.class);
                    try {
                        intent.putExtra("id", mAdapterN.getData().getJSONObject(position).getString("moments_id"));
                        intent.putExtra("position", position);
                        startActivityForResult(intent, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mTvperson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonHomeActivity.this, ChangeInfoActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_FIRST_USER + 2 updates the moments list and RESULT_FIRST_USER + 3 the notes list,
        // both using the extras position, like, likecount, comment, commentcount and delete.
        if (resultCode == Activity.RESULT_FIRST_USER + 2) {
            // A missing "position" gives -1, and getJSONObject(-1) throws a JSONException, which
            // each step catches and logs, so nothing is changed.
            int position = data.getIntExtra("position", -1);
            JSONArray mJSONArray = mAdapterD.getData();
            if (data.getBooleanExtra("like", false)) {
                try {
                    mJSONArray.getJSONObject(position).put("is_like", true);
                    // The like count is written whether the item was liked or unliked; moments
                    // keep it under "like_count".
                    mJSONArray.getJSONObject(position).put("like_count", data.getStringExtra("likecount"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mJSONArray.getJSONObject(position).put("is_like", false);
                    mJSONArray.getJSONObject(position).put("like_count", data.getStringExtra("likecount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (data.getBooleanExtra("comment", false)) {
                try {
                    mJSONArray.getJSONObject(position).put("comment_count", data.getStringExtra("commentcount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (data.getBooleanExtra("delete", false)) {
                try {
                    // Deletion runs after the like and comment updates, so those updates land on
                    // the element before it is removed.
                    mJSONArray = CommonUtils.removeJSONArray(mJSONArray, position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The patched array, or the new one without the deleted element, is handed back to the
            // adapter so the list redraws.
            mAdapterD.setData(mJSONArray);
        } else if (resultCode == Activity.RESULT_FIRST_USER + 3) {
            int position = data.getIntExtra("position", -1);
            JSONArray mJSONArray = mAdapterN.getData();
            if (data.getBooleanExtra("like", false)) {
                try {
                    mJSONArray.getJSONObject(position).put("is_like", true);
                    // Notes store their like count under "post_like" rather than "like_count".
                    mJSONArray.getJSONObject(position).put("post_like", data.getStringExtra("likecount"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mJSONArray.getJSONObject(position).put("is_like", false);
                    mJSONArray.getJSONObject(position).put("post_like", data.getStringExtra("likecount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (data.getBooleanExtra("comment", false)) {
                try {
                    mJSONArray.getJSONObject(position).put("comment_count", data.getStringExtra("commentcount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (data.getBooleanExtra("delete", false)) {
                try {
                    mJSONArray = CommonUtils.removeJSONArray(mJSONArray, position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mAdapterN.setData(mJSONArray);
        }
    }

    /**
     * 获取用户数据
     */

    private void getUserData(final boolean isFirst) {
        // Loads the target user's profile, fills the header, sets the follow button, and on the
        // first call picks the starting tab from auth_type.
        ApiParam param = ApiParam.create();
        // The field is cleared first, so a failed lookup leaves "" instead of a previous id; the
        // own-page check below runs before the fallback to "2".
        userId = "";
        param.addParam("service", "User.GetBaseInfo");
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (userId.equals(getIntent().getStringExtra("id"))) {
            // On the viewer's own page the follow button is hidden and the edit-profile entry is
            // shown.
            mTvAttention.setVisibility(View.GONE);
            mTvperson.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(userId)) {
            userId = "2";
        }
        param.addParam("userId", userId);
        param.addParam("targetUserId", getIntent().getStringExtra("id"));
        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // All header fields come from data.info; a missing key throws a
                        // JSONException, which abandons the rest of this block, including the tab
                        // choice.
                        personalFile = result.getdata().getJSONObject("info");
                        CommonUtils.showICon(personalFile.getString("avatar_sd_url"), mIvHomePersonIcon);
                        // A one-element list holding the avatar URL, so tapping the avatar opens
                        // the large image viewer at index 0.
                        final ArrayList<String> list = new ArrayList<>();
                        list.add(personalFile.getString("avatar_sd_url"));
                        mIvHomePersonIcon.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonUtils.showBigImageView(PersonHomeActivity.this, list, 0);
                            }
                        });
                        mTitleView.setTitle(personalFile.getString("alias"));
                        mTvHomePersonName.setText(personalFile.getString("alias"));
                        mTvAge.setText(personalFile.getString("age") + "岁");
                        // Any gender other than "MALE", including an unexpected value, shows the
                        // girl icon.
                        if (personalFile.getString("gender").equals("MALE")) {
                            mIvSex.setImageResource(R.mipmap.boy);
                        } else
                            mIvSex.setImageResource(R.mipmap.girl);
                        // The flag and the button's look and text are set together here and in
                        // attention and cancelAttention.
                        attention = personalFile.getBoolean("is_follow");
                        if (attention) {
                            mTvAttention.setBackgroundResource(R.drawable.back_write);
                            mTvAttention.setText("已关注");
                        } else {
                            mTvAttention.setBackgroundResource(R.drawable.price_back_red);
                            mTvAttention.setText("+关注");
                        }
                        mTvAddress.setText(personalFile.getString("location"));
                        mTvFansCount.setText(personalFile.getString("follower_count"));
                        mTvAttentionCount.setText(personalFile.getString("idol_count"));
                        mTvCollectCount.setText(personalFile.getString("favorites_count"));
                        mTvSign.setText(personalFile.getString("motto"));
                        personType = personalFile.getString("auth_type");
                        // Only the first load chooses the tab; later profile refreshes keep
                        // whichever tab the user has selected.
                        if (isFirst) {
                            // BIG_V users open on the info tab, with both tab bars showing info as
                            // selected.
                            if (personType.equals("BIG_V")) {
                                mTvDynamic.setBackgroundResource(R.mipmap.back_gray);
                                mTvInfo.setBackgroundResource(R.mipmap.back_red);
                                mTvNote.setBackgroundResource(R.mipmap.back_gray);
                                mTvDynamicTop.setBackgroundResource(R.mipmap.back_gray);
                                mTvInfoTop.setBackgroundResource(R.mipmap.back_red);
                                mTvNoteTop.setBackgroundResource(R.mipmap.back_gray);
                                mInfoAdapter.setData(personalFile);
                                mLvList.setAdapter(mInfoAdapter);
                                type = 1;
                            } else {
                                // Other users have the info tab hidden in both bars and open on
                                // moments.
                                mTvInfo.setVisibility(View.GONE);
                                mTvInfoTop.setVisibility(View.GONE);
                                mTvDynamicTop.setBackgroundResource(R.mipmap.back_red);
                                mTvInfoTop.setBackgroundResource(R.mipmap.back_gray);
                                mTvNoteTop.setBackgroundResource(R.mipmap.back_gray);
                                mTvDynamic.setBackgroundResource(R.mipmap.back_red);
                                mTvInfo.setBackgroundResource(R.mipmap.back_gray);
                                mTvNote.setBackgroundResource(R.mipmap.back_gray);
                                try {
                                    mPersonFile = CommonUtils.removeJSONArray(mPersonFile, 0);
                                    mAdapterD.setDataPerson(mPersonFile);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mLvList.setAdapter(mAdapterD);
                                type = 0;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // On the info tab no list request ends the pull-to-refresh spinner, so it is
                    // ended here; mPersonFile then drops its first entry, receives the fresh
                    // profile and goes to the moments adapter.
                    if (type == 1) {
                        mLayRefresh.setRefreshing(false);
                        try {
                            mPersonFile = CommonUtils.removeJSONArray(mPersonFile, 0);
                            mPersonFile.put(personalFile);
                            mAdapterD.setDataPerson(mPersonFile);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ToastKit.showShort(PersonHomeActivity.this, result.getMsg());
                }
            }

            // On the info tab no list request stops the spinner, so a failure stops it here.
            @Override
            public void handleFailure(Exception e, String msg) {
                if (type == 1) {
                    mLayRefresh.setRefreshing(false);
                }
            }
        }, this);

    }

    /**
     * Fetches one page of the target user's moments, 10 at a time, using currentPageD and
     * maxTimeD; page 1 replaces the adapter's data and later pages append.
     */
    private void getListDataD() {
        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "Moments.GetMomentsByUserId");
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(userId)) {
            userId = "2";
        }
        param.addParam("userId", userId);
        param.addParam("targetUserId", getIntent().getStringExtra("id"));
        param.addParam("currentPage", currentPageD);
        param.addParam("pageSize", 10);
        param.addParam("maxTime", maxTimeD);
        // Request path is "" and the service name travels as the "service" parameter.
        Api.post("", param, new ApiCallback(this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // max_time is stored before the list is read, so the next request carries
                        // the server's latest value even if reading the list then fails.
                        maxTimeD = result.getdata().getJSONObject("info").getString("max_time");
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("moments_list");
                        if (currentPageD == 1) {
                            // Page 1 as received is cached under "flydata" before any local entry
                            // is prepended.
                            SharedPreferencesKit.putJsonArray(PersonHomeActivity.this, "flydata", mJSONArray);
                            // A locally cached moment in "DCACHE" is put at the top of page 1 only
                            // when it has a moments_id.
                            if (SharedPreferencesKit.getJsonObject(PersonHomeActivity.this, "DCACHE").has("moments_id")) {
                                mJSONArray = CommonUtils.addInTop(mJSONArray, SharedPreferencesKit.getJsonObject(PersonHomeActivity.this, "DCACHE"));
                            }
                            mAdapterD.setData(mJSONArray);
                        } else {
                            // An empty later page shows "no more data", sets noDataD and returns
                            // before the page number advances; an empty first page still advances
                            // it to 2.
                            if (mJSONArray.length() > 0)
                                mAdapterD.appendData(mJSONArray);
                            else {
                                ToastKit.showShort(PersonHomeActivity.this, "已没有更多数据");
                                noDataD = true;
                                mLayRefresh.setRefreshing(false);
                                mLayRefresh.setLoading(false);
                                return;
                            }
                        }
                        mLayRefresh.setRefreshing(false);
                        mLayRefresh.setLoading(false);
                        // Example: the first load sends page 1 and leaves currentPageD at 2, so
                        // the next load-more asks for page 2.
                        currentPageD++;
                        noDataD = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(PersonHomeActivity.this, result.getMsg());
                }
            }

            // Network failures only end the spinners; the paging state is left as it was, so the
            // same page is requested next time.
            @Override
            public void handleFailure(Exception e, String msg) {
                mLayRefresh.setRefreshing(false);
                mLayRefresh.setLoading(false);
            }
        }, this);

    }

    /**
     * Fetches one page of the target user's notes from "post_list", with the same paging rules as
     * getListDataD but without the "flydata" cache or the "DCACHE" entry.
     */
    private void getListDataN() {
        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "Post_Post.GetListByUserId");
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(userId)) {
            userId = "2";
        }
        // This own-page check runs after the fallback to "2", unlike in getUserData.
        if (userId.equals(getIntent().getStringExtra("id"))) {
            mTvAttention.setVisibility(View.GONE);
            mTvperson.setVisibility(View.VISIBLE);
        }
        param.addParam("userId", userId);
        param.addParam("targetUserId", getIntent().getStringExtra("id"));
        param.addParam("currentPage", currentPageN);
        param.addParam("pageSize", 10);
        param.addParam("maxTime", maxTimeN);
        Api.post("", param, new ApiCallback(this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        maxTimeN = result.getdata().getJSONObject("info").getString("max_time");
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("post_list");
                        if (currentPageN == 1) {
                            mAdapterN.setData(mJSONArray);
                        } else {
                            if (mJSONArray.length() > 0)
                                mAdapterN.appendData(mJSONArray);
                            else {
                                ToastKit.showShort(PersonHomeActivity.this, "已没有更多数据");
                                noDataN = true;
                                mLayRefresh.setRefreshing(false);
                                mLayRefresh.setLoading(false);
                                return;
                            }
                        }
                        mLayRefresh.setRefreshing(false);
                        mLayRefresh.setLoading(false);
                        currentPageN++;
                        noDataN = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(PersonHomeActivity.this, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {
                mLayRefresh.setRefreshing(false);
                mLayRefresh.setLoading(false);
            }
        }, this);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The follow button calls unfollow or follow depending on the current flag; the flag
            // only changes when the server reports success.
            case R.id.TvAttention:
                if (attention) {
                    cancelAttention();
                } else
                    attention();
                break;

            // Each tab has a header button and a pinned copy; both set all six backgrounds so the
            // two bars always show the same selection, and the type check skips work when the tab
            // is already active.
            case R.id.TvInfo:
                if (type != 1) {
                    mTvDynamic.setBackgroundResource(R.mipmap.back_gray);
                    mTvInfo.setBackgroundResource(R.mipmap.back_red);
                    mTvNote.setBackgroundResource(R.mipmap.back_gray);
                    mTvDynamicTop.setBackgroundResource(R.mipmap.back_gray);
                    mTvInfoTop.setBackgroundResource(R.mipmap.back_red);
                    mTvNoteTop.setBackgroundResource(R.mipmap.back_gray);
                    // The info adapter always gets the latest personalFile, which is null until
                    // the first profile reply succeeds.
                    mInfoAdapter.setData(personalFile);
                    mLvList.setAdapter(mInfoAdapter);
                    type = 1;
                }
                break;
            case R.id.TvInfoTop:
                if (type != 1) {
                    mTvDynamic.setBackgroundResource(R.mipmap.back_gray);
                    mTvInfo.setBackgroundResource(R.mipmap.back_red);
                    mTvNote.setBackgroundResource(R.mipmap.back_gray);
                    mTvDynamicTop.setBackgroundResource(R.mipmap.back_gray);
                    mTvInfoTop.setBackgroundResource(R.mipmap.back_red);
                    mTvNoteTop.setBackgroundResource(R.mipmap.back_gray);
                    mInfoAdapter.setData(personalFile);
                    mLvList.setAdapter(mInfoAdapter);
                    type = 1;
                }

                break;
            case R.id.TvDynamicTop:
                if (type != 0) {
                    mTvDynamic.setBackgroundResource(R.mipmap.back_red);
                    mTvInfo.setBackgroundResource(R.mipmap.back_gray);
                    mTvNote.setBackgroundResource(R.mipmap.back_gray);
                    mTvDynamicTop.setBackgroundResource(R.mipmap.back_red);
                    mTvInfoTop.setBackgroundResource(R.mipmap.back_gray);
                    mTvNoteTop.setBackgroundResource(R.mipmap.back_gray);
                    try {
                        // Switching to moments drops index 0 of mPersonFile before handing it to
                        // the moments adapter, the same step the first profile load takes for
                        // non-BIG_V users.
                        mPersonFile = CommonUtils.removeJSONArray(mPersonFile, 0);
                        mAdapterD.setDataPerson(mPersonFile);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mLvList.setAdapter(mAdapterD);
                    type = 0;
                }
                break;

            case R.id.TvNoteTop:
                if (type != 2) {
                    mTvDynamic.setBackgroundResource(R.mipmap.back_gray);
                    mTvInfo.setBackgroundResource(R.mipmap.back_gray);
                    mTvNote.setBackgroundResource(R.mipmap.back_red);
                    mTvDynamicTop.setBackgroundResource(R.mipmap.back_gray);
                    mTvInfoTop.setBackgroundResource(R.mipmap.back_gray);
                    mTvNoteTop.setBackgroundResource(R.mipmap.back_red);
                    mLvList.setAdapter(mAdapterN);
                    type = 2;
                }
                break;
            case R.id.Lay2:
                Intent intent = new Intent(PersonHomeActivity.this, AttentionAndFansListActivity.class);
                // Lay2 and Lay3 open the same list screen with "check" 1 and 2 and the shown
                // user's id.
                intent.putExtra("check", 1);
                intent.putExtra("id", getIntent().getStringExtra("id"));
                startActivity(intent);
                break;
            case R.id.Lay3:
                Intent intent2 = new Intent(PersonHomeActivity.this, AttentionAndFansListActivity.class);
                intent2.putExtra("check", 2);
                intent2.putExtra("id", getIntent().getStringExtra("id"));
                startActivity(intent2);
                break;
            case R.id.Lay4:
                // The collect screen is reachable only on the viewer's own page, since Lay4 is
                // hidden otherwise.
                Intent intent1 = new Intent(PersonHomeActivity.this, CollectActivity.class);
                intent1.putExtra("id", getIntent().getStringExtra("id"));
                startActivity(intent1);
                break;
            case R.id.TvDynamic:
                if (type != 0) {
                    mTvDynamic.setBackgroundResource(R.mipmap.back_red);
                    mTvInfo.setBackgroundResource(R.mipmap.back_gray);
                    mTvNote.setBackgroundResource(R.mipmap.back_gray);
                    mTvDynamicTop.setBackgroundResource(R.mipmap.back_red);
                    mTvInfoTop.setBackgroundResource(R.mipmap.back_gray);
                    mTvNoteTop.setBackgroundResource(R.mipmap.back_gray);
                    try {
                        mPersonFile = CommonUtils.removeJSONArray(mPersonFile, 0);
                        mAdapterD.setDataPerson(mPersonFile);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mLvList.setAdapter(mAdapterD);
                    type = 0;
                }
                break;
            case R.id.TvNote:
                if (type != 2) {
                    mTvDynamic.setBackgroundResource(R.mipmap.back_gray);
                    mTvInfo.setBackgroundResource(R.mipmap.back_gray);
                    mTvNote.setBackgroundResource(R.mipmap.back_red);
                    mTvDynamicTop.setBackgroundResource(R.mipmap.back_gray);
                    mTvInfoTop.setBackgroundResource(R.mipmap.back_gray);
                    mTvNoteTop.setBackgroundResource(R.mipmap.back_red);
                    mLvList.setAdapter(mAdapterN);
                    type = 2;
                }
                break;
        }
    }

    /**
     * 关注
     */
    private void attention() {
        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "User.Follow");
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Following needs a login; without one the login screen opens and no request is sent.
        if (TextUtils.isEmpty(userId)) {
            Intent intent = new Intent(this, LoginUpActivity.class);
            startActivity(intent);
            return;
        }
        param.addParam("userId", userId);
        // "idolUserId" is the shown user, the one being followed.
        param.addParam("idolUserId", getIntent().getStringExtra("id"));
        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    mTvAttention.setBackgroundResource(R.drawable.back_write);
                    mTvAttention.setText("已关注");
                    attention = true;
                    // After success "freshenattention" and "freshenfans" are broadcast so any
                    // listening screens can reload their lists; on failure nothing changes.
                    Intent intent = new Intent("freshenattention");
                    sendBroadcast(intent);
                    Intent intent1 = new Intent("freshenfans");
                    sendBroadcast(intent1);
                } else {
                    ToastKit.showShort(PersonHomeActivity.this, result.getMsg());
                }

            }

            @Override
            public void handleFailure(Exception e, String msg) {

            }
        }, this);


    }

    /**
     * Mirror of attention using User.UnFollow: login required, and on success the button returns
     * to "+关注" and the same two broadcasts are sent.
     */
    private void cancelAttention() {
        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "User.UnFollow");
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(userId)) {
            Intent intent = new Intent(this, LoginUpActivity.class);
            startActivity(intent);
            return;
        }
        param.addParam("userId", userId);
        param.addParam("idolUserId", getIntent().getStringExtra("id"));
        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    mTvAttention.setBackgroundResource(R.drawable.price_back_red);
                    mTvAttention.setText("+关注");
                    attention = false;
                    Intent intent = new Intent("freshenattention");
                    sendBroadcast(intent);
                    Intent intent1 = new Intent("freshenfans");
                    sendBroadcast(intent1);
                } else {
                    ToastKit.showShort(PersonHomeActivity.this, result.getMsg());
                }

            }

            @Override
            public void handleFailure(Exception e, String msg) {

            }
        }, this);
    }

    /**
     * 高斯模糊方法
     *
     * @param bkg 模糊的Bitmap
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void blur(Bitmap bkg) {
        // Blurs cheaply by shrinking to a quarter size, blurring with radius 2 and scaling back up
        // 4 times; a 400x300 bitmap becomes 100x75, so a radius of 2 there covers about 8 pixels
        // of the original.
        long startMs = System.currentTimeMillis();

        float radius = 2;

        Bitmap overlay = small(bkg);

        // The output is copied into a mutable copy, since Allocation.copyTo writes pixels into the
        // target bitmap.
        final Bitmap bitmap = overlay.copy(overlay.getConfig(), true);

        try {
            RenderScript rs = RenderScript.create(this);

            // The input allocation wraps the shrunken bitmap, and the output allocation gets the
            // same type, so both have the same size and pixel format.
            Allocation overlayAlloc = Allocation.createFromBitmap(rs, overlay, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation outAlloc = Allocation.createTyped(rs, overlayAlloc.getType());

            // The intrinsic is built for 4-channel 8-bit pixels, which fits ARGB_8888 bitmaps.
            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

            blur.setRadius(radius);
            blur.setInput(overlayAlloc);

            blur.forEach(outAlloc);

            outAlloc.copyTo(bitmap);
            Bitmap out = big(bitmap);
            // The RenderScript context is destroyed only when every step before it succeeded; any
            // exception is caught and logged.
            rs.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static Bitmap big(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // Scales width and height by 4 around the origin; createBitmap with filtering turns a
        // 100x75 bitmap into 400x300.
        matrix.postScale(4f, 4f); //长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        return resizeBmp;
    }

    private static Bitmap small(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // Quarter scale in both directions with filtering, so a 400x300 bitmap becomes 100x75.
        matrix.postScale(0.25f, 0.25f); //长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        return resizeBmp;
    }

    /**
     * From API 16 onward READ_EXTERNAL_STORAGE is checked first; when it is missing the request is
     * made and the method returns, and onRequestPermissionsResult calls it again after a grant.
     */
    private void pickImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale), REQUEST_STORAGE_READ_ACCESS_PERMISSION);
                return;
            } else
                {
                // The selector shows a camera entry, allows multiple selection up to 9 images, and
                // reports back under REQUEST_IMAGE.
                MultiImageSelector selector = MultiImageSelector.create(PersonHomeActivity.this);
                selector.showCamera(true);
                selector.multi();
                selector.count(9);
                selector.start(this, REQUEST_IMAGE);
            }
        } else {
            // Below API 16 the picker opens without a permission check.
            MultiImageSelector selector = MultiImageSelector.create(PersonHomeActivity.this);
            selector.showCamera(true);
            selector.multi();
            selector.count(9);
            selector.start(this, REQUEST_IMAGE);
        }
    }

    private void requestPermission(final String permission, String rationale, final int requestCode) {
        // When the system asks for a rationale, a dialog explains it first; OK makes the request
        // and cancel dismisses without requesting.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.mis_permission_dialog_title)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PersonHomeActivity.this, new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(R.string.mis_permission_dialog_cancel, null)
                    .create().show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_READ_ACCESS_PERMISSION) {
            // an interrupted request delivers empty results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            }
        } else {
            // Other request codes go to the base class unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Downloads the image at imageurl, writes it as a JPEG into the myfile directory and records
     * the outcome in loadImgSuccess; it uses blocking network I/O and is run from
     * saveImg.doInBackground.
     */
    private void upload(String imageurl, final File myfile) {
        URL url = null;
        try {
            url = new URL(imageurl);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            // Only HTTP 200 is decoded; any other status sets loadImgSuccess to false.
            if (httpURLConnection.getResponseCode() == 200) {
                Bitmap bitmap = BitmapFactory.decodeStream(httpURLConnection.getInputStream());

                // When the stream does not decode to a bitmap, no file is written and
                // loadImgSuccess keeps whatever value it already had.
                if (null != bitmap) {
                    try {
                        // The file name is the current time in milliseconds plus ".jpg", inside
                        // the directory myfile points to.
                        fTemp1 = new File(myfile.getAbsolutePath(), System.currentTimeMillis() + ".jpg");
                        BufferedOutputStream bos = null;
                        bos = new BufferedOutputStream(new FileOutputStream(fTemp1));
                        // Quality 100 is the highest JPEG setting; bytes reach the file only after
                        // the flush and close below.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.flush();
                        bos.close();
                        //扫描单个文件刷新媒体库
                        Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        Uri localUri = Uri.fromFile(fTemp1);
                        localIntent.setData(localUri);
                        sendBroadcast(localIntent);
                        loadImgSuccess = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        loadImgSuccess = false;
                    }
                }
            } else {
                loadImgSuccess = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            loadImgSuccess = false;
        }
    }


    /**
     * Raw AsyncTask: doInBackground runs upload off the main thread, and onPostExecute shows a
     * toast on the main thread from the flag upload set. The no-argument constructor leaves the
     * URL and file null.
     */
    class saveImg extends AsyncTask {
        private File file;
        private String imgUrl;


        saveImg() {

        }

        saveImg(String url, File myfile) {
            file = myfile;
            imgUrl = url;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            upload(imgUrl, file);
            return null;
        }

        // 存储图片
        @Override
        protected void onPostExecute(Object o) {
            if (loadImgSuccess)
                Toast.makeText(getApplicationContext(), "图片已保存到本地", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getApplicationContext(), "图片保存失败", Toast.LENGTH_LONG).show();

        }


    }

    /**
     * Receives the four actions registered in init: "freshenInfo" reloads the profile,
     * "fresheNote" and "freshefly" restart the notes or moments list from page 1, and "flyadd"
     * prepends the cached "DCACHE" moment locally.
     */
    public class FreshenBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action strings must match those in init exactly, including "fresheNote" and
            // "freshefly".
            if (intent.getAction().equals("freshenInfo"))
                getUserData(false);
            else if (intent.getAction().equals("fresheNote")) {
                noDataN = false;
                currentPageN = 1;
                maxTimeN = "0";
                // The list jumps to the top and the spinner is shown before the request; the list
                // callback ends the spinner.
                mLvList.setSelection(0);
                mLayRefresh.setRefreshing(true);
                getListDataN();
            } else if (intent.getAction().equals("freshefly")) {
                noDataD = false;
                currentPageD = 1;
                maxTimeD = "0";
                mLvList.setSelection(0);
                mLayRefresh.setRefreshing(true);
                getListDataD();
            } else if (intent.getAction().equals("flyadd")){
                // No request is made: the cached moment goes on top of the moments array already
                // in the adapter.
                mAdapterD.setData(CommonUtils.addInTop(mAdapterD.getData(),
                        SharedPreferencesKit.getJsonObject(PersonHomeActivity.this,"DCACHE")));
            }

        }

    }
    @Override
    public void onDestroy(){
        // Unregistering before super.onDestroy removes all four action registrations of the
        // receiver in one call.
        unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }
}
