/*
 * Shows one of the current user's buying orders, loaded by its id, and offers only the actions
 * that fit the order's current status. getData posts Req_Order.GetDetailById and fills the text
 * rows. It then hides every action button with goneAll and switches on the status string to show a
 * progress picture, a hint and that stage's buttons; changeViewLine last hides dividers left with
 * nothing under them. Taps reach onClick, which usually asks for confirmation and then calls one
 * small request method; on success most of these reload through getData and broadcast
 * freshenOrderMyBuy. Fields written during a load (wiatPay, groupId, title, trackingNumber,
 * buyerId, reasonArray, starCount) are read later by the payment, chat, logistics and evaluation
 * actions, so those actions rely on a finished load. Two popups, a commission confirmation and an
 * evaluation sheet, share the popupWindow field and dim the window while shown.
 */
package com.cysalio.buygo.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.cysalio.buygo.view.RatingBar;
import com.cysalio.buygo.view.TitleView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import io.rong.imkit.RongIM;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for most page buttons and for views inside both popups, and
 * the rating listener of the evaluation sheet's RatingBar. So onClick and onRatingChange receive
 * events from views that are created at different times: page views once in init, popup views each
 * time a popup is built.
 */
public class MyBuyOrderInfoupActivity extends BaseActivity implements View.OnClickListener, RatingBar.OnRatingChangeListener {

    /**
     * Message codes for handler: LoadBefore makes the progress bar visible and LoadFinish hides
     * it. handleMessage only tells them apart, so the values just have to differ from each other.
     */
    private static final int LoadBefore = 291;
    private static final int LoadFinish = 292;

    private TitleView mTitleView;
    private FreshenBroadcast mFreshenBroadcast;
    private ImageView mIvOpen, mIvEmpty;
    private ImageView mIvGoodPhoto1, mIvGoodPhoto2, mIvGoodPhoto3, mIvState, mIvStateIcon;
    private EditText mEtpopReason;
    private TextView mTvPersonName, mTvProductName, mTvPersonAdress, mTvProbubly, mTvChoseCard, mTvSureGet, mTvCard, mTvGoodCard;
    private TextView mTvPersonPhone, mTvCount, mTvCancelOrder, mTvAll, mTvNotCancelC, mTvTime, mTvWaitPrice, mTvRsend2;
    private TextView mTvOrderNumber, mTvDeleteOrder, mTvBuyLocation, mTvpopReason, mTvpopText1, mTvpopText2;
    private TextView mTvNotaceTop, mTvRunMoney, mTvGetGoodPrice, mTvSureBuy, mTvAllPrice, mTvGoodPostage, mTvString;
    private TextView mTvNotCancelA, mTvNotCancelB, mTvReason1, mTvReason2, mTvReason3, mTvReason4, mTvpopSubmit;
    private TextView mTvGetExpress, mTvGetExpressNumber, mTvLocation, mTvRemindedSend;
    private TextView mTvGetPostage, mTvGetAllPrice, mTvLookEvaluate;
    private ImageView mIvChoseCard;
    private TextView mTvPay, mTvNotAgree, mTvAgree, mTvLooKPrice, mTvRsend, mTvCancelIM, mTvEvaluate;
    private TextView mTvGoodWiatPay;
    /**
     * Request code passed with every start of CardActivity. onActivityResult never compares it and
     * reacts to the result code alone.
     */
    private int REQUESTMANAGE = 123;
    /**
     * Order id read from the launching Intent in init. It is sent with every request made here and
     * compared with the id carried by freshenOrderDetail broadcasts in FreshenBroadcast.
     */
    String reqOrderId;
    private AutoLinearLayout mALlayWait;
    private TextView mTvIMB, mTvIMService, mTvBohui;
    private LinearLayout mempty;
    private AutoRelativeLayout mARlayNotaceTop;
    private ProgressBar mProgressBar;
    private RelativeLayout mRlayCar;
    private AutoLinearLayout mLlayUseCard, mLlayName, mALlayOpen, mLlayGetGoodPrice, mLlayGetExpress, mLlayGetExpressNumber, mLlayGetPostage, mLlayGetAllprice;
    private LinearLayout mLlayRunMoney,mLlayWiatPay,mLayPostage,mLayOrderPrice,mLlayPreferential, mLlayProbubly, mLayCard;
    /**
     * Score used by evaluate. It is set from evaluation_score when a finished order was already
     * rated, or by onRatingChange while the user rates. The read-only sheet also compares it with
     * 5 to choose its labels.
     */
    private Float starCount;
    private RatingBar mRbpopEvaluate;
    /**
     * The comments array from the last detail response. setChoseInfo matches its entries against
     * the reason labels when a saved evaluation is shown read-only.
     */
    private JSONArray reasonArray;
    /**
     * buyer_user_id from the last detail response. getBuyerData uses it to load the profile shown
     * at the top of the evaluation sheet.
     */
    private String buyerId;
    private View mViewLine1,mViewLine2;

