/*
 * Shows news for a single tag, reading the tag name and news type from the intent extras that
 * start() writes, and using the tag as the screen title. The getters expose both values to code
 * holding this activity.
 */
package ru.milavex.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import ru.milavex.R;
import ru.milavex.controller.activity.base.BaseBackActivity;

public class TagNewsActivity extends BaseBackActivity {
    private String tag;
    private String newsItemType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView, so both fields are set before the layout is inflated.
        extractExtras();
        setContentView(R.layout.tag_news_screen);

        setTitle(tag);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar from the layout becomes the action bar, with the up arrow shown.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void extractExtras() {
        Intent intent = getIntent();
        // Keys must match those written by start; a missing extra leaves the field null.
        tag = intent.getStringExtra("NewsList_KEY_TAG_NAME");
        newsItemType = intent.getStringExtra("NewsList_KEY_NEWS_TYPE");
    }

    public static void start(Context c, String tag, String newsType) {
        Intent intent = new Intent(c, TagNewsActivity.class);
        intent.putExtra("NewsList_KEY_TAG_NAME", tag);
        intent.putExtra("NewsList_KEY_NEWS_TYPE", newsType);
        c.startActivity(intent);
    }

    public String getNewsItemType() {
        return newsItemType;
    }

    public String getTag() {
        return tag;
    }
}
