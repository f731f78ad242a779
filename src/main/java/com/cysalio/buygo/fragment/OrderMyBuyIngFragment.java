/*
 * Shows the signed-in user's purchase orders of type "ON_GOING" as a paged list with
 * pull-to-refresh and load-more. getListData sends the current page, a page size of 10 and the
 * last maxTime; the callback replaces the list on page 1, appends later pages and advances
 * currentPage. Pull-to-refresh and the "freshenOrderMyBuy" broadcast reset currentPage, noData and
 * maxTime before fetching page 1, and load-more stops once an empty later page sets noData. Row
 * taps pick the target activity from the adapter's view type.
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
public class OrderMyBuyIngFragment extends Fragment {

    private SwipeRefreshListView mLvMyBuyList;
    private MyBuyListAdapter mMyBuyListAdapter;
    /**
     * Orders loaded so far: given to the adapter at construction, replaced by page 1 and joined
     * with each later non-empty page.
     */
    private JSONArray mJSONArrayListData;
    /**
     * Next page to request; advanced only after a response's rows were applied.
     */
    private int currentPage = 1;//当前页
    /**
     * True after an empty later page, which makes load-more skip the request; refresh and the
     * broadcast clear it.
     */
    private Boolean noData = false;//没有数据了
    /**
     * Echoed to the server with each request, updated from each response's max_time and reset to
     * "0" when paging restarts.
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
        // Paired with unregisterReceiver on the same activity in onDestroy.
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
                    // Type 0 rows go to the order details with the order id and position, type 1
                    // rows to MyBuyOrderInfoupActivity with reqOrderId; other types are ignored.
                    if (mMyBuyListAdapter.getItemViewType(position) == 0) {
                        Intent intent = new Intent(getContext(), OrderDetailsActivity.class);
                        // A missing order_id throws JSONException, which is only logged, so the
                        // tap has no effect.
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
                // Full reset so the reply is treated as page 1 and replaces the list.
                noData = false;
                currentPage = 1;
                maxTime = "0";
                getListData();
            }
        });
        mLvMyBuyList.setOnListLoadListener(new OnListLoadListener() {
            @Override
            public void onListLoad() {
                // Once noData is set, only the footer is cleared instead of sending another
                // request.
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
            // On a JSONException the request is still sent with the initial userId value.
            userId = SharedPreferencesKit.getJsonObject(getContext(),"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("type", "ON_GOING");
        param.addParam("currentPage", currentPage);
        param.addParam("pageSize", 10);
        param.addParam("maxTime",maxTime);
        // Lets the callback detect that paging changed before this reply arrived.
        final int requestPage = currentPage;
        Api.post("",param, new ApiCallback(getContext(),true) {
            @Override
            public void handleFailure(Exception e, String msg) {
                // Failure only stops the indicators; paging state is kept, so the same page is
                // requested again next time.
                mLvMyBuyList.setRefreshing(false);
                mLvMyBuyList.setLoading(false);
            }
            @Override
            public void handleSuccess(ApiResult result) {
                // E.g. a page 2 request is outstanding, a refresh resets currentPage to 1, and the
                // page 2 reply is then discarded because 2 != 1.
                if (requestPage != currentPage) {
                    return;
                }
                if (result.getCode() == 0){
                    try {
                        // Updated before the list is read, so it changes even if reading
                        // order_list then fails.
                        maxTime = result.getdata().getJSONObject("info").getString("max_time");
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("order_list");
                        // Page 1 replaces the adapter data and the local copy, even when the array
                        // is empty.
                        if (currentPage == 1) {
                            mMyBuyListAdapter.setData(mJSONArray);
                            mJSONArrayListData = mJSONArray;
                        } else {
                            if (mJSONArray.length()>0){
                                mMyBuyListAdapter.appendData(mJSONArray);
                                mJSONArrayListData = CommonUtils.joinJSONArray(mJSONArrayListData,mJSONArray);
                            }else {
                                // An empty later page ends paging without advancing currentPage.
                                noData = true;
                                mLvMyBuyList.setRefreshing(false);
                                mLvMyBuyList.setLoading(false);
                                return;
                            }

                        }
                        mLvMyBuyList.setRefreshing(false);
                        mLvMyBuyList.setLoading(false);
                        // E.g. after page 2 is appended currentPage becomes 3, which the next
                        // load-more requests.
                        currentPage = currentPage + 1;
                        noData = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mLvMyBuyList.setRefreshing(false);
                        mLvMyBuyList.setLoading(false);
                    }
                } else {
                    // Server-side error code: indicators off and the message shown, paging
                    // unchanged.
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
            // All three order fragments listen for this action, so one broadcast reloads each from
            // page 1.
            if (intent.getAction().equals("freshenOrderMyBuy")) {
                noData = false;
                currentPage = 1;
                maxTime = "0";
                getListData();
            }
        }
    }

}
