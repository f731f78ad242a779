/*
 * Finishes a phone sign-in by letting the user choose a password: the phone number and SMS code
 * arrive as 'phone' and 'code' extras, and the finish button posts them with the MD5 hash of the
 * password to User.LoginBySetPassword. A successful reply is stored in preferences as the user's
 * avatar, profile JSON and token, the chat connection is opened with the returned im_token, a
 * 'freshenlogin' broadcast is sent and the sign-in screens are closed. The finish button is
 * disabled while a request is in flight and enabled again by both callbacks.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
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

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import org.json.JSONException;

public class SetPasswardActivity extends BaseActivity {

	TitleViewWhite mTitleView;
	EditText mEtReset1;
	ImageView mIvDelete1;
	TextView mTvRegisterAgree, mTvFinish;
	ImageView mIvRegisterAgree;
	/**
	 * 1 means the user agreement is accepted, which is the starting state; the round icon next to
	 * the agreement link toggles it between 1 and 0.
	 */
	int agree=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_set_passward);
		super.onCreate(savedInstanceState);
		
	}

	@Override
	protected void init() {
		mTitleView = (TitleViewWhite) findViewById(R.id.myTitle);
		mTitleView.setTitle("设置密码");

		mTvRegisterAgree = (TextView) findViewById(R.id.TvRegisterAgree);
		mIvRegisterAgree = (ImageView) findViewById(R.id.IvRegisterAgree);
		mEtReset1 = (EditText) findViewById(R.id.EtReset1);
		mIvDelete1 = (ImageView) findViewById(R.id.IvDelete1);
		mTvFinish = (TextView) findViewById(R.id.TvFinish);
		mIvDelete1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEtReset1.setText("");
			}
		});
		mEtReset1.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear icon is shown only while the field holds text.
				if (mEtReset1.getText().length() == 0) {
					mIvDelete1.setVisibility(View.GONE);
				} else {
					mIvDelete1.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mTvRegisterAgree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetPasswardActivity.this, WebActivity.class);
				intent.putExtra("url", "file:///android_asset/ServiceAgreement.html");
				startActivity(intent);
			}
		});
		mIvRegisterAgree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(agree ==0){
				mIvRegisterAgree.setImageResource(R.mipmap.icon_select_cycle);
				agree=1;}else{
					mIvRegisterAgree.setImageResource(R.mipmap.icon_empty_cycle);
					agree=0;
				}
			}
		});
		mTvFinish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With the agreement unticked nothing is sent and the user is asked to read it.
				if (agree==0) {
					ToastKit.showShort(SetPasswardActivity.this, "请查看用户协议");
					return;
				}
				String str = mEtReset1.getText().toString();
				// RegexKit.isPassword decides validity; the error toast describes the rule as 6 to
				// 20 case-sensitive characters.
				if (RegexKit.isPassword(str)) {
					// Disabling the button blocks a second request until a callback re-enables it.
					mTvFinish.setClickable(false);
					resetpwd();
				} else {
					ToastKit.showShort(SetPasswardActivity.this,
							"密码长度为6-20个字符，区分大小写，请重新输入");
				}
			}
		});
	}

	private void resetpwd() {
		ApiParam param = ApiParam.create();
		param.addParam("service", "User.LoginBySetPassword");
		param.addParam("mobile", getIntent().getStringExtra("phone"));
		// The password is sent as its MD5 hash, not as typed.
		param.addParam("password", CommonUtils.md5(mEtReset1.getText().toString()));
		param.addParam("verifyCode", getIntent().getStringExtra("code"));
		param.addParam("deviceType", "ANDROID");
		param.addParam("deviceToken", Const.DEVICETOKEN);
		Api.post("", param, new ApiCallback(this) {

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					ToastKit.showShort(SetPasswardActivity.this, "登录成功");
					try {
						SharedPreferencesKit.putString(SetPasswardActivity.this, "usericon",
                                result.getdata().getJSONObject("info").getJSONObject("user").getString("avatar_sd_url"));

						// The user JSON saved on the next line is what getUserInfo reads when this
						// connection succeeds.
						connect(result.getdata().getJSONObject("info").getJSONObject("user").getString("im_token"));
						SharedPreferencesKit.putJsonObject(SetPasswardActivity.this, "userinfor",
                                result.getdata().getJSONObject("info").getJSONObject("user"));
						SharedPreferencesKit.putString(SetPasswardActivity.this, "token",
                                result.getdata().getJSONObject("info").getString("token"));
						Intent intent = new Intent("freshenlogin");
						sendBroadcast(intent);
						// Closes the screens registered under these names, then this one.
						BaseApplication.finishActivity("LoginUpActivity");
						BaseApplication.finishActivity("RegisterUpActivity");
						BaseApplication.finishActivity("SmsLoginActivity");
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastKit.showShort(SetPasswardActivity.this, result.getMsg());
				}
				mTvFinish.setClickable(true);
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				mTvFinish.setClickable(true);
				ToastKit.showShort(SetPasswardActivity.this, "设置密码失败，请重试");
			}
		}, this);
	}

	/**
	 * <p>
	 * Connect connectCallback token.
	 * <p>
	 *
	 * @param token
	 */
	private void connect(String token) {

		// The chat connection is opened only in the app's main process, whose name equals the
		// package name.
		if (getApplicationInfo().packageName.equals(BaseApplication.getCurProcessName(getApplicationContext()))) {

			/**
			 * 建立与服务器的连接
			 */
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
				 *
				 * @param userid
				 *            当前用户 id
				 */
				@Override
				public void onSuccess(String userid) {
					// Sets the chat user's id, name and avatar from the stored profile and
					// attaches this info to sent messages.
					RongIM.getInstance().setCurrentUserInfo(getUserInfo());
					RongIM.getInstance().setMessageAttachedUserInfo(true);
					Log.d("OnSuccess", "--onSuccess" + userid);
				}

				/**
				 * 连接融云失败
				 *
				 * @param errorCode
				 *            错误码
				 */
				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					Log.d("LoginUpActivity", "--onError" + errorCode);
				}
			});
		}
	}

	// 提供当前使用用户的信息。
	@Override
	public UserInfo getUserInfo() {

		// Builds the chat identity from im_id, alias and avatar_hd_url in the 'userinfor' JSON; if
		// any of them is missing the exception is printed and null is returned.
		UserInfo user = null;
		try {
			String imid = SharedPreferencesKit.getJsonObject(SetPasswardActivity.this, "userinfor").getString("im_id");
			String name = SharedPreferencesKit.getJsonObject(SetPasswardActivity.this, "userinfor").getString("alias");
			String touxiang = SharedPreferencesKit.getJsonObject(SetPasswardActivity.this, "userinfor").getString("avatar_hd_url");
			user = new UserInfo(imid, name, Uri.parse(touxiang));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return user;
	}
}
