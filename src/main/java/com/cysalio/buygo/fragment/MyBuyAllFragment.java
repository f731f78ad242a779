/*
 * Shows a paged list of the signed-in user's orders of type ALL, fetched ten at a time from the
 * Goods_Order.GetList service. getListData is the only fetch path. The first load, pull-to-refresh
 * and the freshenOrder broadcast all request page 1 and replace the list, while scrolling to the
 * end requests the next page and appends it. currentPage and noData hold the paging state shared
 * by these paths. A successful page advances currentPage, and an empty later page sets noData so
 * load-more stops until the next reset. Tapping a row opens OrderDetailsActivity for that order.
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

import com.cysalio.buygo.Adapter.SelfOrderListAdapter;
import com.cysalio.buygo.R;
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

/*
我的代购订单
*/
@SuppressLint("ValidFragment")
public class MyBuyAllFragment extends Fragment{

    /**
     * Adapter backing the list. Item clicks read order ids from its data, not from
     * mJSONArrayListData.
     */
    private SelfOrderListAdapter mMyBuyListAdapter;

    private Context context;

    private SwipeRefreshListView mLvMyBuyList;

    /**
     * Copy of all rows loaded so far. It is replaced on page 1 and joined with each later
     * non-empty page.
     */
    private JSONArray mJSONArrayListData;

    private FreshenBroadcast mFreshenBroadcast;

    //当前页数
    private int currentPage = 1;

    /**
     * Set when a page after the first comes back empty. While it is true, load-more hides its
     * spinner without calling the server.
     */
    private Boolean noData  = false;

    /**
     * The context is used to register the receiver and to make API calls. When the fragment is
     * recreated by the system, onCreate falls back to the host activity.
     */
    public MyBuyAllFragment() {
    }

    /**
     * Context supplied by the host activity. It is used for the receiver, the stored user info,
     * the API call and toasts.
     */
    public MyBuyAllFragment(Context context){
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the host activity when the no-argument constructor was used.
        if (context == null) {
            context = getActivity();
        }
        mJSONArrayListData = new JSONArray();
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter filter=new IntentFilter();
        filter.addAction("freshenOrder");
        // Registered here and unregistered in onDestroy, so the fragment hears freshenOrder
        // broadcasts for its whole life, even while its view is off screen.
        context.registerReceiver(mFreshenBroadcast, filter);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mybuy_fragment,container,false);
            getListData();
            mLvMyBuyList = (SwipeRefreshListView)view.findViewById(R.id.LvMyBuyList);
            mMyBuyListAdapter= new SelfOrderListAdapter(context,this.mJSONArrayListData);
            mLvMyBuyList.setAdapter(mMyBuyListAdapter);
            //单条item点击响应回调
            mLvMyBuyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(MyBuyAllFragment.this.context, OrderDetailsActivity.class);
                    try {
                        // The row position indexes straight into the adapter's array. If a row has
                        // no goods_order_id, getString throws and the click is only logged. The
                        // position is also passed to the details screen.
                        intent.putExtra("goods_order_id", mMyBuyListAdapter.getData().getJSONObject(position).getString("goods_order_id"));
                        intent.putExtra("position" , position);
                        MyBuyAllFragment.this.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
              //下拉刷新
            mLvMyBuyList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Resets to page 1 so the response replaces the list rather than being
                    // appended to it.
                    noData = false;
                    currentPage = 1;
                    getListData();
                }
            });
            //加载更多
            mLvMyBuyList.setOnListLoadListener(new OnListLoadListener() {
                @Override
                public void onListLoad() {
                    // Once noData is set, the request is skipped and only the loading footer is
                    // hidden.
                    if(!noData){
                        getListData();
                    }  else {
                        mLvMyBuyList.setLoading(false);
                    }
                }
            });
            return view;
    }

    /**
     * Requests page currentPage, ten orders per page, for the stored user, then updates the list,
     * both spinners and the paging state. For example, after the first load currentPage is 2.
     * Load-more then asks for page 2; if that page is empty, noData becomes true and currentPage
     * stays 2 until a refresh.
     */
    private void getListData(){
        ApiParam param = ApiParam.create();
        param.addParam("service", "Goods_Order.GetList");
        String userId = "";
        try {
            // user_id is read from the JSON saved under "userinfor". If reading it throws, userId
            // keeps its initial value and the request is still sent.
            userId = SharedPreferencesKit.getJsonObject(this.context,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId",userId);
        param.addParam("type", "ALL");
        param.addParam("currentPage", currentPage);
        param.addParam("pageSize" , 10);
        Api.post("", param, new ApiCallback(context, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
                mLvMyBuyList.setRefreshing(false);
                mLvMyBuyList.setLoading(false);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if(result.getCode() == 0){
                    try {
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("order_list");
                        // Page 1 replaces everything, even when the response array is empty, and
                        // currentPage still moves on to 2.
                        if(currentPage == 1){
                            mMyBuyListAdapter.setData(mJSONArray);
                            mJSONArrayListData = mJSONArray;
                        } else {
                            //数组中有数据
                            if(mJSONArray.length() > 0){
                                mMyBuyListAdapter.appendData(mJSONArray);
                                mJSONArrayListData = CommonUtils.joinJSONArray(mJSONArrayListData,mJSONArray);
                            } else {
                                //数组中无数据
                                noData = true;
                                mLvMyBuyList.setRefreshing(false);
                                mLvMyBuyList.setLoading(false);
                                // Returns before the increment, so currentPage keeps pointing at
                                // the page that came back empty.
                                return;
                            }
                        }
                        // Both spinners are cleared on every path, so neither pull-to-refresh nor
                        // load-more stays stuck.
                        mLvMyBuyList.setRefreshing(false);
                        mLvMyBuyList.setLoading(false);
                        //页数加1
                        currentPage ++;
                        noData = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mLvMyBuyList.setRefreshing(false);
                        mLvMyBuyList.setLoading(false);
                    }
                }  else {
                    // A non-zero code leaves the list unchanged and shows the server's message.
                    mLvMyBuyList.setRefreshing(false);
                    mLvMyBuyList.setLoading(false);
                    ToastKit.showShort(context,result.getMsg());
                }
            }

        }, context);
    }

    public class FreshenBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Another screen can send a freshenOrder broadcast to reload from page 1. Every
            // fragment registered for this action reloads on the same broadcast.
            if (intent.getAction().equals("freshenOrder")) {
                noData = false;
                currentPage = 1;
                getListData();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate and uses the same context that the receiver was
        // registered on.
        context.unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }
}
