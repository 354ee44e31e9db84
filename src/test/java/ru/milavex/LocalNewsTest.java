/*
 * Checks what the app keeps on the device: the offline database of saved items, the in-memory feed
 * cache, favourites, read marks, and the long-press preview on the home screen. The tests move
 * through HomeActivity's drawer. list selects an item and waits for either the news list or the
 * zero-data view, home does the same after going online, and preview long-presses a row and
 * returns the preview's favourite button. pref stores a boolean setting under the key its string
 * resource names. Several tests stop the server partway, so later screens must be served from
 * stored copies rather than new requests.
 */
package ru.milavex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.milavex.controller.activity.AddCommentActivity;
import ru.milavex.controller.activity.CommentsActivity;
import ru.milavex.controller.activity.FavouriteNewsItemActivity;
import ru.milavex.controller.activity.HomeActivity;
import ru.milavex.controller.activity.LoginLogoutActivity;
import ru.milavex.controller.activity.NewsItemActivity;
import ru.milavex.model.FeedType;
import ru.milavex.model.GetListCallback;
import ru.milavex.model.api.news.objects.NewsItem;
import ru.milavex.model.cache.NewsCache;
import ru.milavex.model.db.news.offline_news.OfflineNewsDatabase;
import ru.milavex.util.PrefsUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offline copy and memory cache of feeds, favourites, read marks and the preview; lists: technologies, popular for a revisit. */
@RunWith(RobolectricTestRunner.class)
public class LocalNewsTest extends AppTestSupport {

    /**
     * Item 3's title, first in the technologies section; TECHNOLOGIES is that section's list in
     * its shown order.
     */
    private static final String ITEM_3 = "Google выпустила Android 10 для разработчиков";
    private static final List<String> TECHNOLOGIES = List.of(ITEM_3,
            "Тест: быстрая зарядка в бюджетных смартфонах", "Как устроены нейросети в камерах телефонов");

    /**
     * The preview opens on technologies row 0, item 3, which has one comment and one tag; each of
     * its buttons is then tried in turn.
     */
    @Test
    public void longPressShowsThePreviewWhoseButtonsActAndATapOutsideClosesIt() throws Exception {
        HomeActivity home = home(1);
        preview(home, 0);
        View preview = home.findViewById(R.id.preview);
        assertTrue(shown(preview));
        assertEquals(ITEM_3, text(preview, R.id.title));
        assertEquals("1", text(preview, R.id.comments_count));
        assertEquals(1, ((ViewGroup) preview.findViewById(R.id.tags_container)).getChildCount());

        preview.findViewById(R.id.comments_count_frame).performClick();
        // The comments button passes the previewed item's id, 3, as the Comments_KEY_NEWS_ID
        // extra.
        assertEquals(3, next(home, CommentsActivity.class).getIntent().getIntExtra("Comments_KEY_NEWS_ID", 0));

        preview.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(ITEM_3 + " " + System.getProperty("api.base") + "/news/3/",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Writing a comment while logged out goes through login with request code 1 first, and
        // only then opens AddCommentActivity.
        preview.findViewById(R.id.write_comment).performClick();
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1, login.requestCode);
        LoginLogoutActivity loginScreen = start(LoginLogoutActivity.class, login.intent);
        submitLogin(loginScreen, "reader", "secret");
        waitFor(loginScreen::isFinishing);
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        next(home, AddCommentActivity.class);

        // A tap on the preview itself, away from its buttons, closes it.
        preview.performClick();
        assertFalse(shown(preview));
    }

