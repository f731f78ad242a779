/*
 * Shows a remote web app page inside a WebView and lets the page call native code through a
 * JavaScriptObject exposed as "myObj". init registers a receiver for the "mybuybuyneed" broadcast,
 * which makes the page run its own reload() function, and onDestroy unregisters that receiver.
 * Links with the same scheme and host as the page address stay in the WebView; any other link goes
 * to an external app that can browse it.
 */
package com.cysalio.buygo.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cysalio.buygo.R;
import com.cysalio.buygo.iface.JavaScriptObject;
import com.cysalio.buygo.utils.CheckNetWork;
import com.cysalio.buygo.utils.ToastKit;

@SuppressLint("ValidFragment")
public class BuyFragmentH5 extends Fragment {
    private static final String WEB_APP_URL = "https://api.storefront.example/web-app/module";
    WebView mWebView; //加载到浏览器的控件
    private FreshenBroadcast mFreshenBroadcast;//更新购买需求详情的广播


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 设置根View
        View view = inflater.inflate(R.layout.fragment_buy_h5, container, false);
        mWebView = (WebView) view.findViewById(R.id.WvWeb);
        //动态加载HTML代码
        init();
        return view;
    }


    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void init() {
        //通过广播，界面h5通过发送广播通知activity界面刷新自己
        if (mFreshenBroadcast != null) {
            // init runs on every onCreateView, so a receiver left over from an earlier view is
            // removed first, keeping only one registered.
            getContext().unregisterReceiver(mFreshenBroadcast);
        }
        mFreshenBroadcast = new FreshenBroadcast();
        // 广播过滤器
        IntentFilter filter = new IntentFilter();
        filter.addAction("mybuybuyneed");
        getContext().registerReceiver(mFreshenBroadcast, filter);

        //设置网络
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUseWideViewPort(false);//自适应屏幕
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false); // 设置内嵌的缩放控件
        webSettings.setSupportZoom(false);//是否支持缩放控件

        // Offline, cached pages are used when present; online, the cache is skipped and pages come
        // from the network.
        if (!CheckNetWork.isConnected(getContext())) {//如果当前没有网络
            ToastKit.showToast(getContext(), "网络不可用");
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//缓存优先
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//有网络时不使用缓存
        }
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        //h5与java交互
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes the object to page scripts as the global name "myObj".
        mWebView.addJavascriptInterface(new JavaScriptObject(getContext()), "myObj");
        //加载URL
        mWebView.requestFocusFromTouch();// 设置web视图可以获得点击范围
        mWebView.loadUrl(WEB_APP_URL);
        //本站页面不用系统浏览器打开，直接显示在当前Webview；其他链接交给系统浏览器
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (isWebAppUrl(uri)) {
                    view.loadUrl(url);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Returning true stops WebView from handling the url itself: in-app links are
                // loaded explicitly above, and a link that no installed app can open is dropped
                // after logging.
                return true;
            }
        });

    }

    /**
     * Matches scheme and host only, ignoring case, port and path: a link on the same host with any
     * path stays in the app, the same host under another scheme does not, and a null uri, or one
     * with no scheme or host, gives false.
     */
    private static boolean isWebAppUrl(Uri uri) {
        Uri base = Uri.parse(WEB_APP_URL);
        return uri != null
                && base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost());
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in init; the field holds the most recent receiver.
        getContext().unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }

    //接收前端界面通知刷新的命令后，调用前端界面去刷新自己的数据
    public class FreshenBroadcast extends BroadcastReceiver {
        //广播接收者
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("mybuybuyneed")) {
                // Runs the page's own global reload() in the loaded page instead of reloading its
                // URL.
                mWebView.loadUrl("javascript:reload()");
            }
        }
    }
}
