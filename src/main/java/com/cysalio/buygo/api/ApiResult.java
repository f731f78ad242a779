/*
 * Parses a response body into the fields read by ApiCallback subclasses. A body starting with "["
 * fills only datas. An object body records the HTTP status but reads ret, err_msg, data, with its
 * code and msg, and datas only when "ret" is present. A ret of 406 logs the user out and opens the
 * login screen. Fields that are absent keep 0 or null.
 */
package com.cysalio.buygo.api;

import android.content.Context;
import android.content.Intent;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.utils.LoginOutUtils;
import com.lidroid.xutils.http.ResponseInfo;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({ "unused" })
public class ApiResult {

    static final String TAG = "ApiResult";
    private int status;
    private JSONArray datas = null;
    private JSONObject data = null;
    private int code;
    private String msg;
    private String err_msg;
    private int ret;

    public ApiResult(ResponseInfo<String> responseInfo,Context context) throws Exception {
        String result = responseInfo.result;
        // The body is not trimmed, so leading whitespace sends an array body down the JSONObject
        // branch, where it fails to parse.
        if (result.startsWith("[")) {
            datas = new JSONArray(result);
        } else {
            JSONObject jo = new JSONObject(result);
            status = responseInfo.statusCode;
            if (jo.has("ret")){
                ret = jo.getInt("ret");
                // After the logout broadcast and the login screen start, construction carries on,
                // and the result still reaches handleSuccess.
                if (ret ==406){
                    Const.LOGINHOME =1;
                    context.sendBroadcast(new Intent("loginout"));
                    LoginOutUtils.loginOut(context);
                    Intent intent = new Intent(context,LoginUpActivity.class);
                    context.startActivity(intent);
                }
                if (jo.has("err_msg")) {
                    err_msg = jo.getString("err_msg");
                }
                if (jo.has("data")) {
                    // getJSONObject throws if "data" holds something other than an object, which
                    // fails the whole parse.
                    if (jo.getJSONObject("data").has("code")){
                        code = jo.getJSONObject("data").getInt("code");
                    }
                    if (jo.getJSONObject("data").has("msg")){
                        msg = jo.getJSONObject("data").getString("msg");
                    }
                    data = jo.getJSONObject("data");
                }
                if (jo.has("datas")) {
                    datas = jo.getJSONArray("datas");
                }
            }

        }
    }

    public int getStatus() {
        return status;
    }

    public JSONArray getDatas() {
        return datas;
    }

    public JSONObject getdata() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public String getErr_msg() {
        return err_msg;
    }

    public int getCode() {
        return code;
    }

    public int getRet() {
        return ret;
    }
}
