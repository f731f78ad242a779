/*
 * Shows one demand, chosen by the ReqId extra, with a photo pager, buyer avatars, an HTML
 * description and the newest three comments, and lets the user comment, reply, delete, report,
 * favourite and share it. Every onResume runs both loads: getNeedDetalis binds the detail and
 * seeds the comment and favourite counters, and getListData fills the comment adapter. Later
 * actions post to Api and, on result code 0, change commentNumber, collectNumber and isSelect in
 * place and rewrite the matching labels instead of reloading. Picture sizes set the pager height,
 * which the app bar listener uses to fade the title bar in. One popupWindow field holds whichever
 * popup was opened last, and onClick dismisses through it.
 */
package com.cysalio.buygo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.AdvertImagePagerNoClickAdapter;
import com.cysalio.buygo.Adapter.OrderCommentAdapter;
import com.cysalio.buygo.Adapter.UsersAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.beans.ShareBean;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.utils.UmengShareUtils;
import com.cysalio.buygo.view.AKListView;
import com.cysalio.buygo.view.ActionSheetDialog;
import com.cysalio.buygo.view.AutoScrollViewPager;
import com.cysalio.buygo.view.CircleImageView;
import com.cysalio.buygo.view.TitleView;
import com.cysalio.buygo.view.XCRoundRectImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.zhy.autolayout.AutoLinearLayout;
import com.zxinsight.mlink.annotation.MLinkRouter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the MLink router under the key followKey, so a matching deep link can open this
 * screen.
 */
