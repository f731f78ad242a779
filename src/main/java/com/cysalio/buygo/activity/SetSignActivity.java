/*
 * Lets the user edit their signature text and save it to the server. init() fills the box from the
 * "sign" intent extra and makes the title bar's right icon call submit(). submit() sends a
 * User.UpdateBaseInfo request with the user id from the stored "userinfor" JSON and the current
 * text as "motto". A result code of 0 broadcasts "freshenInfo" and closes the screen; any other
 * code or a failure shows the server's message in a toast.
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

/**
 * 设置签名界面
 */

public class SetSignActivity extends BaseActivity {


    private TitleView mTitleView;
    private EditText mEtSign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is installed before super.onCreate so that the views init() looks up by id
        // already exist when it runs.
        setContentView(R.layout.activity_set_sign);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {

        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("签名");
        mEtSign = (EditText) findViewById(R.id.EtSign);

        mTitleView.setTitleRightImage(R.mipmap.icon_determine, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        // A missing "sign" extra gives null, which the EditText shows as empty text.
        mEtSign.setText(getIntent().getStringExtra("sign"));
        Editable ea = mEtSign.getText();
        // Moves the cursor to the end of the prefilled text, so "hello" puts it at index 5 and
        // typing appends.
        mEtSign.setSelection(ea.length());


    }

    private void submit() {
        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "User.UpdateBaseInfo");
        try {
            // If "user_id" is missing, getString throws, the empty default stays, and the request
            // is still sent.
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("motto", mEtSign.getText().toString());
        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleSuccess(ApiResult result) {
                // Code 0 is the only success case; closing happens only after the broadcast has
                // gone out.
                if (result.getCode() == 0) {
                    Intent intent = new Intent("freshenInfo");
                    sendBroadcast(intent);
                    finish();
                } else {
                    ToastKit.showShort(SetSignActivity.this, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {
                ToastKit.showShort(SetSignActivity.this, msg);
            }
        }, this);


    }


}
