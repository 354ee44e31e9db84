/*
 * Shows a paged list of feed items for one tag supplied by the hosting TagNewsActivity. onCreate
 * reads the tag and item type, fills requestParams and creates the FeedApi, and onCreateView then
 * inflates the layout and starts the first load. The three loaders share one requestParams map and
 * overwrite its page entry: loadData and loadDataOnRefresh ask for page 1, and loadDataOnLoadMore
 * asks for later pages as endlessScrollHelper directs. pagesCount, taken from page-1 responses,
 * bounds how far load-more goes. Each callback checks getActivity() first, so results that arrive
 * after the fragment is detached are dropped.
 */
package ru.milavex.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

import ru.milavex.R;
import ru.milavex.controller.activity.TagNewsActivity;
import ru.milavex.model.GetObjectCallback;
import ru.milavex.model.api.FeedApi;
import ru.milavex.model.api.news.objects.ContentFeedResult;
import ru.milavex.model.api.news.objects.NewsItem;
import ru.milavex.util.NetworkUtils;

public class TagNewsListFragment extends NewsListFragment {

    private String tag;
    private String newsItemType;
    /**
     * Total page count from the last page-1 response. It stays 0 until one arrives, and while it
     * is 0 every load-more stops at the bound check.
     */
    private int pagesCount;

    @Override
    protected void onCreate() {
        // The cast means this fragment only works inside TagNewsActivity. The tag must be read
        // before initApiParams, which puts it into the request.
        TagNewsActivity activity = (TagNewsActivity) getActivity();
        tag = activity.getTag();
        newsItemType = activity.getNewsItemType();

        initApiParams();

        api = new FeedApi();
    }

    @Override
    protected void initApiParams() {
        // Requests ask for ten items per page, filtered by tag name.
        requestParams = new HashMap<>();
        requestParams.put("tag_name", tag);
        requestParams.put("limit", String.valueOf(10));
        requestParams.put("page", String.valueOf(1)); // Всегда загружаем сначала страницу 1
        requestParams.put("tag_name", tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initLayout(inflater, R.layout.news_list_screen);
        loadData();

        return vLayout;
    }

    @Override
    protected void loadData() {
        showLoading();

        api.post(getUrl(), requestParams, new GetObjectCallback<ContentFeedResult>() {
            @Override
            public void onSuccess(ContentFeedResult contentFeed) {
                if (getActivity() != null) {
                    // A missing or empty response shows the zero-data view instead of the list;
                    // pagesCount changes only when a result object came back.
                    if (contentFeed != null) {
                        pagesCount = contentFeed.getPagesCount();
                    }
                    List<NewsItem> news = contentFeed == null ? null : contentFeed.getResult();

                    if (news == null || news.size() == 0) {
                        showZeroData();
                    } else {
                        showMain();
                        setNews(news);
                    }
                }
            }

            @Override
            public void onFailure() {
                if (getActivity() != null) {
                    showZeroData();
                }
            }
        }, new TypeToken<ContentFeedResult>() {});
    }

    @Override
    protected void loadDataOnRefresh() {
        // A refresh reloads page 1. On success it replaces the list, re-enables endless scrolling
        // and resets the helper's page to 0, so load-more continues from page 2. On every outcome
        // the pull-to-refresh spinner is stopped.
        requestParams.put("page", String.valueOf(1)); // Всегда загружаем сначала страницу 1

        api.post(getUrl(), requestParams, new GetObjectCallback<ContentFeedResult>() {
            @Override
            public void onSuccess(ContentFeedResult contentFeed) {
                if (getActivity() != null) {
                    pagesCount = contentFeed.getPagesCount();
                    List<NewsItem> news = contentFeed.getResult();

                    if (news == null || news.size() == 0) {
                        Toast.makeText(getActivity(), R.string.news_list_refresh_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        setNews(news);
                        endlessScrollHelper.setEnabled(true);
                        endlessScrollHelper.setCurrentPage(0);
                    }

                    srlNews.setRefreshing(false);
                }
            }

            @Override
            public void onFailure() {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.news_list_refresh_failed, Toast.LENGTH_SHORT).show();
                    srlNews.setRefreshing(false);
                }
            }
        }, new TypeToken<ContentFeedResult>() {});
    }

    @Override
    protected void loadDataOnLoadMore() {
        // Offline, or past the last page, nothing is loaded and a failure is reported, so the
        // next bottom hit can load again.
        if (NetworkUtils.deviceIsOffline(getActivity())) {
            endlessScrollHelper.moreDataLoadFailure();
            return;
        }

        // Page math: after a refresh currentPage is 0, so getPageToLoad gives 1 and page 2 is
        // requested. With pagesCount 3 the next request is page 3. After that nextPage is 3, which
        // is not below 3, so loading stops.
        int nextPage = endlessScrollHelper.getPageToLoad();
        if (nextPage >= pagesCount) { // нет данных для загрузки
            endlessScrollHelper.moreDataLoadFailure();
            return;
        }

        vLoadingFrame.setVisibility(View.VISIBLE);

        requestParams.put("page", String.valueOf(nextPage + 1));

        api.post(getUrl(), requestParams, new GetObjectCallback<ContentFeedResult>() {
            @Override
            public void onSuccess(ContentFeedResult contentFeed) {
                if (getActivity() != null) {
                    vLoadingFrame.setVisibility(View.GONE);

                    List<NewsItem> news = contentFeed == null ? null : contentFeed.getResult();

                    if (news == null || news.size() == 0) {
                        endlessScrollHelper.moreDataLoadFailure();
                    } else {
                        // Only this branch calls moreDataLoadSuccess, which advances the helper's
                        // page. An empty page or a failure leaves the page unchanged, so the same
                        // page is requested on the next try.
                        addNews(removeDuplicates(news));
                        endlessScrollHelper.moreDataLoadSuccess();
                    }
                }
            }

            @Override
            public void onFailure() {
                if (getActivity() != null) {
                    vLoadingFrame.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.news_list_load_more_failed, Toast.LENGTH_SHORT).show();
                    endlessScrollHelper.moreDataLoadFailure();
                }
            }
        }, new TypeToken<ContentFeedResult>() {});
    }

    /**
     * Chooses the endpoint by item type: "news" uses the news list method, and any other value,
     * including null, uses the blog posts method.
     */
    public String getUrl() {
        return "news".equals(newsItemType) ? "https://www.news-site.example/api/2.0/method/news/list.get.php"
                : "https://www.news-site.example/api/2.0/method/blog/posts.get.php";
    }
}
