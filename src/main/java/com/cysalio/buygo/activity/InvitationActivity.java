/*
 * Shows the friend-invitation screen and shares an invitation link to QQ, QQ Zone, WeChat or
 * WeChat Moments through the Umeng share SDK. init wires the four share rows and the rules link,
 * then getData asks the server for the current invite activity and stores its id and rules URL in
 * fields. The share rows and the rules link do nothing until that request has filled those fields.
 * When a share reports success, onResult calls shareSucced, which reports the share to the server
 * for the same activity.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.beans.ShareBean;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.utils.UmengShareUtils;
import com.cysalio.buygo.view.TitleView;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.zhy.autolayout.AutoLinearLayout;

import org.json.JSONException;

/**
 * Description: 好友邀请
 */
public class InvitationActivity extends BaseActivity implements View.OnClickListener, UMShareListener{

    /**
     * activityId and rewardRulesUrl stay null until getData succeeds; userId is filled by getData
     * and phone at click time, and both are placed in the shared link.
     */
    private TitleView mTitleView;
    private TextView mTvInvitation;
    private String rewardRulesUrl;
    private String activityId;
    private String userId = "";
    private String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_invitation);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("好友邀请");
        mTvInvitation = (TextView) findViewById(R.id.TvInvitation);
        AutoLinearLayout mALlayWechatFriend = (AutoLinearLayout) findViewById(R.id.ALlayWechatFriend);
        AutoLinearLayout mALlayQQFriend = (AutoLinearLayout) findViewById(R.id.ALlayQQFriend);
        AutoLinearLayout mALlayQQSpace = (AutoLinearLayout) findViewById(R.id.ALlayQQSpace);
        AutoLinearLayout mALlayWechatCircle = (AutoLinearLayout) findViewById(R.id.ALlayWechatCircle);

        mALlayWechatFriend.setOnClickListener(this);
        mALlayQQFriend.setOnClickListener(this);
        mALlayQQSpace.setOnClickListener(this);
        mALlayWechatCircle.setOnClickListener(this);

        // Starts the activity lookup as soon as the views are wired, so the ids are ready by the
        // time the user taps a share row.
        getData();
        //规则
        mTvInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rules page only opens once getData has stored a non-empty rules URL; until
                // then the tap is ignored.
                if(!TextUtils.isEmpty(rewardRulesUrl)){
                    Intent intent = new Intent(InvitationActivity.this,WebActivity.class);
                    intent.putExtra("url",rewardRulesUrl);
                    startActivity(intent);
                }
            }
        });

    }
    private void getData() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Invite.GetActivity");
        try {
            // If the stored user JSON has no user_id, the exception is only printed and userId
            // keeps its previous value, initially the empty string.
            userId = SharedPreferencesKit.getJsonObject(InvitationActivity.this,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);//登陆用户id
        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // Both values come from data.info; if either key is missing, the
                        // JSONException is printed and the fields keep whatever they held before.
                        activityId = result.getdata().getJSONObject("info").getString("id");
                        rewardRulesUrl = result.getdata().getJSONObject("info").getString("reward_rules_url");//规则url

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                else
                {
                    ToastKit.showShort(InvitationActivity.this,result.getMsg());
                }
            }
        },InvitationActivity.this);
    }
    //分享成功
    private void shareSucced() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Invite.Share");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        if(!TextUtils.isEmpty(activityId)){
            param.addParam("activityId", activityId);
            // This callback is built with an extra true flag, unlike the lookup in getData; only a
            // non-zero result code is shown to the user.
            Api.post("", param, new ApiCallback(this,true) {
                @Override
                public void handleFailure(Exception e, String msg) {
                }
                @Override
                public void handleSuccess(ApiResult result) {
                    if(result.getCode() != 0){
                        ToastKit.showShort(InvitationActivity.this,result.getMsg());
                    }
                }
            },this);
        }
    }

    @Override
    public void onClick(View v) {
        // Every share row is inert until getData has stored an activity id, so no link is built
        // without one.
        if (!TextUtils.isEmpty(activityId)) {
            try {
                phone = SharedPreferencesKit.getJsonObject(this,"userinfor").getString("mobile");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ShareBean mShareBean = new ShareBean();
            mShareBean.setTitle("Hi 朋友，10元代购券拿走不谢，要买啥自己下单");
            mShareBean.setContent("示例商城，空姐帮你买买买。自己下单体验，首次立减10元~");
            mShareBean.setUmImage(new UMImage(this, Const.LOGOURL));
            // The link carries the activity id, the inviter's user id from getData and the mobile
            // number just read, so the landing page can credit the inviter.
            mShareBean.setUrl("http://m.shop-host.example/share/invite.html?inviteActivityId="+activityId+"&inviterUserId="+userId+"&inviterMobile="+phone);
            // Each row id maps to one share platform; the same ShareBean is used for all four, and
            // any other view id shares nothing.
            switch (v.getId()) {
                case R.id.ALlayQQFriend:
                    UmengShareUtils.shareWithResult(this, SHARE_MEDIA.QQ, mShareBean, this);
                    break;
                case R.id.ALlayQQSpace:
                    UmengShareUtils.shareWithResult(this, SHARE_MEDIA.QZONE, mShareBean, this);
                    break;
                case R.id.ALlayWechatFriend:
                    UmengShareUtils.shareWithResult(this, SHARE_MEDIA.WEIXIN, mShareBean, this);
                    break;
                case R.id.ALlayWechatCircle:
                    UmengShareUtils.shareWithResult(this, SHARE_MEDIA.WEIXIN_CIRCLE, mShareBean, this);
                    break;
                default:
                    break;

            }
        }
    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {

    }

    /**
     * Called by the share SDK when a share completes; this is the only path that reaches
     * shareSucced.
     */
    @Override
    public void onResult(SHARE_MEDIA share_media) {
        shareSucced();
    }

    @Override
    public void onError(SHARE_MEDIA share_media, Throwable throwable) {

    }

    @Override
    public void onCancel(SHARE_MEDIA share_media) {

    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the Umeng share API so it can finish the share started in the QQ
        // or WeChat client and call back this listener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

}
