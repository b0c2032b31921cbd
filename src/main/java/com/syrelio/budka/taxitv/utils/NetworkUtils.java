/*
 * Reports whether the active network counts as Wi-Fi, mobile or none. It reads the type of the
 * active NetworkInfo from ConnectivityManager and folds several types into the three NetworkStatus
 * values.
 */
package com.syrelio.budka.taxitv.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network utils
 */
public class NetworkUtils {
    //region Nested Classes
    public enum NetworkStatus {
        /**
         * toString returns the text given here, so printing a status shows "wi-fi" rather than the
         * constant name.
         */
        WiFi("wi-fi"),
        Mobile("mobile"),
        NotConnected("not connected");

        private final String text;

        NetworkStatus(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
    //endregion

    /**
     * Get network status
     *
     * @param context - context
     * @return - network status
     */
    public static NetworkStatus getConnectivityStatus(final Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a missing active network both end as NotConnected.
        final NetworkInfo activeNetwork = (connMgr != null) ? connMgr.getActiveNetworkInfo() : null;
        if (activeNetwork != null) {
            int type = activeNetwork.getType();
            // Mobile and mobile DUN map to Mobile; Wi-Fi, WiMAX, Ethernet and VPN all map to WiFi.
            if (type == ConnectivityManager.TYPE_MOBILE)
                return NetworkStatus.Mobile;
            else if (type == ConnectivityManager.TYPE_WIFI)
                return NetworkStatus.WiFi;
            else if (type == ConnectivityManager.TYPE_MOBILE_DUN)
                return NetworkStatus.Mobile;
            else if ((type == ConnectivityManager.TYPE_WIMAX) ||
                     (type == ConnectivityManager.TYPE_ETHERNET) ||
                     (type == ConnectivityManager.TYPE_VPN))
                return NetworkStatus.WiFi;
        }
        // Any other active type, Bluetooth for one, also reaches here and reports NotConnected.
        return NetworkStatus.NotConnected;
    }
}
