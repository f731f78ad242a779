/*
 * Shows the signed-in user's purchase orders of type "WAIT_RECEIVE" as a paged list with
 * pull-to-refresh and load-more. getListData posts the current page, page size 10 and the last
 * maxTime; its callback replaces the list for page 1, appends later non-empty pages and then
 * advances currentPage. Pull-to-refresh and the "freshenOrderMyBuy" broadcast reset the paging
 * fields and fetch page 1 again, while an empty later page sets noData and ends load-more. Row
 * taps open an activity chosen from the adapter's view type.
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
public class OrderMyBuyRejectedFragfment extends Fragment {

    private SwipeRefreshListView mLvMyBuyList;
    private MyBuyListAdapter mMyBuyListAdapter;
    /**
     * Orders loaded so far, passed to the adapter when it is created, replaced on page 1 and
     * extended by later pages.
     */
    private JSONArray mJSONArrayListData;
    /**
     * Page number for the next request, moved forward only once a reply's rows are applied.
     */
    private int currentPage = 1;//当前页
    /**
     * Marks the end of the list after an empty later page; cleared by refresh and by the
     * broadcast.
     */
    private Boolean noData = false;//没有数据了
    /**
     * Returned by each response as max_time and sent with the next request; "0" when starting over
     * from page 1.
     */
    private String maxTime="0"; //查询最大时间
    private FreshenBroadcast mFreshenBroadcast;  //刷新广播

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJSONArrayListData = new JSONArray();
        //广播
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("freshenOrderMyBuy");
        // Unregistered from the same activity in onDestroy; both calls must use this receiver
        // instance.
        getActivity().registerReceiver(mFreshenBroadcast, filter);

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mybuy_fragment,
                container, false);
        getListData();
        mLvMyBuyList = (SwipeRefreshListView) view.findViewById(R.id.LvMyBuyList);
        mMyBuyListAdapter = new MyBuyListAdapter(getContext(), mJSONArrayListData);
        mLvMyBuyList.setAdapter(mMyBuyListAdapter);
        mLvMyBuyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    // View type 0 opens the order details with the order id and position, type 1
                    // opens MyBuyOrderInfoupActivity with reqOrderId; other types do nothing.
                    if (mMyBuyListAdapter.getItemViewType(position) == 0) {
                        Intent intent = new Intent(getContext(), OrderDetailsActivity.class);
                        // Missing order_id ends in the catch below, which only logs, so nothing
                        // opens.
                        intent.putExtra("goods_order_id", mMyBuyListAdapter.getData().getJSONObject(position).getString("order_id"));
                        intent.putExtra("position", position);
                        startActivity(intent);
                    } else if (mMyBuyListAdapter.getItemViewType(position) == 1) {
                        Intent intent = new Intent(getContext(), MyBuyOrderInfoupActivity.class);
                        intent.putExtra("reqOrderId", mMyBuyListAdapter.getData().getJSONObject(position).getString("order_id"));
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        mLvMyBuyList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                noData = false;
                // All paging state is reset so the reply replaces the list instead of appending.
                currentPage = 1; maxTime = "0";
                getListData();
            }
        });
        mLvMyBuyList.setOnListLoadListener(new OnListLoadListener() {
            @Override
            public void onListLoad() {
                // After the last page only the footer is reset, avoiding a request that would
                // return nothing.
                if (!noData) {
                    getListData();
                } else {
                    mLvMyBuyList.setLoading(false);
                }
            }
        });
        return view;
    }


    /**
     * 获取列表数据
     */
    private void getListData() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Order.GetShoppingListByUserId");
        String userId = "";
        try {
            // When user_id is missing the exception is logged and the request still uses the
            // initial userId.
            userId = SharedPreferencesKit.getJsonObject(getContext(),"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("type", "WAIT_RECEIVE");
        param.addParam("currentPage", currentPage);
        param.addParam("pageSize", 10);
        param.addParam("maxTime",maxTime);
        // Saved so the callback can ignore replies for a page that is no longer current.
        final int requestPage = currentPage;
        Api.post("",param, new ApiCallback(getContext(),true) {
            @Override
            public void handleFailure(Exception e, String msg) {
                mLvMyBuyList.setRefreshing(false);
                mLvMyBuyList.setLoading(false);
                // Failure stops both indicators and shows the callback's message, with paging
                // unchanged.
                ToastKit.showShort(mContext, msg);
            }
            @Override
            public void handleSuccess(ApiResult result) {
                // E.g. page 4 is in flight, the broadcast resets currentPage to 1, and the page 4
                // reply is dropped since 4 != 1.
                if (requestPage != currentPage) {
                    return;
                }
                if (result.getCode() == 0){
                    try {
                        // Taken before order_list is read, so it is updated even if that read
                        // throws.
                        maxTime = result.getdata().getJSONObject("info").getString("max_time");
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("order_list");
                        // Page 1 overwrites the adapter data and the local copy.
                        if (currentPage == 1) {
                            mMyBuyListAdapter.setData(mJSONArray);
                            mJSONArrayListData = mJSONArray;
                        } else {
                            if (mJSONArray.length()>0){
                                mMyBuyListAdapter.appendData(mJSONArray);
                                mJSONArrayListData = CommonUtils.joinJSONArray(mJSONArrayListData,mJSONArray);
                            }else {
                                // An empty later page stops paging; currentPage stays where it
                                // was.
                                noData = true;
                                mLvMyBuyList.setRefreshing(false);
                                mLvMyBuyList.setLoading(false);
                                return;
                            }
                        }
                        mLvMyBuyList.setRefreshing(false);
                        mLvMyBuyList.setLoading(false);
                        // E.g. after page 1 is applied currentPage is 2, the page the next
                        // load-more asks for.
                        currentPage = currentPage + 1;
                        noData = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mLvMyBuyList.setRefreshing(false);
                        mLvMyBuyList.setLoading(false);
                    }
                } else {
                    // Non-zero code: indicators off and the server message shown.
                    mLvMyBuyList.setRefreshing(false);
                    mLvMyBuyList.setLoading(false);
                    ToastKit.showShort(getContext(),result.getMsg());
                }
            }
        },getContext());
    }



    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }


    public class FreshenBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shared action: one broadcast makes each registered order fragment reload from page
            // 1.
            if (intent.getAction().equals("freshenOrderMyBuy")) {
                noData = false;
                maxTime = "0";
                currentPage = 1;
                getListData();
            }
        }
    }

}
