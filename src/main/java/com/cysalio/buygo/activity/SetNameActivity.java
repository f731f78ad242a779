/*
 * Edits the user's nickname: the screen opens with the current name passed in the 'name' extra,
 * and the confirm icon in the title bar sends the edited text to the User.UpdateAlias service. On
 * a zero result code it broadcasts 'freshenInfo' and closes; otherwise the server's message is
 * shown.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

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

public class SetNameActivity extends BaseActivity {
	private EditText mEtName;
	private TitleView mTitleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_set_name);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		mTitleView = (TitleView) findViewById(R.id.myTitle);
		mTitleView.setTitle("昵称");
		mEtName = (EditText) findViewById(R.id.EtName);
		mTitleView.setTitleRightImage(R.mipmap.icon_determine, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		mEtName.setText(getIntent().getStringExtra("name"));
		// Moves the cursor after the prefilled name so typing continues at its end.
		Editable ea = mEtName.getText();
		mEtName.setSelection(ea.length());

	}

	private void submit() {
		ApiParam param = ApiParam.create();
		param.addParam("service", "User.UpdateAlias");
		String userId = "";
		try {
			// The user id comes from the JSON saved under 'userinfor'; when it has no user_id the
			// exception is printed and an empty id is sent.
			userId = SharedPreferencesKit.getJsonObject(SetNameActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.addParam("userId", userId);
		// The text is sent exactly as typed, with no trimming or length check.
		param.addParam("alias", mEtName.getText().toString());
		Api.post("", param, new ApiCallback(this) {
			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					Intent intent = new Intent("freshenInfo");
                    sendBroadcast(intent);
					finish();
				} else {
					ToastKit.showShort(SetNameActivity.this, result.getMsg());
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {

			}
		}, this);
	}
}
