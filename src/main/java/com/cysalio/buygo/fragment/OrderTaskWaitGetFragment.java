/*
 * Lists the signed-in user's task orders of type WAIT_DELIVER, ten per page, with pull-to-refresh
 * and load-more. Each request carries the stored user id and currentPage. The reply either
 * replaces the adapter's rows (page 1) or is appended, after which currentPage moves on. An empty
 * later page sets noData, which stops further load-more requests. A "freshenOrderMyTask"
 * broadcast, shared with the ON_GOING list, and pull-down both restart from page 1. The receiver
 * is registered in onCreate and unregistered in onDestroy through the same context.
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
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class OrderTaskWaitGetFragment extends Fragment {
    /**
     * Taken from the constructor, or from getActivity in onCreate when none was given.
     */
    private Context context;
    // 上拉加载更多
    private SwipeRefreshListView mLvMyBuyList;
    /**
     * Kept in step with the adapter: page 1 replaces it, and later pages are joined onto it.
     */
    private JSONArray mJSONArrayListData;
    private MyTaskAdapter mMyBuyListAdapter;
    /**
     * Page number of the next request; it is incremented only after a non-empty page is accepted.
     */
    private int currentPage = 1;
    /**
     * True once a later page comes back empty; pull-down or the broadcast clears it.
     */
    private Boolean noData = false;
    private FreshenBroadcast mFreshenBroadcast;

    public OrderTaskWaitGetFragment() {
    }

    public OrderTaskWaitGetFragment(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers recreation through the no-argument constructor, where no context was passed in.
        if (context == null) {
            context = getActivity();
        }
        mJSONArrayListData = new JSONArray();
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter mFreshenIntentFilter = new IntentFilter();
        mFreshenIntentFilter.addAction("freshenOrderMyTask");
        context.registerReceiver(mFreshenBroadcast, mFreshenIntentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mybuy_fragment, container, false);
        // Sent while currentPage is 1, so the reply fills the adapter through setData.
        getListData();
        mLvMyBuyList = (SwipeRefreshListView) view.findViewById(R.id.LvMyBuyList);
        mMyBuyListAdapter = new MyTaskAdapter(context, mJSONArrayListData);
        mLvMyBuyList.setAdapter(mMyBuyListAdapter);
        mLvMyBuyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, MyTaskOrderInforupActivity.class);
                try {
                    // The order id is taken from the adapter's array at the tapped position; if
                    // the field is missing, the exception is only logged.
                    intent.putExtra("reqOrderId", mMyBuyListAdapter.getData().getJSONObject(position).getString("requirement_order_id"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // 下拉刷新
        mLvMyBuyList.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Restarts paging, so the next reply replaces the rows instead of
                        // appending a duplicate first page.
                        noData = false;
                        currentPage = 1;
                        getListData();
                    }
                });
        //上拉加载更多
        mLvMyBuyList.setOnListLoadListener(
                new OnListLoadListener() {
                    @Override
                    public void onListLoad() {
                        // After the end is reached, no request goes out and only the loading
                        // indicator is stopped.
                        if (noData == false) {
                            getListData();
                        } else {
                            mLvMyBuyList.setLoading(false);
                        }
                    }
                });
        return view;
    }

    private void getListData() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.GetTaskListByUserId");
        String user_id = "";
        try {
            JSONObject userinforObj = SharedPreferencesKit.getJsonObject(context, "userinfor");
            // A stored object without user_id leaves userId as an empty string.
            user_id = userinforObj.getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", user_id);
        param.addParam("type", "WAIT_DELIVER");
        param.addParam("currentPage", currentPage);
        param.addParam("pageSize", 10);
        // The page this call is for; it is compared with currentPage when the reply arrives.
        final int requestPage = currentPage;
        Api.post("", param, new
                ApiCallback(context, true) {
                    @Override
                    public void handleFailure(Exception e, String errMsg) {
                        mLvMyBuyList.setRefreshing(false);
                        mLvMyBuyList.setLoading(false);
                    }

                    @Override
                    public void handleSuccess(ApiResult result) {
                        // Ignores a reply that no longer matches currentPage, e.g. a page-4
                        // response arriving after a refresh reset paging to 1.
                        if (requestPage != currentPage) {
                            return;
                        }
                        if (result.getCode() == 0) {
                            JSONArray mJSONArray = null;
                            try {
                                mJSONArray = result.getdata().getJSONObject("info").getJSONArray("requirement_order_list");
                                if (currentPage == 1) {
                                    mMyBuyListAdapter.setData(mJSONArray);
                                    mJSONArrayListData = mJSONArray;
                                } else {
                                    // No rows on a later page means the end: noData is set and
                                    // currentPage is not advanced, so with currentPage 3 and an
                                    // empty reply, load-more stays at 3 and sends nothing.
                                    if (mJSONArray.length() > 0) {
                                        mMyBuyListAdapter.appendData(mJSONArray);
                                        mJSONArrayListData = CommonUtils.joinJSONArray(mJSONArrayListData, mJSONArray);
                                    } else {
                                        noData = true;
                                        mLvMyBuyList.setRefreshing(false);
                                        mLvMyBuyList.setLoading(false);
                                        return;
                                    }
                                }
                                mLvMyBuyList.setRefreshing(false);
                                mLvMyBuyList.setLoading(false);
                                // Only reached after rows were applied, e.g. accepting page 2
                                // makes the next request page 3.
                                currentPage = currentPage + 1;
                                noData = false;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mLvMyBuyList.setRefreshing(false);
                                mLvMyBuyList.setLoading(false);
                            }

                        } else {
                            // Any nonzero code shows the server's message as a short toast.
                            ToastKit.showShort(context, result.getMsg());
                            mLvMyBuyList.setRefreshing(false);
                            mLvMyBuyList.setLoading(false);
                        }
                    }
                }, context);
    }

    @Override
    public void onDestroy() {
        // 销毁在onCreate()中注册的广播接收
        context.unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }

    /**
     * 广播接收器
     */
    public class FreshenBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads from page 1 whenever this shared action arrives, even while another page
            // load is still pending.
            if (intent.getAction().equals("freshenOrderMyTask")) {
                noData = false;
                currentPage = 1;
                getListData();
            }
        }

    }
}
