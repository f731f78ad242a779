package com.cysalio.buygo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.service.UpdateService;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;

import org.json.JSONException;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	TitleView mTitleView;
	private Handler handler = new Handler();
	private LinearLayout mLlayNotice;
	private LinearLayout mLlayShouldKnow;
	private LinearLayout mLlayPrice;
	private LinearLayout mLlayTariff;
	private LinearLayout mLlayUpdate;
	private ProgressDialog pBar;
	private TextView mTvVerson;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate so that any view lookup triggered from the base
		// class finds these views.
		setContentView(R.layout.activity_about);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		mTitleView = (TitleView) findViewById(R.id.myTitle);
		mTitleView.setTitle(R.string.aboutbuygo);
		mLlayShouldKnow = (LinearLayout) findViewById(R.id.LlayShouldKnow);
		mLlayPrice = (LinearLayout) findViewById(R.id.LlayPrice);
		mLlayNotice = (LinearLayout) findViewById(R.id.LlayNotice);
		mLlayTariff = (LinearLayout) findViewById(R.id.LlayTariff);
		mLlayUpdate = (LinearLayout) findViewById(R.id.LlayUpdate);
		mTvVerson = (TextView) findViewById(R.id.TvVerson);

		mLlayShouldKnow.setOnClickListener(this);
		mTvVerson.setText("当前版本: V" + CommonUtils.getAppVersionName(this));
		mLlayPrice.setOnClickListener(this);
		mLlayNotice.setOnClickListener(this);
		mLlayTariff.setOnClickListener(this);
		mLlayUpdate.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// One intent is built for every click; only the four page cases use it, and the update row
		// ignores it.
		Intent intent = new Intent(AboutActivity.this, WebActivity.class);
		switch (v.getId()) {
		case R.id.LlayShouldKnow:
			intent.putExtra("url",
					"file:///android_asset/ServiceAgreement.html");
			startActivity(intent);
			break;
		case R.id.LlayPrice:
			intent.putExtra("url", "file:///android_asset/AboutExpenses.html");
			startActivity(intent);
			break;
		case R.id.LlayNotice:
			intent.putExtra("url", "file:///android_asset/ReceiptNotice.html");
			startActivity(intent);
			break;
		case R.id.LlayTariff:
			intent.putExtra("url", "file:///android_asset/AboutTariff.html");
			startActivity(intent);
			break;
		case R.id.LlayUpdate:
			getVersonInfo();
			break;

		default:
			break;
		}
	}
	private void getVersonInfo() {
		ApiParam param = ApiParam.create();
		// Request parameters name the server service and mark the device as Android.
		param.addParam("service", "SysService.getUpdateInfo");
		param.addParam("deviceType", "ANDROID");
		Api.post("", param, new ApiCallback(this) {

			@Override
			public void handleFailure(Exception e, String msg) {

			}

			@Override
			public void handleSuccess(ApiResult result) {
				// A non-zero code is an error, and its message is shown as a toast.
				if (result.getCode() != 0) {
					ToastKit.showShort(AboutActivity.this, result.getMsg());
				} else {
					try {
						// version_code arrives as a string and is parsed to an integer; e.g.
						// server "12" against installed 11 shows the update dialog, while 11 or
						// lower shows the up-to-date toast.
						if (Integer.valueOf(result.getdata().getJSONObject("info").getString("version_code"))>CommonUtils.getAppVersionCode(AboutActivity.this)) {
							AboutActivity.this.update();
						}else{
							ToastKit.showShort(AboutActivity.this, "已是最新版本");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, this);
	}
	
	/**
	 * Asks before updating; only the positive button starts the service, the negative one just
	 * dismisses the dialog.
	 */
	private void update() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("软件升级").setMessage("发现新版本,建议立即更新使用.")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The app name and download URL are handed to UpdateService as intent
						// extras.
						Intent updateIntent = new Intent(AboutActivity.this,
								UpdateService.class);
						updateIntent.putExtra("app_name", "八哥航购");
						updateIntent.putExtra("downurl",
								"https://downloads.example/app.apk");
						startService(updateIntent);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alert.create().show();
	}
	
}
