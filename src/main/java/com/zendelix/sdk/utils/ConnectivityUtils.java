/*
 * Answers questions about the device's current network through the system ConnectivityManager and
 * turns them into a suggested timeout. suggestTimeout checks Wi-Fi first, then whether the active
 * network is slow, judged by its type and mobile subtype. Otherwise it falls back to a middle
 * value.
 */
package com.zendelix.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Utility class with methods helping with network connections.
 */
@SuppressWarnings("unused")
public class ConnectivityUtils {

    /**
     * True only when an active network exists and is connected or still connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetworkInfo = getConnectivityManager(context).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager connManager = getConnectivityManager(context);

        // Scans every network rather than just the active one, so a connected Wi-Fi network counts
        // even while another network is active.
        Network[] networks = connManager.getAllNetworks();
        if (networks != null) {
            for (Network network : networks) {
                // The getNetworkInfo result is null when the network disconnected after the list call.
                NetworkInfo networkInfo = getConnectivityManager(context).getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false when there is no active network, so being offline is not reported as a bad
     * connection.
     */
    public static boolean isBadNetworkConnection(Context context) {
        final NetworkInfo activeNetworkInfo = getConnectivityManager(context).getActiveNetworkInfo();
        return activeNetworkInfo != null && !isFastNetworkConnection(activeNetworkInfo);
    }

    /**
     * Wi-Fi takes precedence and gives 5000. Otherwise a slow active network gives 20000, and
     * every other case, including having no active network, gives 10000.
     */
    public static int suggestTimeout(Context context) {
        if (isWifiAvailable(context)) {
            return 5000;
        } else if (isBadNetworkConnection(context)) {
            return 20000;
        } else {
            return 10000;
        }
    }

    /**
     * Only Wi-Fi and fast mobile subtypes count as fast; any other connection type, such as
     * Ethernet, is treated as slow.
     */
    @SuppressWarnings("deprecation")
    private static boolean isFastNetworkConnection(NetworkInfo info) {
        int type = info.getType();
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                final int subType = info.getSubtype();
                return isFastMobileConnection(subType);
        }
        return false;
    }

    /**
     * Uses the application context, so any Context, including an Activity, can be passed in.
     */
    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 2G-era subtypes are slow and 3G or LTE-family subtypes are fast. Unknown or unlisted
     * subtypes, including any newer than LTE, fall to the default and are treated as slow.
     */
    private static boolean isFastMobileConnection(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return false;
        }
    }
}
