/*
 * Asks ConnectivityManager about the device's network state.
 */
package ru.milavex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean deviceIsOffline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online; having no active network means
        // offline.
        return (netInfo == null || !netInfo.isConnectedOrConnecting());
    }

    public static boolean connectedToWiFi(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null when there is no Wi-Fi network info, and that reads as false
        // here, as does any state short of fully connected.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

}
