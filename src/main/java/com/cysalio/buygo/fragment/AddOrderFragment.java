/*
 * Screen where the user starts a purchase request. It shows an animated buyer count fetched from
 * the Buyer.GetConfig service and lets the user pick a buying location in ChoseAreaActivity. Once
 * the user is logged in and has entered a valid goods name and location, it hands both to
 * FillInDemandForGoods. A Handler loop moves two images through fade states every five seconds. A
 * receiver registered in onCreate clears the form on "addOrder" and reloads the buyer count on
 * "gotosend", and onDestroy stops the loop and unregisters the receiver.
 */
package com.cysalio.buygo.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.ChoseAreaActivity;
import com.cysalio.buygo.activity.FillInDemandForGoods;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.activity.WebActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.RiseNumberTextView;

import org.json.JSONException;

public class AddOrderFragment extends Fragment implements View.OnClickListener {


    /**
     * Request code passed to ChoseAreaActivity; onActivityResult checks only the result code 2,
     * not this value.
     */
    private int REQUESTMANAGE = 123;
    private EditText mEtGoodsName;
    private TextView mTvStartBuy;
    private LinearLayout mLlayAbout;
    private LinearLayout mLayLocation;
    private TextView mTvLocation;
    private RiseNumberTextView mRTvBuyerNumber;
    private ImageView mImageView1;
    private ImageView mImageView2;
    private ImageView mImageView3;
    private Animation animShow1;
    private Animation animGone1;
    private Animation animShow2;
    private Animation animGone2;
    /**
     * Step of the image cycle: 1 fades out image 1, 2 fades out image 2, and 0 fades both back in.
     * Starting at 1 makes the first tick, five seconds after init, hide image 1.
     */
    private int postion = 1;
    Handler handler = new Handler();
    private FreshenBroadcast mFreshenBroadcast;
    private Runnable runnable;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("addOrder");
        // The same receiver is registered once for each action with its own filter, and onReceive
        // tells the two apart by action.
        getContext().registerReceiver(mFreshenBroadcast, filter);

        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("gotosend");
        getContext().registerReceiver(mFreshenBroadcast, filter1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addorder, container, false);
        mLlayAbout = (LinearLayout) view.findViewById(R.id.LlayAbout);
        mImageView1 = (ImageView) view.findViewById(R.id.ImageView1);
        mImageView2 = (ImageView) view.findViewById(R.id.ImageView2);
        mImageView3 = (ImageView) view.findViewById(R.id.ImageView3);
        mEtGoodsName = (EditText) view.findViewById(R.id.EtGoodsName);
        mTvLocation = (TextView) view.findViewById(R.id.TvLocation);
        mTvStartBuy = (TextView) view.findViewById(R.id.TvStartBuy);
        mRTvBuyerNumber = (RiseNumberTextView) view.findViewById(R.id.RTvBuyerNumber);
        // Length of the count-up animation in milliseconds, used when getBuyerNumber starts it.
        mRTvBuyerNumber.setDuration(1500);
        mLayLocation = (LinearLayout) view.findViewById(R.id.LayLocation);
        init();
        getBuyerNumber();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void init() {
        animGone1 = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_gone);
        // setFillAfter keeps each image at the animation's end state, so a faded image stays
        // hidden until its show animation runs.
        animGone1.setFillAfter(true);
        animShow1 = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_show);
        animShow1.setFillAfter(true);
        animGone2 = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_gone);
        animGone2.setFillAfter(true);
        animShow2 = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_show);
        animShow2.setFillAfter(true);
        mLayLocation.setOnClickListener(this);
        mLlayAbout.setOnClickListener(this);
        mTvStartBuy.setOnClickListener(this);


        // Removes a loop left from an earlier call so that two loops do not run at once.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        runnable = new Runnable() {
            @Override
            public void run() {
                // Each tick advances one step and reposts itself: 1 to 2 hides image 1, 2 to 0
                // hides image 2, and 0 to 1 shows both, so a full cycle takes 15 seconds.
                if (postion == 0) {
                    mImageView1.startAnimation(animShow1);
                    mImageView2.startAnimation(animShow2);
                    postion = 1;
                } else if (postion == 1) {
                    mImageView1.startAnimation(animGone1);
                    postion = 2;
                } else if (postion == 2) {
                    mImageView2.startAnimation(animGone2);
                    postion = 0;
                }
                handler.postDelayed(this, 5000);
            }
        };
        handler.postDelayed(runnable, 5000);
    }

    private void getBuyerNumber() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Buyer.GetConfig");
        // Failures are ignored, which leaves the number as it was last shown.
        Api.post("", param, new ApiCallback(getContext(), true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // Reads data.info.amount and animates the number view up to it. A missing
                        // field logs the JSON error and leaves the view unchanged.
                        mRTvBuyerNumber.withNumber(result.getdata().getJSONObject("info").getInt("amount")).start();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else
                    ToastKit.showShort(getContext(), result.getMsg());


            }
        }, getContext());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.LayLocation:
                Intent intent = new Intent(getActivity(), ChoseAreaActivity.class);
                startActivityForResult(intent, REQUESTMANAGE);

                break;
            case R.id.LlayAbout:
                Intent intent1 = new Intent(getActivity(), WebActivity.class);
                intent1.putExtra("url", "file:///android_asset/about_buygo/about_buygo.html");
                intent1.putExtra("title", "关于八哥");
                startActivity(intent1);

                break;
            case R.id.TvStartBuy:
                String user_id = "";
                try {
                    // Reads user_id from the stored userinfor JSON. If the field is absent, the
                    // JSONException keeps the empty default, and the user is sent to the login
                    // screen.
                    user_id = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(user_id)) {
                    Intent intent2 = new Intent(getContext(), LoginUpActivity.class);
                    startActivity(intent2);
                } else {
                    // The checks run in order and stop at the first failure: an empty name, then a
                    // name containing '@', then no location chosen.
                    if (TextUtils.isEmpty(mEtGoodsName.getText().toString()))
                        ToastKit.showShort(getContext(), "还未填写商品名称");
					else if(mEtGoodsName.getText().toString().contains("@"))
						ToastKit.showShort(getContext(), "商品名称不能包含特殊字符");
					else if (TextUtils.isEmpty(location))
                        ToastKit.showShort(getContext(), "还未选择购买地");
                    else {
                        Intent intent2 = new Intent(getContext(), FillInDemandForGoods.class);
                        intent2.putExtra("goodsName", mEtGoodsName.getText().toString());
                        intent2.putExtra("location", location);
                        startActivity(intent2);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * The chosen buying location. It is null until ChoseAreaActivity returns one and is set to
     * empty by the addOrder broadcast; the TextUtils.isEmpty check treats both as not chosen.
     */
    String location;

    //返回
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 2 carries a selection, read from the country extra; any other result
        // keeps the current location.
        if (resultCode == 2) {
            location = data
                    .getStringExtra("country");
            mTvLocation.setText(location);


        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the loop here keeps the handler from running animations on the views of a
        // destroyed fragment.
        handler.removeCallbacks(runnable);
        getContext().unregisterReceiver(mFreshenBroadcast);
    }

    public class FreshenBroadcast extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            // addOrder clears both the text field and the stored location, so the next submission
            // must pick a location again.
            if (intent.getAction().equals("addOrder")) {
                mEtGoodsName.setText("");
                mTvLocation.setText("");
                location = "";
            } else if (intent.getAction().equals("gotosend"))
                getBuyerNumber();
        }
    }

}
