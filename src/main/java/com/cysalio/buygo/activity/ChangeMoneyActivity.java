/*
 * Lets the user change the errand fee of an order, taking the current fee from the "money" extra
 * and the order id from the "reqOrderId" extra. A tap on the change button checks the entered
 * amount and opens a full-screen confirmation popup that dims the window. Confirming there posts
 * the new commission together with the stored user id, and on success the activity closes with
 * result code 3. The popupWindow field ties the three steps together: showSure creates it, onClick
 * dismisses it on cancel, and submit dismisses it once the server accepts the change.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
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
import com.zhy.autolayout.AutoLinearLayout;

import org.json.JSONException;

/**
 * 修改跑腿费
 */

public class ChangeMoneyActivity extends BaseActivity implements View.OnClickListener {

  EditText mEtMoney;
  TextView mTvChangeMoney;
  TitleView mTitleView;
  private PopupWindow popupWindow;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The layout is set before super.onCreate, so any view lookup made while the base class's
    // onCreate runs already finds these views.
    setContentView(R.layout.activity_change_money);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void init() {
    mTitleView = (TitleView) findViewById(R.id.myTitle);
    mTitleView.setTitle("修改跑腿费");
    mEtMoney = (EditText) findViewById(R.id.EtMoney);
    Util.setPricePoint(mEtMoney);
    // Fills the field with the fee passed in by the caller; a missing extra leaves the field
    // empty.
    mEtMoney.setText(getIntent().getStringExtra("money"));
    mTvChangeMoney = (TextView) findViewById(R.id.TvChangeMoney);
    mTvChangeMoney.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (TextUtils.isEmpty(mEtMoney.getText().toString())) {
          ToastKit.showShort(ChangeMoneyActivity.this, "请输入跑腿费");
        } else if (Float.valueOf(mEtMoney.getText().toString()) <= 0) {
          ToastKit.showShort(ChangeMoneyActivity.this, "金额不能小于¥0.01");
        } else {
          showSure();
        }
      }
    });
  }

  /**
   * A new PopupWindow is built on every call and replaces the field, so the buttons and submit
   * always act on the popup shown last.
   */
  private void showSure() {
    View view = LayoutInflater.from(this).inflate(R.layout.popview_change_money, null);
    popupWindow = new PopupWindow();
    popupWindow.setContentView(view);
    popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
    popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
    // Outside touches are not allowed to close the popup, and it fills the screen, so it closes
    // only through the cancel button or a successful submit.
    popupWindow.setOutsideTouchable(false);
    popupWindow.showAtLocation(mTitleView.getRootView(), Gravity.CENTER, 0, 0);
    // Dims the activity window behind the popup; the dismiss listener below sets it back to full
    // opacity however the popup is closed.
    backgroundAlpha(0.3f);
    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        backgroundAlpha(1f);
      }
    });
    AutoLinearLayout mALlay = (AutoLinearLayout) view.findViewById(R.id.ALlay);
    TextView mTvPopChangeMoney = (TextView) view.findViewById(R.id.TvPopChangeMoney);
    TextView mTvCancel = (TextView) view.findViewById(R.id.TvCancel);
    TextView mTvSure = (TextView) view.findViewById(R.id.TvSure);
    // Shows the amount exactly as typed, with a yuan sign in front; for example "12.5" is shown as
    // "¥12.5".
    mTvPopChangeMoney.setText("¥" + mEtMoney.getText().toString());
    mALlay.setOnClickListener(this);
    mTvSure.setOnClickListener(this);
    mTvCancel.setOnClickListener(this);
  }

  /**
   * 设置添加屏幕的背景透明度
   *
   * @param bgAlpha
   */
  public void backgroundAlpha(float bgAlpha) {
    // The alpha is set on the whole activity window, so 0.3 dims everything behind the popup and 1
    // restores it.
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.alpha = bgAlpha; //0.0-1.0
    getWindow().setAttributes(lp);
  }

  private void submit() {
    ApiParam param = ApiParam.create();
    param.addParam("service", "Req_Order.ModifyCommission");
    String userId = "";
    try {
      // If the stored "userinfor" object has no user_id, the exception is caught and the request
      // goes out with an empty user id.
      userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    param.addParam("userId", userId);
    param.addParam("reqOrderId", getIntent().getStringExtra("reqOrderId"));
    param.addParam("commission", mEtMoney.getText().toString());
    Api.post("", param, new ApiCallback(this) {
      @Override
      public void handleSuccess(ApiResult result) {
        // On code 0 the popup is dismissed first, which restores the window alpha, and then result
        // code 3 tells the caller the fee changed. Any other code only shows the server message
        // and leaves the popup open.
        if (result.getCode() == 0) {
          popupWindow.dismiss();
          setResult(3, new Intent());
          finish();
        } else {
          ToastKit.showShort(ChangeMoneyActivity.this, result.getMsg());
        }
      }

      @Override
      public void handleFailure(Exception e, String msg) {

      }
    }, this);
  }

  /**
   * One handler serves the popup's buttons: TvSure sends the request and TvCancel closes the popup
   * without sending anything.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.TvSure:
        submit();
        break;
      case R.id.TvCancel:
        popupWindow.dismiss();
        break;
    }
  }
}
