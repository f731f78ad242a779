/*
 * Two-step SMS login. In step 0, Next or the send button checks the phone number and requests a
 * login code. A successful request reveals the code field, relabels Next as login, records in
 * hasPwd whether the account already has a password, sets state to 1 and starts a 119-second
 * resend countdown. In step 1, Next logs in with the code when a password exists. Otherwise it
 * verifies the code and opens SetPasswardActivity with the phone number and code. A successful
 * login stores the avatar, the user JSON and the token, starts the IM connection, broadcasts
 * "freshenlogin" and closes both this screen and LoginUpActivity.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.base.BaseApplication;
import com.cysalio.buygo.utils.RegexKit;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleViewWhite;
import com.zhy.autolayout.AutoLinearLayout;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import org.json.JSONException;

/**
 * 短信登陆
 */

public class SmsLoginActivity extends BaseActivity {
    private EditText mEtPhone, mEtRegisterCode;
    TitleViewWhite title;
    TextView mTvNext, mTvLogin, mTvRegisterSend;
    AutoLinearLayout mALlayMsg;
    ImageView mIvDelete;

    /**
     * hasPwd is 0 until a code request succeeds, then 1 if the account already has a password and
     * 2 if it does not.
     */
    int hasPwd = 0;
    /**
     * state 0 means no code has been requested yet. state 1 means Next now submits the entered
     * code.
     */
    int state = 0;
    int agree = 1;
    /**
     * Holds the running resend countdown, if any, so it can be cancelled before a new one starts
     * or when the screen is destroyed.
     */
    TimeCount timeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so the view lookups in init() succeed.
        setContentView(R.layout.activity_sms_login);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so it does not keep changing the send button after the activity is
        // gone.
        if (timeCount != null) {
            timeCount.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void init() {
        title = (TitleViewWhite) findViewById(R.id.myTitle);
        title.setTitle("短信登录");
        mTvNext = (TextView) findViewById(R.id.TvNext);
        mTvRegisterSend = (TextView) findViewById(R.id.TvRegisterSend);
        mALlayMsg = (AutoLinearLayout) findViewById(R.id.ALlayMsg);
        mTvLogin = (TextView) findViewById(R.id.TvLogin);
        mEtPhone = (EditText) findViewById(R.id.EtPhone);
        mIvDelete = (ImageView) findViewById(R.id.IvDelete);
        mEtRegisterCode = (EditText) findViewById(R.id.EtRegisterCode);


        mTvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login link just closes this screen and returns to whatever screen opened it.
                finish();
            }
        });
        mTvRegisterSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMsgCode checks the phone format itself, so the send button needs no check of
                // its own.
                getMsgCode();
            }
        });

        mIvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEtPhone.setText("");
            }
        });

        mEtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear icon is shown only while the phone field has text, e.g. hidden again
                // once the last digit is deleted.
                if (mEtPhone.getText().length() == 0) {
                    mIvDelete.setVisibility(View.GONE);
                } else {
                    mIvDelete.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mTvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // state is set to 1 in the same try block right after hasPwd is set to 1 or 2. So
                // the else branch always sees one of those two values.
                if (state == 0) {
                    if (RegexKit.isMobile(mEtPhone.getText().toString())) {
                        getMsgCode();
                    } else {
                        ToastKit.showShort(SmsLoginActivity.this, "手机号码格式不正确，请重新输入");
                    }
                } else {
                    if (hasPwd == 1) {
                        loginBysms();
                    } else if (hasPwd == 2) {
                        checkMsgCode();
                    }
                }
            }
        });
    }


    /**
     * Used when the account has no password yet. The phone format and a non-empty code are checked
     * on the device before the server verifies the pair. On success, the phone and code are passed
     * to SetPasswardActivity, and this screen stays open beneath it. A failed request gives no
     * feedback.
     */
    private void checkMsgCode() {
        if (RegexKit.isMobile(mEtPhone.getText().toString())) {
            if (!TextUtils.isEmpty(mEtRegisterCode.getText().toString())) {
                ApiParam param = ApiParam.create();
                param.addParam("service", "SysService.IsSmsVerifyCodeRight");
                param.addParam("mobile", mEtPhone.getText().toString());
                param.addParam("verifyCode", mEtRegisterCode.getText().toString());
                Api.post("", param, new ApiCallback(this) {
                    @Override
                    public void handleSuccess(ApiResult result) {
                        if (result.getCode() == 0) {
                            Intent intent = new Intent(SmsLoginActivity.this, SetPasswardActivity.class);
                            intent.putExtra("phone", mEtPhone.getText().toString());
                            intent.putExtra("code", mEtRegisterCode.getText().toString());
                            startActivity(intent);
                        } else {
                            ToastKit.showShort(SmsLoginActivity.this, result.getMsg());
                        }
                    }

                    @Override
                    public void handleFailure(Exception e, String msg) {

                    }
                }, this);
            } else {
                ToastKit.showShort(this, "验证码不能为空");
            }
        } else {
            ToastKit.showShort(this, "手机号码格式不正确，请重新输入");
        }
    }

    /**
     * Used when the account already has a password. It runs the same phone and code checks, then
     * logs in with the device type and Const.DEVICETOKEN.
     */
    private void loginBysms() {
        if (RegexKit.isMobile(mEtPhone.getText().toString())) {
            if (!TextUtils.isEmpty(mEtRegisterCode.getText().toString())) {
                ApiParam param = ApiParam.create();
                param.addParam("service", "User.LoginBySmsVerifyCode");
                param.addParam("mobile", mEtPhone.getText().toString());
                param.addParam("verifyCode", mEtRegisterCode.getText().toString());
                param.addParam("deviceType", "ANDROID");
                param.addParam("deviceToken", Const.DEVICETOKEN);
                Api.post("", param, new ApiCallback(this) {
                    @Override
                    public void handleSuccess(ApiResult result) {
                        if (result.getCode() == 0) {
                            ToastKit.showShort(SmsLoginActivity.this, "登录成功");

                            try {
                                // Each step reads a fixed path in the response. If any key is
                                // missing, the JSONException stops the chain there: earlier stored
                                // values remain and the screens are not closed. The IM connection
                                // starts before "userinfor" is written, and getUserInfo reads
                                // "userinfor" when the connection succeeds.
                                SharedPreferencesKit.putString(SmsLoginActivity.this, "usericon", result.getdata().getJSONObject("info").getJSONObject("user").getString("avatar_sd_url"));
                                connect(result.getdata().getJSONObject("info").getJSONObject("user").getString("im_token"));
                                SharedPreferencesKit.putJsonObject(SmsLoginActivity.this, "userinfor", result.getdata().getJSONObject("info").getJSONObject("user"));
                                SharedPreferencesKit.putString(SmsLoginActivity.this, "token", result.getdata().getJSONObject("info").getString("token"));
                                Intent intent = new Intent("freshenlogin");
                                sendBroadcast(intent);
                                // The login screen is closed by name as well as this one, so a
                                // successful login does not return to it.
                                BaseApplication.finishActivity("LoginUpActivity");
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastKit.showShort(SmsLoginActivity.this, result.getMsg());
                        }
                    }

                    @Override
                    public void handleFailure(Exception e, String msg) {

                    }
                }, this);
            } else {
                ToastKit.showShort(this, "验证码不能为空");
            }
        } else {
            ToastKit.showShort(this, "手机号码格式不正确，请重新输入");
        }
    }


    private void getMsgCode() {
        if (RegexKit.isMobile(mEtPhone.getText().toString())) {
            // Requests a login SMS code for a valid phone number. Only a response with code 0
            // moves the screen to step 1.
            ApiParam params = ApiParam.create()
                    .addParam("service", "SysService.GetLoginSmsVerifyCode")
                    .addParam("mobile", mEtPhone.getText().toString());
            Api.post("", params, new ApiCallback(this, true) {
                @Override
                public void handleSuccess(ApiResult result) {
                    if (result.getCode() == 0) {
                        mALlayMsg.setVisibility(View.VISIBLE);
                        mTvNext.setText("登录");

                        try {
                            // A missing flag throws here, leaving hasPwd and state unchanged. The
                            // screen then stays in step 0 even though the code field is shown.
                            if (result.getdata().getJSONObject("info").getBoolean("is_set_password_already")) {
                                hasPwd = 1;
                            } else {
                                hasPwd = 2;
                            }
                            state = 1;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ToastKit.showShort(SmsLoginActivity.this, result.getMsg());
                        // Any previous countdown is cancelled first so two timers never write to
                        // the send button at once.
                        if (timeCount != null) {
                            timeCount.cancel();
                        }
                        // Runs 119000 ms with 1000 ms ticks. The first tick shows about 119s, and
                        // a tick at 58999 ms remaining shows 58s because of integer division.
                        timeCount = new TimeCount(119000, 1000);
                        mTvRegisterSend.setClickable(false);
                        timeCount.start();
                    } else {
                        ToastKit.showShort(SmsLoginActivity.this, result.getMsg());
                    }
                }

                @Override
                public void handleFailure(Exception e, String msg) {
                    ToastKit.showShort(SmsLoginActivity.this, "获取验证码失败，请重试");
                }
            }, this);
        } else {
            ToastKit.showShort(this, "手机号码格式不正确，请重新输入");
        }
    }

    private void connect(String token) {

        // Connects to the IM service only in the app's main process, where the current process
        // name matches the package name.
        if (getApplicationInfo().packageName.equals(BaseApplication.getCurProcessName(getApplicationContext()))) {


            RongIM.connect(token, new RongIMClient.ConnectCallback() {

                /**
                 * Token 错误
                 */
                @Override
                public void onTokenIncorrect() {

                    Log.d("LoginUpActivity", "--onTokenIncorrect");
                }

                /**
                 * 连接融云成功
                 */
                @Override
                public void onSuccess(String userid) {
                    // Once connected, the current user's IM profile is set from the stored
                    // "userinfor" and attached to outgoing messages. Token errors and other
                    // connection errors are only logged.
                    RongIM.getInstance().setCurrentUserInfo(getUserInfo());
                    RongIM.getInstance().setMessageAttachedUserInfo(true);
                    Log.d("OnSuccess", "--onSuccess" + userid);
                }

                /**
                 * 连接融云失败
                 * @param errorCode 错误码
                 */
                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    Log.d("LoginUpActivity", "--onError" + errorCode);
                }
            });
        }
    }

    /**
     * Builds the IM profile from the stored "im_id", "alias" and "avatar_hd_url" fields. It
     * returns null if any of them is missing.
     */
    @Override
    public UserInfo getUserInfo() {
        UserInfo userInfo = null;
        try {
            String id = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("im_id");
            String name = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("alias");
            String icon = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("avatar_hd_url");
            userInfo = new UserInfo(id, name, Uri.parse(icon));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return userInfo;
    }

    /**
     * An inner class, so it can update the activity's send button on every tick and when the
     * countdown finishes.
     */
    class TimeCount extends CountDownTimer {


        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            // When the countdown ends, the button is clickable again and shows the resend label in
            // the send color.
            mTvRegisterSend.setText("重新发送");
            mTvRegisterSend.setClickable(true);
            mTvRegisterSend.setTextColor(getResources().getColor(R.color.colorsend));
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Every tick keeps the button unclickable and greyed out, with the remaining whole
            // seconds appended to the label.
            mTvRegisterSend.setClickable(false);
            mTvRegisterSend.setTextColor(getResources().getColor(R.color.colortexta));
            mTvRegisterSend.setText("重新发送" + millisUntilFinished / 1000 + "s");
        }
    }

}
