/*
 * Runs phone-number registration: SMS code request, password visibility toggle, agreement checkbox
 * and final submit. Requesting a code calls SysService.GetRegisterSmsVerifyCode and, on success,
 * starts a TimeCount countdown that keeps the send button disabled until it finishes. Submitting
 * checks the phone, then the password, then the code. It then posts User.Register with an MD5 of
 * the password. On success it stores the returned user JSON and token and moves to MainActivity.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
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
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.RegexKit;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;

import org.json.JSONException;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    TitleView mTitleView;
    EditText mEtPhone, mEtPWD, mEtCode;
    ImageView mIvSee, mIvAgree;
    TextView mTvSend, mTvAgree, mTvRegister;
    /**
     * Starts false. The first tap on the eye icon switches the field to the password input
     * variation and sets this to true, and each later tap flips it again.
     */
    Boolean see = false;
    /**
     * Starts true, matching the initially clickable register button. Unchecking it disables the
     * button.
     */
    Boolean agree = true;
    /**
     * Null until a code request succeeds. It is cancelled in onDestroy so no tick updates the
     * views after the activity is gone.
     */
    TimeCount mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so any view lookup the base class does during
        // its own onCreate can find these views.
        setContentView(R.layout.activity_register);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void init() {
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle(R.string.titleregister);
        mEtPhone = (EditText) findViewById(R.id.EtRegisterPhone);
        mEtPWD = (EditText) findViewById(R.id.EtRegisterPWD);
        mEtCode = (EditText) findViewById(R.id.EtRegisterCode);
        mIvSee = (ImageView) findViewById(R.id.IvRegisterSee);
        mIvAgree = (ImageView) findViewById(R.id.IvRegisterAgree);
        mTvSend = (TextView) findViewById(R.id.TvRegisterSend);
        mTvAgree = (TextView) findViewById(R.id.TvRegisterAgree);
        mTvRegister = (TextView) findViewById(R.id.TvRegisterNext);

        // Underlines the agreement link text, which opens the agreement page when tapped.
        mTvAgree.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
        mTvAgree.getPaint().setAntiAlias(true);// 抗锯齿

        mIvSee.setOnClickListener(this);
        mIvAgree.setOnClickListener(this);
        mTvSend.setOnClickListener(this);
        mTvAgree.setOnClickListener(this);
        mTvRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.IvRegisterSee:
                // Swaps the eye icon and the input type together, so the icon always matches the
                // current visibility state.
                if (see) {
                    mIvSee.setImageResource(R.mipmap.icon_open_eye);
                    mEtPWD.setInputType(InputType.TYPE_CLASS_TEXT);
                    see = false;
                } else {
                    mIvSee.setImageResource(R.mipmap.icon_eye);
                    mEtPWD.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    see = true;
                }
                break;

            case R.id.TvRegisterSend:
                // The number is checked locally first; an invalid number never reaches the server.
                if (RegexKit.isMobile(mEtPhone.getText().toString())) {
                    ApiParam params = ApiParam.create();
                    params.addParam("service", "SysService.GetRegisterSmsVerifyCode");
                    params.addParam("mobile", mEtPhone.getText().toString());
                    Api.post("", params, new ApiCallback(this, true) {
                        @Override
                        public void handleSuccess(ApiResult result) {
                            if (result.getCode() == 0) {
                                ToastKit.showShort(RegisterActivity.this, result.getMsg());
                                // 119000 ms total with a 1000 ms step gives a countdown of about
                                // two minutes. The send button is disabled before the timer
                                // starts, so a double tap cannot send a second request.
                                mTimer = new TimeCount(119000, 1000);// 构造CountDownTimer对象
                                mTvSend.setClickable(false);
                                mTimer.start();
                            } else {
                                ToastKit.showShort(RegisterActivity.this, result.getMsg());
                            }
                        }

                        @Override
                        public void handleFailure(Exception e, String msg) {
                            ToastKit.showShort(RegisterActivity.this, "获取验证码失败，请重试");
                        }
                    }, this);
                } else {
                    ToastKit.showShort(this,  "手机号码格式不正确，请重新输入");
                }
                break;

            // Unchecking greys out the register button and makes it unclickable; checking it again
            // restores the normal background and clickability.
            case R.id.IvRegisterAgree:
                if (agree) {
                    mIvAgree.setImageResource(R.mipmap.icon_nocheck);
                    agree = false;
                    mTvRegister.setBackgroundResource(R.color.haveno);
                    mTvRegister.setClickable(false);
                } else {
                    mIvAgree.setImageResource(R.mipmap.icon_check);
                    agree = true;
                    mTvRegister.setBackgroundResource(R.mipmap.btn_red_normal);
                    mTvRegister.setClickable(true);
                }
                break;

            case R.id.TvRegisterAgree:
                // Opens the bundled service agreement HTML from the app's assets in WebActivity.
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", "file:///android_asset/ServiceAgreement.html");
                startActivity(intent);
                break;

            case R.id.TvRegisterNext:
                // Checks run in this order, and only the first failing check shows its toast. For
                // example, a valid phone with a 3-character password reports the password error,
                // even if the code is empty.
                if (RegexKit.isMobile(mEtPhone.getText().toString())) {
                    if (RegexKit.isPassword(mEtPWD.getText().toString())) {
                        if (!CommonUtils.isStringEmpty(mEtCode.getText().toString())) {
                            // The button is locked and shown as pressed while the request is in
                            // flight, so a second tap cannot send a duplicate registration.
                            mTvRegister.setClickable(false);
                            mTvRegister.setBackgroundResource(R.mipmap.btn_red_press);
                            ApiParam params = ApiParam.create();
                            params.addParam("service", "User.Register");
                            params.addParam("mobile", mEtPhone.getText().toString());
                            // Only the MD5 digest of the password is sent, never the typed text.
                            params.addParam("password", CommonUtils.md5(mEtPWD.getText().toString()));
                            params.addParam("verifyCode", mEtCode.getText().toString());
                            params.addParam("deviceType", "ANDROID");
                            params.addParam("deviceToken", Const.DEVICETOKEN);
                            Api.post("", params, new ApiCallback(this, false) {
                                @Override
                                public void handleSuccess(ApiResult result) {
                                    if (result.getCode() == 0) {
                                        ToastKit.showShort(RegisterActivity.this, "注册成功");
                                        try {
                                            // Stores the user JSON under "userinfor", the key
                                            // PersonActivity reads user_id from, and the session
                                            // token under "token". A missing field is only logged,
                                            // and the screen still moves on to MainActivity.
                                            SharedPreferencesKit.putJsonObject(RegisterActivity.this,"userinfor",
                                                    result.getdata().getJSONObject("info").getJSONObject("user"));
                                            SharedPreferencesKit.putString(RegisterActivity.this,"token",
                                                    result.getdata().getJSONObject("info").getString("token"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }else {
                                        ToastKit.showShort(RegisterActivity.this, result.getMsg());
                                    }
                                    // The button is re-enabled after every success reply,
                                    // including an error code, so the user can correct the input
                                    // and try again.
                                    mTvRegister.setClickable(true);
                                    mTvRegister.setBackgroundResource(R.mipmap.btn_red_normal);
                                }

                                @Override
                                public void handleFailure(Exception e, String msg) {
                                    // A transport failure also unlocks the button, without a
                                    // toast.
                                    mTvRegister.setClickable(true);
                                    mTvRegister.setBackgroundResource(R.mipmap.btn_red_normal);
                                }
                            }, this);
                        } else {
                            ToastKit.showShort(this, "验证码不能为空");
                        }
                    } else {
                        ToastKit.showShort(this,  "密码长度为6-20个字符，区分大小写，请重新输入");
                    }
                } else {
                    ToastKit.showShort(this,  "手机号码格式不正确，请重新输入");
                }
                break;

            default:
                break;
        }
    }

    /**
     * A countdown that shows the seconds left on the send button and restores it when time runs
     * out.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            mTvSend.setText("重新发送");
            mTvSend.setClickable(true);
            mTvSend.setTextColor(getResources().getColor(R.color.colorsend));
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // The seconds shown use integer division, so 118998 ms left displays as 118. The
            // button is also kept disabled and grey on every tick.
            mTvSend.setClickable(false);
            mTvSend.setTextColor(getResources().getColor(R.color.grey));
            mTvSend.setText(millisUntilFinished / 1000 + "秒后重新获取");
        }
    }
}
