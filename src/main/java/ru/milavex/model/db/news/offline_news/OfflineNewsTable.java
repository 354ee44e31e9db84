/*
 * Defines the offlineNews table and seeds it with stub rows that OfflineNewsDatabase later
 * overwrites in place instead of inserting new rows. onCreate builds the schema and then the
 * stubs. onUpgrade drops the table, with all saved news, and rebuilds it the same way.
 */
package ru.milavex.model.db.news.offline_news;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import ru.milavex.model.db.news.NewsTable;

public class OfflineNewsTable extends NewsTable {

    public static final String TABLE = "offlineNews";

    public static final String FEED_TYPE_CODE = "feedTypeCode";

    /**
     * The author, tags, blogParam, rating and subscription columns hold JSON text. savedTime sets
     * the overwrite order, and id is the key that each overwrite targets.
     */
    private static final String DATABASE_CREATE =
            " CREATE TABLE " + TABLE
                    + "("
                    + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + "newsId INTEGER,"
                    + FEED_TYPE_CODE + " INTEGER NOT NULL,"
                    + "type TEXT,"
                    + "title TEXT,"
                    + "author TEXT,"
                    + "tags TEXT,"
                    + "imageUrl TEXT,"
                    + "fullText TEXT,"
                    + "dateTimeMillis BIGINT,"
                    + "blogParam TEXT,"
                    + "commentsCount INTEGER, "
                    + "newsLink TEXT,"
                    + "rating TEXT,"
                    + "subscription TEXT,"
                    + "savedTime BIGINT"
                    + ")";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        fillTableWithStubRows(database);
    }

    // Stub rows with negative ids are later overwritten by saved news, oldest savedTime first
    private static void fillTableWithStubRows(SQLiteDatabase database) {
        try {
            database.beginTransaction();
            // This count fixes the table's size: the offline copy can hold at most 100 news items,
            // shared by all feeds.
            int cnt = 100;
            // The rating and subscription columns are not listed, so stub rows keep NULL in them
            // until they are overwritten.
            String insertQuery = "INSERT INTO " + TABLE
                    + " (newsId, " + FEED_TYPE_CODE + ", type, title, author, tags, imageUrl"
                    + ", fullText, dateTimeMillis, blogParam, commentsCount, newsLink, savedTime) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            SQLiteStatement insertStmt = database.compileStatement(insertQuery);
            int cntForUniqueSavedTime = 0;
            for (int i = 0; i < cnt; i++) {
                // Ids run from -1 to -100. This keeps the stubs hidden from reads.
                insertStmt.bindLong(1, -(i + 1)); // newsId
                insertStmt.bindLong(2, 0L); // feedTypeCode
                insertStmt.bindString(3, ""); // type
                insertStmt.bindString(4, ""); // title
                insertStmt.bindString(5, ""); // author
                insertStmt.bindString(6, ""); // tags
                insertStmt.bindString(7, ""); // imageUrl
                insertStmt.bindString(8, ""); // fullText
                insertStmt.bindLong(9, 0L); // dateTimeMillis
                insertStmt.bindString(10, ""); // blogParam
                insertStmt.bindLong(11, 0L); // commentsCount
                insertStmt.bindString(12, ""); // newsLink
                // 1, 2, ... 100 give every stub a distinct savedTime older than any saved news, so
                // stubs are replaced in insert order.
                insertStmt.bindLong(13, ++cntForUniqueSavedTime); // savedTime
                insertStmt.execute();
                insertStmt.clearBindings();
            }
            database.setTransactionSuccessful();
        } finally {
            // There is no catch here, so if any insert throws, nothing is committed and the
            // exception propagates out of onCreate.
            database.endTransaction();
        }
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change discards every saved item, and the new table starts again with stubs
        // only.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(database);
    }
}