    // 显示/隐藏加载进度
    final Handler handler = new Handler() {
        // A Handler built without arguments uses the Looper of the thread that creates it, here
        // the one that builds the activity. So LoadBefore and LoadFinish posted from getData and
        // its callbacks change the progress bar on that thread. Any other what value is ignored.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == LoadBefore) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else if (msg.what == LoadFinish) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The layout is set before super.onCreate, because init's findViewById lookups only find views
     * once this layout is in place. The receiver is registered before the first getData, so a
     * freshenOrderDetail broadcast that arrives during loading still triggers a reload; onDestroy
     * unregisters it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_buy_order_infoup);
        super.onCreate(savedInstanceState);
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("freshenOrderDetail");
        registerReceiver(mFreshenBroadcast, filter);
        // getData sends reqOrderId, which init reads from the Intent, so this first load has to
        // come after the point where init has run.
        getData();
    }

    /**
     * Reads the order id, binds every page view and wires the listeners; it loads nothing itself.
     * Most buttons share this activity as listener and are told apart by view id in onClick. The
     * name row gets its own expand/collapse listener instead.
     */
    @Override
    protected void init() {
        reqOrderId = getIntent().getStringExtra("reqOrderId");
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("订单");
        imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        mProgressBar = (ProgressBar) findViewById(R.id.Progress);
        mIvOpen = (ImageView) findViewById(R.id.IvOpen);
        mIvGoodPhoto1 = (ImageView) findViewById(R.id.IvGoodPhoto1);
        mIvGoodPhoto2 = (ImageView) findViewById(R.id.IvGoodPhoto2);
        mIvGoodPhoto3 = (ImageView) findViewById(R.id.IvGoodPhoto3);
        mIvState = (ImageView) findViewById(R.id.IvState);
        mIvEmpty = (ImageView) findViewById(R.id.IvEmpty);
        mRlayCar = (RelativeLayout) findViewById(R.id.RlayCar);
        mIvStateIcon = (ImageView) findViewById(R.id.IvStateIcon);
        mALlayOpen = (AutoLinearLayout) findViewById(R.id.ALlayOpen);
        mALlayWait = (AutoLinearLayout) findViewById(R.id.ALlayWait);
        mViewLine1 = findViewById(R.id.ViewLine1);
        mViewLine2 = findViewById(R.id.ViewLine2);
        mLlayGetGoodPrice = (AutoLinearLayout) findViewById(R.id.LlayGetGoodPrice);
        mLlayGetPostage = (AutoLinearLayout) findViewById(R.id.LlayGetPostage);
        mLlayGetAllprice = (AutoLinearLayout) findViewById(R.id.LlayGetAllprice);
        mLlayGetExpress = (AutoLinearLayout) findViewById(R.id.LlayGetExpress);
        mLlayGetExpressNumber = (AutoLinearLayout) findViewById(R.id.LlayGetExpressNumber);
        mARlayNotaceTop = (AutoRelativeLayout) findViewById(R.id.ARlayNotaceTop);
        mLlayName = (AutoLinearLayout) findViewById(R.id.LlayName);
        mLlayRunMoney = (LinearLayout) findViewById(R.id.LlayRunMoney);
        mLlayPreferential = (LinearLayout) findViewById(R.id.LlayPreferential);
        mLayPostage = (LinearLayout) findViewById(R.id.LayPostage);
        mLayCard = (LinearLayout) findViewById(R.id.LayCard);
        mLlayWiatPay = (LinearLayout) findViewById(R.id.LlayWiatPay);
        mLlayProbubly = (LinearLayout) findViewById(R.id.LlayProbubly);
        mLayOrderPrice = (LinearLayout) findViewById(R.id.LayOrderPrice);
        mTvProductName = (TextView) findViewById(R.id.TvProductName);
        mTvGetExpress = (TextView) findViewById(R.id.TvGetExpress);
        mLlayUseCard = (AutoLinearLayout) findViewById(R.id.LlayUseCard);
        mTvSureGet = (TextView) findViewById(R.id.TvSureGet);
        mTvProbubly = (TextView) findViewById(R.id.TvProbubly);
        mTvNotCancelA = (TextView) findViewById(R.id.TvNotCancelA);
        mTvLocation = (TextView) findViewById(R.id.TvLocation);
        mTvTime = (TextView) findViewById(R.id.TvTime);
        mTvWaitPrice = (TextView) findViewById(R.id.TvWaitPrice);
        mTvRsend2 = (TextView) findViewById(R.id.TvRsend2);
        mTvNotCancelB = (TextView) findViewById(R.id.TvNotCancelB);
        mTvNotCancelC = (TextView) findViewById(R.id.TvNotCancelC);
        mTvIMService = (TextView) findViewById(R.id.TvIMService);
        mTvNotAgree = (TextView) findViewById(R.id.TvNotAgree);
        mTvRemindedSend = (TextView) findViewById(R.id.TvRemindedSend);
        mTvAgree = (TextView) findViewById(R.id.TvAgree);
        mTvGetExpressNumber = (TextView) findViewById(R.id.TvGetExpressNumber);
        mTvGetGoodPrice = (TextView) findViewById(R.id.TvGetGoodPrice);
        mTvGetPostage = (TextView) findViewById(R.id.TvGetPostage);
        mTvGetAllPrice = (TextView) findViewById(R.id.TvGetAllPrice);
        mTvCount = (TextView) findViewById(R.id.TvCount);
        mTvChoseCard = (TextView) findViewById(R.id.TvChoseCard);
        mTvCard = (TextView) findViewById(R.id.TvCard);
        mIvChoseCard = (ImageView) findViewById(R.id.IvChoseCard);
        mTvPersonName = (TextView) findViewById(R.id.TvPersonName);
        mTvPersonAdress = (TextView) findViewById(R.id.TvPersonAdress);
        mTvPersonPhone = (TextView) findViewById(R.id.TvPersonPhone);
        mTvBuyLocation = (TextView) findViewById(R.id.TvBuyLocation);
        mTvOrderNumber = (TextView) findViewById(R.id.TvOrderNumber);
        mTvRunMoney = (TextView) findViewById(R.id.TvRunMoney);
        mTvAllPrice = (TextView) findViewById(R.id.TvAllPrice);
        mTvGoodPostage = (TextView) findViewById(R.id.TvGoodPostage);
        mTvGoodCard = (TextView) findViewById(R.id.TvGoodCard);
        mTvGoodWiatPay = (TextView) findViewById(R.id.TvGoodWiatPay);
        mTvAll = (TextView) findViewById(R.id.TvAll);
        mTvString = (TextView) findViewById(R.id.TvString);
        mTvNotaceTop = (TextView) findViewById(R.id.TvNotaceTop);
        mTvDeleteOrder = (TextView) findViewById(R.id.TvDeleteOrder);
        mTvSureBuy = (TextView) findViewById(R.id.TvSureBuy);
        mTvCancelIM = (TextView) findViewById(R.id.TvCancelIM);
        mTvRsend = (TextView) findViewById(R.id.TvRsend);
        mempty = (LinearLayout) findViewById(R.id.empty);
        mTvLooKPrice = (TextView) findViewById(R.id.TvLooKPrice);
        mTvCancelOrder = (TextView) findViewById(R.id.TvCancelOrder);
        mTvIMB = (TextView) findViewById(R.id.TvIMB);
        mTvBohui = (TextView) findViewById(R.id.TvBohui);
        mTvPay = (TextView) findViewById(R.id.TvPay);
        mTvLookEvaluate = (TextView) findViewById(R.id.TvLookEvaluate);
        mTvEvaluate = (TextView) findViewById(R.id.TvEvaluate);

        // Expands or collapses the detail block mALlayOpen under the name row and swaps the arrow
        // icon, with isOpen holding the current state. For the two statuses before any talk
        // starts, getData forces the block open, hides the arrow and makes this row unclickable.
        mLlayName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isOpen) {
                    mALlayOpen.setVisibility(View.VISIBLE);
                    mIvOpen.setImageResource(R.mipmap.icon_slide_upward);
                    isOpen = true;
                } else {
                    mALlayOpen.setVisibility(View.GONE);
                    mIvOpen.setImageResource(R.mipmap.icon_slide_downward);
                    isOpen = false;
                }
            }
        });

        // Every view registered below ends up in onClick. TvChoseCard, IvChoseCard and TvCard all
        // open the coupon chooser, because which of them is visible depends on whether a coupon
        // was already picked.
        mTvSureGet.setOnClickListener(this);
        mTvDeleteOrder.setOnClickListener(this);
        mTvSureBuy.setOnClickListener(this);
        mTvCancelIM.setOnClickListener(this);
        mTvRsend.setOnClickListener(this);
        mTvLooKPrice.setOnClickListener(this);
        mTvCancelOrder.setOnClickListener(this);
        mTvBohui.setOnClickListener(this);
        mTvPay.setOnClickListener(this);
        mTvIMService.setOnClickListener(this);
        mTvIMB.setOnClickListener(this);
        mTvNotCancelA.setOnClickListener(this);
        mTvNotCancelB.setOnClickListener(this);
        mTvNotCancelC.setOnClickListener(this);
        mTvAgree.setOnClickListener(this);
        mTvNotAgree.setOnClickListener(this);
        mTvChoseCard.setOnClickListener(this);
        mIvChoseCard.setOnClickListener(this);
        mTvCard.setOnClickListener(this);
        mTvLookEvaluate.setOnClickListener(this);
        mTvEvaluate.setOnClickListener(this);
        mTvRsend2.setOnClickListener(this);
        mRlayCar.setOnClickListener(this);
        mTvRemindedSend.setOnClickListener(this);
    }

    /**
     * Reloads when the activity is brought back with a new Intent. getData still uses the
     * reqOrderId stored by init; this method does not read the new Intent's extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getData();
    }

    /**
     * needGetData is set only just before CancelOrderActivity is launched. The first resume after
     * that screen therefore reloads the order once and clears the flag; ordinary resumes do not
     * fetch again.
     */
    @Override
    protected void onResume() {
        if (needGetData) {
            getData();
            needGetData = false;
        }
        super.onResume();
    }

    /**
     * 网络获取数据
     */
    private void getData() {
        // The progress bar is shown first. The failure callback hides it at once, and the success
        // callback hides it after all parsing, including when parsing throws. The user id comes
        // from the stored userinfor JSON; if user_id is absent, the exception is only logged and
        // an empty id is sent.
        handler.sendEmptyMessage(LoadBefore);
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.GetDetailById");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("reqOrderId", reqOrderId);
        Api.post("", param, new ApiCallback(this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
                handler.sendEmptyMessage(LoadFinish);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                // Hides the empty panel at the start of every successful response, so a
                // deleted-order or resend picture from an earlier load does not stay over the
                // page.
                mempty.setVisibility(View.GONE);
                // Code 0 fills the page. Code 3 shows the deleted-order picture over it. Any other
                // code only toasts the server message and leaves the earlier content in place.
                if (result.getCode() == 0) {
                    try {
                        // All of these read the info object. A missing key throws JSONException,
                        // which skips everything after it and ends in the parse-error toast,
                        // leaving the views filled so far as they are.
                        requirement_id = result.getdata().getJSONObject("info").getString("requirement_id");
                        buyerId = result.getdata().getJSONObject("info").getString("buyer_user_id");
                        reasonArray = result.getdata().getJSONObject("info").getJSONArray("comments");
                        mTvPersonName.setText(result.getdata().getJSONObject("info").getString("receiver"));
                        mTvPersonPhone.setText(result.getdata().getJSONObject("info").getString("receiver_mobile"));
                        // The address is the plain joining of province, city, district and
                        // shipping_address, with no separators between them.
                        mTvPersonAdress.setText(result.getdata().getJSONObject("info").getString("province") + result.getdata().getJSONObject("info").getString("city") + result.getdata().getJSONObject("info").getString("district") + result.getdata().getJSONObject("info").getString("shipping_address"));
                        mTvOrderNumber.setText(result.getdata().getJSONObject("info").getString("requirement_order_no"));
                        mTvCount.setText("x" + result.getdata().getJSONObject("info").getString("quantity"));
                        // Kept in fields because setPressInfo reads both to build the no-tracking
                        // text, and the logistics screen receives trackingNumber when tracking
                        // data exists.
                        trackingNumber = result.getdata().getJSONObject("info").getString("tracking_number");
                        expressCompany = result.getdata().getJSONObject("info").getString("express_company");
                        // update_time is shown first; setExpressInfo later replaces this text with
                        // the newest trace time when tracking data exists.
                        mTvTime.setText(CommonUtils.getDateToString(result.getdata().getJSONObject("info").getString("update_time")));
                        // isDeleteIM becomes true if either side removed the chat. The chat button
                        // then goes through reconnection to restore it, instead of opening the
                        // group chat directly.
                        if (result.getdata().getJSONObject("info").getString("is_user_delete_talk").equals("1") || result.getdata().getJSONObject("info").getString("is_buyer_delete_talk").equals("1")) {
                            isDeleteIM = true;
                        } else {
                            isDeleteIM = false;
                        }
                        // Up to three thumbnails are filled, and the views for missing pictures
                        // are hidden. For example, with five URLs the thumbnails show indexes 0 to
                        // 2, and the remaining two are reachable only in the big-image viewer.
                        JSONArray jsonArray = result.getdata().getJSONObject("info").getJSONObject("requirement").getJSONArray("picture_url_list");
                        if (jsonArray.length() == 0) {
                            mIvGoodPhoto1.setVisibility(View.GONE);
                            mIvGoodPhoto2.setVisibility(View.GONE);
                            mIvGoodPhoto3.setVisibility(View.GONE);
                        } else if (jsonArray.length() == 1) {
                            ImageLoader.getInstance().displayImage(jsonArray.get(0).toString(), mIvGoodPhoto1);
                            mIvGoodPhoto2.setVisibility(View.GONE);
                            mIvGoodPhoto3.setVisibility(View.GONE);
                        } else if (jsonArray.length() == 2) {
                            ImageLoader.getInstance().displayImage(jsonArray.get(0).toString(), mIvGoodPhoto1);
                            ImageLoader.getInstance().displayImage(jsonArray.get(1).toString(), mIvGoodPhoto2);
                            mIvGoodPhoto3.setVisibility(View.GONE);
                        } else if (jsonArray.length() >= 3) {
                            ImageLoader.getInstance().displayImage(jsonArray.get(0).toString(), mIvGoodPhoto1);
                            ImageLoader.getInstance().displayImage(jsonArray.get(1).toString(), mIvGoodPhoto2);
                            ImageLoader.getInstance().displayImage(jsonArray.get(2).toString(), mIvGoodPhoto3);
                        }
                        // list holds every picture URL, not just the three thumbnails. So the
                        // big-image viewer opened from a thumbnail can page through all of them,
                        // starting at that thumbnail's index 0, 1 or 2.
                        final ArrayList<String> list = new ArrayList<>();
                        for(int i = 0;i < jsonArray.length(); i++){
                            list.add(jsonArray.get(i).toString());
                        }

                        mIvGoodPhoto1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonUtils.showBigImageView(MyBuyOrderInfoupActivity.this,list,0);
                            }
                        });

                        mIvGoodPhoto2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonUtils.showBigImageView(MyBuyOrderInfoupActivity.this,list,1);
                            }
                        });

                        mIvGoodPhoto3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonUtils.showBigImageView(MyBuyOrderInfoupActivity.this,list,2);
                            }
                        });


                        // tribe_id is the chat group id and product_name the chat title. Both are
                        // used by startGroupChat; groupId also goes into Const.GROUPNAME before
                        // payment starts.
                        groupId = result.getdata().getJSONObject("info").getString("tribe_id");
                        title = result.getdata().getJSONObject("info").getJSONObject("requirement").getString("product_name");
                        mTvProductName.setText(result.getdata().getJSONObject("info").getJSONObject("requirement").getString("product_name"));
                        mTvBuyLocation.setText(result.getdata().getJSONObject("info").getJSONObject("requirement").getString("region"));
                        // Every money row gets its text for every status, but most are hidden here
                        // and the status branches reveal the ones that apply. The commission row
                        // is shown by default and hidden only for the two statuses before any talk
                        // starts.
                        mTvRunMoney.setText("¥" + result.getdata().getJSONObject("info").getString("should_pay_commission"));
                        mLlayRunMoney.setVisibility(View.VISIBLE);
                        mTvAllPrice.setText("¥" + result.getdata().getJSONObject("info").getString("real_price"));
                        mLlayPreferential.setVisibility(View.GONE);
                        mTvGoodPostage.setText("¥" + result.getdata().getJSONObject("info").getString("postage"));
                        mLayPostage.setVisibility(View.GONE);
                        mTvAll.setText("¥" + result.getdata().getJSONObject("info").getString("total_price"));
                        mLayOrderPrice.setVisibility(View.GONE);
                        mTvGoodWiatPay.setText("¥" + result.getdata().getJSONObject("info").getString("real_should_pay_remain_money"));
                        mLlayWiatPay.setVisibility(View.GONE);
                        // discount_money is compared as text, so only the exact string 0.00 hides
                        // the coupon row. A value such as 0 or 0.0 would still show the row,
                        // reading -¥0 or -¥0.0.
                        if (result.getdata().getJSONObject("info").getString("discount_money").equals("0.00")) {
                            mTvGoodCard.setText("--");
                            mLayCard.setVisibility(View.GONE);
                        } else {
                            mTvGoodCard.setText("-¥" + result.getdata().getJSONObject("info").getString("discount_money"));
                            mLayCard.setVisibility(View.VISIBLE);
                        }
                        // getString returns the text null for a JSON null, which is how an absent
                        // estimate is detected here. The row is then hidden, with -- kept as its
                        // text.
                        if (result.getdata().getJSONObject("info").getString("estimate_total_price").equals("null")) {
                            mTvProbubly.setText("--");
                            mLlayProbubly.setVisibility(View.GONE);
                        } else {
                            mTvProbubly.setText("¥" + result.getdata().getJSONObject("info").getString("estimate_total_price"));
                            mLlayProbubly.setVisibility(View.VISIBLE);
                        }

                        // goneAll hides every status-specific button and row. Without it, buttons
                        // from a previous load would stay visible after a refresh that changed the
                        // status. Each branch below then turns on only its own buttons; a status
                        // not listed leaves all of them hidden.
                        goneAll();
                        // A re-created order covers the page with the resend picture, and no
                        // action buttons are shown.
                        if (result.getdata().getJSONObject("info").getString("status").equals("RE_CREATED")) {
                            mIvEmpty.setImageResource(R.mipmap.yao_resend_order);
                            mempty.setVisibility(View.VISIBLE);
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_REPORT_COMMISSION")) {
                            // 待上报佣金
                            mALlayWait.setVisibility(View.GONE);
                            // The detail block is forced open with its arrow hidden and the name
                            // row unclickable, because no progress header is shown to toggle from.
                            // Delete is always offered; the 12-hour check below adds either a
                            // waiting hint or a red resend button.
                            mALlayOpen.setVisibility(View.VISIBLE);
                            mLlayRunMoney.setVisibility(View.GONE);
                            mIvOpen.setImageResource(R.mipmap.icon_slide_upward);
                            isOpen = true;
                            mIvOpen.setVisibility(View.GONE);
                            mLlayName.setClickable(false);
                            mARlayNotaceTop.setVisibility(View.VISIBLE);
                            mTvDeleteOrder.setVisibility(View.VISIBLE);
                            mTvDeleteOrder.setBackgroundResource(R.drawable.price_back_glay);
                            mTvDeleteOrder.setTextColor(getResources().getColor(R.color.color33));
                            // create_time is in seconds. Adding 12*60*60 gives the deadline, and
                            // multiplying by 1000 makes it comparable with currentTimeMillis.
                            // Example: create_time 1,000,000 gives a deadline of 1,043,200,000 ms.
                            // Before that, the waiting text shows; at or after it, the resend
                            // button shows instead.
                            if (((result.getdata().getJSONObject("info").getLong("create_time") + 12 * 60 * 60) * 1000) - System.currentTimeMillis() > 0) {
                                mTvWaitPrice.setVisibility(View.VISIBLE);
                            } else {
                                // 超过12小时，可重新发布
                                mTvRsend2.setBackgroundResource(R.drawable.price_back_red);
                                mTvRsend2.setTextColor(getResources().getColor(R.color.colorwrite));
                                mTvRsend2.setVisibility(View.VISIBLE);
                            }

                        } else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_TALK")) {
                            // 等待沟通
                            mALlayWait.setVisibility(View.GONE);
                            // Same forced-open layout as the status above, plus a red button that
                            // opens the quote list in MatchingActivity. A grey resend button is
                            // added only once the clock is strictly past the 12-hour deadline; at
                            // exactly the deadline neither is added.
                            mALlayOpen.setVisibility(View.VISIBLE);
                            mLlayRunMoney.setVisibility(View.GONE);
                            mIvOpen.setImageResource(R.mipmap.icon_slide_upward);
                            isOpen = true;
                            mIvOpen.setVisibility(View.GONE);
                            mLlayName.setClickable(false);
                            mARlayNotaceTop.setVisibility(View.VISIBLE);
                            mTvDeleteOrder.setVisibility(View.VISIBLE);
                            mTvDeleteOrder.setBackgroundResource(R.drawable.price_back_glay);
                            mTvDeleteOrder.setTextColor(getResources().getColor(R.color.color33));
                            mTvLooKPrice.setVisibility(View.VISIBLE);
                            mTvLooKPrice.setBackgroundResource(R.drawable.price_back_red);
                            mTvLooKPrice.setTextColor(getResources().getColor(R.color.colorwrite));
                            if (((result.getdata().getJSONObject("info").getLong("create_time") + 12 * 60 * 60) * 1000) - System.currentTimeMillis() < 0) {
                                // 超过12小时，显示重新发布
                                mTvRsend2.setBackgroundResource(R.drawable.price_back_glay);
                                mTvRsend2.setTextColor(getResources().getColor(R.color.color33));
                                mTvRsend2.setVisibility(View.VISIBLE);
                            }
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("TALKING")) {
                            // Talk in progress: the progress header shows its first step, with
                            // cancel-talk and chat buttons, and the name row becomes a toggle
                            // again. This branch sets no text on mTvString, so it shows whatever
                            // text it already holds.
                            mALlayWait.setVisibility(View.VISIBLE);
                            mIvOpen.setVisibility(View.VISIBLE);
                            mLlayName.setClickable(true);
                            mIvState.setImageResource(R.mipmap.progressbar_one);
                            mIvStateIcon.setImageResource(R.mipmap.icon_chat);
                            mTvString.setVisibility(View.VISIBLE);
                            mARlayNotaceTop.setVisibility(View.VISIBLE);
                            mTvCancelIM.setVisibility(View.VISIBLE);
                            mTvCancelIM.setBackgroundResource(R.drawable.price_back_glay);
                            mTvCancelIM.setTextColor(getResources().getColor(R.color.color33));
                            mTvIMB.setVisibility(View.VISIBLE);
                            mTvIMB.setBackgroundResource(R.drawable.price_back_red);
                            mTvIMB.setTextColor(getResources().getColor(R.color.colorwrite));

                        } else if (result.getdata().getJSONObject("info").getString("status").equals("TALK_CANCELED")) {
                            // The talk was cancelled. Delete and resend are offered; resend goes
                            // through ReSend, the same request the 12-hour resend button uses.
                            mALlayWait.setVisibility(View.VISIBLE);
                            mIvOpen.setVisibility(View.VISIBLE);
                            mLlayName.setClickable(true);
                            mIvState.setImageResource(R.mipmap.progress_cancel);
                            mIvStateIcon.setImageResource(R.mipmap.icon_dialogue);
                            mTvString.setVisibility(View.VISIBLE);
                            mIvOpen.setVisibility(View.VISIBLE);
                            mTvString.setText("对话已取消，赶紧重新发单吧！");
                            mTvDeleteOrder.setVisibility(View.VISIBLE);
                            mTvDeleteOrder.setBackgroundResource(R.drawable.price_back_glay);
                            mTvDeleteOrder.setTextColor(getResources().getColor(R.color.color33));
                            mTvRsend.setVisibility(View.VISIBLE);
                            mTvRsend.setBackgroundResource(R.drawable.price_back_red);
                            mTvRsend.setTextColor(getResources().getColor(R.color.colorwrite));
                            //重新发布,删除

                        } else if (result.getdata().getJSONObject("info").getString("status").equals("CANCELED")) {
                            // Cancelled order: shows the cancel notice text and offers delete and
                            // resend, like a cancelled talk but with different pictures and
                            // message.
                            mALlayWait.setVisibility(View.VISIBLE);
                            mIvOpen.setVisibility(View.VISIBLE);
                            mLlayName.setClickable(true);
                            mIvState.setImageResource(R.mipmap.progress_cancleorder);
                            mIvStateIcon.setImageResource(R.mipmap.icon_ordercancelled);
                            mTvString.setVisibility(View.VISIBLE);
                            mTvString.setText("订单已取消，再去下一个订单吧！");
                            mARlayNotaceTop.setVisibility(View.VISIBLE);
                            mTvNotaceTop.setText(R.string.cancelorderbotice);
                            mTvDeleteOrder.setVisibility(View.VISIBLE);
                            mTvDeleteOrder.setBackgroundResource(R.drawable.price_back_glay);
                            mTvDeleteOrder.setTextColor(getResources().getColor(R.color.color33));
                            mTvRsend.setVisibility(View.VISIBLE);
                            mTvRsend.setBackgroundResource(R.drawable.price_back_red);
                            mTvRsend.setTextColor(getResources().getColor(R.color.colorwrite));
                            //重新发布 , 删除
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_PAY_COMMISSION")) {
                            // wiatPay takes the commission, so both direct payment and the
                            // confirmation popup use that amount. isCommissionModified later
                            // decides in onClick whether TvSureBuy first shows the popup.
                            // getBoolean throws if the key is absent, which ends in the
                            // parse-error toast.
                            isCommissionModified = result.getdata().getJSONObject("info").getBoolean("is_commission_modified");
                            wiatPay = result.getdata().getJSONObject("info").getString("should_pay_commission");
                            mALlayWait.setVisibility(View.VISIBLE);
                            mIvOpen.setVisibility(View.VISIBLE);
                            mLlayName.setClickable(true);
                            mIvState.setImageResource(R.mipmap.progressbar_one);
                            mIvStateIcon.setImageResource(R.mipmap.icon_commission);
                            mTvString.setVisibility(View.VISIBLE);
                            mTvString.setText("请付跑腿费吧！");
                            mARlayNotaceTop.setVisibility(View.VISIBLE);
                            mTvIMB.setVisibility(View.VISIBLE);
                            mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
                            mTvIMB.setTextColor(getResources().getColor(R.color.color33));
                            mTvCancelIM.setVisibility(View.VISIBLE);
                            mTvCancelIM.setBackgroundResource(R.drawable.price_back_glay);
                            mTvCancelIM.setTextColor(getResources().getColor(R.color.color33));
                            mTvSureBuy.setVisibility(View.VISIBLE);
                            mTvSureBuy.setBackgroundResource(R.drawable.price_back_red);
                            mTvSureBuy.setTextColor(getResources().getColor(R.color.colorwrite));
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_PURCHASE")) {
                            // 等待购买
                            mLayOrderPrice.setVisibility(View.GONE);
                            // The buyer is shopping: the progress header shows step two with a
                            // notice, plus cancel-order and chat buttons. The price rows are
                            // hidden again explicitly here.
                            mLayPostage.setVisibility(View.GONE);
                            mLlayWiatPay.setVisibility(View.GONE);
                            mALlayWait.setVisibility(View.VISIBLE);
                            mIvOpen.setVisibility(View.VISIBLE);
                            mLlayName.setClickable(true);
                            mIvState.setImageResource(R.mipmap.progressbar_two);
                            mIvStateIcon.setImageResource(R.mipmap.icon_shopping);
                            mTvString.setVisibility(View.VISIBLE);
                            mTvString.setText("买手正在购物中~");
                            mTvNotaceTop.setText(R.string.notice);
                            mARlayNotaceTop.setVisibility(View.VISIBLE);
                            mTvCancelOrder.setVisibility(View.VISIBLE);
                            mTvCancelOrder.setBackgroundResource(R.drawable.price_back_glay);
                            mTvCancelOrder.setTextColor(getResources().getColor(R.color.color33));
                            mTvIMB.setVisibility(View.VISIBLE);
                            mTvIMB.setBackgroundResource(R.drawable.price_back_red);
                            mTvIMB.setTextColor(getResources().getColor(R.color.colorwrite));
                            //取消订单
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_PAY_REMAIN_MONEY")) {
                            // The remaining money is due: all price rows, the coupon row and the
                            // payable total are shown. getCanUseCard runs asynchronously and only
                            // restyles the coupon chooser once its answer arrives.
                            mLlayPreferential.setVisibility(View.VISIBLE);
                            mLayPostage.setVisibility(View.VISIBLE);
                            mLayOrderPrice.setVisibility(View.VISIBLE);
                            mLlayWiatPay.setVisibility(View.VISIBLE);
                            wiatPay = result.getdata().getJSONObject("info").getString("should_pay_remain_money");
                            // 待支付
                            mALlayWait.setVisibility(View.VISIBLE);
                            mIvOpen.setVisibility(View.VISIBLE);
                            mLlayName.setClickable(true);
                            mIvState.setImageResource(R.mipmap.progressbar_three);
                            mIvStateIcon.setImageResource(R.mipmap.icon_obligation);
                            mLlayUseCard.setVisibility(View.VISIBLE);
                            getCanUseCard();
                            mARlayNotaceTop.setVisibility(View.VISIBLE);
                            mTvNotaceTop.setText(R.string.bohui);
                            mLlayGetGoodPrice.setVisibility(View.VISIBLE);
                            mTvGetPostage.setText("¥" + result.getdata().getJSONObject("info").getString("postage"));
                            mLlayGetPostage.setVisibility(View.VISIBLE);
                            mTvGetGoodPrice.setText("¥" + result.getdata().getJSONObject("info").getString("real_price"));
                            mLlayGetAllprice.setVisibility(View.VISIBLE);
                            // shoulPayRemainMoney keeps the undiscounted remainder so
                            // onActivityResult can recompute the total after a coupon is picked.
                            // discountmoney starts at 0 and keeps the last picked coupon across
                            // reloads. Example: 100.00 minus 20 gives 80.0; minus 120 gives -20.0,
                            // which becomes 0.0. This replaces the wiatPay value set a few lines
                            // above, and the raw double text goes through addTwoZero before
                            // display.
                            shoulPayRemainMoney = result.getdata().getJSONObject("info").getString("should_pay_remain_money");
                            Double f = Double.valueOf(shoulPayRemainMoney) - Double.valueOf(discountmoney);
                            if (f <= 0) {
                                f = 0.00;
                            }
                            wiatPay = String.valueOf(f);
                            mTvGetAllPrice.setText("¥" + CommonUtils.addTwoZero(wiatPay));
                            mTvIMB.setVisibility(View.VISIBLE);
                            mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
                            mTvIMB.setTextColor(getResources().getColor(R.color.color33));
                            mTvBohui.setVisibility(View.VISIBLE);
                            mTvBohui.setBackgroundResource(R.drawable.price_back_glay);
                            mTvBohui.setTextColor(getResources().getColor(R.color.color33));
                            mTvPay.setVisibility(View.VISIBLE);
                            mTvPay.setBackgroundResource(R.drawable.price_back_red);
                            mTvPay.setTextColor(getResources().getColor(R.color.colorwrite));
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_DELIVER")) {
                            // 等待发货
                            mLayPostage.setVisibility(View.VISIBLE);
                            // Waiting for shipment: step four of the progress header, with a
                            // remind-to-ship button that calls remindedSend and a chat button. No
                            // tracking data is read for this status.
                            mLayOrderPrice.setVisibility(View.VISIBLE);
                            mLlayWiatPay.setVisibility(View.VISIBLE);
                            mLlayPreferential.setVisibility(View.VISIBLE);
                            mALlayWait.setVisibility(View.VISIBLE);
                            mIvOpen.setVisibility(View.VISIBLE);
                            mLlayName.setClickable(true);
                            mIvState.setImageResource(R.mipmap.progressbar_fore);
                            mIvStateIcon.setImageResource(R.mipmap.icon_delivery);
                            mTvString.setVisibility(View.VISIBLE);
                            mTvString.setText("买手正在抓紧发货哦~\n去聊天催催TA吧");
                            mTvRemindedSend.setVisibility(View.VISIBLE);
                            mTvRemindedSend.setBackgroundResource(R.drawable.price_back_glay);
                            mTvRemindedSend.setTextColor(getResources().getColor(R.color.color33));
                            mTvIMB.setVisibility(View.VISIBLE);
                            mTvIMB.setBackgroundResource(R.drawable.price_back_red);
                            mTvIMB.setTextColor(getResources().getColor(R.color.colorwrite));
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_RECEIVE")) {
                            // 待收货
                            mLlayPreferential.setVisibility(View.VISIBLE);
                            // Waiting for receipt. The express-company and tracking-number rows
                            // get their text but stay hidden; the tracking summary is shown in
                            // mRlayCar instead. Confirm-receipt is the highlighted action.
                            mLayPostage.setVisibility(View.VISIBLE);
                            mLayOrderPrice.setVisibility(View.VISIBLE);
                            mLlayWiatPay.setVisibility(View.VISIBLE);
                            mALlayWait.setVisibility(View.VISIBLE);
                            mIvOpen.setVisibility(View.VISIBLE);
                            mLlayName.setClickable(true);
                            mIvState.setImageResource(R.mipmap.progressbar_five);
                            mIvStateIcon.setImageResource(R.mipmap.icon_recipient);
                            mTvString.setVisibility(View.VISIBLE);
                            mTvString.setText("包裹正在飞向您~");
                            mLlayGetExpress.setVisibility(View.GONE);
                            mTvGetExpress.setText(result.getdata().getJSONObject("info").getString("express_company"));
                            mLlayGetExpressNumber.setVisibility(View.GONE);
                            mTvGetExpressNumber.setText(result.getdata().getJSONObject("info").getString("tracking_number"));
                            mTvIMB.setVisibility(View.VISIBLE);
                            mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
                            mTvIMB.setTextColor(getResources().getColor(R.color.color33));
                            mTvSureGet.setVisibility(View.VISIBLE);
                            mTvSureGet.setBackgroundResource(R.drawable.price_back_red);
                            mTvSureGet.setTextColor(getResources().getColor(R.color.colorwrite));
                            // express_info is the value false when no tracking exists; otherwise
                            // it is an object, and its shipper_code and traces are read. traces is
                            // taken as text and parsed back into an array by setExpressInfo.
                            if (!result.getdata().getJSONObject("info").getString("express_info").equals("false")) {
                                trackingNumber = result.getdata().getJSONObject("info").getString("tracking_number");
                                shipperCode = result.getdata().getJSONObject("info").getJSONObject("express_info").getString("shipper_code");
                                setExpressInfo(result.getdata().getJSONObject("info").getJSONObject("express_info").getString("traces"));
                            } else {
                                setPressInfo();
                            }
                            // 确认收货 , IM
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("DONE")) {
                            // 交易完成
                            mLlayPreferential.setVisibility(View.VISIBLE);
                            // Completed order: tracking is shown as for waiting-for-receipt. When
                            // evaluation_score is JSON null, an evaluate button is offered;
                            // otherwise a view-evaluation button is offered and starCount is
                            // loaded from the score.
                            mLayPostage.setVisibility(View.VISIBLE);
                            mLayOrderPrice.setVisibility(View.VISIBLE);
                            mLlayWiatPay.setVisibility(View.VISIBLE);
                            mALlayWait.setVisibility(View.VISIBLE);
                            mIvOpen.setVisibility(View.VISIBLE);
                            mLlayName.setClickable(true);
                            mIvState.setImageResource(R.mipmap.progressbar_six);
                            mIvStateIcon.setImageResource(R.mipmap.icon_complete);
                            mTvString.setVisibility(View.VISIBLE);
                            mTvString.setText("交易完成啦！");
                            if (!result.getdata().getJSONObject("info").getString("express_info").equals("false")) {
                                trackingNumber = result.getdata().getJSONObject("info").getString("tracking_number");
                                shipperCode = result.getdata().getJSONObject("info").getJSONObject("express_info").getString("shipper_code");
                                setExpressInfo(result.getdata().getJSONObject("info").getJSONObject("express_info").getString("traces"));
                            } else {
                                setPressInfo();
                            }
                            if (result.getdata().getJSONObject("info").getString("evaluation_score").equals("null")) {
                                mTvIMB.setVisibility(View.VISIBLE);
                                mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
                                mTvIMB.setTextColor(getResources().getColor(R.color.color33));
                                mTvEvaluate.setVisibility(View.VISIBLE);
                                mTvEvaluate.setBackgroundResource(R.drawable.price_back_red);
                                mTvEvaluate.setTextColor(getResources().getColor(R.color.colorwrite));
                            } else {
                                mTvLookEvaluate.setVisibility(View.VISIBLE);
                                mTvLookEvaluate.setBackgroundResource(R.drawable.price_back_glay);
                                mTvLookEvaluate.setTextColor(getResources().getColor(R.color.color33));
                                mTvIMB.setVisibility(View.VISIBLE);
                                mTvIMB.setBackgroundResource(R.drawable.price_back_red);
                                mTvIMB.setTextColor(getResources().getColor(R.color.colorwrite));
                                // The score text is parsed into starCount; for example 4 or 4.0
                                // both give 4.0f. The read-only sheet later compares it with 5 to
                                // choose praise or complaint labels.
                                starCount = Float.valueOf(result.getdata().getJSONObject("info").getString("evaluation_score"));

                            }
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("APPLYING_FOR_CANCEL")) {
                            // 申请取消订单中
                            mALlayWait.setVisibility(View.VISIBLE);
                            // A cancel request is pending. The progress picture follows
                            // current_normal_order_status, and only WAIT_PURCHASE and
                            // WAIT_PAY_REMAIN_MONEY are mapped; the buttons depend on who started
                            // the request and on its state.
                            mIvOpen.setVisibility(View.VISIBLE);
                            mLlayName.setClickable(true);
                            mIvStateIcon.setImageResource(R.mipmap.icon_ordercancelle);
                            JSONObject object = result.getdata().getJSONObject("info").getJSONObject("cancel_request");
                            if (object.getString("current_normal_order_status").equals("WAIT_PURCHASE")) {
                                mIvState.setImageResource(R.mipmap.progressbar_two);
                            } else if (object.getString("current_normal_order_status").equals("WAIT_PAY_REMAIN_MONEY")) {
                                mIvState.setImageResource(R.mipmap.progressbar_three);
                                mLlayPreferential.setVisibility(View.VISIBLE);
                                mLayPostage.setVisibility(View.VISIBLE);
                                mLayOrderPrice.setVisibility(View.VISIBLE);
                                mLlayWiatPay.setVisibility(View.VISIBLE);
                            }
                            // The starter is compared with the logged-in user id. The starter,
                            // while waiting, can withdraw with TvNotCancelA; after a refusal, they
                            // can call customer service or give up the cancel with TvNotCancelB.
                            // The other party can agree or disagree, and after having refused only
                            // agree remains. Other request states add no buttons.
                            if (object.getString("starter_user_id").equals(SharedPreferencesKit.getJsonObject(MyBuyOrderInfoupActivity.this, "userinfor").getString("user_id"))) {
                                // 自己发起
                                if (object.getString("cancel_request_status").equals("WAIT_OTHER_CONFIRM")) {
                                    mTvString.setText("等待对方确认");
                                    mARlayNotaceTop.setVisibility(View.VISIBLE);
                                    mTvNotaceTop.setText(R.string.cancelorderbotice);
                                    mTvString.setVisibility(View.VISIBLE);
                                    mTvIMB.setVisibility(View.VISIBLE);
                                    mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
                                    mTvIMB.setTextColor(getResources().getColor(R.color.color33));
                                    mTvNotCancelA.setVisibility(View.VISIBLE);
                                    mTvNotCancelA.setBackgroundResource(R.drawable.price_back_red);
                                    mTvNotCancelA.setTextColor(getResources().getColor(R.color.colorwrite));
                                } else if (object.getString("cancel_request_status").equals("WAIT_STARTER_CONFIRM")) {
                                    mTvString.setText("对方不同意取消，再谈一谈吧");
                                    mARlayNotaceTop.setVisibility(View.VISIBLE);
                                    mTvNotaceTop.setText(R.string.cancelorderbotice);
                                    mTvString.setVisibility(View.VISIBLE);
                                    mTvIMB.setVisibility(View.VISIBLE);
                                    mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
                                    mTvIMB.setTextColor(getResources().getColor(R.color.color33));
                                    mTvIMService.setVisibility(View.VISIBLE);
                                    mTvIMService.setBackgroundResource(R.drawable.price_back_glay);
                                    mTvIMService.setTextColor(getResources().getColor(R.color.color33));
                                    mTvNotCancelB.setVisibility(View.VISIBLE);
                                    mTvNotCancelB.setBackgroundResource(R.drawable.price_back_red);
                                    mTvNotCancelB.setTextColor(getResources().getColor(R.color.colorwrite));
                                }
                            } else {
                                if (object.getString("cancel_request_status").equals("WAIT_OTHER_CONFIRM")) {
                                    mTvString.setText("对方申请取消订单");
                                    mARlayNotaceTop.setVisibility(View.VISIBLE);
                                    mTvNotaceTop.setText(R.string.cancelorderbotice);
                                    mTvString.setVisibility(View.VISIBLE);
                                    mTvIMB.setVisibility(View.VISIBLE);
                                    mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
                                    mTvIMB.setTextColor(getResources().getColor(R.color.color33));
                                    mTvNotAgree.setVisibility(View.VISIBLE);
                                    mTvNotAgree.setBackgroundResource(R.drawable.price_back_glay);
                                    mTvNotAgree.setTextColor(getResources().getColor(R.color.color33));
                                    mTvAgree.setVisibility(View.VISIBLE);
                                    mTvAgree.setBackgroundResource(R.drawable.price_back_red);
                                    mTvAgree.setTextColor(getResources().getColor(R.color.colorwrite));
                                } else if (object.getString("cancel_request_status").equals("WAIT_STARTER_CONFIRM")) {
                                    mTvString.setText("您不同意取消，请等待对方选择~");
                                    mARlayNotaceTop.setVisibility(View.VISIBLE);
                                    mTvNotaceTop.setText(R.string.cancelorderbotice);
                                    mTvString.setVisibility(View.VISIBLE);
                                    mTvIMB.setVisibility(View.VISIBLE);
                                    mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
                                    mTvIMB.setTextColor(getResources().getColor(R.color.color33));
                                    mTvAgree.setVisibility(View.VISIBLE);
                                    mTvAgree.setBackgroundResource(R.drawable.price_back_red);
                                    mTvAgree.setTextColor(getResources().getColor(R.color.colorwrite));
                                }
                            }
                        } else if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_CUSTOMER_SERVICE")) {
                            // 等待客服介入
                            mALlayWait.setVisibility(View.VISIBLE);
                            // Customer service was called in. Whoever started that request can
                            // withdraw it through notCancelC; the other party gets the agree
                            // button, which answers the cancel request through agreeOrDisagree.
                            mIvOpen.setVisibility(View.VISIBLE);
                            mLlayName.setClickable(true);
                            mIvState.setImageResource(R.mipmap.progressbar_two);
                            mIvStateIcon.setImageResource(R.mipmap.icon_customer_servicee);
                            mARlayNotaceTop.setVisibility(View.VISIBLE);
                            mTvNotaceTop.setText(R.string.cancelorderbotice);
                            mTvString.setText("等待客服介入中");
                            mTvString.setVisibility(View.VISIBLE);
                            if (result.getdata().getJSONObject("info").getJSONObject("customer_service").getString("starter_user_id").equals(SharedPreferencesKit.getJsonObject(MyBuyOrderInfoupActivity.this, "userinfor").getString("user_id"))) {
                                mTvIMB.setVisibility(View.VISIBLE);
                                mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
                                mTvIMB.setTextColor(getResources().getColor(R.color.color33));
                                mTvNotCancelC.setVisibility(View.VISIBLE);
                                mTvNotCancelC.setBackgroundResource(R.drawable.price_back_red);
                                mTvNotCancelC.setTextColor(getResources().getColor(R.color.colorwrite));
                            } else {
                                mTvIMB.setVisibility(View.VISIBLE);
                                mTvIMB.setBackgroundResource(R.drawable.price_back_glay);
                                mTvIMB.setTextColor(getResources().getColor(R.color.color33));
                                mTvAgree.setVisibility(View.VISIBLE);
                                mTvAgree.setBackgroundResource(R.drawable.price_back_red);
                                mTvAgree.setTextColor(getResources().getColor(R.color.colorwrite));
                            }


                        }
                        // Runs after the status branches because it reads the final visibility of
                        // the rows those branches changed.
                        changeViewLine();
                    } catch (JSONException e) {
                        // Reached on any absent or mistyped key. The views already updated keep
                        // their new values, the rest keep their old ones, and the progress bar is
                        // still hidden below.
                        e.printStackTrace();
                        ToastKit.showShort(MyBuyOrderInfoupActivity.this, "数据解析错误，请关闭页面重试");
                    }

                } else if (result.getCode() == 3) {
                    mIvEmpty.setImageResource(R.mipmap.yao_delete_order);
                    mempty.setVisibility(View.VISIBLE);
                } else {
                    ToastKit.showShort(MyBuyOrderInfoupActivity.this, result.getMsg());
                }
                handler.sendEmptyMessage(LoadFinish);
            }
        }, this);
    }

    /**
     * Hides the first divider when the commission, discount, postage and coupon rows are all gone,
     * and the second when the balance, estimate and order-price rows are all gone; otherwise each
     * is shown. This keeps a divider from appearing with no row under it.
     */
    private void changeViewLine() {
        if(mLlayRunMoney.getVisibility() == View.GONE && mLlayPreferential.getVisibility() == View.GONE  && mLayPostage.getVisibility() == View.GONE && mLayCard.getVisibility() == View.GONE  ){
            mViewLine1.setVisibility(View.GONE);
        }else {
            mViewLine1.setVisibility(View.VISIBLE);
        }
        if(mLlayWiatPay.getVisibility() == View.GONE && mLlayProbubly.getVisibility() == View.GONE  && mLayOrderPrice.getVisibility() == View.GONE){
            mViewLine2.setVisibility(View.GONE);
        }else {
            mViewLine2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One dispatcher for page buttons and popup views. A new AlertDialog.Builder is made on every
     * tap, but only the confirmation cases use it. Confirmed actions call request methods that
     * usually reload on success; the negative buttons only close the dialog.
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (v.getId()) {
            // TvSure belongs to the commission popup. After the user accepts the changed amount,
            // it closes the popup and starts payment with the same Const values and extras as the
            // direct TvSureBuy path, with wiatPay holding the commission.
            case R.id.TvSure:
                popupWindow.dismiss();
                Intent intent = new Intent(this, PayOtherActivity.class);
                Const.REQURE_ORDER_ID = reqOrderId;
                Const.REQURE_ORDER_YYPE = 0;
                Const.GROUPNAME = groupId;
                Const.PRODUCTNAME = mTvProductName.getText().toString();
                intent.putExtra("comOfferId", "comoff");
                intent.putExtra("reqOrderId", reqOrderId);
                intent.putExtra("money", wiatPay);
                Const.PAYFROM = 1;
                startActivity(intent);
                break;
            // All three coupon views open the coupon list for this order with from set to 2. The
            // picked coupon comes back through onActivityResult.
            case R.id.TvCard:
                Intent intent1 = new Intent(this, CardActivity.class);
                intent1.putExtra("from", 2);
                intent1.putExtra("reqOrderId", reqOrderId);
                startActivityForResult(intent1, REQUESTMANAGE);
                break;
            case R.id.RlayCar:
                // The logistics screen opens only after setExpressInfo parsed traces. After
                // setPressInfo the row is visible, but a tap does nothing.
                if(hasexpress){
                    Intent intent5 = new Intent(this,LogisticsDetailsActivity.class);
                    intent5.putExtra("trackingNumber",trackingNumber);
                    intent5.putExtra("shipperCode",shipperCode);
                    startActivity(intent5);
                }
                break;
            case R.id.IvChoseCard:
                Intent intent4 = new Intent(this, CardActivity.class);
                intent4.putExtra("from", 2);
                intent4.putExtra("reqOrderId", reqOrderId);
                startActivityForResult(intent4, REQUESTMANAGE);
                break;
            case R.id.TvChoseCard:
                Intent intent2 = new Intent(this, CardActivity.class);
                intent2.putExtra("from", 2);
                intent2.putExtra("reqOrderId", reqOrderId);
                startActivityForResult(intent2, REQUESTMANAGE);
                break;
            case R.id.TvCancelIM:
                // Cancelling the talk is confirmed first, then cancelIM reloads the page on
                // success.
                builder.setMessage("确认取消对话吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelIM();
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.TvCancelOrder:
                // needGetData makes onResume reload the order once when this page comes back to
                // the front after the cancel screen.
                Intent cancelOrderIntent = new Intent(this, CancelOrderActivity.class);
                cancelOrderIntent.putExtra("reqOrderId", reqOrderId);
                cancelOrderIntent.putExtra("type", "2");
                needGetData = true;
                startActivity(cancelOrderIntent);
                break;
            case R.id.TvRemindedSend:
                remindedSend();
                break;
            case R.id.TvLookEvaluate:
                showPopwindowEvaluate(false);
                break;
            case R.id.TvIMA:
                if (isDeleteIM) {
                    reconnection();
                    break;
                }
                Const.REQURE_ORDER_ID = reqOrderId;
                Const.REQURE_ORDER_YYPE = 0;
                RongIM.getInstance().startGroupChat(MyBuyOrderInfoupActivity.this, groupId, title);
                break;
            case R.id.TvIMB:
                // When either side deleted the chat, reconnection asks the server to restore it
                // and opens the chat only on success. Otherwise the group chat opens at once with
                // groupId and title from the last load. The Const values set first name this
                // order.
                if (isDeleteIM) {
                    reconnection();
                    break;
                }
                Const.REQURE_ORDER_ID = reqOrderId;
                Const.REQURE_ORDER_YYPE = 0;
                RongIM.getInstance().startGroupChat(MyBuyOrderInfoupActivity.this, groupId, title);
                break;
            case R.id.TvEvaluate:
                showPopwindowEvaluate(true);
                break;
            case R.id.TvIMService:
                // Asking for customer service is sent as notCancelB with false. TvNotCancelB sends
                // the same request with true.
                builder.setMessage("确认申请客服介入吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        notCancelB("false");
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.TvSureBuy:
                // 跑腿费有改动时先确认金额
                if (isCommissionModified) {
                    showPopwindowSureCommission();
                    return;
                }
                // Without a commission change, payment starts at once with wiatPay as the amount
                // and the same Const values the popup's TvSure path sets.
                Intent intent3 = new Intent(this, PayOtherActivity.class);
                Const.REQURE_ORDER_ID = reqOrderId;
                Const.REQURE_ORDER_YYPE = 0;
                Const.GROUPNAME = groupId;
                Const.PRODUCTNAME = mTvProductName.getText().toString();
                intent3.putExtra("comOfferId", "comoff");
                intent3.putExtra("reqOrderId", reqOrderId);
                intent3.putExtra("money", wiatPay);
                Const.PAYFROM = 1;
                startActivity(intent3);
                break;
            case R.id.TvNotAgree:
                // Refusing the other side's cancel request sends false through agreeOrDisagree;
                // TvAgree below sends true.
                builder.setMessage("确认不同意吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        agreeOrDisagree("false");
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.TvAgree:
                builder.setMessage("确认同意吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        agreeOrDisagree("true");
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.TvNotCancelA:
                // TvNotCancelA, B and C share one prompt but call different requests: withdrawing
                // an unanswered cancel request, keeping the order after a refusal, or withdrawing
                // a customer-service request.
                builder.setMessage("确认不取消吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        notCancelA();
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.TvNotCancelB:
                builder.setMessage("确认不取消吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        notCancelB("true");
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.TvNotCancelC:
                builder.setMessage("确认不取消吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        notCancelC();
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.TvDeleteOrder:
                // Deletion is confirmed first. deleteOrder leaves the page on success, so there is
                // nothing to reload afterwards.
                builder.setMessage("确认删除吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteOrder();
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.TvRsend2:
                // TvRsend2, from the 12-hour check, and TvRsend, on cancelled talks and orders,
                // both end in ReSend and differ only in prompt text.
                builder.setMessage("确认重新发布吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ReSend();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.TvRsend:
                builder.setMessage("确认重发吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ReSend();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.TvSureGet:
                // After confirmation, sureGet also opens the evaluation sheet once the server
                // accepts the receipt.
                builder.setMessage("确认收货吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sureGet();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.TvBohui:
                // Rejecting the remaining payment is confirmed first; Bohui reloads on success.
                builder.setMessage("确认驳回吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Bohui();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.TvPay:
                // 支付余款
                Intent payRemain = new Intent(this, PayOtherActivity.class);
                // money is the discounted remainder from wiatPay after addTwoZero. coupon_id is
                // added only when onActivityResult stored a picked coupon.
                payRemain.putExtra("reqOrderId", reqOrderId);
                Const.GROUPNAME = groupId;
                Const.PRODUCTNAME = mTvProductName.getText().toString();
                Const.REQURE_ORDER_ID = reqOrderId;
                Const.REQURE_ORDER_YYPE = 0;
                payRemain.putExtra("money", CommonUtils.addTwoZero(wiatPay));
                if(!TextUtils.isEmpty(couponId)){
                    payRemain.putExtra("coupon_id",couponId);
                }
                Const.PAYFROM = 1;
                startActivity(payRemain);
                break;
            case R.id.TvLooKPrice:
                // The quote screen receives the name, count and location as currently shown, so
                // count includes its leading x, as in x2.
                Intent intentMatching = new Intent(this, MatchingActivity.class);
                intentMatching.putExtra("reqOrderId", reqOrderId);
                intentMatching.putExtra("name", mTvProductName.getText().toString());
                intentMatching.putExtra("count", mTvCount.getText().toString());
                intentMatching.putExtra("location", mTvBuyLocation.getText().toString());
                startActivity(intentMatching);
                break;
            case R.id.TvCancel:
                // Closes the commission popup; its dismiss listener restores full window opacity.
                popupWindow.dismiss();
                break;
            case R.id.TvReason1:
                // Each reason label keeps its checked state as a Boolean tag, set to false when
                // the sheet opens for rating. A tap flips the tag and restyles the label, and
                // evaluate later sends the text of every label whose tag is true. In read-only
                // mode these listeners are never attached.
                if ((Boolean) mTvReason1.getTag()) {
                    mTvReason1.setTag(false);
                    mTvReason1.setBackgroundResource(R.drawable.back_evaluate_unchecked);
                    mTvReason1.setTextColor(getResources().getColor(R.color.colortexta));
                } else {
                    mTvReason1.setTag(true);
                    mTvReason1.setBackgroundResource(R.drawable.back_evaluate_checked);
                    mTvReason1.setTextColor(getResources().getColor(R.color.color_fc8643));
                }
                break;
            case R.id.TvReason2:
                if ((Boolean) mTvReason2.getTag()) {
                    mTvReason2.setTag(false);
                    mTvReason2.setBackgroundResource(R.drawable.back_evaluate_unchecked);
                    mTvReason2.setTextColor(getResources().getColor(R.color.colortexta));
                } else {
                    mTvReason2.setTag(true);
                    mTvReason2.setBackgroundResource(R.drawable.back_evaluate_checked);
                    mTvReason2.setTextColor(getResources().getColor(R.color.color_fc8643));
                }
                break;
            case R.id.TvReason3:
                if ((Boolean) mTvReason3.getTag()) {
                    mTvReason3.setTag(false);
                    mTvReason3.setBackgroundResource(R.drawable.back_evaluate_unchecked);
                    mTvReason3.setTextColor(getResources().getColor(R.color.colortexta));
                } else {
                    mTvReason3.setTag(true);
                    mTvReason3.setBackgroundResource(R.drawable.back_evaluate_checked);
                    mTvReason3.setTextColor(getResources().getColor(R.color.color_fc8643));
                }
                break;
            case R.id.TvReason4:
                if ((Boolean) mTvReason4.getTag()) {
                    mTvReason4.setTag(false);
                    mTvReason4.setBackgroundResource(R.drawable.back_evaluate_unchecked);
                    mTvReason4.setTextColor(getResources().getColor(R.color.colortexta));
                } else {
                    mTvReason4.setTag(true);
                    mTvReason4.setBackgroundResource(R.drawable.back_evaluate_checked);
                    mTvReason4.setTextColor(getResources().getColor(R.color.color_fc8643));
                }
                break;
            case R.id.TvpopSubmit:
                // Only reachable once onRatingChange has made the submit button clickable.
                evaluate();
                break;
            default:
                break;
        }
    }


    /**
     * Shows the changed commission in a full-screen popup. Its confirm and cancel views report to
     * onClick, where TvSure goes on to payment and TvCancel dismisses. ALlay also reports to
     * onClick, but no case matches its id, so a tap on it does nothing. Outside taps do not close
     * this popup.
     */
    private void showPopwindowSureCommission() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popview_sure_money, null);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(mTitleView.getRootView(), Gravity.CENTER, 0, 0);
        // The window is dimmed while the popup shows. The dismiss listener restores full opacity
        // however the popup is closed.
        backgroundAlpha(0.3f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        AutoLinearLayout ALlay = (AutoLinearLayout) contentView.findViewById(R.id.ALlay);
        TextView mTvPopChangeMoney = (TextView) contentView.findViewById(R.id.TvPopChangeMoney);
        TextView mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);
        TextView TvSure = (TextView) contentView.findViewById(R.id.TvSure);
        mTvPopChangeMoney.setText("¥" + wiatPay);
        ALlay.setOnClickListener(this);
        TvSure.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }

    private void remindedSend() {
        // Sends Req_Order.RemindDeliver for this order and only toasts the response message or the
        // failure text; the page is not reloaded.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.RemindDeliver");
        try {
            String userId = SharedPreferencesKit.getJsonObject(MyBuyOrderInfoupActivity.this, "userinfor").getString("user_id");
            param.addParam("userId", userId);
            param.addParam("reqOrderId", reqOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", param, new ApiCallback(MyBuyOrderInfoupActivity.this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
                ToastKit.showShort(MyBuyOrderInfoupActivity.this, msg);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                ToastKit.showShort(MyBuyOrderInfoupActivity.this, result.getMsg());
            }
        }, MyBuyOrderInfoupActivity.this);

    }

    private void evaluate() {
        // Builds the comments array from each checked reason label and the free text, if any. For
        // example, labels one and three checked plus typed text give three entries. The array goes
        // out as a JSON string with starCount as score. Failure is silent; success closes the
        // sheet and reloads so the completed order shows its view-evaluation button.
        JSONArray array = new JSONArray();
        if ((Boolean) mTvReason1.getTag()) {
            array.put(mTvReason1.getText().toString());
        }
        if ((Boolean) mTvReason2.getTag()) {
            array.put(mTvReason2.getText().toString());
        }
        if ((Boolean) mTvReason3.getTag()) {
            array.put(mTvReason3.getText().toString());
        }
        if ((Boolean) mTvReason4.getTag()) {
            array.put(mTvReason4.getText().toString());
        }

        if (!TextUtils.isEmpty(mEtpopReason.getText().toString())) {
            array.put(mEtpopReason.getText().toString());
        }
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.Evaluate");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(MyBuyOrderInfoupActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("reqOrderId", reqOrderId);
        // starCount is non-null here for a new rating because submit stays unclickable until
        // onRatingChange has stored a score.
        param.addParam("score", starCount.floatValue());
        param.addParam("comments", array.toString());
        Api.post("", param, new ApiCallback(MyBuyOrderInfoupActivity.this) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    popupWindow.dismiss();
                    getData();
                } else {
                    ToastKit.showShort(MyBuyOrderInfoupActivity.this, result.getMsg());
                }
            }
        }, MyBuyOrderInfoupActivity.this);
    }

    /**
     * Opens the evaluation sheet at the bottom. type true lets the user rate and submit; false
     * shows the saved evaluation read-only. It replaces popupWindow, which every close handler
     * dismisses through.
     */
    public void showPopwindowEvaluate(Boolean type) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popview_evaluate, null);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Outside-touchable, focusable and given a transparent background, so taps outside can
        // close the sheet and its EditText can take keyboard input.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        popupWindow.setBackgroundDrawable(dw);
        // The second setSoftInputMode call replaces the first, so the mode in effect is
        // ADJUST_RESIZE.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(mTitleView.getRootView(), Gravity.BOTTOM, 0, 0);
        backgroundAlpha(0.3f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        initPopwindowEvaluate(contentView, type);
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window: 0.3 while a popup shows and 1 after it
        // closes. The new value applies only once the changed attributes are set back on the
        // window.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * Binds the sheet's views into fields that onClick, evaluate, onRatingChange and setChoseInfo
     * use later. It also starts loading the buyer's profile into the header asynchronously. Both
     * the close icon and the view named view dismiss the sheet.
     */
    private void initPopwindowEvaluate(View contentView, final Boolean type) {
        ImageView mIvpopClose = (ImageView) contentView.findViewById(R.id.IvpopClose);
        mRbpopEvaluate = (RatingBar) contentView.findViewById(R.id.RbpopEvaluate);
        ImageView mIvpopIcon = (ImageView) contentView.findViewById(R.id.IvpopIcon);
        TextView TvpopName = (TextView) contentView.findViewById(R.id.TvpopName);
        ImageView mIvpopSex = (ImageView) contentView.findViewById(R.id.IvpopSex);
        ImageView mIvpopStar = (ImageView) contentView.findViewById(R.id.IvpopStar);
        TextView mTvpopStarNumber = (TextView) contentView.findViewById(R.id.TvpopStarNumber);
        TextView mTvpopOrderNumber = (TextView) contentView.findViewById(R.id.TvpopOrderNumber);
        getBuyerData(mIvpopIcon, TvpopName, mIvpopSex, mIvpopStar, mTvpopStarNumber, mTvpopOrderNumber);
        View view = contentView.findViewById(R.id.view);
        mTvpopReason = (TextView) contentView.findViewById(R.id.TvpopReason);
        mTvpopText1 = (TextView) contentView.findViewById(R.id.TvpopText1);
        mTvpopText2 = (TextView) contentView.findViewById(R.id.TvpopText2);
        mTvReason1 = (TextView) contentView.findViewById(R.id.TvReason1);
        mTvReason2 = (TextView) contentView.findViewById(R.id.TvReason2);
        mTvReason3 = (TextView) contentView.findViewById(R.id.TvReason3);
        mTvReason4 = (TextView) contentView.findViewById(R.id.TvReason4);
        mEtpopReason = (EditText) contentView.findViewById(R.id.EtpopReason);
        mTvpopSubmit = (TextView) contentView.findViewById(R.id.TvpopSubmit);
        mIvpopClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Rating mode: the tags start false, so the toggles and evaluate can cast them. Submit
        // gets its listener first and is then made unclickable, because setOnClickListener makes a
        // view clickable; onRatingChange enables it.
        if (type) {
            mTvReason1.setTag(false);
            mTvReason2.setTag(false);
            mTvReason3.setTag(false);
            mTvReason4.setTag(false);
            mTvpopSubmit.setOnClickListener(MyBuyOrderInfoupActivity.this);
            mTvpopSubmit.setClickable(false);
            mTvReason1.setOnClickListener(this);
            mTvReason2.setOnClickListener(this);
            mTvReason3.setOnClickListener(this);
            mTvReason4.setOnClickListener(this);
            mRbpopEvaluate.setOnRatingChangeListener(this);
        } else {
            // Read-only mode shows the saved score. Exactly 5 stars gets the praise labels and any
            // other score the complaint labels. Input and submit are hidden, and setChoseInfo
            // highlights the stored comments; with no toggle listeners, the labels cannot change.
            mRbpopEvaluate.setClickable(false);
            mRbpopEvaluate.setStar(starCount);
            if (starCount == 5) {
                mTvReason1.setText("商品正品");
                mTvReason2.setText("人很nice");
                mTvReason3.setText("价格便宜");
                mTvReason4.setText("购物迅速");

            } else {
                mTvReason1.setText("商品赝品");
                mTvReason2.setText("买手服务不好");
                mTvReason3.setText("价格较贵");
                mTvReason4.setText("购物很慢");
            }
            mTvpopText1.setVisibility(View.GONE);
            mTvpopText2.setVisibility(View.GONE);
            mTvReason1.setVisibility(View.VISIBLE);
            mTvReason2.setVisibility(View.VISIBLE);
            mTvReason3.setVisibility(View.VISIBLE);
            mTvReason4.setVisibility(View.VISIBLE);
            mEtpopReason.setVisibility(View.GONE);
            mTvpopSubmit.setVisibility(View.GONE);
            setChoseInfo();
        }
    }

    private void setChoseInfo() {
        // For each stored comment, searches the reason array. Indexes 0 to 3 and 4 to 7 both map
        // onto labels one to four, so a match at index 6 highlights the third label. A comment
        // matching nothing is shown as free text in mTvpopReason; the break after a match skips
        // the last-index check. With several unmatched comments the last one shown wins, and a
        // match at index 8 or higher highlights nothing.
        String[] list = getResources().getStringArray(R.array.reason);
        try {
            for (int i = 0; i < reasonArray.length(); i++) {
                for (int j = 0; j < list.length; j++) {
                    if (reasonArray.getJSONObject(i).getString("comment").equals(list[j])) {
                        switch (j) {
                            case 0:
                                mTvReason1.setBackgroundResource(R.drawable.back_evaluate_checked);
                                mTvReason1.setTextColor(getResources().getColor(R.color.color_fc8643));
                                break;
                            case 1:
                                mTvReason2.setBackgroundResource(R.drawable.back_evaluate_checked);
                                mTvReason2.setTextColor(getResources().getColor(R.color.color_fc8643));
                                break;
                            case 2:
                                mTvReason3.setBackgroundResource(R.drawable.back_evaluate_checked);
                                mTvReason3.setTextColor(getResources().getColor(R.color.color_fc8643));
                                break;
                            case 3:
                                mTvReason4.setBackgroundResource(R.drawable.back_evaluate_checked);
                                mTvReason4.setTextColor(getResources().getColor(R.color.color_fc8643));
                                break;
                            case 4:
                                mTvReason1.setBackgroundResource(R.drawable.back_evaluate_checked);
                                mTvReason1.setTextColor(getResources().getColor(R.color.color_fc8643));
                                break;
                            case 5:
                                mTvReason2.setBackgroundResource(R.drawable.back_evaluate_checked);
                                mTvReason2.setTextColor(getResources().getColor(R.color.color_fc8643));
                                break;
                            case 6:
                                mTvReason3.setBackgroundResource(R.drawable.back_evaluate_checked);
                                mTvReason3.setTextColor(getResources().getColor(R.color.color_fc8643));
                                break;
                            case 7:
                                mTvReason4.setBackgroundResource(R.drawable.back_evaluate_checked);
                                mTvReason4.setTextColor(getResources().getColor(R.color.color_fc8643));
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (j == list.length - 1) {
                        mTvpopReason.setVisibility(View.VISIBLE);
                        mTvpopReason.setText(reasonArray.getJSONObject(i).getString("comment"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getBuyerData(final ImageView mIvpopIcon, final TextView tvpopName, final ImageView mIvpopSex, final ImageView mIvpopStar, final TextView mTvpopStarNumber, final TextView mTvpopOrderNumber) {
        // Loads the buyer's profile by buyerId into the header views passed in. A score text of
        // exactly 0.0 picks the grey star. Gender FEMALE picks the girl icon, and any other value
        // the boy icon. Failure and non-zero codes only toast.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Buyer.GetBaseInfo");
        param.addParam("userId", buyerId);
        Api.post("", param, new ApiCallback(MyBuyOrderInfoupActivity.this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
                ToastKit.showShort(MyBuyOrderInfoupActivity.this, msg);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        tvpopName.setText(result.getdata().getJSONObject("info").getString("alias"));
                        if (result.getdata().getJSONObject("info").getString("score").equals("0.0")) {
                            mIvpopStar.setImageResource(R.mipmap.yao_icon_evaluate_small_gray);
                        } else {
                            mIvpopStar.setImageResource(R.mipmap.yao_icon_evaluate_small);
                        }
                        CommonUtils.showICon(result.getdata().getJSONObject("info").getString("avatar_url"), mIvpopIcon);
                        mTvpopStarNumber.setText(result.getdata().getJSONObject("info").getString("score"));
                        mTvpopOrderNumber.setText(result.getdata().getJSONObject("info").getString("completed_order_quantity") + "单");
                        if (result.getdata().getJSONObject("info").getString("gender").equals("FEMALE")) {
                            mIvpopSex.setImageResource(R.mipmap.girl);
                        } else {
                            mIvpopSex.setImageResource(R.mipmap.boy);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    ToastKit.showShort(MyBuyOrderInfoupActivity.this, result.getMsg());
                }

            }
        }, MyBuyOrderInfoupActivity.this);
    }

    private void reconnection() {
        // Restores a deleted chat and opens it only when the server returns code 0, with the same
        // Const values as a direct chat tap. isDeleteIM is not cleared here; it changes only on
        // the next load.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.ReConnectIM");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(MyBuyOrderInfoupActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("reqOrderId", reqOrderId);
        Api.post("", param, new ApiCallback(MyBuyOrderInfoupActivity.this) {
            @Override
            public void handleFailure(Exception e, String msg) {
                ToastKit.showShort(MyBuyOrderInfoupActivity.this, msg);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    Const.REQURE_ORDER_ID = reqOrderId;
                    Const.REQURE_ORDER_YYPE = 0;
                    RongIM.getInstance().startGroupChat(MyBuyOrderInfoupActivity.this, groupId, title);
                } else {
                    ToastKit.showShort(MyBuyOrderInfoupActivity.this, result.getMsg());
                }
            }
        }, MyBuyOrderInfoupActivity.this);
    }

    private void notCancelC() {
        // Withdraws the customer-service request this user started. Like the other cancel-flow
        // requests, failure is silent, code 0 reloads and broadcasts freshenOrderMyBuy, and other
        // codes toast the server message.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.StarterCancelCustomerService");
        try {
            String userId = SharedPreferencesKit.getJsonObject(MyBuyOrderInfoupActivity.this, "userinfor").getString("user_id");
            param.addParam("userId", userId);
            param.addParam("reqOrderId", reqOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", param, new ApiCallback(MyBuyOrderInfoupActivity.this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    getData();
                    // getData returns before its response arrives, so this broadcast goes out
                    // while the reload is still in flight.
                    Intent freshenOrderMyBuy = new Intent("freshenOrderMyBuy");
                    sendBroadcast(freshenOrderMyBuy);
                } else {
                    ToastKit.showShort(MyBuyOrderInfoupActivity.this, result.getMsg());
                }
            }
        }, MyBuyOrderInfoupActivity.this);
    }

    private void agreeOrDisagree(String isAgree) {
        // Sends the other party's answer to a cancel request as the text true or false. TvAgree
        // passes true, TvNotAgree false.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.theOtherAnswerCancelRequest");
        try {
            String userId = SharedPreferencesKit.getJsonObject(MyBuyOrderInfoupActivity.this, "userinfor").getString("user_id");
            param.addParam("userId", userId);
            param.addParam("reqOrderId", reqOrderId);
            param.addParam("isAgree", isAgree);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", param, new ApiCallback(MyBuyOrderInfoupActivity.this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    getData();
                    Intent freshenOrderMyBuy = new Intent("freshenOrderMyBuy");
                    sendBroadcast(freshenOrderMyBuy);
                } else {
                    ToastKit.showShort(MyBuyOrderInfoupActivity.this, result.getMsg());
                }
            }
        }, MyBuyOrderInfoupActivity.this);
    }

    private void notCancelA() {
        // Withdraws a cancel request this user started while the other side has not yet answered
        // it.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.StarterCancelCancelRequest");
        try {
            String userId = SharedPreferencesKit.getJsonObject(MyBuyOrderInfoupActivity.this, "userinfor").getString("user_id");
            param.addParam("userId", userId);
            param.addParam("reqOrderId", reqOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", param, new ApiCallback(MyBuyOrderInfoupActivity.this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    getData();
                    Intent freshenOrderMyBuy = new Intent("freshenOrderMyBuy");
                    sendBroadcast(freshenOrderMyBuy);
                } else {
                    ToastKit.showShort(MyBuyOrderInfoupActivity.this, result.getMsg());
                }
            }
        }, MyBuyOrderInfoupActivity.this);
    }

    private void notCancelB(String isCancel) {
        // Used by the starter after a refusal: TvNotCancelB passes true, and the customer-service
        // button passes false to the same service.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.starterConfirmCancelRequest");
        try {
            String userId = SharedPreferencesKit.getJsonObject(MyBuyOrderInfoupActivity.this, "userinfor").getString("user_id");
            param.addParam("userId", userId);
            param.addParam("reqOrderId", reqOrderId);
            param.addParam("isCancel", isCancel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", param, new ApiCallback(MyBuyOrderInfoupActivity.this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    getData();
                    Intent freshenOrderMyBuy = new Intent("freshenOrderMyBuy");
                    sendBroadcast(freshenOrderMyBuy);
                } else {
                    ToastKit.showShort(MyBuyOrderInfoupActivity.this, result.getMsg());
                }
            }
        }, MyBuyOrderInfoupActivity.this);
    }

    private void sureGet() {
        // Confirms receipt. On success it reloads, broadcasts and opens the evaluation sheet in
        // rating mode right away; the sheet appears before the refreshed status arrives.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.ConfirmReceipt");
        try {
            String userId = SharedPreferencesKit.getJsonObject(MyBuyOrderInfoupActivity.this, "userinfor").getString("user_id");
            param.addParam("userId", userId);
            param.addParam("reqOrderId", reqOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", param, new ApiCallback(MyBuyOrderInfoupActivity.this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    getData();
                    Intent freshenOrderMyBuy = new Intent("freshenOrderMyBuy");
                    sendBroadcast(freshenOrderMyBuy);
                    showPopwindowEvaluate(true);
                } else {
                    ToastKit.showShort(MyBuyOrderInfoupActivity.this, result.getMsg());
                }
            }
        }, MyBuyOrderInfoupActivity.this);
    }

    /**
     * 驳回余款
     */
    private void Bohui() {
        // Rejects the requested remaining payment; it is offered beside the pay button while the
        // remainder is due. Success reloads and broadcasts.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.RejectRemainMoney");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(MyBuyOrderInfoupActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("reqOrderId", reqOrderId);
        Api.post("", param, new ApiCallback(MyBuyOrderInfoupActivity.this) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    getData();
                    Intent freshenOrderMyBuy = new Intent("freshenOrderMyBuy");
                    sendBroadcast(freshenOrderMyBuy);
                } else {
                    ToastKit.showShort(MyBuyOrderInfoupActivity.this, result.getMsg());
                }
            }
        }, MyBuyOrderInfoupActivity.this);
    }

    /**
     * 重新发布订单
     */
    private void ReSend() {
        // Re-creates the order. Success broadcasts to the order list, toasts the message and
        // leaves this page: it starts MainActivity when the starting Intent carried fromIm true,
        // otherwise it finishes. Failure texts are toasted.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.ReCreate");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(MyBuyOrderInfoupActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("reqOrderId", reqOrderId);
        Api.post("", param, new ApiCallback(MyBuyOrderInfoupActivity.this) {
            @Override
            public void handleFailure(Exception e, String msg) {
                ToastKit.showShort(MyBuyOrderInfoupActivity.this, msg);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    Intent freshenOrderMyBuy = new Intent("freshenOrderMyBuy");
                    sendBroadcast(freshenOrderMyBuy);
                    ToastKit.showShort(MyBuyOrderInfoupActivity.this, result.getMsg());
                    if(getIntent().getBooleanExtra("fromIm",false)){
                        Intent intent = new Intent(MyBuyOrderInfoupActivity.this,MainActivity.class);
                        startActivity(intent);
                    }else {
                        finish();
                    }
                } else {
                    ToastKit.showShort(MyBuyOrderInfoupActivity.this, result.getMsg());
                }
            }
        }, MyBuyOrderInfoupActivity.this);
    }

    private void deleteOrder() {
        // Deletes the order. On success it drops the order's cached chat entry, broadcasts list
        // and message refreshes, and leaves the page the same way ReSend does. Failure is silent.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.Delete");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(MyBuyOrderInfoupActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("reqOrderId", reqOrderId);
        Api.post("", param, new ApiCallback(MyBuyOrderInfoupActivity.this) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    removeIM();
                    Intent freshenOrderMyBuy = new Intent("freshenOrderMyBuy");
                    sendBroadcast(freshenOrderMyBuy);
                    Intent freshenOrderMyBuy2 = new Intent("messagereget");
                    sendBroadcast(freshenOrderMyBuy2);
                    if(getIntent().getBooleanExtra("fromIm",false)){
                        Intent intent = new Intent(MyBuyOrderInfoupActivity.this,MainActivity.class);
                        startActivity(intent);
                    }else {
                        finish();
                    }

                } else {
                    ToastKit.showShort(MyBuyOrderInfoupActivity.this, result.getMsg());
                }
            }
        }, MyBuyOrderInfoupActivity.this);
    }

    private void removeIM() {
        // Finds the first entry of the static message array whose requirement_order_id equals this
        // order. It stores what removeJSONArray returns for that index, broadcasts imFreshen and
        // stops, so indexes after the removal are never read. With no match, nothing changes and
        // nothing is broadcast.
        for (int i = 0; i < MainActivity.myBuyMessageJSONArray.length(); i++) {
            try {
                if (MainActivity.myBuyMessageJSONArray.getJSONObject(i).getString("requirement_order_id").equals(reqOrderId)) {
                    MainActivity.myBuyMessageJSONArray = CommonUtils.removeJSONArray(MainActivity.myBuyMessageJSONArray, i);
                    Intent intent = new Intent("imFreshen");
                    sendBroadcast(intent);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only after setExpressInfo parsed traces; the logistics tap on mRlayCar checks it.
     */
    private boolean hasexpress = false;
    /**
     * shipper_code from express_info, passed to the logistics screen together with trackingNumber.
     */
    private String shipperCode;

    private void setExpressInfo(String traces) {
        // Shows the last element of traces as the newest position and time. An empty array makes
        // the index -1, so getJSONObject throws; malformed text throws too. Either way, the
        // setPressInfo fallback is shown and hasexpress stays false.
        try {
            JSONArray json = new JSONArray(traces);
            mTvLocation.setText(json.getJSONObject(json.length() - 1).getString("AcceptStation"));
            mTvTime.setText(json.getJSONObject(json.length() - 1).getString("AcceptTime"));
            mRlayCar.setVisibility(View.VISIBLE);
            hasexpress = true;
        } catch (JSONException e) {
            e.printStackTrace();
            setPressInfo();
        }
    }

    private void setPressInfo() {
        // Builds the no-tracking text from whichever of expressCompany and trackingNumber is
        // non-empty. With both, the text ends in (company,number); with one, only that value is
        // shown in brackets; with neither, only the message. The row is shown, but hasexpress
        // false keeps taps inert.
        if(TextUtils.isEmpty(expressCompany) && !TextUtils.isEmpty(trackingNumber)){
            mTvLocation.setText("暂未查询到快递信息\n("+ trackingNumber + ")");
        }else if(!TextUtils.isEmpty(expressCompany) && TextUtils.isEmpty(trackingNumber)){
            mTvLocation.setText("暂未查询到快递信息\n("+ expressCompany + ")");
        }else if(TextUtils.isEmpty(expressCompany) && TextUtils.isEmpty(trackingNumber)){
            mTvLocation.setText("暂未查询到快递信息");
        }else {
            mTvLocation.setText("暂未查询到快递信息\n("+ expressCompany + "," + trackingNumber + ")");
        }
        mRlayCar.setVisibility(View.VISIBLE);
        hasexpress = false;
    }


    private String expressCompany;
    /**
     * Amount handed to payment. It holds the commission while the commission is due, and otherwise
     * the discounted remainder, which onActivityResult recomputes after a coupon is picked.
     */
    private String wiatPay;
    private String trackingNumber;
    private InputMethodManager imm;
    /**
     * The popup shown most recently. Both popups assign it, so every dismiss call acts on the
     * latest one.
     */
    private PopupWindow popupWindow;
    Boolean isOpen = false;
    String groupId = null;
    String title = null;
    String requirement_id = null;
    /**
     * Starts true, so before the first load completes a chat tap goes through reconnection.
     */
    private Boolean isDeleteIM = true;
    Boolean needGetData = false;

    private void cancelIM() {
        // Cancels the talk; code 0 reloads and broadcasts, and other codes toast the server
        // message.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.CancelTalk");
        try {
            String userId = SharedPreferencesKit.getJsonObject(MyBuyOrderInfoupActivity.this, "userinfor").getString("user_id");
            param.addParam("userId", userId);
            param.addParam("reqOrderId", reqOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", param, new ApiCallback(MyBuyOrderInfoupActivity.this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    getData();
                    Intent freshenOrderMyBuy = new Intent("freshenOrderMyBuy");
                    sendBroadcast(freshenOrderMyBuy);
                } else {
                    ToastKit.showShort(MyBuyOrderInfoupActivity.this, result.getMsg());
                }
            }
        }, MyBuyOrderInfoupActivity.this);
    }

    private void getCanUseCard() {
        // Asks over GET whether any coupon applies to this order, with usageScenario REQUIREMENT.
        // Code 0 makes the chooser clickable with new text and styling; other codes only change
        // its background, and failure leaves it as the layout set it.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Coupon.HasAvailable");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(MyBuyOrderInfoupActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("reqOrderId", reqOrderId);
        param.addParam("usageScenario", "REQUIREMENT");
        Api.get("", param, new ApiCallback(MyBuyOrderInfoupActivity.this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    mTvChoseCard.setClickable(true);
                    mTvChoseCard.setText("选择优惠券");
                    mTvChoseCard.setTextColor(getResources().getColor(R.color.colorsend));
                    mTvChoseCard.setBackgroundResource(R.mipmap.yao_bg_line);
                } else {
                    mTvChoseCard.setBackgroundResource(R.mipmap.yao_haveno);
                }
            }
        }, MyBuyOrderInfoupActivity.this);

    }

    private void goneAll() {
        // Sets every status-specific button and row to GONE before a branch runs. The price rows
        // are not in this list; getData sets their visibility itself before calling this.
        mTvWaitPrice.setVisibility(View.GONE);
        mTvRsend2.setVisibility(View.GONE);
        mLlayGetGoodPrice.setVisibility(View.GONE);
        mLlayGetPostage.setVisibility(View.GONE);
        mLlayGetAllprice.setVisibility(View.GONE);
        mLlayGetExpress.setVisibility(View.GONE);
        mLlayGetExpressNumber.setVisibility(View.GONE);
        mLlayUseCard.setVisibility(View.GONE);
        mTvString.setVisibility(View.GONE);
        mARlayNotaceTop.setVisibility(View.GONE);
        mTvIMB.setVisibility(View.GONE);
        mTvIMService.setVisibility(View.GONE);
        mTvCancelIM.setVisibility(View.GONE);
        mTvSureBuy.setVisibility(View.GONE);
        mTvCancelOrder.setVisibility(View.GONE);
        mTvNotAgree.setVisibility(View.GONE);
        mTvAgree.setVisibility(View.GONE);
        mTvNotCancelA.setVisibility(View.GONE);
        mTvNotCancelB.setVisibility(View.GONE);
        mTvNotCancelC.setVisibility(View.GONE);
        mTvDeleteOrder.setVisibility(View.GONE);
        mTvRsend.setVisibility(View.GONE);
        mTvSureGet.setVisibility(View.GONE);
        mTvBohui.setVisibility(View.GONE);
        mTvPay.setVisibility(View.GONE);
        mTvLooKPrice.setVisibility(View.GONE);
        mTvLookEvaluate.setVisibility(View.GONE);
        mTvEvaluate.setVisibility(View.GONE);
        mTvRemindedSend.setVisibility(View.GONE);
    }


    /**
     * Undiscounted remainder, loaded only while the remainder is due. That is the only status that
     * shows the coupon chooser whose result onActivityResult subtracts from it.
     */
    private String shoulPayRemainMoney;

    /**
     * Handles only result code 2 with data, whatever the request code. The coupon text replaces
     * the chooser and the total is recomputed; for example, 50.00 with a 10 coupon gives 40.0, and
     * with a 60 coupon gives 0.0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2) {
            if (data != null) {
                discountmoney = data.getStringExtra("discount_money");
                couponId = data.getStringExtra("coupon_id");
                mTvCard.setText("-¥" + CommonUtils.addTwoZero(discountmoney));
                mTvCard.setVisibility(View.VISIBLE);
                mIvChoseCard.setVisibility(View.VISIBLE);
                mTvChoseCard.setVisibility(View.GONE);
                Double f = Double.valueOf(shoulPayRemainMoney) - Double.valueOf(discountmoney);
                if (f <= 0) {
                    f = 0.00;
                }
                wiatPay = String.valueOf(f);
                mTvGetAllPrice.setText("¥" + CommonUtils.addTwoZero(wiatPay));
            }
        }
    }

    /**
     * Starts at 0, so the remainder can be computed before any coupon is picked, and keeps the
     * picked coupon's amount across reloads.
     */
    private String discountmoney = "0";
    /**
     * Set only by onActivityResult; TvPay adds it to the payment Intent when it is non-empty.
     */
    private String couponId;
    /**
     * Set from is_commission_modified while the commission is due; when true, TvSureBuy shows the
     * confirmation popup before payment.
     */
    private Boolean isCommissionModified = false;

    /**
     * Receives freshenOrderDetail broadcasts. It is registered in onCreate and unregistered in
     * onDestroy.
     */
    public class FreshenBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads only when the broadcast names this order, so updates for other orders are
            // ignored.
            if (intent.getAction().equals("freshenOrderDetail")) {
                if (intent.getStringExtra("requirement_order_id").equals(reqOrderId)) {
                    getData();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate, so no reload can be triggered after the
        // activity is destroyed.
        unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }

    /**
     * Called by the RatingBar in rating mode. It stores the score, enables submit and shows the
     * reason section. Any score below 5 gets complaint labels, and exactly 5 gets praise labels
     * and the praise heading. Mood text is set only for whole values 1 to 5, so a fractional score
     * such as 3.5 keeps the previous text.
     */
    @Override
    public void onRatingChange(float ratingCount) {
        starCount = ratingCount;
        mTvpopSubmit.setClickable(true);
        mTvpopSubmit.setBackgroundResource(R.drawable.price_back_red);
        mTvpopText2.setVisibility(View.VISIBLE);
        mTvReason1.setVisibility(View.VISIBLE);
        mTvReason2.setVisibility(View.VISIBLE);
        mTvReason3.setVisibility(View.VISIBLE);
        mTvReason4.setVisibility(View.VISIBLE);
        mEtpopReason.setVisibility(View.VISIBLE);
        mTvpopText2.setText("指出不足");
        mTvReason1.setText("商品赝品");
        mTvReason2.setText("买手服务不好");
        mTvReason3.setText("价格较贵");
        mTvReason4.setText("购物很慢");
        if (ratingCount == 1) {
            mTvpopText1.setText("非常不满意，购物体验很差");
        } else if (ratingCount == 2) {
            mTvpopText1.setText("非常不满意，购物体验不好");
        } else if (ratingCount == 3) {
            mTvpopText1.setText("一般，还要改善");
        } else if (ratingCount == 4) {
            mTvpopText1.setText("比较满意，仍然需要改善");
        } else if (ratingCount == 5) {
            mTvpopText1.setText("非常满意，购物体验非常好");
            mTvpopText2.setText("夸夸买手吧");
            mTvReason1.setText("商品正品");
            mTvReason2.setText("人很nice");
            mTvReason3.setText("价格便宜");
            mTvReason4.setText("购物迅速");
        }

    }
}
