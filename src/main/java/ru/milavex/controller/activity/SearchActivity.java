/*
 * Runs a portal search for the query in the launching intent, and again for any later intent
 * delivered to the same activity. Each search logs a USER_ACTION search event and posts the query
 * through NewApi. The answer switches the screen between three panes: loading, the result list and
 * an empty-data view. Results go into the SearchResultAdapter. A tap on a row opens
 * NewsItemActivity with that item's id and type.
 */
package ru.milavex.controller.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import ru.milavex.R;
import ru.milavex.analytics.Action;
import ru.milavex.analytics.Analytics;
import ru.milavex.analytics.Category;
import ru.milavex.controller.activity.base.BaseBackActivity;
import ru.milavex.controller.adapter.SearchResultAdapter;
import ru.milavex.model.GetObjectCallback;
import ru.milavex.model.api.NewApi;
import ru.milavex.model.api.news.objects.ContentFeedResult;
import ru.milavex.model.api.news.objects.NewsItem;

/**
 * Receives the toolbar search's query, lists the items the portal finds for it and opens the
 * tapped one.
 */
public class SearchActivity extends BaseBackActivity {

    private SearchResultAdapter adapter;
    /**
     * The three panes that show() switches between. Only one of them is visible at a time.
     */
    private View vMain;
    private View vLoading;
    private View vZeroData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_screen);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        vMain = findViewById(R.id.main);
        vLoading = findViewById(R.id.loading);
        vZeroData = findViewById(R.id.zero_data);

        // Created with no items; setNews fills it when a search succeeds.
        adapter = new SearchResultAdapter(this, null);
        ListView list = (ListView) findViewById(R.id.news_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NewsItem item = adapter.getItem(position);
                // A null item from the adapter is skipped rather than opened.
                if (item != null) {
                    NewsItemActivity.start(SearchActivity.this, item.getNewsId(), item.getType());
                }
            }
        });
        search(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new search reaching this running activity replaces the title, and the list once
        // results arrive.
        search(intent);
    }

    private void search(Intent intent) {
        // The SearchManager.QUERY extra also becomes the screen title and the analytics label.
        String query = intent.getStringExtra(SearchManager.QUERY);
        setTitle(query);
        Analytics.event(this, Category.USER_ACTION, Action.SEARCH, query);
        show(vLoading);

        Map<String, String> params = new HashMap<>();
        params.put("query", query);
        new NewApi().post("https://www.newsportal.example/api/2.0/method/search/items.get.php", params,
                new GetObjectCallback<ContentFeedResult>() {
                    @Override
                    public void onSuccess(ContentFeedResult result) {
                        // A null or empty result list shows the same empty-data pane as a failed
                        // request.
                        if (result.getResult() == null || result.getResult().isEmpty()) {
                            show(vZeroData);
                        } else {
                            adapter.setNews(result.getResult());
                            show(vMain);
                        }
                    }

                    @Override
                    public void onFailure() {
                        show(vZeroData);
                    }
                }, new TypeToken<ContentFeedResult>() {});
    }

    /**
     * Makes the given pane visible and sets the other two GONE. A view that is none of the three
     * hides all of them.
     */
    private void show(View view) {
        vMain.setVisibility(view == vMain ? View.VISIBLE : View.GONE);
        vLoading.setVisibility(view == vLoading ? View.VISIBLE : View.GONE);
        vZeroData.setVisibility(view == vZeroData ? View.VISIBLE : View.GONE);
    }
}
