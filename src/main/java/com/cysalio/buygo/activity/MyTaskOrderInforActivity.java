/*
 * Shows one task order's details: getData posts a Req_Order.GetDetailById request with the saved
 * user id and the reqOrderId intent extra, and the success callback copies fields of the
 * response's info object into the views that init looked up. The callback also stores the chat
 * group id and the product name in two fields, which the chat button's click handler reads later
 * to open a group chat. Money fields that read "0.00" and an empty helper alias show "--". The
 * order status string decides the status text and which of the logistics row, remaining-payment
 * row and chat button are visible.
 */
package com.cysalio.buygo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.RongIM;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @Description 订单信息
 * @PackAge com.cysalio.buygo.activity
 * @Project Buygo
 */

public class MyTaskOrderInforActivity extends BaseActivity {
    /**
     * Title bar whose text init sets to the order-information title.
     */
    private TitleView mTitleView;

    /**
     * Text views written by the success callback; each keeps its layout text if the request fails
     * or parsing throws before reaching it.
     */
    private TextView mTvPersonName, mTvPersonPhone, mTvPersonAdress, mTvOrderNumber, mTvOrderState, mTvGoodName, mTvBuyLocation, mTvWuLiu, mTvWuLiuN, mTvHasPay, mTvAllPrice, mTvAll, mTvCount, mTvGoodPostage, mTvBuyHand, mTvIMB, mTvGoodWiatPay;
    private ImageView mIvGoodPhoto1, mIvGoodPhoto2, mIvGoodPhoto3;
    private LinearLayout mLlayWuLiu, mLlayWiatPay;

