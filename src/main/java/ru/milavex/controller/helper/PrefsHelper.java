/*
 * Derives loading decisions from stored preferences plus the current connection. Both rules have
 * the same shape: a feature switch must be on, and if its Wi-Fi-only switch is also on, the device
 * must be on Wi-Fi. For example, images on, Wi-Fi-only on and a mobile connection gives false.
 */
package ru.milavex.controller.helper;

import android.content.Context;

import ru.milavex.R;
import ru.milavex.util.NetworkUtils;
import ru.milavex.util.PrefsUtils;

public class PrefsHelper {

    public static boolean offlineModeOn(Context context) {
        boolean offlinePrefIsOn = PrefsUtils.getBoolean(context, R.string.prefs_key_offline_articles_load);
        boolean offlineWifiPrefIsOn = PrefsUtils.getBoolean(context, R.string.prefs_key_offline_articles_wifi);

        return offlinePrefIsOn && (!offlineWifiPrefIsOn || NetworkUtils.connectedToWiFi(context));
    }

    public static boolean loadNewsListImagesToDisc(Context context) {
        return loadImages(context);
    }

    /**
     * Disk caching of list images and in-article images share one rule, so changing the image
     * preferences affects both.
     */
    public static boolean loadNewsItemImages(Context context) {
        return loadImages(context);
    }

    private static boolean loadImages(Context context) {
        boolean imagePrefIsOn = PrefsUtils.getBoolean(context, R.string.prefs_key_images_load);
        boolean wifiPrefIsOn = PrefsUtils.getBoolean(context, R.string.prefs_key_images_wifi);

        return imagePrefIsOn && (!wifiPrefIsOn || NetworkUtils.connectedToWiFi(context));
    }
}
