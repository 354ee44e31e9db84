/*
 * Binds NewsItem objects to news list rows: an HTML title, an image, the comment count, tags, and
 * a dimmed image for items recorded in HaveReadNewsDatabase. getView reuses rows through an
 * ItemHolder tag. getItem checks the index against the adapter's own news list and returns null
 * past its end, so that row is left unfilled. Tapping a row's comment count logs an analytics
 * event and opens CommentsActivity for that item.
 */
package ru.milavex.controller.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.milavex.R;
import ru.milavex.analytics.Action;
import ru.milavex.analytics.Analytics;
import ru.milavex.analytics.Category;
import ru.milavex.controller.activity.CommentsActivity;
import ru.milavex.controller.helper.ImageLoaderHelper;
import ru.milavex.model.api.news.objects.NewsItem;
import ru.milavex.model.db.news.have_read_news.HaveReadNewsDatabase;
import ru.milavex.util.Logger;
import ru.milavex.util.ViewUtils;
import ru.milavex.view.PredicateLayout;

public class NewsAdapter extends ArrayAdapter<NewsItem> {

    private static final Logger logger = Logger.getLogger(NewsAdapter.class);

    private List<NewsItem> news;

    public NewsAdapter(Context context, List<NewsItem> news) {
        super(context, 0);
        // A null list becomes an empty one, so getCount and getItem can use it without checks.
        this.news = news == null ? new ArrayList<NewsItem>() : news;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ItemHolder holder;
        // A FrameLayout convertView is not reused; a news_list_item row is inflated in its place.
        if (convertView == null || convertView instanceof FrameLayout) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_list_item, null);
            holder = new ItemHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.commentsCount = (TextView) convertView.findViewById(R.id.comments_count);
            holder.commentsCountFrame = convertView.findViewById(R.id.comments_count_frame);
            holder.tagsContainer = (PredicateLayout) convertView.findViewById(R.id.tags_container);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        final NewsItem item = getItem(i);
        if (item != null) {
            holder.title.setText(Html.fromHtml(item.getName()));
            ImageLoaderHelper.loadImageForDefault(getContext(), holder.image, item.getImageUrl());
            holder.commentsCount.setText(String.valueOf(item.getCommentsCount()));
            // The listener is set on every bind and captures this item, so a recycled row opens
            // the comments for the news it now shows.
            holder.commentsCountFrame.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.event(getContext(), Category.USER_ACTION, Action.BUTTON_PRESSED, "NewsList.Comments");
                    CommentsActivity.start(getContext(), item.getNewsId(), item.getCommentsCount(), item.getType());
                }
            });
            ViewUtils.populateTags(getContext(), holder.tagsContainer, item);

            // Read state is looked up by news id and type. Both alpha branches are needed because
            // a reused row may still carry the other value.
            boolean haveRead = HaveReadNewsDatabase.containsNewsItem(item.getNewsId(), item.getType());
            if (haveRead) {
                holder.image.setAlpha(0.7f);
            } else {
                holder.image.setAlpha(1f);
            }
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
        TextView commentsCount;
        ImageView image;
        View commentsCountFrame;
        PredicateLayout tagsContainer;
    }
}
