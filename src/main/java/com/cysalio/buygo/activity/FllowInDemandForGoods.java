/*
 * Fills in a follow-up order for an existing requirement. On creation it loads the requirement
 * named by the ReqId extra to prefill the product name, region and up to three photos, and it
 * loads the user's default shipping address. The user can change the quantity with the down and up
 * icons, or pick another address or region through activities started for a result.
 * onActivityResult writes the returned values back into the same fields and members. TvNext
 * validates the name, address and region, then forwards everything to SureNeedActivity with type
 * "follow". Both loads read the user id from the stored "userinfor" JSON.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.zhy.autolayout.AutoLinearLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跟单中的需求
 */
public class FllowInDemandForGoods extends BaseActivity implements View.OnClickListener {

    private EditText mEtNeedName;
    private ImageView mIvDown;
    private ImageView mIvPhoto1,mIvPhoto2,mIvPhoto3;

    private ImageView mIvUp;
    private EditText mEtCount;
    private TextView mTvNext;
    private RelativeLayout mRlayDefultAdress;
    private RelativeLayout mRlayAddAdress;
    private TextView mTvName;
    private TextView mTvPhoneNumber;
    private TextView mTvAdress;
    /**
     * Set from the default-address response or from an address picked in onActivityResult. TvNext
     * refuses to continue while it is empty.
     */
    String AddressId;//收货地址id
    public static final String EXTRA_RESULT = "select_result";
    private static final int REQUEST_IMAGE = 2;
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    /**
     * Raw list holding the requirement's picture URLs as strings. It is forwarded as a string
     * ArrayList extra, and only its first three entries are displayed.
     */
    ArrayList photos;
    private JSONObject mJSONObjectAdress;
    TitleView mTitleView;
    private AutoLinearLayout mALlayChoseArea;
    private TextView mTvCountry;
    /**
     * Region name, set from the requirement's region or from the area picker. If it is empty or
     * null, TvNext does not continue.
     */
    String country;
    /**
     * One request code is used for all three picker activities. onActivityResult tells them apart
     * by result code instead.
     */
    private int REQUESTMANAGE=123;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_fllow_in_demand_for_goods);
        super.onCreate(savedInstanceState);
        // Both loads start after super.onCreate, and their callbacks write into the views assigned
        // in init().
        getNeedDetalis();
        getDefultAdress();
    }

    @Override
    protected void init() {
        mTitleView=(TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("填写跟单需求");
        // Focus goes to the title, so no edit field starts out focused.
        mTitleView.requestFocus();
        photos=new ArrayList();

        mEtNeedName=(EditText)findViewById(R.id.EtNeedName);
        mIvDown=(ImageView)findViewById(R.id.IvDown);
        mIvUp=(ImageView)findViewById(R.id.IvUp);
        mEtCount=(EditText)findViewById(R.id.EtCount);
        // Moves the cursor to the end of any preset count text.
        Editable ea=mEtCount.getText();
        mEtCount.setSelection(ea.length());
        mTvName=(TextView)findViewById(R.id.TvName);
        mTvPhoneNumber=(TextView)findViewById(R.id.TvPhoneNumber);
        mTvAdress=(TextView)findViewById(R.id.TvAdress);
        mTvNext=(TextView)findViewById(R.id.TvNext);
        mRlayDefultAdress=(RelativeLayout)findViewById(R.id.RlayDefultAdress);
        mRlayAddAdress=(RelativeLayout)findViewById(R.id.RlayAddAdress);

        mIvPhoto1=(ImageView)findViewById(R.id.IvPhoto1);
        mIvPhoto2=(ImageView)findViewById(R.id.IvPhoto2);
        mIvPhoto3=(ImageView)findViewById(R.id.IvPhoto3);
        mALlayChoseArea=(AutoLinearLayout)findViewById(R.id.ALlayChoseArea);
        mTvCountry=(TextView)findViewById(R.id.TvCountry);


        mIvDown.setOnClickListener(this);
        mIvUp.setOnClickListener(this);
        mTvNext.setOnClickListener(this);
        mRlayDefultAdress.setOnClickListener(this);
        mRlayAddAdress.setOnClickListener(this);
        mALlayChoseArea.setOnClickListener(this);

        mEtCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The icons follow the count text: empty or "1" greys the down icon, "99" greys
                // the up icon, and any other value shows both as active.
                if(mEtCount.getText().toString().length()==0){
                    mIvDown.setImageResource(R.mipmap.yao_down_pretermission);
                    mIvUp.setImageResource(R.mipmap.yao_up);
                }else{
                    mIvDown.setImageResource(R.mipmap.yao_down);
                    mIvUp.setImageResource(R.mipmap.yao_up);
                }
                if(mEtCount.getText().toString().equals("99")){
                    mIvUp.setImageResource(R.mipmap.yao_up_pretermission);
                    mIvDown.setImageResource(R.mipmap.yao_down);
                }else if(mEtCount.getText().toString().equals("1")){
                    mIvDown.setImageResource(R.mipmap.yao_down_pretermission);
                    mIvUp.setImageResource(R.mipmap.yao_up);
                }
                // Keeps the cursor at the end after every edit, including the setText calls made
                // from the icon handlers.
                Editable ea=mEtCount.getText();
                mEtCount.setSelection(ea.length());
            }
        });


    }


    /**
     * If the stored user info has no user_id, userId stays empty and is still sent along with the
     * ReqId extra.
     */
    private void getNeedDetalis() {
        ApiParam param=ApiParam.create();
        param.addParam("service","Req_Requirement.GetDetailById");
        String userId= "";
        try {
            userId = SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId",userId);
        param.addParam("reqId",getIntent().getStringExtra("ReqId"));
        Api.get("",param,new ApiCallback(this,true) {
            @Override
            public void handleFailure(Exception exception, String error) {

            }

            @Override
            public void handleSuccess(ApiResult apiResult) {
                // A non-zero code shows the server message. A JSON error leaves set only the
                // fields written before the failing key.
                if(apiResult.getCode()==0){
                    try {
                        JSONObject info=apiResult.getdata().getJSONObject("info");

                         mEtNeedName.setText(info.getString("product_name"));
                        mTvCountry.setText(info.getString("region"));
                        country=info.getString("region");
                        // Each URL is appended to photos without clearing it first. The list holds
                        // the URLs of a single response only because this method is called once,
                        // from onCreate.
                        for (int i = 0; i < info.getJSONArray("picture_url_list").length(); i++) {

                            photos.add(info.getJSONArray("picture_url_list").get(i).toString());
                        }
                        // Up to the first three URLs are shown and the remaining slots hidden. For
                        // example, two URLs show IvPhoto1 and IvPhoto2 and hide IvPhoto3, while
                        // five URLs show all three and ignore the last two.
                        if(photos.size()==0){

                            mIvPhoto1.setVisibility(View.GONE);
                            mIvPhoto2.setVisibility(View.GONE);
                            mIvPhoto3.setVisibility(View.GONE);
                        }else if(photos.size()==1){
                            mIvPhoto1.setVisibility(View.VISIBLE);
                            CommonUtils.showBigPhoto(photos.get(0).toString(),mIvPhoto1);
                            mIvPhoto2.setVisibility(View.GONE);
                            mIvPhoto3.setVisibility(View.GONE);
                        }else if(photos.size()==2){
                            mIvPhoto1.setVisibility(View.VISIBLE);
                            CommonUtils.showBigPhoto(photos.get(0).toString(),mIvPhoto1);
                            mIvPhoto2.setVisibility(View.VISIBLE);
                            CommonUtils.showBigPhoto(photos.get(1).toString(),mIvPhoto2);
                            mIvPhoto3.setVisibility(View.GONE);
                        }else if(photos.size()>=3){
                            mIvPhoto1.setVisibility(View.VISIBLE);
                            CommonUtils.showBigPhoto(photos.get(0).toString(),mIvPhoto1);
                            mIvPhoto2.setVisibility(View.VISIBLE);
                            CommonUtils.showBigPhoto(photos.get(1).toString(),mIvPhoto2);
                            mIvPhoto3.setVisibility(View.VISIBLE);
                            CommonUtils.showBigPhoto(photos.get(2).toString(),mIvPhoto3);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    ToastKit.showShort(FllowInDemandForGoods.this,apiResult.getMsg());
                }
            }
        },this);
    }

    /**
     * When the screen was opened with from set to "aglin", closing it also starts MainActivity. If
     * the extra is absent, the check is skipped.
     */
    @Override
    public void finish() {
        if(getIntent().getStringExtra("from")!=null){
            if(getIntent().getStringExtra("from").equals("aglin")){
                Intent intent=new Intent(this,MainActivity.class);
                startActivity(intent);
            }
        }
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Fetches the default shipping address. On success with a complete address object, it fills in
     * the name, phone and joined address, stores the id, and shows the address row in place of the
     * add-address row.
     */
    private void getDefultAdress() {
        ApiParam params = ApiParam.create();
        params.addParam("service", "ShippingAddress.GetDefaultByUserId");
        String userId="";
        try {
            userId=SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.addParam("userId", userId);
        Api.get("", params, new ApiCallback(this,true) {
            @Override
            public void handleFailure(Exception exception, String error) {
            }


            @Override
            public void handleSuccess(ApiResult apiResult) {
                // A non-zero code or a network failure leaves both rows as they were.
                if (apiResult.getCode() == 0) {
                    try {
                        mJSONObjectAdress = apiResult.getdata().getJSONObject("info").getJSONObject("shipping_address");
                        mTvName.setText(mJSONObjectAdress.getString("receiver"));
                        mTvPhoneNumber.setText(mJSONObjectAdress.getString("mobile"));
                        // The displayed address is province, city, district and street joined with
                        // no separators.
                        mTvAdress.setText(mJSONObjectAdress.getString("province")+mJSONObjectAdress.getString("city")+mJSONObjectAdress.getString("district")+mJSONObjectAdress.getString("shipping_address"));
                        AddressId=mJSONObjectAdress.getString("shipping_address_id");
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

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.RlayDefultAdress:
                // Both address rows open a picker with the same request code, and the result code
                // decides how the result is applied.
                Intent intent=new Intent(this,ManageAddressActivity.class);
                startActivityForResult(intent,REQUESTMANAGE);
                break;
            case R.id.RlayAddAdress:
                Intent intent1=new Intent(this,AddAdressActivity.class);
                startActivityForResult(intent1,REQUESTMANAGE);
                break;
            case R.id.IvDown:
                // An empty count is treated as "1" before CommonUtils.setUPAndDown runs with flag
                // 0, and the result replaces the text. This setText also fires the watcher, which
                // applies the same icon rules.
                if(mEtCount.getText().toString().length()==0){
                    mEtCount.setText(CommonUtils.setUPAndDown(0,"1"));
                }else{
                    mEtCount.setText(CommonUtils.setUPAndDown(0,mEtCount.getText().toString()));
                }
                Editable ea=mEtCount.getText();
                mEtCount.setSelection(ea.length());
                // Only a result of exactly "1" greys the down icon, and the up icon is always
                // reset to active here.
                if(mEtCount.getText().toString().equals("1")){
                    mIvDown.setImageResource(R.mipmap.yao_down_pretermission);
                }
                mIvUp.setImageResource(R.mipmap.yao_up);
                break;

            case R.id.IvUp:
                if(mEtCount.getText().toString().length()==0){
                    // IvUp uses flag 1. A result of "99" greys the up icon, and the down icon is
                    // always reset to active.
                    mEtCount.setText(CommonUtils.setUPAndDown(1,"1"));
                }else{
                    mEtCount.setText(CommonUtils.setUPAndDown(1,mEtCount.getText().toString()));
                }
                Editable e=mEtCount.getText();
                mEtCount.setSelection(e.length());
                if(mEtCount.getText().toString().equals("99")){
                    mIvUp.setImageResource(R.mipmap.yao_up_pretermission);
                }
                mIvDown.setImageResource(R.mipmap.yao_down);
                break;
            case R.id.TvNext:

               // Checks run in order and stop at the first failure: empty name, a name containing
               // "@", no address id, then no region.
               if(TextUtils.isEmpty(mEtNeedName.getText().toString())){
                   ToastKit.showShort(this,"还未填写商品名称");
               }else if(mEtNeedName.getText().toString().contains("@")){
                   ToastKit.showShort(this,"商品名称不能包含特殊字符");
               }else if(TextUtils.isEmpty(AddressId)){
                   ToastKit.showShort(this,"还未添加收货地址");
               }
               else if(TextUtils.isEmpty(country)){
                   ToastKit.showShort(this,"还未选择购买地");
               }
               else{
                   Intent intent2=new Intent(this,SureNeedActivity.class);
                   intent2.putExtra("needname",mEtNeedName.getText().toString());
                   intent2.putExtra("addressId",AddressId);
                   intent2.putExtra("buylocation",country);
                   // An empty count is sent as "1".
                   if(TextUtils.isEmpty(mEtCount.getText().toString())){
                       intent2.putExtra("count","1");
                   }else{
                       intent2.putExtra("count",mEtCount.getText().toString());
                   }
                   intent2.putStringArrayListExtra("photos",photos);
                   // Receiver, phone and address come from the displayed text, so they match
                   // whatever the last address load or pick wrote there.
                   intent2.putExtra("receiver",mTvName.getText().toString());
                   intent2.putExtra("mobile",mTvPhoneNumber.getText().toString());
                   intent2.putExtra("shipping_address",mTvAdress.getText().toString());
                   intent2.putExtra("type","follow");
                   // The requirement id received as "ReqId" is forwarded under the key "reqId".
                   intent2.putExtra("reqId",getIntent().getStringExtra("ReqId"));
                   startActivity(intent2);
                }
                break;
            case R.id.ALlayChoseArea:
                Intent intent4=new Intent(this,ChoseAreaActivity.class);
                startActivityForResult(intent4,REQUESTMANAGE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 0 is also Activity.RESULT_CANCELED, which a picker closed with back returns
        // with null data. The null check then leaves the address unchanged. Code 1 reloads the
        // default address, and code 2 carries a chosen country.
        if(resultCode==0){
            if(data!=null) {
                mTvName.setText(data.getStringExtra("receiver"));
                mTvPhoneNumber.setText(data.getStringExtra("mobile"));
                mTvAdress.setText(data.getStringExtra("shipping_address"));
                AddressId=data.getStringExtra("shipping_address_id");
            }
        }else if(resultCode==1){
            getDefultAdress();
        }else if(resultCode==2){
            country=data.getStringExtra("country");
            mTvCountry.setText(country);
        }
    }
}
