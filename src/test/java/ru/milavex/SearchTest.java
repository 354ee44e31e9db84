/*
 * Tests the search path from Home's toolbar to the results screen and on to an article. search
 * opens Home, gives its SearchView the searchable info of SearchActivity and submits the query,
 * returning the SearchActivity this starts; the tests then wait for the list or the empty view to
 * appear.
 */
package ru.milavex;

import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;

import ru.milavex.controller.activity.HomeActivity;
import ru.milavex.controller.activity.NewsItemActivity;
import ru.milavex.controller.activity.SearchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestSupport {

    /** Submits the query in Home's toolbar search, with the searchable info the system reads from the manifest. */
    private SearchActivity search(String query) throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        Menu menu = shadowOf(home).getOptionsMenu();
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        ActivityInfo info = home.getPackageManager().getActivityInfo(new ComponentName(home, SearchActivity.class), PackageManager.GET_META_DATA);
        // getActivityMetaData is not public API, so it is reached by reflection; the null receiver
        // in invoke works because it is static.
        Method metaData = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class);
        metaData.setAccessible(true);
        searchView.setSearchableInfo((SearchableInfo) metaData.invoke(null, home, info, 0));
        // Passing true submits the query, which sends the search intent that starts
        // SearchActivity.
        searchView.setQuery(query, true);
        return next(home, SearchActivity.class);
    }

    @Test
    public void homeSearchListsTheMatchesAndOpensTheTappedOne() throws Exception {
        SearchActivity activity = search("android");
        ListView list = activity.findViewById(R.id.news_list);
        // Results load asynchronously, so the list is read only once it is shown.
        waitFor(() -> list.isShown());
        List<String> titles = rowTexts(list, R.id.item_title);
        assertTrue(titles.toString(), titles.contains("Google выпустила Android 10 для разработчиков"));
        assertEquals("android", activity.getTitle().toString());

        // The tapped position is the index of the expected title, so the article must open with
        // that news item's id 3.
        shadowOf(list).performItemClick(titles.indexOf("Google выпустила Android 10 для разработчиков"));
        NewsItemActivity article = next(activity, NewsItemActivity.class);
        assertEquals(3, article.getIntent().getIntExtra("NewsItem_KEY_ID", 0));
    }

    @Test
    public void queryWithoutResultsShowsZeroData() throws Exception {
        SearchActivity activity = search("марсоход");
        // A query with no matches must end with the zero-data view shown.
        waitFor(() -> activity.findViewById(R.id.zero_data).isShown());
    }
}
