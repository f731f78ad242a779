/*
 * Shows one product's detail page, loaded either as an ordinary product or as a sec-kill entry
 * depending on the "type" intent extra. init() reads the extras and wires every view, then
 * onCreate picks getGoodDetalisByKillId or getGoodDetalisByGoodId, and each one fills banners,
 * texts, prices, favourite state and a column of detail images from the server reply. The sec-kill
 * path also learns the real goods id from its reply and only then loads comments; onResume reloads
 * the first three comments whenever goodId is known. Favouriting, commenting, deleting, reporting,
 * reminders and buying all go through onClick, which sends a user with no stored user_id to
 * LoginUpActivity first. The shared counters collectNumber and commentNumber are changed locally
 * after each successful call so the labels stay in step without a reload.
 */
package com.cysalio.buygo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.AdvertImagePagerNoClickAdapter;
import com.cysalio.buygo.Adapter.GoodCommentAdapter;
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
import com.cysalio.buygo.view.CirclePageIndicatorB;
import com.cysalio.buygo.view.TitleView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.media.UMImage;
import com.zxinsight.mlink.annotation.MLinkRouter;

import countdownview.CountdownView;
import countdownview.CountdownView.OnCountdownEndListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MLinkRouter(keys = "secKillKey")
public class GoodDetalisActivity extends BaseActivity implements OnClickListener{

	/**
	 * 1 selects the sec-kill path: sec-kill detail request, sec-kill share link and secKillId for
	 * the order screen. Any other value, including the default 0 when the extra is missing, uses
	 * the plain goods path.
	 */
	private int type;
	private InputMethodManager imm;
	private RelativeLayout mRlayError;
	private TextView mTvSeeAll;
	private AutoScrollViewPager mAutoScrollViewPager;
	private AdvertImagePagerNoClickAdapter mAdvertImagePagerAdapter;
	private CirclePageIndicatorB mIndicator;
	private TextView mTvName,mTvNameHint,mTvTobuy,mTvPriceF,mTvPriceT,mTvNumber,mTvTime,mTvPriceTime,mTvSurplus;
	private TextView mTvBenefitLeft,mTvBenefitCenter,mTvBenefitRight,mTvCollectCount,mTvCommentCount,mTvBeginToRemind;
	private LinearLayout mLlayPhotoList,mLayTime,mLlayExchange,mLlayLike,mLlayCollect;
	private String goodId;
	private AKListView mAkListComment;
	private GoodCommentAdapter mGoodCommentAdapter;
	private ImageView mIvCollect;
	private LinearLayout mLayMore,mLlayComment;
	private PopupWindow popupWindow;
	private EditText mComment;
	private CountdownView mCvTime;
	/**
	 * Banner image URLs from the last detail reply. It starts empty so the pager adapter has data
	 * before the reply arrives.
	 */
	private JSONArray mJSONArrayPhoto;
	/**
	 * The "goods" object of the detail reply. It stays null until a detail load succeeds, and the
	 * buy button does nothing while it is null.
	 */
	private JSONObject mJSONObject;
	private TitleView mTitle;
	private TitleView errorTitle;
	/**
	 * Current favourite state. onClick reads it to choose between Favorite.Remove and
	 * Favorite.Add.
	 */
	private boolean isSelect;
	private ProgressBar mPbSurplus;
	WindowManager windowManager;
	/**
	 * Screen width in pixels, used as both width and height of every detail image so each one is a
	 * square that spans the screen.
	 */
	int width;
	/**
	 * Raw "goodId" intent extra. It is the sec-kill id when type is 1 and the goods id otherwise.
	 */
	private String Killid;
	/**
	 * Every detail ImageView added to mLlayPhotoList, kept so onDestroy can reach their
	 * drawing-cache bitmaps.
	 */
	ArrayList<View> mArrayList;
	private ActionSheetDialog mActionSheetDialog;
	/**
	 * Only the goods path uses this to grey out the buy button. The sec-kill path stores it but
	 * decides from stock_quantity instead.
	 */
	private String isSoldOut;
	/**
	 * Local counters shown in several labels. They start from the server values and are then
	 * adjusted by one after each successful favourite, unfavourite, comment add or delete.
	 */
	private int collectNumber,commentNumber;

