/*
 * Lets the user crop the first selected image, saves the crop as a JPEG, and hands it on according
 * to Const.PHOTOCHOSE. init loads the first path from the select_result extra into ClipImageLayout
 * and wires the confirm view. A tap clips and saves through saveBitmap. A value of 1 uploads the
 * result as the avatar; 2 opens FillInDemandForGoods, 4 opens RegisterTwoActivity, and any other
 * value opens PublishDynamicActivity, each with the saved file in the "path" extra. upDataIcon
 * gets an upload key and temporary credentials from the server and then uploads the file.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.base.BaseApplication;
import com.cysalio.buygo.iface.OSSUploadCallback;
import com.cysalio.buygo.utils.OSSUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.ClipImageLayout;
import com.cysalio.buygo.view.TitleView;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class SurePhotoActivity extends BaseActivity {

    /**
     * Extra key under which the list of selected image paths is read.
     */
    public static final String EXTRA_RESULT = "select_result";
    private TitleView mTitleView;
    private TextView mTextView;
    private ClipImageLayout mClipImageLayout;
    private Bitmap myBitmap;
    private Uri imageUri;
    /**
     * Paths from the EXTRA_RESULT extra; only the first is used.
     */
    private ArrayList<String> mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sure_photo);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mList = new ArrayList<>();
        mList = getIntent().getStringArrayListExtra(EXTRA_RESULT);
        mTitleView = (TitleView) this.findViewById(R.id.myTitle);
        mTitleView.setTitle("裁剪图片");
        mTextView = (TextView) this.findViewById(R.id.TvSureNextStep);
        mClipImageLayout = (ClipImageLayout) findViewById(R.id.id_clipImageLayout);
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks repeated saves. It is re-enabled right away when another screen is opened,
                // and for the avatar path when the upload ends.
                mTextView.setClickable(false);

                String path = saveBitmap(mClipImageLayout.clip());
                // Const.PHOTOCHOSE is static state set before this screen opens. Only value 1
                // keeps the button disabled until the avatar upload ends.
                if (Const.PHOTOCHOSE == 1) {
                    upDataIcon(path);
                } else if (Const.PHOTOCHOSE == 2) {
                    mTextView.setClickable(true);
                    Intent intent = new Intent(SurePhotoActivity.this, FillInDemandForGoods.class);
                    intent.putExtra("path", path);
                    startActivity(intent);
                } else if (Const.PHOTOCHOSE == 4) {
                    mTextView.setClickable(true);
                    Intent intent = new Intent(SurePhotoActivity.this, RegisterTwoActivity.class);
                    intent.putExtra("path", path);
                    startActivity(intent);
                } else {
                    mTextView.setClickable(true);
                    Intent intent = new Intent(SurePhotoActivity.this, PublishDynamicActivity.class);
                    intent.putExtra("path", path);
                    startActivity(intent);
                }
            }
        });
        // With an empty list nothing is loaded into the crop view.
        if (mList.size() > 0) {
            mClipImageLayout.setImage("file://" + mList.get(0));
        }
    }

    /**
     * Requests User.UpdateAvatar for the stored user id, or an empty id if user_id is missing. The
     * reply supplies the storage key and credentials, and the cropped file at path is then
     * uploaded under that key.
     */
    private void upDataIcon(final String path) {
        ApiParam param = ApiParam.create();
        param.addParam("service", "User.UpdateAvatar");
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
                mTextView.setClickable(true);
                ToastKit.showShort(SurePhotoActivity.this, "上传头像失败，稍后重试");
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // A single key is expected here, since only one image is uploaded.
                        String object = result.getdata().getJSONObject("info").getString("object");
                        String callbackurl = result.getdata().getJSONObject("info").getString("callback_url");
                        String callbackbody = result.getdata().getJSONObject("info").getString("callback_body");
                        String accessKeyId = result.getdata().getJSONObject("info").getJSONObject("sts").getString("access_key_id");
                        String accessKeySecret = result.getdata().getJSONObject("info").getJSONObject("sts").getString("access_key_secret");
                        String securityToken = result.getdata().getJSONObject("info").getJSONObject("sts").getString("security_token");
                        String bucket = result.getdata().getJSONObject("info").getJSONObject("sts").getString("bucket");
                        String endPoint = result.getdata().getJSONObject("info").getJSONObject("sts").getString("endpoint");
                        String expiration = result.getdata().getJSONObject("info").getJSONObject("sts").getString("expiration");
                        new OSSUtils(object, path, callbackurl, callbackbody, SurePhotoActivity.this, accessKeyId, accessKeySecret, securityToken,expiration,bucket,endPoint,new OSSUploadCallback() {
                            @Override
                            public void ossOnSuccess(PutObjectRequest request, PutObjectResult result) {
                                // On success it sends the "freshenInfo" broadcast, then closes the
                                // image picker activity and this screen.
                                mTextView.setClickable(true);
                                Intent intent = new Intent("freshenInfo");
                                sendBroadcast(intent);
                                BaseApplication.finishActivity("MultiImageSelectorActivity");
                                finish();
                            }

                            @Override
                            public void ossOnFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                                // On upload failure the screen stays open with the button enabled,
                                // so the user can tap again.
                                mTextView.setClickable(true);
                                ToastKit.showShort(SurePhotoActivity.this, "上传头像失败，稍后重试");
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mTextView.setClickable(true);
                        // A reply missing any expected key ends the same way as a failed upload.
                        ToastKit.showShort(SurePhotoActivity.this, "上传头像失败，稍后重试");
                    }
                } else {
                    // A nonzero code is treated like a failed upload.
                    mTextView.setClickable(true);
                    ToastKit.showShort(SurePhotoActivity.this, "上传头像失败，稍后重试");
                }
            }
        }, this);
    }

    /**
     * 将Bitmap保存为JPEG文件，返回文件路径，失败时返回null
     */
    public String saveBitmap(Bitmap bitmap) {
        // Always writes to the same file, "photo", in the Image folder, so each crop replaces the
        // previous one. savePath is set only after the JPEG has been written at quality 100 and
        // the stream closed, so any exception leaves it null.
        String savePath = null;
        File fdir = new File(Const.FILE_PATH + "Image/");
        if (!fdir.exists()) fdir.mkdirs();
        File file = new File(Const.FILE_PATH + "Image/", "photo");
        if (file.exists()) file.delete();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // The bitmap is recycled here, so the caller must not use it after this returns.
            bitmap.recycle();
            savePath = file.getPath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return savePath;
    }
}
