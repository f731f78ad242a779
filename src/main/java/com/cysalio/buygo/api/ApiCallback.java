/*
 * Base callback for the asynchronous Api requests. Unless customProgress is set, it shows a
 * progress dialog on start and dismisses it on failure or success. On success it checks the
 * Timestamp, Nonce and Signature response headers against a SHA of the body, and only a matching
 * response is wrapped in ApiResult and passed to handleSuccess. Failures and parse errors go to
 * handleFailure, which subclasses implement along with handleSuccess.
 */
package com.cysalio.buygo.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cysalio.buygo.utils.Decript;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

public abstract class ApiCallback extends RequestCallBack<String> {

    /**
     * The dialog is only created when customProgress is false. It stays null if
     * ProgressDialog.show threw, so every dismiss checks for null first.
     */
    ProgressDialog dialog;
    protected Context mContext;
    boolean customProgress;
    protected static final String TAG = "Api";
    // 响应头中的签名信息
    String Timestamp;
    String Nonce;
    String Signature;
    public ApiCallback(Context context) {
        mContext = context;
        this.customProgress = false;
    }
    public ApiCallback(Context context, boolean customProgress) {
        mContext = context;
        this.customProgress = customProgress;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!customProgress) {
            try {
                // Showing a dialog needs a window, which a non-Activity context lacks. That
                // failure is only logged.
                dialog = ProgressDialog.show(mContext, "正在请求网络数据", "请等候", true);
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void onFailure(HttpException e, String msg) {
        if (!customProgress && dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage(), ex);
            }
        }
       // The codes show the same toasts as the synchronous path, except that code 0 shows nothing
       // here. 403 and 404 are also silent.
       if (e.getExceptionCode()==403) {

        }
       else if (e.getExceptionCode()==500) {
            if (mContext instanceof Activity) {
                ToastKit.showShort(mContext, "服务器繁忙，请稍后再试");
            } else {
                ToastKit.showShort(mContext, "服务器繁忙，请稍后再试");
            }
        }

        else if (e.getExceptionCode() == 401) {
            if (mContext instanceof Activity) {
                ToastKit.showShort(mContext, "请求失败");
            } else {
                ToastKit.showShort(mContext, "请求失败");
            }
        }
            else if (e.getExceptionCode() == 400) {
                if (mContext instanceof Activity) {
                    ToastKit.showShort(mContext, "请求失败");
                } else {
                    ToastKit.showShort(mContext, "请求失败");
                }
            }
        else if (e.getExceptionCode() == 504) {
            if (mContext instanceof Activity) {
                ToastKit.showShort(mContext, "服务器响应超时");
            } else {
                ToastKit.showShort(mContext, "服务器响应超时");
            }
           }else if (e.getExceptionCode()==404){

        }else if (e.getExceptionCode()==0){
            if (mContext instanceof Activity) {
            }
        }

        // handleFailure is called for every failure code with the same fixed message, whatever the
        // code was.
        handleFailure(e, "网络请求失败");
        Log.e(TAG, "HTTP Code: " + e.getExceptionCode() + "  MSG: " + msg, e);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        Log.d(TAG, "Result:" + responseInfo.result);
        try {
            // 读取响应头中的签名信息
            Timestamp = responseInfo.getFirstHeader("Timestamp").getValue().toString();
            Nonce = responseInfo.getFirstHeader("Nonce").getValue().toString();
            Signature = responseInfo.getFirstHeader("Signature").getValue().toString();
            String token = SharedPreferencesKit.getString(mContext, "token");
            if (TextUtils.isEmpty(token)) {
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            handleFailure(e, e.getMessage());
        }

        // 校验响应签名
        String localSignature = Nonce + Timestamp;
        // The response signature uses nonce plus timestamp on both sides of the body, with no
        // token, unlike the request signature. Example: nonce "n" and timestamp "s" give SHA("ns"
        // + body + "ns") in upper case.
        String serviceSignature = Decript.SHA(localSignature + responseInfo.result + localSignature).toUpperCase();
        // On a mismatch the subclass gets neither handleSuccess nor handleFailure, only a toast
        // and the dialog dismissal.
        if (!serviceSignature.equals(ApiCallback.this.Signature)) {
            Log.d(TAG, "Result:签名效验失败");
            ToastKit.showShort(mContext, "非法数据");
            if (!customProgress && dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    Log.d(TAG, ex.getMessage(), ex);
                }
            }
            return;
        } else {
            Log.d(TAG, "Result:签名效验通过");
        }

        if (!customProgress) {
            if (dialog != null) {
                if(dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            }
        }

        try {

            // Building ApiResult can itself start the login screen when ret is 406. Any parse
            // exception is sent to handleFailure with a fixed message.
            final ApiResult result = new ApiResult(responseInfo,mContext);
            handleSuccess(result);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            handleFailure(e, "遇到火星文了!-_-");
        }
    }

    /**
     * Receives both network failures, from onFailure, and header or parse errors, from onSuccess.
     */
    public abstract void handleFailure(Exception e, String msg);

    public abstract void handleSuccess(ApiResult result);
}
