/*
 * Shows a confirmation page for a purchase request built from intent extras and sends it to the
 * server. The type extra chooses between a new requirement (Req_Requirement.Post) and a follow
 * order on an existing one (Req_Order.Create). For a new requirement, init() writes compressed
 * copies of the picked photos up front. publish() then posts the form, reads upload targets and
 * credentials from the reply, and hands each file to OSSUtils, finishing once every started upload
 * reports success. The buyer mode is COMPETE by default or ASSIGN after a buyer is picked in
 * ChoseBuyHandActivity. Every end state, success or failure, posts to the shared handler, which
 * closes the progress dialog and broadcasts addOrder.
 */
package com.cysalio.buygo.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.cysalio.buygo.iface.OSSUploadCallback;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.ImageFactory;
import com.cysalio.buygo.utils.OSSUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.CircleImageView;
import com.cysalio.buygo.view.TitleView;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.autolayout.AutoLinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SureNeedActivity extends BaseActivity implements View.OnClickListener {

    private TitleView mTitleView;
    private AutoLinearLayout mALlayShare;
    private ImageView mIvPhoto1;
    private ImageView mIvShareOrder;
    private ImageView mIvLeft;
    private ImageView mIvRight;
    private AutoLinearLayout mARLleft;
    private AutoLinearLayout mARLright;
    private TextView mTvNeedName;
    private TextView mTvPersonName;
    private TextView mTvCount;
    private TextView mTvBuyLocation;
    private TextView mTvName;
    private TextView mTvPhoneNumber;
    private TextView mTvAdress;
    private TextView mTvPublish;
    private CircleImageView mCIvIcon;
    /**
     * Buyer mode: 0 means any buyer may take the order (COMPETE), 1 means the buyer chosen in
     * ChoseBuyHandActivity (ASSIGN, sent with buyHandId).
     */
    private int type=0;
    private String buyHandId;
    /**
     * Photo list from the photos extra: local file paths for a new requirement, used as-is as
     * image URIs for a follow order.
     */
    private ArrayList mArrayList;
    private TextView mTvPicNumber;
    private Boolean shareOrder=true;   //是否分享
    private String addressId;
    /**
     * Number of finished uploads in the current publish, compared against the uploads started.
     */
    int count=0;
    private int fromtype = 0; //请求的类型  0 发需求    1跟单
    /**
     * Paths of the copies made by copressImage(); only filled when fromtype is 0, and it may be
     * shorter than mArrayList if a photo fails to compress.
     */
    ArrayList<String> uploadList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sure_need);
        super.onCreate(savedInstanceState);
    }
    /**
     * Created when publishing starts and closed by handler.
     */
    ProgressDialog dialog;
    @Override
    protected void init() {
        mTitleView= (TitleView) findViewById(R.id.myTitle);
        mALlayShare=(AutoLinearLayout)findViewById(R.id.ALlayShare);
        mTvPicNumber=(TextView)findViewById(R.id.TvPicNumber);
        // Only the exact extra value follow switches to follow mode; a missing or other value
        // means a new requirement, where the share option stays visible.
        if(getIntent().getStringExtra("type") != null && getIntent().getStringExtra("type").equals("follow")){
            mTitleView.setTitle("确认跟单需求");
            fromtype = 1 ;
            mALlayShare.setVisibility(View.GONE);
        } else {
            mTitleView.setTitle("确认需求");
            fromtype = 0 ;
        }

        mIvPhoto1=(ImageView)findViewById(R.id.IvPhoto1);
        mIvShareOrder=(ImageView)findViewById(R.id.IvShareOrder);
        mIvLeft=(ImageView)findViewById(R.id.IvLeft);
        mIvRight=(ImageView)findViewById(R.id.IvRight);
        mTvNeedName=(TextView)findViewById(R.id.TvNeedName);
        mTvPersonName=(TextView)findViewById(R.id.TvPersonName);
        mTvCount=(TextView)findViewById(R.id.TvCount);
        mTvBuyLocation=(TextView)findViewById(R.id.TvBuyLocation);
        mTvName=(TextView)findViewById(R.id.TvName);
        mTvPhoneNumber=(TextView)findViewById(R.id.TvPhoneNumber);
        mTvAdress=(TextView)findViewById(R.id.TvAdress);
        mTvPublish=(TextView)findViewById(R.id.TvPublish);
        mCIvIcon=(CircleImageView)findViewById(R.id.CIvIcon);
        mARLleft=(AutoLinearLayout)findViewById(R.id.ARLleft);
        mARLright=(AutoLinearLayout)findViewById(R.id.ARLright);
        mArrayList =  getIntent().getStringArrayListExtra("photos");
        mTvPublish.setOnClickListener(this);
        mARLleft.setOnClickListener(this);
        mARLright.setOnClickListener(this);
        // The caller must supply the photos extra, since its size is read directly; 3 photos show
        // as 3P.
        mTvPicNumber.setText(mArrayList.size()+"P");
        if (mArrayList.size()>0){
            if(fromtype == 0){
                ImageLoader.getInstance().displayImage("file://"+mArrayList.get(0),mIvPhoto1);
            } else if (fromtype == 1) { //跟单
                ImageLoader.getInstance().displayImage(mArrayList.get(0).toString(),mIvPhoto1);
            }

            mIvPhoto1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(fromtype == 0 ) {
                        ArrayList list = new ArrayList<>();
                        for (int i = 0; i < mArrayList.size(); i++) {
                            list.add("file://"+mArrayList.get(i).toString());
                        }
                        CommonUtils.showBigImageView(SureNeedActivity.this, list,0);
                    } else if (fromtype == 1) {
                        CommonUtils.showBigImageView(SureNeedActivity.this, mArrayList,0);
                    }

                }
            });
        }
        mTvNeedName.setText(getIntent().getStringExtra("needname"));
        mTvCount.setText(getIntent().getStringExtra("count"));
        mTvBuyLocation.setText(getIntent().getStringExtra("buylocation"));
        mTvName.setText(getIntent().getStringExtra("receiver"));
        mTvPhoneNumber.setText(getIntent().getStringExtra("mobile"));
        mTvAdress.setText(getIntent().getStringExtra("shipping_address"));
        addressId =  getIntent().getStringExtra("addressId");
        mIvShareOrder.setOnClickListener(this);
        // Only new requirements need compressed copies; publish() reads uploadList, which this
        // fills before init() returns.
        if(fromtype == 0 ) copressImage();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ARLleft:
                // Going back to COMPETE only swaps the radio icons; the earlier buyHandId is kept,
                // but publish() and followOrder() ignore it while type is 0.
                if(type!=0){
                    mIvLeft.setImageResource(R.mipmap.icon_select_cycle);
                    mIvRight.setImageResource(R.mipmap.icon_empty_cycle);
                    type=0;
                }
                break;
            case R.id.ARLright:
                // The chosen buyer comes back through onActivityResult with result code 4.
                Intent intent=new Intent(this,ChoseBuyHandActivity.class);
                startActivityForResult(intent,0);
                break;
            case R.id.IvShareOrder:
                // Flips the share flag that publish() sends as isShare; it starts as true.
                if(shareOrder){
                    mIvShareOrder.setImageResource(R.mipmap.icon_empty_cycle);
                    shareOrder=false;
                }else {
                    mIvShareOrder.setImageResource(R.mipmap.yao_icon_chose);
                    shareOrder=true;
                }
                break;
            case R.id.TvPublish:
                // Disabling the button blocks repeat submits; only the failure paths turn it back
                // on, plus the last upload success in publish().
                mTvPublish.setClickable(false);
                dialog= ProgressDialog.show(this, "正在请求网络数据", "请等候", true);
                if(fromtype == 0){
                    publish();
                } else if (fromtype == 1) {
                    followOrder();
                }

                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 4 carries a chosen buyer; any other result leaves the current mode and
        // buyer as they are.
        if (resultCode == 4) {
            buyHandId = data.getStringExtra("id");
            String name = data.getStringExtra("name");
            // Long names are cut for display, e.g. a 10-character name shows its first 7
            // characters followed by ....
            if (name.length() > 7) {
                mTvPersonName.setText(name.substring(0, 7) + "...");
            }else{
                mTvPersonName.setText(name);
            }
            String url = data.getStringExtra("iconurl");
            ImageLoader.getInstance().displayImage(url, mCIvIcon);
            mIvLeft.setImageResource(R.mipmap.icon_empty_cycle);
            mIvRight.setImageResource(R.mipmap.icon_select_cycle);
            type=1;
        }
    }

    /**
     * Each end state posts an empty message here and its contents are not read; the dialog is
     * dismissed and addOrder broadcast whenever a dialog has been created.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (dialog != null) {
                dialog.dismiss();
                Intent intent = new Intent("addOrder");
                sendBroadcast(intent);
            }
        }
    };
    /**
     * Creates an order against the existing requirement reqId, reusing the region, quantity and
     * shipping address from the intent and the buyer mode chosen on this screen.
     */
    private void followOrder(){
        ApiParam param = ApiParam.create ();
        param.addParam ("service","Req_Order.Create");
        String userId = "";
        try {
            // A JSONException leaves userId empty and the request still goes out with it.
            userId =  SharedPreferencesKit.getJsonObject (this, "userinfor").getString ("user_id");
        } catch (JSONException e) {
            e.printStackTrace ();
        }
        param.addParam ("userId",userId);
        if (type == 0) {
            param.addParam("buyerMode", "COMPETE");
        } else { //指定
            param.addParam("buyerMode", "ASSIGN");
            param.addParam("buyerUserId",buyHandId);
        }
        param.addParam ("reqId",getIntent ().getStringExtra ("reqId"));
        param.addParam ("region",getIntent ().getStringExtra ("buylocation"));
        param.addParam ("quantity",getIntent ().getStringExtra ("count"));
        param.addParam ("shippingAddressId",addressId);

        Api.get ("",param,new ApiCallback (this) {
            @Override
            public void handleSuccess (ApiResult result) {

                // On success the dialog is closed and the success page opens with type follow,
                // while this screen stays open with the button still disabled.
                if(result.getCode() == 0){
                    handler.sendEmptyMessage(0x124);
                    Intent intent = new Intent(SureNeedActivity.this,PublishSuccedActivity.class);
                    intent.putExtra("type","follow");
                    startActivity(intent);
                }else{
                    ToastKit.showShort(SureNeedActivity.this,"发布失败，请稍后重试");
                    mTvPublish.setClickable(true);
                    handler.sendEmptyMessage(0x124);
                }

            }

            @Override
            public void handleFailure (Exception e, String msg) {
                mTvPublish.setClickable(true);
                handler.sendEmptyMessage(0x124);
                ToastKit.showShort(SureNeedActivity.this,"发布失败，请稍后重试");
            }
        },this);
    }

    /**
     * Recreates the Image folder under Const.FILE_PATH, then writes a copy of each photo through
     * ImageFactory.ratioAndGenThumb with bounds 1280 and 768, named png plus its index, e.g. png0,
     * png1.
     */
    private void copressImage() {
        uploadList = new ArrayList<String>();
        File fdir = new File(Const.FILE_PATH + "Image/");
        if (fdir.exists()) {
            fdir.delete();
        }
        if (!fdir.exists()) {
            fdir.mkdirs();
        }
        for (int i = 0; i < mArrayList.size(); i++) {
            File f = new File(Const.FILE_PATH + "Image/", "png" + i);
            // An old file from an earlier run is removed first so the new output replaces it.
            if (f.exists()) {
                f.delete();
            }
            try {
                ImageFactory.ratioAndGenThumb(mArrayList.get(i).toString(),f.getPath(), 1280f, 768f, false);
                // Added only after ratioAndGenThumb returns; a FileNotFoundException skips that
                // photo, so later files sit one index lower in uploadList.
                uploadList.add(f.getPath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Depends on copressImage() having filled uploadList in init(); picAmount sends the number of
     * compressed files.
     */
    private void publish(){
        ApiParam param = ApiParam.create();
        param.addParam("service","Req_Requirement.Post");
        String userId = "";
        try {
            userId =  SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId",userId);
        if(type==0){
            param.addParam("buyerMode","COMPETE");
        }else{
            param.addParam("buyerMode","ASSIGN");
            param.addParam("buyerUserId",buyHandId);
        }
        param.addParam("productName",getIntent().getStringExtra("needname"));
        param.addParam("region",getIntent().getStringExtra("buylocation"));
        param.addParam("quantity",getIntent().getStringExtra("count"));
        param.addParam("shippingAddressId",addressId);
        param.addParam("picAmount",uploadList.size());
        // isShare is sent as the text true or false.
        if (shareOrder){
            param.addParam("isShare", "true");
        }else {
            param.addParam("isShare", "false");
        }

        Api.get("", param, new ApiCallback(this,true) {
            @Override
            public void handleSuccess(ApiResult result) {
                if(result.getCode()==0) {
                    try {
                        JSONArray object = result.getdata().getJSONObject("info").getJSONArray("object_list");
                        // An empty object_list means no uploads are needed, so the publish
                        // completes at once.
                        if(object.length() == 0){
                            handler.sendEmptyMessage(0x124);
                            Intent intent = new Intent(SureNeedActivity.this, PublishSuccedActivity.class);
                            startActivity(intent);
                            count=0;
                            finish();
                        } else {
                            String callbackurl = result.getdata().getJSONObject("info").getString("callback_url");
                            String callbackbody = result.getdata().getJSONObject("info").getString("callback_body");

                            // The sts object supplies the credentials, bucket, endpoint and
                            // expiration that every OSSUtils below receives.
                            String accessKeyId = result.getdata().getJSONObject("info").getJSONObject("sts").getString("access_key_id");
                            String accessKeySecret = result.getdata().getJSONObject("info").getJSONObject("sts").getString("access_key_secret");
                            String securityToken = result.getdata().getJSONObject("info").getJSONObject("sts").getString("security_token");
                            String bucket = result.getdata().getJSONObject("info").getJSONObject("sts").getString("bucket");
                            String endPoint = result.getdata().getJSONObject("info").getJSONObject("sts").getString("endpoint");
                            String expiration = result.getdata().getJSONObject("info").getJSONObject("sts").getString("expiration");
                            // Uploads pair object_list entry i with uploadList file i; taking the
                            // smaller size keeps either list from being indexed past its end, e.g.
                            // 3 entries and 2 files start 2 uploads and total is 2.
                            final int total = Math.min(object.length(), uploadList.size());
                            // Reset before any upload starts, since the callbacks below compare it
                            // to total.
                            count = 0;
                            for (int i = 0; i < total; i++) {
                                new OSSUtils(object.get(i).toString(), uploadList.get(i),  callbackurl,callbackbody, SureNeedActivity.this,
                                        accessKeyId,accessKeySecret,securityToken,expiration,bucket,endPoint, new OSSUploadCallback() {
                                    @Override
                                    public void ossOnSuccess(PutObjectRequest request, PutObjectResult result) {
                                        // The screen finishes only when successes reach the number
                                        // of uploads started; with 3 uploads, the third success
                                        // does it. count is reset so a later publish starts from 0.
                                        count++;
                                        if (count == total) {
                                            Intent intent = new Intent(SureNeedActivity.this, PublishSuccedActivity.class);
                                            startActivity(intent);
                                            count = 0;
                                            mTvPublish.setClickable(true);
                                            handler.sendEmptyMessage(0x124);
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void ossOnFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                                        // Any single failed upload shows the error and re-enables
                                        // the button; the screen stays open.
                                        ToastKit.showShort(SureNeedActivity.this, "发布失败，请稍后重试");
                                        mTvPublish.setClickable(true);
                                        handler.sendEmptyMessage(0x124);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastKit.showShort(SureNeedActivity.this,"发布失败，请稍后重试");
                        mTvPublish.setClickable(true);
                        handler.sendEmptyMessage(0x124);
                    }
                }else{
                   // A non-zero code is shown as a generic failure; the server message is not
                   // displayed.
                   ToastKit.showShort(SureNeedActivity.this,"发布失败，请稍后重试");
                   mTvPublish.setClickable(true);
                   handler.sendEmptyMessage(0x124);
                }
            }

            @Override
            public void handleFailure(Exception e,String msg) {
                // Network or request errors end the same way as a rejected request.
                mTvPublish.setClickable(true);
                handler.sendEmptyMessage(0x124);
                ToastKit.showShort(SureNeedActivity.this,"发布失败，请稍后重试");
            }
        },this);
    }

}
