/*
 * Lets a user write a post with a title, a body and up to nine images, choose one of three tags,
 * and publish it. The title-bar button checks both text fields and then opens a full-screen popup
 * for the tag. The popup's publish button sends the text to the server. If images were chosen, the
 * server's reply supplies upload credentials and one object name per image. The images are shrunk
 * into a local folder, one upload is started for each, and a shared counter detects the last
 * success. A Handler closes the progress dialog and, once every upload has succeeded, broadcasts a
 * refresh and closes; finish() asks for confirmation while unsent input remains.
 */
package com.cysalio.buygo.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.HAdapter;
import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.iface.OSSUploadCallback;
import com.cysalio.buygo.utils.ImageFactory;
import com.cysalio.buygo.utils.OSSUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.HorizontialListView;
import com.cysalio.buygo.view.MultiImageSelector;
import com.cysalio.buygo.view.TitleView;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONException;

public class PublishNoteActivity extends BaseActivity implements View.OnClickListener {
    private TitleView mTitleView;
    private EditText mEtContent;
    private EditText mEtTitle;
    private ImageView mIvChose;
    private TextView mTvCount;
    private TextView mTvShow;
    private HorizontialListView mHLv;
    private HAdapter mHAdapter;
    /**
     * Number of image slots still free out of nine. pickImage uses it as the picker's limit, and
     * onActivityResult lowers it by one for each image returned.
     */
    private int count = 9;
    private LinearLayout mLayPhoto;
    private PopupWindow popupWindow;
    private AutoRelativeLayout mRlayLife;
    private AutoRelativeLayout mRlayWork;
    private AutoRelativeLayout mRlayNews;
    private ImageView mIvSelect1;
    private ImageView mIvSelect2;
    private ImageView mIvSelect3;
    private TextView mTvPbulish;
    /**
     * Selected image paths in the order they were picked. The same list is given to HAdapter and
     * its size is sent as picCount. The i-th entry lines up with the i-th compressed file and the
     * i-th object name from the server.
     */
    private ArrayList path;
    private int selectType = 1;//1: LIFE, 2: JOB, 3: INTEREST
    /**
     * Paths of the compressed copies, rebuilt by copressImage. An image whose compression throws
     * FileNotFoundException is left out, so this list can be shorter than path.
     */
    private ArrayList uploadList;
    private ProgressDialog dialog;
    /**
     * Counts successful uploads across the upload callbacks. It goes back to 0 after the last
     * success or after any failure.
     */
    int upcount = 0;


    public static final String EXTRA_RESULT = "select_result";
    private static final int REQUEST_IMAGE = 2;
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    /**
     * When true, finish() closes without asking. It is set after a successful publish or when the
     * user confirms leaving.
     */
    private Boolean publishSucced = false;