	String shareTitle, shareContent;
	/**
	 * First banner image URL, used as the share picture. The share button does nothing until this
	 * is non-empty, so sharing waits for a successful detail load.
	 */
	private String url;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so views already exist if init() runs during
		// the base class's onCreate.
		setContentView(R.layout.activity_good_detalis);
		super.onCreate(savedInstanceState);
		// type and Killid are assigned only in init(), so this branch relies on init() having run
		// by this point.
		if (type == 1) {
			getGoodDetalisByKillId();
		}else {
			// On the goods path the extra is already the goods id. On the sec-kill path goodId
			// stays null until the sec-kill reply supplies goods_id.
			goodId = Killid;
			getGoodDetalisByGoodId();
		}
	}

	@Override
	protected void init() {
		// Reads the intent extras and binds all views and listeners. No network work happens here;
		// the data calls start in onCreate.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		width =  windowManager.getDefaultDisplay().getWidth();
		type = getIntent().getIntExtra("type", 0);
		Killid = getIntent().getStringExtra("goodId");
		mJSONArrayPhoto = new JSONArray();

		mTitle = (TitleView) findViewById(R.id.myTitle);
		errorTitle = (TitleView) findViewById(R.id.errorTitle);
		mTitle.setTitle(R.string.gooddetalis);
		errorTitle.setTitle(R.string.gooddetalis);
		mArrayList = new ArrayList<>();

		mTitle.setTitleRightImage(R.mipmap.icon_share_glary,new OnClickListener() {
			@Override
			public void onClick(View v) {
				//分享
				if (!TextUtils.isEmpty(url)) {
					ShareBean mShareBean=new ShareBean();
					mShareBean.setTitle(shareTitle);
					mShareBean.setContent(shareContent);
					// The share image is the first banner URL captured by the detail load.
					mShareBean.setUmImage(new UMImage(GoodDetalisActivity.this, url));//分享图片
					// The link carries the sec-kill id on the sec-kill path and the goods id
					// otherwise, matching how the page was opened.
					if (type==1) {
						mShareBean.setUrl("http://m.shopapp.example/share/secKill_share.html?secKillId=" + Killid);
					}else {
						mShareBean.setUrl("http://m.shopapp.example/share/subject_goods_share.html?goodsId=" + goodId);
					}
					UmengShareUtils.defultShare(GoodDetalisActivity.this, mShareBean);
				}
			}
		});
		mRlayError = (RelativeLayout) findViewById(R.id.RlayError);


		mTvSeeAll = (TextView) findViewById(R.id.TvSeeAll);
		mAutoScrollViewPager = (AutoScrollViewPager) findViewById(R.id.AutoScrollViewPager);
		mIndicator = (CirclePageIndicatorB) findViewById(R.id.indicator);
		// The adapter gets the empty array now and receives the real banner list through setData
		// once the detail reply arrives.
		mAdvertImagePagerAdapter = new AdvertImagePagerNoClickAdapter(this, mJSONArrayPhoto, false);
		mAdvertImagePagerAdapter.setInfiniteLoop(false);
		mAutoScrollViewPager.setAdapter(mAdvertImagePagerAdapter);
		mIndicator.setViewPager(mAutoScrollViewPager);
		mIndicator.setCurrentItem(0);
		mAutoScrollViewPager.setCycle(true);
		mAutoScrollViewPager.setInterval(2000);
		mAutoScrollViewPager.setCurrentItem(0);

		mTvName = (TextView) findViewById(R.id.TvName);
		mTvNameHint = (TextView) findViewById(R.id.TvNameHint);
		mTvPriceT = (TextView) findViewById(R.id.TvPriceT);
		mTvPriceF = (TextView) findViewById(R.id.TvPriceF);
		mTvPriceF.getPaint().setAntiAlias(true);//抗锯齿
		// OR-ing the strike-through flag into the existing paint flags keeps anti-aliasing and
		// draws the original price crossed out.
		mTvPriceF.getPaint().setFlags(mTvPriceF.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //中划线
		mTvBenefitLeft = (TextView) findViewById(R.id.TvBenefitLeft);
		mTvBenefitCenter = (TextView) findViewById(R.id.TvBenefitCenter);
		mTvBenefitRight = (TextView) findViewById(R.id.TvBenefitRight);
		mTvTobuy = (TextView) findViewById(R.id.TvTobuy);
		mLayTime = (LinearLayout) findViewById(R.id.LayTime);
		mLlayExchange = (LinearLayout) findViewById(R.id.LlayExchange);
		mLlayLike = (LinearLayout) findViewById(R.id.LlayLike);
		mLlayPhotoList = (LinearLayout) findViewById(R.id.LlayPhotoList);
		mTvSurplus = (TextView) findViewById(R.id.TvSurplus);
		mPbSurplus = (ProgressBar) findViewById(R.id.PbSurplus);
		mTvTime = (TextView) findViewById(R.id.TvTime);
		mCvTime = (CountdownView) findViewById(R.id.CvTime);
		mTvPriceTime = (TextView) findViewById(R.id.TvPriceTime);
		mTvBeginToRemind = (TextView) findViewById(R.id.TvBeginToRemind);
		mTvBeginToRemind.setOnClickListener(this);
		mLlayExchange.setOnClickListener(this);
		mTvTobuy.setOnClickListener(this);
		mTvSeeAll.setOnClickListener(this);


		mAkListComment = (AKListView) findViewById(R.id.AkListComment);
		mGoodCommentAdapter = new GoodCommentAdapter(this,new JSONArray());
		mAkListComment.setAdapter(mGoodCommentAdapter);
		mTvNumber = (TextView) findViewById(R.id.TvNumber);
		mLayMore = (LinearLayout) findViewById(R.id.LayMore);
		mLlayComment = (LinearLayout) findViewById(R.id.LlayComment);
		mLlayCollect = (LinearLayout) findViewById(R.id.LlayCollect);
		mTvCommentCount = (TextView) findViewById(R.id.TvCommentCount);
		mTvCollectCount = (TextView) findViewById(R.id.TvCollectCount);
		mIvCollect = (ImageView) findViewById(R.id.IvCollect);
		mLayMore.setOnClickListener(this);
		mLlayComment.setOnClickListener(this);
		mLlayCollect.setOnClickListener(this);
		// Tapping a comment opens an action sheet. The comment's author gets a delete option;
		// anyone else sees the comment text and a report option. hasLogin() sends guests to login,
		// and the length check avoids indexing an empty list.
		mAkListComment.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
				if (hasLogin() && mGoodCommentAdapter.getData().length() != 0) {
					try {
						// Compares the stored user's id with the tapped comment's user_id to
						// decide which sheet to build.
						if (SharedPreferencesKit.getJsonObject(GoodDetalisActivity.this, "userinfor").getString("user_id").equals(mGoodCommentAdapter.getData().getJSONObject(position).getString("user_id"))) {
							mActionSheetDialog = new ActionSheetDialog(GoodDetalisActivity.this).builder()
									.setCancelable(false)
									.setCanceledOnTouchOutside(true)
									.addSheetItem("删除", ActionSheetDialog.SheetItemColor.Blue,
											new ActionSheetDialog.OnSheetItemClickListener() {
												@Override
												public void onClick(int which) {
													deleteComment(position);
												}
											})
									.addOK();
							mActionSheetDialog.show();
						} else {
							mActionSheetDialog = new ActionSheetDialog(GoodDetalisActivity.this).builder()
									.setCancelable(false)
									.setCanceledOnTouchOutside(true)
									.addSheetItem(mGoodCommentAdapter.getData().getJSONObject(position).getString("user_alias") + ":" + mGoodCommentAdapter.getData().getJSONObject(position).getString("content"), ActionSheetDialog.SheetItemColor.Text,
											new ActionSheetDialog.OnSheetItemClickListener() {
												@Override
												public void onClick(int which) {

												}
											})
									.addSheetItem("举报", ActionSheetDialog.SheetItemColor.Blue,
											new ActionSheetDialog.OnSheetItemClickListener() {
												@Override
												public void onClick(int which) {
													// Reporting goes through a confirm dialog before any
													// request is sent.
													sureReport(position);
												}
											})
									.addOK();
							mActionSheetDialog.show();
						}


					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Comments are reloaded each time the screen comes back, for example after
		// GoodCommentActivity has changed them. The null check skips this on the sec-kill path
		// until its reply has supplied goodId.
		if (goodId!=null) {
			getCommentData();
		}
	}

	/**
	 * Opens GoodCommentActivity in reply mode for the comment at position, passing its id, its
	 * author alias, the position and the current comment count.
	 */
	private void toCommentActivity(int position) {
		Intent intent = new Intent(this,GoodCommentActivity.class);
		intent.putExtra("GoodId", goodId);
		intent.putExtra("reply",true);
		try {
			intent.putExtra("parentComId",mGoodCommentAdapter.getData().getJSONObject(position).getString("id"));
			intent.putExtra("commentCount",commentNumber);
			intent.putExtra("name",mGoodCommentAdapter.getData().getJSONObject(position).getString("user_alias"));
			intent.putExtra("positionParent",position);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the comment at position for the stored user. If the user id or comment id cannot be
	 * read, it returns before any request is sent.
	 */
	private void deleteComment(final int position) {
		ApiParam params = ApiParam.create();
		try {
			String userId = SharedPreferencesKit.getJsonObject(GoodDetalisActivity.this,"userinfor").getString("user_id");
			params.addParam("service", "Goods_Comment.Delete");
			params.addParam("userId", userId);
			params.addParam("commentId", mGoodCommentAdapter.getData().getJSONObject(position).getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		Api.post("", params, new ApiCallback(GoodDetalisActivity.this) {

			@Override
			public void handleFailure(Exception exception, String message) { }

			@Override
			public void handleSuccess(ApiResult result) {
				// Code 0 means success. The row is then removed locally and commentNumber goes
				// down by one, for example 4 to 3, and the same number is written to the adapter
				// and all three labels.
				if (result.getCode() == 0) {
					mGoodCommentAdapter.deleteItem(position);
					commentNumber--;
					mGoodCommentAdapter.setCommentCount(commentNumber);
					mTvCommentCount.setText(""+commentNumber);
					mTvNumber.setText("大家来种草 ("+commentNumber+")");
					mTvSeeAll.setText("查看全部"+commentNumber+"条评论");
				} else {
					ToastKit.showToast(GoodDetalisActivity.this,result.getMsg());
				}
			}
		}, GoodDetalisActivity.this);
	}

	/**
	 * Asks for confirmation; only the positive button goes on to subReport.
	 */
	private void sureReport(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(GoodDetalisActivity.this);
		builder.setMessage("确认举报吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				subReport(position);
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Reports the comment at position with type REQ_COMMENT and an empty reason. The comment's id
	 * is sent as mixId.
	 */
	private void subReport(final int position){
		ApiParam params = ApiParam.create();
		try {
			String userId = SharedPreferencesKit.getJsonObject(GoodDetalisActivity.this,"userinfor").getString("user_id");
			params.addParam("service", "Report.Add");
			params.addParam("userId", userId);
			params.addParam("type", "REQ_COMMENT");
			params.addParam("reason", "");
			params.addParam("mixId",mGoodCommentAdapter.getData().getJSONObject(position).getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		Api.post("", params, new ApiCallback(GoodDetalisActivity.this) {

			@Override
			public void handleFailure(Exception exception, String message) { }

			@Override
			public void handleSuccess(ApiResult result) {
				// The server message is shown whether the report succeeded or not.
				ToastKit.showToast(GoodDetalisActivity.this,result.getMsg());
			}
		}, GoodDetalisActivity.this);
	}

	/**
	 * Loads only page 1 with pageSize 3 as the preview list. max_count from the reply drives the
	 * total shown in the labels.
	 */
	private void getCommentData() {
		ApiParam params = ApiParam.create();
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(GoodDetalisActivity.this,"userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.addParam("service", "Goods_Comment.GetListByGoodsId");
		params.addParam("goodsId",goodId);
		mGoodCommentAdapter.setReqId(goodId);
		// When no user id is stored, the literal "2" is sent as userId instead of an empty value.
		params.addParam("userId",TextUtils.isEmpty(userId)?"2":userId);
		params.addParam("currentPage",1);
		params.addParam("pageSize", 3);
		// maxTime "0" is sent unchanged on every preview load.
		params.addParam("maxTime", "0");
		Api.post("", params, new ApiCallback(GoodDetalisActivity.this,true) {

			@Override
			public void handleFailure(Exception exception, String message) { }

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					try {
						commentNumber = result.getdata().getJSONObject("info").getInt("max_count");
						// The "see all" link appears only when more comments exist than the three
						// shown. For example, max_count 5 shows "查看全部5条评论", while max_count 3
						// hides it.
						if (commentNumber > 3) {
							mTvSeeAll.setVisibility(View.VISIBLE);
						}else {
							mTvSeeAll.setVisibility(View.GONE);
						}
						mTvCommentCount.setText(""+commentNumber);
						mGoodCommentAdapter.setCommentCount(commentNumber);
						mTvNumber.setText("大家来种草 ("+commentNumber+")");
						mTvSeeAll.setText("查看全部"+commentNumber+"条评论");
						// The list data is replaced, not appended, so repeated onResume loads do
						// not duplicate rows.
						mGoodCommentAdapter.setData(result.getdata().getJSONObject("info").getJSONArray("comments"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					ToastKit.showToast(GoodDetalisActivity.this,result.getMsg());
				}
			}
		}, GoodDetalisActivity.this);
	}

	/**
	 * Plain-goods detail load. It uses GET with the goods id and either the stored user id or the
	 * "2" fallback.
	 */
	private void getGoodDetalisByGoodId(){
		ApiParam param = ApiParam.create();
		param.addParam("service", "Goods_Goods.GetDetailById");
		param.addParam("goodsId", goodId);
		String userId="";
		try {
			userId = SharedPreferencesKit.getJsonObject(GoodDetalisActivity.this,"userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.addParam("userId", TextUtils.isEmpty(userId)?"2":userId);
		Api.get("", param, new ApiCallback(GoodDetalisActivity.this,true) {

			@Override
			public void handleFailure(Exception exception, String message) { }

			@Override
			public void handleSuccess(ApiResult result) {
				int code = result.getCode();
				try {
					if (code==0) {
						// A disabled product shows only the error overlay, and none of the other
						// fields are filled.
						if (result.getdata().getJSONObject("info").getJSONObject("goods").getInt("is_disable")==1) {
							mRlayError.setVisibility(View.VISIBLE);
						}else{
							mJSONArrayPhoto = result.getdata().getJSONObject("info").getJSONObject("goods").getJSONArray("banner_picture_list");
							//分享图片
							url = mJSONArrayPhoto.optString(0);
							mAdvertImagePagerAdapter.setData(mJSONArrayPhoto);
							// With zero or one banner the page indicator is hidden, because there
							// is nothing to page through.
							if (mJSONArrayPhoto.length()>1) {
								mIndicator.setCurrentItem(0);
							}else{
								mIndicator.setVisibility(View.GONE);
							}
							mJSONObject =  result.getdata().getJSONObject("info").getJSONObject("goods");
							//分享标题和内容
							shareTitle = mJSONObject.getString("name");
							shareContent = mJSONObject.getString("brief");
							mTvName.setText(mJSONObject.getString("name"));
							mTvNameHint.setText(mJSONObject.getString("brief"));
							// This path shows sec_kill_price as the current price and never sets
							// the struck-through original price.
							mTvPriceT.setText("¥"+mJSONObject.getString("sec_kill_price"));
							mTvBenefitLeft.setText(mJSONObject.getString("slogan_left"));
							mTvBenefitCenter.setText(mJSONObject.getString("slogan_middle"));
							mTvBenefitRight.setText(mJSONObject.getString("slogan_right"));
							collectNumber = mJSONObject.getInt("favorite_count");
							mTvCollectCount.setText(""+collectNumber);
							isSelect = mJSONObject.getBoolean("is_favorite");
							if (isSelect) {
								mIvCollect.setImageResource(R.mipmap.yao_icon_collect_red);
							}else{
								mIvCollect.setImageResource(R.mipmap.yao_icon_collect);
							}
							JSONArray mArray = mJSONObject.getJSONArray("detail_picture_list");//详情图片
							isSoldOut = mJSONObject.getString("is_sold_out");
							// The string "1" marks the product as sold out. The buy button is then
							// greyed, relabelled and made unclickable; otherwise it gets its
							// active colour and stays clickable.
							if (isSoldOut.equals("1")) {
								mTvTobuy.setBackgroundResource(R.color.haveno);
								mTvTobuy.setText(R.string.haveno);
								mTvTobuy.setClickable(false);
							}else{
								mTvTobuy.setBackgroundResource(R.color.colorsend);
								mTvTobuy.setClickable(true);
							}
							// Adds one square, screen-wide ImageView per detail URL. ImageLoader
							// fills each image asynchronously, and each view is also recorded in
							// mArrayList for onDestroy.
							for(int i1 = 0; i1<mArray.length(); i1 ++){
								ImageView mIv = new ImageView(GoodDetalisActivity.this);
								ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width,width);
								mIv.setLayoutParams(params);
								mIv.setScaleType(ScaleType.FIT_XY);
								ImageLoader.getInstance().displayImage(mArray.get(i1).toString(), mIv);
								mLlayPhotoList.addView(mIv);
								mArrayList.add(mIv);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, GoodDetalisActivity.this);
	}

	/**
	 * Sec-kill detail load. Besides the product fields, it sets the stock bar, the countdown and
	 * the reminder button, and it resolves goodId so comments and favourites can work.
	 */
	private void getGoodDetalisByKillId(){
		ApiParam param = ApiParam.create();
		param.addParam("service", "Goods_SecKill.GetDetailById");
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(GoodDetalisActivity.this,"userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.addParam("userId", TextUtils.isEmpty(userId)?"2":userId);
		param.addParam("secKillId", Killid);
		Api.get("", param, new ApiCallback(GoodDetalisActivity.this,true) {

			@Override
			public void handleFailure(Exception exception, String message) { }

			@Override
			public void handleSuccess(ApiResult result) {
				int code = result.getCode();
				try {
					if (code==0) {
						// Here is_disable is read from "info" itself, not from the nested goods
						// object used on the other path.
						if (result.getdata().getJSONObject("info").getInt("is_disable")==1) {
							mRlayError.setVisibility(View.VISIBLE);
						}else{
							// The countdown row and the price-time badge are shown only on this
							// path.
							mLayTime.setVisibility(View.VISIBLE);
							mTvPriceTime.setVisibility(View.VISIBLE);
							mJSONArrayPhoto = result.getdata().getJSONObject("info").getJSONObject("goods").getJSONArray("banner_picture_list");
							//分享图片
							url = mJSONArrayPhoto.optString(0);
							mAdvertImagePagerAdapter.setData(mJSONArrayPhoto);
							if (mJSONArrayPhoto.length()>1) {
								mIndicator.setCurrentItem(0);
							}else{
								mIndicator.setVisibility(View.GONE);
							}
							mJSONObject =  result.getdata().getJSONObject("info").getJSONObject("goods");
							// goodId becomes known only now, so comments are loaded right away
							// instead of waiting for the next onResume.
							goodId = mJSONObject.getString("goods_id");
							getCommentData();
							collectNumber = mJSONObject.getInt("favorite_count");
							mTvCollectCount.setText(""+collectNumber);
							isSelect = mJSONObject.getBoolean("is_favorite");
							if (isSelect) {
								mIvCollect.setImageResource(R.mipmap.yao_icon_collect_red);
							}else{
								mIvCollect.setImageResource(R.mipmap.yao_icon_collect);
							}
							//分享标题和内容
							shareTitle = mJSONObject.getString("name");
							shareContent = mJSONObject.getString("brief");
							mTvName.setText(mJSONObject.getString("name"));
							mTvNameHint.setText(mJSONObject.getString("brief"));
							mTvPriceT.setText("¥"+mJSONObject.getString("sec_kill_price"));
							mTvPriceF.setText("¥"+mJSONObject.getString("price"));
							mTvBenefitLeft.setText(mJSONObject.getString("slogan_left"));
							mTvBenefitCenter.setText(mJSONObject.getString("slogan_middle"));
							mTvBenefitRight.setText(mJSONObject.getString("slogan_right"));
							JSONArray mArray = mJSONObject.getJSONArray("detail_picture_list");//详情图片

							mTvSurplus.setText("仅剩"+mJSONObject.getString("stock_quantity")+"件");
							if (mJSONObject.getInt("all_stock_quantity")==0) {
								mPbSurplus.setProgress(0);
							}else{
								// Integer percentage of stock left. For example, 30 left of 120
								// gives 30*100/120 = 25. A total of 0 is handled just above, so no
								// division by zero happens.
								mPbSurplus.setProgress(mJSONObject.getInt("stock_quantity")*100/mJSONObject.getInt("all_stock_quantity")); // 以百分比显示
							}
							isSoldOut = mJSONObject.getString("is_sold_out");
							// Sold-out state comes from stock_quantity being 0, not from
							// is_sold_out. The button, price badge, price colour and stock bar all
							// switch to their stopped look.
							if (mJSONObject.getInt("stock_quantity")==0) {
								mTvTobuy.setBackgroundResource(R.color.haveno);
								mTvTobuy.setText(R.string.haveno);
								mTvTobuy.setClickable(false);
								mTvPriceTime.setBackgroundResource(R.drawable.back_stop);
								mTvPriceT.setTextColor(getResources().getColor(R.color.haveno));
								mPbSurplus.setProgressDrawable(getResources().getDrawable(R.drawable.my_bar_stop));
								mPbSurplus.setBackgroundResource(R.drawable.back_stop);
							}

							// start_time and end_time are in seconds and are multiplied by 1000 to
							// compare with currentTimeMillis. There are three cases: not started,
							// running, and ended.
							if (System.currentTimeMillis()<result.getdata().getJSONObject("info").getLong("start_time")*1000) {
								mTvTime.setText("距离开始还有:");
								// Counts down the milliseconds until the start. For example, a
								// start 90 s away gives about 90000 ms.
								mCvTime.start((result.getdata().getJSONObject("info").getLong("start_time")*1000) - System.currentTimeMillis());
								mTvBeginToRemind.setVisibility(View.VISIBLE);
								// is_has_reminder only changes the reminder button's colour here.
								// The button stays clickable either way.
								if (result.getdata().getJSONObject("info").getBoolean("is_has_reminder")) {
									mTvBeginToRemind.setBackgroundResource(R.color.haveno);
								}else{
									mTvBeginToRemind.setBackgroundResource(R.color.colorsend);
								}
								// The buy button is hidden before the start, and the end listener
								// swaps it back in for the reminder button. The listener does not
								// start a second countdown to end_time.
								mTvTobuy.setVisibility(View.GONE);
								mCvTime.setOnCountdownEndListener(new OnCountdownEndListener() {
									@Override
									public void onEnd(CountdownView cv) {
										mTvBeginToRemind.setVisibility(View.GONE);
										mTvTobuy.setVisibility(View.VISIBLE);
									}
								});
							}else{
								// Sale is running: count down to end_time, and when that ends
								// switch the page to its ended look.
								if (System.currentTimeMillis()<result.getdata().getJSONObject("info").getLong("end_time")*1000) {
									mTvTime.setText("距离结束还有:");
									mCvTime.start((result.getdata().getJSONObject("info").getLong("end_time")*1000) - System.currentTimeMillis());
									mCvTime.setOnCountdownEndListener(new OnCountdownEndListener() {
										@Override
										public void onEnd(CountdownView cv) {
											mTvTobuy.setBackgroundResource(R.color.haveno);
											mTvTobuy.setText("已结束");
											mTvTobuy.setClickable(false);
											mTvPriceTime.setBackgroundResource(R.drawable.back_stop);
											mTvPriceT.setTextColor(getResources().getColor(R.color.haveno));
											mPbSurplus.setProgressDrawable(getResources().getDrawable(R.drawable.my_bar_stop));
											mPbSurplus.setBackgroundResource(R.drawable.back_stop);
										}
									});

								} else{
									// Both times have passed: the countdown starts at 0 and the
									// page is shown as ended right away.
									mTvTime.setText("已结束");
									mCvTime.start(0);
									mTvTobuy.setBackgroundResource(R.color.haveno);
									mTvTobuy.setText("已结束");
									mTvPriceTime.setBackgroundResource(R.drawable.back_stop);
									mPbSurplus.setProgressDrawable(getResources().getDrawable(R.drawable.my_bar_stop));
									mPbSurplus.setBackgroundResource(R.drawable.back_stop);
									mTvPriceT.setTextColor(getResources().getColor(R.color.haveno));
									mTvTobuy.setClickable(false);
								}
							}
							for(int i1 = 0; i1<mArray.length(); i1 ++){
								ImageView mIv = new ImageView(GoodDetalisActivity.this);
								ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width,width);
								mIv.setLayoutParams(params);
								mIv.setScaleType(ScaleType.FIT_XY);
								ImageLoader.getInstance().displayImage(mArray.get(i1).toString(), mIv);
								mLlayPhotoList.addView(mIv);
								mArrayList.add(mIv);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, GoodDetalisActivity.this);
	}


	@Override
	protected void onDestroy() {
		// Recycles the drawing-cache bitmap of each detail image if one exists and is not yet
		// recycled.
		for(int i = 0; i < mArrayList.size(); i ++) {
			ImageView view = (ImageView)mArrayList.get(i);
			Bitmap previousbitmap = view.getDrawingCache();
			if(previousbitmap != null && !previousbitmap.isRecycled()) {
				previousbitmap.recycle();
			}
			view = (ImageView)mArrayList.get(i);
		}

		// Replaces the content view with an empty layout, then requests garbage collection before
		// the base class tears down.
		this.setContentView(R.layout.activity_null);
		System.gc();
		super.onDestroy();
	}

	/**
	 * Adds this goods item to the user's favourites. On success it broadcasts "freshenInfo", turns
	 * the icon red and adds one to the count.
	 */
	private void sellect() {
		ApiParam params = ApiParam.create();
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(GoodDetalisActivity.this,"userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.addParam("service", "Favorite.Add");
		params.addParam("userId",userId);
		params.addParam("type","GOODS");
		// goodId must already be set. On the sec-kill path it is null until the detail reply has
		// arrived.
		params.addParam("mixId", goodId);
		Api.post("", params, new ApiCallback(GoodDetalisActivity.this) {

			@Override
			public void handleFailure(Exception exception, String message) { }

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					sendBroadcast(new Intent("freshenInfo"));
					isSelect = true;
					mIvCollect.setImageResource(R.mipmap.yao_icon_collect_red);
					collectNumber++;
					mTvCollectCount.setText(""+collectNumber);
				} else {
					ToastKit.showToast(GoodDetalisActivity.this, result.getMsg());
				}
			}
		}, GoodDetalisActivity.this);
	}

	/**
	 * Removes this goods item from favourites. On success it broadcasts "freshenInfo", restores
	 * the grey icon and takes one from the count.
	 */
	private void unSellect() {
		ApiParam params = ApiParam.create();
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(GoodDetalisActivity.this,"userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.addParam("service", "Favorite.Remove");
		params.addParam("userId",userId);
		params.addParam("type", "GOODS");
		params.addParam("mixId", goodId);
		Api.post("", params, new ApiCallback(GoodDetalisActivity.this) {

			@Override
			public void handleFailure(Exception exception, String message) { }

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					sendBroadcast(new Intent("freshenInfo"));
					isSelect = false;
					mIvCollect.setImageResource(R.mipmap.yao_icon_collect);
					collectNumber--;
					mTvCollectCount.setText(""+collectNumber);
				} else {
					ToastKit.showToast(GoodDetalisActivity.this, result.getMsg());
				}
			}
		}, GoodDetalisActivity.this);
	}

	/**
	 * Handles clicks from the page and from the comment popup. A missing or empty stored user_id
	 * sends every click to the login screen first, and no action runs.
	 */
	@Override
	public void onClick(View v) {
		String userId="";
		try {
			userId = SharedPreferencesKit.getJsonObject(GoodDetalisActivity.this,"userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(userId)) {
			Intent intent = new Intent(GoodDetalisActivity.this,LoginUpActivity.class);
			startActivity(intent);
		}else{
			switch (v.getId()) {
				// R.id.view is the shade behind the comment popup: tapping it hides the keyboard
				// and closes the popup without sending.
				case R.id.view:
					imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
					popupWindow.dismiss();
					break;
				case R.id.LayMore:
					Intent intent = new Intent(this,GoodCommentActivity.class);
					intent.putExtra("GoodId", goodId);
					startActivity(intent);
					break;
				case R.id.LlayComment:
					if (hasLogin()) {
						showPopwindowCommentSend("", "说点你的心得吧...");
					}
					break;
				// The keyboard is hidden and the popup closed before send() runs. send() reads
				// mComment, which belongs to the popup's content view.
				case R.id.TvCommentSend://评论
					imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
					popupWindow.dismiss();
					send();
					break;
				case R.id.LlayExchange:
					CommonUtils.startRobot(GoodDetalisActivity.this);
					break;
				case R.id.LlayCollect:
					if (hasLogin()) {
						// isSelect chooses the toggle direction, and it only changes when the
						// server confirms.
						if (isSelect) {
							unSellect();
						}else{
							sellect();
						}
					}
					break;
				case R.id.TvSeeAll:
					Intent intent1 = new Intent(this,GoodCommentActivity.class);
					intent1.putExtra("GoodId", goodId);
					startActivity(intent1);
					break;
				// Only the sec-kill path shows this button.
				case R.id.TvBeginToRemind:
					beginToRemind();
					break;
				case R.id.TvTobuy:
					// Ignores taps until a detail load has stored the goods object.
					if (mJSONObject == null) {
						break;
					}
					MobclickAgent.onEvent(GoodDetalisActivity.this, "008");
					Intent intent2 = new Intent(GoodDetalisActivity.this,FillInOrderActivity.class);
					try {
						// The order screen gets secKillId on the sec-kill path and goodsId
						// otherwise. The name, brief, sec_kill_price, postage and first banner URL
						// are passed in both cases.
						if (type==1) {
							intent2.putExtra("secKillId",Killid);
						}else {
							intent2.putExtra("goodsId",mJSONObject.getString("goods_id"));
						}
						intent2.putExtra("goodname",mJSONObject.getString("name"));
						intent2.putExtra("brief",mJSONObject.getString("brief"));
						intent2.putExtra("price",mJSONObject.getString("sec_kill_price"));
						intent2.putExtra("postage",mJSONObject.getString("postage"));
						intent2.putExtra("picurl",mJSONObject.getJSONArray("banner_picture_list").get(0).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					startActivity(intent2);
					break;
				default:
					break;
			}
		}
	}

	/* ---------------- add comment ------------------- */
	private void showPopwindowCommentSend(String showtext, String hint) {
		// Builds a new full-screen, focusable popup with the comment box each time it is called,
		// anchored at the bottom of the window. A transparent background lets taps outside it
		// dismiss it.
		View contentView = LayoutInflater.from(GoodDetalisActivity.this).inflate(R.layout.popview_comment_send,null);
		popupWindow = new PopupWindow();
		popupWindow.setContentView(contentView);
		popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0);
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		// setSoftInputMode keeps only the last value, so the popup resizes for the keyboard and
		// the state-unchanged setting above no longer applies.
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(mTitle.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// Toggles the soft keyboard so it opens together with the popup.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		initPopwindowCommentSend(contentView, showtext, hint);
	}

	/**
	 * Fills the popup's text box with showtext and hint. The send button and the shade are routed
	 * back to this activity's onClick.
	 */
	private void initPopwindowCommentSend(View contentView, String showtext, String hint) {
		mComment = (EditText) contentView.findViewById(R.id.EtCommentContent);
		mComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) { }
		});
		mComment.setText(showtext);
		mComment.setHint(hint);
		TextView mTvSend = (TextView) contentView.findViewById(R.id.TvCommentSend);
		View shade = contentView.findViewById(R.id.view);
		shade.setOnClickListener(this);
		mTvSend.setOnClickListener(this);
	}

	/**
	 * Posts the popup text as a new comment on goodId. The text is copied into content and the box
	 * is cleared before the request goes out.
	 */
	private void send() {
		ApiParam params = ApiParam.create();
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(GoodDetalisActivity.this,"userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.addParam("service", "Goods_Comment.Add");
		params.addParam("goodsId", goodId);
		params.addParam("userId",userId);
		params.addParam("content", mComment.getText().toString());
		final String content = mComment.getText().toString();
		mComment.setText("");
		Api.post("", params, new ApiCallback(GoodDetalisActivity.this) {

			@Override
			public void handleFailure(Exception exception, String message) {
				ToastKit.showToast(GoodDetalisActivity.this, message);
				if (!isFinishing()) {
					showPopwindowCommentSend(content, "说点你的心得吧...");
				}
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					// On success the labels go up by one, and the reply's "info" object is put at
					// the top of the preview list.
					commentNumber++;
					mTvNumber.setText("大家来种草 ("+commentNumber+")");
					mTvSeeAll.setText("查看全部"+commentNumber+"条评论");
					mTvCommentCount.setText(""+commentNumber);
					try {
						mGoodCommentAdapter.setData(CommonUtils.addInTop(mGoodCommentAdapter.getData(), result.getdata().getJSONObject("info")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastKit.showToast(GoodDetalisActivity.this, result.getMsg());
				}
			}
		}, GoodDetalisActivity.this);
	}

	/**
	 * Asks the server to remind the user about this sec-kill, sending Killid as secKillId.
	 */
	private void beginToRemind(){
		MobclickAgent.onEvent(GoodDetalisActivity.this, "007");
		ApiParam param = ApiParam.create();
		String userId = "";
		param.addParam("service", "Goods_SecKill.AddReminder");
		try {
			userId = SharedPreferencesKit.getJsonObject(GoodDetalisActivity.this,"userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.addParam("userId",userId);
		param.addParam("secKillId",Killid);
		Api.post("", param, new ApiCallback(GoodDetalisActivity.this) {

			@Override
			public void handleFailure(Exception exception, String message) { }

			@Override
			public void handleSuccess(ApiResult result) {
				// Only a success greys the button and disables it, so a failed request can be
				// retried.
				if (result.getCode() == 0) {
					mTvBeginToRemind.setBackgroundResource(R.color.haveno);
					mTvBeginToRemind.setClickable(false);
				}
				ToastKit.showShort(GoodDetalisActivity.this,result.getMsg());
			}
		}, GoodDetalisActivity.this);
	}

	/**
	 * Returns true when a user_id is stored. Otherwise it opens the login screen and returns
	 * false, so callers can simply skip their action.
	 */
	private Boolean hasLogin() {
		String userId="";
		try {
			userId = SharedPreferencesKit.getJsonObject(GoodDetalisActivity.this,"userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(userId)) {
			Intent intent = new Intent(GoodDetalisActivity.this,LoginUpActivity.class);
			startActivity(intent);
			return false;
		}else{
			return true;
		}
	}
}
