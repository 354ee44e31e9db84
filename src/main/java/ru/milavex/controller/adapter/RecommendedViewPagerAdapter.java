/*
 * Pager adapter that builds one recommended_news_item page per NewsItem, with no view recycling.
 * instantiateItem inflates the page and fills in the image via Glide, the HTML title, the comment
 * count and the tags. It then adds the page to the container and returns the view itself as the
 * page key. isViewFromObject compares by identity, and destroyItem removes that same view.
 */
package ru.milavex.controller.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import ru.milavex.R;
import ru.milavex.controller.activity.CommentsActivity;
import ru.milavex.controller.activity.NewsItemActivity;
import ru.milavex.model.api.news.objects.NewsItem;
import ru.milavex.util.ViewUtils;
import ru.milavex.view.PredicateLayout;

public class RecommendedViewPagerAdapter extends PagerAdapter {

    /**
     * Used to inflate pages, to load images and to start activities from the click listeners.
     */
    private Context context;
    private List<NewsItem> newsItems;

    public RecommendedViewPagerAdapter(@NonNull List<NewsItem> newsItems, Context context) {
        this.newsItems = newsItems;
        this.context = context;
    }

    @Override
    public int getCount() {
        return newsItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Inflated with attachToRoot false because the page is added to the container explicitly
        // below, once it has been filled.
        View v = LayoutInflater.from(context).inflate(R.layout.recommended_news_item, container, false);
        final NewsItem newsItem = newsItems.get(position);
        // A tap on the page opens the news item. A tap on the comment-count frame opens its
        // comments instead, because that view has its own listener.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsItemActivity.start(context, newsItem.getNewsId(), newsItem.getType());
            }
        });

        ImageView imageView = (ImageView) v.findViewById(R.id.image);
        Glide.with(context).load(newsItem.getImageUrl()).into(imageView);


        TextView text = (TextView) v.findViewById(R.id.title);
        text.setText(Html.fromHtml(newsItem.getName()));


        TextView commentsCount = (TextView) v.findViewById(R.id.comments_count);
        View commentsCountFrame = v.findViewById(R.id.comments_count_frame);
        PredicateLayout tagsContainer = (PredicateLayout) v.findViewById(R.id.tags_container);

        commentsCount.setText(String.valueOf(newsItem.getCommentsCount()));
        commentsCountFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommentsActivity.start(context, newsItem.getNewsId(), newsItem.getCommentsCount(), newsItem.getType());
            }
        });

        ViewUtils.populateTags(context, tagsContainer, newsItem);

        container.addView(v);

        // The view is returned as the page key, which is what isViewFromObject and destroyItem
        // expect.
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
