/*
 * Base screen that reports start and stop to Analytics and can put off an action until the user
 * logs in. showLoginForTask stores a Runnable and opens the login screen, and onActivityResult
 * runs it when the login result (request code 1) returns RESULT_OK.
 */
package ru.milavex.controller.activity.base;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import ru.milavex.analytics.Analytics;
import ru.milavex.controller.activity.LoginLogoutActivity;
import ru.milavex.util.AuthenticationUtils;

public class BaseActivity extends AppCompatActivity {

    /**
     * Holds one pending action; a second showLoginForTask call replaces the first before it has
     * run.
     */
    private Runnable currentTask;

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.gaStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.gaStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1 is the login request code
        if (1 == requestCode) {
            // A cancelled or failed login leaves the task stored; it is cleared only after it has
            // run.
            if (resultCode == RESULT_OK && currentTask != null) {
                currentTask.run();
                currentTask = null;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected boolean isAuthenticated(){
        return AuthenticationUtils.isLoggedIn(this);
    }

    public void showLoginForTask(Runnable task) {
        this.currentTask = task;
        LoginLogoutActivity.startForResult(this);
    }
}
