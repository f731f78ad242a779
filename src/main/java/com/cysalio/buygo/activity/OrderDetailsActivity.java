/*
 * Shows one order's details and lets the user act on it. On creation the screen fetches the order
 * by the id in the "goods_order_id" intent extra and the user id in the "userinfor" preference
 * object. It then fills the receiver, goods, price, shipping and discount views, choosing which
 * panels and buttons show from the order's status string. Clicks on the confirm-receipt, delete,
 * pay and customer-service buttons go through onClick. Confirming receipt and deleting call the
 * same service with their own service names and broadcast "freshenOrderMyBuy" on success. Paying
 * hands the order id and the stored amount to PayActivity.
 */
package com.cysalio.buygo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.cysalio.buygo.view.TitleView;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.CSCustomServiceInfo;

import org.json.JSONException;

public class OrderDetailsActivity extends BaseActivity implements View.OnClickListener{
	private TitleView mTitleView;
	private LinearLayout mLlayPreferential,mLlayExpress,mLlayBottom,mLlayPay;
	private ImageView mIvGoodPhoto;
	private TextView mTvOrderDetailsPersonName,mTvOrderDetailsPersonPhone,mTvOrderDetailsPersonAdress,mTvOrderNumber
	,mTvSureGet,mTvOrderState,mTvGoodName,mTvGoodCount,mTvGoodPostage,mTvGoodPreferentialTitle,mTvGoodPreferentialPrice,mTvGoodPayState,mTvGoodPayPrice,mTvExpress,mTvExpressNumber
	,mTvOrderDelete,mTvOrderPay,mTvIM,mTvGoodP;
	/**
	 * Amount due as returned by the server, kept for toPay. Only the WAIT_PAY and CLOSED branches
	 * of the detail response set it. The pay button is made visible only in WAIT_PAY, so it is
	 * filled whenever that button was shown by this screen.
	 */
	private String shouldpaymoney;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, and getData runs after it. The response handler
		// writes into the view fields assigned in init, so those fields must be assigned before a
		// response can arrive.
		setContentView(R.layout.activity_order_details);
		super.onCreate(savedInstanceState);
		getData();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void init() {
		// Binds every view the response handlers touch; a field left unbound here would throw when
		// a handler writes to it.
		mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("详情");
        mLlayPreferential = (LinearLayout) findViewById(R.id.LlayPreferential);
        mLlayExpress = (LinearLayout) findViewById(R.id.LlayExpress);
        mLlayBottom = (LinearLayout) findViewById(R.id.LlayBottom);
        mLlayPay = (LinearLayout) findViewById(R.id.LlayPay);
        mIvGoodPhoto = (ImageView) findViewById(R.id.IvGoodPhoto);
        mTvOrderDetailsPersonName = (TextView) findViewById(R.id.TvOrderDetailsPersonName);
        mTvOrderDetailsPersonPhone = (TextView) findViewById(R.id.TvOrderDetailsPersonPhone);
        mTvOrderDetailsPersonAdress = (TextView) findViewById(R.id.TvOrderDetailsPersonAdress);
        mTvOrderNumber = (TextView) findViewById(R.id.TvOrderNumber);
        mTvOrderState = (TextView) findViewById(R.id.TvOrderState);
        mTvGoodName = (TextView) findViewById(R.id.TvGoodName);
        mTvGoodCount = (TextView) findViewById(R.id.TvGoodCount);
        mTvGoodPostage = (TextView) findViewById(R.id.TvGoodPostage);
        mTvGoodPreferentialTitle = (TextView) findViewById(R.id.TvGoodPreferentialTitle);
        mTvGoodPreferentialPrice = (TextView) findViewById(R.id.TvGoodPreferentialPrice);
        mTvGoodPayState = (TextView) findViewById(R.id.TvGoodPayState);
        mTvGoodPayPrice = (TextView) findViewById(R.id.TvGoodPayPrice);
        mTvExpress = (TextView) findViewById(R.id.TvExpress);
        mTvExpressNumber = (TextView) findViewById(R.id.TvExpressNumber);
        mTvOrderDelete = (TextView) findViewById(R.id.TvOrderDelete);
        mTvOrderPay = (TextView) findViewById(R.id.TvOrderPay);
        mTvIM = (TextView) findViewById(R.id.TvIM);
        mTvSureGet = (TextView) findViewById(R.id.TvSureGet);//确认收货
        mTvGoodP = (TextView) findViewById(R.id.TvGoodP);
        

        // All four action buttons share this activity as listener, and onClick picks the action by
        // view id.
        mTvOrderDelete.setOnClickListener(this);
        mTvOrderPay.setOnClickListener(this);
        mTvIM.setOnClickListener(this);
        mTvSureGet.setOnClickListener(this);
		
	}
	
