/*
 * Shows one of the user's buy orders, chosen by the "reqOrderId" intent extra, and offers actions
 * that depend on the order's status. getData posts a Req_Order.GetDetailById request, and its
 * success callback fills the text and image views, keeps groupId, title, requirement_id and
 * wiatPay in fields, then picks which action views are visible from the status string. onClick
 * sends each action view to one path: both chat views open a RongIM group chat, confirm receipt
 * posts Req_Order.ConfirmReceipt, pay and view-price start other activities, and delete asks first
 * and then posts Req_Order.Delete. The chat and pay paths read the fields set by the detail
 * callback, so before that request succeeds they pass null.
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
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.RongIM;

import org.json.JSONArray;
import org.json.JSONException;

public class MyBuyOrderInfoActivity extends BaseActivity implements View.OnClickListener {

    private TitleView mTitleView;
    private TextView mTvPersonName, mTvPersonPhone, mTvPersonAdress, mTvOrderNumber, mTvOrderState;
    private TextView mTvGoodName, mTvBuyLocation, mTvWuLiu, mTvWuLiuN, mTvHasPay, mTvAllPrice;
    private TextView mTvAll, mTvCount, mTvGoodPostage, mTvBuyHand, mTvIMA, mTvIMB, mTvSureGet;
    private TextView mTvPay, mTvLooKPrice, mTvDeleteOrder;
    private ImageView mIvGoodPhoto1, mIvGoodPhoto2, mIvGoodPhoto3;
    private LinearLayout mLlayWuLiu,mLlayWiatPay;
    private TextView mTvGoodWiatPay;
    /**
     * Filled from the response's "tribe_id". Used as the RongIM group id for both chat views and
     * copied into Const.GROUPNAME on pay, so it stays null until the detail request succeeds.
     */
    String groupId=null;
    /**
     * Product name from the response, used as the group chat title.
     */
    String title=null;
    /**
     * Set from the response's "requirement_id" when the detail request succeeds.
     */
    String requirement_id=null;
    /**
     * The raw "should_pay_remain_money" string without the currency sign, kept so it can be passed
     * as the "money" extra to the pay screen.
     */
    private String wiatPay;

    /**
     * The layout is set before super.onCreate so that the views init looks up by id already exist.
     * getData runs after that because its callback writes into those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mybuy_order_info);
        super.onCreate(savedInstanceState);
        getData();
    }

    /**
     * Binds every view and registers this activity as the click listener for the six action views.
     * Which of them the user can actually see is decided later by the status branch in getData.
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

        mTvIMA = (TextView) findViewById(R.id.TvIMA);
        mTvIMB = (TextView) findViewById(R.id.TvIMB);
        mTvSureGet = (TextView) findViewById(R.id.TvSureGet);
        mTvPay = (TextView) findViewById(R.id.TvPay);
        mTvLooKPrice = (TextView) findViewById(R.id.TvLooKPrice);
        mTvDeleteOrder = (TextView) findViewById(R.id.TvDeleteOrder);

        mIvGoodPhoto1 = (ImageView) findViewById(R.id.IvGoodPhoto1);
        mIvGoodPhoto2 = (ImageView) findViewById(R.id.IvGoodPhoto2);
        mIvGoodPhoto3 = (ImageView) findViewById(R.id.IvGoodPhoto3);
     
        mLlayWuLiu = (LinearLayout) findViewById(R.id.LlayWuLiu);
        mLlayWiatPay = (LinearLayout) findViewById(R.id.LlayWiatPay);
        mTvGoodWiatPay = (TextView) findViewById(R.id.TvGoodWiatPay);
        
        
        mTvIMA.setOnClickListener(this);
        mTvIMB.setOnClickListener(this);
        mTvSureGet.setOnClickListener(this);
        mTvPay.setOnClickListener(this);
        mTvLooKPrice.setOnClickListener(this);
        mTvDeleteOrder.setOnClickListener(this);
        
    }

    /**
     * The user id is read from the "userinfor" JSON in shared preferences. If that read throws
     * JSONException, the id stays "" and the request is still sent with it. The order id is passed
     * straight through from the intent extra, so it is null when the extra is absent.
     */
    private void getData() {
        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "Req_Order.GetDetailById");
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("reqOrderId",getIntent().getStringExtra("reqOrderId"));
        Api.post("", param, new ApiCallback(this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                // Code 0 means success. Any other code only shows the server's message as a toast
                // and leaves the screen as laid out.
                if (result.getCode() == 0) {
                    try {
                        // Every value is read from data.info, most of them with getString, which
                        // throws on a missing key. The throw jumps to the catch below, so views
                        // filled before the missing key keep their new text and all later ones,
                        // including the status-driven visibility, stay unchanged.
                        requirement_id = result.getdata().getJSONObject("info").getString("requirement_id");
                        mTvPersonName.setText(result.getdata().getJSONObject("info").getString("receiver"));
                        mTvPersonPhone.setText(result.getdata().getJSONObject("info").getString("receiver_mobile"));
                        mTvPersonAdress.setText(result.getdata().getJSONObject("info").getString("shipping_address"));
                        mTvOrderNumber.setText(result.getdata().getJSONObject("info").getString("requirement_order_no"));
                        mTvCount.setText(result.getdata().getJSONObject("info").getString("quantity"));

                        // 1 to 3 pictures fill that many views, 4 or more the first three; with
                        // none every view is hidden.
                        JSONArray jsonArray = result.getdata().getJSONObject("info").getJSONObject("requirement").getJSONArray("picture_url_list");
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

                        // These two fields feed onClick's chat calls and are read before the price
                        // fields. A bad price value therefore cannot stop chat from working.
                        groupId = result.getdata().getJSONObject("info").getString("tribe_id");
                        title = result.getdata().getJSONObject("info").getJSONObject("requirement").getString("product_name");
                        mTvGoodName.setText(result.getdata().getJSONObject("info").getJSONObject("requirement").getString("product_name"));
                        mTvBuyLocation.setText(result.getdata().getJSONObject("info").getJSONObject("requirement").getString("region"));
                        // Amounts are compared as text, so only the exact string "0.00" shows as
                        // "--". For example "12.50" becomes "￥12.50", while "0" would show as
                        // "￥0". The same rule applies to real_price, postage and total_price
                        // below.
                        if (result.getdata().getJSONObject("info").getString("paid_commission").equals("0.00")) {
                            mTvHasPay.setText("--");
                        } else {
                            mTvHasPay.setText("￥"+result.getdata().getJSONObject("info").getString("paid_commission"));
                        }
                        if (result.getdata().getJSONObject("info").getString("real_price").equals("0.00")) {
                            mTvAllPrice.setText("--");
                        } else {
                            mTvAllPrice.setText("￥"+result.getdata().getJSONObject("info").getString("real_price"));
                        }
                        if (result.getdata().getJSONObject("info").getString("postage").equals("0.00")) {
                            mTvGoodPostage.setText("--");
                        } else {
                            mTvGoodPostage.setText("￥"+result.getdata().getJSONObject("info").getString("postage"));
                        }
                        // An empty buyer alias shows "--"; any other value is shown unchanged.
                        if (result.getdata().getJSONObject("info").getString("buyer_user_alias").equals("")) {
                            mTvBuyHand.setText("--");
                        } else {
                            mTvBuyHand.setText(result.getdata().getJSONObject("info").getString("buyer_user_alias"));
                        }

                        if (result.getdata().getJSONObject("info").getString("total_price").equals("0.00")) {
                            mTvAll.setText("--");

                        } else {
                            mTvAll.setText("￥"+result.getdata().getJSONObject("info").getString("total_price"));
                        }

                        mTvWuLiu.setText(result.getdata().getJSONObject("info").getString("express_company"));
                        mTvWuLiuN.setText(result.getdata().getJSONObject("info").getString("tracking_number"));

                        // The stored value has no currency sign, while the label below adds "￥". A
                        // response of "30.00" is kept as "30.00" and displayed as "￥30.00".
                        wiatPay = result.getdata().getJSONObject("info").getString("should_pay_remain_money");
                        mTvGoodWiatPay.setText("￥"+result.getdata().getJSONObject("info").getString("should_pay_remain_money"));

                        // Each recognised status sets the state label and the visibility of all
                        // eight status-dependent views: the logistics row, the remaining-payment
                        // row, both chat views, confirm receipt, pay, view price and delete. An
                        // unrecognised status matches no branch, so the label and those views keep
                        // their layout defaults.
                        if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_REPORT_COMMISSION")) {
                            // Before anyone takes the order, only view-price and delete are
                            // offered. No chat is possible yet.
                            mTvOrderState.setText("待抢单");
                            mLlayWuLiu.setVisibility(View.GONE);
                            mLlayWiatPay.setVisibility(View.GONE);
                            mTvIMA.setVisibility(View.GONE);
                            mTvIMB.setVisibility(View.GONE);
                            mTvSureGet.setVisibility(View.GONE);
                            mTvPay.setVisibility(View.GONE);
                            mTvLooKPrice.setVisibility(View.VISIBLE);
                            mTvDeleteOrder.setVisibility(View.VISIBLE);
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_PAY_COMMISSION")) {
                            mTvOrderState.setText("待抢单");
                            mLlayWuLiu.setVisibility(View.GONE);
                            mLlayWiatPay.setVisibility(View.GONE);
                            mTvIMA.setVisibility(View.GONE);
                            mTvIMB.setVisibility(View.GONE);
                            mTvSureGet.setVisibility(View.GONE);
                            mTvPay.setVisibility(View.GONE);
                            mTvLooKPrice.setVisibility(View.VISIBLE);
                            mTvDeleteOrder.setVisibility(View.VISIBLE);
                        }
                        else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_PURCHASE")) {
                            // While the item is being bought, the only action is the second chat
                            // view.
                            mTvOrderState.setText("购物中");
                            mLlayWuLiu.setVisibility(View.GONE);
                            mLlayWiatPay.setVisibility(View.GONE);
                            mTvIMA.setVisibility(View.GONE);
                            mTvIMB.setVisibility(View.VISIBLE);
                            mTvSureGet.setVisibility(View.GONE);
                            mTvPay.setVisibility(View.GONE);
                            mTvLooKPrice.setVisibility(View.GONE);
                            mTvDeleteOrder.setVisibility(View.GONE);
                        }
                        else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_PAY_REMAIN_MONEY")) {
                            // This is the only status that shows the remaining-payment row and the
                            // pay view, together with the first chat view. Tapping pay hands
                            // wiatPay to the next screen.
                            mTvOrderState.setText("待付余款");
                            mLlayWuLiu.setVisibility(View.GONE);
                            mLlayWiatPay.setVisibility(View.VISIBLE);
                            mTvIMA.setVisibility(View.VISIBLE);
                            mTvIMB.setVisibility(View.GONE);
                            mTvSureGet.setVisibility(View.GONE);
                            mTvPay.setVisibility(View.VISIBLE);
                            mTvLooKPrice.setVisibility(View.GONE);
                            mTvDeleteOrder.setVisibility(View.GONE);
                        }
                        else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_DELIVER")) {
                            // Waiting for shipment offers only the second chat view, as in the
                            // purchase step.
                            mTvOrderState.setText("待发货");
                            mLlayWuLiu.setVisibility(View.GONE);
                            mLlayWiatPay.setVisibility(View.GONE);
                            mTvIMA.setVisibility(View.GONE);
                            mTvIMB.setVisibility(View.VISIBLE);
                            mTvSureGet.setVisibility(View.GONE);
                            mTvPay.setVisibility(View.GONE);
                            mTvLooKPrice.setVisibility(View.GONE);
                            mTvDeleteOrder.setVisibility(View.GONE);
                        }
                        else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_RECEIVE")) {
                            // This is the only status that shows the confirm-receipt view. The
                            // logistics row with company and tracking number becomes visible from
                            // this status on.
                            mTvOrderState.setText("待收货");
                            mLlayWuLiu.setVisibility(View.VISIBLE);
                            mLlayWiatPay.setVisibility(View.GONE);
                            mTvIMA.setVisibility(View.VISIBLE);
                            mTvIMB.setVisibility(View.GONE);
                            mTvSureGet.setVisibility(View.VISIBLE);
                            mTvPay.setVisibility(View.GONE);
                            mTvLooKPrice.setVisibility(View.GONE);
                            mTvDeleteOrder.setVisibility(View.GONE);
                        }
                        else if (result.getdata().getJSONObject("info").getString("status").equals("DONE")) {
                            // A finished order keeps the logistics row visible and switches chat
                            // back to the second chat view.
                            mTvOrderState.setText("完成");
                            mLlayWuLiu.setVisibility(View.VISIBLE);
                            mLlayWiatPay.setVisibility(View.GONE);
                            mTvIMA.setVisibility(View.GONE);
                            mTvIMB.setVisibility(View.VISIBLE);
                            mTvSureGet.setVisibility(View.GONE);
                            mTvPay.setVisibility(View.GONE);
                            mTvLooKPrice.setVisibility(View.GONE);
                            mTvDeleteOrder.setVisibility(View.GONE);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(MyBuyOrderInfoActivity.this, result.getMsg());
                }
            }
        }, this);
    }

    /**
     * Both chat views open the same RongIM group chat. They differ only in which statuses show
     * them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.TvIMA:
                RongIM.getInstance().startGroupChat(this, groupId,title);
                break;
            case R.id.TvIMB:
                RongIM.getInstance().startGroupChat(this, groupId,title);
                break;
            case R.id.TvSureGet:
                sureGet();
                break;
            case R.id.TvPay:
                // The pay screen gets the order id and the amount through extras. The group id,
                // the product name and PAYFROM = 1 are passed through static fields on Const
                // instead, so they must be written before startActivity.
                Intent intent=new Intent(this,PayOtherActivity.class);
                intent.putExtra("reqOrderId",getIntent().getStringExtra("reqOrderId"));
                Const.GROUPNAME=groupId;
                // The product name is taken from what the screen currently shows, not from the
                // title field.
                Const.PRODUCTNAME=mTvGoodName.getText().toString();
                intent.putExtra("money",wiatPay);
                Const.PAYFROM=1;
                startActivity(intent);
                break;
            case R.id.TvLooKPrice:
                // The order details for MatchingActivity are copied from the displayed text views,
                // so they reflect the last successful detail load.
                Intent i=new Intent(this,MatchingActivity.class);
                i.putExtra("reqOrderId",getIntent().getStringExtra("reqOrderId"));
                i.putExtra("name",mTvGoodName.getText().toString());
                i.putExtra("count",mTvCount.getText().toString());
                i.putExtra("location",mTvBuyLocation.getText().toString());
                startActivity(i);
                break;
            case R.id.TvDeleteOrder:
                // Deleting needs confirmation. Only the positive button dismisses the dialog and
                // calls deleteOrder; the negative button just dismisses it.
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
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
        }
    }

    /**
     * Builds its request the same way as getData: the user id from preferences, falling back to ""
     * on JSONException, plus the order id from the intent extra.
     */
    private void deleteOrder() {
        ApiParam param=ApiParam.create();
        String userid="";
        param.addParam("service", "Req_Order.Delete");
        try {
            userid= SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId",userid );
        param.addParam("reqOrderId", getIntent().getStringExtra("reqOrderId"));
        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode()==0){
                    // The broadcast goes out before finish, so any receiver registered for the
                    // "freshenOrderMyBuy" action is notified while this screen closes. On a
                    // non-zero code the screen stays open and shows the server message.
                    Intent intent=new Intent("freshenOrderMyBuy");
                    sendBroadcast(intent);
                    finish();
                }else {
                    ToastKit.showShort(MyBuyOrderInfoActivity.this,result.getMsg());
                }

            }
        }, this);
    }

    /**
     * Posts a receipt confirmation with the same user and order ids as the other requests.
     */
    private void sureGet() {
        ApiParam param=ApiParam.create();
        String userid="";
        param.addParam("service", "Req_Order.ConfirmReceipt");
        try {
            userid= SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId",userid );
        param.addParam("reqOrderId", getIntent().getStringExtra("reqOrderId"));
        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                // On success the screen is updated in place without reloading the order. The label
                // reads "完成" and the confirm view is hidden, but the other views keep the layout
                // they had from the receive-waiting status, unlike the set the DONE branch of
                // getData would choose.
                if (result.getCode()==0){
                    mTvOrderState.setText("完成");
                    mTvSureGet.setVisibility(View.GONE);
                }else {
                    ToastKit.showShort(MyBuyOrderInfoActivity.this,result.getMsg());
                }
            }
        }, this);
    }
}
