/*
 * Displays one requirement order, chosen by the reqOrderId intent extra, and offers the actions
 * that fit its current status to the user who buys and ships it. getData posts
 * Req_Order.GetDetailById and fills the text, photo and price views. It then picks a status branch
 * that calls goneAll and reveals only that status's panel and buttons. Buttons go through onClick,
 * which mostly asks for confirmation and then calls a method that posts one Req_Order service; on
 * success most of these re-run getData and broadcast freshenOrderMyTask. Fields such as groupId,
 * title, isDeleteIM, wiatPay and the express data are written by getData and read by the click
 * handlers, so those actions rely on an earlier successful fetch.
 */
package com.cysalio.buygo.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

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
import com.cysalio.buygo.utils.Util;
import com.cysalio.buygo.view.RatingBar;
import com.cysalio.buygo.view.TitleView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import io.rong.imkit.RongIM;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接单广场订单信息上
 */
public class MyTaskOrderInforupActivity extends BaseActivity implements
		View.OnClickListener {

	private ScrollView mSv;
	private AutoLinearLayout  mALlayWait;
	private AutoLinearLayout mALlayOpen;//展开布局
	private ImageView mIvOpen;//展开图标
	private AutoRelativeLayout mARlayRoot;
	private ImageView mIvGoodPhoto1;
	private ImageView mIvGoodPhoto2;
	private ImageView mIvGoodPhoto3;
	private AutoLinearLayout  mALlaySendGood;
	private EditText mEtPsotCom;
	private EditText mEtPsotNumber;
	private TextView mTvSend;
	private TextView mTvAll;
	private TextView mTvSendGood;
	private TextView mTvCancelOrder;
	private TitleView mTitleView;
	private TextView mTvIMB;
	/**
	 * True when the detail reports that either party deleted the talk; the chat buttons then go
	 * through reconnection instead of opening the group chat directly. It starts true and each
	 * successful fetch overwrites it.
	 */
	private Boolean isDeleteIM=true;
	/**
	 * Chat group id taken from tribe_id in the detail; passed with title when the group chat is
	 * opened.
	 */
	String groupId = null;
	String requirement_id = null;
	/**
	 * Product name from the detail, used as the title of the group chat.
	 */
	String title = null;
	private TextView mTvNotCancelA;
	private TextView mTvNotCancelB;
	private TextView mTvNotCancelC;
	private TextView mTvAgree;
	private TextView mTvNotAgree;
	private TextView mTvIMService;
	private TextView mTvSureBuy;
	private TextView mTvCancelIM;
	private TextView mTvNotaceTop;
	private TextView mTvGoodPostage;
	private TextView mTvGoodWiatPay;
	private LinearLayout mLayPostage;
	private LinearLayout mLlayWiatPay;
	private LinearLayout mLayOrderPrice;
	private TextView mTvAllPrice;
	private TextView mTvGetAllPrice;
	private TextView mTvGetPostage;
	private TextView mTvGetGoodPrice;
	private TextView mTvString;
	private AutoRelativeLayout mARlayNotaceTop;
	private ImageView mIvState;
	private View mViewLine1;
	private View mViewLine2;
	private ImageView mIvStateIcon;
	private AutoLinearLayout mALlaySendOtherPrice;
	private EditText mEtPrice;
	private EditText mEtPost;
	private TextView mTvRunMoney;
	private LinearLayout mLlayRunMoney;
	private LinearLayout mLlayPreferential;
	private TextView mTvPersonName;
	private TextView mTvTime;
	private TextView mTvPersonAdress;
	private TextView mTvPersonPhone;
	private TextView mTvCount;
	private Spinner mSpPsotCom;
	private TextView mTvDeleteOrder;
	private FreshenBroadcast mFreshenBroadcast;
	private AutoLinearLayout mLlayGetGoodPrice;
	private AutoLinearLayout mLlayGetPostage;
	private AutoLinearLayout mLlayGetAllprice;
	private LinearLayout mempty;
	private ProgressBar mProgressBar;
	/**
	 * Order id read from the launching intent in init. Every request here sends it as reqOrderId,
	 * and both the refresh receiver and removeIM compare against it.
	 */
	private String reqOrderId;
	private LinearLayout mLlayProbubly;
	private TextView mTvProbubly;
	private RatingBar mRbEvaluate;
	/**
	 * Tracking number and company from the detail. setPressInfo builds its fallback text from
	 * them, and the logistics screen receives the number.
	 */
	private String trackingNumber;
	private String expressCompany;
	private TextView mTvLocation;
	private RelativeLayout mRlayCar;
	/**
	 * Set only when the detail carries express_info, and forwarded to LogisticsDetailsActivity
	 * together with the tracking number.
	 */
	private String shipperCode;
	private TextView mTvProductName;
	private TextView mTvBuyLocation;
	private TextView mTvMore;
	private TextView mTvRemindedSureget;
	private TextView mTvOrderNumber;
	/**
	 * Created anew by each showPopWindowMore call and null until the first one. getData, the
	 * scroll touch listener and the popup chat item dismiss it.
	 */
	private PopupWindow popupWindow;
	private TextView mTvChangeMoney;
	private AutoLinearLayout mLlayName;
	/**
	 * Amount handed to ChangeMoneyActivity as money. It holds the commission by default and is
	 * replaced by the remaining money while the order waits for that payment.
	 */
	private String wiatPay;
	private ImageView mIvScan;
	/**
	 * Tracks whether the collapsible section under the name row is expanded; each tap on that row
	 * flips it.
	 */
	Boolean isOpen=false;
	/**
	 * Set before the cancel-order screen opens, so that onResume re-fetches the detail once on
	 * return and then clears the flag.
	 */
	private boolean needGetData = false;
	/**
	 * Used by the scroll view's touch listener to hide the soft keyboard.
	 */
	private InputMethodManager manager;
	/**
	 * True only after setExpressInfo has parsed the latest trace. The logistics row opens the
	 * detail screen only while it is true.
	 */
	private Boolean hasexpress=false;

	/**
	 * Toggles the progress bar from messages: what 291 shows it and 292 hides it. getData sends
	 * 291 before its request, and sends 292 when the request fails or after a success response has
	 * been handled. The handler is bound to the thread that constructs the activity.
	 */
	final  Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what== 291){
				mProgressBar.setVisibility(View.VISIBLE);
			}else if(msg.what== 292){
				mProgressBar.setVisibility(View.GONE);
			}
		}
	};
	private boolean isFirst = true;

	/**
	 * Registers the refresh receiver, whose registration onDestroy undoes, and loads the detail
	 * once; getData reads reqOrderId, which init assigns from the intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_my_task_order_inforup);
		super.onCreate(savedInstanceState);
		manager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mFreshenBroadcast=new FreshenBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("freshenOrderDetail");//订单状态改变，刷新详情
		// Another screen can force a refresh by sending freshenOrderDetail with this order's
		// requirement_order_id; FreshenBroadcast ignores other order ids.
		registerReceiver(mFreshenBroadcast, filter);
		getData();
	}

    @Override
    protected void onResume() {
		// Refreshes after a return from the cancel-order screen. The flag is reset so that later
		// resumes do not fetch again.
		if (needGetData) {
			getData();
			needGetData = false;
		}
        super.onResume();
    }

    /**
     * Binds the views and wires the listeners and the express company inputs. No data is requested
     * here; getData fills the views later.
     */
    @Override
	protected void init() {
		reqOrderId = getIntent().getStringExtra("reqOrderId");
		mTitleView = (TitleView) findViewById(R.id.myTitle);
		mTitleView.setTitle("订单");
		mARlayRoot = (AutoRelativeLayout) findViewById(R.id.ARlayRoot);
		mProgressBar = (ProgressBar) findViewById(R.id.Progress);
		mSv = (ScrollView) findViewById(R.id.Sv);
		mIvOpen = (ImageView) findViewById(R.id.IvOpen);
		mIvGoodPhoto1 = (ImageView) findViewById(R.id.IvGoodPhoto1);
		mIvGoodPhoto2 = (ImageView) findViewById(R.id.IvGoodPhoto2);
		mIvGoodPhoto3 = (ImageView) findViewById(R.id.IvGoodPhoto3);
		mIvState= (ImageView) findViewById(R.id.IvState);
		mIvStateIcon= (ImageView) findViewById(R.id.IvStateIcon);
		mALlayOpen = (AutoLinearLayout) findViewById(R.id.ALlayOpen);
		mALlayWait = (AutoLinearLayout) findViewById(R.id.ALlayWait);
		mALlaySendOtherPrice = (AutoLinearLayout) findViewById(R.id.ALlaySendOtherPrice);
		mALlaySendGood = (AutoLinearLayout) findViewById(R.id.ALlaySendGood);
		mLlayGetGoodPrice= (AutoLinearLayout) findViewById(R.id.LlayGetGoodPrice);
		mLlayGetPostage= (AutoLinearLayout) findViewById(R.id.LlayGetPostage);
		mLlayGetAllprice= (AutoLinearLayout) findViewById(R.id.LlayGetAllprice);
		mIvScan= (ImageView) findViewById(R.id.IvScan);

		mARlayNotaceTop = (AutoRelativeLayout) findViewById(R.id.ARlayNotaceTop);
		mLlayName= (AutoLinearLayout) findViewById(R.id.LlayName);
		mTvProductName= (TextView) findViewById(R.id.TvProductName);
		mTvProbubly= (TextView) findViewById(R.id.TvProbubly);
		mTvLocation= (TextView) findViewById(R.id.TvLocation);
		mTvTime= (TextView) findViewById(R.id.TvTime);
		mViewLine1=findViewById(R.id.ViewLine1);
		mViewLine2=findViewById(R.id.ViewLine2);
		mLlayRunMoney= (LinearLayout) findViewById(R.id.LlayRunMoney);
		mLlayPreferential= (LinearLayout) findViewById(R.id.LlayPreferential);
		mLayPostage= (LinearLayout) findViewById(R.id.LayPostage);
		mLlayWiatPay= (LinearLayout) findViewById(R.id.LlayWiatPay);
		mLlayProbubly= (LinearLayout) findViewById(R.id.LlayProbubly);
		mLayOrderPrice= (LinearLayout) findViewById(R.id.LayOrderPrice);
		mTvNotCancelA = (TextView) findViewById(R.id.TvNotCancelA);
		mTvNotCancelB = (TextView) findViewById(R.id.TvNotCancelB);
		mTvNotCancelC = (TextView) findViewById(R.id.TvNotCancelC);
		mTvIMService = (TextView) findViewById(R.id.TvIMService);
		mTvSendGood = (TextView) findViewById(R.id.TvSendGood);
		mTvChangeMoney= (TextView) findViewById(R.id.TvChangeMoney);
		mTvMore= (TextView) findViewById(R.id.TvMore);
		mTvRemindedSureget= (TextView) findViewById(R.id.TvRemindedSureget);
		mTvGetGoodPrice= (TextView) findViewById(R.id.TvGetGoodPrice);
		mTvGetPostage= (TextView) findViewById(R.id.TvGetPostage);
		mTvGetAllPrice= (TextView) findViewById(R.id.TvGetAllPrice);
		mTvCount= (TextView) findViewById(R.id.TvCount);
		mTvPersonName= (TextView) findViewById(R.id.TvPersonName);
		mTvPersonAdress= (TextView) findViewById(R.id.TvPersonAdress);
		mTvPersonPhone= (TextView) findViewById(R.id.TvPersonPhone);
		mTvBuyLocation= (TextView) findViewById(R.id.TvBuyLocation);
		mTvOrderNumber= (TextView) findViewById(R.id.TvOrderNumber);
		mTvRunMoney= (TextView) findViewById(R.id.TvRunMoney);
		mTvAllPrice= (TextView) findViewById(R.id.TvAllPrice);
		mRlayCar= (RelativeLayout) findViewById(R.id.RlayCar);
		mTvGoodPostage = (TextView) findViewById(R.id.TvGoodPostage);
		mTvGoodWiatPay= (TextView) findViewById(R.id.TvGoodWiatPay);
		mTvAll = (TextView) findViewById(R.id.TvAll);
		mTvString= (TextView) findViewById(R.id.TvString);
		mTvNotaceTop= (TextView) findViewById(R.id.TvNotaceTop);
		mTvDeleteOrder= (TextView) findViewById(R.id.TvDeleteOrder);
		mTvSureBuy= (TextView) findViewById(R.id.TvSureBuy);
		mTvCancelIM= (TextView) findViewById(R.id.TvCancelIM);
		mTvSend= (TextView) findViewById(R.id.TvSend);
		mempty= (LinearLayout) findViewById(R.id.empty);
		mTvCancelOrder= (TextView) findViewById(R.id.TvCancelOrder);
		mTvIMB= (TextView) findViewById(R.id.TvIMB);
		mTvNotAgree= (TextView) findViewById(R.id.TvNotAgree);
		mTvAgree= (TextView) findViewById(R.id.TvAgree);
		mSpPsotCom = (Spinner) findViewById(R.id.SpPsotCom);
		mEtPsotCom= (EditText) findViewById(R.id.EtPsotCom);
		mEtPsotNumber= (EditText) findViewById(R.id.EtPsotNumber);
		mEtPrice= (EditText) findViewById(R.id.EtPrice);
		mEtPost= (EditText) findViewById(R.id.EtPost);
		mRbEvaluate = (RatingBar)findViewById(R.id.RbEvaluate);

		Util.setPricePoint(mEtPrice);
		Util.setPricePoint(mEtPost);

		// Expands or collapses the extra detail section and swaps the arrow icon; two taps restore
		// the starting state.
		mLlayName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isOpen){
					mALlayOpen.setVisibility(View.VISIBLE);
					mIvOpen.setImageResource(R.mipmap.icon_slide_upward);
					isOpen=true;
				}else {
					mALlayOpen.setVisibility(View.GONE);
					mIvOpen.setImageResource(R.mipmap.icon_slide_downward);
					isOpen=false;
				}

			}
		});

		mTvDeleteOrder.setOnClickListener(this);
		mTvSureBuy.setOnClickListener(this);
		mTvCancelIM.setOnClickListener(this);
		mTvSend.setOnClickListener(this);
		mTvSendGood.setOnClickListener(this);
		mTvCancelOrder.setOnClickListener(this);
		mTvIMB.setOnClickListener(this);
		mTvNotCancelA.setOnClickListener(this);
		mTvNotCancelB.setOnClickListener(this);
		mTvNotCancelC.setOnClickListener(this);
		mTvNotAgree.setOnClickListener(this);
		mTvAgree.setOnClickListener(this);
		mTvIMService.setOnClickListener(this);
		mRlayCar.setOnClickListener(this);
		mTvMore.setOnClickListener(this);
		mTvChangeMoney.setOnClickListener(this);
		mTvRemindedSureget.setOnClickListener(this);

		// Opens the scanner with request code 2. The scanned number comes back through
		// onActivityResult, which branches on the result code, not the request code.
		mIvScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MyTaskOrderInforupActivity.this,ScanActivity.class);
				startActivityForResult(intent, 2);
			}
		});

		// On a finger down inside the scroll view, if some view holds focus, this closes the more
		// popup and hides the soft keyboard.
		mSv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if(MyTaskOrderInforupActivity.this.getCurrentFocus()!=null&&MyTaskOrderInforupActivity.this.getCurrentFocus().getWindowToken()!=null){
							if(popupWindow!=null&&popupWindow.isShowing()) {
								popupWindow.dismiss();
							}
							manager.hideSoftInputFromWindow(MyTaskOrderInforupActivity.this.getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
						break;
				}
				// Returning false leaves the event to the scroll view, so scrolling still works
				// after the keyboard is hidden.
				return false;
			}
		});

		// The spinner is fully transparent but still takes taps and shows its list, while the
		// company text appears in the field beside it.
		mSpPsotCom.setAlpha(0.0f);

		// Position 0 clears the company field. Any other position copies the name from spingarr
		// and the code from spingarrcode at the same index, so both arrays must stay in the same
		// order.
		mSpPsotCom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(position == 0){
					mEtPsotCom.setText("");
				}else{
					// setText fires the text watcher, which clears the tag, so the code has to be
					// set after the text or it would be wiped at once.
					mEtPsotCom.setText(getResources().getStringArray( R.array.spingarr)[position]);
					mEtPsotCom.setTag(getResources().getStringArray( R.array.spingarrcode)[position]);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mEtPsotCom.setText("");
			}
		});

		/*快递公司名称被修改后清空快递公司编码*/
		mEtPsotCom.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Any change to the company text clears the stored code. A hand-typed company is
			// therefore sent to Deliver with an empty shipperCode, and callers that set both
			// values must set the text first.
			@Override
			public void afterTextChanged(Editable s) {
				mEtPsotCom.setTag("");
			}
		});
	}


	/**
	 * Branches on the result code alone. Result 2 carries a scanned tracking number, which fills
	 * the number field and is sent for carrier recognition. Result 3 re-fetches the detail.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 2) {
			mEtPsotNumber.setText(data.getStringExtra("number"));
			expressSubscribe(data.getStringExtra("number"));
		}else if(resultCode==3){
			getData();
		}
	}

	/**
	 * Asks Express.LogisticCodeDistinguish which carrier issued the number. On code 0 it fills the
	 * company field with ShipperName and then the tag with ShipperCode, in that order because of
	 * the text watcher. Other codes show the server message, and failures are ignored.
	 */
	private void expressSubscribe(String number) {
		ApiParam param = ApiParam.create();
		param.addParam("service", "Express.LogisticCodeDistinguish");
		param.addParam("logisticCode", number);
		Api.post("", param, new ApiCallback(this, true) {
			@Override
			public void handleFailure(Exception e, String msg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					try {
						// A missing info key throws JSONException, leaving the company field
						// unchanged.
						mEtPsotCom.setText(result.getdata().getJSONObject("info").getString("ShipperName"));
						mEtPsotCom.setTag(result.getdata().getJSONObject("info").getString("ShipperCode"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastKit.showShort(MyTaskOrderInforupActivity.this, result.getMsg());
				}

			}
		}, this);
	}


	/**
	 * Fetches the full order detail and redraws the screen from it. Each action method calls it
	 * again after a successful request, as do the refresh receiver, result code 3 and onResume.
	 */
	private void getData() {
		// Shows the progress bar before the request; the callback hides it again on failure and
		// after it has handled a success response.
		handler.sendEmptyMessage(291);
		ApiParam param = ApiParam.create();
		String userId="";
		param.addParam("service", "Req_Order.GetDetailById");
		try {
			// If the stored user JSON lacks user_id, the request still goes out with an empty
			// userId.
			userId= SharedPreferencesKit.getJsonObject(MyTaskOrderInforupActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.addParam("userId",userId);
		param.addParam("reqOrderId",reqOrderId);
		Api.post("", param, new ApiCallback(this, true) {
			@Override
			public void handleFailure(Exception e, String msg) {
				handler.sendEmptyMessage(292);
			}

			@Override
			public void handleSuccess(ApiResult result) {
				// The empty view is hidden first and shown again only for response code 3 or the
				// RE_CREATED status.
				mempty.setVisibility(View.GONE);
				if (result.getCode() == 0) {
					// A refresh closes the more popup because its actions may no longer fit the
					// new status.
					if(popupWindow!=null){
						popupWindow.dismiss();
					}
					try {
						requirement_id=result.getdata().getJSONObject("info").getString("requirement_id");
						mTvPersonName.setText(result.getdata().getJSONObject("info").getString("receiver"));
						mTvPersonPhone.setText(result.getdata().getJSONObject("info").getString("receiver_mobile"));
						// Province, city, district and street are joined with no separator between
						// them.
						mTvPersonAdress.setText(result.getdata().getJSONObject("info").getString("province")
										+ result.getdata().getJSONObject("info").getString("city")
										+ result.getdata().getJSONObject("info").getString("district")
										+ result.getdata().getJSONObject("info").getString("shipping_address"));
						mTvOrderNumber.setText(result.getdata().getJSONObject("info").getString("requirement_order_no"));
						// The quantity is shown with an x prefix, so 2 becomes x2.
						mTvCount.setText("x" + result.getdata().getJSONObject("info").getString("quantity"));
						// If either deletion flag is 1, the talk counts as deleted.
						if(result.getdata().getJSONObject("info").getString("is_user_delete_talk").equals("1")||result.getdata().getJSONObject("info").getString("is_buyer_delete_talk").equals("1")){
							isDeleteIM=true;
						}else{
							isDeleteIM=false;
						}
						// Shows the update time first. setExpressInfo later overwrites this view
						// with the latest trace time when express data exists.
						mTvTime.setText(CommonUtils.getDateToString(result.getdata().getJSONObject("info").getString("update_time")));
						trackingNumber=result.getdata().getJSONObject("info").getString("tracking_number");
						expressCompany=result.getdata().getJSONObject("info").getString("express_company");
						JSONArray jsonArray=result.getdata().getJSONObject("info").getJSONObject("requirement").getJSONArray("picture_url_list");
						// The first three pictures fill the thumbnails. Each thumbnail not filled is
						// hidden. The click listeners below open the viewer at indexes 0, 1 and 2.
						if(jsonArray.length()==0){
							mIvGoodPhoto1.setVisibility(View.GONE);
							mIvGoodPhoto2.setVisibility(View.GONE);
							mIvGoodPhoto3.setVisibility(View.GONE);
						}else if(jsonArray.length()==1){
							ImageLoader.getInstance().displayImage(jsonArray.get(0).toString(), mIvGoodPhoto1);
							mIvGoodPhoto2.setVisibility(View.GONE);
							mIvGoodPhoto3.setVisibility(View.GONE);
						}else if(jsonArray.length()==2){
							ImageLoader.getInstance().displayImage(jsonArray.get(0).toString(), mIvGoodPhoto1);
							ImageLoader.getInstance().displayImage(jsonArray.get(1).toString(), mIvGoodPhoto2);
							mIvGoodPhoto3.setVisibility(View.GONE);
						}else if(jsonArray.length()>=3){
							ImageLoader.getInstance().displayImage(jsonArray.get(0).toString(), mIvGoodPhoto1);
							ImageLoader.getInstance().displayImage(jsonArray.get(1).toString(), mIvGoodPhoto2);
							ImageLoader.getInstance().displayImage(jsonArray.get(2).toString(), mIvGoodPhoto3);
						}
						// The full list of picture urls, including any beyond the three
						// thumbnails, is handed to the large image viewer.
						final ArrayList<String> list = new ArrayList<>();
						for(int i=0;i<jsonArray.length();i++) {
							list.add(jsonArray.get(i).toString());
						}
						// Listeners are attached even to hidden thumbnails. Each captures the list
						// from this fetch and opens the viewer at the thumbnail's index.
						mIvGoodPhoto1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								CommonUtils.showBigImageView(MyTaskOrderInforupActivity.this, list, 0);
							}
						});
						mIvGoodPhoto2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								CommonUtils.showBigImageView(MyTaskOrderInforupActivity.this, list, 1);
							}
						});
						mIvGoodPhoto3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								CommonUtils.showBigImageView(MyTaskOrderInforupActivity.this, list, 2);
							}
						});
						groupId = result.getdata().getJSONObject("info").getString("tribe_id");
						title = result.getdata().getJSONObject("info").getJSONObject("requirement").getString("product_name");
						mTvProductName.setText(result.getdata().getJSONObject("info").getJSONObject("requirement").getString("product_name"));
						mTvBuyLocation.setText(result.getdata().getJSONObject("info").getJSONObject("requirement").getString("region"));
						// Every status fills the price rows and then hides all of them except the
						// commission row. The branches from the remaining-payment status onward
						// reveal them again. Resetting them here keeps rows from an earlier fetch
						// from staying visible.
						mTvRunMoney.setText("¥" + result.getdata().getJSONObject("info").getString("should_pay_commission"));
						mLlayRunMoney.setVisibility(View.VISIBLE);
						mTvAllPrice.setText("¥" + result.getdata().getJSONObject("info").getString("real_price"));
						mLlayPreferential.setVisibility(View.GONE);
						mTvGoodPostage.setText("¥" + result.getdata().getJSONObject("info").getString("postage"));
						mLayPostage.setVisibility(View.GONE);
						mTvAll.setText("¥" + result.getdata().getJSONObject("info").getString("total_price"));
						mLayOrderPrice.setVisibility(View.GONE);
						mTvGoodWiatPay.setText("¥" + result.getdata().getJSONObject("info").getString("should_pay_remain_money"));
						mLlayWiatPay.setVisibility(View.GONE);
						// A JSON null is read as the text null. A null estimate therefore hides
						// the estimate row and puts -- in it.
						if(result.getdata().getJSONObject("info").getString("estimate_total_price").equals("null")){
							mTvProbubly.setText("--");
							mLlayProbubly.setVisibility(View.GONE);
						}else{
							mTvProbubly.setText("¥" + result.getdata().getJSONObject("info").getString("estimate_total_price"));
							mLlayProbubly.setVisibility(View.VISIBLE);
						}

						// The default amount for ChangeMoneyActivity is the commission; the
						// remaining-payment branch replaces it.
						wiatPay=result.getdata().getJSONObject("info").getString("should_pay_commission");

						// Each status branch starts from goneAll, which hides the status panels
						// and action buttons. The branch then shows its panel, progress image,
						// icon and buttons, with a red background on the main action and grey on
						// the secondary ones. A status not in this chain leaves the panel and
						// buttons as the previous fetch left them.
						if (result.getdata().getJSONObject("info").getString("status").equals("RE_CREATED")) {
							mempty.setVisibility(View.VISIBLE);

							/*聊天中（待付佣金）*/
						}else if (result.getdata().getJSONObject("info").getString("status").equals("TALKING")){
							// While talking, the user can cancel the talk, change the commission
							// or confirm the purchase. The chat is reached through the more popup,
							// because the chat button stays hidden here.
							mALlayWait.setVisibility(View.VISIBLE);
							mIvState.setImageResource(R.mipmap.progressbar_one);
							mIvStateIcon.setImageResource(R.mipmap.icon_chat);
							goneAll();
							mTvString.setVisibility(View.VISIBLE);
							mTvString.setText("赶紧跟买家确认购买吧！");
							mARlayNotaceTop.setVisibility(View.VISIBLE);
							mTvMore.setVisibility(View.VISIBLE);
							mTvCancelIM.setVisibility(View.VISIBLE);
							mTvCancelIM.setBackgroundResource(R.drawable.price_back_glay);
							mTvCancelIM.setTextColor(getResources().getColor(R.color.color33));
							mTvChangeMoney.setVisibility(View.VISIBLE);
							mTvChangeMoney.setBackgroundResource(R.drawable.price_back_glay);
							mTvChangeMoney.setTextColor(getResources().getColor(R.color.color33));
							mTvSureBuy.setVisibility(View.VISIBLE);
							mTvSureBuy.setBackgroundResource(R.drawable.price_back_red);
							mTvSureBuy.setTextColor(getResources().getColor(R.color.colorwrite));

							/*对话已取消（待付佣金）*/
						}else if (result.getdata().getJSONObject("info").getString("status").equals("TALK_CANCELED")){
							// After the talk is cancelled, only deletion remains, and the notice
							// bar is hidden.
							mALlayWait.setVisibility(View.VISIBLE);
							mIvState.setImageResource(R.mipmap.progress_cancel);
							mIvStateIcon.setImageResource(R.mipmap.icon_dialogue);
							goneAll();
							mTvString.setVisibility(View.VISIBLE);
							mTvString.setText("对话已取消，再去抢单大厅逛逛吧！");
							mARlayNotaceTop.setVisibility(View.GONE);
							mTvDeleteOrder.setVisibility(View.VISIBLE);
							mTvDeleteOrder.setBackgroundResource(R.drawable.price_back_red);
							mTvDeleteOrder.setTextColor(getResources().getColor(R.color.colorwrite));

							/*订单已取消（待付佣金）*/
						}else if (result.getdata().getJSONObject("info").getString("status").equals("CANCELED")){
							// The cancelled order shows the cancellation notice and offers only
							// deletion.
							mALlayWait.setVisibility(View.VISIBLE);
							mIvState.setImageResource(R.mipmap.progress_cancleorder);
							mIvStateIcon.setImageResource(R.mipmap.icon_ordercancelled);
							goneAll();
							mTvString.setVisibility(View.VISIBLE);
							mTvString.setText("订单已取消，再去抢单大厅逛逛吧！");
							mARlayNotaceTop.setVisibility(View.VISIBLE);
							mTvNotaceTop.setText(R.string.cancelorderbotice);
							mTvDeleteOrder.setVisibility(View.VISIBLE);
							mTvDeleteOrder.setBackgroundResource(R.drawable.price_back_red);
							mTvDeleteOrder.setTextColor(getResources().getColor(R.color.colorwrite));

							/*待支付佣金*/
						}else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_PAY_COMMISSION")){
							// While the buyer has still to confirm, the user can cancel the talk
							// or enter the chat.
							mALlayWait.setVisibility(View.VISIBLE);
							mIvState.setImageResource(R.mipmap.progressbar_one);
							mIvStateIcon.setImageResource(R.mipmap.icon_commission);
							goneAll();
							mTvString.setVisibility(View.VISIBLE);
							mTvString.setText("正等待买家确认购买~");
							mARlayNotaceTop.setVisibility(View.VISIBLE);
							mTvCancelIM.setVisibility(View.VISIBLE);
							mTvCancelIM.setBackgroundResource(R.drawable.price_back_glay);
							mTvCancelIM.setTextColor(getResources().getColor(R.color.color33));
							mTvIMB.setVisibility(View.VISIBLE);
							mTvIMB.setBackgroundResource(R.drawable.price_back_red);
							mTvIMB.setTextColor(getResources().getColor(R.color.colorwrite));


							/*待采购*/
						}else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_PURCHASE")){
							// Shows the panel for reporting the real price and postage, with chat,
							// cancel-order and send buttons; TvSend submits the two amounts.
							mALlayWait.setVisibility(View.VISIBLE);
							mIvState.setImageResource(R.mipmap.progressbar_two);
							mIvStateIcon.setImageResource(R.mipmap.icon_shopping);
							goneAll();
							mALlaySendOtherPrice.setVisibility(View.VISIBLE);
							mARlayNotaceTop.setVisibility(View.VISIBLE);
							mTvNotaceTop.setText(R.string.buyering);
							mTvIMB.setVisibility(View.VISIBLE);
							mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
							mTvIMB.setTextColor(getResources().getColor(R.color.color33));
							mTvCancelOrder.setVisibility(View.VISIBLE);
							mTvCancelOrder.setBackgroundResource(R.drawable.price_back_glay);
							mTvCancelOrder.setTextColor(getResources().getColor(R.color.color33));
							mTvSend.setVisibility(View.VISIBLE);
							mTvSend.setBackgroundResource(R.drawable.price_back_red);
							mTvSend.setTextColor(getResources().getColor(R.color.colorwrite));

							/*待支付余款*/
						}else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_PAY_REMAIN_MONEY")){
							// The price rows are revealed before goneAll. goneAll does not touch
							// them, so they stay visible.
							mLlayPreferential.setVisibility(View.VISIBLE);
							mLayPostage.setVisibility(View.VISIBLE);
							mLayOrderPrice.setVisibility(View.VISIBLE);
							mLlayWiatPay.setVisibility(View.VISIBLE);
							// While the order waits for the remaining money, the amount passed to
							// ChangeMoneyActivity becomes should_pay_remain_money.
							wiatPay=result.getdata().getJSONObject("info").getString("should_pay_remain_money");
							mALlayWait.setVisibility(View.VISIBLE);
							mIvState.setImageResource(R.mipmap.progressbar_three);
							mIvStateIcon.setImageResource(R.mipmap.icon_obligation);
							goneAll();
							mTvString.setVisibility(View.VISIBLE);
							mTvString.setText("等待买家付余款");
							// The breakdown shows the real price, the postage and the remaining
							// money that the buyer still owes.
							mLlayGetGoodPrice.setVisibility(View.VISIBLE);
							mTvGetPostage.setText("¥" + result.getdata().getJSONObject("info").getString("postage"));
							mLlayGetPostage.setVisibility(View.VISIBLE);
							mTvGetGoodPrice.setText("¥" + result.getdata().getJSONObject("info").getString("real_price"));
							mLlayGetAllprice.setVisibility(View.VISIBLE);
							mTvGetAllPrice.setText("¥" + result.getdata().getJSONObject("info").getString("should_pay_remain_money"));
							mTvIMB.setVisibility(View.VISIBLE);
							mTvIMB.setBackgroundResource(R.drawable.price_back_red);
							mTvIMB.setTextColor(getResources().getColor(R.color.colorwrite));


							/*待发货*/
						}else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_DELIVER")){
							// Shows the shipping panel with the company and tracking inputs, plus
							// the chat and ship buttons.
							mLlayPreferential.setVisibility(View.VISIBLE);
							mLayPostage.setVisibility(View.VISIBLE);
							mLayOrderPrice.setVisibility(View.VISIBLE);
							mLlayWiatPay.setVisibility(View.VISIBLE);
							mALlayWait.setVisibility(View.VISIBLE);
							mIvState.setImageResource(R.mipmap.progressbar_fore);
							mIvStateIcon.setImageResource(R.mipmap.icon_delivery);
							goneAll();
							mALlaySendGood.setVisibility(View.VISIBLE);
							mTvIMB.setVisibility(View.VISIBLE);
							mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
							mTvIMB.setTextColor(getResources().getColor(R.color.color33));
							mTvSendGood.setVisibility(View.VISIBLE);
							mTvSendGood.setBackgroundResource(R.drawable.price_back_red);
							mTvSendGood.setTextColor(getResources().getColor(R.color.colorwrite));


							/*待收货*/
						}else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_RECEIVE")){
							mLlayPreferential.setVisibility(View.VISIBLE);
							mLayPostage.setVisibility(View.VISIBLE);
							mLayOrderPrice.setVisibility(View.VISIBLE);
							mLlayWiatPay.setVisibility(View.VISIBLE);
							mALlayWait.setVisibility(View.VISIBLE);
							mIvState.setImageResource(R.mipmap.progressbar_five);
							mIvStateIcon.setImageResource(R.mipmap.icon_recipient);
							goneAll();
							// The text is set before it is made visible; goneAll only changes
							// visibility, so the order of these steps does not lose the text.
							mTvString.setText("包裹正在飞向买家\n确认收货后银子会钻进你的“钱包”哦~");
							mTvString.setVisibility(View.VISIBLE);
							mTvRemindedSureget.setVisibility(View.VISIBLE);
							mTvRemindedSureget.setBackgroundResource(R.drawable.price_back_glay);
							mTvRemindedSureget.setTextColor(getResources().getColor(R.color.color33));
							mTvIMB.setVisibility(View.VISIBLE);
							mTvIMB.setBackgroundResource(R.drawable.price_back_red);
							mTvIMB.setTextColor(getResources().getColor(R.color.colorwrite));
							// express_info is the literal false when there is no tracking data.
							// Otherwise it is an object whose traces string setExpressInfo parses;
							// without it, setPressInfo shows the not-found text.
							if(!result.getdata().getJSONObject("info").getString("express_info").equals("false")){
								trackingNumber=result.getdata().getJSONObject("info").getString("tracking_number");
								shipperCode = result.getdata().getJSONObject("info").getJSONObject("express_info").getString("shipper_code");
								setExpressInfo(result.getdata().getJSONObject("info").getJSONObject("express_info").getString("traces"));
							}else{
								setPressInfo();
							}


							/*完结*/
						}else if (result.getdata().getJSONObject("info").getString("status").equals("DONE")){
							mLlayPreferential.setVisibility(View.VISIBLE);
							mLayPostage.setVisibility(View.VISIBLE);
							mLayOrderPrice.setVisibility(View.VISIBLE);
							mLlayWiatPay.setVisibility(View.VISIBLE);
							mALlayWait.setVisibility(View.VISIBLE);
							mIvState.setImageResource(R.mipmap.progressbar_six);
							mIvStateIcon.setImageResource(R.mipmap.icon_complete);
							goneAll();
							mTvString.setVisibility(View.VISIBLE);
							mTvString.setText("交易完成啦！");
							if(!result.getdata().getJSONObject("info").getString("express_info").equals("false")){
								trackingNumber=result.getdata().getJSONObject("info").getString("tracking_number");
								shipperCode = result.getdata().getJSONObject("info").getJSONObject("express_info").getString("shipper_code");
								setExpressInfo(result.getdata().getJSONObject("info").getJSONObject("express_info").getString("traces"));
							}else{
								setPressInfo();
							}
							// The rating bar appears only for a score that is not null.
							// Float.valueOf parses the score text, for example 4.5 gives four and
							// a half stars.
							if(!result.getdata().getJSONObject("info").getString("evaluation_score").equals("null")){
								mRbEvaluate.setVisibility(View.VISIBLE);
								mRbEvaluate.setStar(Float.valueOf(result.getdata().getJSONObject("info").getString("evaluation_score")));
							}
							mTvIMB.setVisibility(View.VISIBLE);
							mTvIMB.setBackgroundResource(R.drawable.price_back_red);
							mTvIMB.setTextColor(getResources().getColor(R.color.colorwrite));


							/*申请取消订单*/
						}else if (result.getdata().getJSONObject("info").getString("status").equals("APPLYING_FOR_CANCEL")){
							// The progress image reflects the state the order was in when the
							// cancellation was requested; for WAIT_PAY_REMAIN_MONEY the price rows
							// are revealed too. Any other state keeps whatever image was set
							// before.
							mALlayWait.setVisibility(View.VISIBLE);
							mIvStateIcon.setImageResource(R.mipmap.icon_ordercancelle);
							JSONObject object=result.getdata().getJSONObject("info").getJSONObject("cancel_request");
							if(object.getString("current_normal_order_status").equals("WAIT_PURCHASE")){
								mIvState.setImageResource(R.mipmap.progressbar_two);
							}else if(object.getString("current_normal_order_status").equals("WAIT_PAY_REMAIN_MONEY")){
								mIvState.setImageResource(R.mipmap.progressbar_three);
								mLlayPreferential.setVisibility(View.VISIBLE);
								mLayPostage.setVisibility(View.VISIBLE);
								mLayOrderPrice.setVisibility(View.VISIBLE);
								mLlayWiatPay.setVisibility(View.VISIBLE);
							}
							// The buttons depend on who requested the cancellation. While waiting
							// for the other side, the requester can withdraw with TvNotCancelA.
							// Once the other side refuses, the requester can keep the order with
							// TvNotCancelB or ask customer service. The other side can agree or
							// refuse, and after refusing can still agree. Any other
							// cancel_request_status skips goneAll.
							if(object.getString("starter_user_id").equals(SharedPreferencesKit.getJsonObject(MyTaskOrderInforupActivity.this, "userinfor").getString("user_id"))) {
								if (object.getString("cancel_request_status").equals("WAIT_OTHER_CONFIRM")) {
									mTvString.setText("等待对方确认");
									goneAll();
									mARlayNotaceTop.setVisibility(View.VISIBLE);
									mTvNotaceTop.setText(R.string.cancelorderbotice);
									mTvString.setVisibility(View.VISIBLE);
									mTvIMB.setVisibility(View.VISIBLE);
									mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
									mTvIMB.setTextColor(getResources().getColor(R.color.color33));
									mTvNotCancelA.setVisibility(View.VISIBLE);
									mTvNotCancelA.setBackgroundResource(R.drawable.price_back_red);
									mTvNotCancelA.setTextColor(getResources().getColor(R.color.colorwrite));
								} else if (object.getString("cancel_request_status").equals("WAIT_STARTER_CONFIRM")) {
									mTvString.setText("对方不同意取消，再谈一谈吧");
									goneAll();
									mARlayNotaceTop.setVisibility(View.VISIBLE);
									mTvNotaceTop.setText(R.string.cancelorderbotice);
									mTvString.setVisibility(View.VISIBLE);
									mTvIMB.setVisibility(View.VISIBLE);
									mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
									mTvIMB.setTextColor(getResources().getColor(R.color.color33));
									mTvIMService.setVisibility(View.VISIBLE);
									mTvIMService.setBackgroundResource(R.drawable.price_back_glay);
									mTvIMService.setTextColor(getResources().getColor(R.color.color33));
									mTvNotCancelB.setVisibility(View.VISIBLE);
									mTvNotCancelB.setBackgroundResource(R.drawable.price_back_red);
									mTvNotCancelB.setTextColor(getResources().getColor(R.color.colorwrite));
								}
							}else{
								if (object.getString("cancel_request_status").equals("WAIT_OTHER_CONFIRM")) {
									mTvString.setText("对方申请取消订单");
									goneAll();
									mARlayNotaceTop.setVisibility(View.VISIBLE);
									mTvNotaceTop.setText(R.string.cancelorderbotice);
									mTvString.setVisibility(View.VISIBLE);
									mTvIMB.setVisibility(View.VISIBLE);
									mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
									mTvIMB.setTextColor(getResources().getColor(R.color.color33));
									mTvNotAgree.setVisibility(View.VISIBLE);
									mTvNotAgree.setBackgroundResource(R.drawable.price_back_glay);
									mTvNotAgree.setTextColor(getResources().getColor(R.color.color33));
									mTvAgree.setVisibility(View.VISIBLE);
									mTvAgree.setBackgroundResource(R.drawable.price_back_red);
									mTvAgree.setTextColor(getResources().getColor(R.color.colorwrite));
								} else if (object.getString("cancel_request_status").equals("WAIT_STARTER_CONFIRM")) {
									mTvString.setText("您不同意取消，请等待对方选择~");
									goneAll();
									mARlayNotaceTop.setVisibility(View.VISIBLE);
									mTvNotaceTop.setText(R.string.cancelorderbotice);
									mTvString.setVisibility(View.VISIBLE);
									mTvIMB.setVisibility(View.VISIBLE);
									mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
									mTvIMB.setTextColor(getResources().getColor(R.color.color33));
									mTvAgree.setVisibility(View.VISIBLE);
									mTvAgree.setBackgroundResource(R.drawable.price_back_red);
									mTvAgree.setTextColor(getResources().getColor(R.color.colorwrite));
								}
							}

						}else if(result.getdata().getJSONObject("info").getString("status").equals("WAIT_CUSTOMER_SERVICE")){
							// The user who asked for customer service can withdraw that request
							// with TvNotCancelC. The other side gets the agree button, which
							// answers the cancellation request.
							mALlayWait.setVisibility(View.VISIBLE);
							mIvState.setImageResource(R.mipmap.progressbar_two);
							mIvStateIcon.setImageResource(R.mipmap.icon_customer_servicee);
							goneAll();
							mARlayNotaceTop.setVisibility(View.VISIBLE);
							mTvNotaceTop.setText(R.string.cancelorderbotice);
							mTvString.setText("等待客服介入中");
							mTvString.setVisibility(View.VISIBLE);
							if(result.getdata().getJSONObject("info").getJSONObject("customer_service").getString("starter_user_id").equals(SharedPreferencesKit.getJsonObject(MyTaskOrderInforupActivity.this, "userinfor").getString("user_id"))){
								mTvIMB.setVisibility(View.VISIBLE);
								mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
								mTvIMB.setTextColor(getResources().getColor(R.color.color33));
								mTvNotCancelC.setVisibility(View.VISIBLE);
								mTvNotCancelC.setBackgroundResource(R.drawable.price_back_red);
								mTvNotCancelC.setTextColor(getResources().getColor(R.color.colorwrite));
							}else{
								mTvIMB.setVisibility(View.VISIBLE);
								mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
								mTvIMB.setTextColor(getResources().getColor(R.color.color33));
								mTvAgree.setVisibility(View.VISIBLE);
								mTvAgree.setBackgroundResource(R.drawable.price_back_red);
								mTvAgree.setTextColor(getResources().getColor(R.color.colorwrite));
							}
						}
						// Runs after the branch so that the dividers match the final row
						// visibility. A JSONException earlier in the block skips it.
						changeViewLine();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (result.getCode() == 3) {
					mempty.setVisibility(View.VISIBLE);
				} else {
					ToastKit.showShort(MyTaskOrderInforupActivity.this, result.getMsg());
				}
				handler.sendEmptyMessage(292);
			}
		}, this);
	}

	/**
	 * Hides each divider when all three rows in its group are gone. In TALKING with a null
	 * estimate, the remaining-money, estimate and order-price rows are all gone, so the second
	 * divider is hidden. The first divider stays because the commission row is visible.
	 */
	private void changeViewLine() {
		if(mLlayRunMoney.getVisibility()==View.GONE&&mLlayPreferential.getVisibility()==View.GONE&&mLayPostage.getVisibility()==View.GONE){
			mViewLine1.setVisibility(View.GONE);
		}else{
			mViewLine1.setVisibility(View.VISIBLE);
		}
		if(mLlayWiatPay.getVisibility()==View.GONE&&mLlayProbubly.getVisibility()==View.GONE&&mLayOrderPrice.getVisibility()==View.GONE){
			mViewLine2.setVisibility(View.GONE);
		}else{
			mViewLine2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the no-tracking text from whichever of company and number are present. An empty
	 * company with number 123 gives the text followed by (123), both present give
	 * (company,number), and both empty give the plain text. It shows the logistics row but clears
	 * hasexpress, so tapping the row does nothing.
	 */
	private void setPressInfo() {
		if(TextUtils.isEmpty(expressCompany)&&!TextUtils.isEmpty(trackingNumber)){
			mTvLocation.setText("暂未查询到快递信息\n("+trackingNumber+")");
		}else if(!TextUtils.isEmpty(expressCompany)&&TextUtils.isEmpty(trackingNumber)){
			mTvLocation.setText("暂未查询到快递信息\n("+expressCompany+")");
		}else if(TextUtils.isEmpty(expressCompany)&&TextUtils.isEmpty(trackingNumber)){
			mTvLocation.setText("暂未查询到快递信息");
		}else{
			mTvLocation.setText("暂未查询到快递信息\n("+expressCompany+","+trackingNumber+")");
		}
		mRlayCar.setVisibility(View.VISIBLE);
		hasexpress=false;
	}

	/**
	 * Hides every status-specific panel, action button, notice bar and status text, and the rating
	 * bar. It leaves the price rows, the waiting panel and the logistics row alone, so the status
	 * branches set those themselves.
	 */
	private void goneAll() {
		mLlayGetGoodPrice.setVisibility(View.GONE);
		mLlayGetPostage.setVisibility(View.GONE);
		mLlayGetAllprice.setVisibility(View.GONE);
		mALlaySendOtherPrice.setVisibility(View.GONE);
		mALlaySendGood.setVisibility(View.GONE);
		mTvString.setVisibility(View.GONE);
		mARlayNotaceTop.setVisibility(View.GONE);
		mTvIMB.setVisibility(View.GONE);
		mTvCancelIM.setVisibility(View.GONE);
		mTvSureBuy.setVisibility(View.GONE);
		mTvCancelOrder.setVisibility(View.GONE);
		mTvDeleteOrder.setVisibility(View.GONE);
		mTvNotCancelA.setVisibility(View.GONE);
		mTvNotCancelB.setVisibility(View.GONE);
		mTvNotCancelC.setVisibility(View.GONE);
		mTvSend.setVisibility(View.GONE);
		mTvSendGood.setVisibility(View.GONE);
		mTvNotAgree.setVisibility(View.GONE);
		mTvAgree.setVisibility(View.GONE);
		mTvIMService.setVisibility(View.GONE);
		mRbEvaluate.setVisibility(View.GONE);
		mTvMore.setVisibility(View.GONE);
		mTvChangeMoney.setVisibility(View.GONE);
		mTvRemindedSureget.setVisibility(View.GONE);
	}

	/**
	 * Handles every button bound to this activity, including the chat item inside the more popup.
	 * Most actions show a confirm dialog; its positive button dismisses the dialog and calls the
	 * matching request method, and its negative button only dismisses.
	 */
	@Override
	public void onClick(View v) {
		// A builder is created on every click, but only the dialog cases use it.
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		switch (v.getId()) {
			// Opens the commission change screen with request code 2; onActivityResult re-fetches
			// if that screen returns result code 3.
			case R.id.TvChangeMoney:
				Intent intent1=new Intent(MyTaskOrderInforupActivity.this,ChangeMoneyActivity.class);
				intent1.putExtra("reqOrderId",reqOrderId);
				intent1.putExtra("money",wiatPay);
				startActivityForResult(intent1,2);
				break;
			// A second tap on the same button closes the popup instead of stacking another one.
			case R.id.TvMore:
				if(popupWindow!=null&&popupWindow.isShowing()){
					popupWindow.dismiss();
				}else{
					showPopWindowMore();
				}
				break;
			// This id belongs to the popup layout, so popupWindow is set when it is tapped. A
			// deleted talk is reopened through reconnection, and otherwise the chat opens at once;
			// both paths close the popup.
			case R.id.TvpopIm:
				if(isDeleteIM){
					reconnection();
					popupWindow.dismiss();
					break;
				}
				// The order id and type 1 are stored in the Const globals before the group chat
				// starts, the same as in reconnection and in the chat button.
				Const.REQURE_ORDER_ID = reqOrderId;
				Const.REQURE_ORDER_YYPE = 1;
				RongIM.getInstance().startGroupChat(this, groupId, title);
				popupWindow.dismiss();
				break;
			// Opens the logistics detail only when a trace was parsed; with the fallback text, a
			// tap does nothing.
			case R.id.RlayCar:
				if(hasexpress){
					Intent intent2 = new Intent(this, LogisticsDetailsActivity.class);
					intent2.putExtra("trackingNumber", trackingNumber);
					intent2.putExtra("shipperCode", shipperCode);
					startActivity(intent2);
				}
				break;
			case R.id.TvCancelIM://取消对话
				builder.setMessage("确认取消对话吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener (){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelIM();
					}
				});

				builder.setNegativeButton("取消", new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;

			// CancelOrderActivity is started without a result. The needGetData flag makes onResume
			// refresh on return instead.
			case R.id.TvCancelOrder://取消订单
				Intent intent3 = new Intent(this, CancelOrderActivity.class);
				intent3.putExtra("reqOrderId", reqOrderId);
				intent3.putExtra("type", "1");
				needGetData = true;
				startActivity(intent3);
				break;

			case R.id.TvSureBuy://确认购买
				builder.setMessage("确认购买吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener (){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sureBuy();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;
			case R.id.TvNotAgree://不同意取消
				builder.setMessage("确认不同意吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener (){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						agreeOrDisagree("false");
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;
			case R.id.TvAgree://同意取消
				builder.setMessage("确认同意吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener (){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						agreeOrDisagree("true");
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;
			case R.id.TvNotCancelA://不取消
				builder.setMessage("确认不取消吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener (){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						notCancelA();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;
			case R.id.TvNotCancelB://不取消
				builder.setMessage("确认不取消吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener (){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Keep-order and customer service both call starterConfirmCancelRequest,
						// with isCancel true here and false for the customer service button.
						notCancelB("true");
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;
			case R.id.TvNotCancelC://不取消
				builder.setMessage("确认不取消吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener (){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						notCancelC();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;
			case R.id.TvIMService://申请客服
				builder.setMessage("确认申请客服介入吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener (){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// isCancel false on the same service asks for customer service instead of
						// keeping the order.
						notCancelB("false");
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;
			// Same chat logic as the popup item, without a popup to close.
			case R.id.TvIMB://进入对话室
				if(isDeleteIM){
					reconnection();
					break;
				}
				Const.REQURE_ORDER_ID = reqOrderId;
				Const.REQURE_ORDER_YYPE = 1;
				RongIM.getInstance().startGroupChat(MyTaskOrderInforupActivity.this, groupId, title);
				break;

			case R.id.TvDeleteOrder://删除订单
				builder.setMessage("确认删除吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener (){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteOrder();
					}
				});

				builder.setNegativeButton("取消", new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;

			// No confirmation dialog here: the reminder is sent at once.
			case R.id.TvRemindedSureget://提醒买家确认收货
				remindedget();
				break;

			case R.id.TvSend://上报实际价格和邮费
				// Both fields must be filled in; otherwise a toast names the missing one and
				// nothing is sent. The dialog then repeats the entered price and postage for
				// confirmation.
				if(TextUtils.isEmpty(mEtPrice.getText().toString())){
					ToastKit.showShort(this, "请填写商品实际价格");
					return;
				}
				if(TextUtils.isEmpty(mEtPost.getText().toString())){
					ToastKit.showShort(this, "请填写邮费");
					return;
				}
				builder.setMessage("商品实际总价:¥" + mEtPrice.getText().toString() + "\n邮费:¥" + mEtPost.getText().toString());
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener (){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sendOtherPrice();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;

			case R.id.TvSendGood://发货
				builder.setMessage("确认发货吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener (){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sendGood();
					}
				});

				builder.setNegativeButton("取消", new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;
			default:
				break;
		}		
	}

	/**
	 * Posts RemindConfirmReceipt. It toasts the server message whatever its code, or the failure
	 * message. Both userId and reqOrderId are added inside the try, so if user_id cannot be read,
	 * neither parameter is sent.
	 */
	private void remindedget() {
		ApiParam param = ApiParam.create();
		param.addParam("service", "Req_Order.RemindConfirmReceipt");
		try {
			String userId= SharedPreferencesKit.getJsonObject(MyTaskOrderInforupActivity.this, "userinfor").getString("user_id");
			param.addParam("userId",userId);
			param.addParam("reqOrderId",reqOrderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Api.post("", param, new ApiCallback(this,true) {
			@Override
			public void handleFailure(Exception e, String msg) {
				ToastKit.showShort(MyTaskOrderInforupActivity.this,msg);
			}

			@Override
			public void handleSuccess(ApiResult result) {
				ToastKit.showShort(MyTaskOrderInforupActivity.this,result.getMsg());
			}
		}, this);
	}
	/**
	 * Builds the more popup from popview_button_more and places it above the more button. Outside
	 * touches do not close it; the more button, the scroll view touch listener or a refresh does.
	 */
	private void showPopWindowMore() {
		View contentView = LayoutInflater.from(this).inflate(R.layout.popview_button_more, null);
		popupWindow=new PopupWindow();
		popupWindow.setContentView(contentView);
		popupWindow.setHeight(AbsoluteLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(AbsoluteLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(false);
		// measure(0,0) measures with unspecified bounds, which gives the content's natural size
		// before the popup is shown.
		contentView.measure(0,0);
		int popupHeight =contentView.getMeasuredHeight();
		int popupWidth =contentView.getMeasuredWidth();
		int[] location=new int[2];
		mTvMore.getLocationOnScreen(location);
		// Centres the popup horizontally on TvMore and puts its bottom edge at TvMore's top. With
		// TvMore at x 600 and y 1800, 120 wide, and a popup 200 by 150: x = 600 + 60 - 100 = 560
		// and y = 1800 - 150 = 1650.
		popupWindow.showAtLocation(mTvMore, Gravity.NO_GRAVITY, location[0]+mTvMore.getWidth()/2-popupWidth/2,location[1]-popupHeight);
		TextView mTvpopIm = (TextView) contentView.findViewById(R.id.TvpopIm);
		// The popup item reports to onClick, where the TvpopIm case handles it.
		mTvpopIm.setOnClickListener(this);
	}

	/*
	* 重新连接对话，成功后进入群聊
	* */
	private void reconnection() {
		// Unlike the action methods, this does not refresh the detail, so isDeleteIM stays true
		// until the next fetch and a later tap reconnects again. On code 0 it stores the order in
		// Const and opens the group chat; other codes and failures show a toast.
		ApiParam param = ApiParam.create();
		String userId="";
		param.addParam("service", "Req_Order.ReConnectIM");
		try {
			userId = SharedPreferencesKit.getJsonObject(MyTaskOrderInforupActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.addParam("userId", userId);
		param.addParam("reqOrderId", reqOrderId);
		Api.post("", param, new ApiCallback(this) {
			@Override
			public void handleFailure(Exception e, String msg) {
				ToastKit.showShort(MyTaskOrderInforupActivity.this, msg);
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					Const.REQURE_ORDER_ID = reqOrderId;
					Const.REQURE_ORDER_YYPE = 1;
					RongIM.getInstance().startGroupChat(MyTaskOrderInforupActivity.this, groupId, title);
				} else {
					ToastKit.showShort(MyTaskOrderInforupActivity.this, result.getMsg());
				}
			}
		}, this);

	}

	/**
	 * Withdraws the customer service request that the current user started. On code 0 it
	 * re-fetches and broadcasts freshenOrderMyTask; other codes show the server message, and
	 * failures are silent.
	 */
	private void notCancelC() {
		ApiParam param = ApiParam.create();
		param.addParam("service", "Req_Order.StarterCancelCustomerService");
		try {
			String userId= SharedPreferencesKit.getJsonObject(MyTaskOrderInforupActivity.this, "userinfor").getString("user_id");
			param.addParam("userId",userId);
			param.addParam("reqOrderId",reqOrderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Api.post("", param, new ApiCallback(this,true) {
			@Override
			public void handleFailure(Exception e, String msg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					getData();
					Intent intent = new Intent("freshenOrderMyTask");
					sendBroadcast(intent);
				} else {
					ToastKit.showShort(MyTaskOrderInforupActivity.this, result.getMsg());
				}
			}
		}, this);
	}

	/**
	 * Answers the other side's cancellation request, passing isAgree as the text true or false. On
	 * success it re-fetches and broadcasts freshenOrderMyTask.
	 */
	private void agreeOrDisagree(String isAgree) {
		ApiParam param = ApiParam.create();
		param.addParam("service", "Req_Order.theOtherAnswerCancelRequest");
		try {
			String userId= SharedPreferencesKit.getJsonObject(MyTaskOrderInforupActivity.this, "userinfor").getString("user_id");
			param.addParam("userId",userId);
			param.addParam("reqOrderId",reqOrderId);
			param.addParam("isAgree",isAgree);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Api.post("", param, new ApiCallback(this,true) {
			@Override
			public void handleFailure(Exception e, String msg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					getData();
					Intent intent = new Intent("freshenOrderMyTask");
					sendBroadcast(intent);
				} else {
					ToastKit.showShort(MyTaskOrderInforupActivity.this, result.getMsg());
				}
			}
		}, this);
	}

	/**
	 * Withdraws the cancellation request that the current user started. The success and error
	 * handling match the other cancellation methods.
	 */
	private void notCancelA() {
		ApiParam param = ApiParam.create();
		param.addParam("service", "Req_Order.StarterCancelCancelRequest");
		try {
			String userId= SharedPreferencesKit.getJsonObject(MyTaskOrderInforupActivity.this, "userinfor").getString("user_id");
			param.addParam("userId",userId);
			param.addParam("reqOrderId",reqOrderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Api.post("", param, new ApiCallback(this,true) {
			@Override
			public void handleFailure(Exception e, String msg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					getData();
					Intent intent = new Intent("freshenOrderMyTask");
					sendBroadcast(intent);
				} else {
					ToastKit.showShort(MyTaskOrderInforupActivity.this, result.getMsg());
				}
			}
		}, this);
	}

	/**
	 * Parses the traces JSON and shows the last entry's AcceptStation as the location and its
	 * AcceptTime as the time, then makes the logistics row clickable. An empty array asks for
	 * index -1, which throws JSONException, so it falls back to setPressInfo; so does traces text
	 * that is not a JSON array.
	 */
	private void setExpressInfo(String traces) {
		try {
			JSONArray json=new JSONArray(traces);
			mTvLocation.setText(json.getJSONObject(json.length()-1).getString("AcceptStation"));
			mTvTime.setText(json.getJSONObject(json.length()-1).getString("AcceptTime"));
			mRlayCar.setVisibility(View.VISIBLE);
			hasexpress=true;
		} catch (JSONException e) {
			e.printStackTrace();
			setPressInfo();
		}
	}

	/**
	 * The requester's answer after the other side refused to cancel. isCancel true keeps the order
	 * and false asks for customer service. On success it re-fetches and broadcasts.
	 */
	private void notCancelB(String isCancel) {
		ApiParam param = ApiParam.create();
		param.addParam("service", "Req_Order.starterConfirmCancelRequest");
		try {
			String userId= SharedPreferencesKit.getJsonObject(MyTaskOrderInforupActivity.this, "userinfor").getString("user_id");
			param.addParam("userId",userId);
			param.addParam("reqOrderId",reqOrderId);
			param.addParam("isCancel",isCancel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Api.post("", param, new ApiCallback(this,true) {
			@Override
			public void handleFailure(Exception e, String msg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					getData();
					Intent intent = new Intent("freshenOrderMyTask");
					sendBroadcast(intent);
				} else {
					ToastKit.showShort(MyTaskOrderInforupActivity.this, result.getMsg());
				}
			}
		}, this);
	}

	/**
	 * Posts InformPayCommission after the user confirms the purchase. On code 0 it broadcasts
	 * freshenOrderMyTask and re-fetches; other codes show the server message.
	 */
	private void sureBuy() {
		ApiParam param = ApiParam.create();
		param.addParam("service", "Req_Order.InformPayCommission");
		try {
			String userId= SharedPreferencesKit.getJsonObject(MyTaskOrderInforupActivity.this, "userinfor").getString("user_id");
				param.addParam("userId",userId);
				param.addParam("reqOrderId",reqOrderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Api.post("", param, new ApiCallback(this,true) {
			@Override
			public void handleFailure(Exception e, String msg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					Intent intent = new Intent("freshenOrderMyTask");
					sendBroadcast(intent);
					getData();
				} else {
					ToastKit.showShort(MyTaskOrderInforupActivity.this, result.getMsg());
				}
			}
		}, this);
	}

	/*发货*/
	private void sendGood() {
		// Sends the company text, the carrier code held in the field's tag and the tracking
		// number, with no local checks. The tag holds a code only when the spinner or carrier
		// recognition set it and the text was not edited afterwards.
		ApiParam param = ApiParam.create();
		String userId="";
		param.addParam("service", "Req_Order.Deliver");
		try {
			userId= SharedPreferencesKit.getJsonObject(MyTaskOrderInforupActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.addParam("userId",userId);
		param.addParam("reqOrderId",reqOrderId);
		param.addParam("expressCompany", mEtPsotCom.getText().toString());
		param.addParam("shipperCode", mEtPsotCom.getTag().toString());
		param.addParam("trackingNumber",mEtPsotNumber.getText().toString());
		Api.post("", param, new ApiCallback(this) {
			@Override
			public void handleFailure(Exception e, String msg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					ToastKit.showShort(MyTaskOrderInforupActivity.this,result.getMsg());
					Intent intent = new Intent("freshenOrderMyTask");
					sendBroadcast(intent);
					getData();
				} else {
					ToastKit.showShort(MyTaskOrderInforupActivity.this, result.getMsg());
				}
			}
		}, this);
	}

	/*上报实际价格和邮费*/
	private void sendOtherPrice() {
		// Reports the real price and the postage; an empty postage is sent as 0.00. On code 0 it
		// shows the server message, broadcasts and re-fetches.
		ApiParam param = ApiParam.create();
		String userId="";
		param.addParam("service", "Req_Order.ReportRemainMoney");
		try {
			userId= SharedPreferencesKit.getJsonObject(MyTaskOrderInforupActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.addParam("userId",userId);
		param.addParam("reqOrderId",reqOrderId);
		param.addParam("realPrice", mEtPrice.getText().toString());
		if(TextUtils.isEmpty(mEtPost.getText().toString())){
			param.addParam("postage","0.00");
		}else{
			param.addParam("postage", mEtPost.getText().toString());
		}
		Api.post("", param, new ApiCallback(this) {
			@Override
			public void handleFailure(Exception e, String msg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					ToastKit.showShort(MyTaskOrderInforupActivity.this,result.getMsg());
					Intent intent = new Intent("freshenOrderMyTask");
					sendBroadcast(intent);
					getData();
				} else {
					ToastKit.showShort(MyTaskOrderInforupActivity.this, result.getMsg());
				}
			}
		}, this);
	}

	/**
	 * Deletes the order. On success it drops the order's chat entry, broadcasts freshenOrderMyTask
	 * and messagereget, and then leaves this screen.
	 */
	private void deleteOrder() {
		ApiParam param = ApiParam.create();
		String userId="";
		param.addParam("service", "Req_Order.Delete");
		try {
			userId= SharedPreferencesKit.getJsonObject(MyTaskOrderInforupActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.addParam("userId",userId);
		param.addParam("reqOrderId",reqOrderId);
		Api.post("", param, new ApiCallback(this) {
			@Override
			public void handleFailure(Exception e, String msg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					removeIM();
					Intent intent = new Intent("freshenOrderMyTask");
					sendBroadcast(intent);
					Intent intent1 = new Intent("messagereget");
					sendBroadcast(intent1);
					// A screen opened from the chat with fromIm true goes on to MainActivity
					// instead of finishing; otherwise this screen closes.
					if(getIntent().getBooleanExtra("fromIm",false)){
						Intent intent2 = new Intent(MyTaskOrderInforupActivity.this, MainActivity.class);
						startActivity(intent2);
					}else{
						finish();
					}
				} else {
					ToastKit.showShort(MyTaskOrderInforupActivity.this, result.getMsg());
				}
			}
		}, this);
	}

	/**
	 * Drops the first message entry whose requirement_order_id matches this order from
	 * MainActivity's shared array, broadcasts imFreshen and stops, so later duplicates stay. With
	 * no match nothing is broadcast, and an entry that fails to parse is skipped.
	 */
	private void removeIM() {
		for(int i=0;i<MainActivity.myTaskMessageJSONArray.length();i++){
			try {
				if(MainActivity.myTaskMessageJSONArray.getJSONObject(i).getString("requirement_order_id").equals(reqOrderId)){
					// The shared array is replaced with the result of removing index i, not edited
					// in place.
					MainActivity.myTaskMessageJSONArray=CommonUtils.removeJSONArray(MainActivity.myTaskMessageJSONArray,i);
					Intent intent = new Intent("imFreshen");
					sendBroadcast(intent);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cancels the talk after confirmation. On code 0 it re-fetches and broadcasts; other codes
	 * show the server message, and failures are silent.
	 */
	private void cancelIM() {
		ApiParam param = ApiParam.create();
		param.addParam("service", "Req_Order.CancelTalk");
		try {
			String userId= SharedPreferencesKit.getJsonObject(MyTaskOrderInforupActivity.this, "userinfor").getString("user_id");
			param.addParam("userId",userId);
			param.addParam("reqOrderId",reqOrderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Api.post("", param, new ApiCallback(this,true) {
			@Override
			public void handleFailure(Exception e, String msg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					getData();
					Intent intent = new Intent("freshenOrderMyTask");
					sendBroadcast(intent);
				} else {
					ToastKit.showShort(MyTaskOrderInforupActivity.this, result.getMsg());
				}
			}
		}, this);
	}
	
	@Override
	public void onDestroy() {
		// Unregisters the receiver registered in onCreate. It must come before the activity is
		// destroyed so that the receiver is not left registered.
		unregisterReceiver(mFreshenBroadcast);
		super.onDestroy();
	}
	/*刷新*/
	public class FreshenBroadcast extends BroadcastReceiver {
		/**
		 * Re-fetches the detail when a freshenOrderDetail broadcast names this order's id.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// The requirement_order_id extra is compared with reqOrderId, so broadcasts for other
			// orders leave this screen untouched.
			if(intent.getAction().equals("freshenOrderDetail")&&intent.getStringExtra("requirement_order_id").equals(reqOrderId)){
				getData();
			}
		}
	}
}
