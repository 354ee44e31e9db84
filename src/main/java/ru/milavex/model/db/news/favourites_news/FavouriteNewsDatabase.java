/*
 * Stores, looks up, lists and deletes favourite news items in the favouriteNews table, and reads
 * them back with the row builders inherited from NewsDatabase. Each method reaches the database
 * through Database.getDb() and catches any exception, logging it and returning false, null or
 * nothing instead of throwing. Nested objects are written as Gson JSON text, which
 * createFullNewsItemFromCursor parses again. Only the list query runs off the calling thread; it
 * reports its result through a callback.
 */
package ru.milavex.model.db.news.favourites_news;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.google.gson.Gson;

import java.util.Date;
import java.util.List;

import ru.milavex.model.GetListCallback;
import ru.milavex.model.api.news.objects.NewsItem;
import ru.milavex.model.db.Database;
import ru.milavex.model.db.news.NewsDatabase;
import ru.milavex.util.Logger;

public class FavouriteNewsDatabase extends NewsDatabase {

    private static final Logger logger = Logger.getLogger(FavouriteNewsDatabase.class);

    /**
     * Returns true if at least one row has this news id. False means either no match or a failed
     * query, and only the log tells these apart.
     */
    public static boolean containsNewsItem(int newsId) {
        Cursor cursor = null;
        try {
            String[] columns = { FavouriteNewsTable.ID, FavouriteNewsTable.NEWS_ID };
            cursor = Database.getDb().query(
                    FavouriteNewsTable.TABLE,
                    columns,
                    FavouriteNewsTable.NEWS_ID + " = " + newsId,
                    null, null, null, null
            );
            return cursor.getCount() > 0;
        } catch (Exception e) {
            logger.e("Cannot check favourite news item", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Null strings are stored as empty text, and nested objects are stored as JSON, so a null
     * author becomes the text "null". Because newsId is UNIQUE and conflicts are ignored, saving
     * an id that is already a favourite leaves the old row unchanged, including its savedTime.
     */
    public static void saveNewsItem(NewsItem newsItem) {
        try {
            ContentValues cv = new ContentValues();

            cv.put(FavouriteNewsTable.NEWS_ID, newsItem.getNewsId());
            cv.put(FavouriteNewsTable.TYPE, defaultIfNull(newsItem.getType(), ""));
            cv.put(FavouriteNewsTable.TITLE, defaultIfNull(newsItem.getName(), ""));

            Gson gson = Database.getGson();

            cv.put(FavouriteNewsTable.AUTHOR, gson.toJson(newsItem.getAuthor()));
            cv.put(FavouriteNewsTable.TAGS, gson.toJson(newsItem.getTags()));
            cv.put(FavouriteNewsTable.IMAGE_URL, defaultIfNull(newsItem.getImageUrl(), ""));
            cv.put(FavouriteNewsTable.DETAIL_TEXT, defaultIfNull(newsItem.getDetailText(), ""));
            cv.put(FavouriteNewsTable.DATE_TIME_MILLIS, newsItem.getDateMillis());

            cv.put(FavouriteNewsTable.BLOG_PARAM, gson.toJson(newsItem.getBlogParam()));
            cv.put(FavouriteNewsTable.COMMENTS_COUNT, newsItem.getCommentsCount());
            cv.put(FavouriteNewsTable.NEWS_LINK, defaultIfNull(newsItem.getNewsLink(), ""));
            cv.put(FavouriteNewsTable.RATING, gson.toJson(newsItem.getRating()));
            cv.put(FavouriteNewsTable.SUBSCRIPTION, gson.toJson(newsItem.getSubscription()));
            // savedTime records when the item was saved, which is separate from the news date
            // stored in dateTimeMillis.
            cv.put(FavouriteNewsTable.SAVED_TIME, new Date().getTime());

            Database.getDb().insertWithOnConflict(
                    FavouriteNewsTable.TABLE,
                    null,
                    cv,
                    SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            logger.e("Cannot save news item: " + e);
        }
    }

    /**
     * Returns the first matching row as a full item, or null when the id is absent or the query
     * fails.
     */
    public static NewsItem getNewsItem(int newsId) {
        Cursor cursor = null;
        try {
            cursor = Database.getDb().query(
                    FavouriteNewsTable.TABLE,
                    FavouriteNewsTable.columns(),
                    FavouriteNewsTable.NEWS_ID + " = " + newsId,
                    null, null, null, null
            );

            NewsItem newsItem = null;
            if (cursor.moveToFirst()) {
                newsItem = createFullNewsItemFromCursor(cursor);
            }
            return newsItem;

        } catch (Exception e) {
            logger.e("Cannot select news item: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public static void getNewsListAsync(
            final GetListCallback<NewsItem> callback) {

        // The Handler binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, such as the main thread. The callback then runs on that thread.
        final Handler handler = new Handler();
        Thread thread = new Thread() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    // Orders results newest first by the news date, not by when each item was
                    // saved.
                    cursor = Database.getDb().query(
                            FavouriteNewsTable.TABLE,
                            FavouriteNewsTable.columns(),
                            null,
                            null, null, null, FavouriteNewsTable.DATE_TIME_MILLIS + " DESC"
                    );

                    // The list is built in full before the cursor is closed in finally, so the
                    // posted callback never touches the cursor.
                    final List<NewsItem> list = createNewsListOfFullItemsFromCursor(cursor);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(list);
                        }
                    });
                } catch (Exception e) {
                    logger.e("Cannot select news item: " + e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Removes every row with this id. An absent id deletes nothing and raises no error.
     */
    public static void deleteNewsItem(int newsId) {
        try {
            Database.getDb().delete(
                    FavouriteNewsTable.TABLE,
                    FavouriteNewsTable.NEWS_ID + " = " + newsId,
                    null
            );
        } catch (Exception e) {
            logger.e("Cannot delete news item: " + e);
        }
    }

}
