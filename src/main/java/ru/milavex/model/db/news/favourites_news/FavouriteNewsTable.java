/*
 * Names the favourites table and creates it from the shared news template.
 */
package ru.milavex.model.db.news.favourites_news;

import android.database.sqlite.SQLiteDatabase;

import ru.milavex.model.db.news.NewsTable;

public class FavouriteNewsTable extends NewsTable {

    public static final String TABLE = "favouriteNews";

    private static final String DATABASE_CREATE = String.format(DATABASE_CREATE_TEMPLATE, TABLE);

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Drops and recreates the table whatever the versions, so an upgrade deletes all saved
     * favourites.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

}
