/*
 * Drives the article screen and the screens it leads to against the server object inherited from
 * AppTestSupport, whose base address the app reads from the api.base property. Most tests go
 * through open, which starts NewsItemActivity with an id and an item type, and then settle. settle
 * waits for the load and calls the web view client's onPageFinished itself, so the activity acts
 * as if the page had loaded. Logged-out flows take the intent started for result, run
 * LoginLogoutActivity with it and then hand its outcome back through receiveResult. Effects on the
 * server, such as subscriber counts, are read straight from the server object.
 */
package ru.milavex;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.dialogs.VKShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import ru.milavex.controller.activity.AboutActivity;
import ru.milavex.controller.activity.CommentsActivity;
import ru.milavex.controller.activity.HomeActivity;
import ru.milavex.controller.activity.ImagesViewerActivity;
import ru.milavex.controller.activity.LoginLogoutActivity;
import ru.milavex.controller.activity.NewsItemActivity;
import ru.milavex.controller.activity.TagNewsActivity;
import ru.milavex.controller.other.CustomImageLoaderDrawable;
import ru.milavex.controller.other.NewsItemWebViewClient;
import ru.milavex.model.db.news.have_read_news.HaveReadNewsDatabase;
import ru.milavex.util.PrefsUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends AppTestSupport {

    /**
     * Titles the server gives news items 1 and 2 and blog post 20; the tests compare against them
     * instead of repeating the text.
     */
    private static final String T1 = "Новый смартфон на Android получил складной экран",
            T2 = "Учёные нашли воду на спутнике Сатурна", T20 = "Как мы ускорили запуск приложения на Android";

    /**
     * Runs the same checks on one news item and one blog post, so both item types must fill the
     * same views.
     */
    @Test
    public void newsItemAndBlogPostShowTitleAuthorDateTagsAndCommentsCount() {
        // Set before the article opens, because the size is written into the HTML handed to the
        // web view; a value of "20" must show up as "font-size: 20px".
        PrefsUtils.putString(RuntimeEnvironment.getApplication(), "prefs_key_font_size", "20");
        // Columns per case: id, item type, title, author, comments count; each article carries the
        // single tag Android.
        String[][] cases = {{"1", "news", T1, "Олег Кузнецов", "4"}, {"20", "blog_post", T20, "Елена Волкова", "2"}};
        for (String[] c : cases) {
            NewsItemActivity a = open(Integer.parseInt(c[0]), c[1]);
            assertEquals(c[2], text(a, R.id.title));
            assertEquals(c[3], text(a, R.id.author));
            // Matched on a substring only, so the date's format can change without breaking this
            // check.
            assertTrue(text(a, R.id.date_time).contains("2019"));
            ViewGroup tags = a.findViewById(R.id.tags_container);
            assertEquals(1, tags.getChildCount());
            assertEquals("Android", ((TextView) tags.getChildAt(0)).getText().toString());
            Toolbar toolbar = a.findViewById(R.id.toolbar);
            // The comments count is not in the activity's layout but in the action view of the
            // toolbar's comments menu item.
            assertEquals(c[4], text(toolbar.getMenu().findItem(R.id.comments).getActionView(), R.id.comments_count));
            assertTrue(shadowOf(web(a)).getLastLoadDataWithBaseURL().data.contains("font-size: 20px"));
            // Opening the article records it as read, keyed by both id and type, so news 1 and
            // blog post 20 are separate entries.
            assertTrue(HaveReadNewsDatabase.containsNewsItem(Integer.parseInt(c[0]), c[1]));
        }
    }

    /**
     * With the server stopped the first load fails, so the zero-data view must replace the main
     * content until the retry succeeds.
     */
    @Test
    public void failedLoadShowsZeroDataAndItsRetryLoads() {
        server.stop();
        NewsItemActivity a = open(2, "news");
        assertTrue(shown(a.findViewById(R.id.zero_data)));
        assertFalse(shown(a.findViewById(R.id.main)));
        // A restarted server may listen at a new address, so api.base is reset before the retry
        // sends its request.
        System.setProperty("api.base", server.start());
        a.findViewById(R.id.zero_data_action).performClick();
        // The retry starts a fresh load, so settle is needed again before the title can be read.
        settle(a);
        assertEquals(T2, text(a, R.id.title));
        assertFalse(shown(a.findViewById(R.id.zero_data)));
    }

    /**
     * A logged-out tap on like must first ask for login with request code 1, and the vote is cast
     * only after the RESULT_OK comes back.
     */
    @Test
    public void likeLoggedOutGoesThroughLoginThenVotesAndASecondTapWithdraws() {
        NewsItemActivity a = open(1, "news");
        View like = a.findViewById(R.id.raiting_top).findViewById(R.id.like_button);
        like.performClick();
        IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, login.requestCode);
        logIn(start(LoginLogoutActivity.class, login.intent), "reader", "secret");
        // Robolectric does not link the two activities, so the result is delivered by hand with
        // the same intent, which matches the pending request code 1.
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        waitFor(like::isActivated);
        // Item 1's like count goes from 3 to 4; the bottom rating block's like button must mirror
        // the top one.
        assertEquals("4", text(like, R.id.likes_count));
        assertTrue(a.findViewById(R.id.raiting_bottom).findViewById(R.id.like_button).isActivated());

        // A second tap on an activated like withdraws the vote, so the count falls back to 3 and
        // the button is no longer activated.
        like.performClick();
        waitFor(() -> !like.isActivated());
        assertEquals("3", text(like, R.id.likes_count));
    }

    /**
     * Storing a login with a token the server does not accept makes the app treat the user as
     * logged in, so the vote request is sent and refused.
     */
    @Test
    public void refusedVoteToasts() {
        PrefsUtils.putString(RuntimeEnvironment.getApplication(), "KEY_USER_LOGIN", "reader");
        PrefsUtils.putString(RuntimeEnvironment.getApplication(), "KEY_USER_TOKEN", "stale");
        NewsItemActivity a = open(1, "news");
        View dislike = a.findViewById(R.id.raiting_top).findViewById(R.id.dislike_button);
        dislike.performClick();
        waitFor(() -> "Не удалось проголосовать".equals(latestToast()));
        // After the refusal the dislike count keeps its value of -1 and the button stays clickable
        // and not activated, so the user can try again.
        assertEquals("-1", text(dislike, R.id.dislikes_count));
        assertFalse(dislike.isActivated());
        assertTrue(dislike.isClickable());
    }

    /**
     * Blog post 20 belongs to blog 1, which starts with one subscriber on the server; the writer
     * account is logged in before the article opens.
     */
    @Test
    public void subscribingToABlogSwapsTheButtonsAndTheServerCountsTheSubscriber() {
        logIn(start(LoginLogoutActivity.class, null), "writer", "writer");
        NewsItemActivity a = open(20, "blog_post");
        assertEquals("Блог: Блог разработчиков", text(a, R.id.blog_name));
        assertEquals("Подписчиков: 1", text(a, R.id.subscribers_count));
        View subscribe = a.findViewById(R.id.blog_subscribe);
        View unsubscribeBlock = a.findViewById(R.id.unsubscribe_block);
        // Subscribing hides the subscribe button and shows the unsubscribe block; the server's
        // count goes from 1 to 2 and back to 1 after unsubscribing.
        subscribe.performClick();
        waitFor(() -> shown(unsubscribeBlock) && !shown(subscribe));
        assertEquals(2, server.subscribers(1));
        a.findViewById(R.id.unsubscribe).performClick();
        waitFor(() -> shown(subscribe) && !shown(unsubscribeBlock));
        assertEquals(1, server.subscribers(1));
    }

    /**
     * Item 1 recommends five items, with one indicator child per page, and item 2 fills the first
     * page.
     */
    @Test
    public void recommendedItemOpensItsArticleAndItsCommentsCountItsComments() {
        NewsItemActivity a = open(1, "news");
        ViewPager pager = a.findViewById(R.id.recommended_pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((ViewGroup) a.findViewById(R.id.view_pager_indicator)).getChildCount());
        // The pager creates its page views only once it has been laid out, so the test waits
        // before reading child 0.
        waitFor(() -> pager.getChildCount() > 0);
        View page = pager.getChildAt(0);
        assertEquals(T2, text(page, R.id.title));
        // Tapping the comments frame must start CommentsActivity and must not open the recommended
        // article.
        page.findViewById(R.id.comments_count_frame).performClick();
        // Taking this intent removes it from Robolectric's started-activity queue before the page
        // tap adds the next one.
        Intent comments = shadowOf(a).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        page.performClick();
        // The recommended article opens as a second NewsItemActivity and loads item 2 in the usual
        // way.
        NewsItemActivity second = settle(next(a, NewsItemActivity.class));
        assertEquals(T2, text(second, R.id.title));
    }

    /**
     * The same tag, Android, lists news items when tapped in a news article and blog posts when
     * tapped in a blog post, so the listing keeps the article's type.
     */
    @Test
    public void tagOpensTagNewsListingThatTagsItemsOfTheArticlesType() {
        Object[][] cases = {{1, "news", List.of(T1, "Google выпустила Android 10 для разработчиков", "Как выбрать умные часы",
                "Тест: быстрая зарядка в бюджетных смартфонах", "Как устроены нейросети в камерах телефонов")},
                {20, "blog_post", List.of(T20, "Заметки о тестировании мобильных клиентов")}};
        for (Object[] c : cases) {
            NewsItemActivity a = open((Integer) c[0], (String) c[1]);
            ((ViewGroup) a.findViewById(R.id.tags_container)).getChildAt(0).performClick();
            TagNewsActivity tags = next(a, TagNewsActivity.class);
            assertEquals("Android", tags.getTitle().toString());
            ListView list = tags.findViewById(R.id.news_list);
            // More than one adapter row means at least one item has arrived, because the adapter
            // holds one row beyond the items.
            waitFor(() -> shown(list) && list.getAdapter() != null && list.getAdapter().getCount() > 1);
            assertEquals(c[2], rowTexts(list, R.id.title));
        }
    }

    /**
     * Opens the review tag listing for news straight from a plain activity, with no article in
     * between.
     */
    @Test
    public void tagListingAppendsItsNextPageAfterAnOfflineBottomHit() {
        Activity from = start(Activity.class, null);
        TagNewsActivity.start(from, "review", "news");
        ListView list = next(from, TagNewsActivity.class).findViewById(R.id.news_list);
        // getCount() - 1 leaves out the extra adapter row, so the first page holds 10 items.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - 1 == 10);
        // The first bottom hit happens offline and loads nothing; the listing must still take a
        // second hit once online, which appends the one item of page two and gives 11.
        setOnline(false, false);
        scrollToEnd(list);
        setOnline(true, true);
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() - 1 == 11);
    }

    /**
     * The web view client turns a link with the image scheme and a URL-encoded image path into the
     * image viewer, opened at that image.
     */
    @Test
    public void articleImageOpensTheViewerAtThatImageAndSaveWritesAJpeg() throws Exception {
        NewsItemActivity a = open(1, "news");
        WebView web = web(a);
        // Returning true means the client handled the link itself instead of letting the web view
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "iguidesimages://" + URLEncoder.encode("images/1-2.png", "utf8")));
        ImagesViewerActivity viewer = next(a, ImagesViewerActivity.class);
        // images/1-2.png is the second of the article's two images, so the viewer's title reads 2
        // of 2 and the pager stands at index 1.
        assertEquals("2 из 2", viewer.getTitle().toString());
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.images_viewpager)).getCurrentItem());
        // Both images, 1 and 1-2, must finish loading from the server's /images/ path before
        // saving; a fragment counts only once its ImageView holds a CustomImageLoaderDrawable for
        // that exact URL.
        for (String name : new String[]{"1", "1-2"}) {
            String url = System.getProperty("api.base") + "/images/" + name + ".png";
            waitFor(() -> viewer.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f.getView() != null
                    && ((ImageView) f.getView().findViewById(R.id.image)).getDrawable() instanceof CustomImageLoaderDrawable d
                    && d.isSameUrl(url)));
        }

        // Saving writes to external storage, so it has to be reported as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(viewer).clickMenuItem(R.id.save);
        assertEquals("Изображение сохранено", latestToast());
        // The saved file goes into a Milavex folder under the public Pictures directory, and
        // exactly one non-empty .jpg is expected.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Milavex").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
    }

    /**
     * Each share button is checked against the intent it starts; the link is the article's web
     * address, built from api.base and /news/1/.
     */
    @Test
    public void eachShareButtonProducesItsIntent() {
        NewsItemActivity a = open(1, "news");
        String link = System.getProperty("api.base") + "/news/1/";
        a.findViewById(R.id.shareTwitter).performClick();
        // The Twitter and Facebook intents carry the link URL-encoded as a query parameter of
        // their web share addresses.
        String encoded = URLEncoder.encode(link, java.nio.charset.StandardCharsets.UTF_8);
        assertEquals("http://www.twitter.com/intent/tweet?url=" + encoded, shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.shareFB).performClick();
        assertEquals("http://facebook.com/sharer.php?u=" + encoded, shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.shareGooglePlus).performClick();
        // Google Plus sharing is started for result as an ACTION_SEND whose text begins with the
        // link.
        Intent plus = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, plus.getAction());
        assertTrue(plus.getStringExtra(Intent.EXTRA_TEXT).startsWith(link));
        a.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The generic share wraps an inner send intent in a chooser, and its text is the title,
        // one space, then the link.
        assertEquals(text(a, R.id.title) + " " + link,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // VK: logged out, its login starts; the token its login page hands back opens the share dialog.
        a.findViewById(R.id.shareVK).performClick();
        // With no VK session, tapping VK starts VKServiceActivity for result instead of the share
        // dialog.
        IntentForResult vk = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(VKServiceActivity.class.getName(), vk.intent.getComponent().getClassName());
        VKServiceActivity vkLogin = start(VKServiceActivity.class, vk.intent);
        // The VK login page is a WebView inside the dialog the service activity shows, found by
        // the copyUrl id.
        WebView vkPage = ShadowDialog.getLatestDialog().findViewById(R.id.copyUrl);
        // Handing the client the redirect with the token in its fragment ends the login the way
        // the VK login page would.
        shadowOf(vkPage).getWebViewClient().shouldOverrideUrlLoading(vkPage,
                "https://oauth.vk.com/blank.html#access_token=t0k3n&expires_in=0&user_id=7");
        waitFor(vkLogin::isFinishing);
        // The service activity's own result code and intent are passed back, and the activity then
        // opens VKShareDialog as a fragment.
        shadowOf(a).receiveResult(vk.intent, shadowOf(vkLogin).getResultCode(), shadowOf(vkLogin).getResultIntent());
        waitFor(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof VKShareDialog));
    }

    /**
     * The footer of the home screen's drawer opens AboutActivity, which shows the app's name and
     * version string.
     */
    @Test
    public void drawerFooterOpensAboutWithTheAppsNameAndVersion() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        StartTest.drawerOf(home).getFooter().performClick();
        AboutActivity about = next(home, AboutActivity.class);
        assertEquals("Milavex", text(about, R.id.about_name));
        assertEquals("Версия 1.0", text(about, R.id.about_version));
    }

    /**
     * The extras NewsItem_KEY_ID and NewsItem_KEY_ITEM_TYPE select the item; settle returns once
     * it has loaded or failed.
     */
    private static NewsItemActivity open(int id, String type) {
        return settle(start(NewsItemActivity.class, new Intent(RuntimeEnvironment.getApplication(), NewsItemActivity.class)
                .putExtra("NewsItem_KEY_ID", id).putExtra("NewsItem_KEY_ITEM_TYPE", type)));
    }

    /** Waits for the load to end and does the web view's part: the page finished. */
    private static NewsItemActivity settle(NewsItemActivity a) {
        WebView web = web(a);
        // NewsItemWebViewClient shows up on the web view after a successful load, and the
        // zero-data view after a failure, so waiting for either one covers both outcomes.
        waitFor(() -> shadowOf(web).getWebViewClient() instanceof NewsItemWebViewClient || shown(a.findViewById(R.id.zero_data)));
        // Only a loaded article has a page to finish; on failure the activity is returned as it
        // is.
        if (shadowOf(web).getWebViewClient() instanceof NewsItemWebViewClient) {
            // onPageFinished is called by hand with about:blank, followed by idle() so the work it
            // triggers can run before the test reads the views.
            shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
            idle();
        }
        return a;
    }

    /**
     * Only submits the login and waits for the screen to close; no result reaches any caller,
     * which is why the like test delivers one itself.
     */
    private static void logIn(LoginLogoutActivity login, String name, String password) {
        submitLogin(login, name, password);
        waitFor(login::isFinishing);
    }

    /**
     * The article body's WebView, which is also the one settle finishes.
     */
    private static WebView web(Activity a) {
        return a.findViewById(R.id.news_content);
    }
}
