/*
 * Binds NewsItem search results to rows with an HTML title and an image. getView inflates
 * search_result_item only when no convertView is given and otherwise reuses the ItemHolder stored
 * in its tag. getItem checks the index against the adapter's own news list and returns null past
 * its end, which leaves that row unfilled.
 */
package ru.milavex.controller.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.milavex.R;
import ru.milavex.controller.helper.ImageLoaderHelper;
import ru.milavex.model.api.news.objects.NewsItem;
import ru.milavex.util.Logger;

public class SearchResultAdapter extends ArrayAdapter<NewsItem> {

    private static final Logger logger = Logger.getLogger(SearchResultAdapter.class);

    private List<NewsItem> news;

    public SearchResultAdapter(Context context, List<NewsItem> news) {
        super(context, 0);
        // A null list becomes an empty one, so getCount and getItem need no checks.
        this.news = news == null ? new ArrayList<NewsItem>() : news;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_result_item, null);
            holder = new ItemHolder();
            holder.title = (TextView) convertView.findViewById(R.id.item_title);
            holder.image = (ImageView) convertView.findViewById(R.id.item_icon);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        final NewsItem item = getItem(i);
        if (item != null) {
            holder.title.setText(Html.fromHtml(item.getName()));
            ImageLoaderHelper.loadImageForDefault(getContext(), holder.image, item.getImageUrl());
        }

        return convertView;
    }

    public List<NewsItem> getNews() {
        return news;
    }

    public void setNews(List<NewsItem> news) {
        // Replaces the list by reference and redraws the rows.
        this.news = news;
        notifyDataSetChanged();
    }

    @Override
    public NewsItem getItem(int i) {
        NewsItem item;
        if (i < news.size()) {
            item = news.get(i);
        } else {
            // Logs and returns null instead of throwing when the index is past the end.
            logger.e("Error occurred: news list size: %d, expected: %d", news.size(), i);
            item = null;
        }
        return item;
    }

    @Override
    public int getPosition(NewsItem item) {
        // A null item maps to 0, and an item not in the list gives -1.
        return item != null ? news.indexOf(item) : 0;
    }

    @Override
    public int getCount() {
        return news.size();
    }

    private class ItemHolder {
        TextView title;
        ImageView image;
    }
}
