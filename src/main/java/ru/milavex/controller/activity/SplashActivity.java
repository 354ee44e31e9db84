/*
 * Shows a splash layout, fills missing display preferences with defaults, tries a
 * push-notification subscription when needed, and opens HomeActivity after a two-second delay.
 * Each start also logs two session analytics events, one for network type and one for login state.
 * The delayed runnable and goHomeActivity share the goHomePerformed flag, so HomeActivity is
 * opened only once.
 */
package ru.milavex.controller.activity;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import ru.milavex.R;
import ru.milavex.analytics.Action;
import ru.milavex.analytics.Analytics;
import ru.milavex.analytics.Category;
import ru.milavex.controller.activity.base.BaseActivity;
import ru.milavex.gcm.RegistrationIntentService;
import ru.milavex.util.AuthenticationUtils;
import ru.milavex.util.Logger;
import ru.milavex.util.NetworkUtils;
import ru.milavex.util.PrefsUtils;

public class SplashActivity extends BaseActivity {

    private Logger logger = Logger.getLogger(SplashActivity.class);

    /**
     * Set by goHomeActivity before it starts HomeActivity; the delayed runnable reads it.
     */
    private boolean goHomePerformed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);
        initialSetup();
        goHomeActivityDelayed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, so these events can be sent more than
        // once per instance. Any state other than Wi-Fi is reported as cellular.
        Analytics.event(this, Category.USER_PREFS, Action.SESSION_START,
                NetworkUtils.connectedToWiFi(this) ? "CONNECTED_TO_WIFI" : "CONNECTED_TO_CELLULAR");
        Analytics.event(this, Category.USER_PREFS, Action.SESSION_START,
                AuthenticationUtils.isLoggedIn(this) ? "AUTHENTICATED" : "NOT_AUTHENTICATED");
    }

    /**
     * Runs before the delayed navigation is scheduled, so the defaults are written before
     * HomeActivity opens.
     */
    private void initialSetup() {
        setInitialFontStyle();
        setInitialTextAlign();
        setInitialCommentSort();
        // With readAgain false, the XML defaults are applied only if they have not been applied
        // before, so later user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.prefs_settings_main, false);
        // Subscribes only when GCM is not marked unavailable (a missing value counts as available)
        // and no token has been recorded as sent (a missing value counts as not sent).
        if (PrefsUtils.getBoolean(this, "GCM_AVAILABLE_BOOL", true) &&
                !PrefsUtils.getBoolean(this, "GCM_TOKEN_SENT_BOOL", false)) {
            RegistrationIntentService.tryToSubscribeToPushNotifications(this);
        }
    }

    /**
     * Each of the three setInitial methods treats an empty stored string as unset and writes
     * element 0 of a resource array. This one reads the entries array, while the two below read
     * entry-values arrays.
     */
    private void setInitialFontStyle() {
        String key = getString(R.string.prefs_key_font_family);
        String value = PrefsUtils.getString(this, key);
        if (value.equals("")) {
            String defaultFontStyle = getResources().getStringArray(R.array.prefs_entries_font_family)[0];
            PrefsUtils.putString(this, key, defaultFontStyle);
        }
    }

    private void setInitialTextAlign() {
        String key = getString(R.string.prefs_key_text_align);
        String value = PrefsUtils.getString(this, key);
        if (value.equals("")) {
            String defaultTextAlign = getResources().getStringArray(R.array.prefs_entry_values_text_align)[0];
            PrefsUtils.putString(this, key, defaultTextAlign);
        }
    }

    private void setInitialCommentSort() {
        String key = getString(R.string.prefs_key_comments_sort);
        String value = PrefsUtils.getString(this, key);
        if (value.equals("")) {
            String defaultCommentSort = getResources().getStringArray(R.array.prefs_entry_values_comments_sort)[0];
            PrefsUtils.putString(this, key, defaultCommentSort);
        }
    }

    private void goHomeActivityDelayed() {
        // The Handler is created on the main thread, so run executes there once 2000 ms have
        // passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Guards against opening HomeActivity a second time, or after the user has left
                // the splash with back.
                if (!goHomePerformed && !isFinishing()) {
                    goHomeActivity();
                }
            }
        }, 2000);
    }

    private void goHomeActivity() {
        logger.d("go HomeActivity");
        // Set before starting HomeActivity, so a later run of the delayed runnable skips a second
        // start.
        goHomePerformed = true;
        HomeActivity.start(this);
        finish();
    }
}
