package ru.milavex;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.milavex.controller.activity.HomeActivity;
import ru.milavex.controller.activity.NewsItemActivity;
import ru.milavex.model.FeedType;
import ru.milavex.model.cache.NewsCache;
import ru.milavex.model.db.news.offline_news.OfflineNewsDatabase;
import ru.milavex.util.PrefsUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends AppTestSupport {

    private static final List<String> TECHNOLOGIES = List.of("Google выпустила Android 10 для разработчиков",
            "Тест: быстрая зарядка в бюджетных смартфонах", "Как устроены нейросети в камерах телефонов");

    @Test
    public void savedFeedAndItsArticleOpenOfflineAndARevisitShowsTheMemoryCopy() throws Exception {
        setOnline(true, true);
        pref(R.string.prefs_key_offline_articles_load, true);
        HomeActivity home = start(HomeActivity.class, null);
        // the popular tab is saved first and shares item 3 with technologies
        waitFor(() -> OfflineNewsDatabase.getNewsItem(10) != null);
        assertEquals(TECHNOLOGIES, feed(home, 1));
        waitFor(() -> OfflineNewsDatabase.getNewsItem(17) != null);

        server.stop(); // a revisit takes no request
        feed(home, 2);
        assertEquals(TECHNOLOGIES, feed(home, 1));

        setOnline(false, false);
        feed(home, 2);
        assertEquals(TECHNOLOGIES, feed(home, 1));
        ListView list = home.findViewById(R.id.news_list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        NewsItemActivity article = next(home, NewsItemActivity.class);
        assertEquals(TECHNOLOGIES.get(1), ((TextView) article.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void wifiOnlySavingSkipsMobileDataAndAutoUpdateOffReadsTheDatabase() throws Exception {
        setOnline(true, false);
        pref(R.string.prefs_key_offline_articles_load, true);
        pref(R.string.prefs_key_offline_articles_wifi, true);
        HomeActivity home = start(HomeActivity.class, null);
        assertEquals(TECHNOLOGIES, feed(home, 1));
        feed(home, 2);
        assertNull(OfflineNewsDatabase.getNewsItem(3));

        setOnline(true, true);
        NewsCache.getInstance().setNewsByFeedType(FeedType.TECHNOLOGIES.getCode(), null, 0);
        assertEquals(TECHNOLOGIES, feed(home, 1));
        waitFor(() -> OfflineNewsDatabase.getNewsItem(17) != null);

        pref(R.string.prefs_key_auto_update, false);
        NewsCache.getInstance().setNewsByFeedType(FeedType.TECHNOLOGIES.getCode(), null, 0);
        NewsCache.getInstance().setNewsByFeedType(FeedType.GAMES.getCode(), null, 0);
        server.stop(); // games were never saved: zero data
        assertTrue(feed(home, 2).isEmpty());
        assertEquals(TECHNOLOGIES, feed(home, 1));
    }

    private static void pref(int key, boolean value) {
        Context app = RuntimeEnvironment.getApplication();
        PrefsUtils.putBoolean(app, app.getString(key), value);
    }

    /** Chooses the drawer item and returns the titles its list shows, or none on zero data. */
    private static List<String> feed(HomeActivity home, int item) throws Exception {
        StartTest.drawerOf(home).setSelection(item, true);
        waitFor(() -> shown(home.findViewById(R.id.news_list)) || shown(home.findViewById(R.id.zero_data)));
        return rows(home);
    }

    private static List<String> rows(HomeActivity home) {
        ListView list = home.findViewById(R.id.news_list);
        return shown(list) ? rowTexts(list, R.id.title) : List.of();
    }
}
