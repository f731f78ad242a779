/*
 * Shows the page named by the "url" intent extra in a Tencent X5 WebView, with JavaScript on and a
 * JavaScriptObject bridge named "myObj". Sharing takes a round trip through the page. The
 * title-bar share icon runs the page's share() function, and a broadcast with action "share"
 * carrying the share fields reaches FreshenBroadcast. That receiver builds a ShareBean and passes
 * it to UmengShareUtils. The receiver is registered in init and unregistered in onDestroy.
 * finish() steps back through the page history before it closes the screen.
 */
package com.cysalio.buygo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.beans.ShareBean;
import com.cysalio.buygo.iface.JavaScriptObject;
import com.cysalio.buygo.utils.UmengShareUtils;
import com.cysalio.buygo.view.TitleView;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.umeng.socialize.media.UMImage;

import widgetloading.LoadingView;

/**
 * Description：web页
 */
public class WebDetailsActivity extends BaseActivity {
    private TitleView mTitleView;//头部布局
    private WebView mWebView; // 网页加载的视图
    private FreshenBroadcast mFreshenBroadcast;// 广播
    private LoadingView mLvLoad; // 转圈控件
    private String url; // 跳转的路径
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web);
        super.onCreate(savedInstanceState);
    }

    /**
     * 初始化
     */
    @Override
    protected void init() {
        mTitleView =(TitleView) findViewById(R.id.myTitle);
        // The extra is not checked here, and the value goes straight to loadUrl at the end of
        // init.
        url = getIntent().getStringExtra("url");
        mTitleView.setTitle("活动专题");
        // 动态注册广播 用于通过js的调用去通知分享
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("share");
        // Registration happens in init and is undone in onDestroy, so the two must stay paired or
        // the receiver leaks.
        registerReceiver(mFreshenBroadcast, filter1);
        mTitleView.setTitleRightImage(R.mipmap.icon_share_glary, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only runs the page's own share() function. The share data comes back later
                // as a "share" broadcast, so the page must define that function.
                mWebView.loadUrl("javascript:share()");
            }
        });// 分享
        mLvLoad = (LoadingView) findViewById(R.id.LvLoad); // 转圈
        mWebView = (WebView) findViewById(R.id.WbShow);
        // 网页设置
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");// 设置编码
        mWebView.getSettings().setJavaScriptEnabled(true); // 支持js
        mWebView.addJavascriptInterface(new JavaScriptObject(this), "myObj");// 添加js监听
        mWebView.requestFocusFromTouch();
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The spinner is hidden only when progress reaches exactly 100, so a page that
                // never finishes loading leaves it showing.
                if (newProgress==100) {
                    mLvLoad.setVisibility(View.GONE);
                }
            }
        });//进度条
        mWebView.loadUrl(url); // 添加路径
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /** 销毁 */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }

    /** 分享 */
    private void share(String shareTitle, String shareContent, String imageurl, String targetUrl) {
        ShareBean mShareBean = new ShareBean();
        mShareBean.setTitle(shareTitle);
        mShareBean.setContent(shareContent);
        // The image is built from the URL string in the imageurl extra.
        mShareBean.setUmImage(new UMImage(this, imageurl));
        mShareBean.setUrl(targetUrl);
        UmengShareUtils.defultShare(this, mShareBean);
    }

    /**
     * Describe ：监听广播
     */
    public class FreshenBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The four extras map to title, content, image URL and target URL, in that order. An
            // extra that is missing arrives as null.
            if (intent.getAction().equals("share")) {
                share(intent.getStringExtra("shareTitle"), intent.getStringExtra("shareContent"), intent.getStringExtra("imageurl"), intent.getStringExtra("targetUrl"));
            }

        }
    }

    /** 点击返回触发的方法 */
    @Override
    public void finish() {
        // The default back-key handling calls finish(), so back first moves through the web
        // history. The activity closes only when there is no earlier page, and any other caller of
        // finish() gets the same behaviour.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.finish();
        }
    }
}
