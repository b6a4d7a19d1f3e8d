/*
 * Classifies the device's active network through ConnectivityManager as one of three strings.
 * Callers get "none" both when nothing is connected and when the connection is of some type other
 * than Wi-Fi or mobile.
 */
package com.belvitec.innotechgamesdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of the active network.
 */
public class IntenetUtil {

    private static final String NETWORK_WIFI = "wifi";
    private static final String NETWORK_MOBILE = "mobile";
    private static final String NETWORK_NONE = "none";

    /**
     * Returns "wifi" or "mobile" for a connected network of that kind, otherwise "none".
     */
    public static String getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return NETWORK_NONE;
        }
        // A network that exists but is not yet connected counts as none, since only isConnected is
        // accepted.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_MOBILE;
        }
        // Any other connected type, such as ethernet, is reported the same way as no connection.
        return NETWORK_NONE;
    }
}
