/*
 * Keeps news in memory as one shared instance, holding item lists and page counts per feed code
 * and single items by id. The list stored for a feed is the cache's own copy, and later pages are
 * appended to it. All keys are ints, so the same feed code must be used for storing and reading.
 */
package ru.milavex.model.cache;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import ru.milavex.model.FeedType;
import ru.milavex.model.api.news.objects.NewsItem;

public class NewsCache {

    private SparseArray<List<NewsItem>> newsByFeedTypeMap = new SparseArray<>();
    private SparseArray<NewsItem> newsByIdMap = new SparseArray<>();
    private SparseArray<Integer> pagesCountByFeedType = new SparseArray<>();

    private NewsCache() { }

    public int getPagesCount(FeedType feedType){
        // Looks up by feedType.getCode(), so it matches counts stored under that code by
        // setNewsByFeedType.
        return pagesCountByFeedType.get(feedType.getCode());
    }

    public static NewsCache getInstance() {
        return SingletonHolder.cache;
    }

    public boolean newsByFeedTypeCacheExists(int feedType){
        List<NewsItem> list = newsByFeedTypeMap.get(feedType);
        // A cached but empty list counts as no cache.
        return list != null && !list.isEmpty();
    }

    public List<NewsItem> getNewsByFeedType(int feedType){
        return newsByFeedTypeMap.get(feedType);
    }

    public void setNewsByFeedType(int feedType, List<NewsItem> list, int pagesCount){
        if (list == null) {
            // A null list drops the feed's cached items.
            newsByFeedTypeMap.remove(feedType);
            return;
        }
        // Copying keeps later changes to the caller's list out of the cache and gives
        // addNewsByFeedType a list it can grow.
        List<NewsItem> copy = new ArrayList<>(list);
        newsByFeedTypeMap.put(feedType, copy);
        pagesCountByFeedType.put(feedType, pagesCount);
    }

    public void addNewsByFeedType(int feedType, List<NewsItem> list){
        List<NewsItem> cachedList = newsByFeedTypeMap.get(feedType);
        cachedList.addAll(list);
    }

    public boolean newsByIdCacheExists(int newsId){
        return newsByIdMap.get(newsId) != null;
    }

    public NewsItem getNewsItemById(int newsId){
        return newsByIdMap.get(newsId);
    }

    public void setNewsById(int newsId, NewsItem item){
        newsByIdMap.put(newsId, item);
    }

    private static class SingletonHolder {
        /**
         * Built once, when getInstance first loads this holder class.
         */
        private static final NewsCache cache = new NewsCache();
    }
}
