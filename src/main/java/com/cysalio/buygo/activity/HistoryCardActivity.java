/*
 * Lists the user's historical coupons with pull-to-refresh and load-more. getdata posts a
 * Coupon.GetListByUserId request with the stored user_id and the paging fields currentPage and
 * maxTime, and its callback replaces or extends the CardAdapter data. Refresh resets paging before
 * fetching, while load-more fetches only until an empty page sets noData. onCreate requests the
 * first page right after super.onCreate returns.
 */
package com.cysalio.buygo.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;

import com.cysalio.buygo.Adapter.CardAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.view.TitleView;
import com.mylhyl.prlayout.SwipeRefreshListView;
import com.mylhyl.prlayout.internal.OnListLoadListener;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryCardActivity extends BaseActivity {

	private TitleView mTitleView;
	private SwipeRefreshListView mSListView;
	private CardAdapter mCardAdapter;

	private int currentPage = 1;
	/**
	 * Holds the max_time from the last successful response and sends it back with the next
	 * request; refresh resets it to "0".
	 */
	private String maxTime = "0";
	/**
	 * Set when a later page comes back empty; load-more then only stops its spinner until a
	 * refresh clears the flag.
	 */
	private boolean noData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_card);
		super.onCreate(savedInstanceState);
		getdata();
	}

	@Override
	protected void init() {

		mTitleView = (TitleView) findViewById(R.id.myTitle);
		mSListView = (SwipeRefreshListView) findViewById(R.id.SListView);

		mTitleView.setTitle("历史票券");
		mCardAdapter = new CardAdapter(HistoryCardActivity.this,new JSONArray(),0,"0");

		mSListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				noData = false;
				currentPage = 1;
				maxTime = "0";
				getdata();
			}
		});

		mSListView.setOnListLoadListener(new OnListLoadListener() {
			@Override
			public void onListLoad() {

				if (!noData)
					getdata();
				else
					mSListView.setLoading(false);
			}
		});
		mSListView.setAdapter(mCardAdapter);
	}

	private void getdata(){

		ApiParam params;
		String ser="Coupon.GetListByUserId";
		params = ApiParam.create();
		params.addParam("service", ser);
		// If the stored user info has no user_id, the JSONException is printed and the request
		// still goes out with an empty userId.
		String userId = "";
		try {
			userId= SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.addParam("userId", userId);
		params.addParam("type", "HISTORICAL");
		params.addParam("currentPage", currentPage);
		params.addParam("pageSize", 10);
		params.addParam("maxTime", maxTime);
		Api.post("",params,new ApiCallback(HistoryCardActivity.this,true){

			@Override
			public void handleFailure(Exception e, String msg) {
				mSListView.setRefreshing(false);
				mSListView.setLoading(false);
			}

			@Override
			public void handleSuccess(ApiResult result) {
				int code = result.getCode();
				try{
					if (code==0) {
						maxTime = result.getdata().getJSONObject("info").getString("max_time");
						JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("coupon_list");
						// Example: the first load sends page 1, replaces the list and leaves
						// currentPage at 2. A load-more then sends page 2 and appends it. If that
						// page is empty, noData becomes true and currentPage stays at 2.
						if (currentPage == 1)
							mCardAdapter.setData(mJSONArray);
						else {
							if (mJSONArray.length()<=0){
								noData = true;
								mSListView.setRefreshing(false);
								mSListView.setLoading(false);
								return;
							}
							mCardAdapter.appendData(mJSONArray);
						}
						mSListView.setRefreshing(false);
						mSListView.setLoading(false);
						currentPage++;
						noData = false;
					}
				}catch(JSONException e){
					e.printStackTrace();
				}finally{
					mSListView.setRefreshing(false);
					mSListView.setLoading(false);
				}
			}
		},HistoryCardActivity.this);
	}

}
