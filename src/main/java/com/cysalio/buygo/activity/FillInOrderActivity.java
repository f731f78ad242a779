/*
 * Shows an order form for a single item and keeps its payable total in step with quantity, postage
 * and any discount, using price, postage, name, brief and picture URL from the launching Intent.
 * The Intent carries either goodsId or secKillId, and Type records which one, so each request and
 * hand-off sends the matching id. On creation it fetches the user's default shipping address and
 * whether a coupon can be used. Edits to the quantity, the down/up buttons and a returned coupon
 * all recompute money through CommonUtils.total from price, quantity, postage and discountmoney.
 * Submitting passes count, total, address id and optional coupon to PayActivity.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/*
填写订单页面
 */
public class FillInOrderActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shared request code for the address-manage, add-address and coupon screens; onActivityResult
     * ignores it and tells their replies apart by resultCode alone.
     */
    private int REQUESTMANAGE = 123;
    private TitleView mTitle;
    private RelativeLayout mRlayDefultAdress, mRlayAddAdress, mRlayGood;
    private ImageView mIvDown, mIvUp, mIvGoodPhoto;
    private TextView mTvGoodFare, mTvGoodNameHint, mTvName, mTvPhoneNumber, mTvAdress, mTvGoodName;
    private EditText mEtCount;
    private TextView mTvP, mTvGoodPrice, mTvOrderGo, mTvOrderAll,mTvGoodExtra,mTvExtra,mTvCardText;
    /**
     * Last default address object from the server, kept for the fields shown in the address panel.
     */
    private JSONObject mJSONObjectAdress;
    /**
     * Empty until an address is loaded or picked; submitting is refused while it stays empty.
     */
    private String adressId = "";
    /**
     * Empty means no coupon is applied; every quantity change resets it to empty.
     */
    private String coupon_id = "";
    private String money = "0";
    private LinearLayout mLayCard;
    /**
     * price, postage and discountmoney are kept as strings and passed straight to
     * CommonUtils.total and CommonUtils.result.
     */
    private String price="0";
    private String postage="0";
    private String discountmoney="0";
    /**
     * 1 when the Intent has a goodsId extra, 0 otherwise (the secKillId case).
     */
    private int Type=0;
    private TextView mTvCardPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before super.onCreate, so it already exists while the base
        // class's onCreate runs.
        setContentView(R.layout.activity_fill_in_order);
        super.onCreate(savedInstanceState);
        if(getIntent().getStringExtra("goodsId")!=null){
            Type=1;
        }else{
            Type=0;
        }
        // Both requests run asynchronously and update their own views; neither depends on the
        // other.
        getDefultAdress();
        getCanUseCard();
    }

    /**
     * Asks the Coupon.HasAvailable service whether the user has a usable coupon for this item;
     * code 0 shows the dark "choose coupon" prompt and any other code shows the grey "no coupon
     * available" text.
     */
    private void getCanUseCard(){
        ApiParam param = ApiParam.create();
        param.addParam("service", "Coupon.HasAvailable");
        String userId = "";
        try {
            // If the stored userinfor object has no user_id, the exception is only printed and the
            // request is still sent with an empty userId.
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        if(Type==0){
            param.addParam("secKillId", getIntent().getStringExtra("secKillId"));
        }else{
            param.addParam("goodsId", getIntent().getStringExtra("goodsId"));
        }
        param.addParam("usageScenario", "GOODS");
        // Availability is always asked for a quantity of 1, whatever the count field holds at the
        // time.
        param.addParam("quantity", "1");
        Api.get("", param, new ApiCallback(this,true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    mTvCardText.setText("选择优惠券");
                    mTvCardText.setTextColor(getResources().getColor(R.color.color33));
                } else {
                    mTvCardText.setText("无可用优惠券");
                    mTvCardText.setTextColor(getResources().getColor(R.color.colortexta));
                }

            }
        }, this);
    }

    /**
     * Looks up the views, fills them from the Intent extras and installs the quantity watcher that
     * drives the rest of the price display.
     */
    protected void init() {
        // These overwrite the "0" defaults; a missing extra leaves them null for the later total
        // calls.
        price=getIntent().getStringExtra("price");
        postage=getIntent().getStringExtra("postage");
        mTitle = (TitleView) findViewById(R.id.myTitle);
        mTitle.setTitle(R.string.fillinorder);
        mLayCard= (LinearLayout) findViewById(R.id.LayCard);
        mRlayDefultAdress = (RelativeLayout) findViewById(R.id.RlayDefultAdress);
        mRlayAddAdress = (RelativeLayout) findViewById(R.id.RlayAddAdress);
        mRlayGood = (RelativeLayout) findViewById(R.id.RlayGood);
        mTvP = (TextView) findViewById(R.id.TvP);
        mTvCardText= (TextView) findViewById(R.id.TvCardText);
        mTvCardPrice= (TextView) findViewById(R.id.TvCardPrice);
        mTvName = (TextView) findViewById(R.id.TvName);
        mTvPhoneNumber = (TextView) findViewById(R.id.TvPhoneNumber);
        mTvAdress = (TextView) findViewById(R.id.TvAdress);
        mTvGoodName = (TextView) findViewById(R.id.TvGoodName);
        mTvGoodNameHint = (TextView) findViewById(R.id.TvGoodNameHint);
        mEtCount = (EditText) findViewById(R.id.EtCount);
        Editable ea = mEtCount.getText();
        // Moves the cursor to the end of whatever count the layout starts with.
        mEtCount.setSelection(ea.length());
        mTvGoodPrice = (TextView) findViewById(R.id.TvGoodPrice);
        mTvGoodFare = (TextView) findViewById(R.id.TvGoodFare);
        mTvExtra = (TextView) findViewById(R.id.TvExtra);
        mTvGoodExtra = (TextView) findViewById(R.id.TvGoodExtra);
        mTvOrderGo = (TextView) findViewById(R.id.TvOrderGo);
        mTvOrderAll = (TextView) findViewById(R.id.TvOrderAll);
        mIvDown = (ImageView) findViewById(R.id.IvDown);
        mIvUp = (ImageView) findViewById(R.id.IvUp);
        mIvGoodPhoto = (ImageView) findViewById(R.id.IvGoodPhoto);
        mRlayDefultAdress.setOnClickListener(this);
        mRlayAddAdress.setOnClickListener(this);
        mIvDown.setOnClickListener(this);
        mIvUp.setOnClickListener(this);
        mTvOrderGo.setOnClickListener(this);
        mLayCard.setOnClickListener(this);
        mTvP.setText("¥"+getIntent().getStringExtra("price"));
        mTvGoodName.setText(getIntent().getStringExtra("goodname"));
        mTvGoodNameHint.setText(getIntent().getStringExtra("brief"));
        mTvGoodPrice.setText("¥"+getIntent().getStringExtra("price"));
        mTvGoodFare.setText("¥"+ CommonUtils.addTwoZero(getIntent().getStringExtra("postage")));
        // The first total uses discountmoney "0", since no discount or coupon is known yet.
        money = CommonUtils.total(price, mEtCount.getText().toString(), postage,discountmoney);    //应支付总价
        mTvOrderAll.setText("¥" + money);
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("picurl"),mIvGoodPhoto);
        // Runs after every change to the count, including the setText calls made by the down/up
        // buttons.
        mEtCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The prompt is restored only when a coupon had been chosen; otherwise the "no
                // coupon available" text stays.
                if (!TextUtils.isEmpty(coupon_id)) {
                    mTvCardText.setText("选择优惠券");
                    mTvCardText.setTextColor(getResources().getColor(R.color.color33));
                }
                // Any quantity change drops the chosen coupon and its discount, because the coupon
                // was picked for the old quantity.
                discountmoney="0";
                coupon_id = "";
                mTvCardPrice.setText("");
                // An empty field is priced as quantity 1 and the down arrow is greyed, matching
                // what submit sends for an empty count.
                if (mEtCount.getText().toString().length() == 0) {
                    mIvDown.setImageResource(R.mipmap.yao_down_pretermission);
                    mIvUp.setImageResource(R.mipmap.yao_up);
                    money = CommonUtils.total(price, "1", postage,discountmoney);
                    mTvGoodPrice.setText("¥" + CommonUtils.result("1", price));
                } else {
                    money = CommonUtils.total(price, mEtCount.getText().toString(), postage,discountmoney);
                    mTvGoodPrice.setText("¥" + CommonUtils.result(mEtCount.getText().toString(),price));
                    mIvDown.setImageResource(R.mipmap.yao_down);
                    mIvUp.setImageResource(R.mipmap.yao_up);
                }
                // 99 and 1 are the bounds at which the up or down arrow is shown in its greyed
                // image.
                if (mEtCount.getText().toString().equals("99")) {
                    mIvUp.setImageResource(R.mipmap.yao_up_pretermission);
                    mIvDown.setImageResource(R.mipmap.yao_down);
                } else if(mEtCount.getText().toString().equals("1")){
                    mIvDown.setImageResource(R.mipmap.yao_down_pretermission);
                    mIvUp.setImageResource(R.mipmap.yao_up);
                }
                mTvOrderAll.setText("¥" + money);    //应支付总价
                Editable ea = mEtCount.getText();
                // setSelection only moves the cursor and leaves the text alone, so it does not
                // call this watcher again.
                mEtCount.setSelection(ea.length());
            }
        });

    }

    /**
     * Loads the user's default shipping address; on code 0 it fills name, phone and a
     * province+city+district+street string, stores the id and swaps the add-address panel for the
     * address panel.
     */
    private void getDefultAdress() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "ShippingAddress.GetDefaultByUserId");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);

        Api.get("", param, new ApiCallback(this,true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if(result.getCode()==0){
                    try {
                        mJSONObjectAdress = result.getdata().getJSONObject("info").getJSONObject("shipping_address");
                        mTvName.setText(mJSONObjectAdress.getString("receiver"));
                        mTvPhoneNumber.setText(mJSONObjectAdress.getString("mobile"));
                        mTvAdress.setText(mJSONObjectAdress.getString("province") + mJSONObjectAdress.getString("city") + mJSONObjectAdress
                                .getString("district") + mJSONObjectAdress.getString("shipping_address"));
                        adressId = mJSONObjectAdress.getString("shipping_address_id");
                        mRlayAddAdress.setVisibility(View.GONE);
                        mRlayDefultAdress.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mRlayAddAdress.setVisibility(View.VISIBLE);
                        mRlayDefultAdress.setVisibility(View.GONE);
                    }
                }

            }
        }, this);
    }

    /**
     * Fetches discount info for goodsId through Goods_Order.GetDiscountInfo and folds
     * discount_money into the total.
     */
    private void getExtraMessage() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Goods_Order.GetDiscountInfo");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("goodsId", getIntent().getStringExtra("goodsId"));
        Api.get("", param, new ApiCallback(this,true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if(result.getCode()==0){
                    try {
                        // An empty title hides both discount labels, yet discount_money is still
                        // read and applied below.
                        if(TextUtils.isEmpty(result.getdata().getJSONObject("info").getString("discount_title"))){
                            mTvExtra.setVisibility(View.INVISIBLE);
                            mTvGoodExtra.setVisibility(View.INVISIBLE);
                        }
                        discountmoney=result.getdata().getJSONObject("info").getString("discount_money");
                        mTvExtra.setText(result.getdata().getJSONObject("info").getString("discount_title"));
                        mTvGoodExtra.setText("-¥" + result.getdata().getJSONObject("info").getString("discount_money"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Recomputed even when parsing failed partway, in which case discountmoney
                    // keeps its previous value.
                    money = CommonUtils.total(price, mEtCount.getText().toString(), postage,discountmoney);    //应支付总价
                    mTvOrderAll.setText("¥" + money);
                }
            }
        }, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both address entries use REQUESTMANAGE; the reply's resultCode tells
            // onActivityResult which one answered.
            case R.id.RlayDefultAdress:
                Intent intent = new Intent(this, ManageAddressActivity.class);
                startActivityForResult(intent, REQUESTMANAGE);
                break;
            case R.id.RlayAddAdress:
                Intent intent2 = new Intent(this, AddAdressActivity.class);
                startActivityForResult(intent2, REQUESTMANAGE);
                break;
            // Decrements the count through setUPAndDown(0, ...), treating an empty field as "1",
            // and clears any coupon first.
            case R.id.IvDown:
                if (!TextUtils.isEmpty(coupon_id)) {
                    mTvCardText.setText("选择优惠券");
                    mTvCardText.setTextColor(getResources().getColor(R.color.color33));
                }
                discountmoney="0";
                coupon_id = "";
                mTvCardPrice.setText("");
                if (mEtCount.getText().toString().length() == 0) {
                    // setText fires the watcher, which already recomputes; the lines after it
                    // repeat that work with the new text.
                    mEtCount.setText(CommonUtils.setUPAndDown(0, "1"));
                    money = CommonUtils.total(price,"1", postage,discountmoney);
                    mTvGoodPrice.setText("¥" + CommonUtils.result("1", price));
                } else {
                    mEtCount.setText(CommonUtils.setUPAndDown(0, mEtCount.getText().toString()));
                    money = CommonUtils.total(price, mEtCount.getText().toString(), postage,discountmoney);
                    mTvGoodPrice.setText("¥" + CommonUtils.result(mEtCount.getText().toString(),price));
                }
                mTvOrderAll.setText("¥" + money);    //应支付总价
                Editable ea = mEtCount.getText();
                mEtCount.setSelection(ea.length());
                if (mEtCount.getText().toString().equals("1")) {
                    mIvDown.setImageResource(R.mipmap.yao_down_pretermission);
                }
                mIvUp.setImageResource(R.mipmap.yao_up);
                break;
            // Unlike the down branch this clears only the coupon views; the watcher fired by the
            // setText below then resets coupon_id and discountmoney to empty and "0" before the
            // total is computed.
            case R.id.IvUp:
                mTvCardPrice.setText("");
                if (!TextUtils.isEmpty(coupon_id)) {
                    mTvCardText.setText("选择优惠券");
                    mTvCardText.setTextColor(getResources().getColor(R.color.color33));
                }
                if (mEtCount.getText().toString().length() == 0) {
                    mEtCount.setText(CommonUtils.setUPAndDown(1, "1"));
                    money = CommonUtils.total(price, "1", postage,discountmoney);
                    mTvGoodPrice.setText("¥" + CommonUtils.result("1", price));
                } else {
                    // setUPAndDown(1, ...) produces the raised count; greying the up arrow at "99"
                    // matches the watcher's bound.
                    mEtCount.setText(CommonUtils.setUPAndDown(1, mEtCount.getText().toString()));
                    money = CommonUtils.total(price, mEtCount.getText().toString(), postage,discountmoney);
                    mTvGoodPrice.setText("¥" + CommonUtils.result(mEtCount.getText().toString(),price));
                }
                mTvOrderAll.setText("¥" + money);    //应支付总价
                Editable e = mEtCount.getText();
                mEtCount.setSelection(e.length());
                if (mEtCount.getText().toString().equals("99")) {
                    mIvUp.setImageResource(R.mipmap.yao_up_pretermission);
                }
                mIvDown.setImageResource(R.mipmap.yao_down);
                break;
            // Opens the coupon screen with from=1, the item id that matches Type and the current
            // count text, which may be empty.
            case R.id.LayCard:
                Intent intent3 = new Intent(this, CardActivity.class);
                intent3.putExtra("from", 1);
                if(Type==0){
                    intent3.putExtra("secKillId", getIntent().getStringExtra("secKillId"));
                }else{
                    intent3.putExtra("goodsId", getIntent().getStringExtra("goodsId"));
                }
                intent3.putExtra("quantity", mEtCount.getText().toString());
                startActivityForResult(intent3, REQUESTMANAGE);
                break;
            case R.id.TvOrderGo:
                // An order cannot go on without a shipping address id.
                if (TextUtils.isEmpty(adressId)) {
                    ToastKit.showShort(this, R.string.pleaseaddadress);
                } else {
                    Intent intent4 = new Intent(this, PayActivity.class);
                    if(Type==0){
                        intent4.putExtra("secKillId", getIntent().getStringExtra("secKillId"));
                        // Const.PAYFROM is a static shared with the payment screen: 0 for the
                        // secKillId path and 6 for the goodsId path.
                        Const.PAYFROM = 0;
                    }else{
                        intent4.putExtra("goodsId", getIntent().getStringExtra("goodsId"));
                        Const.PAYFROM = 6;
                    }
                    // An empty count is sent as "1", the same quantity the displayed total was
                    // computed with.
                    if (TextUtils.isEmpty(mEtCount.getText().toString())) {
                        intent4.putExtra("goodCount", "1");
                    } else {
                        intent4.putExtra("goodCount", mEtCount.getText().toString());
                    }
                    // money is the last total shown, so it already includes postage and any
                    // discount.
                    intent4.putExtra("money", money);
                    intent4.putExtra("adressId", adressId);
                    // coupon_id is added only when one is applied, so PayActivity finds no extra
                    // otherwise.
                    if(!TextUtils.isEmpty(coupon_id)){
                        intent4.putExtra("coupon_id", coupon_id);
                    }
                    startActivity(intent4);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 0) {
            // A child that finishes without setting a result also returns 0, normally with null
            // data, which this check skips.
            if (data != null) {
                mTvName.setText(data.getStringExtra("receiver"));
                mTvPhoneNumber.setText(data.getStringExtra("mobile"));
                // This shows only the shipping_address extra, unlike the full province-to-street
                // string built by getDefultAdress.
                mTvAdress.setText(data.getStringExtra("shipping_address"));
                adressId = data.getStringExtra("shipping_address_id");
            }
        } else if (resultCode == 1) {
            getDefultAdress();
        }else if(resultCode==2){
            if(data!=null){
                // The discount is normalised by addTwoZero before it is used in the total and in
                // the "-¥" label.
                discountmoney = CommonUtils.addTwoZero(data.getStringExtra("discount_money"));
                coupon_id=data.getStringExtra("coupon_id");
                money = CommonUtils.total(price, mEtCount.getText().toString(), postage,discountmoney);
                mTvOrderAll.setText("¥" + money);
                mTvCardPrice.setText("-¥" + discountmoney);
                // The prompt text is cleared so only the discount amount is shown beside the
                // coupon row.
                mTvCardText.setText("");
            }
        }
    }

    /**
     * Umeng page tracking; onPageStart here and onPageEnd in onPause use the same page name so
     * each visit is paired.
     */
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("FillInOrderActivity");
    }
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FillInOrderActivity");
    }
}