    @Override
    public void finish() {
        // The screen closes without asking only when nothing is pending: no images, an empty title
        // and empty content. For example, a typed title alone brings up the confirmation dialog.
        if (publishSucced||(path.size()<=0&&TextUtils.isEmpty(mEtTitle.getText())&&TextUtils.isEmpty(mEtContent.getText()))){
            super.finish();

        }else {
            AlertDialog.Builder  builder = new AlertDialog.Builder(this);
            builder.setMessage("未发布完成，确定退出发布吗？");
            builder.setTitle("提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is set before finish() is called again, so the second call takes
                    // the first branch instead of reopening this dialog.
                    publishSucced = true;
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_publish_note);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void init() {
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("发布帖子");
        mTitleView.setTitleRight(R.string.next_step, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is checked before the content, and the tag popup opens only when both
                // are filled. So publish() always runs with non-blank text.
                if(TextUtils.isEmpty(mEtTitle.getText().toString())){
                    ToastKit.showShort(PublishNoteActivity.this,"请填写帖子标题");
                }else if(TextUtils.isEmpty(mEtContent.getText().toString())){
                    ToastKit.showShort(PublishNoteActivity.this,"请填写帖子内容");
                }else {
                    showPopwindow();
                }





            }
        });
        mEtContent = (EditText) findViewById(R.id.EtContent);
        mEtTitle = (EditText) findViewById(R.id.EtTitle);
        // MaxTextLengthFilter keeps one less than its argument, so the title accepts at most 26
        // characters.
        mEtTitle.setFilters(new InputFilter[] {new MaxTextLengthFilter(27)});
        mIvChose = (ImageView) findViewById(R.id.IvChose);
        mTvCount = (TextView) findViewById(R.id.TvCount);
        mTvShow = (TextView) findViewById(R.id.TvShow);
        mLayPhoto = (LinearLayout) findViewById(R.id.LayPhoto);

        mHLv = (HorizontialListView) findViewById(R.id.HLv);
        path = new ArrayList();
        mIvChose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // When all nine slots are used, count is 0 and a tap does nothing.
                    if(count!=0){
                        Const.PHOTOCHOSE =6;
                        pickImage(count);
                    }
            }
        });
        // The adapter shares the path list and a limit of 9. changeCount reports the new number of
        // images so setCount can recompute the free slots. chosePhoto(pos) opens the picker for 9
        // - pos images; for example, pos 3 allows up to 6.
        mHAdapter = new HAdapter(PublishNoteActivity.this, path, 9) {
            @Override
            public void changeCount(int mumber) {
                setCount(mumber);
            }
            @Override
            public void chosePhoto(int pos) {
                Const.PHOTOCHOSE =6;
                pickImage(9-pos);
            }
        };
        mHLv.setAdapter(mHAdapter);


    }

    /**
     * A new popup is built on every call, fills the screen and dims the window to 30%. The dismiss
     * listener restores full opacity however the popup is closed.
     */
    public void showPopwindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popview_chose_note_type, null);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Touches outside the popup do not close it. It is closed through the ALlay and TvPbulish
        // clicks handled in onClick().
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(mTitleView.getRootView(), Gravity.CENTER, 0, 0);
        backgroundAlpha(0.3f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        initPopwindow(contentView);

    }
    /**
     * Sets the alpha of the whole activity window, so everything behind the popup fades together.
     */
    public  void backgroundAlpha(float bgAlpha)
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * The select icons and rows are looked up again for each new popup, and onClick works on the
     * latest ones. selectType is not reset here, so a tag chosen in an earlier popup carries over.
     */
    private void initPopwindow(View contentView) {

        AutoLinearLayout mALlay = (AutoLinearLayout) contentView.findViewById(R.id.ALlay);
        mRlayLife = (AutoRelativeLayout) contentView.findViewById(R.id.RlayLife);
        mRlayWork = (AutoRelativeLayout) contentView.findViewById(R.id.RlayWork);
        mRlayNews = (AutoRelativeLayout) contentView.findViewById(R.id.RlayNews);
        mIvSelect1 = (ImageView) contentView.findViewById(R.id.IvSelect1);
        mIvSelect2 = (ImageView) contentView.findViewById(R.id.IvSelect2);
        mIvSelect3 = (ImageView) contentView.findViewById(R.id.IvSelect3);
        mTvPbulish = (TextView) contentView.findViewById(R.id.TvPbulish);

        mALlay.setOnClickListener(this);
        mRlayLife.setOnClickListener(this);
        mRlayWork.setOnClickListener(this);
        mRlayNews.setOnClickListener(this);
        mTvPbulish.setOnClickListener(this);
    }

    /**
     * number is the count of images selected. For example, 4 gives count 5 and the labels "4" and
     * "4/9".
     */
    private void setCount(int number) {
        count = 9 - number;
        mTvCount.setText("" + number);
        mTvShow.setText(number + "/9");
    }

    /**
     * Writes a scaled copy of each selected image to Image/ under FILE_PATH, named png0, png1 and
     * so on, passing 1280 and 768 to ratioAndGenThumb. publish() calls this before its upload
     * loop, because that loop walks uploadList.
     */
    private void copressImage() {
        uploadList = new ArrayList();

        File fdir = new File(Const.FILE_PATH+"Image/");
        if(fdir.exists()){
            fdir.delete();
        }
        // Makes sure the folder exists so the per-image files below can be created.
        if (!fdir.exists()){//不存在
            fdir.mkdirs();
        }
        for(int i=0;i<path.size();i++){



            // The file name comes from the index, so an old file with the same index is deleted
            // and replaced.
            File f = new File(Const.FILE_PATH+"Image/","png"+i);

            if(f.exists()){
                f.delete();
            }

            try {

                ImageFactory.ratioAndGenThumb(path.get(i).toString(),f.getPath(),1280f,768f,false);
                // A path is added only after compression returns, so an image that failed is never
                // uploaded.
                uploadList.add(f.getPath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    private void pickImage(final int n) {
        // On API 16 and later without read permission, the permission is requested instead of
        // opening the picker. onRequestPermissionsResult then reopens the picker with count, not
        // with the n passed here.
        if (Build.VERSION.SDK_INT >= 16 && ActivityCompat.checkSelfPermission(PublishNoteActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale), REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {
            MultiImageSelector selector = MultiImageSelector.create(this);
            selector.showCamera(true);
            selector.multi();
            selector.count(n);
            selector.start(this, REQUEST_IMAGE);
        }
    }
    private void requestPermission(final String permission, String rationale, final int requestCode) {
        // The rationale dialog appears only when the system says to show one. Its OK button sends
        // the same request; Cancel does nothing.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.mis_permission_dialog_title)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PublishNoteActivity.this, new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(R.string.mis_permission_dialog_cancel, null)
                    .create().show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_READ_ACCESS_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After the permission is granted, the picker reopens for the free slots.
                pickImage(count);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's result adds images; any other result leaves the selection unchanged.
        if (resultCode == MultiImageSelectorActivity.RESULT_SELECTED) {
            mHAdapter.getData();
            // Each returned path is appended and the free-slot count drops by one. For example,
            // with count 9 and 3 images picked, count becomes 6 and the labels show "3" and "3/9".
            for(int i=0;i<data.getStringArrayListExtra(EXTRA_RESULT).size();i++){
                path.add(data.getStringArrayListExtra(EXTRA_RESULT).get(i));
                count--;
            }
            mTvCount.setText("" + (9-count));
            mTvShow.setText((9-count) + "/9");
            // The adapter receives the whole list and the photo strip is made visible.
            mHAdapter.setData(path);
            mLayPhoto.setVisibility(View.VISIBLE);


        }
    }

    @Override
    public void onClick(View v) {
        // Tapping a tag row shows only that row's check icon and sets selectType. The publish
        // button closes the popup first, which also restores the window alpha.
        switch (v.getId()){
            case R.id.ALlay:
                popupWindow.dismiss();
                break;
            case R.id.RlayLife:
                mIvSelect1.setVisibility(View.VISIBLE);
                mIvSelect2.setVisibility(View.GONE);
                mIvSelect3.setVisibility(View.GONE);
                selectType = 1;
                break;
            case R.id.RlayWork:
                mIvSelect1.setVisibility(View.GONE);
                mIvSelect2.setVisibility(View.VISIBLE);
                mIvSelect3.setVisibility(View.GONE);
                selectType = 2;
                break;
            case R.id.RlayNews:
                mIvSelect1.setVisibility(View.GONE);
                mIvSelect2.setVisibility(View.GONE);
                mIvSelect3.setVisibility(View.VISIBLE);
                selectType = 3;
                break;
            case R.id.TvPbulish:
                popupWindow.dismiss();
                publish();
                break;
        }
    }

    private void publish() {
        // Opens an indeterminate progress dialog. Every outcome branch below sends message 292 so
        // the handler can close it.
        dialog = ProgressDialog.show(this, "正在请求网络数据", "请等候", true);

        ApiParam param = ApiParam.create();

        param.addParam("service", "Post_Post.Publish");
        String userId = "";
        try {
            // If reading user_id throws JSONException, the stack trace is printed and an empty
            // userId is sent.
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("picCount", path.size());
        param.addParam("title", mEtTitle.getText().toString());
        param.addParam("content", mEtContent.getText().toString());
        // selectType starts at 1, so LIFE is sent when no tag row was tapped.
        if (selectType ==1){
            param.addParam("tag", "LIFE");
        }else if (selectType ==2){
            param.addParam("tag", "JOB");
        }else if (selectType ==3){
            param.addParam("tag", "INTEREST");
        }
        Api.post("", param, new ApiCallback(this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
                handler.sendEmptyMessage(292);
                ToastKit.showShort(PublishNoteActivity.this, msg);
            }

            @Override
            public void handleSuccess(ApiResult result) {

                if (result.getCode() == 0) {
                    try {

                        // With no images, the post is done once this reply arrives. The flag is
                        // set, the dialog closed, the "fresheNote" broadcast sent, and the screen
                        // closed.
                        if(path.size()==0){

                            publishSucced = true;
                            handler.sendEmptyMessage(292);
                            ToastKit.showShort(PublishNoteActivity.this, "发布成功");
                            Intent intent1 = new Intent("fresheNote");
                            sendBroadcast(intent1);
                            finish();
                        }else {
                            // Compression runs before the reply is read because the loop below
                            // iterates uploadList. The info object supplies the callback url and
                            // body, the sts credentials with bucket, endpoint and expiration, and
                            // object_list.
                            copressImage();
                            String callbackurl = result.getdata().getJSONObject("info").getString("callback_url");
                            String callbackbody = result.getdata().getJSONObject("info").getString("callback_body");
                            String accessKeyId = result.getdata().getJSONObject("info").getJSONObject("sts").getString("access_key_id");
                            String accessKeySecret = result.getdata().getJSONObject("info").getJSONObject("sts").getString("access_key_secret");
                            String securityToken = result.getdata().getJSONObject("info").getJSONObject("sts").getString("security_token");
                            String bucket = result.getdata().getJSONObject("info").getJSONObject("sts").getString("bucket");
                            String endPoint = result.getdata().getJSONObject("info").getJSONObject("sts").getString("endpoint");
                            String expiration = result.getdata().getJSONObject("info").getJSONObject("sts").getString("expiration");

                            for(int i=0;i<uploadList.size();i++){
                                // Object name i is paired with compressed file i. A missing entry
                                // throws JSONException, which is caught below and closes the
                                // dialog.
                                String object = result.getdata().getJSONObject("info").getJSONArray("object_list").get(i).toString();
                                new OSSUtils(object, uploadList.get(i).toString(), callbackurl, callbackbody,
                                        PublishNoteActivity.this, accessKeyId, accessKeySecret, securityToken,expiration,bucket,endPoint, new OSSUploadCallback() {
                                    @Override
                                    public void ossOnSuccess(PutObjectRequest request, PutObjectResult result) {
                                        // Completion is detected when the count equals the size of
                                        // uploadList. For example, with 3 images the third success
                                        // sends 292 and then 293, and 293 broadcasts, shows a
                                        // toast and finishes.
                                        upcount = upcount+1;
                                        if (upcount==uploadList.size()){
                                            publishSucced = true;
                                            handler.sendEmptyMessage(292);
                                            upcount = 0;
                                            handler.sendEmptyMessage(293);
                                        }
                                    }

                                    @Override
                                    public void ossOnFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                                        // Any failure closes the dialog and shows a toast.
                                        // publishSucced stays false, so leaving still asks for
                                        // confirmation.
                                        handler.sendEmptyMessage(292);
                                        upcount = 0;
                                        ToastKit.showShort(PublishNoteActivity.this, "图片上传失败");
                                    }
                                });
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(292);
                    }
                } else {
                    ToastKit.showShort(PublishNoteActivity.this, result.getMsg());
                    handler.sendEmptyMessage(292);
                }

            }
        }, this);
    }


    /**
     * Message 292 closes the progress dialog if one exists. Message 293 broadcasts "fresheNote",
     * shows a toast and finishes. The finish passes straight through because publishSucced is set
     * before 293 is sent.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 292) {
                if (dialog != null)
                    dialog.dismiss();
            }else if(msg.what==293){
            Intent intent1 = new Intent("fresheNote");
            sendBroadcast(intent1);
            ToastKit.showShort(PublishNoteActivity.this, "发布成功");
            finish();
            }
        }
    };

    class MaxTextLengthFilter implements InputFilter {       //限制输入字数

        private int mMaxLength;

        public MaxTextLengthFilter(int max) {
            // Stores max - 1, so 27 allows 26 characters, which matches the toast.
            mMaxLength = max - 1;
        }

        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // keep is the room left after the replaced range (dstart to dend) is removed from
            // dest. For example, with 24 characters present, nothing replaced and 5 pasted, keep
            // is 2: the toast appears and only the first 2 pasted characters go in.
            int keep = mMaxLength - (dest.length() - (dend - dstart));
            if (keep < (end - start)) {
                ToastKit.showShort(PublishNoteActivity.this,"最多输入26个字符");
            }
            // Returning "" drops the input entirely, while null accepts it unchanged.
            if (keep <= 0) {
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                return source.subSequence(start, start + keep);
            }

        }

    }

}
