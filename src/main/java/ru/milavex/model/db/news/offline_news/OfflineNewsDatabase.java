/*
 * Keeps an offline copy of news feeds in the fixed set of rows of the offlineNews table and reads
 * it back. saveNewsList runs on its own thread. It reads the ids already stored for a feed and
 * splits the incoming list into items already present and new ones. It refreshes savedTime on the
 * present items, then writes each new item over the row with the oldest savedTime in the whole
 * table, using only UPDATE statements, so no rows are added. getNewsListAsync reads a feed's full
 * rows on a worker thread and posts the result to the calling thread, while getNewsItem reads one
 * row synchronously.
 */
package ru.milavex.model.db.news.offline_news;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.milavex.model.GetListCallback;
import ru.milavex.model.api.news.objects.NewsItem;
import ru.milavex.model.db.Database;
import ru.milavex.model.db.news.NewsDatabase;
import ru.milavex.util.Logger;

public class OfflineNewsDatabase extends NewsDatabase {

    private static final Logger logger = Logger.getLogger(OfflineNewsDatabase.class);

    public static void saveNewsList(final int feedType, final List<NewsItem> newList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    // Only id, feed code and newsId are requested, which is enough for the newsId
                    // comparisons below; the int feedType is concatenated straight into the where
                    // clause.
                    cursor = Database.getDb().query(OfflineNewsTable.TABLE,
                            new String[]{"id", OfflineNewsTable.FEED_TYPE_CODE, "newsId"},
                            OfflineNewsTable.FEED_TYPE_CODE + " = " + feedType,
                            null, null, null, null);

                    List<NewsItem> savedList = createNewsListOfShortItemsFromCursor(cursor);

                    // Both lists come from newList, compared by newsId: with saved ids {5, 7} and
                    // incoming ids [7, 9], listToSave is [9] and listToUpdate is [7].
                    List<NewsItem> listToSave = createListToSave(savedList, newList);
                    List<NewsItem> listToUpdate = createListToUpdate(savedList, newList);

                    // Items still in the feed are stamped first, so new items cannot overwrite them.
                    updateSavedNewsItems(feedType, listToUpdate);
                    saveNewNewsItems(feedType, listToSave);
                } catch (Exception e) {
                    // The work runs detached from the caller, so a failure is only logged and
                    // nothing reports it back.
                    logger.e("Cannot save offline news database", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }).start();
    }

    // New items overwrite the rows with the oldest saved time
    private static void saveNewNewsItems(int feedType, List<NewsItem> listToSave) {
        try {
            Database.getDb().beginTransaction();
            // The oldest row is taken over the whole table, not just this feed, so a row of any
            // feed type can be replaced. Each execute overwrites one row, even where several share
            // a savedTime, and stamps it with the current time, so the next item lands on the next
            // oldest row.
            String updateQuery = "UPDATE " + OfflineNewsTable.TABLE
                    + " SET newsId = ?, "
                    + "type = ?, "
                    + "title = ?, "
                    + "author = ?, "
                    + "tags = ?, "
                    + "imageUrl = ?, "
                    + "fullText = ?, "
                    + "dateTimeMillis = ?, "
                    + "blogParam = ?, "
                    + "commentsCount = ?, "
                    + "newsLink = ?, "
                    + "rating = ?, "
                    + "subscription = ?, "
                    + "savedTime = ?, "
                    + OfflineNewsTable.FEED_TYPE_CODE + " = ? "
                    + "WHERE id = (SELECT id FROM " + OfflineNewsTable.TABLE + " ORDER BY savedTime LIMIT 1);";
            SQLiteStatement updateStmt = Database.getDb().compileStatement(updateQuery);

            // Items are written in list order. If listToSave holds more items than the table has
            // rows, later items reach rows already written earlier in this loop, and only the last
            // ones remain.
            for (NewsItem item : listToSave) {
                updateStmt.bindLong(1, item.getNewsId());
                updateStmt.bindString(2, defaultIfNull(item.getType(), ""));
                updateStmt.bindString(3, defaultIfNull(item.getName(), ""));

                // Object fields are stored as JSON text through the shared Gson. String fields go
                // through defaultIfNull because bindString rejects null.
                Gson gson = Database.getGson();
                updateStmt.bindString(4, gson.toJson(item.getAuthor()));
                updateStmt.bindString(5, gson.toJson(item.getTags()));
                updateStmt.bindString(6, defaultIfNull(item.getImageUrl(), ""));
                updateStmt.bindString(7, defaultIfNull(item.getDetailText(), ""));
                updateStmt.bindLong(8, item.getDateMillis());
                updateStmt.bindString(9, gson.toJson(item.getBlogParam()));
                updateStmt.bindLong(10, item.getCommentsCount());
                updateStmt.bindString(11, defaultIfNull(item.getNewsLink(), ""));
                updateStmt.bindString(12, gson.toJson(item.getRating()));
                updateStmt.bindString(13, gson.toJson(item.getSubscription()));
                // Stamping with the current time marks this row as the newest, which moves it to
                // the back of the overwrite order.
                updateStmt.bindLong(14, new Date().getTime());
                updateStmt.bindLong(15, feedType);
                updateStmt.execute();
                // Clearing the bindings lets the one compiled statement be reused for the next
                // item.
                updateStmt.clearBindings();
            }
            updateStmt.close();
            // This is reached only if every execute succeeded; otherwise endTransaction in finally
            // rolls back the whole batch.
            Database.getDb().setTransactionSuccessful();
        } catch (Exception e) {
            logger.e("Cannot update table: " + e);
        } finally {
            Database.getDb().endTransaction();
        }
    }

    /**
     * Refreshes savedTime on rows matching both newsId and feed, so items the feed still delivers
     * move away from the head of the overwrite order. On failure the batch rolls back and only a
     * debug line is logged.
     */
    private static void updateSavedNewsItems(int feedType, List<NewsItem> listToUpdate) {
        try {
            Database.getDb().beginTransaction();
            String updateQuery = "UPDATE " + OfflineNewsTable.TABLE
                    + " SET savedTime = ? "
                    + "WHERE newsId = ? AND " + OfflineNewsTable.FEED_TYPE_CODE + " = ?";
            SQLiteStatement updateStmt = Database.getDb().compileStatement(updateQuery);

            for (NewsItem item : listToUpdate) {
                updateStmt.bindLong(1, new Date().getTime());
                updateStmt.bindLong(2, item.getNewsId());
                updateStmt.bindLong(3, feedType);
                updateStmt.execute();
                updateStmt.clearBindings();
            }
            updateStmt.close();
            Database.getDb().setTransactionSuccessful();
        } catch (Exception e) {
            logger.d("Cannot update saved news items");
        } finally {
            Database.getDb().endTransaction();
        }
    }

    /**
     * Returns the incoming items whose newsId already appears in savedList, in newList order. The
     * inner loop scans all of savedList without breaking, and a newsId repeated in newList is
     * added once per copy.
     */
    private static List<NewsItem> createListToUpdate(List<NewsItem> savedList, List<NewsItem> newList) {
        List<NewsItem> listToUpdate = new ArrayList<NewsItem>();
        for (NewsItem newItem : newList) {
            NewsItem itemThatNeedUpdate = null;
            for (NewsItem savedItem : savedList) {
                if (savedItem.getNewsId() == newItem.getNewsId()) {
                    itemThatNeedUpdate = savedItem;
                }
            }
            if (itemThatNeedUpdate != null) {
                listToUpdate.add(newItem);
            }
        }
        return listToUpdate;
    }

    /**
     * This is the complement of createListToUpdate: it keeps the incoming items whose newsId
     * matches no saved item. A newsId repeated in newList is kept twice, so each copy takes its
     * own row.
     */
    private static List<NewsItem> createListToSave(List<NewsItem> savedList, List<NewsItem> newList) {
        List<NewsItem> listToSave = new ArrayList<NewsItem>();
        for (NewsItem newItem : newList) {
            boolean needToSave = true;
            for (NewsItem savedItem : savedList) {
                if (savedItem.getNewsId() == newItem.getNewsId()) {
                    needToSave = false;
                    break;
                }
            }
            if (needToSave) {
                listToSave.add(newItem);
            }
        }
        return listToSave;
    }

    public static void getNewsListAsync(final int feedType, final GetListCallback<NewsItem> callback) {
        // The Handler binds to the calling thread's Looper, so the caller must have one, and both
        // callbacks run on that thread.
        final Handler handler = new Handler();
        new Thread() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    // The condition newsId >= 0 hides the stub rows, whose ids are negative. Rows
                    // come back newest first by dateTimeMillis.
                    cursor = Database.getDb().query(OfflineNewsTable.TABLE,
                            OfflineNewsTable.columns(),
                            OfflineNewsTable.FEED_TYPE_CODE + " = " + feedType + " AND newsId >= 0", null, null, null,
                            "dateTimeMillis DESC");

                    // The list is built on the worker thread before posting, so the cursor can
                    // close in finally while the callback still holds its data.
                    final List<NewsItem> list = createNewsListOfFullItemsFromCursor(cursor);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(list);
                        }
                    });
                } catch (Exception e) {
                    logger.e("Cannot select news items", e);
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
        }.start();
    }

    /**
     * Runs on the caller's thread and matches newsId across all feeds. It returns the first row
     * found, or null when nothing matches or the query throws.
     */
    public static NewsItem getNewsItem(int newsId) {
        Cursor cursor = null;
        try {
            cursor = Database.getDb().query(OfflineNewsTable.TABLE, OfflineNewsTable.columns(), "newsId = " + newsId, null, null, null, null);
            if (cursor.moveToFirst()) {
                return createFullNewsItemFromCursor(cursor);
            }
        } catch (Exception e) {
            logger.e("Cannot select news item", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

}
