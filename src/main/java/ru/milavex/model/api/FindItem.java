/*
 * Describes a looked-up item, with Gson filling result from the JSON result object and mapping its
 * id, type and page keys onto ItemInfo.
 */
package ru.milavex.model.api;

import com.google.gson.annotations.SerializedName;

public class FindItem {

    /**
     * Null when the response carries no result object.
     */
    private ItemInfo result;

    public ItemInfo getResult() {
        return result;
    }

    public static class ItemInfo {

        @SerializedName("id")
        private int itemId;
        @SerializedName("type")
        private String itemType;
        private int page;

        public int getItemId() {
            return itemId;
        }

        public String getItemType() {
            return itemType;
        }

        public int getPage() {
            return page;
        }
    }
}
