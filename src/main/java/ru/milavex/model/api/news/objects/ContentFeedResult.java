package ru.milavex.model.api.news.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a feed and the number of pages the feed has.
 */
public class ContentFeedResult {

    private List<NewsItem> result;
    @SerializedName("pages_count")
    private int pagesCount;

    public List<NewsItem> getResult() {
        return result;
    }

    public int getPagesCount() {
        return pagesCount;
    }
}
