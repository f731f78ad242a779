/*
 * Shows a confirmation pop-up for a purchase request built from intent extras. On confirm it posts
 * the request, then uploads any attached photos before opening MyBuyActivity. init fills the views
 * from the extras, and a tap on the confirm view disables it, creates the progress dialog and
 * calls publishOrder. publishOrder compresses the photos into uploadList and sends the request.
 * Depending on how many object keys come back, it either finishes at once or starts one upload per
 * key. The shared count field tallies finished uploads, and the handler dismisses the dialog on
 * every message it handles.
 */
package com.cysalio.buygo.activity;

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
import com.cysalio.buygo.view.MyProgressDialog;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.autolayout.AutoLinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SureNeedPopActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mIvDelete;
    private RoundedImageView mXIv1;
    private RoundedImageView mXIv2;
    private RoundedImageView mXIv3;
    private AutoLinearLayout mLayPoint;
    private AutoLinearLayout mALayImages;
    private TextView mTvGoodName;
    private TextView mTvLocation;
    private TextView mTvCount;
    private TextView mTvPersonName;
    private TextView mTvSure;
    /**
     * Local file paths of the chosen photos, from the "photos" extra. The field is null when that
     * extra is absent, and setPhotos and copressImage both check for that.
     */
    private ArrayList<String> mArrayList;
    private String addressId;
    private View mVLine;
    private CircleImageView mCIvIcon;
    /**
     * Read from the "type" extra, defaulting to 0. A value of 0 sends buyerMode COMPETE; any other
     * value sends ASSIGN with buyHandId, and only 1 shows the person row.
     */
    private int type;
    private String buyHandId;
    private String personUrl;
    private String buyHandname;
    /**
     * Created anew on each confirm tap. handleFailure and the handler are what dismiss it.
     */
    MyProgressDialog dialog;
    /**
     * Finished uploads in the current submission. It is reset to 0 on each confirm tap and after
     * the last upload succeeds.
     */
    private int count;
    /**
     * Sent as the isShare string. It stays true when the "shareOrder" extra is missing.
     */
    private Boolean shareOrder = true;
    /**
     * Paths of the compressed copies, rebuilt by copressImage on every publish. Entry i is
     * uploaded under object key i.
     */
    ArrayList<String> uploadList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the zoom-in enter animation; finish sets the matching zoom-out exit.
        overridePendingTransition(R.anim.zoom_in, 0);
        setContentView(R.layout.activity_sure_need_pop);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit animation applies to this activity closing.
        overridePendingTransition(0, R.anim.zoom_out);
    }

    @Override
    protected void init() {
        mIvDelete = (ImageView) this.findViewById(R.id.IvDelete);
        mXIv1 = (RoundedImageView) this.findViewById(R.id.XIv1);
        mXIv2 = (RoundedImageView) this.findViewById(R.id.XIv2);
        mXIv3 = (RoundedImageView) this.findViewById(R.id.XIv3);
        mLayPoint = (AutoLinearLayout) this.findViewById(R.id.LayPoint);
        mALayImages = (AutoLinearLayout) this.findViewById(R.id.ALayImages);
        mTvGoodName = (TextView) this.findViewById(R.id.TvGoodName);
        mTvLocation = (TextView) this.findViewById(R.id.TvLocation);
        mTvCount = (TextView) this.findViewById(R.id.TvCount);
        mTvPersonName = (TextView) this.findViewById(R.id.TvPersonName);
        mTvSure = (TextView) this.findViewById(R.id.TvSure);
        mCIvIcon = (CircleImageView) this.findViewById(R.id.CIvIcon);
        mVLine = this.findViewById(R.id.VLine);

        // The views are added in this order, so photo i from mArrayList is shown in the i-th view.
        ArrayList<ImageView> list = new ArrayList<ImageView>();
        list.add(mXIv1);
        list.add(mXIv2);
        list.add(mXIv3);
        mIvDelete.setOnClickListener(this);
        mTvSure.setOnClickListener(this);
        mArrayList = getIntent().getStringArrayListExtra("photos");
        setPhotos(list);
        mTvGoodName.setText(getIntent().getStringExtra("needname"));
        // Prefixes the quantity with "X", so a count extra of "3" shows as "X3".
        mTvCount.setText("X" + getIntent().getStringExtra("count"));
        mTvLocation.setText(getIntent().getStringExtra("buylocation"));
        addressId = getIntent().getStringExtra("addressId");
        type = getIntent().getIntExtra("type",0);
        shareOrder = getIntent().getBooleanExtra("shareOrder",true);
        // Only type 1 shows the divider and person row, with name and avatar taken from the
        // extras.
        if (type == 1){
            mVLine.setVisibility(View.VISIBLE);
            mLayPoint.setVisibility(View.VISIBLE);
            buyHandId = getIntent().getStringExtra("personId");
            personUrl = getIntent().getStringExtra("personurl");
            buyHandname = getIntent().getStringExtra("personName");
            mTvPersonName.setText(buyHandname);
            CommonUtils.showICon(personUrl,mCIvIcon);
        }
    }

    private void setPhotos(ArrayList<ImageView> list){
        if (mArrayList != null && mArrayList.size() > 0) {
            mALayImages.setVisibility(View.VISIBLE);
            for (int i = 0; i < mArrayList.size(); i++) {
                CommonUtils.showBigPhoto("file://"+mArrayList.get(i).toString(), list.get(i));
            }
        }
    }

    /**
     * Rebuilds uploadList from scratch. For photo i it writes a scaled copy named "png" + i (png0,
     * png1, …) into the Image folder under Const.FILE_PATH. A photo whose source raises
     * FileNotFoundException is skipped, so uploadList can be shorter than mArrayList, and later
     * entries then move down one index.
     */
    private void copressImage() {

        uploadList = new ArrayList<String>();
        File fdir = new File(Const.FILE_PATH + "Image/");
        if (fdir.exists()) fdir.delete();
        // Makes sure the folder exists before any copy is written into it.
        if (!fdir.exists()) fdir.mkdirs();
        for (int i = 0;mArrayList != null && i < mArrayList.size();i++) {

            File f = new File(Const.FILE_PATH + "Image/",  "png" + i);
            // Removes a copy left by an earlier submission under the same name.
            if (f.exists()) f.delete();

            try {
                // The path is added to uploadList only if this call returns without throwing.
                ImageFactory.ratioAndGenThumb(mArrayList.get(i).toString(), f.getPath(), 1280f, 768f, false);
                uploadList.add(f.getPath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.TvSure:
                // Prevents a second tap from posting a second request while this one runs. Every
                // failure path and the final upload success enable it again.
                mTvSure.setClickable(false);
                count = 0;
                dialog = new MyProgressDialog(this, "正在请求网络数据...");
                publishOrder();
                break;
            case R.id.IvDelete:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the Req_Requirement.Post parameters from the stored user info, the mode fields and
     * the intent extras. It then calls the server and handles the reply in the callback below.
     */
    private void publishOrder() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Requirement.Post");
        String userId = "";
        // If the stored user info has no user_id, the JSONException is caught and an empty userId
        // is sent.
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        if (type == 0) {
            param.addParam("buyerMode", "COMPETE");
        } else {
            param.addParam("buyerMode", "ASSIGN");
            param.addParam("buyerUserId",buyHandId);
        }
        // Product name, region and quantity are read again from the intent extras, not from the
        // views.
        param.addParam("productName", getIntent().getStringExtra("needname"));
        param.addParam("region", getIntent().getStringExtra("buylocation"));
        param.addParam("quantity", getIntent().getStringExtra("count"));
        param.addParam("shippingAddressId", addressId);
        // Tells the server how many keys to return in object_list. Key i is uploaded from
        // uploadList entry i, so photos are compressed first and only readable ones counted.
        copressImage();
        param.addParam("picAmount", uploadList.size());
        if (shareOrder){
            param.addParam("isShare","true");
        }else{
            param.addParam("isShare","false");
        }

        Api.get("", param, new ApiCallback(this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
                // Network failure: enables the button again, closes the dialog directly and shows
                // the failure toast.
                mTvSure.setClickable(true);
                dialog.dismiss();
                ToastKit.showShort(SureNeedPopActivity.this, "发布失败，请稍后重试");
            }

            @Override
            public void handleSuccess(ApiResult result) {
                // Only code 0 proceeds. Any other code shows the toast, enables the button again
                // and posts 291, which only closes the dialog.
                if (result.getCode() == 0) {
                    try {
                        JSONArray object = result.getdata().getJSONObject("info").getJSONArray("object_list");
                        // With no keys returned there is nothing to upload. Message 292 shows the
                        // success toast and sends the addOrder broadcast, then MyBuyActivity opens
                        // and this screen closes.
                        if(object.length() == 0){
                             //直接发送
                            handler.sendEmptyMessage(292);
                            Intent intent = new Intent(SureNeedPopActivity.this, MyBuyActivity.class);
                            startActivity(intent);
                            count = 0;
                            finish();
                        }else {
                            //上传图片
                            String callbackurl = result.getdata().getJSONObject("info").getString("callback_url");
                            String callbackbody = result.getdata().getJSONObject("info").getString("callback_body");
                            String accessKeyId = result.getdata().getJSONObject("info").getJSONObject("sts").getString("access_key_id");
                            String accessKeySecret = result.getdata().getJSONObject("info").getJSONObject("sts").getString("access_key_secret");
                            String securityToken = result.getdata().getJSONObject("info").getJSONObject("sts").getString("security_token");
                            String bucket = result.getdata().getJSONObject("info").getJSONObject("sts").getString("bucket");
                            String endPoint = result.getdata().getJSONObject("info").getJSONObject("sts").getString("endpoint");
                            String expiration = result.getdata().getJSONObject("info").getJSONObject("sts").getString("expiration");
                            // Caps the uploads at whichever list is shorter. For example, 3 keys
                            // and 2 compressed files give 2 uploads, and success waits for 2.
                            final int total = Math.min(object.length(), uploadList.size());
                            for (int i = 0 ;i < total;i++){
                                // Each upload gets key i and file i plus the same credentials and
                                // callback settings, and has its own callback instance that
                                // updates the shared count.
                                new OSSUtils(object.get(i).toString(), uploadList.get(i), callbackurl, callbackbody, SureNeedPopActivity.this, accessKeyId, accessKeySecret, securityToken,expiration,bucket,endPoint,new OSSUploadCallback() {
                                    @Override
                                    public void ossOnSuccess(PutObjectRequest request, PutObjectResult result) {
                                        // Counts finished uploads for this submission. Only when
                                        // every upload is done does it open MyBuyActivity and
                                        // finish, so the order in which uploads finish doesn't
                                        // matter. For example, with 3 photos this is the third
                                        // success.
                                        count = count + 1;
                                        if (count == total){
                                            Intent intent = new Intent(SureNeedPopActivity.this, MyBuyActivity.class);
                                            startActivity(intent);
                                            count = 0;
                                            mTvSure.setClickable(true);
                                            handler.sendEmptyMessage(292);
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void ossOnFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                                        // A single failed upload shows the toast, enables the
                                        // button again and posts 291 to close the dialog. count is
                                        // left as is and the screen stays open.
                                        ToastKit.showShort(SureNeedPopActivity.this, "发布失败，请稍后重试");
                                        mTvSure.setClickable(true);
                                        handler.sendEmptyMessage(291);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply is treated like a failed publish.
                        e.printStackTrace();
                        ToastKit.showShort(SureNeedPopActivity.this, "发布失败，请稍后重试");
                        mTvSure.setClickable(true);
                        handler.sendEmptyMessage(291);
                    }
                } else {
                    ToastKit.showShort(SureNeedPopActivity.this, "发布失败，请稍后重试");
                    mTvSure.setClickable(true);
                    SureNeedPopActivity.this.handler.sendEmptyMessage(291);
                }
            }
        }, this);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity. Every
     * message closes the dialog, and only 292 also shows the success toast and broadcasts
     * "addOrder".
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (dialog != null)
                dialog.dismiss();
            if (msg.what == 292){
                ToastKit.showShort(SureNeedPopActivity.this, "发布成功");
                Intent intent = new Intent("addOrder");
                SureNeedPopActivity.this.sendBroadcast(intent);
            }
        }
    };
}
