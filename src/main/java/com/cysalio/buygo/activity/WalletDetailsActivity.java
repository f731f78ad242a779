/*
 * Loads the wallet bill web page for the signed-in user in a WebView. The page URL is built from
 * the API base address plus the user id read from the stored user-info JSON. JavaScript is enabled
 * and a JavaScriptObject is exposed to the page as "myObj". The same URL is handed to
 * PageHostWebViewClient once the load has started.
 */
package com.cysalio.buygo.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.iface.JavaScriptObject;
import com.cysalio.buygo.utils.PageHostWebViewClient;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.view.TitleView;

import org.json.JSONException;

/** 钱包明细 */
public class WalletDetailsActivity extends BaseActivity {
    private TitleView mTitleView;// 头部布局
    private WebView mWvWeb; // 明细网页

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the views found in init already exist,
        // provided the base class's onCreate leads to init.
        setContentView(R.layout.activity_wallet_details);
        super.onCreate(savedInstanceState);
    }

    /** 初始化 */
    @Override
    protected void init() {
        // 顶部布局
        mTitleView =(TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("钱包明细");
        // 网页设置
        mWvWeb = (WebView) findViewById(R.id.WvWeb);
        WebSettings webSettings = mWvWeb.getSettings();
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        mWvWeb.getSettings().setDefaultTextEncodingName("utf-8");// 设置编码
        mWvWeb.getSettings().setJavaScriptEnabled(true); // 支持js
        mWvWeb.addJavascriptInterface(new JavaScriptObject(this), "myObj");// 添加js监听
        mWvWeb.requestFocusFromTouch();
        // If the stored user-info JSON has no readable user_id, the JSONException is only printed
        // and userId stays "", so the page is still requested with an empty userId parameter.
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String pageUrl = Api.url() + "web-app/module/walletBill.html?userId=" + userId;
        mWvWeb.loadUrl(pageUrl); // 添加路径
        // The client is set after loadUrl and is given the same pageUrl that was just loaded.
        mWvWeb.setWebViewClient(new PageHostWebViewClient(pageUrl));
    }
}
