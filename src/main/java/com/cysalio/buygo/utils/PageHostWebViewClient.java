/*
 * Keeps https links on the host of the page it was built for inside the same WebView, and sends
 * every other link to another app via ACTION_VIEW, including http links on that host.
 */
package com.cysalio.buygo.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 点击本站网页里面的链接还是在当前的webView里跳转，其他站点的链接交给浏览器打开 (钱包明细, 提现记录).
 */
public class PageHostWebViewClient extends WebViewClient {
    private final String pageHost;

    public PageHostWebViewClient(String pageUrl) {
        // A URL without a host yields null here, and then every link goes out.
        pageHost = Uri.parse(pageUrl).getHost();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if ("https".equalsIgnoreCase(uri.getScheme())
                && pageHost != null && pageHost.equalsIgnoreCase(uri.getHost())) {
            view.loadUrl(url);
            return true;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
