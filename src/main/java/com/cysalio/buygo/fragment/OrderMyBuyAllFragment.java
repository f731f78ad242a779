/*
 * Shows the signed-in user's purchase orders of type "ALL" as a paged list with pull-to-refresh
 * and load-more. getListData posts one page request (page number, page size 10, last maxTime), and
 * its callback either replaces the list for page 1 or appends later pages, then advances
 * currentPage. Pull-to-refresh and the "freshenOrderMyBuy" broadcast both reset the paging fields
 * and fetch page 1, while load-more keeps fetching the next page until an empty later page sets
 * noData. Tapping a row opens one of two activities, chosen by the adapter's view type for that
 * row.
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
import android.widget.ListView;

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
public class OrderMyBuyAllFragment extends Fragment {

    private SwipeRefreshListView mLvMyBuyList;
    private MyBuyListAdapter mMyBuyListAdapter;
    /**
     * Local copy of all loaded orders: handed to the adapter when it is built, replaced by page 1
     * and extended by each later non-empty page.
     */
    private JSONArray mJSONArrayListData;
    /**
     * Page the next request asks for; it only grows after a response whose rows were applied.
     */
    private int currentPage = 1;//当前页
    /**
     * Set when a page after the first comes back empty, so load-more stops sending requests until
     * a refresh clears it.
     */
    private Boolean noData = false;//没有数据了
    /**
     * Sent with every request, taken from the previous response's max_time and reset to "0"
     * whenever paging restarts at page 1.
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
        // Registered on the host activity and unregistered from it in onDestroy, so the two calls
        // stay paired on the same receiver.
        getActivity().registerReceiver(mFreshenBroadcast, filter);

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mybuy_fragment,
                container, false);
        mLvMyBuyList = (SwipeRefreshListView) view.findViewById(R.id.LvMyBuyList);
        // Shows the spinner for the first load; the callback turns it off on failure, on error
        // codes and after applying data.
        mLvMyBuyList.setRefreshing(true);
        getListData();
        mMyBuyListAdapter = new MyBuyListAdapter(getContext(), mJSONArrayListData);
        mLvMyBuyList.setAdapter(mMyBuyListAdapter);
        mLvMyBuyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    // Type 0 rows open the order details with the order id and position, type 1
                    // rows open MyBuyOrderInfoupActivity with the id as reqOrderId, and any other
                    // type does nothing.
                    if (mMyBuyListAdapter.getItemViewType(position) == 0) {
                        Intent intent = new Intent(getContext(), OrderDetailsActivity.class);
                        // A row without order_id throws JSONException, which is logged and the tap
                        // ignored.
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
                currentPage = 1;
                maxTime = "0";
                getListData();
            }
        });
        mLvMyBuyList.setOnListLoadListener(new OnListLoadListener() {
            @Override
            public void onListLoad() {
                // With no more pages, only the loading footer is cleared so the gesture doesn't
                // leave it spinning.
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
        // If user_id can't be read, the exception is logged and the request still goes out with
        // this initial value.
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(getContext(),"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("type", "ALL");
        param.addParam("currentPage", currentPage);
        param.addParam("pageSize", 10);
        param.addParam("maxTime",maxTime);
        // Captured so the callback can tell whether paging moved on while this request was in
        // flight.
        final int requestPage = currentPage;
        Api.post("",param, new ApiCallback(getContext(),true) {
            @Override
            public void handleFailure(Exception e, String msg) {
                mLvMyBuyList.setRefreshing(false);
                mLvMyBuyList.setLoading(false);
                ToastKit.showShort(mContext,msg);
            }
            @Override
            public void handleSuccess(ApiResult result) {
                // Drops stale replies: page 3 is requested, a refresh sets currentPage to 1, and
                // when the page 3 reply arrives 3 != 1 so it is not appended to the fresh list.
                if (requestPage != currentPage) {
                    return;
                }
                if (result.getCode() == 0){
                    try {
                        // Stored before order_list is read, so it is kept even if that read fails.
                        maxTime = result.getdata().getJSONObject("info").getString("max_time");
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("order_list");
                        // Page 1 replaces both the adapter data and the local copy and scrolls
                        // back to the first row.
                        if (currentPage == 1) {
                            mMyBuyListAdapter.setData(mJSONArray);
                            mJSONArrayListData = mJSONArray;
                            ((ListView) mLvMyBuyList.getScrollView()).setSelection(0);
                        } else {
                            if (mJSONArray.length()>0){
                                mMyBuyListAdapter.appendData(mJSONArray);
                                mJSONArrayListData = CommonUtils.joinJSONArray(mJSONArrayListData,mJSONArray);
                            }else {
                                // The end of the list: currentPage is not advanced, and only a
                                // refresh or the broadcast clears noData.
                                noData = true;
                                mLvMyBuyList.setRefreshing(false);
                                mLvMyBuyList.setLoading(false);
                                return;
                            }
                        }
                        mLvMyBuyList.setRefreshing(false);
                        mLvMyBuyList.setLoading(false);
                        // E.g. page 1 applied leaves currentPage at 2, so the next load-more asks
                        // for page 2.
                        currentPage = currentPage + 1;
                        noData = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mLvMyBuyList.setRefreshing(false);
                        mLvMyBuyList.setLoading(false);
                    }
                } else {
                    // A non-zero code stops both indicators and shows the server's message without
                    // touching paging state.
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
            // The same action is registered by the other order fragments, so one broadcast reloads
            // each of them from page 1.
            if (intent.getAction().equals("freshenOrderMyBuy")) {
                noData = false;
                currentPage = 1;
                maxTime = "0";
                getListData();
            }
        }
    }

}
