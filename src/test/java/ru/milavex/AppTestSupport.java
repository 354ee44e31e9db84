/*
 * Base for Robolectric tests that drive the app against a NewsPortalServer started before each
 * test. startServer sets the api.base property so Api.mapUrl sends every request to that server.
 * It also loads the default settings and empties NewsCache's maps so cached feeds do not carry
 * over between tests; stopServer clears the property again. Tests run the main looper through
 * waitFor or idle so posted callbacks get delivered. They then read screens, lists and toasts with
 * the view helpers and switch connectivity with setOnline.
 */
package ru.milavex;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import newsportal.stub.NewsPortalServer;
import ru.milavex.model.cache.NewsCache;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in server for each test, points the app at it and waits for answers the way the
 * main looper receives them.
 */
public abstract class AppTestSupport {

    protected NewsPortalServer server;

    @Before
    public void startServer() throws Exception {
        server = new NewsPortalServer();
        // server.start() returns the base that replaces the scheme and host of each request URL.
        System.setProperty("api.base", server.start());
        // false means only keys not yet stored get their defaults from the settings XML.
        PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), R.xml.prefs_settings_main, false);
        // NewsCache is a singleton, so its private maps are swapped by reflection for fresh empty
        // SparseArrays. Renaming those fields breaks every test built on this class.
        for (String name : new String[]{"newsByFeedTypeMap", "newsByIdMap", "pagesCountByFeedType"}) {
            Field field = NewsCache.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(NewsCache.getInstance(), new SparseArray<>());
        }
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so code run without the server uses URLs as written.
        System.clearProperty("api.base");
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is checked before each pass, so the condition is polled about every 20 ms
        // until 10 s have passed.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Queued main-looper tasks run first, so callbacks posted by finished requests are
                // visible to the condition.
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception from the condition or the sleep fails the test as an AssertionError.
            throw new AssertionError(e);
        }
        fail("condition not met in 10 s");
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** The activity the given one started last, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next started intent off the shadow's queue, so each call consumes one. A null
        // intent or a different target class fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
        }
        return start(type, intent);
    }

    public static boolean shown(View view) {
        return view != null && view.isShown();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static void submitLogin(Activity login, String name, String password) {
        submitLogin(login.getWindow().getDecorView(), name, password);
    }

    /** Fills the login form the view holds and sends it. */
    public static void submitLogin(View root, String name, String password) {
        ((TextView) root.findViewById(R.id.input_login)).setText(name);
        ((TextView) root.findViewById(R.id.input_password)).setText(password);
        // The click goes through the button's own listener, just as a user tap would.
        root.findViewById(R.id.login_go).performClick();
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the list's rows, laid out as the screen would. */
    public static List<String> rowTexts(ListView list, int textViewId) {
        // The tall 20000 px layout lets the list settle. The texts come from a fresh getView for
        // each adapter position, and rows without the given TextView are skipped.
        layOut(list, 20000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(textViewId);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** Measures and lays the list out 1080 px wide and the given height tall. */
    public static void layOut(ListView list, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
    }

    /** Scrolls the list to its top and then to its last row, as a user reaching the bottom. */
    public static void scrollToEnd(ListView list) {
        // Each setSelection is followed by a layout pass so the new position takes effect before
        // the next step.
        for (int position : new int[]{0, list.getCount() - 1}) {
            list.setSelection(position);
            layOut(list, 600);
        }
    }

    /**
     * Sets the active network: online gives a connected Wi-Fi or mobile network, and offline gives
     * none.
     */
    public static void setOnline(boolean online, boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(cm).setActiveNetworkInfo(info);
        if (info != null) {
            shadowOf(cm).setNetworkInfo(info.getType(), info);
        }
        // When wifi is false the Wi-Fi entry is cleared, so a lookup of the Wi-Fi network finds
        // none even while online over mobile.
        if (!wifi) {
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        }
    }

    public static void idle() {
        // Runs the tasks queued on the main looper without waiting, unlike waitFor, which polls
        // for up to 10 s.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
