/*
 * First step of a password reset: it checks a mobile number, requests an SMS verification code for
 * it, and then asks the server to check the code the user enters. A successful code request starts
 * a 119-second TimeCount that disables the send view and shows the remaining seconds until
 * onFinish enables it again. A successful check passes the phone and code to FindpwdtwoActivity.
 * onDestroy cancels the timer so it cannot update views after the activity is gone.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.RegexKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;

public class FindpwdActivity extends BaseActivity implements View.OnClickListener {
	EditText mEtPhone;
	EditText mEtCode;
	TextView mTvSend;
	Button mBtnNext;
	TitleView mTitleView;
	TimeCount mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_findpwd);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void init() {
		mTitleView = (TitleView) findViewById(R.id.myTitle);
		mTitleView.setTitle(R.string.titleresetpsd);
		mEtPhone = (EditText) findViewById(R.id.EtFindPhone);
		mEtCode = (EditText) findViewById(R.id.EtFindCode);
		mTvSend = (TextView) findViewById(R.id.TvFindSend);
		mBtnNext = (Button) findViewById(R.id.BtnFindNext);
		mTvSend.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.TvFindSend:
				// The number is checked with RegexKit before any request; an invalid number only
				// shows a toast.
				if (RegexKit.isMobile(mEtPhone.getText().toString())) {
					Api.post("", ApiParam.create().addParam("service", "SysService.GetResetPasswordSmsVerifyCode").
									addParam("mobile", mEtPhone.getText().toString())
							, new ApiCallback(this, true) {
								@Override
								public void handleFailure(Exception e, String responseString) {
									ToastKit.showShort(FindpwdActivity.this, "获取验证码失败，请重试");
								}

								@Override
								public void handleSuccess(ApiResult result) {
									if (result.getCode() == 0) {
										ToastKit.showShort(FindpwdActivity.this, "获取验证码成功");
										// Runs for 119000 ms in 1000 ms steps; for example, with
										// 45300 ms left, onTick shows 45 through integer division.
										mTimer = new TimeCount(119000, 1000);
										// Send is disabled at once instead of waiting for the
										// first tick.
										mTvSend.setClickable(false);
										mTimer.start();
									} else {
										ToastKit.showShort(FindpwdActivity.this, result.getMsg());
									}
								}
							}, this);


				} else {
					ToastKit.showShort(this, "手机号码格式不正确，请重新输入");
				}
				break;
			case R.id.BtnFindNext:
				// Both a valid number and a non-empty code are required before the server check.
				if (RegexKit.isMobile(mEtPhone.getText().toString())) {
					if (!TextUtils.isEmpty(mEtCode.getText().toString())) {
						ApiParam param = ApiParam.create();
						param.addParam("service", "SysService.IsSmsVerifyCodeRight");
						param.addParam("mobile", mEtPhone.getText().toString());
						param.addParam("verifyCode", mEtCode.getText().toString());
						Api.post("", param, new ApiCallback(this) {
							@Override
							public void handleFailure(Exception e, String responseString) {
								ToastKit.showShort(FindpwdActivity.this, "验证码校验失败，请重试");

							}

							@Override
							public void handleSuccess(ApiResult result) {
								if (result.getCode() == 0) {
									Intent intent = new Intent(FindpwdActivity.this, FindpwdtwoActivity.class);
									// The checked phone and code travel as extras, and
									// FindpwdtwoActivity sends this code again with the new
									// password.
									intent.putExtra("phone", mEtPhone.getText().toString());
									intent.putExtra("code", mEtCode.getText().toString());
									startActivity(intent);
								} else {
									ToastKit.showShort(FindpwdActivity.this, result.getMsg());
								}
							}
						}, this);
					} else {
						ToastKit.showShort(this, "验证码不能为空");
					}
				} else {
					ToastKit.showShort(this, "手机号码格式不正确，请重新输入");
				}
				break;
		}
	}

	/**
	 * Drives the resend countdown on mTvSend: onTick keeps it unclickable and grey, and onFinish
	 * restores the resend text, the click and the send color.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {//计时完毕时触发
			mTvSend.setText("重新发送");
			mTvSend.setClickable(true);
			mTvSend.setTextColor(getResources().getColor(R.color.colorsend));
		}

		@Override
		public void onTick(long millisUntilFinished) {//计时过程显示
			mTvSend.setClickable(false);
			// Shows whole seconds left, truncated; for example, 1999 ms shows 1.
			mTvSend.setText(millisUntilFinished / 1000 + "秒后重新获取");
			mTvSend.setTextColor(getResources().getColor(R.color.grey));
		}
	}
}
