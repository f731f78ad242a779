/*
 * Shows the signed-in user's profile screen and acts as a hub that opens the other account
 * screens. The user id is read from the locally stored "userinfor" JSON and sent to the
 * User.GetBaseInfo service. The reply fills the avatar, name, motto and three counters. A
 * broadcast receiver listens for the "freshenInfo" action and repeats the same fetch, so other
 * screens can ask for a refresh. Taps on the screen's entries go through a single onClick switch
 * that starts an activity, sets the shared Const.SIGN order filter, opens a share panel or shows a
 * "not available" toast.
 */
package com.cysalio.buygo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;
import com.cysalio.buygo.view.XCRoundRectImageView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import org.json.JSONException;

public class PersonActivity extends BaseActivity implements View.OnClickListener {
    private TitleView mTitleView;
    private XCRoundRectImageView mIvPersonIcon;
    private TextView mTvPersonName,mTvSign,mTvD,mTvG,mTvF;
    private LinearLayout mLlayMyBuy,mLlayAllOrder,mLlayWaitOrder,mLlayIngOrder,mLlayReceipt;
    private LinearLayout mLlaySelfOrder,mLlayWallet,mLlayCard,mLlayInvitat,mLlayTask;
    private LinearLayout mLlayD,mLlayG,mLlayF,mLlayBuyHand;
    /**
     * Kept as a field so that onDestroy unregisters the same instance that init registered.
     */
    private FreshenBroadcast mFreshenBroadcast;

