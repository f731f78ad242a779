/*
 * Second step of a password reset: it takes the phone and verification code passed from
 * FindpwdActivity and lets the user type a new password with a show/hide toggle. The password is
 * posted as an MD5 hash together with the phone and code. On code 0 it clears the stored userinfor
 * object, sets Const.LOGINHOME to 1 and opens LoginUpActivity.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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

import org.json.JSONObject;

public class FindpwdtwoActivity extends BaseActivity implements View.OnClickListener {
	EditText mEtPWD;
	ImageView mIvSee;
	Button mBtnSure;
	TitleView mTitleView;
	/**
	 * True means the last tap masked the field; false means it is plain text or has not been
	 * toggled yet.
	 */
	Boolean see = false;
	String phone;
	String code;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_findpwdtwo);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		phone = getIntent().getStringExtra("phone");
		code = getIntent().getStringExtra("code");
		mTitleView = (TitleView) findViewById(R.id.myTitle);
		mTitleView.setTitle(R.string.titleresetpsd);
		mEtPWD = (EditText) findViewById(R.id.EtFindpwdtwoPSD);
		mIvSee = (ImageView) findViewById(R.id.IvFindpwdtwoSee);
		mBtnSure = (Button) findViewById(R.id.BtnFindpwdtwoNext);
		mIvSee.setOnClickListener(this);
		mBtnSure.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.IvFindpwdtwoSee:
				// Each tap flips the mode: when masked, the field switches to plain text with the
				// open-eye icon; otherwise it is masked with the password variation.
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
			case R.id.BtnFindpwdtwoNext:
				// RegexKit.isPassword gates the request; a password that fails only shows the
				// length-rule toast.
				if (RegexKit.isPassword(mEtPWD.getText().toString())) {
					// Only the MD5 hash of the password is sent, with the phone and code from the
					// previous step.
					Api.post("", ApiParam.create().addParam("service", "User.ChangePassword").addParam("mobile", phone).addParam("password", CommonUtils.md5(mEtPWD.getText().toString())).addParam("verifyCode", code), new ApiCallback(this) {
						@Override
						public void handleFailure(Exception e, String responseString) {
							ToastKit.showShort(FindpwdtwoActivity.this, "密码修改失败，请重试");
						}

						@Override
						public void handleSuccess(ApiResult result) {
							if (result.getCode() == 0) {
								ToastKit.showShort(FindpwdtwoActivity.this, "密码修改成功");
								// Replaces the saved userinfor with an empty object, so later
								// reads of it find no user fields until the next login stores
								// them.
								SharedPreferencesKit.putJsonObject(FindpwdtwoActivity.this, "userinfor", new JSONObject());
								Intent intent = new Intent(FindpwdtwoActivity.this, LoginUpActivity.class);
								Const.LOGINHOME=1;
								startActivity(intent);
							} else {
								ToastKit.showShort(FindpwdtwoActivity.this, result.getMsg());
							}
						}
					}, this);

				} else {
					ToastKit.showShort(this, "密码长度为6-20个字符，区分大小写，请重新输入");
				}
				break;
		}
	}
}
