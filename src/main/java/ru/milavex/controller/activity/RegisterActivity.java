/*
 * Collects a login, an email and a password typed twice, checks them locally, and posts them to
 * the registration endpoint through UserApi. While the request runs, the button is swapped for a
 * loading view. A successful reply replaces the form with a formatted success message; a rejected
 * reply shows the server's description or a generic failure text as a toast. Views are looked up
 * once in onCreate and reused by the click handlers, and a second link opens the login screen.
 */
package ru.milavex.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import ru.milavex.R;
import ru.milavex.analytics.Action;
import ru.milavex.analytics.Analytics;
import ru.milavex.analytics.Category;
import ru.milavex.controller.activity.base.BaseBackActivity;
import ru.milavex.model.GetObjectCallback;
import ru.milavex.model.api.user.UserApi;
import ru.milavex.model.api.user.objects.UserResponse;
import ru.milavex.util.NetworkUtils;
import ru.milavex.util.ViewUtils;

public class RegisterActivity extends BaseBackActivity {

    private UserApi api;

    private EditText etLogin;
    private EditText etEmail;
    private EditText etPassword;
    private EditText etPasswordConfirm;
    private Button btnRegisterGo;

    private View vRegisterFrame;
    private View vRegisterLoading;

    private TextView tvRegisterSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_screen);

        vRegisterFrame = findViewById(R.id.register_frame);
        etLogin = (EditText) findViewById(R.id.input_login);
        etEmail = (EditText) findViewById(R.id.input_email);
        etPassword = (EditText) findViewById(R.id.input_password);
        etPasswordConfirm = (EditText) findViewById(R.id.input_password_confirm);
        btnRegisterGo = (Button) findViewById(R.id.register_go);
        vRegisterLoading = findViewById(R.id.register_loading);
        tvRegisterSuccess = (TextView) findViewById(R.id.register_success);

        api = new UserApi();

        // Sets the initial state (form shown, success text hidden, button shown instead of the
        // loading view) before any handler can run.
        showRegistrationForm();

        btnRegisterGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.event(RegisterActivity.this, Category.USER_ACTION,
                        Action.BUTTON_PRESSED, "RegisterPressed");

                // Checked before the fields, so an offline user sees only the network message.
                if (NetworkUtils.deviceIsOffline(RegisterActivity.this)) {
                    Toast.makeText(RegisterActivity.this, R.string.need_internet,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                final String login = etLogin.getText().toString();
                final String email = etEmail.getText().toString();
                String password = etPassword.getText().toString();
                String passwordConfirm = etPasswordConfirm.getText().toString();

                // All four fields must be non-empty; spaces count as filled.
                if (login.isEmpty() || email.isEmpty() || password.isEmpty() || passwordConfirm.isEmpty()) {
                    Toast.makeText(RegisterActivity.this, R.string.need_to_fill_all_fields,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Exact, case-sensitive comparison; the confirmation is only checked here and is
                // never sent.
                if (!password.equals(passwordConfirm)) {
                    Toast.makeText(RegisterActivity.this, R.string.passwords_do_not_match,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                ViewUtils.showViewHideView(vRegisterLoading, btnRegisterGo);

                HashMap<String, String> requestParams = new HashMap<>();
                requestParams.put("login", login);
                requestParams.put("email", email);
                requestParams.put("password", password);

                // A failed transport goes to onFailure, while a reply in which the server rejects
                // the registration arrives in onSuccess with isRequestSuccessful false.
                api.post("https://www.news-portal.example/api/1.0/method/user/register.php", requestParams, new GetObjectCallback<UserResponse>() {
                    @Override
                    public void onSuccess(UserResponse userResponse) {

                        // Restored before branching, so both outcomes leave the button usable
                        // again.
                        ViewUtils.showViewHideView(btnRegisterGo, vRegisterLoading);

                        if (userResponse.isRequestSuccessful()) {
                            showRegisteredSuccessfully(login, email);
                        } else {
                            String desc = userResponse.getDescription();
                            // A non-empty server description is rendered as HTML; a null or empty
                            // one falls back to the register_failure string.
                            Toast.makeText(RegisterActivity.this, (desc != null && !desc.isEmpty() ? Html.fromHtml(desc) : getString(R.string.register_failure)),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure() {
                        ViewUtils.showViewHideView(btnRegisterGo, vRegisterLoading);
                        Toast.makeText(RegisterActivity.this, R.string.register_failure,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        findViewById(R.id.enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.event(RegisterActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "Register.ToLogin");
                // Opens the login screen on top of this one without finishing it.
                LoginLogoutActivity.start(RegisterActivity.this);
            }
        });
    }

    private void showRegistrationForm() {
        vRegisterFrame.setVisibility(View.VISIBLE);
        tvRegisterSuccess.setVisibility(View.GONE);
        ViewUtils.showViewHideView(btnRegisterGo, vRegisterLoading);
    }

    /**
     * Hides the form for good; login and email are the values captured when the button was
     * pressed, filled into the register_success format in that order, and the result is rendered
     * as HTML.
     */
    private void showRegisteredSuccessfully(String login, String email) {
        vRegisterFrame.setVisibility(View.GONE);
        tvRegisterSuccess.setVisibility(View.VISIBLE);

        String text = String.format(getString(R.string.register_success), login, email);
        tvRegisterSuccess.setText(Html.fromHtml(text));
    }

    public static void start(Context c) {
        Intent intent = new Intent(c, RegisterActivity.class);
        c.startActivity(intent);
    }
}
