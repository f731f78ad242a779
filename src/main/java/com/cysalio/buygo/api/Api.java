/*
 * Sends signed HTTP requests to the shop server through xUtils HttpUtils. The asynchronous post,
 * get and data methods go through request, which hands the response to an ApiCallback. Their
 * synchronous twins go through syncRequest, which returns a parsed JSONObject or JSONArray, or
 * null. Both paths build their headers and parameters in wrapParams. wrapParams adds the user id,
 * a random nonce, a timestamp, an app version and a SHA signature over the token, nonce, timestamp
 * and sorted parameters.
 */
package com.cysalio.buygo.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cysalio.buygo.utils.CheckNetWork;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.Decript;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {

    static final String TAG = "Api";

    // 接口地址: 系统属性 buygo.api.url 可指向别的服务器(测试与本地运行用)
    public static String url() {
        // The property is read on every call, so changing it affects later requests. The default
        // ends in a slash, so apiUrl paths are appended without a leading one.
        return System.getProperty("buygo.api.url", "https://api.shop.example/");
    }

    //发送了POST请求
    public static void post(String apiUrl, ApiParam param, final ApiCallback callback, Context context) {
        String url = url() + apiUrl;
        request(HttpRequest.HttpMethod.POST, url, param, callback, context);
    }

    //发送了GET请求
    public static void get(String apiUrl, ApiParam param, final ApiCallback callback, Context context) {
        String url = url() + apiUrl;
        request(HttpRequest.HttpMethod.GET, url, param, callback, context);
    }

    // 无参数的GET请求
    public static void data(String apiUrl, final ApiCallback callback, Context context) {
        String url = url() + apiUrl;
        request(HttpRequest.HttpMethod.GET, url, null, callback, context);
    }

    /**
     * T is chosen by the caller and the cast inside is unchecked. Asking for a JSONObject when the
     * body is an array fails with ClassCastException at the caller, not here.
     */
    public static <T> T post(String apiUrl, ApiParam param, Context context) {
        String url = url() + apiUrl;
        return syncRequest(HttpRequest.HttpMethod.POST, url, param, context);
    }

    // 发送GET请求
    public static <T> T get(String apiUrl, ApiParam param, Context context) {
        String url = url() + apiUrl;
        return syncRequest(HttpRequest.HttpMethod.GET, url, param, context);
    }

    // 无参数的GET请求
    public static <T> T data(String apiUrl, Context context) {
        String url = url() + apiUrl;
        return syncRequest(HttpRequest.HttpMethod.GET, url, null, context);
    }

    /*
     * 同步请求
     */
    @SuppressWarnings("unchecked")
    static <T> T syncRequest(HttpRequest.HttpMethod method, String url, ApiParam param, Context context) {
        // A missing connection only shows a toast; the request is still attempted.
        if (!CheckNetWork.isConnected(context.getApplicationContext())) {
            ToastKit.showToast(context, "网络不可用");
        }
        Log.d(TAG, "Url : " + url + " ; Method : " + method.name());
        // Connection timeout of 10 seconds, half the 20 seconds used by the asynchronous path.
        HttpUtils httpUtils = new HttpUtils(10000);
        // Responses are cached for 10 seconds, so a repeated identical request within that window
        // can return a cached body.
        httpUtils.configCurrentHttpCacheExpiry(10000);// 10秒过期
        try {
            ResponseStream rs = httpUtils.sendSync(method, url, wrapParams(method, param, context));
            int status = rs.getStatusCode();
            String r = isToString(rs.getBaseStream(), "UTF-8");
            Log.d(TAG, "Result:" + status + " >> " + r);
            // Any status other than 200, or an empty body, yields null.
            if (status != 200) {
                return null;
            }
            if (TextUtils.isEmpty(r)) {
                return null;
            }
            r = r.trim();
            // The JSON type is picked from the first character after trimming, for example "
            // [1,2]" becomes a JSONArray. A body starting with anything else falls through to the
            // final return null.
            if (r.startsWith("{")) {
                return (T) new JSONObject(r);
            }
            if (r.startsWith("[")) {
                return (T) new JSONArray(r);
            }
        } catch (HttpException e) {
           // HTTP failures map to toasts: 500 says the server is busy, 400 and 401 say the request
           // failed, 504 says the server timed out and 0 says the connection is poor. 403, 404 and
           // other codes show nothing. Both sides of each instanceof check show the same text.
           // Every failure is logged and the method returns null.
           if (e.getExceptionCode()==403) {

            } else if (e.getExceptionCode()==500) {
                if (context instanceof Activity) {
                    ToastKit.showShort(context, "服务器繁忙，请稍后再试");
                }else {
                    ToastKit.showShort(context, "服务器繁忙，请稍后再试");
                }
            }

            else if (e.getExceptionCode()==401) {
                if (context instanceof Activity) {
                    ToastKit.showShort(context, "请求失败");
                }else {
                    ToastKit.showShort(context, "请求失败");
                }
            }
			   else if (e.getExceptionCode()==400) {
				   if (context instanceof Activity) {
					   ToastKit.showShort(context, "请求失败");
				   }else {
					   ToastKit.showShort(context, "请求失败");
				   }
			   }

            else if (e.getExceptionCode()==504) {
                if (context instanceof Activity) {
                    ToastKit.showShort(context, "服务器响应超时");
                }else {
                    ToastKit.showShort(context, "服务器响应超时");
                }
            }else if (e.getExceptionCode()==404){

            }else if (e.getExceptionCode()==0){
                if (context instanceof Activity) {
                    ToastKit.showShort(context, "网络连接不通畅，请稍后再试");
                }else {
                    ToastKit.showShort(context, "网络连接不通畅，请稍后再试");
                }
            }
            Log.e(TAG, "HTTP Code: " + e.getExceptionCode() + "  MSG: " + e.getMessage(), e);
        } catch (Exception e) {
            // JSON parse errors and other exceptions are logged only, and the method returns null.
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Reads the whole stream in 4 KB chunks until read returns -1, then decodes the bytes once. A
     * multi-byte character split across two chunks is therefore still decoded correctly.
     */
    static String isToString(InputStream input, String charsetName) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length = 0;
        while (true) {
            length = input.read(buffer, 0, buffer.length);
            if (length == -1) {
                break;
            }
            output.write(buffer, 0, length);
        }
        return new String(output.toByteArray(), charsetName);
    }

    /*
     * 异步请求
     */
    static void request(HttpRequest.HttpMethod httpMethod, String url, ApiParam param, final ApiCallback callback, Context context) {
        // With a null context nothing is sent and the callback is never invoked, so no progress
        // dialog or handler runs.
        if (context == null) {
            return;
        }
        if (!CheckNetWork.isConnected(context)) {
            ToastKit.showToast(context, "网络不可用");
        }
        Log.d(TAG, "Url : " + url + " ; Method : " + httpMethod.name());
        HttpUtils httpUtils = new HttpUtils(20000);
        // A cache expiry of 0 makes every asynchronous request go to the server.
        httpUtils.configCurrentHttpCacheExpiry(0); // 缓存0过期
        httpUtils.send(httpMethod, url, wrapParams(httpMethod, param, context), callback);
    }

    static RequestParams wrapParams(HttpRequest.HttpMethod httpMethod, ApiParam param, Context context) {
        // uid and token are read in one try block. If user_id is missing, the token read is
        // skipped too, so the request goes out as guest "2" with an empty token.
        String uid = null;
        String token = "";
        try {
            uid = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
            token = SharedPreferencesKit.getString(context, "token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(uid)) {
            uid = "2";// 如果为空，传2过去作为游客
        }
        if (TextUtils.isEmpty(token)) {
            token = "";// 如果为空，传空字符串
        }
        // The nonce is 10 random characters and the timestamp is in whole seconds.
        String Nonce = CommonUtils.getRandomString(10);
        String Timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String stringA = token + Nonce + Timestamp;
        // 无参数请求时按空参数串签名
        String stringB = param == null ? "" : param.paramsSort();
        // The token, nonce and timestamp string wraps the sorted parameters on both sides, and a
        // null param signs as "". Example: token "t", nonce "n", timestamp "s" and params "p" give
        // SHA("tnsptns") in upper case.
        String Signature = Decript.SHA(stringA + stringB + stringA)
                .toUpperCase();// sha算法加密

        RequestParams request = new RequestParams();
        request.setHeader("Uid", uid);
        request.setHeader("Nonce", Nonce);
        request.setHeader("Version", "1.2.2");
        request.setHeader("Timestamp", Timestamp);
        request.setHeader("Signature", Signature);

        // Parameters are attached only for POST and GET. Any other method is sent with headers
        // alone.
        if (param != null && param.getParams().size() > 0) {
            try {
                for (String key : param.getParams().keySet()) {
                    Object param_value = param.getParams().get(key);
                    Log.d(TAG, "Param : " + key + " --> " + param_value);
                    if (httpMethod == HttpRequest.HttpMethod.POST) {
                        if (param_value instanceof File) {
                            request.addBodyParameter(key, (File) param_value);
                        } else if (param_value instanceof ArrayList) {
                            // A list value is treated as a list of files, each sent under the key
                            // plus an index. For example, key "img" with two files sends "img_0"
                            // and "img_1". An empty list sends nothing.
                            @SuppressWarnings("unchecked")
                            ArrayList<File> files = (ArrayList<File>) param_value;
                            if (files != null && !files.isEmpty()) {
                                for (int i = 0; i < files.size(); i++) {
                                    request.addBodyParameter(key + "_" + i, files.get(i));
                                }
                            }
                        } else {
                            // Any value that is not a File or list is cast to String. A different
                            // type throws, and the catch below logs it and stops adding the
                            // remaining parameters. The signature above was already computed over
                            // all of them.
                            String value = (String) param.getParams().get(key);
                            request.addBodyParameter(key, value);
                        }
                    } else if (httpMethod == HttpRequest.HttpMethod.GET) {
                        // GET sends every value as a query-string parameter through the same
                        // String cast.
                        request.addQueryStringParameter(key, (String) param.getParams().get(key));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return request;
    }
}
