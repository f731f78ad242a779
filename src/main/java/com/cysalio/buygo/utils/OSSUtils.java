/*
 * Uploads one local file to an OSS bucket as soon as the object is built, signing with temporary
 * STS credentials passed in by the caller, and reports the outcome to an OSSUploadCallback on the
 * main thread. The constructor assembles the client configuration, the credential provider and the
 * put request, attaches server callback parameters when a URL is given, then starts the
 * asynchronous put. The SDK calls back on its own thread, and each result is re-posted through a
 * main-looper Handler. The static helper only builds an image-processing query string.
 */
package com.cysalio.buygo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.cysalio.buygo.iface.OSSUploadCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 用服务器下发的 STS 凭证把本地文件上传到 OSS, 结果在主线程回调
 */
public class OSSUtils {

    public OSSUtils(String object, String localPath, String callbackUrl, String callbackBody, Context context,
                    String accessKeyId, String accessKeySecret, String securityToken, String expiration,
                    String bucket, String endPoint, final OSSUploadCallback callback) {
        ClientConfiguration conf = new ClientConfiguration();
        conf.setPathStyleAccessEnable(true);
        conf.setHttpDnsEnable(false);
        // Lets the SDK retry an erroring request once before onFailure is reached.
        conf.setMaxErrorRetry(1);
        // The application context is passed so the client does not keep a reference to a
        // short-lived caller such as an Activity.
        OSSClient oss = new OSSClient(context.getApplicationContext(), endPoint,
                new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken), conf);
        PutObjectRequest put = new PutObjectRequest(bucket, object, localPath);
        // Callback parameters are attached only for a non-empty URL, and callbackBody is passed on
        // as given.
        if (!TextUtils.isEmpty(callbackUrl)) {
            Map<String, String> param = new HashMap<>();
            param.put("callbackUrl", callbackUrl);
            param.put("callbackBody", callbackBody);
            put.setCallbackParam(param);
        }
        // Bound to the main looper whatever thread runs the constructor, so both posts below run
        // on the UI thread.
        final Handler main = new Handler(Looper.getMainLooper());
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(final PutObjectRequest request, final PutObjectResult result) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.ossOnSuccess(request, result);
                    }
                });
            }

            @Override
            public void onFailure(final PutObjectRequest request, final ClientException clientException,
                                  final ServiceException serviceException) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.ossOnFailure(request, clientException, serviceException);
                    }
                });
            }
        });
    }

    // 图片处理参数: 按宽高裁剪缩放
    public static String ossCut(int w, int h) {
        // Example: ossCut(200, 100) yields "?x-oss-process=image/resize,m_fill,w_200,h_100", which
        // is appended to an object URL.
        return "?x-oss-process=image/resize,m_fill,w_" + w + ",h_" + h;
    }
}
