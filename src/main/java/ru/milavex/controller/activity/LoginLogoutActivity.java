/*
 * Shows either a login form or a logout panel on one screen, choosing between them by whether a
 * login name is stored in preferences. Logging in chains two network calls. The first posts the
 * credentials and returns a token, which is handed to NewApi.setUserToken before the second call
 * fetches the user profile with no parameters of its own. The session is recorded through
 * AuthenticationUtils and the activity finished only when both calls succeed. A global-layout
 * listener compares the root view's height with the content height to guess when the soft keyboard
 * is open, and hides the register link meanwhile.
 */
package ru.milavex.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import ru.milavex.R;
import ru.milavex.analytics.Action;
import ru.milavex.analytics.Analytics;
import ru.milavex.analytics.Category;
import ru.milavex.controller.activity.base.BaseBackActivity;
import ru.milavex.gcm.RegistrationIntentService;
import ru.milavex.model.GetObjectCallback;
import ru.milavex.model.api.NewApi;
import ru.milavex.model.api.user.User;
import ru.milavex.model.api.user.objects.AuthorizeResponse;
import ru.milavex.util.AuthenticationUtils;
import ru.milavex.util.Logger;
import ru.milavex.util.NetworkUtils;
import ru.milavex.util.PrefsUtils;
import ru.milavex.util.ViewUtils;

public class LoginLogoutActivity extends BaseBackActivity {

    private static final Logger logger = Logger.getLogger(LoginLogoutActivity.class);

    private NewApi api;

    private EditText etLogin;
    private EditText etPassword;
    private Button btnLoginGo;

    private TextView tvUsername;
    private Button btnLogoutGo;

    private View vLoginFrame;
    private View vLoginLoading;
    private View vLogoutFrame;
    private View vLogoutLoading;

    /**
     * Set once attachKeyboardListeners registers the listener; onDestroy removes the listener only
     * when this is true, because rootLayout is still null otherwise.
     */
    private boolean keyboardListenersAttached = false;
    private ViewGroup rootLayout;
    /**
     * Null until the first layout pass, then fixed for the life of the activity; later height
     * differences are compared against it.
     */
    private Integer heightDiffBaseLine;

    /**
     * Runs on every layout pass of the view tree, so it can toggle the register link many times as
     * the window resizes; it reads rootLayout, which attachKeyboardListeners sets before
     * registering it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            // The root view spans the whole window while rootLayout shrinks when the keyboard
            // takes space, so the gap grows with the keyboard; e.g. window 1920 and content 1820
            // give 100.
            int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
            logger.d("Current diff: %d", heightDiff);

            // the first measured difference is taken as the "keyboard hidden" baseline
            if (heightDiffBaseLine == null) {
                heightDiffBaseLine = heightDiff;
                logger.d("Set baseline diff: %d", heightDiff);
            }

            // Any growth over the baseline, even one pixel, counts as a shown keyboard. With a
            // baseline of 100, a diff of 900 calls onShowKeyboard(900) and a diff of 100 calls
            // onHideKeyboard.
            if (heightDiff > heightDiffBaseLine) {
                onShowKeyboard(heightDiff);
            } else {
                // hide keyboard
                onHideKeyboard();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new NewApi();


        setContentView(R.layout.login_logout_screen);

        vLoginFrame = findViewById(R.id.login_frame);
        vLogoutFrame = findViewById(R.id.logout_frame);

        // An empty string is treated as no stored login; any other value is the name shown on the
        // logout panel.
        String loggedInUser = PrefsUtils.getString(this, "KEY_USER_LOGIN");
        if (loggedInUser.equals("")) {
            showLogin();
        } else {
            showLogout(loggedInUser);
        }

        // Must follow setContentView, since attaching looks up root_view in the inflated layout.
        attachKeyboardListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (keyboardListenersAttached) {
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
    }

    /**
     * keyboardHeight is the whole height difference, baseline included, and is only logged.
     */
    private void onShowKeyboard(int keyboardHeight) {
        logger.d("show keyboard %d", keyboardHeight);
        findViewById(R.id.register).setVisibility(View.GONE);
    }

    private void onHideKeyboard() {
        logger.d("Hod keyboard");
        findViewById(R.id.register).setVisibility(View.VISIBLE);
    }

