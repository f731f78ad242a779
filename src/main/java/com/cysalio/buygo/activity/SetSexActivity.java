/*
 * Lets the user choose male or female and saves the choice through the User.UpdateBaseInfo
 * service. The starting choice comes from the 'sex' extra, the two images switch the selection
 * locally, and only the confirm icon in the title bar sends it; success broadcasts 'freshenInfo'
 * and closes the screen.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;

import org.json.JSONException;

public class SetSexActivity extends BaseActivity {

	private TitleView mTitleView;
	private ImageView mIvGirl;
	private ImageView mIvBoy;
	/**
	 * true means male, false female; setSelect keeps it in step with the two images.
	 */
	private boolean msex = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_set_sex);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		mTitleView = (TitleView) findViewById(R.id.myTitle);
		mTitleView.setTitle("请选择");
		mTitleView.setTitleRightImage(R.mipmap.icon_determine, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
		mIvGirl = (ImageView) findViewById(R.id.IvGirl);
		mIvBoy = (ImageView) findViewById(R.id.IvBoy);
		// The 'sex' extra must be present: only the value 男 selects male, and any other value
		// starts with female.
		if (getIntent().getStringExtra("sex").equals("男")) {
			msex = true;
		}
		setSelect(msex);
		mIvGirl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setSelect(false);
			}
		});
		mIvBoy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setSelect(true);
			}
		});
	}

	/**
	 * Shows the chosen image as selected and the other as not selected, and records the choice in
	 * msex, which submit reads.
	 */
	private void setSelect(Boolean sex) {
		if (sex) {
			mIvGirl.setImageResource(R.mipmap.pic_giry_not_selecte);
			mIvBoy.setImageResource(R.mipmap.pic_boy_selected);
			msex = true;
		} else {
			mIvGirl.setImageResource(R.mipmap.pic_giry_selected);
			mIvBoy.setImageResource(R.mipmap.pic_boy_not_selected);
			msex = false;
		}

	}

	private void submit() {
		ApiParam param = ApiParam.create();
		param.addParam("service", "User.UpdateBaseInfo");
		String userId = "";
		try {
			// An empty userId is sent if the stored 'userinfor' JSON lacks user_id.
			userId = SharedPreferencesKit.getJsonObject(SetSexActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		param.addParam("userId", userId);
		if (msex) {
			param.addParam("gender", "MALE");
		} else {
			param.addParam("gender", "FEMALE");
		}
		Api.post("", param, new ApiCallback(this) {
			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					Intent intent = new Intent("freshenInfo");
                    sendBroadcast(intent);
					finish();
				} else {
					ToastKit.showShort(SetSexActivity.this, result.getMsg());
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				// Unlike a rejected request, a failed request shows the message passed to
				// handleFailure.
				ToastKit.showShort(SetSexActivity.this, msg);
			}
		}, this);
	}
}
