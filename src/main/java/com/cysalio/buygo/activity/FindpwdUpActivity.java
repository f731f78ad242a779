/*
 * Runs the phone-number half of a password reset: the user enters a mobile number, requests an SMS
 * code, then submits the code for checking by the server before moving on to ResetPassWordActivity
 * with the number and code. The Next button follows one of two paths. Until a code request
 * succeeds, state is 0 and Next requests a code. After a success, state becomes 1 and Next
 * verifies the code instead. A TimeCount countdown, created on each successful request, keeps the
 * send link unclickable and shows the seconds left, and onDestroy cancels it.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.RegexKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleViewWhite;
import com.zhy.autolayout.AutoLinearLayout;

public class FindpwdUpActivity extends BaseActivity {



    private EditText mEtPhone;
    TitleViewWhite title;
    TextView mTvNext;
    TextView mTvRegisterSend;
    AutoLinearLayout mALlayMsg;
    private EditText mEtRegisterCode;
    /**
     * Set to 1 only in the success callback of getMsgCode and never reset, so every later Next tap
     * goes to verification.
     */
    int state = 0;//未获取验证码0 获取验证码1
    TextView mTvLogin;
    ImageView mIvDelete;
    /**
     * A new timer replaces this one on each successful code request, so only the latest one is
     * held and cancelled in onDestroy.
     */
    private TimeCount timeCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so the layout already exists when the
        // base class's creation logic runs.
        setContentView(R.layout.activity_register_up);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        title=(TitleViewWhite)findViewById(R.id.myTitle);
        // The "from" extra picks the title: "login" gives the forgot-password title, and any other
        // value gives the change-password one.
        if(getIntent().getStringExtra("from").equals("login")){
            title.setTitle("忘记密码");
        }else{
            title.setTitle("修改密码");
        }
        mTvNext=(TextView)findViewById(R.id.TvNext);
        mTvRegisterSend=(TextView)findViewById(R.id.TvRegisterSend);
        mALlayMsg=(AutoLinearLayout)findViewById(R.id.ALlayMsg);
        mTvLogin=(TextView)findViewById(R.id.TvLogin);
        mEtPhone=(EditText)findViewById(R.id.EtPhone);
        mIvDelete=(ImageView)findViewById(R.id.IvDelete);
        mEtRegisterCode=(EditText)findViewById(R.id.EtRegisterCode);
        mTvLogin.setVisibility(View.GONE);
        // The send link calls getMsgCode directly without checking state, so a fresh code can be
        // requested once the countdown re-enables the link.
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
        mEtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The delete icon is visible only while the phone field has text.
                if(mEtPhone.getText().length()==0){
                    mIvDelete.setVisibility(View.GONE);
                }else{
                    mIvDelete.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mTvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(state==0){

                    if(RegexKit.isMobile(mEtPhone.getText().toString())){
                        getMsgCode();
                    }else{
                        //手机号码格式不正确
                        ToastKit.showShort(FindpwdUpActivity.this,  "手机号码格式不正确，请重新输入");
                    }
                }else{

                    checkMsgCode();
                }

            }
        });
    }


    /**
     * Validates locally before any request: the phone must pass RegexKit.isMobile and the code
     * field must not be empty. Each failure shows its own toast and sends nothing.
     */
    private void checkMsgCode() {
        if(RegexKit.isMobile(mEtPhone.getText().toString())) {
            if(!TextUtils.isEmpty(mEtRegisterCode.getText().toString())){
                ApiParam param = ApiParam.create();
                param.addParam("service", "SysService.IsSmsVerifyCodeRight");
                param.addParam("mobile", mEtPhone.getText().toString());
                param.addParam("verifyCode", mEtRegisterCode.getText().toString());
                // Posts to an empty path with the service name as a parameter. A response code of
                // 0 means the code matched.
                Api.post("", param, new ApiCallback(this) {
                    @Override
                    public void handleFailure(Exception exception, String error) {
                        ToastKit.showShort(FindpwdUpActivity.this, "验证码校验失败，请重试");
                    }

                    @Override
                    public void handleSuccess(ApiResult apiResult) {
                        if (apiResult.getCode() == 0) {
                            Intent i=new Intent(FindpwdUpActivity.this,ResetPassWordActivity.class);
                            // Phone and code are read from the fields again when the response
                            // arrives, so any edits made while the request was in flight are what
                            // get passed on.
                            i.putExtra("phone",mEtPhone.getText().toString());
                            i.putExtra("code",mEtRegisterCode.getText().toString());
                            startActivity(i);
                        } else {
                            ToastKit.showShort(FindpwdUpActivity.this, apiResult.getMsg());
                        }
                    }
                }, this);
            }else{
                ToastKit.showShort(this, "验证码不能为空");
            }
        }else{
            ToastKit.showShort(this,  "手机号码格式不正确，请重新输入");
        }
    }

    /**
     * Requests a reset SMS code for the entered number. On a 0 response it reveals the code-entry
     * row, switches state to 1 and starts the resend countdown. Any other code shows the server
     * message.
     */
    private void getMsgCode() {
        if(RegexKit.isMobile(mEtPhone.getText().toString())){
            ApiParam param = ApiParam.create();
            param.addParam("service", "SysService.GetResetPasswordSmsVerifyCode");
            param.addParam("mobile", mEtPhone.getText().toString());
            Api.post("", param, new ApiCallback(this,true) {
                @Override
                public void handleFailure(Exception exception, String error) {
                    ToastKit.showShort(FindpwdUpActivity.this, "获取验证码失败，请重试");
                }

                @Override
                public void handleSuccess(ApiResult apiResult) {
                    if (apiResult.getCode() == 0) {

                        mALlayMsg.setVisibility(View.VISIBLE);
                        state=1;
                        ToastKit.showShort(FindpwdUpActivity.this, apiResult.getMsg());
                        // The total is 119000 ms with 1000 ms ticks. The first tick reads about
                        // 118 or 119 seconds, because the remaining milliseconds are divided by
                        // 1000 as integers, and the readings count down until onFinish.
                        timeCount=new TimeCount(60000*2-1000,1000);
                        // The send link is disabled here and on every tick, and only onFinish
                        // enables it again.
                        mTvRegisterSend.setClickable(false);
                        timeCount.start();

                    } else {
                        ToastKit.showShort(FindpwdUpActivity.this, apiResult.getMsg());
                    }
                }
            }, this);
        }else{
            ToastKit.showShort(this,  "手机号码格式不正确，请重新输入");
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops pending ticks from updating the views of a destroyed activity.
        // timeCount is null if no code request ever succeeded.
        if (timeCount != null) {
            timeCount.cancel();
        }
        super.onDestroy();
    }

    /**
     * Countdown bound to the send link: each tick keeps it disabled and greyed with the seconds
     * left, and finishing restores the resend label, clickability and send colour.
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
        public void onTick(long millisUntilFinished){//计时过程显示
            mTvRegisterSend.setClickable(false);
            mTvRegisterSend.setTextColor(getResources().getColor(R.color.colortexta));
            mTvRegisterSend.setText("重新发送"+millisUntilFinished /1000+"s");
        }
    }
}