    /**
     * Item 16 is favourited from its article and item 3 from the preview; favourites list the
     * newest first, so item 3 comes before item 16 as the first two technologies titles.
     */
    @Test
    public void favouritesFromArticleAndPreviewListNewestFirstOpenWithoutServerAndEmptyWhenRemoved() throws Exception {
        HomeActivity home = home(1);
        NewsItemActivity article = start(NewsItemActivity.class, new Intent(home, NewsItemActivity.class)
                .putExtra("NewsItem_KEY_ID", 16).putExtra("NewsItem_KEY_ITEM_TYPE", "news"));
        // The menu title switching to the remove text shows that the item is now a favourite.
        assertEquals("Удалить из избранного", toggleFavourite(article));

        View favourite = preview(home, 0);
        favourite.performClick(); // fetches the full item first
        waitFor(favourite::isSelected);

        // With the server stopped, the favourites section and the saved article must be read from
        // what was stored.
        server.stop();
        ListView favourites = list(home, 4);
        assertEquals(TECHNOLOGIES.subList(0, 2), rowTexts(favourites, R.id.title));
        favourites.performItemClick(favourites.getAdapter().getView(0, null, favourites), 0, 0);
        FavouriteNewsItemActivity saved = next(home, FavouriteNewsItemActivity.class);
        assertEquals(ITEM_3, text(saved.getWindow().getDecorView(), R.id.title));
        WebView web = saved.findViewById(R.id.news_content);
        // The saved copy keeps the article body, so its HTML still holds item 3's text with no
        // server running.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Подробности материала 3."));
        assertEquals("Добавить в избранное", toggleFavourite(saved));

        list(home, 1);
        // Back in technologies, row 1 is item 16, whose favourite button is still selected;
        // tapping it removes the last favourite, so section 4 then shows zero data.
        favourite = preview(home, 1);
        assertTrue(favourite.isSelected());
        favourite.performClick();
        list(home, 4);
        assertTrue(shown(home.findViewById(R.id.zero_data)));
    }

    /**
     * A blog post opened from favourites must still send votes; its like count goes from 5 to 6
     * for the logged-in writer.
     */
    @Test
    public void aSavedFavouritesLikeReachesTheServer() throws Exception {
        HomeActivity home = home(4);
        LoginLogoutActivity login = start(LoginLogoutActivity.class, null);
        submitLogin(login, "writer", "writer");
        waitFor(login::isFinishing);
        toggleFavourite(start(NewsItemActivity.class, new Intent(home, NewsItemActivity.class)
                .putExtra("NewsItem_KEY_ID", 20).putExtra("NewsItem_KEY_ITEM_TYPE", "blog_post")));
        ListView favourites = list(home, 4);
        favourites.performItemClick(favourites.getAdapter().getView(0, null, favourites), 0, 0);
        FavouriteNewsItemActivity saved = next(home, FavouriteNewsItemActivity.class);

        View like = saved.findViewById(R.id.raiting_top).findViewById(R.id.like_button);
        like.performClick();
        waitFor(like::isActivated);
        assertEquals("6", text(like, R.id.likes_count));
    }

    /**
     * Revisiting the popular tab shows its first title again and then appends page two once, to 14
     * items.
     */
    @Test
    public void aRevisitedFeedAppendsItsNextPageOnce() throws Exception {
        HomeActivity home = home(1);
        ListView popular = list(home, 0);
        assertEquals("Новый смартфон на Android получил складной экран", rowTexts(popular, R.id.title).get(0));
        waitFor(() -> popular.getCount() - 1 >= 14);
        // Idling after the count reaches 14 lets any second append run, so the exact row count
        // afterwards rules one out.
        idle();
        assertEquals(14, rowTexts(popular, R.id.title).size());
    }

