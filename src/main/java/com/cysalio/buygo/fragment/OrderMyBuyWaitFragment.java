/*
 * Shows the signed-in user's shopping orders of type WAIT_GRAB from Order.GetShoppingListByUserId
 * as a pull-to-refresh list, ten orders per page. Every fetch goes through getListData, which runs
 * when the view is built, on pull-to-refresh, on reaching the list end and on a
 * "freshenOrderMyBuy" broadcast. Refresh and broadcast first reset currentPage, noData and
 * maxTime. The callback replaces the rows for page 1 or appends later pages, then advances
 * currentPage. The receiver is registered on the host activity in onCreate and removed from it in
 * onDestroy.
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

import com.cysalio.buygo.Adapter.MyBuyListAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.MyBuyOrderInfoupActivity;
import com.cysalio.buygo.activity.OrderDetailsActivity;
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
public class OrderMyBuyWaitFragment extends Fragment {
    private SwipeRefreshListView mLvMyBuyList;
    private MyBuyListAdapter mMyBuyListAdapter;
    private FreshenBroadcast mFreshenBroadcast;
    /**
     * Fragment-side copy of all loaded orders, kept in step with the adapter so that the fresh
     * adapter built in onCreateView starts with rows that were already loaded.
     */
    private JSONArray mJSONArrayListData;

    /**
     * Next page to request; it advances only after a successful non-empty page, so a failed or
     * rejected request is retried with the same number.
     */
    private int currentPage = 1;
    /**
     * Set when a later page comes back empty; load-more then only stops its spinner until a
     * refresh or broadcast clears it.
     */
    private Boolean noData=false;
    /**
     * Cursor sent with each request: "0" starts over, and each successful response replaces it
     * with the returned max_time.
     */
    private String maxTime = "0";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJSONArrayListData = new JSONArray();
        // 创建我的购广播接收器
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("freshenOrderMyBuy");
        getActivity().registerReceiver(mFreshenBroadcast, intentFilter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mybuy_fragment, container, false);

        getListData();
        mLvMyBuyList = (SwipeRefreshListView) view.findViewById(R.id.LvMyBuyList);
        mMyBuyListAdapter = new MyBuyListAdapter(getContext(), mJSONArrayListData);
        mLvMyBuyList.setAdapter(mMyBuyListAdapter);
        mLvMyBuyList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The view type picks the screen: type 0 opens the order details with
                        // order_id and the row position, type 1 opens the info-up screen with
                        // order_id as reqOrderId, and any other type ignores the click.
                        if (mMyBuyListAdapter.getItemViewType(position)==0){
                            try {
                                Intent mIntent =new Intent(getContext(),OrderDetailsActivity.class);
                                mIntent.putExtra("goods_order_id",mMyBuyListAdapter.getData().getJSONObject(position).getString("order_id"));
                                mIntent.putExtra("position",position);
                                startActivity(mIntent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else if (mMyBuyListAdapter.getItemViewType(position)==1){
                            try {
                                Intent mIntent =new Intent(getContext(),MyBuyOrderInfoupActivity.class);
                                mIntent.putExtra("reqOrderId",mMyBuyListAdapter.getData().getJSONObject(position).getString("order_id"));
                                startActivity(mIntent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });

        mLvMyBuyList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starting again from page 1 with a "0" cursor makes the response replace the list
                // instead of appending to it.
                noData = false;
                currentPage = 1;
                maxTime = "0";
                getListData();
            }
        });
        mLvMyBuyList.setOnListLoadListener(new OnListLoadListener() {
            @Override
            public void onListLoad() {
                // After the end of the list has been seen no request is sent, and the loading
                // indicator is cleared so it does not keep spinning.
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
        // If the stored user info has no user_id, the exception is only logged and the request
        // still goes out with an empty userId.
        String userID = "";
        param.addParam("service", "Order.GetShoppingListByUserId");
        try {
            userID = SharedPreferencesKit.getJsonObject(getContext(),"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId",userID);
        param.addParam("type", "WAIT_GRAB");
        param.addParam("currentPage", currentPage);
        param.addParam("pageSize", 10);
        param.addParam("maxTime", maxTime);
        final int requestPage = currentPage;
        Api.post("",param, new ApiCallback(getContext(),true) {
            // On failure no paging state changes, so the next refresh or load-more retries the same page
            // with the same maxTime.
            public void handleFailure(Exception e, String responseString) {
                mLvMyBuyList.setRefreshing(false);
                mLvMyBuyList.setLoading(false);
            }
            public void handleSuccess(ApiResult apiResult) {
                // Drops responses for a page that is no longer current. Example: a load-more for
                // page 3 is pending when a refresh resets currentPage to 1; the late reply sees 3
                // != 1 and is discarded rather than appended to the refreshed list.
                if (requestPage != currentPage) {
                    return;
                }
                if (apiResult.getCode()==0) {
                    JSONArray mJSONArray = null;
                    try {

                        // The cursor is read before order_list, so if order_list is missing
                        // maxTime has already changed while currentPage stays put.
                        maxTime = apiResult.getdata().getJSONObject("info").getString("max_time");
                        mJSONArray = apiResult.getdata().getJSONObject("info").getJSONArray("order_list");

                    if(currentPage==1){     //首次刷新
                        mMyBuyListAdapter.setData(mJSONArray);
                        mJSONArrayListData = mJSONArray;
                    } else {                //刷新分项
                        if (mJSONArray.length()>0){
                            mMyBuyListAdapter.appendData(mJSONArray);
                            mJSONArrayListData = CommonUtils.joinJSONArray(mJSONArrayListData,mJSONArray);
                        }else{
                            // An empty later page marks the end without advancing: after pages 1
                            // and 2 load, currentPage is 3, page 3 is empty, and it stays 3.
                            noData=true;
                            mLvMyBuyList.setRefreshing(false);
                            mLvMyBuyList.setLoading(false);
                            return;
                        }

                    }
                    mLvMyBuyList.setRefreshing(false);
                    mLvMyBuyList.setLoading(false);
                    currentPage++;
                    noData=false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    mLvMyBuyList.setRefreshing(false);
                    mLvMyBuyList.setLoading(false);
                }

                } else {
                    ToastKit.showShort(getContext(),apiResult.getMsg());
                    mLvMyBuyList.setRefreshing(false);
                    mLvMyBuyList.setLoading(false);
                }

            }

        }, getContext());

        }


    public void onDestroy() {
        // Must use the same activity the receiver was registered on in onCreate, so broadcasts
        // stop reaching this fragment once it is destroyed.
        getActivity().unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }

    //广播接收
    public class FreshenBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Another screen can force a reload with this action; the same reset as
            // pull-to-refresh is applied, so page 1 replaces the list.
            if (intent.getAction().equals("freshenOrderMyBuy")) {
                noData = false;
                maxTime = "0";
                currentPage = 1;
                getListData();

            }
        }
    }

}
