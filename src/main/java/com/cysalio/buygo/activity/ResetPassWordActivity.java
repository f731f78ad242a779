/*
 * Lets the user set a new password twice and submits it to the server as the last step of a
 * password reset. The phone number and verification code come from the launching intent's "phone"
 * and "code" extras. init() finds the views and wires delete icons, text watchers and the finish
 * button. The finish button validates the two fields and then calls resetpwd(). The finish button
 * is made unclickable while the request is in flight. The API callbacks make it clickable again
 * and, on success, clear stored user info and open the login screen.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.RegexKit;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleViewWhite;

import org.json.JSONObject;

public class ResetPassWordActivity extends BaseActivity {
    TitleViewWhite mTitleView;
    EditText mEtReset1;
    EditText mEtReset2;
    ImageView mIvDelete1;
    ImageView mIvDelete2;
    TextView mTvFinish;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before the base class's onCreate runs, so the views that init()
        // looks up are already in place when creation continues.
        setContentView(R.layout.activity_reset_pass_word);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mTitleView = (TitleViewWhite) findViewById(R.id.myTitle);
        mTitleView.setTitle("密码重置");
        mEtReset1 = (EditText) findViewById(R.id.EtReset1);
        mEtReset2 = (EditText) findViewById(R.id.EtReset2);
        mIvDelete1 = (ImageView) findViewById(R.id.IvDelete1);
        mIvDelete2 = (ImageView) findViewById(R.id.IvDelete2);
        mTvFinish = (TextView) findViewById(R.id.TvFinish);
        // Clearing the text also fires the field's TextWatcher, so the delete icon hides itself
        // right after it is tapped.
        mIvDelete1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEtReset1.setText("");
            }
        });
        mIvDelete2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEtReset2.setText("");
            }
        });
        mEtReset1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The icon follows the field's current length after every edit, whether typed,
                // pasted or deleted: an empty field hides it and any character shows it.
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
        mEtReset2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mEtReset2.getText().length() == 0) {
                    mIvDelete2.setVisibility(View.GONE);
                } else {
                    mIvDelete2.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mTvFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first field is checked against the password rule, and the second only
                // has to match it. If the first field fails the rule, the length message is shown
                // even when the two fields also differ.
                if (RegexKit.isPassword(mEtReset1.getText().toString())) {
                    if (mEtReset1.getText().toString().equals(mEtReset2.getText().toString())) {
                        // Clicks are blocked before the request so repeated taps cannot send
                        // duplicate reset requests. Every callback path turns clicking back on.
                        mTvFinish.setClickable(false);
                        resetpwd();
                    } else {
                        ToastKit.showShort(ResetPassWordActivity.this,"两次输入的密码不一致");
                    }
                } else {
                    ToastKit.showShort(ResetPassWordActivity.this,"密码长度为6-20个字符，区分大小写，请重新输入");
                }

            }
        });
    }

    private void resetpwd() {
        // The password is sent as the MD5 hash of the typed text, never as plain text. The mobile
        // number and verification code are passed through from the intent that opened this screen.
        Api.post("",ApiParam.create()
                .addParam("service","User.ChangePassword")
                .addParam("mobile",getIntent().getStringExtra("phone"))
                .addParam("password",CommonUtils.md5(mEtReset1.getText().toString()))
                .addParam("verifyCode",getIntent().getStringExtra("code")),new ApiCallback(this) {
            @Override
            public void handleFailure (Exception e, String msg) {
                // A failed request re-enables the button so the user can retry with the same
                // input.
                mTvFinish.setClickable(true);
                ToastKit.showShort(ResetPassWordActivity.this,"密码修改失败，请重试");

            }

            @Override
            public void handleSuccess (ApiResult result) {
                // Only server code 0 counts as success. The saved user info is then replaced with
                // an empty JSON object under "userinfor" and Const.LOGINHOME is set to 1 before
                // the login screen starts. This activity itself is not finished here.
                if (result.getCode() == 0) {
                    ToastKit.showShort(ResetPassWordActivity.this,"密码修改成功");
                    SharedPreferencesKit.putJsonObject(ResetPassWordActivity.this,"userinfor",new JSONObject());
                    Intent intent = new Intent(ResetPassWordActivity.this,LoginUpActivity.class);
                    Const.LOGINHOME = 1;
                    ResetPassWordActivity.this.startActivity(intent);
                } else {
                    // Any non-zero code shows the server's own message instead of a fixed text.
                    ToastKit.showShort(ResetPassWordActivity.this,result.getMsg());
                }
                // Reached after both branches, so the button is usable again whether or not the
                // server accepted the reset.
                mTvFinish.setClickable(true);
            }
        },this);
    }
}