@MLinkRouter(keys = "followKey")
public class FlowOrderActivity extends BaseActivity implements View.OnClickListener {
	private TitleView mTitleView;
	/**
	 * Demand id read from the launching intent; every request, share URL and child screen started
	 * from here carries it.
	 */
	private String ReqId;
	private String sharePhotoUrl;
	private String shareContent;
	private String shareTitle;
	private int defultHeight;
	/**
	 * Size entries (height and width) for each photo, used only to size the pager; the URLs shown
	 * come from picture_url_list instead.
	 */
	private JSONArray pictureInfoArray;
	private AdvertImagePagerNoClickAdapter mViewPagerAdapter;
	/**
	 * Starts as an empty array so the "more" avatar check in onClick works before the detail
	 * response arrives.
	 */
	private JSONArray usersInfo;
	private String replyCommentId;
	private AKListView mAKList;
	private InputMethodManager imm;
	private CoordinatorLayout mCLayout;
	private EditText mComment;
	private OrderCommentAdapter mCommentAdapter;
	private XCRoundRectImageView mXcIcon;
	private LinearLayout mLayComment;
	private LinearLayout mLayCollect;
	private TextView mTvPhotoNumber, mTvName, mTvBuyNumber, mTvLocation, 
	mTvTime, mTvConmentCount, mTvCollectCount, mTvShow, mTvSeeAll, mTvBottomCollectCount, 
	mTvBottomCommentCount, mTvBuy;
	private CircleImageView mCIvIcon1, mCIvIcon2, mCIvIcon3, mCIvIcon4, mCIvIcon5, mCIvIconMore;
	private WebView mWbDis;
	/**
	 * Shared by the share sheet, the comment input and the buyer grid; each show method overwrites
	 * it, so dismiss calls act on the one opened last.
	 */
	private PopupWindow popupWindow;
	private AppBarLayout app_bar;
	private AutoScrollViewPager mVpPhoto;
	private ImageView mIvBottomCollect;
	private ActionSheetDialog mActionSheetDialog;
	/**
	 * Current pager height in pixels; written by the detail load and by page scrolling, and read
	 * by the app bar listener for the title fade.
	 */
	int height = 0;
	/**
	 * Local copies of the server counts; success callbacks step them by one and rewrite the labels
	 * rather than fetching the detail again.
	 */
	int commentNumber;
	int collectNumber;
	/**
	 * Mirrors the server's is_favorite flag and decides whether tapping the favourite area adds or
	 * removes the favourite.
	 */
	private Boolean isSelect = false;
	private RelativeLayout mRlayError;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base onCreate runs, so any view lookups made during that
		// call find inflated views.
		setContentView(R.layout.activity_flow_order);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Looks up all views and attaches the listeners and empty adapters; no data is fetched here,
	 * because loading happens in onResume.
	 */
	@Override
	protected void init() {
		mTitleView = (TitleView) findViewById(R.id.myTitle);
		ReqId = getIntent().getStringExtra("ReqId");
		mTitleView.setTitleRightImage(R.mipmap.yao_icon_more_three, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPopwindow();
			}
		});
		// Empty placeholders so listeners that read these arrays before the first response see a
		// length of zero.
		usersInfo = new JSONArray();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The title bar starts fully transparent over the photos and only becomes opaque through
		// the app bar listener below.
		mTitleView.setBackAlpha(0);
		mCLayout = (CoordinatorLayout)findViewById(R.id.CLayout);
		mTvPhotoNumber = (TextView)findViewById(R.id.TvPhotoNumber);
		app_bar = (AppBarLayout)findViewById(R.id.app_bar);
		mVpPhoto = (AutoScrollViewPager)findViewById(R.id.VpPhoto);
		mTvName = (TextView)findViewById(R.id.TvName);
		mTvBuyNumber = (TextView)findViewById(R.id.TvBuyNumber);
		mTvLocation = (TextView)findViewById(R.id.TvLocation);
		mTvTime = (TextView)findViewById(R.id.TvTime);
		mTvConmentCount = (TextView)findViewById(R.id.TvConmentCount);
		mTvCollectCount = (TextView)findViewById(R.id.TvCollectCount);
		mTvShow = (TextView)findViewById(R.id.TvShow);
		mRlayError = (RelativeLayout)findViewById(R.id.RlayError);
		mTvSeeAll = (TextView)findViewById(R.id.TvSeeAll);
		mTvBottomCommentCount = (TextView)findViewById(R.id.TvBottomCommentCount);
		mTvBottomCollectCount = (TextView)findViewById(R.id.TvBottomCollectCount);
		mTvBuy = (TextView)findViewById(R.id.TvBuy);
		mCIvIcon1 = (CircleImageView)findViewById(R.id.CIvIcon1);
		mCIvIcon2 = (CircleImageView)findViewById(R.id.CIvIcon2);
		mCIvIcon3 = (CircleImageView)findViewById(R.id.CIvIcon3);
		mCIvIcon4 = (CircleImageView)findViewById(R.id.CIvIcon4);
		mCIvIcon5 = (CircleImageView)findViewById(R.id.CIvIcon5);
		mCIvIconMore = (CircleImageView)findViewById(R.id.CIvIconMore);
		mWbDis = (WebView)findViewById(R.id.WbDis);
		mXcIcon = (XCRoundRectImageView)findViewById(R.id.XcIcon);
		mAKList = (AKListView)findViewById(R.id.AKList);
		mIvBottomCollect = (ImageView)findViewById(R.id.IvBottomCollect);
		mLayComment = (LinearLayout)findViewById(R.id.LayComment);
		mLayCollect = (LinearLayout)findViewById(R.id.LayCollect);
		
		
		
		
		
		// Fades the title bar as the header collapses, measured against the pager height. With
		// height 1000 the bar stays clear until 500 px of scroll, then alpha rises linearly over
		// the next 300 px (650 px gives 150/300 = 0.5) and is fully opaque past 800 px.
		app_bar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				int h = Math.abs(verticalOffset);
				if(h < height - 500){
					mTitleView.setBackAlpha(0, R.mipmap.yao_icon_more_three,R.mipmap.yao_icon_more_gray_three);
				}else if(h >= height - 500 &&  h<= height - 200){
					Float.valueOf((h - height + 500)/300.0F);
					mTitleView.setBackAlpha((h - height + 500)/300.0F, R.mipmap.yao_icon_more_three,R.mipmap.yao_icon_more_gray_three);
				}else{
					mTitleView.setBackAlpha(1, R.mipmap.yao_icon_more_three,R.mipmap.yao_icon_more_gray_three);
				}
			}
		});
		mViewPagerAdapter = new AdvertImagePagerNoClickAdapter(this, new JSONArray(), false);
		mVpPhoto.setAdapter(mViewPagerAdapter);
		pictureInfoArray = new JSONArray();
		mCommentAdapter = new OrderCommentAdapter(this, new JSONArray());
		mCommentAdapter.setReqId(ReqId);
		mAKList.setAdapter(mCommentAdapter);
		// Resizes the pager while swiping so each photo keeps its aspect ratio.
		mVpPhoto.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// The last page has no following page to blend towards, so its height is left as
				// it was.
				if( position != pictureInfoArray.length()-1){
				try {
					// Blends the heights of the current and next photo by the swipe fraction:
					// heights 900 and 1200 at offset 0.25 give 900 × 0.75 + 1200 × 0.25 = 975.
					height =(int) (getHeight(pictureInfoArray.getJSONObject(position).getInt("height"),
							pictureInfoArray.getJSONObject(position).getInt("width")) * (1 - positionOffset) 
							+ getHeight(pictureInfoArray.getJSONObject(position + 1).getInt("height"),
							pictureInfoArray.getJSONObject(position + 1).getInt("width")) * (positionOffset));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ViewGroup.LayoutParams params = mVpPhoto.getLayoutParams();
				params.height = height;
				mVpPhoto.setLayoutParams(params);
				}
				
			}
			
			@Override
			public void onPageSelected(int position) {
				// Shows a 1-based counter such as "2/5" against the number of size entries.
				mTvPhotoNumber.setText((position + 1) +  "/" + pictureInfoArray.length());
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		mAKList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				// hasLogin opens the login screen and returns false for a guest, so the sheet is
				// offered only to signed-in users.
				if(hasLogin()){
				try {
					// Compares the stored user id with the comment author's id: your own comment
					// offers only delete, anyone else's offers reply and report.
					if(SharedPreferencesKit.getJsonObject(FlowOrderActivity.this, "userinfor").getString("user_id").equals((mCommentAdapter.getData().getJSONObject(position).getString("user_id")))){
						mActionSheetDialog = new ActionSheetDialog(FlowOrderActivity.this)
						.builder()
						.setCancelable(false)
						.setCanceledOnTouchOutside(true)
						.addSheetItem("删除", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								deleteComment(position);
							}
						}).addOK();
						mActionSheetDialog.show();
					}else{
						// The first sheet item repeats the alias and comment text and does nothing
						// when tapped.
						mActionSheetDialog = new ActionSheetDialog(FlowOrderActivity.this)
						.builder()
						.setCancelable(false)
						.setCanceledOnTouchOutside(true)
						.addSheetItem(mCommentAdapter.getData().getJSONObject(position).getString("user_alias") + ":" + mCommentAdapter.getData().getJSONObject(position).getString("content"), ActionSheetDialog.SheetItemColor.Text, new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								
							}
						})
						.addSheetItem("回复", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								toCommentActivity(position);
							}
						})
						.addSheetItem("举报", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								sureReport(position);
							}
						}).addOK();
						mActionSheetDialog.show();
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
				}
				}
			}
		});
		mCIvIcon1.setOnClickListener(this);
		mCIvIcon2.setOnClickListener(this);
		mCIvIcon3.setOnClickListener(this);
		mCIvIcon4.setOnClickListener(this);
		mCIvIcon5.setOnClickListener(this);
		mCIvIconMore.setOnClickListener(this);
		mXcIcon.setOnClickListener(this);
		mTvShow.setOnClickListener(this);
		mTvSeeAll.setOnClickListener(this);
		mLayComment.setOnClickListener(this);
		mLayCollect.setOnClickListener(this);
		mTvBuy.setOnClickListener(this);
	}


	/**
	 * Opens CommentActivity in reply mode, passing the parent comment id, its author's alias, its
	 * row position and the current comment count.
	 */
	private void toCommentActivity(int position) {
		Intent intent = new Intent(FlowOrderActivity.this, CommentActivity.class);
		intent.putExtra("ReqId", ReqId);
		intent.putExtra("reply", true);
		try {
			// If the row has no id or alias, the JSONException skips startActivity and nothing
			// opens.
			intent.putExtra("parentComId", mCommentAdapter.getData().getJSONObject(position).getString("id"));
			intent.putExtra("commentCount", commentNumber);
			intent.putExtra("name", mCommentAdapter.getData().getJSONObject(position).getString("user_alias"));
			intent.putExtra("positionParent", position);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Deletes the comment at the row position captured when the sheet was built and, on success,
	 * removes that row and lowers the count by one.
	 */
	private void deleteComment(final int position) {
		ApiParam params = ApiParam.create();
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(FlowOrderActivity.this, "userinfor").getString("user_id");
			params.addParam("service", "Req_Comment.Delete");
			params.addParam("userId", userId);
			params.addParam("commentId", mCommentAdapter.getData().getJSONObject(position).getString("id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
			// Without a user id or comment id no request is sent at all.
			return;
		}
		Api.post("", params, new ApiCallback(FlowOrderActivity.this) {
			
			@Override
			public void handleFailure(Exception exception, String errorMsg) {
				
			}
			
			@Override
			public void handleSuccess(ApiResult result) {
				// Only code 0 changes the list; the count and all three labels are updated
				// together so they stay equal.
				if(result.getCode() == 0){
					mCommentAdapter.deleteItem(position);
					commentNumber--;
					mCommentAdapter.setCommentCount(commentNumber);
					mTvConmentCount.setText(commentNumber + "条评论");
					mTvSeeAll.setText("查看全部" + commentNumber + "条评论");
					mTvBottomCommentCount.setText("评论·" + commentNumber);
				}else{
					ToastKit.showToast(FlowOrderActivity.this, result.getMsg());
				}
			}
		},FlowOrderActivity.this);
	}



	/**
	 * Asks for confirmation before reporting. subReport runs only after the positive button.
	 */
	private void sureReport(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(FlowOrderActivity.this);
		builder.setMessage("确认举报吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						subReport(position);
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}



	/**
	 * Files a report against one comment by its id; the report type is fixed and the reason is
	 * sent empty.
	 */
	private void subReport(int position) {
		ApiParam params = ApiParam.create();
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(FlowOrderActivity.this, "userinfor").getString("user_id");
			params.addParam("service", "Report.Add");
			params.addParam("userId", userId);
			params.addParam("type", "REQ_COMMENT");
			params.addParam("reason", "");
			params.addParam("mixId", mCommentAdapter.getData().getJSONObject(position).getString("id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		Api.post("", params, new ApiCallback(FlowOrderActivity.this) {
			
			@Override
			public void handleFailure(Exception exception, String errorMsg) {
				
			}
			
			@Override
			public void handleSuccess(ApiResult result) {
				// The server message is shown whatever the result code, so it is the only feedback
				// for success or refusal.
				ToastKit.showToast(FlowOrderActivity.this, result.getMsg());
			}
		}, FlowOrderActivity.this);
		
	}

	/**
	 * Fetches the demand detail and binds every header field, the counters and the favourite state
	 * from the "info" object.
	 */
	private void getNeedDetalis() {
		ApiParam param = ApiParam.create();
		param.addParam("service", "Req_Requirement.GetDetailById");
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(FlowOrderActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A guest, or a stored profile without user_id, still loads the page; a fixed id is sent
		// in place of the missing one.
		if(TextUtils.isEmpty(userId)){
			userId = "2";
		}
		param.addParam("userId", userId);
		param.addParam("reqId", ReqId);
		param.addParam("isFollow", "true");
		Api.get("", param, new ApiCallback(FlowOrderActivity.this, true) {

			@Override
			public void handleFailure(Exception exception, String errorMsg) {

			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					try {
						JSONObject mJSONObject = result.getdata().getJSONObject("info");
						// A disabled demand shows the error layout and binds nothing else; result
						// code 2 below does the same.
						if(mJSONObject.getInt("is_disable") == 1){
							mRlayError.setVisibility(View.VISIBLE);
						}else{
						// shareContent stays empty until this point, and the share cases in
						// onClick do nothing while it is empty.
						shareContent = result.getdata().getJSONObject("info").getString("product_name");
						mTitleView.setTitle(mJSONObject.getString("product_name"));
						// A demand without photos has empty picture lists: the pager keeps its size
						// and the other fields are still bound.
						sharePhotoUrl = result.getdata().getJSONObject("info").getJSONArray("picture_url_list").optString(0);
						pictureInfoArray = result.getdata().getJSONObject("info").getJSONArray("picture_info_list");
						mTvPhotoNumber.setText("1/" + pictureInfoArray.length());

						// The pager is sized from the first photo alone; later photos are sized
						// while swiping. defultHeight and height get the same value so the title
						// fade starts from it.
						if (pictureInfoArray.length() > 0) {
						int h = pictureInfoArray.getJSONObject(0).getInt("height");
						int w = pictureInfoArray.getJSONObject(0).getInt("width");
						ViewGroup.LayoutParams params = mVpPhoto.getLayoutParams();
						defultHeight = getHeight(h, w);
						height = defultHeight;
						params.height = defultHeight;
						mVpPhoto.setLayoutParams(params);
						}
						mViewPagerAdapter.setData(result.getdata().getJSONObject("info").getJSONArray("picture_url_list"));
						mTvName.setText(mJSONObject.getString("product_name"));
						mTvBuyNumber.setText(mJSONObject.getString("follow_people_amount"));
						mTvLocation.setText(mJSONObject.getString("region"));
						usersInfo = mJSONObject.getJSONArray("users");
						setBuyIcon(mJSONObject.getJSONArray("users"));
						// Android's org.json getString returns the text "null" for a JSON null, so
						// this skips loading the web view when there is no description.
						if(!mJSONObject.getString("goods_description").equals("null")){
							mWbDis.loadDataWithBaseURL(null, mJSONObject.getString("goods_description"), "text/html", "utf-8", null);
						}
						mTvTime.setText(CommonUtils.timeToBeforeStr(mJSONObject.getLong("create_time")));
						commentNumber = mJSONObject.getInt("comment_count");
						mCommentAdapter.setCommentCount(commentNumber);
						mTvConmentCount.setText(commentNumber + "条评论");
						mTvSeeAll.setText("查看全部" + commentNumber + "条评论");
						mTvBottomCommentCount.setText("评论·" + commentNumber);
						collectNumber = mJSONObject.getInt("favorite_count");
						mTvCollectCount.setText(collectNumber + "次收藏");
						mTvBottomCollectCount.setText("收藏·" + collectNumber);
						// The avatar at the bottom is the signed-in user's own, read from stored
						// preferences rather than from the response.
						String iconUrl = SharedPreferencesKit.getJsonObject(FlowOrderActivity.this, "userinfor")
								.getString("avatar_hd_url");
						if (!TextUtils.isEmpty(iconUrl)) {
							CommonUtils.showICon(iconUrl, mXcIcon);
						}
						isSelect = mJSONObject.getBoolean("is_favorite");
						if(isSelect){
							mIvBottomCollect.setImageResource(R.mipmap.yao_icon_collect_red);
						}else{
							mIvBottomCollect.setImageResource(R.mipmap.yao_icon_collect);
						}
						
					
						}
					} catch (JSONException e) {
						// Any missing field jumps here and leaves every later field unbound, so
						// the order of the bindings above matters.
						e.printStackTrace();
					}
				}else if (result.getCode() == 2){
					mRlayError.setVisibility(View.VISIBLE);
				} 
				else {
					ToastKit.showShort(FlowOrderActivity.this, result.getMsg());
				}

			}
		}, FlowOrderActivity.this);

	}

	/**
	 * Loads only the first page of three comments for the preview list and replaces the adapter
	 * data.
	 */
	private void getListData() {
		ApiParam params = ApiParam.create();
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(FlowOrderActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		params.addParam("service", "Req_Comment.GetListByReqId");
		params.addParam("reqId", ReqId);
		if(TextUtils.isEmpty(userId)){
			userId = "2";
		}
		params.addParam("userId", userId);
		// Page 1, size 3 and maxTime "0" ask for the newest comments; the "see all" link is the
		// way to reach the rest.
		params.addParam("currentPage", 1);
		params.addParam("pageSize", 3);
		params.addParam("maxTime", "0");
		Api.post("", params, new ApiCallback(FlowOrderActivity.this, true) {

			@Override
			public void handleFailure(Exception exception, String errorMsg) {

			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					try {
						// max_count is the total number of comments; the link appears only when
						// there are more than the three shown here.
						if (result.getdata().getJSONObject("info").getInt("max_count") > 3) {
							mTvSeeAll.setVisibility(View.VISIBLE);
						} else {
							mTvSeeAll.setVisibility(View.GONE);
						}
						mCommentAdapter.setData(result.getdata().getJSONObject("info").getJSONArray("comments"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastKit.showToast(FlowOrderActivity.this, result.getMsg());
				}
			}
		},FlowOrderActivity.this);
	}

	// 显示买手头像前five个
	private void setBuyIcon(JSONArray users) {
		// Slots 0 to 4 take buyer avatars and slot 5 is the "more" button, which is shown without
		// an avatar.
		ArrayList<CircleImageView> list = new ArrayList<CircleImageView>();
		list.add(mCIvIcon1);
		list.add(mCIvIcon2);
		list.add(mCIvIcon3);
		list.add(mCIvIcon4);
		list.add(mCIvIcon5);
		list.add(mCIvIconMore);
		try {
			int lenth;
			// More than five users caps the loop at six so only the "more" slot is added: 7 users
			// fill five avatars and show "more", while 3 users show the first three avatars and
			// nothing else.
			if(users.length() > 5){
				lenth = 6;
			}else{
				lenth = users.length();
			}
			for (int i = 0; i < lenth; i++) {
				if(i == 5){
					list.get(i).setVisibility(View.VISIBLE);
				}else{
					// The post_user_id stored as the tag is what onClick passes as the id to
					// PersonHomeActivity.
					list.get(i).setTag(users.getJSONObject(i).getString("post_user_id"));
					CommonUtils.showICon(users.getJSONObject(i).getString("avatar_url"), list.get(i));
					list.get(i).setVisibility(View.VISIBLE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales a photo of h×w to the screen width and caps it at 70% of the screen height. On a
	 * 1080×1920 screen, an 800-high, 600-wide photo gives 800 × 1080 / 600 = 1440, above 1344, so
	 * 1344 is returned.
	 */
	private int getHeight(int h, int w) {
		// A zero width becomes 1 so the division below cannot throw.
		if(w == 0){
			w = 1;
		}
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		int needHeight = h * width / w;
		if (needHeight > height * 0.7) {
			needHeight = (int) (height * 0.7);
		}
		return needHeight;
	}
	
	/**
	 * Opens the share sheet at the bottom, dims the window to 0.3 and restores full opacity when
	 * it is dismissed.
	 */
	public void showPopwindow() {
		View contentView = LayoutInflater.from(this).inflate(R.layout.popview_share, null);
		popupWindow = new PopupWindow();
		popupWindow.setContentView(contentView);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(mTitleView.getRootView(), Gravity.BOTTOM, 0, 0);
		backgroundAlpha(0.3f);// gai bian beijing
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);// hui fu
			}
		});
		initPopwindow(contentView);
	}
	/**
	 * Changes the alpha of the whole activity window, which is how the popups dim the page behind
	 * them.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}

	/**
	 * Every share target plus report, cancel and the shade view goes to this activity's onClick,
	 * which tells them apart by view id.
	 */
	private void initPopwindow(View contentView) {
		AutoLinearLayout mALlayWechatFriend = (AutoLinearLayout) contentView.findViewById(R.id.ALlayWechatFriend);
		AutoLinearLayout mALlayQQFriend = (AutoLinearLayout) contentView.findViewById(R.id.ALlayQQFriend);
		AutoLinearLayout mALlayQQSpace = (AutoLinearLayout) contentView.findViewById(R.id.ALlayQQSpace);
		AutoLinearLayout mALlayWechatCircle = (AutoLinearLayout) contentView.findViewById(R.id.ALlayWechatCircle);
		TextView mTvReport = (TextView) contentView.findViewById(R.id.TvReport);
		TextView mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);
		// This shade's id is R.id.View, capitalised, which onClick handles apart from the comment
		// popup's R.id.view.
		View shade = contentView.findViewById(R.id.View);
		mALlayWechatFriend.setOnClickListener(this);
		shade.setOnClickListener(this);
		mALlayQQFriend.setOnClickListener(this);
		mALlayQQSpace.setOnClickListener(this);
		mALlayWechatCircle.setOnClickListener(this);
		mTvReport.setOnClickListener(this);
		mTvCancel.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// Any popup still showing when the activity comes back is closed before the data reloads.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		super.onResume();
		// A new random hint from the string array is picked each time the page resumes.
		mTvShow.setText(CommonUtils.randomString(getResources().getStringArray(R.array.randomString)));
		// Both loads run on every resume, so data changed while another screen was on top is
		// fetched again.
		getNeedDetalis();
		getListData();
	}

	/**
	 * Opens the full-screen comment input. It is focusable so the EditText can take typing, and
	 * its transparent background lets taps reach the shade view.
	 */
	private void showPopwindowCommentSend(String showtext, String hint) {
		View contentView = LayoutInflater.from(this).inflate(R.layout.popview_comment_send, null);
		popupWindow = new PopupWindow();
		popupWindow.setContentView(contentView);
		popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(mTitleView.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// Toggles the soft keyboard so it opens as the popup appears.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		initPopwindowCommentSend(contentView, showtext, hint);
	}

	/**
	 * Rebinds mComment to this popup's EditText each time, so send and the shade handler always
	 * read the current input field.
	 */
	private void initPopwindowCommentSend(View contentView, String showtext, final String hint) {
		mComment = (EditText) contentView.findViewById(R.id.EtCommentContent);
		mComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mComment.setText(showtext);
		mComment.setHint(hint);
		TextView mTvSend = (TextView) contentView.findViewById(R.id.TvCommentSend);
		// R.id.view, lowercase, is the shade of the comment popup; onClick hides the keyboard and
		// dismisses it.
		View shade = contentView.findViewById(R.id.view);
		shade.setOnClickListener(this);
		mTvSend.setOnClickListener(this);
	}

	/**
	 * Posts the typed comment and, on success, puts the returned comment at the top of the list
	 * and raises the count by one.
	 */
	private void send() {
		ApiParam params = ApiParam.create();
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(FlowOrderActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.addParam("service", "Req_Comment.Add");
		params.addParam("reqId", ReqId);
		params.addParam("userId", userId);
		params.addParam("content", mComment.getText().toString());
		// The field is cleared as soon as the text has been copied into the request, before any
		// reply arrives.
		mComment.setText("");
		Api.post("", params, new ApiCallback(FlowOrderActivity.this) {

			@Override
			public void handleFailure(Exception exception, String errorMsg) {

			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					commentNumber++;
					mCommentAdapter.setCommentCount(commentNumber);
					mTvConmentCount.setText(commentNumber + "条评论");
					mTvSeeAll.setText("查看全部" + commentNumber + "条评论");
					mTvBottomCommentCount.setText("评论·" + commentNumber);
					try {
						// The new comment is added on top of the rows already shown; the three-row
						// page size does not limit the list here.
						mCommentAdapter.setData(CommonUtils.addInTop(mCommentAdapter.getData(), result.getdata().getJSONObject("info")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastKit.showToast(FlowOrderActivity.this, result.getMsg());
				}
			}
		}, FlowOrderActivity.this);

	}
	
	// 收藏
	private void sellect() {
		// Adds the demand to favourites and, on success, sends the freshenInfo broadcast and
		// switches the icon and count to the favourited state.
		ApiParam params = ApiParam.create();
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(FlowOrderActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.addParam("service", "Favorite.Add");
		params.addParam("userId", userId);
		params.addParam("type", "REQUIREMENT");
		params.addParam("mixId", ReqId);
		Api.post("", params, new ApiCallback(FlowOrderActivity.this) {

			@Override
			public void handleFailure(Exception exception, String errorMsg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					sendBroadcast(new Intent("freshenInfo"));
					isSelect = true;
					mIvBottomCollect.setImageResource(R.mipmap.yao_icon_collect_red);
					collectNumber++;
					mTvCollectCount.setText(collectNumber + "次收藏");
					mTvBottomCollectCount.setText("收藏·" + collectNumber);
				} else {
					ToastKit.showToast(FlowOrderActivity.this, result.getMsg());
				}
			}
		}, FlowOrderActivity.this);

	}
	// 取消收藏
	private void unSellect() {
		// Reverses sellect: removes the favourite, sends the same broadcast, and lowers the count
		// and clears isSelect on success.
		ApiParam params = ApiParam.create();
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(FlowOrderActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.addParam("service", "Favorite.Remove");
		params.addParam("userId", userId);
		params.addParam("type", "REQUIREMENT");
		params.addParam("mixId", ReqId);
		Api.post("", params, new ApiCallback(FlowOrderActivity.this) {

			@Override
			public void handleFailure(Exception exception, String errorMsg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					sendBroadcast(new Intent("freshenInfo"));
					isSelect = false;
					mIvBottomCollect.setImageResource(R.mipmap.yao_icon_collect);
					collectNumber--;
					mTvCollectCount.setText(collectNumber + "次收藏");
					mTvBottomCollectCount.setText("收藏·" + collectNumber);
				} else {
					ToastKit.showToast(FlowOrderActivity.this, result.getMsg());
				}
			}
		}, FlowOrderActivity.this);

	}
	/**
	 * Single click handler for the page views and all three popups, chosen by view id; actions
	 * that need an account go through hasLogin first.
	 */
	@Override
	public void onClick(View v) {
		// A new share bean for each click, so one share never carries fields from an earlier one.
		ShareBean mShareBean = new ShareBean();
		switch (v.getId()) {
		case R.id.XcIcon:  // 自己
			if(hasLogin()){
			try {
				String id = SharedPreferencesKit.getJsonObject(FlowOrderActivity.this, "userinfor").getString("user_id");
				if(!TextUtils.isEmpty(id)){
					Intent intetn = new Intent(this, PersonHomeActivity.class);
					intetn.putExtra("id", id);
					startActivity(intetn);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			}
			break;
		case R.id.TvShow: // 说点你的心得吧
			if(hasLogin()){
			showPopwindowCommentSend("", "说点你的心得吧...");
			}
			break;
		case R.id.TvCommentSend: // 发表评论
			// The keyboard is hidden while mComment is still attached, then the popup closes and
			// send reads the text the field still holds.
			imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
			popupWindow.dismiss();
			send();
			break;
		// The five avatar cases differ only in which view was tapped; each opens the profile whose
		// id setBuyIcon stored as the tag.
		case R.id.CIvIcon1: // 头像1
			Intent intent = new Intent(this, PersonHomeActivity.class);
			intent.putExtra("id", (String)v.getTag());
			startActivity(intent);
			break;
		case R.id.CIvIcon2: // 头像2
			Intent intent2 = new Intent(this, PersonHomeActivity.class);
			intent2.putExtra("id", (String)v.getTag());
			startActivity(intent2);
			break;
		case R.id.CIvIcon3: // 头像3
			Intent intent3 = new Intent(this, PersonHomeActivity.class);
			intent3.putExtra("id", (String)v.getTag());
			startActivity(intent3);
			break;
		case R.id.CIvIcon4: // 头像4
			Intent intent4 = new Intent(this, PersonHomeActivity.class);
			intent4.putExtra("id", (String)v.getTag());
			startActivity(intent4);
			break;
		case R.id.CIvIcon5: // 头像5
			Intent intent5 = new Intent(this, PersonHomeActivity.class);
			intent5.putExtra("id", (String)v.getTag());
			startActivity(intent5);
			break;
		case R.id.CIvIconMore: // more
			// The buyer grid opens only after the detail load has filled usersInfo.
			if(usersInfo.length() > 0){
				showPopwindowUsers();
			}
			break;
		// Opens the full comment list without the reply flag, passing the current count.
		case R.id.TvSeeAll: // 查看全部评论
			Intent intent6 = new Intent(this, CommentActivity.class);
			intent6.putExtra("ReqId", ReqId);
			intent6.putExtra("commentCount", commentNumber);
			startActivity(intent6);
			break;
		case R.id.LayComment: // 点评
			if(hasLogin()){
			showPopwindowCommentSend("", "说点你的心得吧...");
			}
			break;
		// isSelect picks the request, so one button both adds and removes the favourite.
		case R.id.LayCollect: // 收藏
			if(hasLogin()){
			if(isSelect){
				unSellect();
			}else{
				sellect();
			}
			}
			break;
		case R.id.TvBuy:  // 求购  
			if(hasLogin()){
				Intent intent7 = new Intent(FlowOrderActivity.this, FllowInDemandForGoods.class);
				intent7.putExtra("ReqId", ReqId);
				startActivity(intent7);
			}
			break;
		// Share cases do nothing until the detail has set shareContent; each fills the bean with
		// the fixed title, the product name, the first picture URL and a share page URL carrying
		// ReqId.
		case R.id.ALlayQQFriend:
			if (!TextUtils.isEmpty(shareContent)) {
				mShareBean.setTitle("小店商城啥都能买");
				mShareBean.setContent(shareContent);
				mShareBean.setUmImage(new UMImage(this, sharePhotoUrl));
				mShareBean.setUrl("http://m.shop.example/share/share.html?goodsId=" + ReqId);
				
				UmengShareUtils.share(FlowOrderActivity.this, SHARE_MEDIA.QQ, mShareBean);
			}
			break;
		case R.id.ALlayQQSpace:
			if (!TextUtils.isEmpty(shareContent)) {
				mShareBean.setTitle("小店商城啥都能买");
				mShareBean.setContent(shareContent);
				mShareBean.setUmImage(new UMImage(this, sharePhotoUrl));
				mShareBean.setUrl("http://m.shop.example/share/share.html?goodsId=" + ReqId);
				UmengShareUtils.share(FlowOrderActivity.this, SHARE_MEDIA.QQ, mShareBean);
				UmengShareUtils.share(FlowOrderActivity.this, SHARE_MEDIA.QZONE, mShareBean);
			}
			break;
		case R.id.ALlayWechatFriend:
			if (!TextUtils.isEmpty(shareContent)) {
				mShareBean.setTitle("小店商城啥都能买");
				mShareBean.setContent(shareContent);
				mShareBean.setUmImage(new UMImage(FlowOrderActivity.this, sharePhotoUrl));
				mShareBean.setUrl("http://m.shop.example/share/share.html?goodsId=" + ReqId);
				UmengShareUtils.share(FlowOrderActivity.this, SHARE_MEDIA.WEIXIN, mShareBean);
			}
			break;
		case R.id.ALlayWechatCircle:
			if (!TextUtils.isEmpty(shareContent)) {
				mShareBean.setTitle("小店商城啥都能买");
				mShareBean.setContent(shareContent);
				mShareBean.setUmImage(new UMImage(FlowOrderActivity.this, sharePhotoUrl));
				mShareBean.setUrl("http://m.shop.example/share/share.html?goodsId=" + ReqId);
				UmengShareUtils.share(FlowOrderActivity.this, SHARE_MEDIA.QQ, mShareBean);
				UmengShareUtils.share(FlowOrderActivity.this, SHARE_MEDIA.WEIXIN_CIRCLE, mShareBean);
			}
			break;
		// Close button inside the buyer grid popup.
		case R.id.IvDelete:
			popupWindow.dismiss();
			break;
		case R.id.view:
			imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
			popupWindow.dismiss();
			break;
		case R.id.TvCancel:
			popupWindow.dismiss();
			break;
		// Shade of the share sheet; unlike the comment shade, there is no keyboard to hide here.
		case R.id.View:
			popupWindow.dismiss();
			break;
		case R.id.TvReport:
			if(hasLogin()){
			Intent intent7 = new Intent(FlowOrderActivity.this, ReportActivity.class);
			intent7.putExtra("id", ReqId);
			intent7.putExtra("type", "REQUIREMENT");
			startActivity(intent7);
			}
			break;
		}
	}

	/**
	 * Shows every buyer in a grid popup centred on screen, dimmed like the share sheet and
	 * restored on dismiss.
	 */
	private void showPopwindowUsers() {
		View contentView = LayoutInflater.from(this).inflate(R.layout.popview_users, null);
		popupWindow = new PopupWindow();
		popupWindow.setContentView(contentView);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(mTitleView.getRootView(), Gravity.CENTER, 0, 0);
		backgroundAlpha(0.3f);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);// hui fu
			}
		});
		initPopwindowUser(contentView);
	}
	
	private void initPopwindowUser(View contentView) {
		ImageView mIvDelete = (ImageView)contentView.findViewById(R.id.IvDelete);
		GridView mGvUser = (GridView)contentView.findViewById(R.id.GvUser);
		// The grid takes the full usersInfo array, not just the five avatars shown on the page.
		mGvUser.setAdapter(new UsersAdapter(this, usersInfo));
		mIvDelete.setOnClickListener(this);
	}


	/**
	 * Returns true when a user id is stored. Otherwise it starts LoginUpActivity as a side effect
	 * and returns false, so callers only need to skip their action.
	 */
	private Boolean hasLogin(){
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(FlowOrderActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Boolean b;
		// A profile with no user_id ends up here too, because the JSONException leaves userId
		// empty.
		if (TextUtils.isEmpty(userId)) {
			Intent intent = new Intent(FlowOrderActivity.this, LoginUpActivity.class);
			startActivity(intent);
			b = false;
		} else {
			b = true;
		}
		return b;
	}
}
