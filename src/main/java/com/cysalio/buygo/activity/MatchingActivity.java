/*
 * Shows the commission offers reported against one request order, whose id arrives in the
 * "reqOrderId" extra. init binds the header views, an adapter whose startShowPop hook reveals an
 * overlay, and the overlay's tap-to-dismiss. onCreate then issues one request that fills the
 * product name, quantity, region, offer list and picture gallery. While the screen is in the
 * foreground, the order id is also published in Const.MATCHORDERID and cleared again in onPause,
 * so other code can tell which order is being viewed.
 */
package com.cysalio.buygo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.MatchingAdapter;
import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.AKListView;
import com.cysalio.buygo.view.TitleView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MatchingActivity extends BaseActivity {
	private AKListView mAKLvMatching;
	MatchingAdapter mMatchingAdapter;
	JSONArray mJSONArray;
	private TitleView mTitleView;
	private LinearLayout mLayPop;
	private TextView mTvName,mTvBuyCount,mTvBuyLocation,mTvPicNumber;
	private ImageView mIvPhoto1;
	/**
	 * Holds picture URLs as strings and is filled only by the single fetch, so the displayed count
	 * equals the number of URLs in the response.
	 */
	private ArrayList images;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_matching);
		super.onCreate(savedInstanceState);
		// The request runs once per creation rather than on resume, so offers are not reloaded
		// when the user returns to this screen.
		getData();
	}
	//获取数据
		private void getData() {
			ApiParam param = ApiParam.create();
			param.addParam("service", "Req_Order.GetReportedCommissionList");
			String userId = "";
			try {
				userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			param.addParam("userId", userId);
			// Only the first page of 20 offers is requested, and this screen does no further
			// paging.
			param.addParam("reqOrderId", getIntent().getStringExtra("reqOrderId"));
			param.addParam("currentPage", 1);
			param.addParam("pageSize", 20);
			Api.post("", param, new ApiCallback(this) {
				@Override
				public void handleFailure(Exception exception, String msg) {
				}
				@Override
				public void handleSuccess(ApiResult result) {
					if (result.getCode() == 0) {
						try {
							mTvName.setText(result.getdata().getJSONObject("info").getString("product_name"));
							mTvBuyCount.setText(result.getdata().getJSONObject("info").getString("quantity"));
							mTvBuyLocation.setText(result.getdata().getJSONObject("info").getString("region"));
							mMatchingAdapter.setData(result.getdata().getJSONObject("info").getJSONArray("commission_offer_list"));
							// Each entry is converted with toString before being stored, so the
							// viewer receives plain URL strings.
							JSONArray array=result.getdata().getJSONObject("info").getJSONArray("picture_url_list");
							for(int i=0;i<array.length();i++){
								images.add(array.get(i).toString());
							}
							// The label is the count followed by "P", e.g. three URLs give "3P".
							mTvPicNumber.setText(images.size()+"P");
							// With no pictures, the thumbnail keeps its layout default and gets no
							// click handler.
							if(images.size()>0){
								CommonUtils.showBigPhoto(images.get(0).toString(), mIvPhoto1);
								mIvPhoto1.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Opens the full-screen viewer over the whole picture
										// list, starting at the first picture.
										CommonUtils.showBigImageView(MatchingActivity.this,images, 0);
									}
								});
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						ToastKit.showShort(MatchingActivity.this, result.getMsg());
					}
				}
			}, this);
		}
	@Override
	protected void init() {
		mTitleView =  (TitleView) findViewById(R.id.myTitle);
		mTitleView.setTitle(R.string.matching);
		images=new ArrayList<>();
		mTvName=(TextView) findViewById(R.id.TvName);
		mTvBuyCount=(TextView) findViewById(R.id.TvBuyCount);
		mTvBuyLocation=(TextView) findViewById(R.id.TvBuyLocation);
		mTvPicNumber=(TextView) findViewById(R.id.TvPicNumber);
		mIvPhoto1=(ImageView) findViewById(R.id.IvPhoto1);
		mLayPop=(LinearLayout) findViewById(R.id.LayPop);
		mAKLvMatching = (AKListView) findViewById(R.id.AKLvMatching);
		LinearLayout empty = (LinearLayout) findViewById(R.id.empty);
		mAKLvMatching.setEmptyView(empty);
		mJSONArray = new JSONArray();
		// The anonymous subclass supplies startShowPop, so the adapter can reveal the overlay
		// without holding a reference to it.
		mMatchingAdapter = new MatchingAdapter(MatchingActivity.this, mJSONArray) {
			@Override
			public void startShowPop() {
				mLayPop.setVisibility(View.VISIBLE);
			}
		};
		mAKLvMatching.setAdapter(mMatchingAdapter);
		mTitleView.setFocusable(true);
		mTitleView.setFocusableInTouchMode(true);
		mTitleView.requestFocus();
		// Tapping anywhere on the overlay hides it again.
		mLayPop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLayPop.setVisibility(View.GONE);
			}
		});
	}
	@Override
	protected void onResume() {
		// Set before super.onResume and reset in onPause, so the shared field holds this order's
		// id only while this screen is in the foreground.
		Const.MATCHORDERID=getIntent().getStringExtra("reqOrderId");
		super.onResume();
	}
	@Override
	protected void onPause() {
		Const.MATCHORDERID="";
		super.onPause();
	}
}
