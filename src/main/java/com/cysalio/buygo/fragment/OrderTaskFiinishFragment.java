/*
 * Shows the signed-in user's finished requirement-order tasks (type DONE from
 * Req_Order.GetTaskListByUserId) as a pull-to-refresh list, ten per page. getListData is called
 * when the view is built, on pull-to-refresh, on reaching the end while noData is false, and on a
 * "freshenOrderMyTask" broadcast; refresh and broadcast reset currentPage to 1 and clear noData
 * before calling it. Its callback replaces the rows on page 1 or appends later pages and then
 * moves currentPage on. onCreate registers the receiver on the stored context and onDestroy
 * unregisters it from that same context.
 */
package com.cysalio.buygo.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.cysalio.buygo.Adapter.MyTaskAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.MyTaskOrderInforupActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.mylhyl.prlayout.SwipeRefreshListView;
import com.mylhyl.prlayout.internal.OnListLoadListener;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("ValidFragment")
public class OrderTaskFiinishFragment extends Fragment {

    private SwipeRefreshListView mLvMyBuyList;
    private MyTaskAdapter mMyBuyListAdapter;
    private FreshenBroadcast mFreshenBroadcast;
    /**
     * Fragment-side list of every loaded task, updated with the adapter so that a recreated view
     * starts from the rows already fetched.
     */
    private JSONArray mJSONArrayListData;

    /**
     * Page requested next; it only grows after a successful page with rows, so failures retry the
     * same page.
     */
    private int currentPage = 1;
    /**
     * Becomes true once a later page is empty; load-more then only hides its indicator until a
     * refresh or broadcast resets it.
     */
    private Boolean noData=false;
    private Context context;
    /**
     * This context is used instead of getActivity() for the receiver, adapter, preferences and API
     * calls. If none was given, onCreate falls back to the host activity.
     */
    public OrderTaskFiinishFragment() {
    }
    @SuppressLint("ValidFragment")
    public OrderTaskFiinishFragment(Context context) {
        this.context = context;
    }
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null) {
            context = getActivity();
        }
        mJSONArrayListData = new JSONArray();
        // 创建刷新广播接收器
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        // This action is shared with the all-tasks list, so a single broadcast reloads both.
        intentFilter.addAction("freshenOrderMyTask");
        context.registerReceiver(mFreshenBroadcast, intentFilter);
    }
    @Override
    public void onResume() {
        super.onResume();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mybuy_fragment, container, false);

        getListData();
        mLvMyBuyList = (SwipeRefreshListView) view.findViewById(R.id.LvMyBuyList);
        mMyBuyListAdapter = new MyTaskAdapter(context, mJSONArrayListData);
        mLvMyBuyList.setAdapter(mMyBuyListAdapter);
        mLvMyBuyList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Any row opens the task info screen, passing that row's
                        // requirement_order_id as reqOrderId; without that key the exception is
                        // logged and the screen is not opened.
                        Intent mIntent =new Intent(context, MyTaskOrderInforupActivity.class);
                        try {
                            mIntent.putExtra("reqOrderId",mMyBuyListAdapter.getData().getJSONObject(position).getString("requirement_order_id"));
                            startActivity(mIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        mLvMyBuyList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only the page number is reset; this list has no time cursor.
                noData = false;
                currentPage = 1;
                getListData();
            }
        });
        mLvMyBuyList.setOnListLoadListener(new OnListLoadListener() {
            @Override
            public void onListLoad() {
                // Past the end no request is sent, and the spinner is stopped so it does not hang.
                if (!noData) {
                    getListData();
                }else {
                    mLvMyBuyList.setLoading(false);
                }
            }
        });
        return view;
    }

    private void getListData() {
        ApiParam param = ApiParam.create();
        String userID = "";
        param.addParam("service", "Req_Order.GetTaskListByUserId");
        try {
            // A missing user_id is logged and the request still goes out with an empty userId.
            userID = SharedPreferencesKit.getJsonObject(context,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId",userID);
        param.addParam("type", "DONE");
        param.addParam("currentPage", currentPage);
        param.addParam("pageSize", 10);
        final int requestPage = currentPage;
        Api.post("",param, new ApiCallback(context,true) {
            // On failure only the spinners are cleared, so the next refresh or load-more retries the same page.
            public void handleFailure(Exception e, String responseString) {
                mLvMyBuyList.setRefreshing(false);
                mLvMyBuyList.setLoading(false);
            }
            public void handleSuccess(ApiResult apiResult) {
                // Discards a reply whose page is no longer current. Example: page 3 is loading
                // when a refresh resets currentPage to 1; the late page-3 reply sees 3 != 1 and is
                // ignored rather than appended.
                if (requestPage != currentPage) {
                    return;
                }
                if (apiResult.getCode()==0) {
                    JSONArray mJSONArray = null;
                    try {
                        mJSONArray = apiResult.getdata().getJSONObject("info").getJSONArray("requirement_order_list");

                        // The first page replaces both the adapter data and the fragment copy;
                        // later pages extend both.
                        if(currentPage==1){     //首次刷新
                            mMyBuyListAdapter.setData(mJSONArray);
                            mJSONArrayListData = mJSONArray;
                        } else {                //刷新分项
                            if (mJSONArray.length()>0){
                                mMyBuyListAdapter.appendData(mJSONArray);
                                mJSONArrayListData = CommonUtils.joinJSONArray(mJSONArrayListData,mJSONArray);
                            }else{
                                // An empty later page stops paging without advancing: pages 1 and
                                // 2 loaded, currentPage is 3, page 3 is empty and currentPage
                                // stays 3.
                                noData=true;
                                mLvMyBuyList.setRefreshing(false);
                                mLvMyBuyList.setLoading(false);
                                return;
                            }

                        }
                        mLvMyBuyList.setRefreshing(false);
                        mLvMyBuyList.setLoading(false);
                        // Moving on only here keeps currentPage pointing at the first page not yet
                        // shown.
                        currentPage++;
                        noData=false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mLvMyBuyList.setRefreshing(false);
                        mLvMyBuyList.setLoading(false);
                    }
                } else {
                    // A non-zero code shows the server message, stops the spinners and leaves the
                    // list and paging state as they were.
                    ToastKit.showShort(context,apiResult.getMsg());
                    mLvMyBuyList.setRefreshing(false);
                    mLvMyBuyList.setLoading(false);
                }

            }

        }, context);

    }
    public void onDestroy() {
        // Must match the context registered in onCreate; Android refuses to unregister a receiver
        // that context does not hold.
        context.unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }

    //广播接收
    public class FreshenBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Reloads from page 1, so the reply replaces the current rows.
            if (intent.getAction().equals("freshenOrderMyTask")) {
                noData = false;
                currentPage = 1;
                getListData();

            }
        }

    }
}
