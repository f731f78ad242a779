/*
 * Second registration screen: it collects a nickname, password, gender and an optional avatar,
 * then submits them with the phone and verification code passed in by the previous screen. A
 * successful server reply may carry temporary storage credentials, which are used to upload the
 * chosen avatar to Alibaba OSS. The reply also carries the user record and session token, which
 * are saved to preferences, and an IM token, which is used to connect to RongIM. The activity then
 * broadcasts a login refresh and moves on to MainActivity. The fields sex, path and see hold the
 * form state that onClick builds and register reads.
 */
package com.cysalio.buygo.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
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
import com.cysalio.buygo.iface.OSSUploadCallback;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.OSSUtils;
import com.cysalio.buygo.utils.RegexKit;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.MultiImageSelector;
import com.cysalio.buygo.view.TitleViewWhite;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.umeng.analytics.MobclickAgent;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import org.json.JSONException;

public class RegisterTwoActivity extends BaseActivity implements View.OnClickListener
{

	private ImageView mIvGirl, mIvBoy, mIvIcon, mIvSee;
	private EditText mEtName, mEtpsd;

	private TitleViewWhite title;
	private TextView mTvFinish;
	private Boolean see = false;
	private int sex = 0;
	/**
	 * Starts as the empty string, so register sends isUploadAvatar=false until onNewIntent
	 * supplies a picture path.
	 */
	private String path = "";
	private static final int REQUEST_IMAGE = 2;
	protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout is inflated before the superclass call, so the views of activity_register_two
		// already exist while super.onCreate runs.
		setContentView(R.layout.activity_register_two);
		super.onCreate(savedInstanceState);
	}


	/**
	 * Looks up every view and routes all five clickable ones to onClick, so it must run after
	 * setContentView.
	 */
	protected void init() {
		title = (TitleViewWhite) findViewById(R.id.myTitle);
		title.setTitle("欢迎来到示例商城");
		title.goneTitleLeftImage();

		mIvIcon = (ImageView) findViewById(R.id.IvIcon);
		mIvSee = (ImageView) findViewById(R.id.IvSee);
		mIvGirl = (ImageView) findViewById(R.id.IvGirl);
		mIvBoy = (ImageView) findViewById(R.id.IvBoy);
		mEtName = (EditText) findViewById(R.id.EtName);
		mEtpsd = (EditText) findViewById(R.id.Etpsd);
		mTvFinish = (TextView) findViewById(R.id.TvFinish);

		mIvIcon.setOnClickListener(this);
		mIvSee.setOnClickListener(this);
		mIvGirl.setOnClickListener(this);
		mIvBoy.setOnClickListener(this);
		mTvFinish.setOnClickListener(this);
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// If the intent has no "path" extra, path becomes null, which TextUtils.isEmpty treats
		// like "", so no avatar upload is requested.
		path = intent.getStringExtra("path");
		CommonUtils.showIConNoCache("file://"+path, mIvIcon);
	}

	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.IvIcon:
				Const.PHOTOCHOSE = 4;
				pickImage();
				break;
			case R.id.IvSee://显示密码
				// see is true while the password is shown. Each tap flips it and swaps both the
				// eye icon and the input type.
				if (see)
				{
					mIvSee.setImageResource(R.mipmap.yao_icon_eye_close);
					mEtpsd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					see = false;
				} else
				{
					mIvSee.setImageResource(R.mipmap.yao_icon_eye_open);
					mEtpsd.setInputType(InputType.TYPE_CLASS_TEXT);
					see = true;
				}
				break;
			case R.id.IvGirl:
				// The guard makes tapping the already selected option a no-op. The two images
				// always show opposite states.
				if (sex != 1)
				{
					mIvGirl.setImageResource(R.mipmap.icon_select_cycle);
					mIvBoy.setImageResource(R.mipmap.icon_empty_cycle);
					sex = 1;//1是女
				}
				break;
			case R.id.IvBoy:
				if (sex != 2)
				{
					mIvBoy.setImageResource(R.mipmap.icon_select_cycle);
					mIvGirl.setImageResource(R.mipmap.icon_empty_cycle);
					sex = 2;//2是男
				}
				break;
			case R.id.TvFinish://完成注册
			{
				MobclickAgent.onEvent(this, "001");

				// The checks run in order and only the first failure is reported. For example, an
				// empty name with a short password shows only the username toast.
				if (TextUtils.isEmpty(mEtName.getText().toString())) {
					ToastKit.showShort(this, "请输入用户名");
				} else if (!RegexKit.isPassword(mEtpsd.getText().toString())) {
					ToastKit.showShort(this, "密码长度为6-20个字符，区分大小写，请重新输入");
				} else if (sex == 0) {
					ToastKit.showShort(this, "请选择性别");
				} else {
					register();
				}
			}
			break;
		}
	}

	/**
	 * The button is disabled and shown as pressed until the API callback restores it, which blocks
	 * duplicate submissions while the request is in flight.
	 */
	private void register() {
		mTvFinish.setClickable(false);
		mTvFinish.setBackgroundResource(R.mipmap.btn_red_press);
		ApiParam param = ApiParam.create();
		param.addParam("service", "User.Register");
		// The phone and code are read from the extras of the intent that started this activity,
		// not from this form.
		param.addParam("mobile", getIntent().getStringExtra("phone"));
		// Only the MD5 digest from CommonUtils is sent, never the typed text.
		param.addParam("password", CommonUtils.md5(mEtpsd.getText().toString()));
		param.addParam("verifyCode", getIntent().getStringExtra("code"));
		param.addParam("alias", mEtName.getText().toString());
		// onClick only calls register when sex is 1 or 2, so exactly one gender value is always
		// added.
		if (sex == 1) {
			param.addParam("gender", "FEMALE");
		} else if (sex == 2) {
			param.addParam("gender", "MALE");
		}
		if (TextUtils.isEmpty(path)) {
			param.addParam("isUploadAvatar", "false");
		} else {
			param.addParam("isUploadAvatar", "true");
		}
		param.addParam("deviceType", "ANDROID");
		param.addParam("deviceToken", Const.DEVICETOKEN);

		Api.post("", param, new ApiCallback(this) {
			@Override
			public void handleFailure(Exception e, String statusDescription) {
				mTvFinish.setClickable(true);
				mTvFinish.setBackgroundResource(R.mipmap.btn_red_normal);
			}

			@Override
			public void handleSuccess(ApiResult result) {
				// Code 0 means success. Any other code shows the server's message, and the user
				// stays on the form.
				if(result.getCode() == 0) {
					try {
						// Upload credentials are read only when an avatar was chosen. Any missing
						// key throws JSONException, which skips the rest of this try block,
						// including saving the token, while navigation below still happens.
						if (!TextUtils.isEmpty(path)) {
							String object = result.getdata().getJSONObject("info").getString("object");
							String callbackurl = result.getdata().getJSONObject("info").getString("callback_url");
							String callbackbody = result.getdata().getJSONObject("info").getString("callback_body");
							String accessKeyId = result.getdata().getJSONObject("info").getJSONObject("sts").getString("access_key_id");
							String accessKeySecret = result.getdata().getJSONObject("info").getJSONObject("sts").getString("access_key_secret");
							String securityToken = result.getdata().getJSONObject("info").getJSONObject("sts").getString("security_token");
							String bucket = result.getdata().getJSONObject("info").getJSONObject("sts").getString("bucket");
							String endPoint = result.getdata().getJSONObject("info").getJSONObject("sts").getString("endpoint");
							String expiration = result.getdata().getJSONObject("info").getJSONObject("sts").getString("expiration");
							//上傳用戶頭圖
							new OSSUtils(object, path, callbackurl, callbackbody, RegisterTwoActivity.this, accessKeyId, accessKeySecret, securityToken, expiration, bucket, endPoint, new OSSUploadCallback() {
								@Override
								public void ossOnSuccess(PutObjectRequest putObjectRequest, PutObjectResult result) {
									// The upload finishes asynchronously, possibly after this
									// activity has already finished. On success it broadcasts
									// "freshenInfo" to refresh the user info.
									mTvFinish.setClickable(true);
									//服务器已收到
									Intent intent = new Intent("freshenInfo");
									RegisterTwoActivity.this.sendBroadcast(intent);
								}

								@Override
								public void ossOnFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
									mTvFinish.setClickable(true);
									ToastKit.showShort(RegisterTwoActivity.this, "上传头像失败，稍后重试");
								}
							});
						}
						// 注册成功，保存返回的用户数据
						ToastKit.showShort(RegisterTwoActivity.this, "注册成功");
						// The avatar URL is taken from the user object, not from the local file
						// being uploaded.
						SharedPreferencesKit.putString(RegisterTwoActivity.this, "usericon", result.getdata().getJSONObject("info").getJSONObject("user").getString("avatar_sd_url"));
						// 连接融云服务器。

						connect(result.getdata().getJSONObject("info").getJSONObject("user").getString("im_token"));
						// connect is called before "userinfor" is written here. getUserInfo, which
						// the connect success callback uses, reads that same key.
						SharedPreferencesKit.putJsonObject(RegisterTwoActivity.this, "userinfor", result.getdata().getJSONObject("info").getJSONObject("user"));
						SharedPreferencesKit.putString(RegisterTwoActivity.this, "token", result.getdata().getJSONObject("info").getString("token"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// This broadcast and the switch to MainActivity also run after a
					// JSONException, because they sit outside the try block.
					Intent intent = new Intent("freshenlogin");
					RegisterTwoActivity.this.sendBroadcast(intent);
					// 跳转到主页
					Intent intent1 = new Intent(RegisterTwoActivity.this, MainActivity.class);
					startActivity(intent1);
					finish();
				} else {
					ToastKit.showShort(RegisterTwoActivity.this, result.getMsg());
				}
				// This restores the button for both the success and the error result codes.
				mTvFinish.setClickable(true);
				mTvFinish.setBackgroundResource(R.mipmap.btn_red_normal);
			}
		}, this);
	}
	private void pickImage() {
	    // The runtime check applies only from Jelly Bean on. Older devices go straight to the
	    // picker.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
	        ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale), REQUEST_STORAGE_READ_ACCESS_PERMISSION);
	    } else {
	    	// The picker opens in single-selection mode with a camera option, under request code
	    	// REQUEST_IMAGE.
	    	MultiImageSelector selector = MultiImageSelector.create(this);
			selector.showCamera(true);							// 是否显示照相机
			selector.single();									// 选择模式
			selector.start(this, REQUEST_IMAGE);
	    }
	}


	private void requestPermission(final String permission, String rationale, final int requestCode) {
	    // A dialog explaining the request is shown only when the system asks for one. Its OK
	    // button makes the same requestPermissions call as the else branch, and Cancel does
	    // nothing.
	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
	        new AlertDialog.Builder(this)
	                .setTitle(R.string.mis_permission_dialog_title)
	                .setMessage(rationale)
	                .setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        ActivityCompat.requestPermissions(RegisterTwoActivity.this, new String[]{permission}, requestCode);
	                    }
	                })
	                .setNegativeButton(R.string.mis_permission_dialog_cancel, null)
	                .create().show();
	    } else {
	        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
	    }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	    // Only the storage request is handled here. When it is granted, pickImage runs again and
	    // now passes the permission check; when it is denied, nothing happens.
	    if (requestCode == REQUEST_STORAGE_READ_ACCESS_PERMISSION) {
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            pickImage();
	        }
	    } else {
	        // Other request codes are passed up so the superclass can handle them.
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}

	/**
	 * 在主进程中用 token 连接融云服务器
	 */
	private void connect(String token) {
		// The connection is made only when the current process name equals the package name, which
		// is the app's main process. Other processes skip it silently.
		if (getApplicationInfo().packageName.equals(BaseApplication.getCurProcessName(getApplicationContext()))) {
			RongIM.connect(token, new RongIMClient.ConnectCallback() {
				@Override
				public void onSuccess(String userId) {
					// This registers the stored profile as the current IM user and attaches it to
					// outgoing messages. If getUserInfo failed, it passes null.
					RongIM.getInstance().setCurrentUserInfo(getUserInfo());
					RongIM.getInstance().setMessageAttachedUserInfo(true);
					Log.d("OnSuccess", "--onSuccess" + userId);
				}

				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					// Both failure callbacks only log. Registration has already completed by this
					// point.
					Log.d("LoginActivity", "--onError" + errorCode);
				}

				@Override
				public void onTokenIncorrect() {
					Log.d("LoginActivity", "--onTokenIncorrect");
				}
			});
		}
	}

	@Override
	public UserInfo getUserInfo() {
		// Stays null when any of the three keys is missing from the saved "userinfor" JSON.
		UserInfo user = null;
		try {
			// im_id, alias and avatar_hd_url come from the user object stored by handleSuccess.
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
		// The page name matches the one in onPause, so Umeng records the paired start and end of
		// this screen.
		MobclickAgent.onPageStart("RegisterTwoActivity");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegisterTwoActivity");
	}
}
