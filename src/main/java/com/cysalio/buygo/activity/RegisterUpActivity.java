/*
 * Drives a two-stage phone sign-up screen: the first tap requests an SMS code, and once a code has
 * been sent the same Next button either logs the user in by SMS or verifies the code and moves on.
 * The field state switches the Next button between these stages; it is set to 1 only after the
 * send-code request succeeds. That request also returns isRegistered and hasPwd, which decide the
 * later path. A phone number with a password goes to SMS login; one without goes to password
 * setup; any other number continues registration. A TimeCount countdown locks the resend button
 * for the wait period, and onDestroy cancels it.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.graphics.Paint;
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
 * 功能描述：注册-获取验证码
 */

public class RegisterUpActivity extends BaseActivity {

    TitleViewWhite title;

    TextView mTvNext;
    TextView mTvRegisterSend;
    AutoLinearLayout mALlayMsg;
    TextView mTvLogin;
    TextView mTvRegisterAgree;
    private EditText mEtPhone;
    ImageView mIvDelete;
    ImageView mIvRegisterAgree;
    private EditText mEtRegisterCode;
    /**
     * Stage flag for the Next button: 0 means no code has been sent yet, 1 means a code was sent
     * successfully and the code row is visible.
     */
    int state = 0;
    /**
     * Starts at 1 so the agreement counts as accepted until the user taps the check icon; 0 blocks
     * the first Next tap with a prompt.
     */
    int agree = 1; //是否同意协议

    /**
     * Holds the running resend countdown so onDestroy can cancel it; it is replaced each time a
     * code is sent successfully.
     */
    private TimeCount timer;

    /**
     * Both flags are filled from the send-code response and stay false if that response could not
     * be parsed, which sends the user down the new-user path.
     */
    public Boolean isRegistered = false;//是否注册过
    public Boolean hasPwd = false;//是否设置过密码

