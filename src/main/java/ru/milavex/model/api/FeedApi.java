/*
 * Fetches one page of a news feed and tags each returned item with the feed it came from.
 * getNewsItems hands the feed's URL, the request parameters and a ContentFeedResult type token to
 * the inherited post. It wraps the caller's callback, so results pass through preprocessResult
 * before reaching the caller.
 */
package ru.milavex.model.api;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

import ru.milavex.model.FeedType;
import ru.milavex.model.GetObjectCallback;
import ru.milavex.model.api.news.objects.ContentFeedResult;
import ru.milavex.model.api.news.objects.NewsItem;

public class FeedApi extends NewApi {

    public void getNewsItems(final FeedType feedType, Map<String, String> requestParams,
            final GetObjectCallback<ContentFeedResult> callback){
        post(feedType.getApiFeedUrl(), requestParams, new GetObjectCallback<ContentFeedResult>() {
            @Override
            public void onSuccess(ContentFeedResult result) {
                // Stamping runs first, so the caller receives items with their feed type set; a
                // null result or null item list is passed on untouched.
                preprocessResult(feedType, result);
                callback.onSuccess(result);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        }, new TypeToken<ContentFeedResult>(){});
    }

    private void preprocessResult(FeedType feedType, ContentFeedResult result){
        if (result != null && result.getResult() != null){
            for (NewsItem newsItem : result.getResult()) {
                newsItem.setFeedType(feedType);
            }
        }
    }
}
