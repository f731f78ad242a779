/*
 * Withdrawal form: shows the account, name and withdrawable amount passed in as intent extras and
 * checks the typed amount against that limit. A valid amount leads to a confirmation dialog, and
 * only its positive button calls present(). present() posts a Wallet.Withdraw request with the
 * stored user_id and the typed amount. A result code of 0 opens the success screen and closes this
 * one; any other code shows the server's message as a toast.
 */
package com.cysalio.buygo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.utils.Util;
import com.cysalio.buygo.view.TitleView;

import org.json.JSONException;

public class PresentActivity extends BaseActivity {
    TitleView mTitleView;
    /*提现弹出界面*/
    private TextView mTvAcount,mTvName,mTvMoney,mTvPresent;
    private EditText mEtMoney;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init() looks these views up by id, so the layout has to be set before init runs; here it
        // is set ahead of the base onCreate.
        setContentView(R.layout.activity_present);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("提现");
        mTvAcount= (TextView) findViewById(R.id.TvAcount);
        mTvName= (TextView) findViewById(R.id.TvName);
        mTvMoney= (TextView) findViewById(R.id.TvMoney);
        mTvPresent= (TextView) findViewById(R.id.TvPresent);
        mEtMoney= (EditText) findViewById(R.id.EtMoney);
        Util.setPricePoint(mEtMoney);
        // The three display fields come straight from intent extras. mTvMoney's text is later
        // parsed as the withdrawable limit, so presentmoney has to be a decimal string.
        mTvAcount.setText(getIntent().getStringExtra("Account"));
        mTvName.setText(getIntent().getStringExtra("Name"));
        mTvMoney.setText(getIntent().getStringExtra("presentmoney"));
        mTvPresent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(mEtMoney.getText().toString())){
                    ToastKit.showShort(PresentActivity.this,"请先输入提现金额");
                }else {
                    // Both values are parsed as Float and compared by value. With 100.00
                    // available, 0 shows the minimum message, 150 shows the shortfall message and
                    // 50 opens the confirmation.
                    Float canPresent = Float.valueOf(mTvMoney.getText().toString());
                    Float mPresent= Float.valueOf(mEtMoney.getText().toString());
                    if (mPresent<=0) {
                        ToastKit.showShort(PresentActivity.this, "最小提现金额0.01");
                    }else if (mPresent>canPresent){
                        ToastKit.showShort(PresentActivity.this, "可提现金额不足");
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PresentActivity.this);
                        builder.setMessage("提现金额:" + mEtMoney.getText().toString());
                        builder.setTitle("提示");
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The dialog is dismissed first, then the request is sent; the
                                // negative button only closes the dialog.
                                present();
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }

            }
        });
    }
    /*提现*/
    private void present(){
        // user_id is read from the stored userinfor JSON. If that throws JSONException, the trace
        // is printed and an empty userId is still sent. The money value is the raw typed text, not
        // the parsed Float.
        ApiParam param = ApiParam.create();
        param.addParam("service","Wallet.Withdraw");
        String userId="";
        try {
             userId=SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId",userId);
        param.addParam("money",mEtMoney.getText().toString());
        Api.post("",param,new ApiCallback(this) {
            @Override
            public void handleSuccess(ApiResult result) {
                // Code 0 opens PresentSucceedActivity and finishes this form, so Back does not
                // return to it. Any other code leaves the form open and toasts result.getMsg().
                if (result.getCode()==0){
                    Intent intent=new Intent(PresentActivity.this,PresentSucceedActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    ToastKit.showShort(PresentActivity.this,result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {

            }
        },this);
    }
}
