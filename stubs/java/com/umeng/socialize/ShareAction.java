// Stand-in for Umeng Share 6.x ShareAction: share() reports to the listener on the main looper; open() shows a platform chooser.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {

    private final Activity activity;
    private final ShareContent content = new ShareContent();
    private SHARE_MEDIA platform;
    private SHARE_MEDIA[] displayList = SHARE_MEDIA.values();
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        this.displayList = list;
        return this;
    }

    public ShareAction setShareContent(ShareContent c) {
        content.mTitle = c.mTitle;
        content.mText = c.mText;
        content.mMedia = c.mMedia;
        content.mTargetUrl = c.mTargetUrl;
        return this;
    }

    public ShareAction withTitle(String title) {
        content.mTitle = title;
        return this;
    }

    public ShareAction withText(String text) {
        content.mText = text;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        content.mMedia = image;
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        content.mTargetUrl = url;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /** 分享到已选平台：没有平台或没有内容时报 onError，否则 onStart、onResult */
    public void share() {
        final SHARE_MEDIA p = platform;
        final UMShareListener l = listener;
        // Umeng hands the content to the chosen platform's app or SDK and reports the outcome it
        // returns. This stub sends nothing anywhere and reports success as soon as a platform and
        // some content are set.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l == null) {
                    return;
                }
                if (p == null) {
                    l.onError(null, new IllegalStateException("no platform"));
                } else if (content.mText == null && content.mMedia == null && content.mTargetUrl == null) {
                    l.onError(p, new IllegalStateException("empty share content"));
                } else {
                    l.onStart(p);
                    l.onResult(p);
                }
            }
        });
    }

    /** 分享面板：列出 displayList，选中一项即分享到该平台 */
    public void open() {
        final SHARE_MEDIA[] list = displayList;
        String[] names = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            names[i] = list[i].getShowWord();
        }
        new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPlatform(list[which]);
                        share();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel(platform);
                        }
                    }
                })
                .show();
    }
}