	//获取订单详情数据
		private void getData() {
			ApiParam param = ApiParam.create();
			// If the stored user info has no user_id, the JSONException is only logged and the
			// request still goes out with this initial value.
			String userId = "";
			param.addParam("service", "Goods_Order.GetDetailById");
			try {
				userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			param.addParam("userId", userId);
			// The same extra identifies the order for detail, confirm-receipt, delete and pay.
			param.addParam("orderId", getIntent().getStringExtra("goods_order_id"));
			Api.post("", param, new ApiCallback(this, true) {

				@Override
				public void handleSuccess(ApiResult result) {
					// A code of 0 counts as success; any other code only shows the server message
					// in a toast and leaves the views unchanged.
					if (result.getCode() == 0) {
						
						// Every field is read inside one try block. The first missing key or wrong
						// type throws, and every setText after it is skipped, including the
						// discount lines at the end.
						try {
							mTvOrderDetailsPersonName.setText(result.getdata().getJSONObject("info").getString("receiver"));
							mTvOrderDetailsPersonPhone.setText(result.getdata().getJSONObject("info").getString("receiver_mobile"));
							mTvOrderDetailsPersonAdress.setText(result.getdata().getJSONObject("info").getString("shipping_address"));
							mTvOrderNumber.setText(result.getdata().getJSONObject("info").getString("order_no"));
							// Only the first banner picture is shown; an empty list throws here
							// and skips the rest of the fields.
							ImageLoader.getInstance().displayImage(result.getdata().getJSONObject("info"). getJSONObject("goods").getJSONArray("banner_picture_list").get(0).toString(), mIvGoodPhoto);
							mTvGoodName.setText(result.getdata().getJSONObject("info").getJSONObject("goods").getString("name"));
							mTvGoodCount.setText(result.getdata().getJSONObject("info").getString("purchase_quantity"));
							mTvGoodP.setText("¥"+result.getdata().getJSONObject("info").getJSONObject("goods").getString("sec_kill_price"));
							mTvGoodPostage.setText("¥"+result.getdata().getJSONObject("info").getJSONObject("goods").getString("postage"));
							// The status decides the panels. WAIT_RECEIVE and DONE show the
							// shipping and bottom panels with the paid amount. WAIT_DELIVER shows
							// the paid amount with those panels hidden. WAIT_PAY and CLOSED show
							// the delete button and the amount due. Any other status leaves panel
							// visibility as the layout defines it.
							if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_RECEIVE")) {
								//待收货
								mLlayExpress.setVisibility(View.VISIBLE);
								// The confirm-receipt button sits in the bottom panel. This branch
								// does not set its own visibility, so it shows as the layout
								// defines it; only DONE hides it.
								mLlayBottom.setVisibility(View.VISIBLE);
								mTvOrderDelete.setVisibility(View.GONE);
								mTvOrderPay.setVisibility(View.GONE);
								mLlayPay.setVisibility(View.GONE);
								mTvOrderState.setText("待收货");
								mTvGoodPayState.setText("总金额");
								mTvGoodPayPrice.setText("¥"+result.getdata().getJSONObject("info").getString("paid_money"));
								mTvExpress.setText(result.getdata().getJSONObject("info").getString("express_company"));
								mTvExpressNumber.setText(result.getdata().getJSONObject("info").getString("tracking_number"));
							}else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_DELIVER")) {
								//待发货
								mLlayExpress.setVisibility(View.GONE);
								mLlayBottom.setVisibility(View.GONE);
								mTvOrderDelete.setVisibility(View.GONE);
								mTvOrderPay.setVisibility(View.GONE);
								mLlayPay.setVisibility(View.GONE);
								mTvOrderState.setText("待发货");
								mTvGoodPayState.setText("总金额");
								mTvGoodPayPrice.setText("¥"+result.getdata().getJSONObject("info").getString("paid_money"));
								mTvExpress.setText(result.getdata().getJSONObject("info").getString("express_company"));
								mTvExpressNumber.setText(result.getdata().getJSONObject("info").getString("tracking_number"));
							
							}else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_PAY")) {
								//待支付
								mTvOrderDelete.setVisibility(View.VISIBLE);
								mTvOrderPay.setVisibility(View.VISIBLE);
								mLlayExpress.setVisibility(View.GONE);
								mLlayBottom.setVisibility(View.GONE);
								mLlayPay.setVisibility(View.VISIBLE);
								mTvOrderState.setText("待支付");
								mTvGoodPayState.setText("待支付");
								// Stored as the raw string so PayActivity receives the value
								// unformatted, while the view gets the "¥" prefix.
								shouldpaymoney = result.getdata().getJSONObject("info").getString("should_pay_money");
								mTvGoodPayPrice.setText("¥"+result.getdata().getJSONObject("info").getString("should_pay_money"));
							}else if (result.getdata().getJSONObject("info").getString("status").equals("DONE")) {
								//已完成
								mLlayExpress.setVisibility(View.VISIBLE);
								mLlayBottom.setVisibility(View.VISIBLE);
								mTvOrderDelete.setVisibility(View.GONE);
								mTvOrderPay.setVisibility(View.GONE);
								mLlayPay.setVisibility(View.GONE);
								mTvOrderState.setText("完成");
								mTvSureGet.setVisibility(View.GONE);
								mTvGoodPayState.setText("总金额");
								mTvGoodPayPrice.setText("¥"+result.getdata().getJSONObject("info").getString("paid_money"));
								mTvExpress.setText(result.getdata().getJSONObject("info").getString("express_company"));
								mTvExpressNumber.setText(result.getdata().getJSONObject("info").getString("tracking_number"));
							}else if (result.getdata().getJSONObject("info").getString("status").equals("CLOSED")) {
								//交易关闭
								mTvOrderDelete.setVisibility(View.VISIBLE);
								mTvOrderPay.setVisibility(View.GONE);
								mLlayExpress.setVisibility(View.GONE);
								mLlayBottom.setVisibility(View.GONE);
								mLlayPay.setVisibility(View.VISIBLE);
								mTvOrderState.setText("交易关闭");
								mTvGoodPayState.setText("待支付");
								// CLOSED shows delete but hides pay, so the amount stored here is
								// not used by toPay from this screen.
								shouldpaymoney = result.getdata().getJSONObject("info").getString("should_pay_money");
								mTvGoodPayPrice.setText("¥"+result.getdata().getJSONObject("info").getString("should_pay_money"));
							}
							// Runs after the status branch for every status, so the discount row
							// is filled regardless of which branch ran.
							mTvGoodPreferentialTitle.setText(result.getdata().getJSONObject("info").getString("discount_title"));
							// A coupon_id of 0 means no coupon, and a fixed zero amount is shown.
							// Any other id reads the discount from the nested coupon category,
							// which must then be present or the JSONException ends this block.
							if(result.getdata().getJSONObject("info").getInt("coupon_id") != 0) {
								mTvGoodPreferentialPrice.setText("¥"+CommonUtils.addTwoZero(result.getdata().getJSONObject("info").getJSONObject("coupon").getJSONObject("category").getString("discount_money")));
							}else {
								mTvGoodPreferentialPrice.setText("¥0.00");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else {
						ToastKit.showShort(OrderDetailsActivity.this, result.getMsg());
					}

				}

				@Override
				public void handleFailure(Exception e, String msg) {
				}
			}, this);
		}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.TvSureGet:
			sureGet();
			break;
		case R.id.TvOrderDelete:
			// Deletion runs only from the positive button; both buttons dismiss the dialog first.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("确认删除吗？");
            builder.setTitle("提示");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deleteOrder();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
			break;
			
		case R.id.TvOrderPay:

			// No server call here; payment is handed off to PayActivity.
			toPay();


			break;
		case R.id.TvIM://客服
			toIM();
			break;
		}
	}
	
	
	//确认收货
	private void sureGet() {
		ApiParam param = ApiParam.create();
		param.addParam("service", "Goods_Order.ConfirmReceipt");
		try {
			// Both userId and orderId are added inside the try. If user_id is missing, the request
			// is sent with neither parameter.
			String userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
			param.addParam("userId", userId);
			param.addParam("orderId", getIntent().getStringExtra("goods_order_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Api.post("", param, new ApiCallback(this, true) {

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					try {
					// The view is switched to the completed layout only if the returned status is
					// DONE; any other status leaves the screen as it was.
					if (result.getdata().getJSONObject("info").getString("status").equals("DONE")) {
						//已完成
						mLlayExpress.setVisibility(View.VISIBLE);
						mLlayBottom.setVisibility(View.VISIBLE);
						mTvOrderDelete.setVisibility(View.GONE);
						mTvOrderPay.setVisibility(View.GONE);
						mLlayPay.setVisibility(View.GONE);
						mTvOrderState.setText("完成");
						mTvSureGet.setVisibility(View.GONE);
						mTvGoodPayState.setText("总金额");
						mTvGoodPayPrice.setText("¥"+result.getdata().getJSONObject("info").getString("paid_money"));
						mTvExpress.setText(result.getdata().getJSONObject("info").getString("express_company"));
						mTvExpressNumber.setText(result.getdata().getJSONObject("info").getString("tracking_number"));
					}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Outside the try, so the broadcast goes out for every code-0 response, even
					// when the status was not DONE or parsing failed.
					Intent intent = new Intent("freshenOrderMyBuy");
	                OrderDetailsActivity.this.sendBroadcast(intent);
				}else {
					ToastKit.showShort(OrderDetailsActivity.this, result.getMsg());
				}

			}

			@Override
			public void handleFailure(Exception e, String msg) {
			}
		}, this);
	}
	
	
	//在线客服
		private void toIM() {

			// The chat is started only when the RongIM instance is available; otherwise the tap
			// does nothing.
			if (RongIM.getInstance() != null) {

				CSCustomServiceInfo csInfo = new CSCustomServiceInfo.Builder().nickName("融云").build();
				RongIM.getInstance().startCustomerServiceChat(this, "YOUR_CUSTOMER_SERVICE_ID", "在线客服", csInfo);
			}
		}
		
		//支付
		private void toPay() {
			Intent intent = new Intent(this, PayActivity.class);
			intent.putExtra("orderId", getIntent().getStringExtra("goods_order_id"));
			intent.putExtra("money", shouldpaymoney);
			// Writes 3 into the shared static Const.PAYFROM before the pay screen starts, so that
			// value is in place when PayActivity opens.
			Const.PAYFROM = 3;
			startActivity(intent);
		}
		
		//删除订单
		private void deleteOrder() {
			ApiParam param = ApiParam.create();
			param.addParam("service", "Goods_Order.Delete");
			try {
				String userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
				param.addParam("userId", userId);
				param.addParam("orderId", getIntent().getStringExtra("goods_order_id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Api.post("", param, new ApiCallback(this, true) {

				@Override
				public void handleSuccess(ApiResult result) {
					if (result.getCode() == 0) {
						// The broadcast is sent before finish, so receivers of "freshenOrderMyBuy"
						// get it as this screen closes.
						Intent intent = new Intent("freshenOrderMyBuy");
		                OrderDetailsActivity.this.sendBroadcast(intent);
						OrderDetailsActivity.this.finish();
					}else {
						ToastKit.showShort(OrderDetailsActivity.this, result.getMsg());
					}

				}

				@Override
				public void handleFailure(Exception e, String msg) {
				}
			}, this);
		}
}
