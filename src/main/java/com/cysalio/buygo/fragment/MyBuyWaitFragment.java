/*
 * Shows the user's orders of type WAIT_PAY as a paged list with pull-to-refresh and load-more, and
 * opens OrderDetailsActivity for a tapped row. getListData posts one Goods_Order.GetList request
 * for currentPage, ten rows per page, and remembers that page number. The callback drops any reply
 * whose page no longer matches currentPage. Otherwise it replaces the list for page 1 or appends
 * for later pages, using the server's max_page to detect the end. Refresh and the "freshenOrder"
 * broadcast reset currentPage and noData, and the receiver registered in onCreate is unregistered
 * in onDestroy.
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

@SuppressLint("ValidFragment")
public class MyBuyWaitFragment extends Fragment {
	/**
	 * Null after the empty constructor until onCreate falls back to getActivity(); every later use
	 * depends on onCreate having run.
	 */
	private Context context;
	/**
	 * Running copy of all loaded rows; a newly created view builds its adapter from it.
	 */
	private JSONArray mJSONArrayListData ;
	private SwipeRefreshListView mLvMyBuyList;
    private SelfOrderListAdapter mMyBuyListAdapter;
    /**
     * Page the next request asks for; it moves forward only after an accepted page, and both the
     * stale-reply check and the end check compare against it.
     */
    private int currentPage = 1 ;
    /**
     * Set once a requested page is past max_page; while it is set, load-more only clears its
     * indicator.
     */
    private Boolean noData = false ;
    private FreshenBroadcast mFreshenBroadcast ;
	
	public MyBuyWaitFragment() {
	}

	public MyBuyWaitFragment(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (context == null) {
			context = getActivity();
		}
		
		mJSONArrayListData = new JSONArray() ;
		
		mFreshenBroadcast = new FreshenBroadcast() ;
		IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("freshenOrder");
        // Registered on context here and unregistered from the same context in onDestroy; the two
        // must stay paired.
        context.registerReceiver(mFreshenBroadcast, mIntentFilter);
	}
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mybuy_fragment, container, false);
		mLvMyBuyList = (SwipeRefreshListView) view.findViewById(R.id.LvMyBuyList) ;
		mMyBuyListAdapter = new SelfOrderListAdapter(context, mJSONArrayListData) ;
		mLvMyBuyList.setAdapter(mMyBuyListAdapter);
		// Loads page 1 once the adapter is attached, since the callback fills the adapter.
		getListData();
		
		mLvMyBuyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, OrderDetailsActivity.class) ;
				try {
					// position indexes the adapter's current rows; a missing goods_order_id is
					// logged and no activity starts.
					intent.putExtra("goods_order_id", mMyBuyListAdapter.getData().getJSONObject(position).getString("goods_order_id"));
					startActivity(intent);
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		//下拉刷新
		mLvMyBuyList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				noData = false;
				currentPage = 1 ;
				getListData() ;
			}
		});
		
		//加载更多
		mLvMyBuyList.setOnListLoadListener(new OnListLoadListener() {
			@Override
			public void onListLoad() {
				if(!noData) {
					getListData() ;
				} else {
					mLvMyBuyList.setLoading(false);
				}
			}
		});
		
		return view ;
	}
	
	private void getListData() {
		// 获取数据
        ApiParam param = ApiParam.create();
        param.addParam("service", "Goods_Order.GetList");
        
        String userId = "" ;
		try {
			// Without a stored user_id, userId keeps its initial value and the request still goes
			// out.
			userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        param.addParam("userId", userId);
        param.addParam("type", "WAIT_PAY");
        param.addParam("currentPage", currentPage);
        param.addParam("pageSize", 10);
        // Captured before sending so the callback can tell whether currentPage moved while the
        // request was in flight.
        final int requestPage = currentPage;
        Api.post("", param, new ApiCallback(context, true) {
            @Override
            public void handleFailure(Exception e, String message) {
            	// Failure only clears both indicators; unlike a non-zero result code, no message
            	// is shown.
            	mLvMyBuyList.setRefreshing(false);
            	mLvMyBuyList.setLoading(false);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                // A stale reply is dropped without touching rows or indicators: if a refresh
                // resets currentPage to 1 while page 3 is loading, the page-3 reply is ignored.
                if (requestPage != currentPage) {
                    return;
                }
            		if(result.getCode() == 0) {
            			JSONArray mJSONArray ;
						try {
							mJSONArray = result.getdata().getJSONObject("info").getJSONArray("order_list");
						
	            			// Page 1 replaces all rows with the reply, so a refresh discards
	            			// earlier pages.
	            			if(currentPage == 1) {
	            				mMyBuyListAdapter.setData(mJSONArray);
								mJSONArrayListData = mJSONArray ;
	            			} else {
	            				// With max_page 3, after page 3 currentPage is 4; the page-4 reply
	            				// sets noData, appends nothing and leaves currentPage at 4.
	            				if(result.getdata().getJSONObject("info").getInt("max_page") < currentPage) {
	            					noData = true;
	            					mLvMyBuyList.setRefreshing(false);
	        						mLvMyBuyList.setLoading(false);
	            					return;
	            				}
								mMyBuyListAdapter.appendData(mJSONArray);
								mJSONArrayListData = CommonUtils.joinJSONArray(mJSONArrayListData, mJSONArray) ;
	            			}
	            			mLvMyBuyList.setRefreshing(false);
    						mLvMyBuyList.setLoading(false);
    						// Advanced only here, so a failed, stale or past-the-end reply keeps
    						// the same page for the next attempt.
    						currentPage++ ;
	            			noData = false;
						} catch (JSONException e) {
							// A reply missing info, order_list or, on later pages, max_page only
							// clears the indicators.
							e.printStackTrace();
							mLvMyBuyList.setRefreshing(false);
							mLvMyBuyList.setLoading(false);
						}
            		} else {
            			mLvMyBuyList.setRefreshing(false);
            			mLvMyBuyList.setLoading(false);
            			ToastKit.showShort(context, result.getMsg());
            		}
            }
        }, context);
	}
	
	@Override
	public void onDestroy() {
		context.unregisterReceiver(mFreshenBroadcast);
		super.onDestroy();
	}
	
	public class FreshenBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("freshenOrder")) {
				// Same reset as pull-to-refresh, so another screen can force a reload from page 1.
				noData = false;
				currentPage = 1 ;
				getListData() ;
			}
		}
	}
}
