/*
 * Composes a post made of text and up to 9 photos. Photos can arrive as a "path" intent extra and
 * are added through a multi-image picker, after a storage permission check on newer systems.
 * Publishing saves a local preview entry and broadcasts it, then hands the paths to UploadService
 * with type 0 and closes. finish() is overridden so that leaving with unpublished text or photos
 * first asks for confirmation; publishSucced switches that prompt off.
 */
package com.cysalio.buygo.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.cysalio.buygo.Adapter.GvShowPhotoAdapter;
import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.service.UploadService;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.AKGridView;
import com.cysalio.buygo.view.MultiImageSelector;
import com.cysalio.buygo.view.TitleView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishDynamicActivity extends BaseActivity {
    private TitleView mTitleView;
    private EditText mEditText;
    private AKGridView mAGvShowPhoto;
    /**
     * Intent extra key under which the picker returns the selected file paths.
     */
    public static final String EXTRA_RESULT = "select_result";
    /**
     * Request code for the picker; it is also written to Const.PHOTOCHOSE before each pick.
     */
    private static final int REQUEST_IMAGE = 2;
    /**
     * Selected photo paths. This same list object is handed to the grid adapter and is later
     * appended to, stored and sent to UploadService.
     */
    private ArrayList<String> path;
    private GvShowPhotoAdapter mGvShowPhotoAdapter;
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    /**
     * Becomes true once the user publishes or confirms leaving. While it is false, finish() may
     * show a prompt instead of closing.
     */
    private Boolean publishSucced = false;
    private ProgressDialog dialog;
    private ArrayList<String> uploadList;
    private ArrayList<String> mList;
    int count=0;
    // 292: 关闭进度框；293: 发布成功，通知刷新并回到主页
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 292) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } else if (msg.what == 293) {
                ToastKit.showShort(PublishDynamicActivity.this, "发布成功");
                Intent intent1 = new Intent("freshefly");
                sendBroadcast(intent1);
                Intent intent = new Intent(PublishDynamicActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_publish_dynamic);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        // With text or at least one photo, a dialog is shown and the screen stays open; with no
        // photos and empty text it closes at once. The positive button sets publishSucced first,
        // so its own finish() call goes straight to super.finish().
        if (!publishSucced) {
            // path is given an empty list here if finish runs while it is still null.
            if (path == null) {
                path = new ArrayList<>();
            }
            if (path.size()>0 || !TextUtils.isEmpty(mEditText.getText())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("未发布完成，确定退出发布吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        publishSucced = true;
                        dialog.dismiss();
                        Intent intent = new Intent(PublishDynamicActivity.this, MainActivity.class);
                        startActivity(intent);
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
                return;
            }
        }
        super.finish();
    }

    @Override
    protected void init() {
        mList = new ArrayList<>();
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("发布动态");
        mTitleView.setTitleRight(R.string.sending, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Publishing is refused only when there are no photos and the text is empty; text
                // alone or photos alone is enough.
                if (path.size() == 0 && TextUtils.isEmpty(mEditText.getText().toString())) {
                    ToastKit.showShort(PublishDynamicActivity.this, "发表内容不能为空哦");
                } else {
                    // The send button is made unclickable so that repeated taps cannot start a
                    // second upload.
                    mTitleView.getRightView().setClickable(false);
                    //发布动态
                    SharedPreferencesKit.putArrayList(PublishDynamicActivity.this, "photoList", path);
                    // The preview is saved and broadcast before the upload service starts.
                    // publishSucced is set before finish() so that the discard prompt is skipped.
                    save();
                    startService(new Intent(PublishDynamicActivity.this, UploadService.class).putStringArrayListExtra("path", path).putExtra("type", 0));
                    publishSucced = true;
                    finish();
                }
            }
        });

        mAGvShowPhoto = (AKGridView) findViewById(R.id.AGvShowPhoto);
        path = getIntent().getStringArrayListExtra("path");
        if (path == null) {
            path = new ArrayList<>();
        }
        // The adapter is given the path list itself, along with 9, the same photo limit the picker
        // uses below.
        mGvShowPhotoAdapter = new GvShowPhotoAdapter(this, path, 9);
        mAGvShowPhoto.setAdapter(mGvShowPhotoAdapter);
        mEditText = (EditText) findViewById(R.id.EtPublishContent);

        mAGvShowPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap on the cell just past the last photo opens the picker. For example,
                // with 3 photos a tap at position 3 allows up to 6 more. Taps on the photos
                // themselves do nothing here.
                if (position == mGvShowPhotoAdapter.getData().size()) {
                    Const.PHOTOCHOSE = REQUEST_IMAGE;
                    pickImage(9 - position);
                }

            }
        });

    }

    /**
     * Builds a local preview of the new post from the stored user info and the current input. It
     * has moments_id "null", zero like and comment counts, publish_time in seconds and no_click
     * set to true.
     */
    private void save() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("moments_id", "null");
            obj.put("user_id", SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id"));
            obj.put("user_avatar_sd_url", SharedPreferencesKit.getJsonObject(this, "userinfor").getString("avatar_sd_url"));
            obj.put("user_alias", SharedPreferencesKit.getJsonObject(this, "userinfor").getString("alias"));
            obj.put("is_like", false);
            obj.put("is_favorite", false);
            obj.put("comment_list",new JSONArray());
            obj.put("publish_time", System.currentTimeMillis()/1000);
            obj.put("like_count", "0");
            obj.put("comment_count", "0");
            obj.put("content", mEditText.getText().toString());
            JSONArray picArray;
            picArray = new JSONArray();
            for (String uri:path){
                picArray.put("file://"+uri);
            }
            obj.put("picture_url_list", picArray);
            obj.put("no_click", true);
            // The preview is stored under DCACHE and announced with the flyadd broadcast. A
            // JSONException from a missing user field skips both steps.
            SharedPreferencesKit.putJsonObject(this,"DCACHE",obj);
            Intent intent=new Intent("flyadd");
            sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Opens the picker with the camera option and multi-select, limited to n images. On API 16 and
     * above it first asks for READ_EXTERNAL_STORAGE if that permission has not been granted.
     */
    private void pickImage(int n) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    getString(R.string.mis_permission_rationale), REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {
            MultiImageSelector selector = MultiImageSelector.create(this);
            selector.showCamera(true);
            selector.multi();
            selector.count(n);
            selector.start(this, REQUEST_IMAGE);
        }
    }

    private void requestPermission(final String permission, String rationale, final int requestCode) {
        // If the system says a rationale should be shown, the request is made from the dialog's OK
        // button; otherwise it is made directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.mis_permission_dialog_title)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PublishDynamicActivity.this, new String[]{permission}, requestCode);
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
            // Only a grant for the storage request reopens the picker, with the slots still free
            // (2 photos gives 7). A denial does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage(9 - mGvShowPhotoAdapter.getData().size());
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's result is handled; picked paths are appended to the existing list and the
        // adapter is given that same list.
        if (resultCode == MultiImageSelectorActivity.RESULT_SELECTED) {
            mGvShowPhotoAdapter.getData();
            // Example: 2 existing photos plus 3 picked leaves path with 5 entries, in that order.
            for (int i = 0; i < data.getStringArrayListExtra(EXTRA_RESULT).size(); i++) {
                path.add(data.getStringArrayListExtra(EXTRA_RESULT).get(i));
            }
            mGvShowPhotoAdapter.setData(path);
        }
    }

    /**
     * Decodes the file at the given path into a Bitmap. It returns null when the file is missing
     * or cannot be decoded, and the stream is closed in every case.
     */
    public static Bitmap getLoacalBitmap(String url) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(url);
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
