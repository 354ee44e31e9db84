/*
 * Checks the home screen's feeds: the tabs of the main view pager, the drawer sections, paging at
 * the end of a list, pull to refresh, and the subscriptions section that needs a login. page finds
 * a tab's fragment inside the content frame's child fragment manager, using the tag
 * FragmentPagerAdapter gives it: android:switcher:, the pager id and the position. section selects
 * a drawer item and returns the view of the fragment now in the content frame. Adapters hold one
 * row beyond their items, so listWhenLoaded compares getCount() - 1 with the number of items it
 * needs.
 */
package ru.milavex;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;

import ru.milavex.controller.activity.HomeActivity;
import ru.milavex.controller.activity.RegisterActivity;
import ru.milavex.util.AuthenticationUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest extends AppTestSupport {

    /**
     * Set by each test before page or section is used, since both read it.
     */
    private HomeActivity home;

    private View page(int position) {
        Fragment main = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return main.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position).getView();
    }

    private View section(long drawerItem) throws Exception {
        StartTest.drawerOf(home).setSelection(drawerItem, true);
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /**
     * Waits for at least the given number of items, so a list that has already appended more also
     * passes.
     */
    private static ListView listWhenLoaded(View page, int rows) {
        ListView list = page.findViewById(R.id.news_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - 1 >= rows);
        return list;
    }

    /**
     * SwipeRefreshLayout keeps its listener in a private field, so reflection reads it and calls
     * onRefresh without a gesture.
     */
    private static void pullToRefresh(View page) throws Exception {
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(page.findViewById(R.id.news_list_refresher))).onRefresh();
    }

    /**
     * Tab 0 lists the popular feed with the comments count and first tag in each row; tab 1 lists
     * a feed of three items.
     */
    @Test
    public void mainTabsListTheirFeedsWithTitlesCommentsCountsAndTags() {
        home = start(HomeActivity.class, null);
        ListView popular = listWhenLoaded(page(0), 10);
        View first = popular.getAdapter().getView(0, null, popular);
        assertEquals("Новый смартфон на Android получил складной экран", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("4", ((TextView) first.findViewById(R.id.comments_count)).getText().toString());
        assertEquals("Android", ((TextView) ((android.view.ViewGroup) first.findViewById(R.id.tags_container)).getChildAt(0)).getText().toString());
        assertEquals(List.of("Новый смартфон на Android получил складной экран", "Учёные нашли воду на спутнике Сатурна",
                "Главное за день: космос, гаджеты и игры"), rowTexts(listWhenLoaded(page(1), 3), R.id.title));
    }

    /**
     * The first page has 10 items and the second 4. Reaching the end offline loads nothing, and
     * the next hit online appends page two exactly once, giving 14 distinct titles.
     */
    @Test
    public void bottomAppendsTheNextPageOnceAndRefreshReloadsPageOneEvenAfterOfflineOrLastPageScrolls() throws Exception {
        home = start(HomeActivity.class, null);
        View page = page(0);
        ListView list = listWhenLoaded(page, 10);
        setOnline(false, false);
        scrollToEnd(list);
        setOnline(true, true);
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() - 1 == 14);
        List<String> titles = rowTexts(list, R.id.title);
        assertEquals(14, new HashSet<>(titles).size());
        assertEquals(14, titles.size());

        // A further hit finds no page left; refresh must still reset to page one's 10 items, and a
        // later bottom hit must append page two again.
        scrollToEnd(list); // past the last page
        pullToRefresh(page);
        waitFor(() -> list.getAdapter().getCount() - 1 == 10);
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() - 1 == 14);
    }

    @Test
    public void failedLoadShowsZeroDataAndFailedRefreshOrLoadMoreToasts() throws Exception {
        home = start(HomeActivity.class, null);
        View page = page(0);
        ListView list = listWhenLoaded(page, 10);
        // With the server stopped, a refresh shows its failure toast, and rendering the rows down
        // to the end sets off a load-more that fails with its own toast.
        server.stop();
        pullToRefresh(page);
        waitFor(() -> "Не удалось обновить ленту".equals(latestToast()));
        rowTexts(list, R.id.title);
        waitFor(() -> "Не удалось загрузить новости".equals(latestToast()));
        // 11 adapter rows means the 10 items plus the extra row are still there after both
        // failures.
        assertEquals(11, list.getAdapter().getCount());

        // Drawer item 2 has never loaded, so with no server it opens straight to the zero-data
        // view.
        View games = section(2);
        waitFor(() -> games.findViewById(R.id.zero_data).isShown());
    }

    @Test
    public void sectionsListTheirOwnFeedUnderTheirName() throws Exception {
        home = start(HomeActivity.class, null);
        View technologies = section(1);
        assertEquals("Технологии", home.getTitle().toString());
        assertEquals(List.of("Google выпустила Android 10 для разработчиков", "Тест: быстрая зарядка в бюджетных смартфонах",
                "Как устроены нейросети в камерах телефонов"), rowTexts(listWhenLoaded(technologies, 3), R.id.title));
    }

    @Test
    public void subscriptionsAskForLoginAndThenListTheUsersBlogs() throws Exception {
        home = start(HomeActivity.class, null);
        // Drawer item 5 is the subscriptions section, which shows a login form while no user is
        // logged in.
        View page = section(5);
        View form = page.findViewById(R.id.login_needed);
        assertTrue(form.isShown());

        // Empty fields are rejected before any request with a toast, while a wrong password is
        // rejected by the server.
        page.findViewById(R.id.login_go).performClick();
        assertEquals("Заполните все поля", latestToast());
        submitLogin(page, "reader", "wrong");
        waitFor(() -> "Неверный логин или пароль".equals(latestToast()));

        submitLogin(page, "reader", "secret");
        // Leaving the section before the login answers come back must not stop technologies from
        // loading, nor keep the subscriptions section from logging in later.
        StartTest.drawerOf(home).setSelection(1, true); // left before the answers arrive
        // Runs the pending drawer switch now, so the content frame already holds the technologies
        // fragment.
        home.getSupportFragmentManager().executePendingTransactions();
        listWhenLoaded(home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView(), 3);
        page = section(5);
        submitLogin(page, "reader", "secret");
        // After a successful login the section lists the user's three subscribed blog posts and
        // the app reports the user as logged in.
        ListView list = listWhenLoaded(page, 3);
        assertTrue(AuthenticationUtils.isLoggedIn(home));
        assertEquals(List.of("Как мы ускорили запуск приложения на Android", "Заметки о тестировании мобильных клиентов",
                "Почему мы перешли на новую систему сборки"), rowTexts(list, R.id.title));

        // The form's register button opens RegisterActivity.
        page.findViewById(R.id.register).performClick();
        next(home, RegisterActivity.class);
    }
}
