/*
 * Shows the user's withdrawal records as a web page in a WebView. The URL is built from Api.url(),
 * a fixed page path and the user_id from the stored userinfor JSON. JavaScript is enabled, and a
 * JavaScriptObject bound to this activity is exposed to the page as myObj.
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

public class PresentRecordActivity extends BaseActivity {
    private TitleView mTitleView;
    private WebView mWvWeb;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_present_record);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("提现记录");
        mWvWeb= (WebView) findViewById(R.id.WvWeb);
        WebSettings webSettings = mWvWeb.getSettings();
        //设置自适应屏幕，两者合用
        webSettings.setUseWideViewPort(false);
        //缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);
        //设置缩放按钮
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        mWvWeb.getSettings().setDefaultTextEncodingName("utf-8");
        //设置WebView属性,启动JavaScript脚本
        WebSettings settings = mWvWeb.getSettings();
        settings.setJavaScriptEnabled(true);
        mWvWeb.addJavascriptInterface(new JavaScriptObject(this), "myObj");
        mWvWeb.requestFocusFromTouch();
        // If reading user_id throws JSONException, it stays empty and the URL ends in "userId=".
        String user_id="";
        //获取展示数据
        try {
            user_id=SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example: a user_id of 42 gives Api.url() followed by
        // web-app/module/walletWithdraw.html?userId=42.
        final String pageUrl = Api.url() + "web-app/module/walletWithdraw.html?userId="+user_id;
        mWvWeb.loadUrl(pageUrl);
        // The client is attached after loadUrl has been called and is given that same page URL.
        mWvWeb.setWebViewClient(new PageHostWebViewClient(pageUrl));
    }}