    /**
     * The layout is set before super.onCreate, so views can already be found by id when the base
     * class's onCreate runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register_up);
        super.onCreate(savedInstanceState);
    }

    /**
     * Looks up every view and attaches all listeners; every handler below reads these fields, so
     * they must be bound before any click can arrive.
     */
    @Override
    protected void init() {
        title = (TitleViewWhite) findViewById(R.id.myTitle);
        title.setTitle(R.string.register);
        mTvNext = (TextView) findViewById(R.id.TvNext);
        mTvRegisterSend = (TextView) findViewById(R.id.TvRegisterSend);
        mALlayMsg = (AutoLinearLayout) findViewById(R.id.ALlayMsg);
        mTvLogin = (TextView) findViewById(R.id.TvLogin);
        mTvRegisterAgree = (TextView) findViewById(R.id.TvRegisterAgree);
        mEtPhone = (EditText) findViewById(R.id.EtPhone);
        mIvDelete = (ImageView) findViewById(R.id.IvDelete);
        mIvRegisterAgree = (ImageView) findViewById(R.id.IvRegisterAgree);
        mEtRegisterCode = (EditText) findViewById(R.id.EtRegisterCode);

        // Underlines the agreement link text so it reads as a link that opens the bundled service
        // agreement page.
        mTvRegisterAgree.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTvRegisterAgree.getPaint().setAntiAlias(true);
        mTvRegisterAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterUpActivity.this, WebActivity.class);
                intent.putExtra("url", "file:///android_asset/ServiceAgreement.html");
                startActivity(intent);
            }
        });
        mTvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTvRegisterSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMsgCode();
            }
        });

        mIvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEtPhone.setText("");
            }
        });

        // Toggles between accepted (1, filled icon) and not accepted (0, empty icon); only the
        // stage-0 Next tap checks this value.
        mIvRegisterAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agree == 0) {
                    mIvRegisterAgree.setImageResource(R.mipmap.icon_select_cycle);
                    agree = 1;
                } else {
                    mIvRegisterAgree.setImageResource(R.mipmap.icon_empty_cycle);
                    agree = 0;
                }
            }
        });

        // Shows the clear-phone icon only while the phone field has text, so it disappears once
        // the icon empties the field.
        mEtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mEtPhone.getText().length() == 0) {
                    mIvDelete.setVisibility(View.GONE);
                } else {
                    mIvDelete.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Routing example: in state 0 with agree 1 and a valid number, this requests a code. In
        // state 1 with isRegistered true and hasPwd true, it logs in by SMS. In state 1 with any
        // other pair of flags, it verifies the code first.
        mTvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == 0) {
                    if (agree == 0) {
                        ToastKit.showShort(RegisterUpActivity.this, "请查看用户协议");
                    } else {
                        if(RegexKit.isMobile(mEtPhone.getText().toString())) {
                            getMsgCode();
                        }else{
                            ToastKit.showShort(RegisterUpActivity.this, "手机号码格式不正确，请重新输入");
                        }
                    }
                }else{
                    if(isRegistered && hasPwd){
                        loginBysms();
                    }else{
                        checkMsgCode();
                    }
                }
            }
        });
    }

    //验证码校验
    private void checkMsgCode(){
        // Checks the number format and a non-empty code locally before asking the server whether
        // the code matches. Nothing is sent if either local check fails; the user only sees a
        // toast.
        if(RegexKit.isMobile(mEtPhone.getText().toString())) {
            if(!TextUtils.isEmpty(mEtRegisterCode.getText().toString())) {
                ApiParam param = ApiParam.create();
                param.addParam("service", "SysService.IsSmsVerifyCodeRight");
                param.addParam("mobile", mEtPhone.getText().toString());
                param.addParam("verifyCode", mEtRegisterCode.getText().toString());

                Api.post("", param, new ApiCallback(this) {
                    @Override
                    public void handleFailure(Exception e, String msg) {

                    }

                    @Override
                    public void handleSuccess(ApiResult result) {
                        // Code 0 means the server accepted the code, and both next screens receive
                        // the phone number and code as "phone" and "code" extras.
                        if (result.getCode() == 0) {
                            // The Next button sends registered users with a password to
                            // loginBysms, so this branch only sees registered users without a
                            // password or new users. Everything that is not "registered without
                            // password" goes to RegisterTwoActivity.
                            if(isRegistered && !hasPwd){
                                //老用户且没密码,跳到设置密码
                                Intent intent = new Intent(RegisterUpActivity.this,SetPasswardActivity.class);
                                intent.putExtra("phone", mEtPhone.getText().toString());
                                intent.putExtra("code", mEtRegisterCode.getText().toString());
                                startActivity(intent);
                            }else{
                                //新用户
                                Intent intent = new Intent(RegisterUpActivity.this,RegisterTwoActivity.class);
                                intent.putExtra("phone", mEtPhone.getText().toString());
                                intent.putExtra("code", mEtRegisterCode.getText().toString());
                                startActivity(intent);
                            }
                        }else {
                            ToastKit.showShort(RegisterUpActivity.this,result.getMsg());
                        }
                    }
                }, this);
            }else{
                ToastKit.showShort(this,"验证码不能为空");
            }
        }else{
            ToastKit.showShort(this,"手机号码格式不正确，请重新输入");
        }
    }

    /**
     * Logs in with the phone number and SMS code plus the device type and push token, after the
     * same local format and empty checks as checkMsgCode.
     */
    private void loginBysms(){
        if(RegexKit.isMobile(mEtPhone.getText().toString())) {
            if(!TextUtils.isEmpty(mEtRegisterCode.getText().toString())) {
                ApiParam param = ApiParam.create();
                param.addParam("service", "User.LoginBySmsVerifyCode");
                param.addParam("mobile", mEtPhone.getText().toString());
                param.addParam("verifyCode", mEtRegisterCode.getText().toString());
                param.addParam("deviceType", "ANDROID");
                param.addParam("deviceToken", Const.DEVICETOKEN);

                Api.post("", param, new ApiCallback(this) {
                    @Override
                    public void handleFailure(Exception e, String msg) {

                    }

                    @Override
                    public void handleSuccess(ApiResult result) {
                        // Reads data.info.user and data.info.token. If any key is missing, the
                        // JSONException skips the remaining saves and navigation, and this screen
                        // stays open.
                        if (result.getCode() == 0) {
                            ToastKit.showShort(RegisterUpActivity.this,"登录成功");
                            try {
                                // The avatar and IM token are used before "userinfor" is saved,
                                // but getUserInfo reads "userinfor" only inside the IM connect
                                // success callback.
                                SharedPreferencesKit.putString(RegisterUpActivity.this, "usericon", result.getdata().getJSONObject("info").getJSONObject("user").getString("avatar_sd_url"));
                                connect(result.getdata().getJSONObject("info").getJSONObject("user").getString("im_token"));
                                SharedPreferencesKit.putJsonObject(RegisterUpActivity.this, "userinfor", result.getdata().getJSONObject("info").getJSONObject("user"));
                                SharedPreferencesKit.putString(RegisterUpActivity.this, "token", result.getdata().getJSONObject("info").getString("token"));

                                // Broadcasts "freshenlogin" so other screens can refresh, then
                                // closes the login screen and this one so the user returns past
                                // both.
                                Intent intent = new Intent("freshenlogin");
                                sendBroadcast(intent);
                                BaseApplication.finishActivity("LoginUpActivity");
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            ToastKit.showShort(RegisterUpActivity.this,result.getMsg());
                        }
                    }
                }, this);
            }else{
                ToastKit.showShort(this,"验证码不能为空");
            }
        }else{
            ToastKit.showShort(this,"手机号码格式不正确，请重新输入");
        }
    }

    /**
     * Requests a registration SMS code for a valid number; both the send button and the stage-0
     * Next tap call this.
     */
    private void getMsgCode(){
        if(RegexKit.isMobile(mEtPhone.getText().toString())) {
            ApiParam param = ApiParam.create();
            param.addParam("service", "SysService.GetRegisterSmsVerifyCode");
            param.addParam("mobile", mEtPhone.getText().toString());

            Api.post("", param, new ApiCallback(this,true) {
                @Override
                public void handleFailure(Exception e, String msg) {
                    ToastKit.showShort(RegisterUpActivity.this,"获取验证码失败，请重试");
                }

                @Override
                public void handleSuccess(ApiResult result) {
                    // On success it reveals the code row and moves to state 1 before parsing the
                    // flags, so a parse failure still leaves the screen in the code-entry stage.
                    if (result.getCode() == 0) {
                        mALlayMsg.setVisibility(View.VISIBLE);
                        state = 1;

                        try {
                            isRegistered = result.getdata().getJSONObject("info").getBoolean("is_registered");
                            hasPwd = result.getdata().getJSONObject("info").getBoolean("is_set_password_already");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ToastKit.showShort(RegisterUpActivity.this,result.getMsg());
                        // 119000 ms with 1000 ms ticks gives a countdown label starting near
                        // "重新发送118s"; the send button stays unclickable until onFinish.
                        timer = new TimeCount(119000, 1000);
                        mTvRegisterSend.setClickable(false);
                        timer.start();
                    }else {
                        ToastKit.showShort(RegisterUpActivity.this,result.getMsg());
                    }
                }
            }, this);
        }else{
            ToastKit.showShort(this,"手机号码格式不正确，请重新输入");
        }
    }

    /**
     * Connects to the RongIM service with the token from the login response.
     */
    private void connect(String token) {

        // Connects only when running in the app's main process, whose name equals the package
        // name.
        if (getApplicationInfo().packageName.equals(BaseApplication.getCurProcessName(getApplicationContext()))) {

            RongIM.connect(token, new RongIMClient.ConnectCallback() {

                @Override
                public void onTokenIncorrect() {
                    Log.d("LoginUpActivity", "--onTokenIncorrect");
                }

                @Override
                public void onSuccess(String userid) {
                    // After connecting, it registers the current user's profile and attaches user
                    // info to outgoing messages.
                    RongIM.getInstance().setCurrentUserInfo(getUserInfo());
                    RongIM.getInstance().setMessageAttachedUserInfo(true);

                    Log.d("OnSuccess", "--onSuccess" + userid);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                    Log.d("LoginUpActivity", "--onError" + errorCode);
                }
            });
        }
    }

    /**
     * Builds the IM user from the stored "userinfor" JSON using im_id, alias and avatar_hd_url. If
     * any key is missing, the exception is caught and null is returned.
     */
    @Override
    public UserInfo getUserInfo(){

        UserInfo user = null;
        try {
            String imid = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("im_id");
            String name = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("alias");
            String photo = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("avatar_hd_url");
            user = new UserInfo(imid,name, Uri.parse(photo));//通过id,名字以及头像路径，构造出用户实体对象
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Cancels the countdown so its onTick and onFinish do not update the send button after the
     * screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * Countdown that relabels the send button every tick and re-enables it, with the send colour,
     * when time runs out.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            mTvRegisterSend.setText("重新发送");
            mTvRegisterSend.setClickable(true);
            mTvRegisterSend.setTextColor(getResources().getColor(R.color.colorsend));
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Integer division floors the seconds: 118500 ms left shows "118s", and the button is
            // kept unclickable on every tick.
            mTvRegisterSend.setClickable(false);
            mTvRegisterSend.setTextColor(getResources().getColor(R.color.colortexta));
            mTvRegisterSend.setText("重新发送" + millisUntilFinished / 1000 + "s");
        }
    }
}
