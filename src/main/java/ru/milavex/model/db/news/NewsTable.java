/*
 * Defines the column names and the shared CREATE TABLE template for news tables. Subclasses fill
 * the table name into the template and read and write columns through these constants.
 */
package ru.milavex.model.db.news;

public class NewsTable {

    public static final String ID = "id";
    public static final String NEWS_ID = "newsId";
    public static final String TYPE = "type";
    public static final String TITLE = "title";

    public static final String AUTHOR = "author";
    public static final String TAGS = "tags";
    public static final String IMAGE_URL = "imageUrl";
    /**
     * The detail text lives in the column named fullText, so this constant's name and its value
     * differ.
     */
    public static final String DETAIL_TEXT = "fullText";
    public static final String DATE_TIME_MILLIS = "dateTimeMillis";
    public static final String COMMENTS_COUNT = "commentsCount";
    public static final String BLOG_PARAM = "blogParam";
    public static final String NEWS_LINK = "newsLink";
    public static final String RATING = "rating";
    public static final String SUBSCRIPTION = "subscription";
    public static final String SAVED_TIME = "savedTime";

    /**
     * The %s placeholder takes the table name through String.format. Column names are written out
     * literally here and must match the constants above. Because newsId is UNIQUE, inserts that
     * ignore conflicts keep the first row stored for an id.
     */
    protected static final String DATABASE_CREATE_TEMPLATE =
            " CREATE TABLE %s (" +
                    "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "newsId INTEGER UNIQUE," +
                    "type TEXT," +
                    "title TEXT," +
                    "author TEXT," +
                    "tags TEXT," +
                    "imageUrl TEXT," +
                    "fullText TEXT," +
                    "dateTimeMillis BIGINT," +
                    "blogParam TEXT," +
                    "commentsCount INTEGER, " +
                    "newsLink TEXT," +
                    "rating TEXT," +
                    "subscription TEXT," +
                    "savedTime BIGINT)";

    /**
     * Listed in the same order as the CREATE statement. columns() returns this one shared array,
     * so callers must not modify it.
     */
    public static final String[] COLUMNS = { ID, NEWS_ID, TYPE, TITLE, AUTHOR, TAGS, IMAGE_URL,
            DETAIL_TEXT, DATE_TIME_MILLIS, BLOG_PARAM, COMMENTS_COUNT, NEWS_LINK, RATING,
            SUBSCRIPTION, SAVED_TIME };

    public static String[] columns() {
        return COLUMNS;
    }

}
