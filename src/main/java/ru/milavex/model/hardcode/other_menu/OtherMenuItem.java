package ru.milavex.model.hardcode.other_menu;

/**
 * One item of the "other" menu, built from an OtherMenu constant.
 */
public class OtherMenuItem {

    private int type;
    private int iconResId;
    private int nameResId;
    private int bgResId;

    public OtherMenuItem(int type, int iconResId, int nameResId, int bgResId) {
        this.type = type;
        this.iconResId = iconResId;
        this.nameResId = nameResId;
        this.bgResId = bgResId;
    }
}
