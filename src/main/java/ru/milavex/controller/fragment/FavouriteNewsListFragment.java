/*
 * Shows the user's saved favourite news as a list, reusing the news list base fragment but reading
 * items from the local favourites database. Each resume calls loadData, which switches to the
 * loading view, fetches the list asynchronously, then shows either the list or the zero-data view.
 * The list view, adapter and click handler are built on the first showMain call and kept for later
 * reloads.
 */
package ru.milavex.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import ru.milavex.R;
import ru.milavex.analytics.Action;
import ru.milavex.analytics.Analytics;
import ru.milavex.analytics.Category;
import ru.milavex.controller.activity.FavouriteNewsItemActivity;
import ru.milavex.controller.adapter.NewsAdapter;
import ru.milavex.model.GetListCallback;
import ru.milavex.model.api.news.objects.NewsItem;
import ru.milavex.model.db.news.favourites_news.FavouriteNewsDatabase;

public class FavouriteNewsListFragment extends NewsListFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        initLayout(inflater, R.layout.favourite_news_list_screen);
        return vLayout;
    }

    /**
     * The empty body means this subclass does no work at the base creation hook; loading waits for
     * the resume hook.
     */
    @Override
    protected void onCreate() {
    }

    @Override
    protected void onCallOnResume() {
        // Reloading on every resume lets the list pick up favourites added or removed while
        // another screen was open.
        loadData();
    }

    @Override
    protected void loadData() {
        showLoading();
        FavouriteNewsDatabase.getNewsListAsync(new GetListCallback<NewsItem>() {
            @Override
            public void onSuccess(List<NewsItem> result) {
                // The callback may arrive after the fragment has left its activity; skipping it
                // then avoids touching views without a host.
                if (getActivity() != null) {
                    if (result.size() != 0) {
                        // showMain runs first because on the first load it is what creates the
                        // list view and adapter.
                        showMain();
                        setNews(result);
                    } else {
                        showZeroData();

                    }
                }
            }

            @Override
            public void onFailure() {
                if (getActivity() != null) {
                    // A failed read is shown exactly like an empty favourites list.
                    showZeroData();
                }
            }
        });

    }

    @Override
    protected void showMain() {
        vMain.setVisibility(View.VISIBLE);
        vLoading.setVisibility(View.GONE);
        vZeroData.setVisibility(View.GONE);
        // Non-null after the first successful load, so the adapter and listener are created once
        // and reused on later reloads.
        if (lvNews == null) {
            lvNews = (ListView) vLayout.findViewById(R.id.news_list);
            newsAdapter = new NewsAdapter(getActivity(), null);
            lvNews.setAdapter(newsAdapter);
            lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                        final long id) {

                    Analytics.event(getContext(), Category.USER_ACTION, Action.BUTTON_PRESSED,
                            "Favourites.ItemChosen");

                    Intent intent = new Intent(getActivity(), FavouriteNewsItemActivity.class);
                    int newsId = newsAdapter.getItem(position).getNewsId();
                    // Only the news id is passed to the item screen, not the item itself.
                    intent.putExtra("NewsItem_KEY_ID", newsId);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void showZeroData() {
        vMain.setVisibility(View.GONE);
        vLoading.setVisibility(View.GONE);
        vZeroData.setVisibility(View.VISIBLE);
    }

}
