/*
 * Shows a page in a WebView from the intent's "url" extra and titles the screen with the "title"
 * extra, or with each title the page reports when that extra is empty. The JavaScript bridge
 * object is attached only when the starting URL passes isOwnPage. The same check decides where
 * links go: matching links load in the WebView, and all others go to an external ACTION_VIEW
 * activity. finish is overridden so that back steps through WebView history before the activity
 * closes.
 */
package com.cysalio.buygo.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.iface.JavaScriptObject;
import com.cysalio.buygo.view.TitleView;

/**
 * 通用网页: url(本地 asset 或网址), 可选 title; 没有 title 时用网页自己的标题
 */
public class WebActivity extends BaseActivity {
    protected TitleView mTitleView;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before super.onCreate, because BaseActivity.onCreate calls init,
        // and init looks up views from this layout.
        setContentView(R.layout.activity_web_page);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mTitleView = findViewById(R.id.myTitle);
        mWebView = findViewById(R.id.WvPage);
        final String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            mTitleView.setTitle(title);
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        final String url = getIntent().getStringExtra("url");
        // myObj 只给本应用的页面: asset 里的, 或接口服务器上的
        if (isOwnPage(url)) {
            mWebView.addJavascriptInterface(new JavaScriptObject(this), "myObj");
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                if (isOwnPage(link)) {
                    // Returning false lets the WebView load the link itself.
                    return false;
                }
                // 别的网站交给浏览器打开
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Returning true stops the WebView from loading the link, even when no activity
                // could open it.
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // The title is read once from the intent, so a non-empty extra always wins over
                // page titles.
                if (TextUtils.isEmpty(title)) {
                    mTitleView.setTitle(pageTitle);
                }
            }
        });
        mWebView.loadUrl(url);
    }

    private static boolean isOwnPage(String url) {
        // A null URL, as from a missing extra, counts as not own, so no bridge is added and the
        // link leaves the app.
        return url != null && (url.startsWith("file:///android_asset/") || url.startsWith(Api.url()));
    }

    @Override
    public void finish() {
        // Back presses also reach finish, so back moves through page history first.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.finish();
        }
    }
}