    /**
     * A read row's image is drawn at alpha 0.7 and an unread one at 1. Opening row 1 marks it
     * read, and mark_read toggles row 2 on and off.
     */
    @Test
    public void openedOrMarkedItemsShowDimmedUntilMarkedUnread() throws Exception {
        HomeActivity home = home(1);
        ListView list = home.findViewById(R.id.news_list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        NewsItemActivity article = next(home, NewsItemActivity.class);
        waitFor(() -> text(article.getWindow().getDecorView(), R.id.title).length() > 0);
        assertEquals(List.of(1f, 0.7f, 1f), alphas(list));

        preview(home, 2);
        View markRead = home.findViewById(R.id.mark_read);
        markRead.performClick();
        assertEquals(List.of(1f, 0.7f, 0.7f), alphas(list));
        markRead.performClick();
        assertEquals(List.of(1f, 0.7f, 1f), alphas(list));

        // Marking all read dims every row and closes the preview; a new preview then shows its
        // mark-read button as selected.
        home.findViewById(R.id.mark_all_read).performClick();
        assertEquals(List.of(0.7f, 0.7f, 0.7f), alphas(list));
        assertFalse(shown(home.findViewById(R.id.preview)));
        preview(home, 0);
        assertTrue(markRead.isSelected());
    }

    @Test
    public void savedFeedAndItsArticleOpenOfflineAndARevisitShowsTheMemoryCopy() throws Exception {
        // With offline saving on, opening the home screen stores the popular tab's items, and item
        // 10 shows that has happened.
        setOnline(true, true);
        pref(R.string.prefs_key_offline_articles_load, true);
        HomeActivity home = start(HomeActivity.class, null);
        // the popular tab is saved first and shares item 3 with technologies
        waitFor(() -> OfflineNewsDatabase.getNewsItem(10) != null);
        assertEquals(TECHNOLOGIES, titles(home, 1));
        // Item 17 is stored only once the technologies section has been visited and saved.
        waitFor(() -> OfflineNewsDatabase.getNewsItem(17) != null);

        server.stop(); // a revisit takes no request
        titles(home, 2);
        assertEquals(TECHNOLOGIES, titles(home, 1));

        // Offline, both sections and the article at technologies row 1 open from the database,
        // including its body text.
        setOnline(false, false);
        titles(home, 2);
        assertEquals(TECHNOLOGIES, titles(home, 1));
        ListView list = home.findViewById(R.id.news_list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        NewsItemActivity article = next(home, NewsItemActivity.class);
        assertEquals(TECHNOLOGIES.get(1), text(article.getWindow().getDecorView(), R.id.title));
        assertTrue(shadowOf((android.webkit.WebView) article.findViewById(R.id.news_content))
                .getLastLoadDataWithBaseURL().data.contains("Подробности материала"));
    }

    /**
     * Saves 100 games items and then 10 more; reading the feed back must give exactly 100 distinct
     * ids, so the new items are kept without duplicating or dropping an id.
     */
    @Test
    public void aFullOfflinePoolGivesEachNewItemItsOwnOldestRow() {
        OfflineNewsDatabase.saveNewsList(FeedType.GAMES.getCode(), items(1000, 100));
        waitFor(() -> OfflineNewsDatabase.getNewsItem(1099) != null);
        OfflineNewsDatabase.saveNewsList(FeedType.GAMES.getCode(), items(2000, 10)); // rows saved in one ms are oldest
        waitFor(() -> OfflineNewsDatabase.getNewsItem(2009) != null);
        List<NewsItem> saved = new ArrayList<>();
        // Results arrive through the callback, so the test waits until the list has been filled.
        OfflineNewsDatabase.getNewsListAsync(FeedType.GAMES.getCode(), new GetListCallback<NewsItem>() {
            public void onSuccess(List<NewsItem> result) {
                saved.addAll(result);
            }

            public void onFailure() {
            }
        });
        waitFor(() -> !saved.isEmpty());
        assertEquals(100, saved.stream().mapToInt(NewsItem::getNewsId).distinct().count());
    }

    /**
     * Builds items numbered firstId to firstId + count - 1, all with the current date and an empty
     * tag list.
     */
    private static List<NewsItem> items(int firstId, int count) {
        List<NewsItem> items = new ArrayList<>();
        for (int id = firstId; id < firstId + count; id++) {
            NewsItem item = new NewsItem();
            item.setNewsId(id);
            item.setDate(new Date());
            item.setTags(new ArrayList<>());
            items.add(item);
        }
        return items;
    }

    /**
     * Wi-Fi-only saving stores nothing while the connection is mobile data; once on Wi-Fi, games
     * item 19 is stored and technologies item 17 never is.
     */
    @Test
    public void wifiOnlySavingSkipsMobileDataAndAutoUpdateOffReadsTheDatabase() throws Exception {
        setOnline(true, false);
        pref(R.string.prefs_key_offline_articles_load, true);
        pref(R.string.prefs_key_offline_articles_wifi, true);
        HomeActivity home = start(HomeActivity.class, null);
        assertEquals(TECHNOLOGIES, titles(home, 1)); // on mobile data: not saved
        setOnline(true, true);
        titles(home, 2);
        waitFor(() -> OfflineNewsDatabase.getNewsItem(19) != null);
        assertNull(OfflineNewsDatabase.getNewsItem(17));

        // With auto update off and both feeds cleared from the memory cache, the sections can only
        // be filled from the database, and the server is stopped as well.
        pref(R.string.prefs_key_auto_update, false);
        NewsCache.getInstance().setNewsByFeedType(FeedType.TECHNOLOGIES.getCode(), null, 0);
        NewsCache.getInstance().setNewsByFeedType(FeedType.GAMES.getCode(), null, 0);
        server.stop();
        // Technologies was never saved, so it is empty, while games shows its three saved items.
        assertTrue(titles(home, 1).isEmpty());
        assertEquals(3, titles(home, 2).size());
    }

    private static void pref(int key, boolean value) {
        // Preference keys come from string resources, so the resource is resolved through the
        // application context.
        Context app = RuntimeEnvironment.getApplication();
        PrefsUtils.putBoolean(app, app.getString(key), value);
    }

    private static List<String> titles(HomeActivity home, int item) throws Exception {
        ListView list = list(home, item);
        // A hidden list means the zero-data view is showing, which gives an empty title list.
        return shown(list) ? rowTexts(list, R.id.title) : List.of();
    }

    private static HomeActivity home(int drawerItem) throws Exception {
        // Goes online before the activity starts, so its first feed loads from the server.
        setOnline(true, true);
        HomeActivity home = start(HomeActivity.class, null);
        list(home, drawerItem);
        return home;
    }

    private static ListView list(HomeActivity home, int drawerItem) throws Exception {
        StartTest.drawerOf(home).setSelection(drawerItem, true);
        // Either view showing means the selected section has finished its load, whether it worked
        // or failed.
        waitFor(() -> shown(home.findViewById(R.id.news_list)) || shown(home.findViewById(R.id.zero_data)));
        return home.findViewById(R.id.news_list);
    }

    private static View preview(HomeActivity home, int row) {
        ListView list = home.findViewById(R.id.news_list);
        // The long press builds the row with getView rather than taking a laid-out child, and the
        // preview it opens holds the favourite button returned here.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        return home.findViewById(R.id.favourite);
    }

    /** Finishes the article's page, taps the favourites menu item, returns the item's new title. */
    private static String toggleFavourite(Activity article) {
        WebView web = article.findViewById(R.id.news_content);
        // Waits until the article's HTML is loaded before finishing the page, since the menu is
        // only acted on after that.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        idle();
        Menu menu = ((Toolbar) article.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.favourites, 0);
        idle();
        return menu.findItem(R.id.favourites).getTitle().toString();
    }

    private static List<Float> alphas(ListView list) {
        List<Float> alphas = new ArrayList<>();
        // Stops one short of getCount(), leaving out the adapter's extra row, and reads each row's
        // image alpha.
        for (int i = 0; i < list.getCount() - 1; i++) {
            alphas.add(list.getAdapter().getView(i, null, list).findViewById(R.id.image).getAlpha());
        }
        return alphas;
    }
}
