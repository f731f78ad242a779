/*
 * Quote form for an order. Product name, count, location and photos arrive as intent extras. The
 * user enters a fee, can open an optional estimated-total section, and confirms in a dialog before
 * the quote is sent. The isOpen flag ties the UI to the request: it controls both whether the
 * estimate section is visible and whether its value is sent. A touch on the root layout hides the
 * soft keyboard, and two help icons share one overlay that shows different pictures. On success it
 * broadcasts "quotedprice" with the list position from the launching intent, opens the success
 * screen and finishes.
 */
package com.cysalio.buygo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.utils.Util;
import com.cysalio.buygo.view.TitleView;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import java.util.ArrayList;

import org.json.JSONException;

public class SendPriceActivity extends BaseActivity {

    private TitleView mTitleView;
    private TextView mTvName, mTvBuyCount, mTvBuyLocation, mTvSureSend, mTvPicNumber;
    private EditText mEtAllMoney, mEtProbablyMoney;
    private ImageView mIvPhoto1, mIvSelect, mIvWhy, mIvWhy1, mIvWhyDetial;
    AutoRelativeLayout mParent;
    /**
     * True while the estimate section is expanded. Only mALayKnow toggles it, and submit() reads
     * it to decide whether estimateTotalPrice is sent.
     */
    Boolean isOpen = false;
    private LinearLayout mLayPop;
    private AutoLinearLayout mLlayProbably, mALayKnow;
    /**
     * requirementOrderId is read from the intent in init(), and submit() replaces it with an empty
     * string when it is absent.
     */
    String requirementId, requirementOrderId;
    /**
     * Image paths from the "images" extra. The first one is shown as a thumbnail, and the whole
     * list is handed to the full-size viewer.
     */
    ArrayList images;
    /**
     * Obtained in onCreate and used by the root touch listener to dismiss the keyboard.
     */
    private InputMethodManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_send_price);
        // 得到输入法管理器
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("抢单报价");
        mParent = (AutoRelativeLayout) findViewById(R.id.parent);
        mTvName = (TextView) findViewById(R.id.TvName);
        mTvBuyCount = (TextView) findViewById(R.id.TvBuyCount);
        mTvSureSend = (TextView) findViewById(R.id.TvSureSend);
        mTvBuyLocation = (TextView) findViewById(R.id.TvBuyLocation);
        mEtAllMoney = (EditText) findViewById(R.id.EtAllMoney);
        mLayPop = (LinearLayout) findViewById(R.id.LayPop);
        mEtProbablyMoney = (EditText) findViewById(R.id.EtProbablyMoney);
        mIvPhoto1 = (ImageView) findViewById(R.id.IvPhoto1);
        mIvWhy = (ImageView) findViewById(R.id.IvWhy);
        mIvSelect = (ImageView) findViewById(R.id.IvSelect);
        mIvWhy1 = (ImageView) findViewById(R.id.IvWhy1);
        mTvPicNumber = (TextView) findViewById(R.id.TvPicNumber);
        mLlayProbably = (AutoLinearLayout) findViewById(R.id.LlayProbably);
        mALayKnow = (AutoLinearLayout) findViewById(R.id.ALayKnow);
        mTvSureSend.setClickable(false);
        Util.setPricePoint(mEtAllMoney);
        Util.setPricePoint(mEtProbablyMoney);
        mIvWhyDetial = (ImageView) findViewById(R.id.IvWhyDetial);

        requirementOrderId = getIntent().getStringExtra("requirement_order_id");
        mTvName.setText(getIntent().getStringExtra("product_name"));

        mTvBuyCount.setText(getIntent().getStringExtra("buyCount"));
        mTvBuyLocation.setText(getIntent().getStringExtra("buyLocation"));
        images = getIntent().getStringArrayListExtra("images");
        // Shows the count with a "P" suffix, so three images give "3P". The thumbnail and its
        // click handler are set up only when at least one image exists, so get(0) is never reached
        // on an empty list.
        mTvPicNumber.setText(images.size() + "P");
        if (images.size() > 0) {
            CommonUtils.showICon(images.get(0).toString(), mIvPhoto1);
            mIvPhoto1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.showBigImageView(SendPriceActivity.this, images, 0);
                }
            });
        }
        // The overlay hides on any tap on itself, and either help icon below shows it again.
        mLayPop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayPop.setVisibility(View.GONE);
            }
        });
        mTvSureSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the fee is required here. An empty estimate field is allowed and is simply
                // left out in submit().
                if (TextUtils.isEmpty(mEtAllMoney.getText().toString())) {
                    ToastKit.showShort(SendPriceActivity.this, "请输入跑腿费");
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SendPriceActivity.this);
                    dialog.setMessage("跑腿费:" + mEtAllMoney.getText().toString());
                    dialog.setTitle("提示");
                    // The request is sent only after the user confirms. Cancelling just closes the
                    // dialog and keeps the entered values.
                    dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            submit();
                        }
                    });
                    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            }
        });
        // At the start of each gesture, hides the keyboard for whichever view has focus; the two
        // checks guard against no focused view or a view without a window token. Returning false
        // leaves the event unconsumed, so normal touch handling continues.
        mParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 隐藏软键盘
                    if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                        manager.hideSoftInputFromWindow(
                                getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                return false;
            }
        });

        // Expanding shows the estimate input, switches the circle icon to its selected state and
        // hides the first help icon. Collapsing reverses all three, which keeps the flag and the
        // UI in step.
        mALayKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpen) {
                    isOpen = false;
                    mLlayProbably.setVisibility(View.GONE);
                    mIvSelect.setImageResource(R.mipmap.icon_empty_cycle);
                    mIvWhy.setVisibility(View.VISIBLE);
                } else {
                    isOpen = true;
                    mLlayProbably.setVisibility(View.VISIBLE);
                    mIvSelect.setImageResource(R.mipmap.icon_select_cycle);
                    mIvWhy.setVisibility(View.GONE);
                }
            }
        });

        // Both help icons reuse mLayPop and mIvWhyDetial, and each loads its own illustration
        // before showing the overlay.
        mIvWhy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIvWhyDetial.setImageResource(R.mipmap.yao_illustrate_onw);
                mLayPop.setVisibility(View.VISIBLE);
            }
        });

        mIvWhy1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIvWhyDetial.setImageResource(R.mipmap.yao_illustrate_tow);
                mLayPop.setVisibility(View.VISIBLE);
            }
        });
    }

    private void submit() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.ReportCommission");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(SendPriceActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        if (TextUtils.isEmpty(requirementOrderId)) {
            requirementOrderId = "";
        }
        // The fee is sent as typed. With the section expanded and a non-empty estimate, for
        // example fee "10" and estimate "200", the request also carries estimateTotalPrice=200. A
        // collapsed section omits it even if text remains in the field.
        param.addParam("reqOrderIds", requirementOrderId);
        param.addParam("commission", mEtAllMoney.getText().toString());
        if (isOpen) {
            if (!TextUtils.isEmpty(mEtProbablyMoney.getText().toString()))
                param.addParam("estimateTotalPrice", mEtProbablyMoney.getText().toString());
        }

        Api.get("", param, new ApiCallback(SendPriceActivity.this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                // The "postion" key is used as spelled for both reading and sending, with -1 when
                // the launcher supplied none, so receivers must read the same key. Finishing after
                // the success screen starts means Back cannot return to this form.
                if (result.getCode() == 0) {
                    Intent intent = new Intent("quotedprice");
                    intent.putExtra("postion",getIntent().getIntExtra("postion",-1));
                    sendBroadcast(intent);
                    Intent intent1 = new Intent(SendPriceActivity.this, SendPriceSuccedActivity.class);
                    startActivity(intent1);
                    finish();
                } else {
                    ToastKit.showShort(SendPriceActivity.this, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String desc) {

            }

        }, SendPriceActivity.this);
    }
}
