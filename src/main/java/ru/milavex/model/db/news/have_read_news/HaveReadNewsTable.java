/*
 * Defines the read-news table's name, columns and schema, and creates or recreates the table.
 */
package ru.milavex.model.db.news.have_read_news;

import android.database.sqlite.SQLiteDatabase;

public class HaveReadNewsTable {

    public static final String TABLE = "haveReadNews";

    public static final String ID = "id";

    public static final String NEWS_ID = "newsId";
    public static final String NEWS_TYPE = "newsType";

    private static final String DATABASE_CREATE =
        " CREATE TABLE " + TABLE + "(" +
                ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                NEWS_ID + " INTEGER," +
                NEWS_TYPE + " TEXT" +
                ")";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Drops and recreates the table regardless of versions, which loses all read history.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Builds a new array on each call, so callers may change it freely.
     */
    public static String[] columns() {
        return new String[] { ID, NEWS_ID, NEWS_TYPE };
    }

}
