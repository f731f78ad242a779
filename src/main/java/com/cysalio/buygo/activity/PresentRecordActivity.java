package com.cysalio.buygo.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.iface.JavaScriptObject;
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
        // Page scripts reach JavaScriptObject under the name "myObj".
        mWvWeb.addJavascriptInterface(new JavaScriptObject(this), "myObj");
        mWvWeb.requestFocusFromTouch();
        String user_id="";
        //获取展示数据
        try {
            user_id=SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String pageUrl = Api.url() + "web-app/module/walletWithdraw.html?userId="+user_id;
        // The host is taken once from the page URL and decides which links stay inside the
        // WebView.
        final String pageHost = Uri.parse(pageUrl).getHost();
        mWvWeb.loadUrl(pageUrl);

        mWvWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //重写此方法表明点击本站网页里面的链接还是在当前的webView里跳转，其他站点的链接交给浏览器打开
                Uri uri = Uri.parse(url);
                // Only https links on that same host load here; http on the same host, or any
                // other host, goes out.
                if ("https".equalsIgnoreCase(uri.getScheme())
                        && pageHost != null && pageHost.equalsIgnoreCase(uri.getHost())) {
                    view.loadUrl(url);
                    return true;
                }
                try {
                    // Other links are handed to an external app; if none can handle them, the tap
                    // is dropped.
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // True in both branches, so the WebView never follows a link on its own.
                return true;
            }
        });
    }}