    /**
     * A repeated call returns early, so the listener is registered at most once per activity.
     */
    private void attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return;
        }

        rootLayout = (ViewGroup) findViewById(R.id.root_view);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        keyboardListenersAttached = true;
    }

    /**
     * Can run more than once, from onCreate and again from the logout button; the btnLoginGo null
     * check limits view lookup and listener wiring to the first call.
     */
    private void showLogin() {
        vLoginFrame.setVisibility(View.VISIBLE);
        vLogoutFrame.setVisibility(View.GONE);

        if (btnLoginGo == null) {
            etLogin = (EditText) findViewById(R.id.input_login);
            etPassword = (EditText) findViewById(R.id.input_password);
            btnLoginGo = (Button) findViewById(R.id.login_go);
            vLoginLoading = findViewById(R.id.login_loading);

            btnLoginGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.event(LoginLogoutActivity.this, Category.USER_ACTION,
                            Action.BUTTON_PRESSED, "Login.LoginGo");

                    // Connectivity is checked before the fields, so an offline user sees only the
                    // network message.
                    if (NetworkUtils.deviceIsOffline(LoginLogoutActivity.this)) {
                        Toast.makeText(LoginLogoutActivity.this, R.string.need_internet,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final String login = etLogin.getText().toString();
                    String password = etPassword.getText().toString();

                    // Only empty strings are rejected; input made of spaces is sent as typed.
                    if (login.isEmpty() || password.isEmpty()) {
                        Toast.makeText(LoginLogoutActivity.this, R.string.need_to_fill_all_fields,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The button stays hidden while the requests run; success and both failure
                    // paths swap it back.
                    ViewUtils.showViewHideView(vLoginLoading, btnLoginGo);

                    HashMap<String, String> requestParams = new HashMap<>();
                    requestParams.put("login", login);
                    requestParams.put("password", password);
                    api.post("https://www.news-portal.example/api/2.0/method/user/auth.token.php", requestParams,
                        new GetObjectCallback<AuthorizeResponse>() {
                            @Override
                            public void onSuccess(final AuthorizeResponse userToken) {
                                // Stored before the profile request is posted, since that request
                                // passes null parameters.
                                NewApi.setUserToken(userToken.getUserToken());
                                api.post("https://www.news-portal.example/api/2.0/method/user/get.php", null,
                                        new GetObjectCallback<User>() {
                                            @Override
                                            public void onSuccess(User user) {
                                                ViewUtils.showViewHideView(btnLoginGo, vLoginLoading);
                                                AuthenticationUtils.login(LoginLogoutActivity.this, user, userToken);
                                                // Opened through startForResult, the caller gets
                                                // RESULT_OK with an empty intent; opened through
                                                // start there is no calling activity, so the logout
                                                // panel is filled in for the typed login before
                                                // finish closes the screen.
                                                if (getCallingActivity() != null) {
                                                    setResult(RESULT_OK, new Intent());
                                                } else {
                                                    showLogout(login);
                                                }

                                                // A missing GCM_AVAILABLE_BOOL preference counts as
                                                // true, so the subscription is tried unless GCM has
                                                // been marked unavailable.
                                                if (PrefsUtils.getBoolean(LoginLogoutActivity.this,
                                                        "GCM_AVAILABLE_BOOL", true)) {
                                                    RegistrationIntentService.tryToSubscribeToPushNotifications(
                                                            LoginLogoutActivity.this);
                                                }
                                                // Reached on both branches, so any successful login
                                                // closes this screen.
                                                finish();
                                            }

                                            @Override
                                            public void onFailure() {
                                                // Reached after the token request already succeeded
                                                // and a token was stored, which onLoginFailure
                                                // follows with a logout.
                                                onLoginFailure();
                                            }
                                        }, new TypeToken<User>() {});
                            }
                            @Override
                            public void onFailure() {
                                onLoginFailure();
                            }
                        }, new TypeToken<AuthorizeResponse>() {});
                }
            });

            findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.event(LoginLogoutActivity.this, Category.USER_ACTION,
                            Action.BUTTON_PRESSED, "Login.Register");

                    RegisterActivity.start(LoginLogoutActivity.this);
                }
            });
        }

        // Resets the login panel to its button state every time it is shown, not only on the first
        // call.
        ViewUtils.showViewHideView(btnLoginGo, vLoginLoading);
    }

    /**
     * Shared by both request failures: logs out, restores the button in place of the loading view,
     * and shows a toast.
     */
    private void onLoginFailure() {
        AuthenticationUtils.logout(LoginLogoutActivity.this);
        ViewUtils.showViewHideView(btnLoginGo, vLoginLoading);
        Toast.makeText(LoginLogoutActivity.this, R.string.login_failure,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Like showLogin, looks up views and wires the logout button only on the first call, but sets
     * the displayed name on every call.
     */
    private void showLogout(String username) {
        vLoginFrame.setVisibility(View.GONE);
        vLogoutFrame.setVisibility(View.VISIBLE);

        if (btnLogoutGo == null) {
            tvUsername = (TextView) findViewById(R.id.username);
            btnLogoutGo = (Button) findViewById(R.id.logout_go);
            vLogoutLoading = findViewById(R.id.logout_loading);

            btnLogoutGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.event(LoginLogoutActivity.this, Category.USER_ACTION,
                            Action.BUTTON_PRESSED, "Login.LogoutGo");

                    // Switches to the login panel and then finishes, so the screen closes instead
                    // of staying on the form.
                    AuthenticationUtils.logout(LoginLogoutActivity.this);
                    showLogin();
                    finish();
                }
            });
        }

        tvUsername.setText(username);

        ViewUtils.showViewHideView(btnLogoutGo, vLogoutLoading);
    }

    /**
     * Request code 1 is what the caller receives in onActivityResult.
     */
    public static void startForResult(Activity activity) {
        Intent intent = new Intent(activity, LoginLogoutActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Started without a result, so getCallingActivity returns null and a successful login takes
     * the showLogout branch.
     */
    public static void start(Context c) {
        Intent intent = new Intent(c, LoginLogoutActivity.class);
        c.startActivity(intent);
    }
}
