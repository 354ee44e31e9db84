/*
 * Enumerates the action names sent with Google Analytics events. Each constant carries a string
 * equal to its own name, and getValue supplies it as the event's action field.
 */
package ru.milavex.analytics;

/**
 * Результирующие действия в ГА
 */
public enum Action {
    ADS_LOAD("ADS_LOAD"),
    CLOSE_ADS("CLOSE_ADS"),
    SESSION_START("SESSION_START"),
    CLOSE_POPUP_WINDOW("CLOSE_POPUP_WINDOW"),
    CANCEL("CANCEL"),
    CHOSE_MENU("CHOSE_MENU"),
    MAIN_FEED_CHOOSE("MAIN_FEED_CHOOSE"),
    BUTTON_PRESSED("BUTTON_PRESSED"),
    NEWS_ITEM("NEWS_ITEM"),
    NEWS_ITEM_PREVIEW("NEWS_ITEM_PREVIEW"),
    SEARCH("SEARCH"),
    ADS_SHOWN("ADS_SHOWN"),
    SHARE_NEWS("SHARE_NEWS"),
    ADS_CLICKED("ADS_CLICKED")
    ;

    Action(String value) {
        this.value = value;
    }

    /**
     * The string written into a hit's action field. Constructor arguments match the constant
     * names, so renaming a constant does not change what is reported.
     */
    private String value;

    public String getValue() {
        return value;
    }
}
