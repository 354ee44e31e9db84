/*
 * Turns each OtherMenu constant, in declaration order, into a new OtherMenuItem, so every call
 * returns a fresh list that the caller may change.
 */
package ru.milavex.model.hardcode.other_menu;

import java.util.ArrayList;
import java.util.List;

public class OtherMenuProvider {


    public static List<OtherMenuItem> getItems() {
        List<OtherMenuItem> items = new ArrayList<OtherMenuItem>();
        for (OtherMenu menu : OtherMenu.values()) {
            items.add(new OtherMenuItem(menu.getType(), menu.getIconResId(), menu.getNameResId(), menu.getBgResId()));
        }
        return items;
    }

}
