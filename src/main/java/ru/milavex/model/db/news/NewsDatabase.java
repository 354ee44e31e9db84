/*
 * Turns rows of a news table into NewsItem objects for the table-specific subclasses. The short
 * form reads only the news id, while the full form reads every column and rebuilds nested objects
 * from JSON text written with the shared Gson instance. The short list builder closes the cursor
 * itself; the full list builder leaves closing to its caller.
 */
package ru.milavex.model.db.news;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.milavex.model.api.news.objects.NewsItem;
import ru.milavex.model.db.Database;

public class NewsDatabase {



    /**
     * Always starts at the first row, whatever the cursor's position. An empty cursor gives an
     * empty list, and the cursor is closed either way, so the caller must not use it afterwards.
     */
    protected static List<NewsItem> createNewsListOfShortItemsFromCursor(Cursor cursor) {
        List<NewsItem> news = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                news.add(createShortNewsItemFromCursor(cursor));
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return news;
    }

    protected static NewsItem createShortNewsItemFromCursor(Cursor cursor) {
        NewsItem newsItem = new NewsItem();
        newsItem.setNewsId(Database.getInt(cursor, NewsTable.NEWS_ID));
        return newsItem;
    }


    /**
     * Iterates from the cursor's current position. A freshly queried cursor sits before the first
     * row, so every row is read, but a cursor already moved forward would skip rows. The cursor
     * stays open.
     */
    protected static List<NewsItem> createNewsListOfFullItemsFromCursor(Cursor cursor) {
        List<NewsItem> news = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            news.add(createFullNewsItemFromCursor(cursor));
        }
        return news;
    }

    /**
     * Gson turns the stored text "null" or a null column back into null, so an absent author,
     * tags, blog, rating or subscription come back as null. Tags need a TypeToken because a
     * generic List type cannot be passed as a class.
     */
    protected static NewsItem createFullNewsItemFromCursor(Cursor cursor) {
        NewsItem newsItem = new NewsItem();
        newsItem.setNewsId(Database.getInt(cursor, NewsTable.NEWS_ID));
        newsItem.setType(Database.getString(cursor, NewsTable.TYPE));
        Gson gson = Database.getGson();

        String tags = Database.getString(cursor, NewsTable.TAGS);
        newsItem.setTags(gson.<List<NewsItem.Tag>>fromJson(tags, new TypeToken<List<NewsItem.Tag>>() {
        }.getType()));

        newsItem.setName(Database.getString(cursor, NewsTable.TITLE));

        String author = Database.getString(cursor, NewsTable.AUTHOR);
        newsItem.setAuthor(gson.fromJson(author, NewsItem.Author.class));

        newsItem.setImageUrl(Database.getString(cursor, NewsTable.IMAGE_URL));

        newsItem.setDetailText(Database.getString(cursor, NewsTable.DETAIL_TEXT));

        newsItem.setDate(new Date(Database.getLong(cursor, NewsTable.DATE_TIME_MILLIS)));
        newsItem.setCommentsCount(Database.getInt(cursor, NewsTable.COMMENTS_COUNT));

        String blog = Database.getString(cursor, NewsTable.BLOG_PARAM);
        newsItem.setBlogParam(gson.fromJson(blog, NewsItem.BlogParam.class));

        newsItem.setNewsLink(Database.getString(cursor, NewsTable.NEWS_LINK));

        String rating = Database.getString(cursor, NewsTable.RATING);
        newsItem.setRating(gson.fromJson(rating, NewsItem.Rating.class));

        String subscription = Database.getString(cursor, NewsTable.SUBSCRIPTION);
        newsItem.setSubscription(gson.fromJson(subscription, NewsItem.Subscription.class));

        return newsItem;
    }

    /**
     * Used when writing nullable strings: defaultIfNull(null, "") gives "", while
     * defaultIfNull("x", "") gives "x".
     */
    protected static <T> T defaultIfNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
