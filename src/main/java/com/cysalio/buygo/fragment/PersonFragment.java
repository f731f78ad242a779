/*
 * Shows the signed-in user's profile page: it inflates the layout, hooks most rows to the
 * fragment's own onClick, and fills the avatar, name, motto and four counters from a
 * "User.GetBaseInfo" request. That request runs on every onResume, and again whenever the inner
 * receiver hears a "freshenInfo" or "freshenlogin" broadcast. The user id used in requests and in
 * the extras passed to started activities is read fresh each time from the "userinfor" JSON kept
 * through SharedPreferencesKit. The receiver registered in onCreateView is unregistered in
 * onDestroy, so those two callbacks stay paired. The buy-hand row first asks the server
 * "Buyer.IsAllowApply" and opens AuthenticationActivity only when the result code is zero.
 */
package com.cysalio.buygo.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.AttentionAndFansListActivity;
import com.cysalio.buygo.activity.AuthenticationActivity;
import com.cysalio.buygo.activity.CardActivity;
import com.cysalio.buygo.activity.CollectActivity;
import com.cysalio.buygo.activity.InvitationActivity;
import com.cysalio.buygo.activity.MyBuyActivity;
import com.cysalio.buygo.activity.MyTaskActivity;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.activity.SettingActivity;
import com.cysalio.buygo.activity.WalletActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.XCRoundRectImageView;

import org.json.JSONException;

/**
 * 个人fragment
 */
@SuppressLint("ValidFragment")
public class PersonFragment extends Fragment implements View.OnClickListener {

    private ImageView mIvPersonSet;

    private ImageView mIvHomeMy;

    private RelativeLayout myTitle;

    private long time = 0;

    private XCRoundRectImageView mIvPersonIcon;

    private TextView mTvPersonName;

    private TextView mTvSign;

    private RelativeLayout mRlayPersonal;

    /**
     * Shows the moments_count value from the profile response; mTvG, mTvF and mTvCollect likewise
     * show idol_count, follower_count and favorites_count.
     */
    private TextView mTvD;

    private TextView mTvG;

    private TextView mTvF;

    private TextView mTvCollect;

    private LinearLayout mLlayMyBuy;

    private LinearLayout mLlayAllOrder;

    private LinearLayout mLlayWaitOrder;

    private LinearLayout mLlayIngOrder;

    private LinearLayout mLlayReceipt;

    private LinearLayout mLlayWallet;

    private LinearLayout mLlayCard;

    /**
     * Declared as a RelativeLayout, unlike its LinearLayout neighbours, to match the cast in
     * onCreateView; a mismatched cast throws ClassCastException at inflation time.
     */
    private RelativeLayout mLlayInvitat;

    /**
     * mLlayTask and mLlayBuyHand are toggled as a pair: after a successful profile load exactly
     * one of them is visible, chosen by the stored auth_type.
     */
    private LinearLayout mLlayTask;

    private LinearLayout mLlayD;

    private LinearLayout mLlayG;

    private LinearLayout mLlayF;

    private LinearLayout mLlayCollect;

    private LinearLayout mLlayBuyHand;

    /**
     * Kept in a field because the same instance is registered for both actions and must be the one
     * passed to unregisterReceiver in onDestroy.
     */
    private FreshenBroadcast mFreshenBroadcast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would give the view a second parent and throw.
        View view = inflater.inflate(R.layout.activity_person, container, false);

        // One receiver serves both filters, so either broadcast action ends in the same
        // getUserData reload.
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("freshenInfo");
        getContext().registerReceiver(mFreshenBroadcast, mFilter);

        IntentFilter mlog = new IntentFilter();
        mlog.addAction("freshenlogin");
        getContext().registerReceiver(mFreshenBroadcast, mlog);

