/*
 * Single SQLite helper that creates and upgrades the favourite, read and offline news tables
 * together. init stores one instance built on the application context. getDb opens it writable on
 * demand, so the first getDb on a new file runs onCreate. The static cursor readers look columns
 * up by name, and getGson hands out one shared Gson.
 */
package ru.milavex.model.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import ru.milavex.model.db.news.favourites_news.FavouriteNewsTable;
import ru.milavex.model.db.news.have_read_news.HaveReadNewsTable;
import ru.milavex.model.db.news.offline_news.OfflineNewsTable;

/**
 * The app's one SQLite database: favourites, read marks and offline news. init must run before
 * getDb.
 */
public class Database extends SQLiteOpenHelper {

    private static final String NAME = "milavex.db";
    private static final int VERSION = 1;

    private static final Gson gson = new Gson();
    private static Database instance;

    private Database(Context context) {
        super(context, NAME, null, VERSION);
    }

    public static void init(Context context) {
        // The application context is kept so the long-lived helper does not hold an activity.
        // Calling init again replaces the instance.
        instance = new Database(context.getApplicationContext());
    }

    public static SQLiteDatabase getDb() {
        // Called before init, this throws NullPointerException because instance is still null.
        return instance.getWritableDatabase();
    }

    public static Gson getGson() {
        return gson;
    }

    public static int getInt(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a column the cursor lacks,
        // instead of returning -1.
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; each table adds its own schema.
        FavouriteNewsTable.onCreate(db);
        HaveReadNewsTable.onCreate(db);
        OfflineNewsTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A VERSION bump arrives here with the old and new numbers, and each table handles its own
        // migration.
        FavouriteNewsTable.onUpgrade(db, oldVersion, newVersion);
        HaveReadNewsTable.onUpgrade(db, oldVersion, newVersion);
        OfflineNewsTable.onUpgrade(db, oldVersion, newVersion);
    }
}
