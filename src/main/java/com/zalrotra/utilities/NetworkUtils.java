/*
 * Answers whether the device has an active connection and whether Wi-Fi is connected, both through
 * one ConnectivityManager cached in a static field on first use.
 */
package com.zalrotra.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private static ConnectivityManager connectivityManager = null;

    private static ConnectivityManager getConnectivityManager(Context c) {
        // The first caller's Context fetches the manager; later calls reuse it and ignore their
        // own Context.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) c.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    public static boolean isNetworkConnected(Context c) {
        ConnectivityManager cm = getConnectivityManager(c);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as not
        // connected.
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }

    public static boolean isWifiConnected(Context c) {
        try {
            ConnectivityManager cm = getConnectivityManager(c);
            if (cm != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
