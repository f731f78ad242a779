/*
 * Lists the user's orders of type WAIT_DELIVER as a paged list of ten rows per request from
 * Goods_Order.GetList, with pull-to-refresh, load-more and a freshenOrder broadcast receiver. The
 * adapter is attached before the first getListData call, and every response either replaces the
 * rows (page 1) or appends them (later pages). currentPage and noData are read and written by the
 * refresh listener, the load-more listener, the receiver and the API callback. Their order of
 * updates decides which page comes next. Row taps open OrderDetailsActivity with the tapped
 * order's id.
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
待发货订单
*/
@SuppressLint("ValidFragment")
public class MyBuyIngFragment extends Fragment {

    /**
     * Source of the rows and of the ids read on item click.
     */
    private SelfOrderListAdapter mMyBuyListAdapter;

    private Context context;

    private SwipeRefreshListView mLvMyBuyList;

    /**
     * Running copy of loaded rows: swapped out on page 1 and joined with each later non-empty
     * page.
     */
    private JSONArray mJSONArrayListData;
    //当前页数
    private int currentPage = 1;

    /**
     * True after a later page returns no rows. It blocks load-more requests until a refresh or
     * broadcast clears it.
     */
    private Boolean noData  = false;

    /**
     * Receiver created and registered in onCreate and removed in onDestroy.
     */
    private FreshenBroadcast mFreshenBroadcast;

    /**
     * The context is used to register the receiver and to make API calls. When the fragment is
     * recreated by the system, onCreate falls back to the host activity.
     */
    public MyBuyIngFragment() {
    }

    /**
     * The given context is used for receiver registration, stored user info, the API call and
     * toasts.
     */
    public MyBuyIngFragment(Context context){
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the host activity when the system recreated the fragment through the empty
        // constructor.
        if (context == null) {
            context = getActivity();
        }
        mJSONArrayListData = new JSONArray();
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter filter=new IntentFilter();
        filter.addAction("freshenOrder");
        // Stays registered until onDestroy, not only while the list is visible.
        context.registerReceiver(mFreshenBroadcast, filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mybuy_fragment,container,false);
        // The list and its adapter exist before getListData runs, so the callback has a view to
        // update.
        mLvMyBuyList = (SwipeRefreshListView)view.findViewById(R.id.LvMyBuyList);
        mMyBuyListAdapter= new SelfOrderListAdapter(context , mJSONArrayListData);
        mLvMyBuyList.setAdapter(mMyBuyListAdapter);
        getListData();
        //单条item点击响应回调
        mLvMyBuyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyBuyIngFragment.this.context, OrderDetailsActivity.class);
                try {
                    // Position is an index into the adapter's current array. A missing
                    // goods_order_id throws, and the tap is only logged.
                    intent.putExtra("goods_order_id", mMyBuyListAdapter.getData().getJSONObject(position).getString("goods_order_id"));
                    MyBuyIngFragment.this.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //下拉刷新
        mLvMyBuyList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // noData and currentPage are reset first, so the request fetches page 1 and
                // replaces the rows.
                noData = false;
                currentPage = 1;
                getListData();

            }
        });

        //加载更多数据
        mLvMyBuyList.setOnListLoadListener(new OnListLoadListener() {
            @Override
            public void onListLoad() {
                // Requests another page only while noData is false. Otherwise it just clears the
                // loading state.
                if(!noData){
                    getListData();
                } else {
                    //没有更多数据，停止加载
                    mLvMyBuyList.setLoading(false);
                }
            }
        });

        return view;
    }

    //页面相关的网络请求
    private void getListData(){
        // Sends userId, type WAIT_DELIVER, currentPage and pageSize 10. For example, after a
        // refresh the request is for page 1, and on success currentPage becomes 2. A later empty
        // page sets noData and leaves currentPage unchanged.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Goods_Order.GetList");
        String userId = "";
        try {
            // If the stored "userinfor" JSON lacks user_id, the exception is logged and userId
            // keeps its initial value.
            userId = SharedPreferencesKit.getJsonObject(this.context,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId",userId);
        param.addParam("type" , "WAIT_DELIVER");
        param.addParam("currentPage" , currentPage);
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
                        // On page 1 the response replaces the adapter data even when it is empty,
                        // and currentPage still advances.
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
                                // Leaves before the increment, so the empty page is not skipped
                                // past.
                                return;
                            }
                        }
                        // Spinners are stopped before the page counter moves, so a finished
                        // request never leaves either indicator running.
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
                } else {
                    // Any non-zero result code keeps the current rows and shows the server's
                    // message.
                    mLvMyBuyList.setRefreshing(false);
                    mLvMyBuyList.setLoading(false);
                    ToastKit.showShort(context,result.getMsg());
                }
            }
        } , context);
    }
    public class FreshenBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads from page 1 whenever a freshenOrder broadcast arrives, alongside any other
            // fragment registered for it.
            if (intent.getAction().equals("freshenOrder")) {
                noData = false;
                currentPage = 1;
                getListData();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration from onCreate on the same context.
        context.unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }
}
