/*
 * Shows the hot buyer list from the Banner.GetBuyerList service, with pull-to-refresh and
 * load-more paging. init builds the views, wires the refresh and load-more listeners to getdata
 * and makes the first request itself. Refresh resets currentPage to 1 and clears noData, while
 * load-more asks for the next page until an empty page sets noData. A non-zero result code shows
 * the server message as a short toast and leaves the list unchanged.
 */
package com.cysalio.buygo.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;

import com.cysalio.buygo.Adapter.HotBuyerAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;
import com.mylhyl.prlayout.SwipeRefreshListView;
import com.mylhyl.prlayout.internal.OnListLoadListener;

import org.json.JSONArray;
import org.json.JSONException;

public class HotBuyerActivity extends BaseActivity {

	private TitleView mTitleView;
	private SwipeRefreshListView mLvHotBuyerList;
	private HotBuyerAdapter mHotBuyerAdapter;
	/**
	 * Page number sent with the next request; it is incremented only after a page has been applied
	 * to the adapter.
	 */
	private int currentPage = 1;
	private boolean noData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_hot_buyer);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		mTitleView = (TitleView) findViewById(R.id.myTitle);

		mTitleView.setTitle(R.string.hotbuyer);
		mLvHotBuyerList = (SwipeRefreshListView) findViewById(R.id.LvHotBuyerList);
		mHotBuyerAdapter = new HotBuyerAdapter(HotBuyerActivity.this, new JSONArray());
		mLvHotBuyerList.setAdapter(mHotBuyerAdapter);
		mLvHotBuyerList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				noData = false;
				currentPage = 1;
				getdata();
			}
		});

		mLvHotBuyerList.setOnListLoadListener(new OnListLoadListener() {
			@Override
			public void onListLoad() {

				if (!noData)
					getdata();
				else
					mLvHotBuyerList.setLoading(false);

			}
		});

		// Called after the adapter and both listeners are attached, so the first response has a
		// list and adapter to update.
		getdata();
	}

	private void getdata() {
		ApiParam param = ApiParam.create();
		String userId = "";
		param.addParam("service", "Banner.GetBuyerList");
		try {
			 userId= SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.addParam("userId",userId);
		param.addParam("isGetDetail", "true");
		param.addParam("currentPage", currentPage);
		param.addParam("pageSize", 10);
		Api.post("", param, new ApiCallback(HotBuyerActivity.this, true) {

			@Override
			public void handleFailure(Exception e, String msg) {
				mLvHotBuyerList.setRefreshing(false);
				mLvHotBuyerList.setLoading(false);
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					try {
						JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("top_buyer_list");
						// Page 1 replaces the adapter data, so a refresh drops the old rows, and
						// later pages append. An empty later page marks noData and returns before
						// currentPage++, so the page counter stays where it was.
						if (currentPage == 1)
							mHotBuyerAdapter.setData(mJSONArray);
						else {
							if (mJSONArray.length()<=0){
								noData = true;
								mLvHotBuyerList.setRefreshing(false);
								mLvHotBuyerList.setLoading(false);
								return;
							}
							mHotBuyerAdapter.appendData(mJSONArray);
						}
						mLvHotBuyerList.setRefreshing(false);
						mLvHotBuyerList.setLoading(false);
						currentPage++;
						noData = false;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
                    ToastKit.showShort(HotBuyerActivity.this,result.getMsg());
				}
			}
		}, HotBuyerActivity.this);
	}
}
