/*
 * Shows one purchase-request order: it fetches the order's details, fills a photo pager and text
 * fields, and lets the viewer follow the poster, open the poster's profile, quote on the order,
 * report it, or share it through a bottom popup. The detail request runs on every onResume, and
 * its success handler is where the follow, avatar and quote click listeners get attached, so those
 * views do nothing until a load succeeds. Fields such as postUserId, productName, buyCount, needId
 * and sharePhotoUrl are filled by that load and later read by the click handlers and the share
 * popup. The follow and unfollow calls flip a shared isAttention flag that decides which of the
 * two runs on the next tap.
 */
package com.cysalio.buygo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.AdvertImagePagerNoClickAdapter;
import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.beans.ShareBean;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.utils.UmengShareUtils;
import com.cysalio.buygo.view.AutoScrollViewPager;
import com.cysalio.buygo.view.CircleImageView;
import com.cysalio.buygo.view.CirclePageIndicatorB;
import com.cysalio.buygo.view.TitleView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one request order, keyed by the "requirement_order_id" intent extra; it also
 * handles clicks from the share popup's views through onClick.
 */
public class NeedDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request order id from the intent; sent with the detail request, forwarded to the quote
     * screen and put into the share link.
     */
    private String id;
    private AutoScrollViewPager mAutoScrollViewPager;
    private CircleImageView mIvIcon;
    private TextView mTvUserName, mTvAttention, mTvNeedName, mTvLocationName, mTvCount, mTvCompetitionOrders;
    /**
     * Photo URLs shown by the pager; init sets it to an empty array, and successful detail loads
     * replace it, so it is never null after init.
     */
    private JSONArray mJSONArrayPhoto;
    /**
     * Holds the "requirement" object after getOrderDetalis, or the whole "info" object after
     * getNeedDetalis; isOnlyMeOrder reads it.
     */
    private JSONObject mJSONObject;
    private String iconurl;
    private AdvertImagePagerNoClickAdapter mAdvertImagePagerAdapter;
    private TitleView mTitle;
    private PopupWindow popupWindow;
    private RelativeLayout mRlay;
    /**
     * Poster's user id; this fixed default stays until a detail load replaces it, and it is the id
     * sent to follow and unfollow and to the profile screen.
     */
    private String postUserId = "2";
    private CirclePageIndicatorB mIndicator;
    /**
     * Requirement id from the loaded order; the report screen receives it.
     */
    private String needId;
    /**
     * Whether the viewer already follows the poster; decides whether a tap on the follow button
     * calls attention() or cancelAttention().
     */
    private Boolean isAttention = false;
    private String buyCount;
    private String productName;
    private AutoRelativeLayout mparent;
    private String sharePhotoUrl = Const.LOGOURL; //分享的是第一张图，默认是logo图

    /**
     * The layout is set before calling the superclass, so any view lookup made from inside
     * super.onCreate already finds the inflated views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_need_details);
        super.onCreate(savedInstanceState);
    }

    //得到网络数据
    private void getOrderDetalis() {
        // Builds the order-detail request; the "service" parameter names the server action.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.GetDetailById");
        // An empty id stays empty if the stored user info lacks "user_id", because the exception
        // is caught and printed.
        String userId="";
        try {
            userId = SharedPreferencesKit.getJsonObject(NeedDetailsActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no logged-in user a fixed fallback id is sent instead, so the detail request still
        // goes out for guests.
        if(TextUtils.isEmpty(userId)){
            userId="2";
        }
        param.addParam("userId", userId);
        param.addParam("reqOrderId", id);
        // The result arrives in handleSuccess; any missing key throws JSONException and skips
        // every step after it, so listeners set later in the handler stay unattached.
        Api.post("", param, new ApiCallback(NeedDetailsActivity.this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {

                        // "info" holds the poster fields and the quantity; its "requirement" child
                        // holds the product fields and pictures.
                        iconurl = result.getdata().getJSONObject("info").getString("post_user_avatar");
                        postUserId = result.getdata().getJSONObject("info").getString("post_user_id");
                        // A picture count of zero hides the whole photo area, and the pager keeps
                        // its earlier data.
                        if (result.getdata().getJSONObject("info").getJSONObject("requirement").getInt("picture_amount") == 0) {
                            mRlay.setVisibility(View.GONE);
                        } else {
                            mRlay.setVisibility(View.VISIBLE);
                            // The pager adapter gets the new array; mJSONArrayPhoto is replaced
                            // too, so the quote screen later receives these same URLs.
                            mJSONArrayPhoto = result.getdata().getJSONObject("info").getJSONObject("requirement").getJSONArray("picture_url_list");
                            mAdvertImagePagerAdapter.setData(mJSONArrayPhoto);
                            if (mJSONArrayPhoto.length() > 0) {
                                // The first photo becomes the share image; with no photos
                                // sharePhotoUrl keeps its previous value, the logo on a first
                                // load.
                                sharePhotoUrl = mJSONArrayPhoto.getString(0);
                                mIndicator.setCurrentItem(0);
                            } else {
                                mIndicator.setVisibility(View.GONE);
                            }
                        }
                        CommonUtils.showICon(iconurl, mIvIcon);
                        mTvUserName.setText(result.getdata().getJSONObject("info").getString("post_user_alias"));
                        // An absent "is_follow" key counts as not following, which is the case for
                        // the guest fallback id.
                        if(result.getdata().getJSONObject("info").has("is_follow")){
                            isAttention=result.getdata().getJSONObject("info").getBoolean("is_follow");
                        }else{
                            isAttention=false;
                        }
                        // Grey "followed" styling or the highlighted "+follow" styling;
                        // attention() and cancelAttention() apply the same pair on success.
                        if(isAttention){
                            mTvAttention.setText("已关注");
                            mTvAttention.setTextColor(getResources().getColor(R.color.colortexta));
                            mTvAttention.setBackgroundResource(R.drawable.back_e8);
                        } else {
                            mTvAttention.setText("+关注");
                            mTvAttention.setTextColor(getResources().getColor(R.color.colorsend));
                            mTvAttention.setBackgroundResource(R.drawable.price_back);
                        }
                        // Reads isAttention at tap time, so after a successful follow the next tap
                        // unfollows without reloading the page.
                        mTvAttention.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(isAttention){
                                   cancelAttention();
                               }else{
                                    attention();
                                }
                            }
                        });
                        mIvIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the poster's profile with the id from this load.
                                Intent intent=new Intent(NeedDetailsActivity.this,PersonHomeActivity.class);
                                intent.putExtra("id",postUserId);
                                startActivity(intent);
                            }
                        });

                        mJSONObject = result.getdata().getJSONObject("info").getJSONObject("requirement");
                        needId = mJSONObject.getString("requirement_id");
                        mTvNeedName.setText(mJSONObject.getString("product_name"));
                        // productName set here is the value that enables the share channels in
                        // onClick.
                        productName = mJSONObject.getString("product_name");
                        // buyCount and the count text both come from the order's "quantity", not
                        // from the requirement object.
                        buyCount = result.getdata().getJSONObject("info").getString("quantity");
                        mTvLocationName.setText(mJSONObject.getString("region"));
                        mTvCount.setText(result.getdata().getJSONObject("info").getString("quantity"));

                        // Quote button: guests go to login; logged-in users pass two checks before
                        // the quote screen opens.
                        mTvCompetitionOrders.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Read from stored user info, which is separate from the fallback
                                // id used for the detail request.
                                if (!CommonUtils.isLogin(NeedDetailsActivity.this)) {
                                    Intent intent = new Intent(NeedDetailsActivity.this, LoginUpActivity.class);
                                    startActivity(intent);
                                } else {
                                    try {
                                        //(已认证大V方可使用)
                                        if (SharedPreferencesKit.getJsonObject(NeedDetailsActivity.this, "userinfor").getString("auth_type") != null && !SharedPreferencesKit.getJsonObject(NeedDetailsActivity.this, "userinfor").getString("auth_type").equals("BIG_V")) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(NeedDetailsActivity.this);
                                            builder.setMessage(R.string.nocheck);
                                            builder.setTitle("提示");
                                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                            });
                                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder.create().show();
                                            return;
                                        }else if(SharedPreferencesKit.getJsonObject(NeedDetailsActivity.this, "userinfor").getString("user_id").equals(postUserId)){
                                            ToastKit.showShort(NeedDetailsActivity.this,"不能抢自己的订单哦");
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Intent intent = new Intent(NeedDetailsActivity.this, SendPriceActivity.class);
                                    intent.putExtra("requirement_order_id", id);
                                    intent.putExtra("iconurl", iconurl);
                                    // Copies the JSON photo array into a string list for the
                                    // intent; for an order with no pictures this is the empty
                                    // array from init or the list from an earlier load.
                                    ArrayList<String> images = new ArrayList<>();
                                    for (int i = 0; i < mJSONArrayPhoto.length(); i++) {
                                        try {
                                            images.add(mJSONArrayPhoto.get(i).toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    intent.putStringArrayListExtra("images", images);
                                    intent.putExtra("product_name", productName);
                                    intent.putExtra("buyCount", buyCount);
                                    intent.putExtra("buyLocation", mTvLocationName.getText().toString());
                                    // Forwards the "postion" extra this activity was started with,
                                    // or -1 when it was absent.
                                    intent.putExtra("postion", getIntent().getIntExtra("postion", -1));
                                    startActivity(intent);
                                }
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(NeedDetailsActivity.this, result.getMsg());
                }
            }

            // Network failures show nothing here; the screen keeps whatever was loaded before.
            @Override
            public void handleFailure(Exception e, String msg) {

            }
        }, this);
    }
    //关注
    private void attention() {
        // Follows the poster; without a stored user id it opens login and sends no request.
        ApiParam param = ApiParam.create();
        param.addParam("service", "User.Follow");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(NeedDetailsActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(userId)) {
            Intent intent = new Intent(NeedDetailsActivity.this, LoginUpActivity.class);
            startActivity(intent);
            return;
        }
        param.addParam("userId", userId);
        param.addParam("idolUserId", postUserId);
        // Unlike the detail request, this callback is built without the second flag.
        Api.post("", param, new ApiCallback(NeedDetailsActivity.this) {
            @Override
            public void handleSuccess(ApiResult result) {
                    // Only a zero code changes the button and the flag; any other code shows the
                    // server message and leaves both as they were.
                    if(result.getCode()==0){
                        mTvAttention.setText("已关注");
                        mTvAttention.setTextColor(getResources().getColor(R.color.colortexta));
                        mTvAttention.setBackgroundResource(R.drawable.back_e8);
                        isAttention = true;
                        // Two broadcasts tell other screens to refresh their following and fan
                        // lists.
                        Intent intent=new Intent("freshenattention");
                        sendBroadcast(intent);
                        Intent fansIntent = new Intent("freshenfans");
                        sendBroadcast(fansIntent);
                    }else{
                        ToastKit.showShort(NeedDetailsActivity.this,result.getMsg());
                    }
            }

            @Override
            public void handleFailure(Exception e, String msg) {

            }
        }, this);
    }
    //取消关注
    private void cancelAttention() {
        // Mirror of attention(): same user id check and the same parameters, but it calls the
        // unfollow service.
        ApiParam param = ApiParam.create();
        param.addParam("service", "User.UnFollow");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(NeedDetailsActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(userId)) {
            Intent intent = new Intent(NeedDetailsActivity.this, LoginUpActivity.class);
            startActivity(intent);
            return;
        }
        param.addParam("userId", userId);
        param.addParam("idolUserId", postUserId);
        Api.post("", param, new ApiCallback(NeedDetailsActivity.this) {
            @Override
            public void handleSuccess(ApiResult result) {
                // On success the button returns to "+follow" styling and isAttention becomes
                // false, so the next tap follows again.
                if(result.getCode()==0){
                    mTvAttention.setText("+关注");
                    mTvAttention.setTextColor(getResources().getColor(R.color.colorsend));
                    mTvAttention.setBackgroundResource(R.drawable.price_back);
                    isAttention = false;
                    Intent intent=new Intent("freshenattention");
                    sendBroadcast(intent);
                    Intent fansIntent = new Intent("freshenfans");
                    sendBroadcast(fansIntent);
                }else{
                    ToastKit.showShort(NeedDetailsActivity.this,result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {

            }
        }, this);
    }
    /**
     * Runs the view setup: reads the order id, wires the title's more button to the share popup
     * and builds the photo pager; no network call happens here, as onResume makes it.
     */
    @Override
    protected void init() {
        id = getIntent().getStringExtra("requirement_order_id");
        mTitle = (TitleView) findViewById(R.id.myTitle);
        mTitle.setTitle("需求详情");
        mTitle.setTitleRightImage(R.mipmap.yao_icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopwindow();
            }
        });
        mparent = (AutoRelativeLayout) findViewById(R.id.parent);
        // The adapter is built on this same array; getOrderDetalis later swaps in new data through
        // setData.
        mJSONArrayPhoto = new JSONArray();

        mAutoScrollViewPager = (AutoScrollViewPager) findViewById(R.id.AutoScrollViewPager);
        mIndicator = (CirclePageIndicatorB) findViewById(R.id.indicator);
        mRlay = (RelativeLayout) findViewById(R.id.Rlay);
        mIvIcon = (CircleImageView) findViewById(R.id.IvIcon);
        mTvUserName = (TextView) findViewById(R.id.TvUserName);
        mTvAttention = (TextView) findViewById(R.id.TvAttention);
        mAdvertImagePagerAdapter = new AdvertImagePagerNoClickAdapter(this, mJSONArrayPhoto, true);
        // The adapter does not loop endlessly, but with setCycle(true) the pager still
        // auto-scrolls every 2000 ms.
        mAdvertImagePagerAdapter.setInfiniteLoop(false);
        mAutoScrollViewPager.setAdapter(mAdvertImagePagerAdapter);
        mIndicator.setViewPager(mAutoScrollViewPager);
        mIndicator.setCurrentItem(0);
        mAutoScrollViewPager.setCycle(true);
        mAutoScrollViewPager.setInterval(2000L);
        mAutoScrollViewPager.setCurrentItem(0);
        mTvNeedName = (TextView) findViewById(R.id.TvNeedName);
        mTvLocationName = (TextView) findViewById(R.id.TvLocationName);
        mTvCount = (TextView) findViewById(R.id.TvCount);
        mTvCompetitionOrders = (TextView) findViewById(R.id.TvCompetitionOrders);
    }

    //显示分享界面
    public void showPopwindow() {
        // Inflates a new share popup on every call and stores it in popupWindow, so onResume and
        // the cancel handlers always reach the latest one.
        View contentView = LayoutInflater.from(
                NeedDetailsActivity.this).inflate(
                R.layout.popview_share, null);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        // Anchored to the bottom of the root layout and as wide as the screen; outside touches
        // close it.
        popupWindow.showAtLocation(mparent, Gravity.BOTTOM, 0, 0);
        // Dims the activity window to 0.3 while the popup shows; the dismiss listener restores
        // full opacity, so every way of closing it undims.
        backgroundAlpha(0.3f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        initPopwindow(contentView);
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the whole window's alpha, so the dimming covers the entire activity, not one
        // view.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * 初始化分享弹窗的点击事件
     */
    private void initPopwindow(View contentView) {
        // The top layout is looked up but given no listener; only the views below send clicks to
        // onClick.
        AutoLinearLayout layout = (AutoLinearLayout) contentView.findViewById(R.id.ALlayTop);
        AutoLinearLayout mALlayWechatFriend = (AutoLinearLayout) contentView.findViewById(R.id.ALlayWechatFriend);
        AutoLinearLayout mALlayQQFriend = (AutoLinearLayout) contentView.findViewById(R.id.ALlayQQFriend);
        AutoLinearLayout mALlayQQSpace = (AutoLinearLayout) contentView.findViewById(R.id.ALlayQQSpace);
        AutoLinearLayout mALlayWechatCircle = (AutoLinearLayout) contentView.findViewById(R.id.ALlayWechatCircle);
        TextView mTvReport = (TextView) contentView.findViewById(R.id.TvReport);
        TextView mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);
        View view = contentView.findViewById(R.id.View);

        // Every popup view reports to this activity's onClick, which tells them apart by view id.
        mALlayWechatFriend.setOnClickListener(this);
        mALlayQQFriend.setOnClickListener(this);
        mALlayQQSpace.setOnClickListener(this);
        mALlayWechatCircle.setOnClickListener(this);

        view.setOnClickListener(this);
        mTvReport.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // Closes a share popup left open when the user went to another screen, such as a share
        // target or the report screen.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        super.onResume();
        // Reloads details on each resume, so follow state and counts update after returning from
        // the quote or profile screens.
        getOrderDetalis();
        try {
            // Logged-in users whose stored auth_type is not "BIG_V" get the same notice as the
            // quote button on every resume; confirming closes the activity.
            if(CommonUtils.isLogin(NeedDetailsActivity.this)&&SharedPreferencesKit.getJsonObject(NeedDetailsActivity.this, "userinfor").getString("auth_type") != null && !SharedPreferencesKit.getJsonObject(NeedDetailsActivity.this, "userinfor").getString("auth_type").equals("BIG_V")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NeedDetailsActivity.this);
                builder.setMessage(R.string.nocheck);
                builder.setTitle("提示");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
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
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //得到网络数据
    private void getNeedDetalis() {
        // Alternative detail load by requirement id using a GET request; it fills the same pager
        // and text fields from a flatter "info" object.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Requirement.GetDetailById");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(NeedDetailsActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No fallback id here; an empty user id is sent as is.
        param.addParam("userId", userId);
        param.addParam("reqId", id);
        Api.get("", param, new ApiCallback(NeedDetailsActivity.this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        mJSONArrayPhoto = result.getdata().getJSONObject("info").getJSONArray("picture_url_list");
                        mAdvertImagePagerAdapter.setData(mJSONArrayPhoto);
                        // Unlike getOrderDetalis, the indicator is hidden when there is one photo
                        // as well as none.
                        if (mJSONArrayPhoto.length() > 1) {
                            mIndicator.setCurrentItem(0);
                        } else {
                            mIndicator.setVisibility(View.GONE);
                        }
                        mJSONObject = result.getdata().getJSONObject("info");
                        mTvNeedName.setText(mJSONObject.getString("product_name"));
                        mTvLocationName.setText(mJSONObject.getString("region"));
                        // The count shown is the requirement's count still waiting to be grabbed,
                        // not an order quantity.
                        mTvCount.setText(mJSONObject.getString("wait_grab_product_count"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(NeedDetailsActivity.this, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {

            }
        }, this);
    }

    /**
     * finish之前 把sendprice的常量清零
     */
    @Override
    public void finish() {
        // The shared SENDPRICE constant returns to 0 on every close of this screen, including the
        // close from either auth_type dialog.
        Const.SENDPRICE = 0;
        super.finish();
    }

    /**
     * 判断某个接口功能的调用权限
     */
    private void isOnlyMeOrder() {
        // Asks the server whether the current user may act on this requirement; only a zero code
        // opens the quote screen.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.isAllowGetWaitReportComList");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(NeedDetailsActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("reqId", id);
        Api.get("", param, new ApiCallback(NeedDetailsActivity.this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    // Re-enables the quote button before opening the quote screen.
                    mTvCompetitionOrders.setClickable(true);
                    Intent intent = new Intent(NeedDetailsActivity.this, SendPriceActivity.class);
                    try {
                        // Needs mJSONObject from an earlier detail load, because the requirement
                        // id and product name come from it.
                        intent.putExtra("requirement_id", mJSONObject.getString("requirement_id"));
                        intent.putExtra("product_name", mJSONObject.getString("product_name"));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastKit.showShort(NeedDetailsActivity.this, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {

            }
        }, this);
    }

    @Override
    public void onClick(View v) {
        // A share bean is built on every popup click, even for report and cancel, from fields the
        // detail load filled.
        ShareBean mShareBean = new ShareBean();
        mShareBean.setTitle(productName);
        // Content reads as region, a separator, a buy-count label and the count, e.g. a region
        // text and "3" give that region then the label and 3.
        mShareBean.setContent(mTvLocationName.getText().toString()+"·购买数量"+mTvCount.getText().toString());
        // Uses the first loaded photo, or the logo when no photo has been loaded.
        mShareBean.setUmImage(new UMImage(NeedDetailsActivity.this,sharePhotoUrl));
        mShareBean.setUrl("http://m.market.example/share/order_share.html?orderId="+id);
        switch (v.getId()) {
            case R.id.ALlayWechatFriend:
                // Each share channel runs only after productName is set, so taps before a
                // successful load do nothing.
                if(!TextUtils.isEmpty(productName)){
                    UmengShareUtils.share(NeedDetailsActivity.this, SHARE_MEDIA.WEIXIN, mShareBean);
                }
                break;
            case R.id.ALlayQQFriend:
                if(!TextUtils.isEmpty(productName)){
                    UmengShareUtils.share(NeedDetailsActivity.this, SHARE_MEDIA.QQ, mShareBean);
                }
                break;
            case R.id.ALlayQQSpace:
                if(!TextUtils.isEmpty(productName)){
                    UmengShareUtils.share(NeedDetailsActivity.this, SHARE_MEDIA.QZONE, mShareBean);
                }
                break;
            case R.id.ALlayWechatCircle:
                if(!TextUtils.isEmpty(productName)){
                    UmengShareUtils.share(NeedDetailsActivity.this, SHARE_MEDIA.WEIXIN_CIRCLE, mShareBean);
                }
                break;
            case R.id.TvReport:
                // Reports the requirement (needId), not the order id, tagged with the
                // "REQUIREMENT" type.
                Intent intent = new Intent(NeedDetailsActivity.this, ReportActivity.class);
                intent.putExtra("id", needId);
                intent.putExtra("type", "REQUIREMENT");
                startActivity(intent);
                break;
            case R.id.TvCancel:
                // Both the cancel text and the backdrop view close the popup, and the dismiss
                // listener then restores window opacity.
                popupWindow.dismiss();
                break;
            case R.id.View:
                popupWindow.dismiss();
                break;
            default:
                break;
        }
    }
}