        mIvPersonSet = (ImageView) view.findViewById(R.id.IvPersonSet);
        mIvPersonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SettingActivity.class);
                startActivity(intent);
            }
        });
        myTitle = (RelativeLayout) view.findViewById(R.id.myTitle);
        // Setting even an empty listener makes the title bar clickable, so it consumes taps
        // instead of letting them pass to views beneath it.
        myTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mIvPersonIcon = (XCRoundRectImageView) view.findViewById(R.id.IvPersonIcon);
        mTvPersonName = (TextView) view.findViewById(R.id.TvPersonName);
        mTvSign = (TextView) view.findViewById(R.id.TvSign);
        mRlayPersonal = (RelativeLayout) view.findViewById(R.id.RlayPersonal);
        mTvD = (TextView) view.findViewById(R.id.TvD);
        mTvG = (TextView) view.findViewById(R.id.TvG);
        mTvF = (TextView) view.findViewById(R.id.TvF);
        mTvCollect = (TextView) view.findViewById(R.id.TvCollect);
        mLlayMyBuy = (LinearLayout) view.findViewById(R.id.LlayMyBuy);
        mLlayAllOrder = (LinearLayout) view.findViewById(R.id.LlayAllOrder);
        mLlayWaitOrder = (LinearLayout) view.findViewById(R.id.LlayWaitOrder);
        mLlayIngOrder = (LinearLayout) view.findViewById(R.id.LlayIngOrder);
        mLlayReceipt = (LinearLayout) view.findViewById(R.id.LlayReceipt);
        mLlayWallet = (LinearLayout) view.findViewById(R.id.LlayWallet);
        mLlayCard = (LinearLayout) view.findViewById(R.id.LlayCard);
        mLlayInvitat = (RelativeLayout) view.findViewById(R.id.LlayInvitat);
        mLlayTask = (LinearLayout) view.findViewById(R.id.LlayTask);
        mLlayD = (LinearLayout) view.findViewById(R.id.LlayD);
        mLlayG = (LinearLayout) view.findViewById(R.id.LlayG);
        mLlayF = (LinearLayout) view.findViewById(R.id.LlayF);
        mLlayCollect = (LinearLayout) view.findViewById(R.id.LlayCollect);
        mLlayBuyHand = (LinearLayout) view.findViewById(R.id.LlayBuyHand);
        mIvHomeMy = (ImageView) view.findViewById(R.id.IvHomeMy);

        // The red dot shows when INVITATIONREDPOINT is true, and the default true means it also
        // shows when the flag was never stored; the LlayInvitat branch of onClick writes it false.
        if (SharedPreferencesKit.getBoolean(getContext(), Const.INVITATIONREDPOINT, true)) {
            mIvHomeMy.setVisibility(View.VISIBLE);
        }

        // These 15 views share onClick, which branches on the view id; each has a matching case
        // there, and a view added here without one would do nothing on tap.
        mRlayPersonal.setOnClickListener(this);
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
        mLlayCollect.setOnClickListener(this);
        mLlayBuyHand.setOnClickListener(this);

        return view;
    }

    /**
     * Reloading on every resume makes the page show current data after returning from any activity
     * started below.
     */
    @Override
    public void onResume() {
        super.onResume();
        getUserData();
    }

    /**
     * Requests the user's own profile by sending the stored id as both userId and targetUserId. If
     * the stored JSON has no user_id, getString throws, the catch leaves user_id empty, and the
     * literal "2" is sent in its place.
     */
    private void getUserData() {
        ApiParam params = ApiParam.create();
        params.addParam("service", "User.GetBaseInfo");
        String user_id = "";
        try {
            user_id = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(user_id)) {
            user_id = "2";
        }
        params.addParam("userId", user_id);
        params.addParam("targetUserId", user_id);
        Api.post("", params, new ApiCallback(getContext(), true) {
            @Override
            public void handleFailure(Exception e, String errorMsg) {

            }

            @Override
            public void handleSuccess(ApiResult response) {

                // Only code 0 updates the views; any other code leaves the previous values on
                // screen.
                if (response.getCode() == 0) {
                    try {
                        // The avatar URL is written to preferences under "usericon" as well as
                        // being loaded into the icon view.
                        SharedPreferencesKit.putString(PersonFragment.this.getContext(), "usericon",
                                response.getdata().getJSONObject("info").getString("avatar_sd_url"));
                        CommonUtils.showICon(response.getdata().getJSONObject("info").getString("avatar_sd_url"), mIvPersonIcon);
                        mTvPersonName.setText(response.getdata().getJSONObject("info").getString("alias"));
                        mTvSign.setText(response.getdata().getJSONObject("info").getString("motto"));
                        // getString turns a numeric JSON value into its text, so a count of 12 is
                        // shown as "12". A missing key throws JSONException, which aborts the
                        // remaining updates; views after it keep their old text.
                        mTvD.setText(response.getdata().getJSONObject("info").getString("moments_count"));
                        mTvG.setText(response.getdata().getJSONObject("info").getString("idol_count"));
                        mTvF.setText(response.getdata().getJSONObject("info").getString("follower_count"));
                        mTvCollect.setText(response.getdata().getJSONObject("info").getString("favorites_count"));

                        // auth_type comes from the stored "userinfor", not from this response.
                        // "BIG_V" shows the task row and hides the buy-hand row, and any other
                        // value does the reverse; a missing auth_type throws and leaves both rows
                        // as they were.
                        if (SharedPreferencesKit.getJsonObject(PersonFragment.this.getContext(), "userinfor").getString("auth_type").equals("BIG_V")) {
                            mLlayBuyHand.setVisibility(View.GONE);
                            mLlayTask.setVisibility(View.VISIBLE);
                        } else {
                            mLlayBuyHand.setVisibility(View.VISIBLE);
                            mLlayTask.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, getContext());
    }

    @Override
    public void onClick(View v) {
        // Branches that read the stored id fall back to this empty string when user_id is absent,
        // so their activities receive "" as the "id" extra.
        String user_id = "";
        switch (v.getId()) {
            case R.id.RlayPersonal:
                Intent personal = new Intent(getContext(), PersonHomeActivity.class);
                try {
                    user_id = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                personal.putExtra("id", user_id);
                startActivity(personal);
                break;
            // Const.SIGN is a shared static set just before MyBuyActivity starts: 0 for the my-buy
            // and all-order rows, 1 for waiting, 2 for in-progress, 3 for receipt. Being static,
            // the value stays until the next tap sets it again.
            case R.id.LlayMyBuy:
                Const.SIGN = 0;
                Intent myBuy = new Intent(getContext(), MyBuyActivity.class);
                startActivity(myBuy);
                break;
            case R.id.LlayAllOrder:
                Const.SIGN = 0;
                Intent all = new Intent(getContext(), MyBuyActivity.class);
                startActivity(all);
                break;
            case R.id.LlayWaitOrder:
                Const.SIGN = 1;
                Intent wait = new Intent(getContext(), MyBuyActivity.class);
                startActivity(wait);
                break;
            case R.id.LlayIngOrder:
                Const.SIGN = 2;
                Intent ingOrder = new Intent(getContext(), MyBuyActivity.class);
                startActivity(ingOrder);
                break;
            case R.id.LlayReceipt:
                Const.SIGN = 3;
                Intent receipt = new Intent(getContext(), MyBuyActivity.class);
                startActivity(receipt);
                break;
            case R.id.LlayTask:
                Intent task = new Intent(getContext(), MyTaskActivity.class);
                startActivity(task);
                break;
            // No activity is started here directly; the server check in isAllowApply decides
            // whether AuthenticationActivity opens.
            case R.id.LlayBuyHand:
                isAllowApply();
                break;
            case R.id.LlayWallet:
                Intent wallet = new Intent(getContext(), WalletActivity.class);
                startActivity(wallet);
                break;
            case R.id.LlayCard:
                Intent card = new Intent(getContext(), CardActivity.class);
                startActivity(card);
                break;
            case R.id.LlayInvitat:
                // The flag is written false before the broadcast goes out, so a receiver of
                // Const.MYREDPOINT that reads the preference already sees false. Hiding the dot
                // here updates this page without waiting for a reload.
                SharedPreferencesKit.putBoolean(getActivity(), Const.INVITATIONREDPOINT, false);
                mIvHomeMy.setVisibility(View.GONE);
                Intent intent1 = new Intent(Const.MYREDPOINT);
                getActivity().sendBroadcast(intent1);
                Intent intent = new Intent(getContext(), InvitationActivity.class);
                startActivity(intent);
                break;
            case R.id.LlayD:
                Intent d = new Intent(getContext(), PersonHomeActivity.class);

                try {
                    user_id = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                d.putExtra("id", user_id);
                startActivity(d);
                break;
            case R.id.LlayG:
                Intent g = new Intent(getContext(), AttentionAndFansListActivity.class);
                // Both this row and LlayF open the same activity; the "check" extra tells them
                // apart, 1 here and 2 for LlayF.
                g.putExtra("check", 1);
                try {
                    user_id = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                g.putExtra("id", user_id);
                startActivity(g);
                break;
            case R.id.LlayF:
                Intent f = new Intent(getContext(), AttentionAndFansListActivity.class);
                f.putExtra("check", 2);
                try {
                    user_id = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                f.putExtra("id", user_id);
                startActivity(f);
                break;
            case R.id.LlayCollect:
                Intent collect = new Intent(getContext(), CollectActivity.class);
                try {
                    user_id = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                collect.putExtra("id", user_id);
                startActivity(collect);
                break;
        }
    }

    /**
     * Sends only userId, and unlike getUserData it has no fallback: a missing stored id is sent as
     * an empty string.
     */
    private void isAllowApply() {
        ApiParam params = ApiParam.create();
        params.addParam("service", "Buyer.IsAllowApply");
        String user_id = "";
        try {
            user_id = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.addParam("userId", user_id);
        Api.post("", params, new ApiCallback(getContext()) {
            @Override
            public void handleFailure(Exception e, String errorMsg) {

            }

            @Override
            public void handleSuccess(ApiResult response) {
                // A zero code opens AuthenticationActivity; any other code shows the server's
                // message as a short toast and opens nothing.
                if (response.getCode() == 0) {
                    Intent intent = new Intent(PersonFragment.this.getContext(), AuthenticationActivity.class);
                    PersonFragment.this.startActivity(intent);
                } else {
                    ToastKit.showShort(PersonFragment.this.getContext(), response.getMsg());
                }

            }

        }, getContext());
    }

    @Override
    public void onDestroy() {
        // Balances the registration in onCreateView; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getContext().unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }

    /**
     * An inner, non-static class so that onReceive can call the enclosing fragment's getUserData.
     * Both accepted actions trigger the same reload, and any other action is ignored.
     */
    public class FreshenBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("freshenInfo")) {
                getUserData();
            } else if (intent.getAction().equals("freshenlogin")) {
                getUserData();
            }
        }

    }
}