    /**
     * Chat group id and name, taken from tribe_id and the requirement's product_name; both stay
     * null until a successful response sets them.
     */
    String groupId;
    String title;
    /**
     * The layout is set before super.onCreate, and getData runs after it. Its callback writes to
     * the view fields assigned in init, so those must be bound by the time the response is
     * handled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mytask_order_info);
        super.onCreate(savedInstanceState);
        getData();
    }

    /**
     * Binds every view the callback fills and wires the chat entry; it loads no data itself.
     */
    @Override
    protected void init() {
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("订单信息");
        mTvPersonName = (TextView) findViewById(R.id.TvPersonName);
        mTvPersonPhone = (TextView) findViewById(R.id.TvPersonPhone);
        mTvPersonAdress = (TextView) findViewById(R.id.TvPersonAdress);
        mTvOrderNumber = (TextView) findViewById(R.id.TvOrderNumber);
        mTvOrderState = (TextView) findViewById(R.id.TvOrderState);
        mTvGoodName = (TextView) findViewById(R.id.TvGoodName);
        mTvBuyLocation = (TextView) findViewById(R.id.TvBuyLocation);
        mTvWuLiu = (TextView) findViewById(R.id.TvWuLiu);
        mTvWuLiuN = (TextView) findViewById(R.id.TvWuLiuN);
        mTvHasPay = (TextView) findViewById(R.id.TvHasPay);
        mTvAllPrice = (TextView) findViewById(R.id.TvAllPrice);
        mTvAll = (TextView) findViewById(R.id.TvAll);
        mTvCount = (TextView) findViewById(R.id.TvCount);
        mTvGoodPostage = (TextView) findViewById(R.id.TvGoodPostage);
        mTvBuyHand = (TextView) findViewById(R.id.TvBuyHand);
        mTvIMB = (TextView) findViewById(R.id.TvIMB);
        mIvGoodPhoto1 = (ImageView) findViewById(R.id.IvGoodPhoto1);
        mIvGoodPhoto2 = (ImageView) findViewById(R.id.IvGoodPhoto2);
        mIvGoodPhoto3 = (ImageView) findViewById(R.id.IvGoodPhoto3);
        mLlayWuLiu = (LinearLayout) findViewById(R.id.LlayWuLiu);
        mLlayWiatPay = (LinearLayout) findViewById(R.id.LlayWiatPay);
        mTvGoodWiatPay = (TextView) findViewById(R.id.TvGoodWiatPay);
        mTvIMB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the group chat with groupId and title as they stand at click time, so
                // before a successful response both are null.
                RongIM.getInstance().startGroupChat(MyTaskOrderInforActivity.this, groupId, title);
            }
        });

    }

    /**
     * 请求数据
     */
    private void getData() {
        // Builds a POST whose service parameter names the order-detail call.
        ApiParam apiParam = ApiParam.create();
        String userID = "";

        apiParam.addParam("service", "Req_Order.GetDetailById");
        // If reading user_id throws a JSONException, the trace is printed and the request goes out
        // with userId still "".
        try {
            userID = SharedPreferencesKit.getJsonObject(MyTaskOrderInforActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiParam.addParam("userId", userID);
        // reqOrderId comes from the launching intent; a missing extra gives null here.
        apiParam.addParam("reqOrderId", getIntent().getStringExtra("reqOrderId"));
        Api.post("", apiParam, new ApiCallback(MyTaskOrderInforActivity.this, true) {
            // Transport failures are ignored: no message is shown and no view changes.
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                // Code 0 means success; any other code only shows the server message as a short
                // toast.
                if (result.getCode() == 0) {
                    // All fields share one try block, so the first missing key or wrong type stops
                    // the rest. For example, if "postage" is absent, the postage, helper, total,
                    // logistics, remaining-payment and status views keep their layout values,
                    // while the fields filled earlier stay filled.
                    try {
                        mTvPersonName.setText(result.getdata().getJSONObject("info").getString("receiver"));
                        mTvPersonPhone.setText(result.getdata().getJSONObject("info").getString("receiver_mobile"));
                        mTvPersonAdress.setText(result.getdata().getJSONObject("info").getString("shipping_address"));
                        mTvOrderNumber.setText(result.getdata().getJSONObject("info").getString("requirement_order_no"));
                        mTvCount.setText(result.getdata().getJSONObject("info").getString("quantity"));
                        // The three photo slots follow the URL count: 1 hides slots 2 and 3, 2
                        // hides slot 3, and 3 or more fill all with the first three. A count of 0
                        // hides all three slots.
                        JSONArray jsonArray = result.getdata().getJSONObject("info").getJSONObject("requirement").getJSONArray("picture_url_list");
                        // get(i).toString() gives the URL text, and ImageLoader loads it into the
                        // slot asynchronously.
                        if (jsonArray.length() == 1) {
                            ImageLoader.getInstance().displayImage(jsonArray.get(0).toString(), mIvGoodPhoto1);
                            mIvGoodPhoto2.setVisibility(View.GONE);
                            mIvGoodPhoto3.setVisibility(View.GONE);
                        } else if (jsonArray.length() == 2) {
                            ImageLoader.getInstance().displayImage(jsonArray.get(0).toString(), mIvGoodPhoto1);
                            ImageLoader.getInstance().displayImage(jsonArray.get(1).toString(), mIvGoodPhoto2);
                            mIvGoodPhoto3.setVisibility(View.GONE);
                        } else if (jsonArray.length() >= 3) {
                            ImageLoader.getInstance().displayImage(jsonArray.get(0).toString(), mIvGoodPhoto1);
                            ImageLoader.getInstance().displayImage(jsonArray.get(1).toString(), mIvGoodPhoto2);
                            ImageLoader.getInstance().displayImage(jsonArray.get(2).toString(), mIvGoodPhoto3);
                        } else {
                            mIvGoodPhoto1.setVisibility(View.GONE);
                            mIvGoodPhoto2.setVisibility(View.GONE);
                            mIvGoodPhoto3.setVisibility(View.GONE);
                        }
                        // Stored for the chat click handler; title reuses the product name that is
                        // also shown just below.
                        groupId = result.getdata().getJSONObject("info").getString("tribe_id");
                        title = result.getdata().getJSONObject("info").getJSONObject("requirement").getString("product_name");
                        mTvGoodName.setText(result.getdata().getJSONObject("info").getJSONObject("requirement").getString("product_name"));
                        mTvBuyLocation.setText(result.getdata().getJSONObject("info").getJSONObject("requirement").getString("region"));
                        // Zero is detected by an exact string match on "0.00". So "12.50" shows
                        // "￥12.50", while "0" or "0.0" would show "￥0" or "￥0.0". The same rule
                        // applies to real_price, postage and total_price below.
                        if (result.getdata().getJSONObject("info").getString("paid_commission").equals("0.00")) {
                            mTvHasPay.setText("--");
                        } else {
                            mTvHasPay.setText("￥" + result.getdata().getJSONObject("info").getString("paid_commission"));
                        }
                        if (result.getdata().getJSONObject("info").getString("real_price").equals("0.00")) {
                            mTvAllPrice.setText("--");
                        } else {
                            mTvAllPrice.setText("￥" + result.getdata().getJSONObject("info").getString("real_price"));
                        }

                        if (result.getdata().getJSONObject("info").getString("postage").equals("0.00")) {
                            mTvGoodPostage.setText("--");
                        } else {
                            mTvGoodPostage.setText("￥" + result.getdata().getJSONObject("info").getString("postage"));
                        }

                        // An empty helper alias shows "--"; a missing key throws and ends parsing
                        // here.
                        if (result.getdata().getJSONObject("info").getString("post_user_alias").equals("")) {
                            mTvBuyHand.setText("--");
                        } else {
                            mTvBuyHand.setText(result.getdata().getJSONObject("info").getString("post_user_alias"));
                        }

                        if (result.getdata().getJSONObject("info").getString("total_price").equals("0.00")) {
                            mTvAll.setText("--");
                        } else {
                            mTvAll.setText("￥" + result.getdata().getJSONObject("info").getString("total_price"));
                        }
                        mTvWuLiu.setText(result.getdata().getJSONObject("info").getString("express_company"));
                        mTvWuLiuN.setText(result.getdata().getJSONObject("info").getString("tracking_number"));
                        // The remaining amount always gets the ￥ prefix without the "0.00" check,
                        // and its row is shown only in the WAIT_PAY_REMAIN_MONEY state below.
                        mTvGoodWiatPay.setText("￥" + result.getdata().getJSONObject("info").getString("should_pay_remain_money"));
                        // 按订单状态显示状态文字，以及物流、待付余款和聊天入口
                        if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_REPORT_COMMISSION")) {
                            mTvOrderState.setText("待抢单");
                            mLlayWuLiu.setVisibility(View.GONE);
                            mLlayWiatPay.setVisibility(View.GONE);
                            mTvIMB.setVisibility(View.GONE);
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_PAY_COMMISSION")) {
                            mTvOrderState.setText("待抢单");
                            mLlayWuLiu.setVisibility(View.GONE);
                            mLlayWiatPay.setVisibility(View.GONE);
                            mTvIMB.setVisibility(View.GONE);
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_PURCHASE")) {
                            mTvOrderState.setText("购物中");
                            mLlayWuLiu.setVisibility(View.GONE);
                            mLlayWiatPay.setVisibility(View.GONE);
                            mTvIMB.setVisibility(View.VISIBLE);
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_PAY_REMAIN_MONEY")) {
                            mTvOrderState.setText("待付余款");
                            mLlayWuLiu.setVisibility(View.GONE);
                            mLlayWiatPay.setVisibility(View.VISIBLE);
                            mTvIMB.setVisibility(View.VISIBLE);
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_DELIVER")) {
                            mTvOrderState.setText("待发货");
                            mLlayWuLiu.setVisibility(View.GONE);
                            mLlayWiatPay.setVisibility(View.GONE);
                            mTvIMB.setVisibility(View.VISIBLE);
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_RECEIVE")) {
                            mTvOrderState.setText("待收货");
                            // The logistics company and tracking number are visible only in
                            // WAIT_RECEIVE and DONE.
                            mLlayWuLiu.setVisibility(View.VISIBLE);
                            mLlayWiatPay.setVisibility(View.GONE);
                            mTvIMB.setVisibility(View.VISIBLE);
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("DONE")) {
                            mTvOrderState.setText("完成");
                            mLlayWuLiu.setVisibility(View.VISIBLE);
                            mLlayWiatPay.setVisibility(View.GONE);
                            mTvIMB.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(MyTaskOrderInforActivity.this, result.getMsg());
                }
            }
        }, MyTaskOrderInforActivity.this);
    }

}
