package ru.milavex.controller.activity;

import ru.milavex.model.api.NewApi;
import ru.milavex.model.db.news.favourites_news.FavouriteNewsDatabase;

/**
 * Favourite News Item activity.
 *
 * Use extended class from {@link NewsItemActivity} class and implement functions for getting
 * information about favourite article from local database.
 */

public class FavouriteNewsItemActivity extends NewsItemActivity {

    /**
     * Extras are read before the layout is built, and the layout is built before getData fills and
     * shows it.
     */
    @Override
    protected void onCallOnCreate() {
        extractExtras();
        api = new NewApi();
        initLayout();
        getData();
    }

    /**
     * Method for getting information about of the news item from local database.
     */
    private void getData() {
        // The database read runs inline, so the loading state gives way to the main view within
        // the same call.
        showLoading();
        newsItem = FavouriteNewsDatabase.getNewsItem(newsId);
        showMain();
    }
}
