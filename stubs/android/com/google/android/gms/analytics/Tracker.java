// Stand-in for Google Analytics' Tracker, which no package registry here serves: each hit is
// logged with the screen name in force.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final boolean dryRun;
    private String screenName;

    Tracker(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new TreeMap<>(hit);
        if (screenName != null) {
            params.put("screen", screenName);
        }
        Log.i(GoogleAnalytics.TAG, (dryRun ? "dry run " : "hit ") + params);
    }
}
