/*
 * Settings screen for the logged-in user. Most rows open another screen or clear the app caches.
 * The subscription switch is shown only when the stored "userinfor" JSON has auth_type "BIG_V".
 * Its on/off state lives in startBegin and in the stored "is_subscribe_new_order" value;
 * subscribe() changes both only after the server accepts the change. Logout asks for confirmation,
 * then clears the local session, the IM connection and the screen stack before the server logout
 * request is sent.
 */
package com.cysalio.buygo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.DataCleanManager;
import com.cysalio.buygo.utils.LoginOutUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;
import com.umeng.analytics.MobclickAgent;

import io.rong.imkit.RongIM;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面
 */

public class SettingActivity extends BaseActivity implements View.OnClickListener {


    private TitleView mTitleView;
    private LinearLayout mLlaySetAddress, mLlaySetPersonInfo, mLlaySetChangepwd, mLlaySetClearcahe, mLlaySetAbout, mLlaySetSuggestion, mLlaySetBegin;
    private TextView mTvFinish;
    private ImageView mIvBegin;
    /**
     * Mirrors the switch icon: true means the on icon is shown. It is loaded in init() and changed
     * only by a successful subscribe() call, so onClick can send the opposite of the current
     * state.
     */
    private Boolean startBegin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before super.onCreate so the findViewById calls in init() find
        // these views.
        setContentView(R.layout.activity_setting);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("个人设置");
        mLlaySetAddress = (LinearLayout) findViewById(R.id.LlaySetAddress);
        mLlaySetPersonInfo = (LinearLayout) findViewById(R.id.LlaySetPersonInfo);
        mLlaySetChangepwd = (LinearLayout) findViewById(R.id.LlaySetChangepwd);
        mLlaySetClearcahe = (LinearLayout) findViewById(R.id.LlaySetClearcahe);
        mLlaySetAbout = (LinearLayout) findViewById(R.id.LlaySetAbout);
        mLlaySetSuggestion = (LinearLayout) findViewById(R.id.LlaySetSuggestion);
        mTvFinish = (TextView) findViewById(R.id.TvFinish);
        mLlaySetBegin = (LinearLayout) findViewById(R.id.LlaySetBegin);
        mIvBegin = (ImageView) findViewById(R.id.IvBegin);
        try {
            // org.json's getString throws when a key is absent. A missing "auth_type" or
            // "is_subscribe_new_order" jumps to the catch, leaving the row's visibility as the
            // layout declares it. The click listeners below are still attached either way.
            if (SharedPreferencesKit.getJsonObject(this, "userinfor").getString("auth_type") != null && SharedPreferencesKit.getJsonObject(this, "userinfor").getString("auth_type").equals("BIG_V")) {
                mLlaySetBegin.setVisibility(View.VISIBLE);

                // Only the exact string "0" counts as off. "1" or any other stored value shows the
                // switch as on.
                if (SharedPreferencesKit.getJsonObject(this, "userinfor").getString("is_subscribe_new_order").equals("0")) {
                    mIvBegin.setImageResource(R.mipmap.icon_off);
                    startBegin = false;
                } else {
                    mIvBegin.setImageResource(R.mipmap.icon_on);
                    startBegin = true;
                }

            } else {
                mLlaySetBegin.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mLlaySetAddress.setOnClickListener(this);
        mLlaySetPersonInfo.setOnClickListener(this);
        mLlaySetChangepwd.setOnClickListener(this);
        mLlaySetClearcahe.setOnClickListener(this);
        mLlaySetAbout.setOnClickListener(this);
        mLlaySetSuggestion.setOnClickListener(this);
        mTvFinish.setOnClickListener(this);
        mIvBegin.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        // One listener handles every clickable row, and the view id picks the action.
        switch (v.getId()) {
            case R.id.TvFinish:
                // Logout runs only from the positive button. The negative button just closes the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("是否退出登录？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loginout();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.LlaySetAddress:
                Intent intent = new Intent(this, ManageAddressActivity.class);
                intent.putExtra("from", "setting");
                startActivity(intent);
                break;
            case R.id.LlaySetPersonInfo:
                Intent infoIntent = new Intent(this, ChangeInfoActivity.class);
                startActivity(infoIntent);
                break;
            case R.id.LlaySetChangepwd:
                Intent changeIntent = new Intent(this, FindpwdUpActivity.class);
                changeIntent.putExtra("from", "setting");
                startActivity(changeIntent);
                break;
            case R.id.LlaySetClearcahe:
                // Both the external and internal caches are cleared, and the toast is shown
                // without checking whether anything was removed.
                DataCleanManager.cleanExternalCache(this);
                DataCleanManager.cleanInternalCache(this);
                ToastKit.showShort(this, "已清除缓存");
                break;
            case R.id.LlaySetAbout:
                Intent aboutIntent=new Intent(this,AboutActivity.class);
                startActivity(aboutIntent);
                break;
            case R.id.LlaySetSuggestion:
                Intent suggestionIntent=new Intent(this,SuggestionActivity.class);
                startActivity(suggestionIntent);
                break;
            case R.id.IvBegin:
                // Sends the opposite of the current state. For example, startBegin true sends
                // subscribe(0), and the icon flips only when the response has code 0.
                if (startBegin) {
                    subscribe(0);//关闭
                } else {
                    subscribe(1);//开启
                }
                break;
        }
    }

    /**
     * i is 0 to unsubscribe or 1 to subscribe. It is final so the callback can pick the matching
     * icon and stored value. A failed request changes nothing locally and only shows the error
     * message.
     */
    private void subscribe(final int i) {


        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "Buyer.Subscribe");
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("isSubscribe", i);
        Api.post("", param, new ApiCallback(this) {

            @Override
            public void handleFailure(Exception e, String msg) {
                ToastKit.showShort(SettingActivity.this, msg);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    // On success, the icon, the flag and the stored "userinfor" JSON are all
                    // updated together, so the switch shows the same state the next time init()
                    // reads it.
                    if (i == 0) {
                        mIvBegin.setImageResource(R.mipmap.icon_off);
                        startBegin = false;
                        try {
                            JSONObject object = SharedPreferencesKit.getJsonObject(SettingActivity.this, "userinfor").put("is_subscribe_new_order", "0");
                            SharedPreferencesKit.putJsonObject(SettingActivity.this, "userinfor", object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mIvBegin.setImageResource(R.mipmap.icon_on);
                        startBegin = true;
                        try {
                            JSONObject object = SharedPreferencesKit.getJsonObject(SettingActivity.this, "userinfor").put("is_subscribe_new_order", "1");
                            SharedPreferencesKit.putJsonObject(SettingActivity.this, "userinfor", object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The server message is shown for both success and error codes, so the user always
                // sees the outcome.
                ToastKit.showShort(SettingActivity.this, result.getMsg());
            }
        }, this);
    }

    /**
     * Logs out locally right away and then tells the server. The user id and token are read into
     * the request before LoginOutUtils.loginOut runs, so the request still carries them even if
     * that step clears stored data.
     */
    private void loginout() {


        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "User.Logout");
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("token", SharedPreferencesKit.getString(this, "token"));
        LoginOutUtils.loginOut(this);
        RongIM.getInstance().logout();
        Intent loginout = new Intent("loginout");
        sendBroadcast(loginout);
        // MAINTYPE is set before MainActivity starts, so the main screen can read the new value
        // when it opens.
        Const.MAINTYPE = 5;
        ToastKit.showShort(this, "已退出登录");

            Intent intentMain = new Intent(this, MainActivity.class);
            startActivity(intentMain);

        // The server result does not affect the local logout. A failure is ignored, and a non-zero
        // code only shows its message.
        Api.post("", param, new ApiCallback(this) {

            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {

                if (result.getCode() != 0) {
                    ToastKit.showShort(SettingActivity.this, result.getMsg());
                }
            }
        }, this);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking starts here and ends in onPause, so each visible period is counted once.
        MobclickAgent.onPageStart("SettingActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SettingActivity");
    }
}
