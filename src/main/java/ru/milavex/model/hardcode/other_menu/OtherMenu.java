/*
 * Fixed set of extra menu entries. Each one pairs a type code with icon, name and background
 * resource ids, and OtherMenuProvider returns them in declaration order.
 */
package ru.milavex.model.hardcode.other_menu;

import ru.milavex.R;

/**
 * Hardcoded fields with menu item parameters.
 */
public enum OtherMenu {

    SETTINGS(20,
             R.drawable.sel_ic_settings,
             R.string.main_menu_settings,
             R.drawable.sel_bg_menu_other_item),

    ABOUT(21,
          R.drawable.sel_ic_about,
          R.string.main_menu_about,
          R.drawable.sel_bg_menu_other_item);

    /**
     * These fields are set only by the constructor and are read through the getters below.
     */
    private int type;
    private int iconResId;
    private int nameResId;
    private int bgResId;

    OtherMenu(int type, int iconResId, int nameResId, int bgResId) {
        this.type = type;
        this.iconResId = iconResId;
        this.nameResId = nameResId;
        this.bgResId = bgResId;
    }

    public int getType() {
        return type;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getNameResId() {
        return nameResId;
    }

    public int getBgResId() {
        return bgResId;
    }

}
