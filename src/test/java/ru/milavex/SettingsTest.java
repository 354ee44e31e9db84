/*
 * One long test opens the settings screen from Home's drawer and checks every preference title,
 * which rows are enabled, and that the cache, login, font size and image choices take effect. row
 * and click build a row's view from the list adapter rather than from what is laid out on screen.
 * Positions in the checks follow the fifteen titles asserted first, so a change in preference
 * order shifts every index below.
 */
package ru.milavex;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.milavex.controller.activity.HomeActivity;
import ru.milavex.controller.activity.LoginLogoutActivity;
import ru.milavex.controller.activity.NewsItemActivity;
import ru.milavex.util.PrefsUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    @Test
    public void settingsShowEveryPreferenceAndTakeEffectWhereRead() throws Exception {
        setOnline(true, true);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        PrefsUtils.putBoolean(home, "GCM_AVAILABLE_BOOL", false); // as the start stores it here
        // Drawer position 6 is the last drawer item, the settings entry.
        StartTest.drawerOf(home).setSelection(6, true);
        idle();
        ListView list = home.findViewById(android.R.id.list);
        assertEquals(List.of("Войти", "Регистрация", "Шрифт", "Размер шрифта, px", "Выравнивание текста",
                "Порядок комментариев", "Загружать изображения", "Изображения только по Wi-Fi",
                "Сохранять статьи для офлайн-чтения", "Сохранять статьи только по Wi-Fi",
                "Обновлять ленты автоматически", "Уведомления о новостях", "Уведомления о записях в блогах",
                "Уведомления об ответах на комментарии", "Очистить кэш изображений"),
                rowTexts(list, android.R.id.title));
        // Rows 11 to 13 are the three notification toggles, expected disabled after the GCM
        // availability flag above is set false.
        for (int i = 11; i <= 13; i++) {
            assertFalse(row(list, i).isEnabled());
        }
        // Registration is enabled while nobody is logged in.
        assertTrue(row(list, 1).isEnabled());

        // The same key "a" goes into both image caches, so clearing can be checked in each.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ImageLoader.getInstance().getMemoryCache().put("a", bitmap);
        ImageLoader.getInstance().getDiskCache().save("a", bitmap);
        // Row 14 clears the image cache; afterwards the memory cache has no keys and the disk file
        // for "a" is gone.
        click(list, 14);
        assertEquals("Кэш очищен", latestToast());
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
        assertFalse(ImageLoader.getInstance().getDiskCache().get("a").exists());

        click(list, 0);
        LoginLogoutActivity login = next(home, LoginLogoutActivity.class);
        submitLogin(login, "reader", "secret");
        waitFor(login::isFinishing);
        // Pausing and resuming makes the settings list refresh, so the first row shows the
        // logged-in user and registration turns disabled.
        controller.pause().resume();
        assertEquals("Вы вошли как", rowTexts(list, android.R.id.title).get(0));
        assertEquals("reader", rowTexts(list, android.R.id.summary).get(0));
        assertFalse(row(list, 1).isEnabled());

        // Row 3 opens the font size dialog and its fourth choice is picked, which the HTML check
        // below expects to be 20px.
        click(list, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        // Row 6 toggles image loading, so the article must use the small stub image instead of
        // remote pictures.
        click(list, 6);
        NewsItemActivity article = start(NewsItemActivity.class, new Intent(home, NewsItemActivity.class)
                .putExtra("NewsItem_KEY_ID", 3).putExtra("NewsItem_KEY_ITEM_TYPE", "news"));
        WebView web = article.findViewById(R.id.news_content);
        // The article loads its HTML asynchronously into the WebView, so the test waits for the
        // first loadDataWithBaseURL call.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Font family and alignment come from the defaults the splash stores, the size from the
        // choice above.
        assertTrue(html.contains("font-size: 20px; font-family: sans-serif; text-align: justify"));
        assertTrue(html.contains("src=\"file:///android_res/drawable/image_stub_small.png\""));
    }

    /**
     * A fresh view is built for the position and its title view returned, so the enabled state is
     * read from the title.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(android.R.id.title);
    }

    /**
     * The click uses a freshly built row view with id equal to position, and idling runs whatever
     * the click posts.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }
}
