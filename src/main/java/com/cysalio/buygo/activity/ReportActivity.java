/*
 * Complaint screen where the user picks one of three reasons, types free text, or both, and then
 * submits. The three rows act as a single choice: clear() empties every icon, then the tapped one
 * is marked and its number is stored in selecttype. submit() posts a report built from the stored
 * user id, the "type" and "id" extras of the launching Intent, and a reason string made from the
 * chosen label and the typed text. On success the screen closes.
 */
package com.cysalio.buygo.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.zhy.autolayout.AutoLinearLayout;

import org.json.JSONException;

/**
 * 功能描述：投诉举报
 */

public class ReportActivity extends BaseActivity implements View.OnClickListener {

    private TitleView mTitleView;

    private AutoLinearLayout mALlayReson1;
    private AutoLinearLayout mALlayReson2;
    private AutoLinearLayout mALlayReson3;
    private ImageView mIvReson1;
    private ImageView mIvReson2;
    private ImageView mIvReson3;
    private EditText mEtOther;
    private TextView mTvSubmit;

    /**
     * Selected reason: 0 means none, 1 to 3 match the three rows. A row cannot be unselected;
     * tapping another row switches the choice.
     */
    private int selecttype = 0;

    /**
     * The layout is set before super.onCreate so the views used by init already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_report);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init(){
        mTitleView = (TitleView)findViewById(R.id.myTitle);
        mTitleView.setTitle("选择投诉原因");

        mALlayReson1 = (AutoLinearLayout)findViewById(R.id.ALlayReson1);
        mALlayReson2 = (AutoLinearLayout)findViewById(R.id.ALlayReson2);
        mALlayReson3 = (AutoLinearLayout)findViewById(R.id.ALlayReson3);

        mIvReson1 = (ImageView)findViewById(R.id.IvReson1);
        mIvReson2 = (ImageView)findViewById(R.id.IvReson2);
        mIvReson3 = (ImageView)findViewById(R.id.IvReson3);

        mEtOther = (EditText)findViewById(R.id.EtOther);
        mTvSubmit = (TextView)findViewById(R.id.TvSubmit);
        mTvSubmit.setOnClickListener(this);

        mALlayReson1.setOnClickListener(this);
        mALlayReson2.setOnClickListener(this);
        mALlayReson3.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ALlayReson1:
                // Tapping the already selected row does nothing; otherwise every icon is cleared
                // and only the tapped one is filled.
                if(selecttype != 1){
                    clear();
                    mIvReson1.setImageResource(R.mipmap.icon_select_cycle);
                    selecttype = 1;
                }
                break;
            case R.id.ALlayReson2:
                if(selecttype != 2){
                    clear();
                    mIvReson2.setImageResource(R.mipmap.icon_select_cycle);
                    selecttype = 2;
                }
                break;
            case R.id.ALlayReson3:
                if(selecttype != 3){
                    clear();
                    mIvReson3.setImageResource(R.mipmap.icon_select_cycle);
                    selecttype = 3;
                }
                break;
            case R.id.TvSubmit:
                // Submission needs a selected reason or non-empty text; either one alone is
                // enough.
                if(selecttype == 0 &&TextUtils.isEmpty(mEtOther.getText().toString())){
                    ToastKit.showShort(ReportActivity.this,"请先选择或填写原因");
                    break;
                }
                submit();
                break;
            default:
                break;
        }
    }

    //提交用户投诉
    private void submit(){
        // Sends "Report.Add". userId stays an empty string if the stored user JSON has no user_id.
        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "Report.Add");
        try {
            userId = SharedPreferencesKit.getJsonObject(ReportActivity.this, "userinfor")
                    .getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("type", getIntent().getStringExtra("type"));
        param.addParam("mixId", getIntent().getStringExtra("id"));
        // Maps selecttype 1 to 3 to its label; 0 leaves the label empty.
        String resion = "";
        if(selecttype == 1){
            resion = "涉嫌诈骗";
        }else if(selecttype == 2){
            resion = "发布反动消息";
        }else if(selecttype == 3){
            resion = "发布色情消息";
        }
        // The reason is always label + "-" + text. For example, reason 2 with no text gives
        // "发布反动消息-", and no reason with text "spam" gives "-spam".
        param.addParam("reason", resion + "-" +mEtOther.getText().toString());


        Api.post("", param, new ApiCallback(ReportActivity.this) {
            @Override
            public void handleFailure(Exception e, String msg) {
                // Shows the server message when one is present, otherwise a generic retry prompt.
                ToastKit.showShort(ReportActivity.this, TextUtils.isEmpty(msg) ? "提交失败，请稍后重试" : msg);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    ToastKit.showShort(ReportActivity.this,result.getMsg());
                    finish();
                }else {
                    ToastKit.showShort(ReportActivity.this,result.getMsg());
                }
            }
        }, this);
    }

    /**
     * Resets all three icons to the empty state; onClick then fills the newly selected one.
     */
    private void clear(){
        mIvReson1.setImageResource(R.mipmap.icon_empty_cycle);
        mIvReson2.setImageResource(R.mipmap.icon_empty_cycle);
        mIvReson3.setImageResource(R.mipmap.icon_empty_cycle);
    }
}
