/*
 * Answers connectivity questions through ConnectivityManager. Each check returns false for a null
 * context or when the manager has no NetworkInfo for the network asked about, and isConnected
 * combines the other three.
 */
package com.cysalio.buygo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNetWork {

    /**
     * 判断网络是否有网络
     */
    public static boolean isNetWorkConnected(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Uses the currently active network of any type and reports whether it is available,
            // not whether it is connected.
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            if (networkinfo != null)
                return networkinfo.isAvailable();
        }
        return false;
    }

    /**
     * 判断WiFi是否有网络
     */
    public static boolean isWiFiConnected(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Looks up Wi-Fi by type, whether or not it is the active network, and requires it to
            // be connected.
            NetworkInfo networkinfo = manager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkinfo != null)
                return networkinfo.isConnected();
        }
        return false;
    }

    /**
     * 判断手机网络是否有网络
     */
    public static boolean isMobilleConnected(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Same as the Wi-Fi check, for the mobile data network.
            NetworkInfo networkinfo = manager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkinfo != null)
                return networkinfo.isConnected();
        }
        return false;
    }

    /**
     * 判断是否有网络
     */
    public static boolean isConnected(Context context) {
        boolean isConnected = false;
        // Needs an active network and also a connected Wi-Fi or mobile link. Other link types
        // count as offline.
        if (isNetWorkConnected(context)) {
            if (isMobilleConnected(context) || isWiFiConnected(context))
                isConnected = true;
        }
        return isConnected;
    }
}
