/*
 * Logs a user in with mobile number and password, then stores the session and connects to the
 * RongIM chat service. The login button checks both inputs locally, disables itself, and posts
 * User.Login with the MD5 of the password and the Umeng push registration id. On success the
 * avatar, user JSON and token go to shared preferences, a "freshenlogin" broadcast is sent and the
 * screen finishes; on any failure the button is re-enabled. finish may first open MainActivity
 * when Const.LOGINHOME is 1, and getUserInfo rebuilds the chat profile from the stored user JSON.
 * Register, forgot-password and SMS-login links each open their own screen.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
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
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.RegexKit;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleViewWhite;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.UmengRegistrar;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import org.json.JSONException;

/**
 * 项目名称：buygo
 * 类描述：登录
 */
public class LoginUpActivity extends BaseActivity {

    EditText etPwd; //密码
    ImageView mIvDelete; //删除
    ImageView mIvSee; //查看密码
    TextView mTvforgetPwd; //忘记密码
    TextView mTvRegister; //注册
    TextView mTvLogin; //登录
    EditText mEtPhone; //手机号
    TitleViewWhite title;
    /**
     * True while the password is shown as plain text; starts false, so the field begins masked.
     */
    Boolean see = false; //默认看不见

    TextView mTvLoginSms;//短信登录



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login_up);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void init() {
        title = (TitleViewWhite) findViewById(R.id.myTitle);
        title.setTitle(R.string.login);
        mEtPhone = (EditText) findViewById(R.id.EtLoginPhone);
        etPwd = (EditText) findViewById(R.id.EtLoginPSD);
        mIvSee = (ImageView) findViewById(R.id.IvLoginSee);
        mIvDelete = (ImageView) findViewById(R.id.IvDelete);
        mTvLogin = (TextView) findViewById(R.id.TvLogin);
        mTvRegister = (TextView) findViewById(R.id.TvLoginRegist);
        mTvforgetPwd = (TextView) findViewById(R.id.TvLoginForgetPWD);

        mTvLoginSms = (TextView) findViewById(R.id.TvLoginSms);

        // 清空手机号
        mIvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEtPhone.setText("");
            }
        });
        // 查看or不查看密码
        mIvSee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between masked and plain text: TEXT plus PASSWORD variation hides
                // characters, while plain TEXT class alone shows them.
                if (see) {
                    //不查看密码
                    mIvSee.setImageResource(R.mipmap.yao_icon_eye_close);
                    etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);//设置输入密码


                    see = false;
                } else {
                    //查看密码
                    mIvSee.setImageResource(R.mipmap.yao_icon_eye_open);
                    etPwd.setInputType(InputType.TYPE_CLASS_TEXT);


                    see = true;
                }
            }
        });

        //监听手机号输入框，是否显示删除按钮
        mEtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon shows only while the phone field has text, so it hides again
                // after it empties the field.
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
        //监听密码输入框
        etPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //删除字符时清空整个密码
                if (count < before) {
                    etPwd.setText("");
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //登录
        mTvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mobile format is checked first, then the password; each failure shows its
                // own toast and sends no request.
                if (RegexKit.isMobile(mEtPhone.getText().toString())) {
                    if (RegexKit.isPassword(etPwd.getText().toString())) {
                        // The button is disabled and shown pressed while the request runs; every
                        // failure branch below restores both so the user can try again.
                        mTvLogin.setClickable(false);
                        mTvLogin.setBackgroundResource(R.mipmap.btn_red_press);
                        //登陆
                        String deviceToken = Const.DEVICETOKEN = UmengRegistrar.getRegistrationId(LoginUpActivity.this.getApplicationContext());//友盟推送token

                            Api.post("", ApiParam.create().addParam("service", "User.Login")
                                    .addParam("mobile", mEtPhone.getText().toString())
                                    .addParam("password", CommonUtils.md5(etPwd.getText().toString()))
                                    .addParam("deviceType", "ANDROID")//设备类型
                                    .addParam("deviceToken", deviceToken), new ApiCallback(LoginUpActivity.this) {

                                @Override
                                public void handleFailure(Exception e, String msg) {
                                    mTvLogin.setClickable(true);
                                    mTvLogin.setBackgroundResource(R.mipmap.btn_red_normal);
                                }

                                @Override
                                public void handleSuccess(ApiResult result) {
                                    if (result.getCode() == 0) {
                                        ToastKit.showShort(LoginUpActivity.this, "登录成功");
                                        try {
                                            // All values come from data.info: the avatar, chat
                                            // token and user object from info.user, the session
                                            // token from info. A missing key jumps to the catch,
                                            // which re-enables the button without finishing.
                                            SharedPreferencesKit.putString(LoginUpActivity.this, "usericon", result.getdata().getJSONObject("info").getJSONObject("user").getString("avatar_sd_url"));
                                            connect(result.getdata().getJSONObject("info").getJSONObject("user").getString("im_token"));
                                            SharedPreferencesKit.putJsonObject(LoginUpActivity.this, "userinfor", result.getdata().getJSONObject("info").getJSONObject("user"));
                                            SharedPreferencesKit.putString(LoginUpActivity.this, "token", result.getdata().getJSONObject("info").getString("token"));
                                            // The "freshenlogin" broadcast is sent after the user
                                            // and token are stored, so receivers that refresh on
                                            // it can read the new session.
                                            Intent intent = new Intent("freshenlogin");
                                            sendBroadcast(intent);
                                            finish();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            ToastKit.showShort(LoginUpActivity.this, "登录失败，请重试");
                                            mTvLogin.setClickable(true);
                                            mTvLogin.setBackgroundResource(R.mipmap.btn_red_normal);
                                        }

                                    } else {
                                        ToastKit.showShort(LoginUpActivity.this, result.getMsg());
                                        mTvLogin.setClickable(true);
                                        mTvLogin.setBackgroundResource(R.mipmap.btn_red_normal);
                                    }
                                }
                            }, LoginUpActivity.this);

                    } else {
                        ToastKit.showShort(LoginUpActivity.this, "密码长度为6-20个字符，区分大小写，请重新输入");
                    }

                } else {
                    ToastKit.showShort(LoginUpActivity.this, "手机号码格式不正确，请重新输入");
                }
            }
        });
        //注册
        mTvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginUpActivity.this, RegisterUpActivity.class);
                startActivity(intent);
            }
        });

        //忘记密码
        mTvforgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginUpActivity.this, FindpwdUpActivity.class);
                // The "from" extra tells the password-recovery screen that it was opened from
                // login.
                intent.putExtra("from", "login");
                startActivity(intent);
            }
        });

        //短信登录
        mTvLoginSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginUpActivity.this, SmsLoginActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void finish() {
        // When Const.LOGINHOME is 1, finishing this screen first opens MainActivity and resets the
        // flag to 0, so the redirect happens only once per time the flag is set.
        if (Const.LOGINHOME == 1) {
            Intent intent = new Intent(LoginUpActivity.this, MainActivity.class);
            startActivity(intent);
            Const.LOGINHOME = 0;
        }
        super.finish();
    }

    //链接融云
    private void connect(String token) {

        // Connects only in the app's main process, when the package name equals the current
        // process name, so other processes of the same app do not open a second chat connection.
        if (getApplicationInfo().packageName.equals(BaseApplication.getCurProcessName(getApplicationContext()))) {

            RongIM.connect(token, new RongIMClient.ConnectCallback() {

                @Override
                public void onTokenIncorrect() {
                    Log.d("LoginUpActivity", "--onTokenIncorrect");
                }

                @Override
                public void onSuccess(String userid) {
                    // Once connected, the chat library receives this user's profile and is told to
                    // attach sender info to outgoing messages.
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

    @Override
    public UserInfo getUserInfo() {
        UserInfo user = null;
        try {
            String imid = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("im_id");
            String name = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("alias");
            String photo = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("avatar_hd_url");
            user = new UserInfo(imid, name, Uri.parse(photo));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The onPageStart and onPageEnd pair lets Umeng analytics time this screen under the name
        // "LoginActivity".
        MobclickAgent.onPageStart("LoginActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LoginActivity");
    }


}
