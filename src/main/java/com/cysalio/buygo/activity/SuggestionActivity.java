/*
 * Collects free-text feedback and posts it with the stored user id through the Suggestion.Add
 * service. Tapping the TvThanks view runs submit(), which checks the user id and then the text
 * before calling Api.post, while tapping the outer layout only hides the soft keyboard.
 */
package com.cysalio.buygo.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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

//意见反馈
public class SuggestionActivity extends BaseActivity {

    TitleView mTitleView;
    LinearLayout mLlay;
    private EditText mEtContent;
    private TextView mTvThanks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init() looks views up by id, so the layout is set before super.onCreate in case the base
        // class runs init() from there.
        setContentView(R.layout.activity_suggestion);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mTitleView= (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle(R.string.suggestion);
        mLlay=(LinearLayout)findViewById(R.id.Llay);
        mEtContent=(EditText)findViewById(R.id.EtContent);
        mTvThanks=(TextView)findViewById(R.id.TvThanks);
        mTvThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        //收起键盘
        mLlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Using the EditText's window token hides the keyboard for this window whichever
                // view inside it currently has focus.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEtContent.getWindowToken(), 0);
            }
        });
    }

    private void submit(){
        ApiParam param = ApiParam.create();
        param.addParam("service", "Suggestion.Add");
        // Stays empty if the stored user JSON has no user_id; the JSONException is only logged.
        String userId = "";
        try {
            userId =  SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a user id nothing is sent and no message is shown; because this check runs
        // before the text check, an empty form is also dropped silently here.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        param.addParam("userId", userId);
        if (TextUtils.isEmpty(mEtContent.getText().toString())) {
            ToastKit.showShort(this, "请先填写您的宝贵建议哦");
            return;
        }
        param.addParam("suggestion", mEtContent.getText().toString());
        Api.post("", param, new ApiCallback(this,true) {
            @Override
            public void handleSuccess (ApiResult result) {
                // The server message is shown for every reply, but the screen closes only when the
                // code is 0, so the typed text stays in place for a retry otherwise.
                ToastKit.showShort(SuggestionActivity.this,result.getMsg());
                if (result.getCode()==0){
                    finish();
                }
            }

            @Override
            public void handleFailure (Exception e,String msg) {

            }
        }, this);
    }
}
