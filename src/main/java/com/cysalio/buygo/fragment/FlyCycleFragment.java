/*
 * Shows a paged timeline of moments in a ListView, topped by a header with up to five top-buyer
 * avatars, and starts from the array cached under "flydata" so rows can appear before the network
 * answers. onCreate registers one receiver for three refresh actions and fires the list and header
 * requests; onCreateView builds the views and init wires the adapter, pull-to-refresh, load-more,
 * photo picking and row clicks. getListData shares currentPage, maxTime, noData and isLoading with
 * the refresh and load listeners and the receiver: page 1 replaces the list and rewrites the
 * cache, later pages append. Detail screens report likes, comments and deletions back through
 * onActivityResult, which patches the adapter's array in place.
 */
package com.cysalio.buygo.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cysalio.buygo.Adapter.LiveRadioListAdapter;
import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.DynamicDetailsActivity;
import com.cysalio.buygo.activity.HotBuyerActivity;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.activity.NoteActivity;
import com.cysalio.buygo.activity.SearchActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.CircleImageView;
import com.cysalio.buygo.view.MultiImageSelector;
import com.cysalio.buygo.view.RefreshLayout;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("ValidFragment")
public class FlyCycleFragment extends Fragment {

    /**
     * Request code handed to the image selector when it is started from the host activity.
     */
    private static final int REQUEST_IMAGE = 2;
    private ListView mLvList;
    private LiveRadioListAdapter mAdapter;
    /**
     * Page the next getListData call asks for; 1 means the response replaces the whole list, and
     * every successful non-empty response increments it.
     */
    private int currentPage = 1;
    /**
     * Set when a later page comes back empty; while true, load-more only stops its spinner instead
     * of requesting. Pull-to-refresh and the login or timeline broadcasts reset it.
     */
    private Boolean noData=false;
    /**
     * Paging anchor sent with each request: "0" on a fresh start, then replaced by the server's
     * max_time from every successful response.
     */
    private String maxTime = "0";
    private RefreshLayout mLayRefresh;
    /**
     * Keeps load-more from starting a second request while one is in flight; the request callbacks
     * clear it on failure, on a non-zero code and after a page is added.
     */
    Boolean isLoading = false;
    long time = 0L;
    private LinearLayout mLayCard;
    private ImageView mIvFlyPhopto;
    /**
     * Local copy of the listed moments, kept in step with page 1 replacements and appended pages.
     */
    private JSONArray mJSONArrayListData;
    private CircleImageView mCIvIcon1;
    private CircleImageView mCIvIcon2;
    private CircleImageView mCIvIcon3;
    private CircleImageView mCIvIcon4;
    private CircleImageView mCIvIcon5;
    private LinearLayout mLaySearch;
    private LinearLayout mLayHotBuyer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same receiver is registered three times, once per action, so it hears all three; the
        // single unregister in onDestroy removes every registration.
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter intentFilterd = new IntentFilter();
        intentFilterd.addAction("freshenlogin");
        getContext().registerReceiver(mFreshenBroadcast, intentFilterd);
        IntentFilter freshefly = new IntentFilter();
        freshefly.addAction("freshefly");
        getContext().registerReceiver(mFreshenBroadcast, freshefly);
        IntentFilter flyadd = new IntentFilter();
        flyadd.addAction("flyadd");
        getContext().registerReceiver(mFreshenBroadcast, flyadd);
        mJSONArrayListData = new JSONArray();
        // Replaces the array just created with the cached one; whatever this returns becomes the
        // adapter's initial data in init.
        mJSONArrayListData = SharedPreferencesKit.getJsonArray(getContext(),"flydata");
        // Both requests start before onCreateView, so their callbacks rely on the views and
        // adapter existing by the time they run.
        getListData();
        getHeadData();

    }

    /**
     * Fetches the first five top buyers and draws their avatars in reverse slot order: entry i
     * goes to icon 5 - i, so a list of three fills icons 5, 4 and 3 and leaves 1 and 2 unchanged.
     * Entries past the fifth match no case and are ignored; failures are dropped silently.
     */
    private void getHeadData() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Banner.GetBuyerList");
        String userId = "";
        try {
            // If the stored user info has no user_id, getString throws, the exception is caught
            // and userId stays empty.
            userId = SharedPreferencesKit.getJsonObject(getContext(),"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty user id is replaced by the fixed id "2", so the request is still sent for a
        // logged-out user.
        if (TextUtils.isEmpty(userId))userId="2";
        param.addParam("userId",userId);
        param.addParam("isGetDetail","false");
        param.addParam("currentPage",1);
        param.addParam("pageSize",5);
        Api.post("", param, new ApiCallback(getContext(), true) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("top_buyer_list");
                        for (int i = 0; i < mJSONArray.length(); i++)
                        {
                            switch (i) {
                                case 0:
                                    CommonUtils.showICon(mJSONArray.getJSONObject(i).getString("user_avatar"),mCIvIcon5);
                                    break;
                                case 1:
                                    CommonUtils.showICon(mJSONArray.getJSONObject(i).getString("user_avatar"),mCIvIcon4);
                                    break;
                                case 2:
                                    CommonUtils.showICon(mJSONArray.getJSONObject(i).getString("user_avatar"),mCIvIcon3);
                                    break;
                                case 3:
                                    CommonUtils.showICon(mJSONArray.getJSONObject(i).getString("user_avatar"),mCIvIcon2);
                                    break;
                                case 4:
                                    CommonUtils.showICon(mJSONArray.getJSONObject(i).getString("user_avatar"),mCIvIcon1);
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(getContext(), result.getMsg());
                }
            }
        },getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fly,container,false);
        mLayRefresh = (RefreshLayout) view.findViewById(R.id.LayRefresh);
        mLvList = (ListView) view.findViewById(R.id.LvList);
        mIvFlyPhopto = (ImageView) view.findViewById(R.id.IvFlyPhopto);
        // Inflated without a parent and added as the list header before init calls setAdapter;
        // because of this header, list positions are one ahead of adapter indices.
        View headView = inflater.inflate(R.layout.view_hot_buyer,null);
        mLayHotBuyer = (LinearLayout) headView.findViewById(R.id.LayHotBuyer);
        mLayCard = (LinearLayout) headView.findViewById(R.id.LayCard);
        mLvList.addHeaderView(headView);
        mCIvIcon1 = (CircleImageView) headView.findViewById(R.id.CIvIcon1);
        mCIvIcon2 = (CircleImageView) headView.findViewById(R.id.CIvIcon2);
        mCIvIcon3 = (CircleImageView) headView.findViewById(R.id.CIvIcon3);
        mCIvIcon4 = (CircleImageView) headView.findViewById(R.id.CIvIcon4);
        mCIvIcon5 = (CircleImageView) headView.findViewById(R.id.CIvIcon5);
        mLaySearch = (LinearLayout) view.findViewById(R.id.LaySearch);
        mLaySearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(),SearchActivity.class);
                getContext().startActivity(intent);
            }
        });
        // Opens the hot-buyer screen only when a user id is stored; otherwise the user is sent to
        // login.
        mLayHotBuyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userId = "";
                try {
                    userId = SharedPreferencesKit.getJsonObject(getContext(),"userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(userId)) {
                    Intent intent = new Intent(getContext(), LoginUpActivity.class);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(getContext(), HotBuyerActivity.class);
                    startActivity(intent);
                }
            }
        });
        mLayCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), NoteActivity.class);
                startActivity(intent);
            }
        });
        // Runs last because init needs the list, refresh layout and photo button found above.
        init();
        return view;
    }

    private void init() {
        // Row-level launches from the adapter are rerouted through startActivityForResult with
        // request code 0, so the detail screens' results arrive in this fragment's
        // onActivityResult.
        mAdapter = new LiveRadioListAdapter(getContext(), mJSONArrayListData, getActivity().getWindow()){
            @Override
            public void startActivity(Intent intent) {
                FlyCycleFragment.this.startActivityForResult(intent,0);
            }
        };
        mLvList.setAdapter(mAdapter);
        // Pull-to-refresh reloads the header and restarts paging from page 1 with maxTime "0".
        mLayRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getHeadData();
                noData=false;
                currentPage=1;
                maxTime = "0";
                getListData();
            }
        });
        mLayRefresh.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Load-more asks for the next page only when more data is expected and no request
                // is already running.
                if (!noData)
                {
                    if (!isLoading) {
                        isLoading = true;
                        getListData();
                    }
                }else {
                    mLayRefresh.setLoading(false);
                }
            }
        });
        mIvFlyPhopto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getContext(),"003");
                String userId = null;
                try {
                    userId = SharedPreferencesKit.getJsonObject(getContext(),"userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Posting photos needs a stored user id; without one the login screen opens
                // instead of the picker.
                if (TextUtils.isEmpty(userId)) {
                    Intent intent = new Intent(getContext(), LoginUpActivity.class);
                    startActivity(intent);
                } else {
                    Const.PHOTOCHOSE = 3;
                    pickImage();
                }
            }
        });
        mLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                if (position==0)return;
                // Converts the ListView position to an adapter index, e.g. tapped position 3
                // becomes index 2; the index is also passed as "position" so the returned result
                // can patch the same row.
                position--;
                Intent intent = new Intent(getContext(),DynamicDetailsActivity.class);
                try {
                    intent.putExtra("id",mAdapter.getData().getJSONObject(position).getString("moments_id"));
                    intent.putExtra("position",position);
                    startActivityForResult(intent,0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * On API 16 and later, a missing READ_EXTERNAL_STORAGE grant leads to a permission request
     * whose result re-enters pickImage from onRequestPermissionsResult; otherwise the selector
     * opens with camera and multi-select of up to nine images.
     */
    private void pickImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale),
                    REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {
            MultiImageSelector selector = MultiImageSelector.create(getActivity());
            selector.showCamera(true);
            selector.multi();
            selector.count(9);
            selector.start(getActivity(), REQUEST_IMAGE);
        }
    }
    private void requestPermission(final String permission, String rationale, final int requestCode) {
        // A rationale dialog is shown first only when the platform says one is due; cancelling it
        // requests nothing, so no permission callback follows.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.mis_permission_dialog_title)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the fragment's own requestPermissions so the result is
                            // delivered to this fragment's onRequestPermissionsResult.
                            FlyCycleFragment.this.requestPermissions(new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(R.string.mis_permission_dialog_cancel, null)
                    .create().show();
        } else {
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_READ_ACCESS_PERMISSION:
                // grantResults can be empty when the request is interrupted, so length is checked
                // before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 3 from a detail screen is handled, whatever the request code; data must
        // then carry the row index, and an out-of-range index makes getJSONObject throw
        // JSONException, which is caught.
        if (resultCode == 3)
        {
            int position = data.getIntExtra("position",-1);
            JSONArray mJSONArray = mAdapter.getData();
            // Both branches rewrite like_count from the returned string; they differ only in the
            // is_like value stored.
            if (data.getBooleanExtra("like", false)) {
                try {
                    mJSONArray.getJSONObject(position).put("is_like",true);
                    mJSONArray.getJSONObject(position).put("like_count",data.getStringExtra("likecount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                try {
                    mJSONArray.getJSONObject(position).put("is_like",false);
                    mJSONArray.getJSONObject(position).put("like_count",data.getStringExtra("likecount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (data.getBooleanExtra("comment",false))
            {
                try {
                    mJSONArray.getJSONObject(position).put("comment_count",data.getStringExtra("commentcount"));
                    // Comments written by the detail screen are taken from the "cachecomment"
                    // preference, which is then emptied so a later result cannot reuse them.
                    mJSONArray.getJSONObject(position).put("comment_list",SharedPreferencesKit.getJsonArray(getContext(),"cachecomment"));
                    SharedPreferencesKit.putJsonArray(getContext(),"cachecomment",new JSONArray());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (data.getBooleanExtra("delete",false))
            {
                try {
                    // Deletion runs after the like and comment updates and may yield a new array,
                    // so the result is reassigned and pushed with setData. Only the adapter's
                    // array changes here, not mJSONArrayListData or the "flydata" cache.
                    mJSONArray = CommonUtils.removeJSONArray(mJSONArray,position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mAdapter.setData(mJSONArray);
        }
    }
    /**
     * Requests one page of ten moments for currentPage and maxTime; success on page 1 replaces the
     * list, success on a later page appends, and every exit path except a JSON parse error stops
     * the refresh and load spinners.
     */
    private void getListData() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Moments.GetTimeLine");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(getContext(),"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(userId))userId="2";
        param.addParam("userId",userId);
        param.addParam("currentPage", currentPage);
        param.addParam("pageSize", 10);
        param.addParam("maxTime", maxTime);
        Api.get("", param, new ApiCallback(getContext(), true) {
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
                    if (code == 0) {
                        // maxTime is taken from every successful response, before the page is
                        // inspected, so the next request uses the newest anchor.
                        maxTime = result.getdata().getJSONObject("info").getString("max_time");
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("moments_list");
                        if (currentPage == 1)
                        {
                            // The cache stores the server list before the DCACHE entry is pinned
                            // on top, so "flydata" holds only server rows on this path.
                            SharedPreferencesKit.putJsonArray(getContext(),"flydata",mJSONArray);
                            // A moment kept under DCACHE with a moments_id is prepended to page 1,
                            // keeping it visible at the top after a reload.
                            if (SharedPreferencesKit.getJsonObject(getContext(),"DCACHE").has("moments_id")) {
                                mJSONArray = CommonUtils.addInTop(mJSONArray,SharedPreferencesKit.getJsonObject(getContext(),"DCACHE"));
                            }
                            mAdapter.setData(mJSONArray);
                            mLvList.setSelection(0);
                            mJSONArrayListData = mJSONArray;
                        }else{
                            // An empty later page marks the end and returns before currentPage is
                            // incremented, so the page number stays where it was.
                            if (mJSONArray.length() <= 0){
                                ToastKit.showShort(getContext(), "已没有更多数据");
                                noData=true;
                                mLayRefresh.setRefreshing(false);
                                mLayRefresh.setLoading(false);
                                return;
                            }
                            mAdapter.appendData(mJSONArray);
                            mJSONArrayListData = CommonUtils.joinJSONArray(mJSONArrayListData,mJSONArray);
                        }
                        mLayRefresh.setRefreshing(false);
                        mLayRefresh.setLoading(false);
                        // Moves on to the next page, e.g. after page 1 succeeds the next load-more
                        // asks for page 2.
                        currentPage++;
                        noData=false;
                        isLoading = false;
                    } else {
                        // A non-zero result code leaves currentPage and maxTime unchanged, so the
                        // next attempt asks for the same page again.
                        isLoading = false;
                        mLayRefresh.setRefreshing(false);
                        mLayRefresh.setLoading(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },getContext());
    }
    FreshenBroadcast mFreshenBroadcast;
    @Override
    public void onDestroy() {
        getContext().unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }

    /**
     * Inner receiver that works on the fragment's paging state and views. Login and timeline
     * refreshes both restart paging from page 1 with the spinner showing; the timeline variant
     * also scrolls to the top first. "flyadd" prepends the DCACHE moment to the current list and
     * caches the whole list, pinned entry included.
     */
    public class FreshenBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(("freshenlogin"))){
                noData=false;
                currentPage=1;
                maxTime="0";
                mLayRefresh.setRefreshing(true);
                getListData();
            }else if (intent.getAction().equals(("freshefly"))){
                noData=false;
                currentPage=1;
                maxTime="0";
                mLvList.setSelection(0);
                mLayRefresh.setRefreshing(true);
                getListData();
            }else if (intent.getAction().equals(("flyadd"))){
                // Works on the adapter's current data rather than refetching, so the new moment
                // appears without resetting paging.
                mAdapter.setData(CommonUtils.addInTop(mAdapter.getData(),SharedPreferencesKit.getJsonObject(getContext(),"DCACHE")));
                SharedPreferencesKit.putJsonArray(getContext(),"flydata",
                        mAdapter.getData());
            }
        }
    }
}
