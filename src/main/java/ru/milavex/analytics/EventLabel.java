/*
 * Constant label strings for analytics events. Each value equals its constant's name, so reports
 * show the same text as the code.
 */
package ru.milavex.analytics;

/**
 * События, логгируемые в ГА
 */
public interface EventLabel {
    String CONNECTED_TO_CELLULAR = "CONNECTED_TO_CELLULAR";
    String CONNECTED_TO_WIFI = "CONNECTED_TO_WIFI";
    String DRAWER_MENU_CHOSEN = "DRAWER_MENU_CHOSEN";
    String AUTHENTICATED = "AUTHENTICATED";
    String NOT_AUTHENTICATED = "NOT_AUTHENTICATED";

    String ITEM_PREVIEW_CLOSED = "ITEM_PREVIEW_CLOSED";
}