    /**
     * Refreshes the profile each time an intent with the "freshenInfo" action reaches it while the
     * activity is registered.
     */
    public class FreshenBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("freshenInfo")) {
                getUserData();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so any view lookup the base class does during
        // its own onCreate can find these views.
        setContentView(R.layout.activity_person);
        super.onCreate(savedInstanceState);
        // The first profile fetch; later fetches happen only through the "freshenInfo" broadcast.
        getUserData();
    }

    @Override
    protected void init() {
        // Registered at runtime and paired with the unregisterReceiver call in onDestroy, so it
        // lives exactly as long as this activity instance.
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("freshenInfo");
        registerReceiver(mFreshenBroadcast, intentFilter);

        mTitleView = (TitleView) findViewById(R.id.myTitle);
        // The title bar's right-hand icon is the only way from here to the settings screen.
        mTitleView.setTitleRightImage(R.mipmap.icon_seting, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
        mIvPersonIcon = (XCRoundRectImageView) findViewById(R.id.IvPersonIcon);
        mTvPersonName = (TextView) findViewById(R.id.TvPersonName);
        mTvSign = (TextView) findViewById(R.id.TvSign);
        mTvD = (TextView) findViewById(R.id.TvD);
        mTvG = (TextView) findViewById(R.id.TvG);
        mTvF = (TextView) findViewById(R.id.TvF);
        mLlayMyBuy = (LinearLayout) findViewById(R.id.LlayMyBuy);
        mLlayAllOrder = (LinearLayout) findViewById(R.id.LlayAllOrder);
        mLlayWaitOrder = (LinearLayout) findViewById(R.id.LlayWaitOrder);
        mLlayIngOrder = (LinearLayout) findViewById(R.id.LlayIngOrder);
        mLlayReceipt = (LinearLayout) findViewById(R.id.LlayReceipt);
        mLlayWallet = (LinearLayout) findViewById(R.id.LlayWallet);
        mLlayCard = (LinearLayout) findViewById(R.id.LlayCard);
        mLlayInvitat = (LinearLayout) findViewById(R.id.LlayInvitat);
        mLlayTask = (LinearLayout) findViewById(R.id.LlayTask);
        mLlayD = (LinearLayout) findViewById(R.id.LlayD);
        mLlayG = (LinearLayout) findViewById(R.id.LlayG);
        mLlayF = (LinearLayout) findViewById(R.id.LlayF);
        mLlayBuyHand = (LinearLayout) findViewById(R.id.LlayBuyHand);
        mLlaySelfOrder = (LinearLayout) findViewById(R.id.LlaySelfOrder);

        // Every clickable entry, including the avatar, uses this activity as its listener, so
        // their behaviour is decided by the view id in onClick.
        mLlaySelfOrder.setOnClickListener(this);
        mIvPersonIcon.setOnClickListener(this);
        mLlayMyBuy.setOnClickListener(this);
        mLlayAllOrder.setOnClickListener(this);
        mLlayWaitOrder.setOnClickListener(this);
        mLlayIngOrder.setOnClickListener(this);
        mLlayReceipt.setOnClickListener(this);
        mLlayWallet.setOnClickListener(this);
        mLlayCard.setOnClickListener(this);
        mLlayInvitat.setOnClickListener(this);
        mLlayTask.setOnClickListener(this);
        mLlayD.setOnClickListener(this);
        mLlayG.setOnClickListener(this);
        mLlayF.setOnClickListener(this);
        mLlayBuyHand.setOnClickListener(this);

    }

    /**
     * 获取用户信息
     * */
    private void getUserData() {
        // Fetches the current user's base info and writes it into the header views; it is called
        // from onCreate and from the refresh receiver.
        ApiParam params = ApiParam.create();
        params.addParam("service", "User.GetBaseInfo");
        // If "userinfor" has no user_id, the JSONException is only logged and the request still
        // goes out with an empty id.
        String user_id = "";
        try {
            user_id = SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.addParam("userId",user_id );
        // The same id is sent as both userId and targetUserId, so the server returns the viewer's
        // own profile.
        params.addParam("targetUserId",user_id );
        Api.post("", params, new ApiCallback(this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                // Code 0 means success; any other code shows the server's message as a toast. A
                // missing key in "info" stops the updates at that point, so views set earlier keep
                // their new text.
                if (result.getCode() == 0) {
                    try {
                        CommonUtils.showICon(result.getdata().getJSONObject("info").getString("avatar_sd_url"),
                                mIvPersonIcon);
                        mTvPersonName.setText(result.getdata().getJSONObject("info").getString("alias"));
                        mTvSign.setText(result.getdata().getJSONObject("info").getString("motto"));
                        mTvD.setText(result.getdata().getJSONObject("info").getString("moments_count"));
                        mTvG.setText(result.getdata().getJSONObject("info").getString("idol_count"));
                        mTvF.setText(result.getdata().getJSONObject("info").getString("follower_count"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(PersonActivity.this, result.getMsg());
                }
            }

            // A transport failure is ignored, and the header keeps whatever values it already
            // shows.
            @Override
            public void handleFailure(Exception e, String msg) {

            }
        }, this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Dispatches on the tapped view's id. Entries that have no screen yet (G, F, wallet, card,
        // buy-hand) only show the R.string.no toast.
        switch (v.getId()) {
            case R.id.IvPersonIcon:
                intent = new Intent(this, PersonHomeActivity.class);
                String userId = "";
                try {
                    userId = SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("id", userId);
                startActivity(intent);
                break;

            // Behaves the same as tapping the avatar: it opens the user's own home page, with the
            // stored user_id in the "id" extra.
            case R.id.LlayD:
                intent = new Intent(this, PersonHomeActivity.class);
                String userId1 = "";
                try {
                    userId1 = SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("id", userId1);
                startActivity(intent);
                break;

            case R.id.LlayG:
                ToastKit.showShort(this, R.string.no);
                break;

            case R.id.LlayF:
                ToastKit.showShort(this, R.string.no);
                break;

            // Const.SIGN is static state that is set just before MyBuyActivity starts. "My buy"
            // and "all orders" both use 0, waiting uses 1, in-progress uses 2 and receipt uses 3.
            case R.id.LlayMyBuy:
                Const.SIGN = 0;
                intent = new Intent(this, MyBuyActivity.class);
                startActivity(intent);
                break;

            case R.id.LlayAllOrder:
                Const.SIGN = 0;
                intent = new Intent(this, MyBuyActivity.class);
                startActivity(intent);
                break;

            case R.id.LlayWaitOrder:
                Const.SIGN = 1;
                intent = new Intent(this, MyBuyActivity.class);
                startActivity(intent);
                break;

            case R.id.LlayIngOrder:
                Const.SIGN = 2;
                intent = new Intent(this, MyBuyActivity.class);
                startActivity(intent);
                break;

            case R.id.LlayReceipt:
                Const.SIGN = 3;
                intent = new Intent(this, MyBuyActivity.class);
                startActivity(intent);
                break;

            case R.id.LlaySelfOrder:
                intent = new Intent(this, SelfOrderActivity.class);
                startActivity(intent);
                break;

            case R.id.LlayWallet:
                ToastKit.showShort(this, R.string.no);
                break;

            case R.id.LlayCard:
                ToastKit.showShort(this, R.string.no);
                break;

            case R.id.LlayInvitat:

                // Builds the invitation share: a fixed title and text, a remote logo image and a
                // target page.
                ShareContent mShareContent = new ShareContent();
                mShareContent.mTitle = "飞机起落，好货自来！";
                mShareContent.mText = "示例商城，飞到原产地的买手。找买手，我们很靠谱！";
                mShareContent.mMedia = new UMImage(this, "http://oss.shop.example/misc/applogo320x320.jpg");
                mShareContent.mTargetUrl = "http://api.shop.example/share/i.php";

                // Opens the share library's picker, limited to four share targets, with the
                // content built above.
                new ShareAction(this).setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE,
                        SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                        .setShareContent(mShareContent)
                        .open();
                break;

            case R.id.LlayTask:
                intent = new Intent(this, MyTaskActivity.class);
                startActivity(intent);
                break;

            case R.id.LlayBuyHand:
                ToastKit.showShort(this, R.string.no);
                break;

            default:
                break;
        }
    }

    @Override
    public void finish() {
        // If the screen was started with a "from" extra, closing it opens the goods-detail screen
        // first. Without the extra it just finishes.
        if (getIntent().getStringExtra("from") != null) {
            Intent intent = new Intent(this, GoodDetalisActivity.class);
            startActivity(intent);
            super.finish();
        } else {
            super.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in init before the base teardown runs.
        unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }
}
