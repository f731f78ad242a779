/*
 * Builds Umeng ShareAction objects from a ShareBean and either opens a share panel limited to four
 * platforms or shares straight to one platform. All three public methods go through the same
 * private builder, which copies title, text, image and target URL from the bean and attaches a
 * listener. Two of them use a listener that only shows a short toast for success, failure or
 * cancel. shareWithResult hands the outcome to the caller instead.
 */
package com.cysalio.buygo.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.cysalio.buygo.beans.ShareBean;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 友盟分享：分享面板、指定平台分享、带结果回调的分享
 */
public class UmengShareUtils {

    /** 分享面板（QQ、QQ空间、微信、朋友圈） */
    public static void defultShare(Context context, ShareBean bean) {
        // ShareAction is built on an Activity, so a plain Context ends the call with a log line
        // and no panel.
        if (!(context instanceof Activity)) {
            Log.e("UmengShareUtils", "share panel needs an Activity");
            return;
        }
        action((Activity) context, bean, toastListener(context))
                .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                .open();
    }

    /** 直接分享到某个平台，结果以 Toast 提示 */
    public static void share(Activity activity, SHARE_MEDIA platform, ShareBean bean) {
        // The Activity also serves as the Context for the result toasts.
        action(activity, bean, toastListener(activity)).setPlatform(platform).share();
    }

    /** 直接分享到某个平台，结果交给调用者 */
    public static void shareWithResult(Activity activity, SHARE_MEDIA platform, ShareBean bean, UMShareListener listener) {
        action(activity, bean, listener).setPlatform(platform).share();
    }

    /**
     * Shared by every entry point, so panel and direct shares carry the same bean fields and the
     * same callback wiring.
     */
    private static ShareAction action(Activity activity, ShareBean bean, UMShareListener listener) {
        return new ShareAction(activity)
                .withTitle(bean.getTitle())
                .withText(bean.getContent())
                .withMedia(bean.getUmImage())
                .withTargetUrl(bean.getUrl())
                .setCallback(listener);
    }

    private static UMShareListener toastListener(final Context context) {
        return new UMShareListener() {
            // Starting a share gives no feedback; only the three outcomes show a toast.
            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Toast.makeText(context, "分享取消", Toast.LENGTH_SHORT).show();
            }
        };
    }
}
