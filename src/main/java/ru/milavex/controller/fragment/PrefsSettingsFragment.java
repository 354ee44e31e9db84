/*
 * Builds the main settings screen from a preference XML and wires up its changing parts. onCreate
 * inflates the preferences once and attaches the clear-cache action. onResume re-reads the login
 * state and the stored notification flag every time the screen comes back, so changes made on
 * other screens show up without recreating it.
 */
package ru.milavex.controller.fragment;

import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import ru.milavex.R;
import ru.milavex.analytics.Action;
import ru.milavex.analytics.Analytics;
import ru.milavex.analytics.Category;
import ru.milavex.controller.helper.ImageLoaderHelper;
import ru.milavex.util.AuthenticationUtils;
import ru.milavex.util.PrefsUtils;

public class PrefsSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_settings_main);

        Preference prefClearCache = findPreference(getString(R.string.prefs_key_clear_cache));
        // Clicking clear-cache logs an analytics event, empties both the memory and the disk image
        // caches through ImageLoaderHelper, and shows a short toast; returning true marks the
        // click as handled.
        prefClearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Analytics.event(getContext(), Category.USER_ACTION, Action.BUTTON_PRESSED, "CacheCleared");
                ImageLoaderHelper.clearCache();
                Toast.makeText(getActivity(), R.string.cache_cleared, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Preference prefLogin = findPreference(getString(R.string.prefs_key_login));
        Preference prefRegister = findPreference(getString(R.string.prefs_key_reg));

        // A logged-in user sees the login entry with the logged-in title and the username as its
        // summary, and registration is disabled; otherwise the summary is cleared and registration
        // is enabled again.
        if (AuthenticationUtils.isLoggedIn(getActivity())) {
            prefLogin.setTitle(R.string.prefs_settings_main_login_login);
            String username = AuthenticationUtils.getLoggedInUser(getActivity());
            prefLogin.setSummary(username);

            prefRegister.setEnabled(false);
        } else {
            prefLogin.setTitle(R.string.prefs_settings_main_login_enter);
            prefLogin.setSummary(null);

            prefRegister.setEnabled(true);
        }

        if (getActivity() != null) {
            getActivity().setTitle(R.string.main_menu_settings);
        }

        // The three notification preferences are disabled when the stored flag is false; a missing
        // flag defaults to true, so they stay enabled until something stores false.
        if (!PrefsUtils.getBoolean(getContext(), "GCM_AVAILABLE_BOOL", true)) {
            findPreference(getString(R.string.prefs_key_notification_news)).setEnabled(false);
            findPreference(getString(R.string.prefs_key_notification_blog)).setEnabled(false);
            findPreference(getString(R.string.prefs_key_notification_comment)).setEnabled(false);
        }
    }

}
