package com.cysalio.buygo.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.beans.ShareBean;
import com.cysalio.buygo.iface.JavaScriptObject;
import com.cysalio.buygo.utils.UmengShareUtils;
import com.cysalio.buygo.view.TitleView;
import com.umeng.socialize.media.UMImage;

/**
 * 首页横幅的网页, 右上角分享(title, text, image, shareurl)
 */
public class BanerWebActivity extends BaseActivity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web_page);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        TitleView titleView = (TitleView) findViewById(R.id.myTitle);
        titleView.setTitle(getIntent().getStringExtra("title"));
        titleView.setTitleRightImage(R.mipmap.icon_share_glary, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareBean shareBean = new ShareBean();
                shareBean.setTitle(getIntent().getStringExtra("title"));
                shareBean.setContent(getIntent().getStringExtra("text"));
                shareBean.setUmImage(new UMImage(BanerWebActivity.this, getIntent().getStringExtra("image")));
                shareBean.setUrl(getIntent().getStringExtra("shareurl"));
                UmengShareUtils.defultShare(BanerWebActivity.this, shareBean);
            }
        });
        mWebView = (WebView) findViewById(R.id.WvPage);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.addJavascriptInterface(new JavaScriptObject(this), "myObj");
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void finish() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.finish();
        }
    }
}
