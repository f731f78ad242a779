/*
 * Publishes a moment post, then uploads its images to object storage. onStartCommand sends the
 * user id, the picture count and the draft text from the "DCACHE" preference. When the reply
 * accepts the post, a worker thread resizes each image into a temp file and builds one OSSUtils
 * per file from the storage settings and object names in the reply. Upload results come back as
 * messages to the handler, which counts successes. When the count reaches the number of files, the
 * handler calls send(), clears the draft cache and resets Const.ISUPLOADD. uploadList is filled on
 * the worker thread and read and cleared by the handler.
 */
package com.cysalio.buygo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.iface.OSSUploadCallback;
import com.cysalio.buygo.utils.ImageFactory;
import com.cysalio.buygo.utils.OSSUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service {
    /**
     * Successful uploads seen in the current run; reset to 0 once it equals uploadList.size().
     */
    private int count = 0;
    private int countFail = 0;

    /**
     * Copied from the intent; only 0 makes send() broadcast a refresh.
     */
    private int type = 0;

    private File fdir;
    /**
     * Source image paths from the intent's "path" extra; its size is sent as picCount.
     */
    private ArrayList<String> path;
    /**
     * Paths of the resized copies, in source order; entry i is uploaded under object_list entry i
     * of the reply.
     */
    private ArrayList<String> uploadList;
    private ArrayList<OSSUtils> ossList;

    // 273: one image uploaded, 291: published without images, 292: upload failed
    final Handler handler = new Handler() {
        // Runs one message at a time on the looper of the thread that created the service, so
        // count is changed only here, never from the upload callbacks.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 273) {
                count++;
                Log.e("ossOnSuccess", count + "+" + uploadList.size());
                // With three files, the third 273 message makes count 3, equal to the size, so the
                // run finishes and count goes back to 0.
                if (count == uploadList.size()) {
                    count = 0;
                    // send() broadcasts and calls stopSelf, but the cache clearing below still
                    // runs in this call.
                    send();
                    SharedPreferencesKit.putJsonObject(getApplication(), "DCACHE", new JSONObject());
                    SharedPreferencesKit.putArrayList(getApplication(), "photoList", new ArrayList<String>());
                    Const.ISUPLOADD = false;
                }
            } else {
                // Codes 291 and 292 both drop the file list and clear the busy flag; only 291 also
                // empties the draft, so after 292 the text and photo list stay saved.
                uploadList.clear();
                Const.ISUPLOADD = false;
                if(msg.what==291){
                    SharedPreferencesKit.putJsonObject(getApplication(), "DCACHE", new JSONObject());
                    SharedPreferencesKit.putArrayList(getApplication(), "photoList", new ArrayList<String>());

                } else if(msg.what==292){
                    // After a failed upload the service stops without the refresh broadcast.
                    stopSelf();
                }
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service after its process was killed;
        // there is no work to resume, so this start id is stopped and not restarted again.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        path = new ArrayList<>();
        uploadList = new ArrayList<>();
        path = intent.getStringArrayListExtra("path");
        // type defaults to 0, the broadcasting case, when the extra is absent.
        type = intent.getIntExtra("type", 0);
        ApiParam apiParam = ApiParam.create();
        apiParam.addParam("service", "Moments.Publish");
        try {
            // A missing user_id or draft content throws JSONException, caught below, which ends
            // the run before any request is sent.
            String userId = SharedPreferencesKit.getJsonObject(getApplicationContext(), "userinfor").getString("user_id");
            apiParam.addParam("userId", userId);
            apiParam.addParam("picCount", path.size());
            apiParam.addParam("content", SharedPreferencesKit.getJsonObject(getApplicationContext(), "DCACHE").getString("content"));
            // The reply arrives through ApiCallback; on failure it shows the message, clears the
            // busy flag and stops.
            Api.post("", apiParam, new ApiCallback(getApplicationContext()) {
                @Override
                public void handleFailure(Exception e, String msg) {
                    ToastKit.showShort(getApplicationContext(), msg);
                    Const.ISUPLOADD = false;
                    stopSelf();
                }

                @Override
                public void handleSuccess(final ApiResult result) {
                    // Code 0 means the post was accepted. Any other code shows the server's
                    // message and ends the run.
                    if (result.getCode() == 0) {
                        // No images: message 291 empties the draft and list, and send() broadcasts
                        // and stops without any upload.
                        if (path.size() == 0) {
                            handler.sendEmptyMessage(291);
                            send();
                        } else {
                            // Resizing and reading the reply run on a new thread, off the
                            // callback's thread.
                            new Thread() {
                                public void run() {
                                    Log.e("Api", "run");
                                   copressImage();
                                    // If no image could be resized, message 292 ends the run and
                                    // keeps the draft.
                                    if (uploadList.isEmpty()) {
                                        handler.sendEmptyMessage(292);
                                        return;
                                    }
                                    try {

                                        // The reply's info object carries the upload callback
                                        // settings and an sts object with temporary access values,
                                        // bucket, endpoint and expiration; every key is required,
                                        // and a missing one throws JSONException.
                                        String callbackurl = result.getdata().getJSONObject("info").getString("callback_url");
                                        String callbackbody = result.getdata().getJSONObject("info").getString("callback_body");
                                        String access_key_id = result.getdata().getJSONObject("info").getJSONObject("sts").getString("access_key_id");
                                        String access_key_secret = result.getdata().getJSONObject("info").getJSONObject("sts").getString("access_key_secret");
                                        String security_token = result.getdata().getJSONObject("info").getJSONObject("sts").getString("security_token");
                                        String bucket = result.getdata().getJSONObject("info").getJSONObject("sts").getString("bucket");
                                        String endPoint = result.getdata().getJSONObject("info").getJSONObject("sts").getString("endpoint");
                                        String expiration = result.getdata().getJSONObject("info").getJSONObject("sts").getString("expiration");
                                        for (int i = 0; i < uploadList.size(); i++) {
                                            // Object names are taken by index, so object_list is
                                            // read at positions 0 to uploadList.size()-1.
                                            String updataurl = result.getdata().getJSONObject("info").getJSONArray("object_list").get(i).toString();
                                            // Each OSSUtils gets one file and reports back through
                                            // this callback; the callback methods only post
                                            // messages and leave the counting to the handler.
                                            new OSSUtils(updataurl, uploadList.get(i).toString(), callbackurl, callbackbody, getApplicationContext(), access_key_id, access_key_secret, security_token, expiration, bucket, endPoint, new OSSUploadCallback() {
                                                @Override
                                                public void ossOnSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
                                                    handler.sendEmptyMessage(273);
                                                }

                                                @Override
                                                public void ossOnFailure(PutObjectRequest putObjectRequest, ClientException e, ServiceException e1) {
                                                    // A single failure posts 292, which clears the list
                                                    // and stops the service.
                                                    handler.sendEmptyMessage(292);
                                                }
                                            });
                                        }
                                    } catch (JSONException e2) {
                                        e2.printStackTrace();
                                        e2.printStackTrace();
                                        // Bad reply data ends the run here directly, without a
                                        // handler message, so the draft cache stays.
                                        uploadList.clear();
                                        Const.ISUPLOADD = false;
                                        stopSelf();
                                    }
                                }
                            }.start();
                        }

                    } else {
                        // A non-zero code also keeps the draft cache.
                        ToastKit.showShort(getApplicationContext(), result.getMsg());
                        Const.ISUPLOADD = false;
                        stopSelf();
                    }
                }
            }, getApplicationContext());
        } catch (JSONException e) {
            e.printStackTrace();
            Const.ISUPLOADD = false;
            stopSelf();
        }
        // Returns Service's default start mode, which lets the system restart the service; the
        // null-intent check at the top handles that restart.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts action "freshefly" only when type is 0; type 1 and other values send nothing. The
     * service stops in every case.
     */
    private void send() {
        Intent intent = null;
        if (type == 0) {
             intent = new Intent("freshefly");
        } else if (type == 1) {

        }
        if (intent != null) {
            sendBroadcast(intent);
        }
        stopSelf();
    }
    /**
     * Rebuilds uploadList from path: each image i is resized with limits 1280 and 768 into a file
     * named "png" plus i under Const.FILE_PATH + "Image/". Names are reused across runs, so an old
     * file with the same name is deleted first.
     */
    private void copressImage(){
        uploadList=new ArrayList<>();
        fdir = new File(Const.FILE_PATH+"Image/");
        if(fdir.exists()){
            // File.delete removes a directory only when it is empty; mkdirs then makes sure the
            // folder exists either way.
            fdir.delete();
        }
        if (!fdir.exists())
            fdir.mkdirs();
        for (int i = 0; i < path.size(); i++) {
            File file = new File(Const.FILE_PATH+"Image/", "png" + i);
            if(file.exists()){
                file.delete();
            }
            try {
                ImageFactory.ratioAndGenThumb( path.get(i).toString(),file.getPath(), 1280f, 768f, false);
                uploadList.add(file.getPath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
