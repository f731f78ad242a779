/*
 * Shows the outcome of a payment, chosen by the "result" intent extra, and uses the shared static
 * Const.PAYFROM to decide which buttons appear and where they lead. Each click handler checks the
 * result and PAYFROM again and starts the matching activity. The chat button either opens a group
 * chat straight from Const.GROUPNAME and Const.PRODUCTNAME, or, for PAYFROM 5, calls openIm, which
 * asks the server for the group by Const.IMID. After opening a chat, both paths set Const.IMFROM
 * to 1 and clear some of those shared Const values.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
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

import io.rong.imkit.RongIM;

import org.json.JSONException;

/**
 * @Description 支付结果
 * @PackAge com.cysalio.buygo.activity
 * @Project Buygo
 */

public class PayResultActivity extends BaseActivity {
    /**
     * Views found in init; the buttons' visibility is decided once there, from result and PAYFROM.
     */
    TitleView mTitleView;
    TextView mTvLookOrder, mTvIKnow, mTvStroll, mTvIM;
    ImageView mIvPayResult;
    /**
     * The "result" intent extra. Only "成功" and "失败" are handled, and any other text leaves the
     * icon and buttons as the layout defines them. It must not be null, because equals is called
     * on it directly.
     */
    String result;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pay_result);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        // Hides the back arrow in the title bar.
        mTitleView.goneTitleLeftImage();
        mIvPayResult = (ImageView) findViewById(R.id.IvPayResult);
        mTvLookOrder = (TextView) findViewById(R.id.TvLookOrder);
        mTvIKnow = (TextView) findViewById(R.id.TvIKnow);
        mTvStroll = (TextView) findViewById(R.id.TvStroll);
        mTvIM = (TextView) findViewById(R.id.TvIM);
        result = getIntent().getStringExtra("result");
        // Const.PAYFROM 标记发起支付的页面，决定显示哪些按钮
        if(result.equals("成功")){
            mIvPayResult.setImageResource(R.mipmap.bg_payment_succed);
            if(Const.PAYFROM == 0){
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
            }else if(Const.PAYFROM == 1){
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.GONE);
                mTvStroll.setVisibility(View.GONE);
                mTvIM.setVisibility(View.VISIBLE);
            }else if (Const.PAYFROM == 2){
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.GONE);
                mTvStroll.setVisibility(View.GONE);
                mTvIM.setVisibility(View.VISIBLE);
            }else if (Const.PAYFROM == 3){
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
            }else if(Const.PAYFROM == 4){
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
            }else if(Const.PAYFROM == 5){
                mTvIM.setVisibility(View.VISIBLE);
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.GONE);
                mTvStroll.setVisibility(View.GONE);
            }
        }else if(result.equals("失败")){
            mIvPayResult.setImageResource(R.mipmap.bg_payment_failure);
            if(Const.PAYFROM == 0){
                mTvLookOrder.setVisibility(View.VISIBLE);
                mTvIKnow.setVisibility(View.GONE);
                mTvStroll.setVisibility(View.VISIBLE);
            }else if(Const.PAYFROM == 1){
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
                mTvIM.setVisibility(View.GONE);
            }else if (Const.PAYFROM == 2){
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
                mTvIM.setVisibility(View.GONE);
            }else if (Const.PAYFROM == 3){
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
            }else if(Const.PAYFROM == 4){
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
            }else if(Const.PAYFROM == 5){
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
            }
        }
        // Acts only after a failure with PAYFROM 0, where it opens SelfOrderActivity with the
        // extra from=PAY; every other combination does nothing on click.
        mTvLookOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(result.equals("成功")){//成功
                    if(Const.PAYFROM == 0){
                    }else if(Const.PAYFROM == 1){
                    }else if (Const.PAYFROM == 2){
                    }else if (Const.PAYFROM == 3){
                    }else if(Const.PAYFROM == 4){
                    }else if(Const.PAYFROM == 5){
                    }
                }else if(result.equals("失败")){
                    if(Const.PAYFROM == 0){
                        Intent intent = new Intent(PayResultActivity.this, SelfOrderActivity.class);
                        intent.putExtra("from", "PAY");
                        startActivity(intent);
                    }else if(Const.PAYFROM == 1){
                    }else if (Const.PAYFROM == 2){
                    }else if (Const.PAYFROM == 3){
                    }else if(Const.PAYFROM == 4){
                    }else if(Const.PAYFROM == 5){
                    }
                }
            }
        });

        // Success with 0 opens GoodDetalisActivity, and success with 3 or 4 opens
        // SelfOrderActivity. Failure with 1, 2, 3, 4 or 5 opens MyBuyOrderInfoActivity,
        // MyBuyActivity, OrderDetailsActivity, SelfOrderActivity or MatchingActivity, in that
        // order. Success with 1, 2 or 5 and failure with 0 do nothing, and no extras are passed.
        mTvIKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(result.equals("成功")){//成功
                    if(Const.PAYFROM == 0){
                        Intent intent = new Intent(PayResultActivity.this, GoodDetalisActivity.class);
                        startActivity(intent);
                    }else if(Const.PAYFROM == 1){

                    }else if (Const.PAYFROM == 2){

                    }else if (Const.PAYFROM == 3){
                        Intent intent = new Intent(PayResultActivity.this, SelfOrderActivity.class);
                        startActivity(intent);
                    }else if(Const.PAYFROM == 4){
                        Intent intent = new Intent(PayResultActivity.this, SelfOrderActivity.class);
                        startActivity(intent);
                    }else if(Const.PAYFROM == 5){
                    }
                }else if(result.equals("失败")){
                    if(Const.PAYFROM == 0){

                    }else if(Const.PAYFROM == 1){
                        Intent intent = new Intent(PayResultActivity.this, MyBuyOrderInfoActivity.class);
                        startActivity(intent);
                    }else if (Const.PAYFROM == 2){
                        Intent intent = new Intent(PayResultActivity.this, MyBuyActivity.class);
                        startActivity(intent);
                    }else if (Const.PAYFROM == 3){
                        Intent intent = new Intent(PayResultActivity.this, OrderDetailsActivity.class);
                        startActivity(intent);
                    }else if(Const.PAYFROM == 4){
                        Intent intent = new Intent(PayResultActivity.this, SelfOrderActivity.class);
                        startActivity(intent);
                    }else if(Const.PAYFROM == 5){
                        Intent intent = new Intent(PayResultActivity.this, MatchingActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        // Acts only after a failure with PAYFROM 0, where it opens GoodDetalisActivity without
        // extras.
        mTvStroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(result.equals("成功")){//成功
                    if(Const.PAYFROM == 0){
                    }else if(Const.PAYFROM == 1){
                    }else if (Const.PAYFROM == 2){
                    }else if (Const.PAYFROM == 3){
                    }else if(Const.PAYFROM == 4){
                    }else if(Const.PAYFROM == 5){
                    }
                }else if(result.equals("失败")){
                    if(Const.PAYFROM == 0){
                        Intent intent = new Intent(PayResultActivity.this, GoodDetalisActivity.class);
                        startActivity(intent);
                    }else if(Const.PAYFROM == 1){
                    }else if (Const.PAYFROM == 2){
                    }else if (Const.PAYFROM == 3){
                    }else if(Const.PAYFROM == 4){
                    }else if(Const.PAYFROM == 5){
                    }
                }
            }
        });

        // Does not check result; PAYFROM 0, 3 and 4 do nothing here.
        mTvIM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Const.PAYFROM == 5){
                    openIm();
                }else if (Const.PAYFROM == 1 || Const.PAYFROM == 2){
                    // The group and product names are read before being cleared, so clearing them
                    // does not affect the chat just opened; a further tap passes whatever they
                    // hold then.
                    RongIM.getInstance().startGroupChat(PayResultActivity.this, Const.GROUPNAME, Const.PRODUCTNAME);
                    Const.IMFROM = 1;
                    Const.GROUPNAME = "";
                    Const.PRODUCTNAME = "";
                }

            }
        });

    }

    /**
     * Looks up the chat group for the offer id held in Const.IMID and opens it; the chat button
     * calls it only when PAYFROM is 5.
     */
    private void openIm(){

        ApiParam apiParam = ApiParam.create();
        String userId = "";
        apiParam.addParam("service", "Req_Order.GetTribeIdByComOfferId");
        // A JSONException while reading the stored user_id is printed, and the request is sent
        // with userId "".
        try {
            userId = SharedPreferencesKit.getJsonObject(PayResultActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiParam.addParam("userId", userId);
        apiParam.addParam("comOfferId", Const.IMID);
        Api.post("", apiParam, new ApiCallback(PayResultActivity.this) {
            // Transport failures do nothing: no toast and no chat.
            @Override
            public void handleFailure(Exception e, String msg) {
            }
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // Both values come from the response's info object; a missing key throws
                        // before the chat opens, and nothing else happens.
                        String groupId = result.getdata().getJSONObject("info").getString("tribe_id");
                        String title = result.getdata().getJSONObject("info").getString("product_name");
                        RongIM.getInstance().startGroupChat(PayResultActivity.this, groupId, title);
                        // After the chat opens, IMFROM becomes 1 and IMID and GROUPNAME are
                        // cleared; PRODUCTNAME is left as it was.
                        Const.IMFROM = 1;
                        Const.IMID = "";
                        Const.GROUPNAME = "";

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-zero code shows the server message as a short toast and opens no chat.
                    ToastKit.showShort(PayResultActivity.this, result.getMsg());
                }
            }
        }, PayResultActivity.this);
    }
}
