/*
 * Event categories for Analytics.event; getValue returns each constant's string, which matches its
 * name.
 */
package ru.milavex.analytics;

/**
 * Категории событий в ГА
 */
public enum Category {
    USER_ACTION("USER_ACTION"),
    USER_PREFS("USER_PREFS");

    Category(String value) {
        this.value = value;
    }

    private String value;

    public String getValue() {
        return value;
    }
}
