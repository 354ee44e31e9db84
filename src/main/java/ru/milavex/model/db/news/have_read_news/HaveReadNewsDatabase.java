/*
 * Records which news items have been read, keyed by the pair of news id and type, with methods to
 * add, remove and test a pair. Errors are caught and logged at debug level rather than thrown, so
 * callers see a missing row or a false result instead.
 */
package ru.milavex.model.db.news.have_read_news;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.milavex.model.db.Database;
import ru.milavex.util.Logger;

public class HaveReadNewsDatabase {
    private static final Logger logger = Logger.getLogger(HaveReadNewsDatabase.class);

    public static void addNewsItem(int newsId, String newsItemType) {
        logger.d("Add news item [%s, %s]", newsItemType, newsId);
        try {
            ContentValues values = new ContentValues();
            // The id is passed as text, and SQLite's INTEGER affinity stores it as a number. The
            // table has no unique constraint on the id and type pair, so adding the same pair
            // twice inserts a second row.
            values.put(HaveReadNewsTable.NEWS_ID, String.valueOf(newsId));
            values.put(HaveReadNewsTable.NEWS_TYPE, newsItemType);

            Database.getDb().insertWithOnConflict(
                    HaveReadNewsTable.TABLE,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE
            );

        } catch (Exception e) {
            logger.d("Cannot insert into HaveReadNewsDatabase", e);
        }
    }

    public static void removeNewsItem(int newsId, String newsItemType) {
        logger.d("Remove news item [%s, %s]", newsItemType, newsId);

        try {
            ContentValues values = new ContentValues();
            values.put(HaveReadNewsTable.NEWS_ID, String.valueOf(newsId));
            values.put(HaveReadNewsTable.NEWS_TYPE, newsItemType);

            // delete() adds the WHERE keyword itself
            Database.getDb().delete(HaveReadNewsTable.TABLE,
                    HaveReadNewsTable.NEWS_ID + " = ? " +
                    " AND " + HaveReadNewsTable.NEWS_TYPE + " = ?", new String[]{String.valueOf(newsId), newsItemType});

        } catch (Exception e) {
            logger.d("Cannot remove from HaveReadNewsDatabase", e);
        }
    }

    public static boolean containsNewsItem(int newsId, String type) {
        Cursor cursor = null;
        try {
            // The id is written into the selection, while the type is bound as an argument. A null
            // type binds as the text "null", which does not match a row whose type was stored as
            // NULL.
            cursor = Database.getDb().query(
                    HaveReadNewsTable.TABLE,
                    HaveReadNewsTable.columns(),
                    HaveReadNewsTable.NEWS_ID + " = " + newsId +
                            " AND " + HaveReadNewsTable.NEWS_TYPE + " = ?",
                    new String[]{String.valueOf(type)}, null, null, null
            );
            // Returns true for one or more matching rows. False also covers a failed query.
            return cursor.getCount() > 0;
        } catch (Exception e) {
            logger.d("Cannot SELECT from HaveReadNewsDatabase", e);
        } finally {
            if (cursor != null) {
                try {
                    // A failure while closing is ignored, so it cannot replace the value already
                    // being returned.
                    cursor.close();
                } catch (Exception ignored) {}
            }
        }
        return false;
    }
}
