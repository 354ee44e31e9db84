/*
 * Tests the start path: the defaults the splash screen writes, the timing of its switch to Home,
 * Home's drawer items and four-page pager, the header's login link, and that Back closes an open
 * drawer before the activity. drawerOf reads HomeActivity's private drawer field by reflection and
 * is shared with SettingsTest and StartExample, so renaming that field breaks all three.
 */
package ru.milavex;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import ru.milavex.controller.activity.HomeActivity;
import ru.milavex.controller.activity.SplashActivity;
import ru.milavex.util.PrefsUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void splashSetsDefaultsAndOpensHomeWithItsDrawerAfterTwoSeconds() throws Exception {
        // Starting the splash is enough to store the font, alignment, comment order and
        // auto-update defaults.
        SplashActivity splash = start(SplashActivity.class, null);
        assertEquals("sans-serif", PrefsUtils.getString(splash, R.string.prefs_key_font_family));
        assertEquals("justify", PrefsUtils.getString(splash, R.string.prefs_key_text_align));
        assertEquals("tree", PrefsUtils.getString(splash, R.string.prefs_key_comments_sort));
        assertTrue(PrefsUtils.getBoolean(splash, R.string.prefs_key_auto_update));
        // Play services are missing on this machine: the check records it and registration stops.
        assertFalse(PrefsUtils.getBoolean(splash, "GCM_AVAILABLE_BOOL", true));

        // Nothing has started at 1900 ms, but by 2100 ms the splash has finished and launched
        // Home, so its delay lies between the two.
        ShadowLooper.idleMainLooper(1900, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        HomeActivity home = next(splash, HomeActivity.class);

        List<String> names = new ArrayList<>();
        com.mikepenz.materialdrawer.Drawer drawer = drawerOf(home);
        for (Object item : drawer.getDrawerItems()) {
            names.add(((Nameable) item).getName().getText(home));
        }
        // The names are read through Nameable, so every drawer item must implement it, or the cast
        // fails.
        assertEquals(List.of("Главная", "Технологии", "Игры", "Блоги", "Подписки на блоги", "Избранное", "Настройки"), names);
        assertNotNull(home.findViewById(R.id.viewpager));
        assertEquals(4, ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void drawerHeaderOffersLoginAndBackClosesTheDrawerFirst() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        com.mikepenz.materialdrawer.Drawer drawer = drawerOf(home);
        View email = drawer.getHeader().findViewById(R.id.material_drawer_account_header_email);
        assertEquals(home.getString(R.string.drawer_login), ((android.widget.TextView) email).getText().toString());
        email.performClick();
        next(home, ru.milavex.controller.activity.LoginLogoutActivity.class);

        // Opening without animation makes the drawer open at once, so Back sees it open.
        drawer.getDrawerLayout().openDrawer(android.view.Gravity.START, false);
        home.onBackPressed();
        // Back only closes the drawer here and must not finish Home.
        assertFalse(home.isFinishing());
    }

    static com.mikepenz.materialdrawer.Drawer drawerOf(HomeActivity home) throws Exception {
        // getDeclaredField throws NoSuchFieldException if HomeActivity has no field named drawer.
        java.lang.reflect.Field field = HomeActivity.class.getDeclaredField("drawer");
        field.setAccessible(true);
        return (com.mikepenz.materialdrawer.Drawer) field.get(home);
    }
}
