/*
 * Robolectric tests drive the login, logout and registration screens and check the drawer header
 * text, the stored user token and the toasts shown for rejected input. Activities are built and
 * chained through the AppTestSupport helpers start, next, submitLogin and waitFor, while header
 * reads Home's account line and fill types and submits the registration form. Input rejected
 * before any request gets its toast at once, but answers from the server arrive later and are
 * waited for.
 */
package ru.milavex;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ru.milavex.controller.activity.HomeActivity;
import ru.milavex.controller.activity.LoginLogoutActivity;
import ru.milavex.controller.activity.RegisterActivity;
import ru.milavex.util.AuthenticationUtils;
import ru.milavex.util.PrefsUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    @Test
    public void headerLoginShowsFullNameAndLogoutClearsIt() {
        // setup() runs the whole create, start and resume sequence, so the header is already drawn
        // before its first read.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("Войти", header(home.get()));
        home.get().findViewById(R.id.material_drawer_account_header_email).performClick();
        // Clicking the header must start the login screen for a result with request code 1, which
        // is what lets Home react when login finishes.
        ShadowActivity.IntentForResult started = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        LoginLogoutActivity login = start(LoginLogoutActivity.class, started.intent);
        // The login activity is built directly from the captured intent, so its calling activity
        // is set by hand to point back at Home.
        shadowOf(login).setCallingActivity(home.get().getComponentName());
        // Home is paused while login is in front and resumed afterwards, as it would be on a
        // device, so the header check runs after a real resume.
        home.pause();
        submitLogin(login, "reader", "secret");
        // The login request completes asynchronously, so the test waits until the screen finishes
        // itself before reading the result code.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        home.resume();
        assertEquals("Иван Петров", header(home.get()));
        assertFalse(PrefsUtils.getString(login, "KEY_USER_TOKEN").isEmpty());

        // Once a token is stored, the same activity serves as the logout screen and shows the
        // current login.
        LoginLogoutActivity.start(home.get());
        LoginLogoutActivity logout = next(home.get(), LoginLogoutActivity.class);
        assertEquals("reader", text(logout, R.id.username));
        logout.findViewById(R.id.logout_go).performClick();
        // Clearing the token happens within the click itself, so no wait is needed here.
        assertEquals("", PrefsUtils.getString(logout, "KEY_USER_TOKEN"));
        // The pause and resume make Home refresh the header, which must fall back to the login
        // prompt.
        home.pause().resume();
        assertEquals("Войти", header(home.get()));
    }

    @Test
    public void loginToastsEmptyFieldOfflineAndWrongPassword() {
        LoginLogoutActivity login = start(LoginLogoutActivity.class, null);
        // An empty password is rejected locally and the toast appears immediately, without any
        // request.
        submitLogin(login, "reader", "");
        assertEquals("Заполните все поля", latestToast());
        setOnline(false, false);
        submitLogin(login, "reader", "secret");
        assertEquals("Нет подключения к интернету", latestToast());
        setOnline(true, true);
        submitLogin(login, "reader", "wrong");
        // A wrong password is only refused by the server, so the toast is awaited, and the login
        // button must still be shown so the user can retry.
        waitFor(() -> "Неверный логин или пароль".equals(latestToast()));
        assertTrue(shown(login.findViewById(R.id.login_go)));
        assertFalse(AuthenticationUtils.isLoggedIn(login));
    }

    @Test
    public void registeredUserSeesLoginAndEmailThenLogsInAndHeaderShowsLogin() {
        LoginLogoutActivity from = start(LoginLogoutActivity.class, null);
        from.findViewById(R.id.register).performClick();
        RegisterActivity register = next(from, RegisterActivity.class);
        fill(register, "newbie", "newbie@example.com", "pass1", "pass1");
        waitFor(() -> shown(register.findViewById(R.id.register_success)));
        assertEquals("Регистрация прошла успешно. Логин: newbie, e-mail: newbie@example.com.", text(register, R.id.register_success));

        register.findViewById(R.id.enter).performClick();
        LoginLogoutActivity login = next(register, LoginLogoutActivity.class);
        submitLogin(login, "newbie", "pass1");
        waitFor(login::isFinishing);
        // Unlike the first test, the header of a freshly started Home is expected to show the
        // login itself.
        assertEquals("newbie", header(start(HomeActivity.class, null)));
    }

    @Test
    public void registrationToastsEmptyFieldMismatchAndServersRefusal() {
        RegisterActivity register = start(RegisterActivity.class, null);
        // An empty e-mail and mismatched passwords are both caught before any request, so their
        // toasts are checked without waiting.
        fill(register, "newbie", "", "pass1", "pass1");
        assertEquals("Заполните все поля", latestToast());
        fill(register, "newbie", "newbie@example.com", "pass1", "pass2");
        assertEquals("Пароли не совпадают", latestToast());
        // The login already exists on the server, so this refusal arrives asynchronously and is
        // awaited.
        fill(register, "reader", "other@example.com", "pass1", "pass1");
        waitFor(() -> "Пользователь с таким логином уже существует".equals(latestToast()));
    }

    private static String header(HomeActivity home) {
        return text(home, R.id.material_drawer_account_header_email);
    }

    /**
     * The first four values go, in order, into login, e-mail, password and confirmation; fewer
     * than four throws ArrayIndexOutOfBoundsException and extras are ignored, then the form is
     * submitted.
     */
    private static void fill(RegisterActivity register, String... values) {
        int[] ids = {R.id.input_login, R.id.input_email, R.id.input_password, R.id.input_password_confirm};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) register.findViewById(ids[i])).setText(values[i]);
        }
        register.findViewById(R.id.register_go).performClick();
    }
}
