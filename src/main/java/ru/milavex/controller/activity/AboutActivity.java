/*
 * Shows the installed version name on a screen whose toolbar has an up arrow.
 */
package ru.milavex.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import ru.milavex.R;
import ru.milavex.controller.activity.base.BaseBackActivity;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_screen);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.main_menu_about);

        String version;
        try {
            // The version is read from the package manager. If the package lookup fails, an empty
            // string goes into the about_version text instead.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
    }

    /**
     * Opens the screen from any context and puts no extras in the intent.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }
}
