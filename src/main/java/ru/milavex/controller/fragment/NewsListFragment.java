/*
 * Shows one news feed in a list, choosing when the view is created between the offline database,
 * the in-memory NewsCache and the network. It switches among four panels (main list, loading, zero
 * data and login form) through the show methods. The feed type comes from the fragment arguments
 * and decides both the request parameters and which data source is used. The first showMain call
 * builds the ListView, the adapter and the EndlessScrollListHelper; refresh then replaces the list
 * from page 1, and load-more appends later pages. Each network result is written to NewsCache and,
 * when offline mode is on, to OfflineNewsDatabase. Subscription feeds show an inline login form
 * when nobody is logged in, and a global layout listener hides that form's register button while
 * the soft keyboard seems to be open.
 */
package ru.milavex.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.milavex.R;
import ru.milavex.analytics.Action;
import ru.milavex.analytics.Analytics;
import ru.milavex.analytics.Category;
import ru.milavex.controller.activity.HomeActivity;
import ru.milavex.controller.activity.NewsItemActivity;
import ru.milavex.controller.activity.RegisterActivity;
import ru.milavex.controller.adapter.NewsAdapter;
import ru.milavex.controller.helper.EndlessScrollListHelper;
import ru.milavex.controller.helper.PrefsHelper;
import ru.milavex.gcm.RegistrationIntentService;
import ru.milavex.model.FeedType;
import ru.milavex.model.GetListCallback;
import ru.milavex.model.GetObjectCallback;
import ru.milavex.model.api.FeedApi;
import ru.milavex.model.api.news.objects.ContentFeedResult;
import ru.milavex.model.api.news.objects.NewsItem;
import ru.milavex.model.api.user.User;
import ru.milavex.model.api.user.objects.AuthorizeResponse;
import ru.milavex.model.cache.NewsCache;
import ru.milavex.model.db.news.offline_news.OfflineNewsDatabase;
import ru.milavex.util.AuthenticationUtils;
import ru.milavex.util.Logger;
import ru.milavex.util.NetworkUtils;
import ru.milavex.util.PrefsUtils;
import ru.milavex.util.ViewUtils;

public class NewsListFragment extends Fragment {

    /**
     * Bundle key under which onSaveInstanceState stores pagesCount and onViewStateRestored reads
     * it back.
     */
    public static final String PAGES_COUNT_KEY = "PAGES_COUNT_KEY";
    private static final Logger logger = Logger.getLogger(NewsListFragment.class);
    /**
     * Created in onCreate() and shared by the login requests, the first load, refresh and
     * load-more.
     */
    protected FeedApi api;
    protected Button btnZeroDataAction;
    /**
     * Stays null until the first showMain call, and that null check is what keeps the list setup
     * from running twice.
     */
    protected ListView lvNews;
    protected NewsAdapter newsAdapter;
    /**
     * Holds whatever list setNews last received, so addNews and removeDuplicates work against the
     * rows currently shown.
     */
    protected List<NewsItem> newsList;
    /**
     * Built by initApiParams from the feed type; refresh and load-more overwrite its "page" entry
     * before each request.
     */
    protected Map<String, String> requestParams;
    protected SwipeRefreshLayout srlNews;
    /**
     * Created only inside showMain, so code that touches it (the offline, cached and refresh
     * paths) must run after showMain.
     */
    protected EndlessScrollListHelper endlessScrollHelper;
    /**
     * vLoadingFrame is the spinner inside the load-more footer; the other views are the panels
     * that the show methods switch between.
     */
    protected View vLayout, vMain, vLoading, vLoadingFrame,
            vZeroData, vLoginNeeded;
    private boolean destroyed;
    private View registerButton;

    private ViewGroup rootLayout;
    /**
     * Height difference seen on the first layout pass, taken as the state with no keyboard; later
     * passes are compared against it.
     */
    private Integer heightDiffBaseLine;
    private boolean keyboardListenersAttached = false;
    /**
     * Compares the root view's height with the root layout's height. With a 1920 root and a 1776
     * layout, the first pass stores 144 as the baseline. If the keyboard then shrinks the layout
     * to 1100, the difference is 820, which is above 144, so the register button is hidden. Any
     * difference at or below the baseline shows it again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new
            ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();

                    logger.d("Current diff: %d", heightDiff);

                    if (heightDiffBaseLine == null) {
                        heightDiffBaseLine = heightDiff;
                        logger.d("Set baseline diff: %d", heightDiff);
                    }

                    if (heightDiff > heightDiffBaseLine) {
                        onShowKeyboard();
                    } else {
                        onHideKeyboard();
                    }
                }
            };
    /**
     * Total number of pages the server reported for this feed; load-more requests a page only
     * while the index is below it.
     */
    private int pagesCount;
    private FeedType feedType;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The layout listener is removed only when attachKeyboardListeners managed to add it,
        // because rootLayout stays null otherwise.
        destroyed = true;

        if (keyboardListenersAttached) {
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
    }

    /**
     * Frees room for the login fields by removing the register button from the layout while the
     * keyboard is up.
     */
    private void onShowKeyboard() {
        if (registerButton != null) {
            registerButton.setVisibility(View.GONE);
        }
    }

    private void onHideKeyboard() {
        if (registerButton != null) {
            registerButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up R.id.root_view in the activity, not in this fragment's layout. If the activity has
     * no such view, nothing is attached and this method does not try again later.
     */
    private void attachKeyboardListeners() {
        if (!keyboardListenersAttached) {
            rootLayout = (ViewGroup) getActivity().findViewById(R.id.root_view);

            if (rootLayout != null) {
                rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
                keyboardListenersAttached = true;
            }
        }
    }

    /**
     * The argument key written here must match the one read in onCreate(), or FeedType.fromCode
     * receives the default 0.
     */
    public static NewsListFragment createInstance(int feedTypeCode) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("NewsList_KEY_NEWS_FEED_TYPE", feedTypeCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is set before the onCreate() hook, so subclasses that override the hook already
        // have a non-null list.
        newsList = new ArrayList<>();
        onCreate();
    }

    protected void onCreate() {
        // feedType has to be set before initApiParams, whose switch on a null enum would throw.
        feedType = FeedType.fromCode(getArguments().getInt("NewsList_KEY_NEWS_FEED_TYPE"));
        initApiParams();
        api = new FeedApi();
        attachKeyboardListeners();
    }

    /**
     * Builds a new map for each call. TECHNOLOGIES and GAMES get only a "type" and no limit or
     * page; the first loadData therefore sends no page for them, and only refresh and load-more
     * add one. MAIN_BLOGS and the default case send limit 10 and page 1 with no type.
     */
    protected void initApiParams() {
        requestParams = new HashMap<>();
        switch (feedType) {
            case MAIN_POPULAR:
                requestParams.put("type", "popular");
                requestParams.put("limit", String.valueOf(10));
                requestParams.put("page", String.valueOf(1));
                break;
            case MAIN_ALL_NEWS:
                requestParams.put("type", "main");
                requestParams.put("limit", String.valueOf(10));
                requestParams.put("page", String.valueOf(1));
                break;
            case MAIN_BLOGS:
                requestParams.put("limit", String.valueOf(10));
                requestParams.put("page", String.valueOf(1));
                break;
            case TECHNOLOGIES:
                requestParams.put("type", "technologies");
                break;
            case GAMES:
                requestParams.put("type", "games");
                break;
            default:
                requestParams.put("limit", String.valueOf(10));
                requestParams.put("page", String.valueOf(1));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // The four main tabs leave the activity title alone; every other feed type sets the title
        // from its own name resource.
        switch (feedType) {
            case MAIN_POPULAR:
            case MAIN_ALL_NEWS:
            case MAIN_BLOGS:
            case MAIN_BLOGS_SUBSCRIPTIONS:
                break;
            default:
                getActivity().setTitle(feedType.getNameResourceId());
                break;
        }
        // Inflation has to run before any show method, since every show method reads vLayout and
        // its panels.
        initLayout(inflater, R.layout.news_list_screen);

        // Both subscription feeds need a logged-in user. Without one, the login form is shown and
        // no data is loaded; onCallOnResume loads the feed later if a login happens.
        if ((feedType == FeedType.MAIN_BLOGS_SUBSCRIPTIONS || feedType == FeedType
                .BLOGS_SUBSCRIPTIONS) && !AuthenticationUtils.isLoggedIn(getContext())) {
            showLoginNeeded();
            return vLayout;
        }

        // Picks the source in this order: offline database when there is no network, then
        // NewsCache if it already holds this feed, then the network if auto-update is enabled,
        // else the offline database again.
        if (NetworkUtils.deviceIsOffline(getActivity())) {
            getOfflineData();
        } else if (NewsCache.getInstance().newsByFeedTypeCacheExists(feedType.getCode())) {
            getCachedData();
        } else {
            boolean autoUpdateNews = PrefsUtils.getBoolean(getActivity(), R.string
                    .prefs_key_auto_update);
            if (autoUpdateNews) {
                loadData();
            } else {
                getOfflineData();
            }
        }

        return vLayout;
    }

    protected void initLayout(LayoutInflater inflater, int layoutResId) {
        // Inflated with a null parent, so the root view's layout params from the XML are not
        // applied against the container.
        vLayout = inflater.inflate(layoutResId, null);
        vMain = vLayout.findViewById(R.id.main);
        vLoginNeeded = vLayout.findViewById(R.id.login_needed);
        vLoading = vLayout.findViewById(R.id.loading);
        vZeroData = vLayout.findViewById(R.id.zero_data);

        // The login form is optional in the layout; every use of vLoginNeeded in the show methods
        // checks it for null for the same reason.
        if (vLoginNeeded != null) {
            registerButton = vLoginNeeded.findViewById(R.id.register);
            final EditText etLogin = (EditText) vLoginNeeded.findViewById(R.id.input_login);
            final EditText etPassword = (EditText) vLoginNeeded.findViewById(R.id.input_password);
            final Button btnLoginGo = (Button) vLoginNeeded.findViewById(R.id.login_go);
            final View vLoginLoading = vLoginNeeded.findViewById(R.id.login_loading);

            btnLoginGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.event(getContext(), Category.USER_ACTION, Action.BUTTON_PRESSED,
                            "Login.LoginGo");

                    if (NetworkUtils.deviceIsOffline(getContext())) {
                        Toast.makeText(getContext(), R.string.need_internet,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        String login = etLogin.getText().toString();
                        String password = etPassword.getText().toString();

                        // Both fields must be non-empty; otherwise the request is skipped and a
                        // toast asks the user to fill them in.
                        if (!login.isEmpty() && !password.isEmpty()) {
                            ViewUtils.showViewHideView(vLoginLoading, btnLoginGo);
                            // A local map, separate from the requestParams field, so the login and
                            // password never end up in the feed request parameters.
                            HashMap<String, String> requestParams = new HashMap<>();
                            requestParams.put("login", login);
                            requestParams.put("password", password);
                            // Login runs in two requests in a fixed order: the first returns an
                            // AuthorizeResponse token, which is stored on FeedApi, and only then
                            // is the second request made to fetch the User.
                            api
                                    .post("https://news.example/api/2.0/method/user/auth.token.php",
                                            requestParams, new GetObjectCallback<AuthorizeResponse>() {
                                                @Override
                                                public void onSuccess(final AuthorizeResponse
                                                                              userToken) {
                                                    if (getActivity() == null) {
                                                        return; // the user has left the screen
                                                    }
                                                    FeedApi.setUserToken
                                                            (userToken.getUserToken());
                                                    api.post
                                                            ("https://news.example/api/2.0/method/user/get.php",
                                                                    null,
                                                                    new GetObjectCallback<User>() {
                                                                        @Override
                                                                        public void onSuccess
                                                                                (User user) {
                                                                            if (getActivity() == null) {
                                                                                return; // the user has left the screen
                                                                            }
                                                                            ViewUtils
                                                                                    .showViewHideView(btnLoginGo,
                                                                                            vLoginLoading);
                                                                            // Saves the user and token through
                                                                            // AuthenticationUtils, then reads a preference
                                                                            // (default true) to decide whether to start the
                                                                            // push-notification subscription.
                                                                            AuthenticationUtils
                                                                                    .login
                                                                                            (getContext(),
                                                                                                    user,
                                                                                                    userToken);
                                                                            if (PrefsUtils
                                                                                    .getBoolean
                                                                                            (getContext(),
                                                                                                    "GCM_AVAILABLE_BOOL",
                                                                                                    true)) {
                                                                                RegistrationIntentService
                                                                                        .tryToSubscribeToPushNotifications
                                                                                                (getActivity());
                                                                            }
                                                                            // loadData calls showLoading, which hides the login
                                                                            // form, so a successful login moves straight to
                                                                            // fetching the feed.
                                                                            loadData();
                                                                        }

                                                                        @Override
                                                                        public void onFailure() {
                                                                            if (getActivity() == null) {
                                                                                return; // the user has left the screen
                                                                            }
                                                                            // A failure in either step logs out, which clears
                                                                            // any token stored after the first step, puts the
                                                                            // button back and shows a login-failure toast.
                                                                            AuthenticationUtils
                                                                                    .logout(getContext());
                                                                            ViewUtils
                                                                                    .showViewHideView(btnLoginGo,
                                                                                            vLoginLoading);
                                                                            Toast.makeText
                                                                                    (getContext(),
                                                                                            R.string.login_failure,
                                                                                            Toast.LENGTH_SHORT)
                                                                                    .show();
                                                                        }
                                                                    }, new
                                                                            TypeToken
                                                                                    <User>() {
                                                                            });
                                                }

                                                @Override
                                                public void onFailure() {
                                                    if (getActivity() == null) {
                                                        return; // the user has left the screen
                                                    }
                                                    AuthenticationUtils.logout(getContext());
                                                    ViewUtils.showViewHideView(btnLoginGo,
                                                            vLoginLoading);
                                                    Toast.makeText(getContext(), R.string
                                                            .login_failure, Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            }, new TypeToken<AuthorizeResponse>() {
                                            });
                        } else {
                            Toast.makeText(getContext(), R.string.need_to_fill_all_fields, Toast
                                    .LENGTH_SHORT).show();
                        }
                    }

                }
            });

            // registerButton is read with no null check here, so the login layout is expected to
            // contain R.id.register.
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.event(getActivity(), Category.USER_ACTION, Action.BUTTON_PRESSED,
                            "Login.Register");
                    RegisterActivity.start(getActivity());
                }
            });

        }
    }

    /**
     * Loads the saved list for this feed type from OfflineNewsDatabase asynchronously; the loading
     * panel stays up until the callback runs.
     */
    private void getOfflineData() {
        showLoading();

        OfflineNewsDatabase.getNewsListAsync(feedType.getCode(), new GetListCallback<NewsItem>() {
            @Override
            public void onSuccess(List<NewsItem> newsList) {
                if (getActivity() == null) {
                    return; // Если на момент появления результата выходим из приложения - вылет
                    // Так что в любом случае проверяется, что Activity не пустая
                }
                // An empty saved list shows the zero-data panel, whose reload button then tries
                // the network.
                if (newsList.size() == 0) {
                    showZeroData();
                } else {
                    // showMain must come first because it creates the adapter and the scroll
                    // helper used by the next two lines.
                    showMain();
                    setNews(newsList);
                    // Saved offline lists are not paged, so load-more is turned off and its footer
                    // spinner hidden; a later refresh turns it back on.
                    endlessScrollHelper.setEnabled(false);
                    vLoadingFrame.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure() {
                if (getActivity() == null) {
                    return; // Если на момент появления результата выходим из приложения - вылет
                    // Так что в любом случае проверяется, что Activity не пустая
                }
                showZeroData();
            }
        });
    }

    /**
     * Runs synchronously with no loading panel, since both the list and the page count come
     * straight from NewsCache.
     */
    private void getCachedData() {
        List<NewsItem> newsList = NewsCache.getInstance().getNewsByFeedType(feedType.getCode());
        pagesCount = NewsCache.getInstance().getPagesCount(feedType);

        showMain();
        // A copy, so load-more does not append to the cache's own list a second time.
        setNews(new ArrayList<>(newsList));
        // Works out the current page from the cached size at 10 items per page: 30 cached items
        // give (30 / 10) - 1 = 2, so the helper's index says three pages are already loaded.
        int currentPage = (newsList.size() / 10) - 1;
        endlessScrollHelper.setCurrentPage(currentPage);
    }

    /**
     * Shows the loading panel and requests the feed with the current requestParams; the response
     * replaces the whole list instead of appending to it.
     */
    protected void loadData() {
        showLoading();
        api.getNewsItems(feedType, requestParams, new GetObjectCallback<ContentFeedResult>() {
            @Override
            public void onSuccess(ContentFeedResult contentFeed) {
                if (getActivity() == null) {
                    return;
                    // Если на момент появления результата выходим из приложения - вылет
                    // Так что в любом случае проверяется, что Activity не пустая
                }

                // pagesCount is updated before the cache write, so NewsCache stores the same count
                // that load-more later checks against.
                pagesCount = contentFeed.getPagesCount();
                logger.d("Pages count: %d", pagesCount);

                List<NewsItem> newsItemsList = contentFeed.getResult();

                // The response is cached even when it is empty, and an empty response is not saved
                // offline.
                NewsCache.getInstance().setNewsByFeedType(feedType.getCode(),
                        newsItemsList, pagesCount);
                if (newsItemsList == null || newsItemsList.size() ==
                        0) {
                    showZeroData();
                } else {
                    saveNewsForOfflineMode(getActivity(), newsItemsList);
                    showMain();
                    setNews(newsItemsList);
                }
            }

            @Override
            public void onFailure() {
                if (getActivity() == null) {
                    return; // Если на момент появления результата выходим из приложения - вылет
                    // Так что в любом случае проверяется, что Activity не пустая
                }

                showZeroData();
            }
        });
    }

    /**
     * The show methods each leave exactly one of the panels visible; this one shows the loading
     * panel.
     */
    protected void showLoading() {
        vMain.setVisibility(View.GONE);
        vLoading.setVisibility(View.VISIBLE);
        vZeroData.setVisibility(View.GONE);
        if (vLoginNeeded != null) {
            vLoginNeeded.setVisibility(View.GONE);
        }
    }

    protected void showZeroData() {
        vMain.setVisibility(View.GONE);
        vLoading.setVisibility(View.GONE);
        vZeroData.setVisibility(View.VISIBLE);
        if (vLoginNeeded != null) {
            vLoginNeeded.setVisibility(View.GONE);
        }
        // The reload listener is attached only on the first call, because btnZeroDataAction stays
        // non-null afterwards.
        if (btnZeroDataAction == null) {
            btnZeroDataAction = (Button) vLayout.findViewById(R.id.zero_data_action);
            btnZeroDataAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.event(getContext(), Category.USER_ACTION, Action.BUTTON_PRESSED,
                            "ZeroData.Reload");
                    // Retries through the full loadData path, which brings back the loading panel
                    // and, on success, the list.
                    loadData();
                }
            });
        }
    }

    private void showLoginNeeded() {
        vMain.setVisibility(View.GONE);
        vLoading.setVisibility(View.GONE);
        vZeroData.setVisibility(View.GONE);
        if (vLoginNeeded != null) {
            vLoginNeeded.setVisibility(View.VISIBLE);
        }
    }

    protected void showMain() {
        vMain.setVisibility(View.VISIBLE);
        vLoading.setVisibility(View.GONE);
        vZeroData.setVisibility(View.GONE);
        if (vLoginNeeded != null) {
            vLoginNeeded.setVisibility(View.GONE);
        }

        // All setup below runs once per view. The adapter starts with a null list and gets its
        // rows from setNews.
        if (lvNews == null) {
            srlNews = (SwipeRefreshLayout) vLayout.findViewById(R.id.news_list_refresher);
            lvNews = (ListView) vLayout.findViewById(R.id.news_list);

            newsAdapter = new NewsAdapter(getActivity(), null);
            lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem may return null, and that case is skipped by the null check below
                    // without any analytics event or navigation.
                    NewsItem newsItem = newsAdapter.getItem(position);
                    if (newsItem != null) {
                        Analytics.event(getContext(), Category.USER_ACTION, Action.NEWS_ITEM,
                                newsItem.getNewsLink());
                        NewsItemActivity.start(getActivity(), newsItem.getNewsId(), newsItem.getType());
                    }
                }
            });

            // Long-press preview works only inside HomeActivity, since it calls that activity's
            // showPreview.
            if (getActivity() instanceof HomeActivity) {
                lvNews.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        NewsItem newsItem = newsAdapter.getItem(position);

                        if (newsItem != null && getActivity() != null) {
                            Analytics.event(getContext(), Category.USER_ACTION,
                                    Action.NEWS_ITEM_PREVIEW,
                                    newsItem.getNewsLink());
                            ((HomeActivity) getActivity()).showPreview(newsItem, newsAdapter);
                            // Returning true consumes the long press so the normal item click does
                            // not also fire.
                            return true;
                        }
                        return false;
                    }
                });
            }

            // Refresh and endless scroll are wired before setAdapter, because the footer view has
            // to be added before the adapter is set on older Android ListView versions.
            initNewsListRefresh();
            initNewsListEndlessScroll();

            lvNews.setAdapter(newsAdapter);
        }
    }

    protected void initNewsListRefresh() {
        srlNews.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDataOnRefresh();
            }
        });
        srlNews.setColorSchemeResources(R.color.cBlue1, R.color.cBlue2, R.color.cBlue3,
                R.color.cBlue4);
    }

    /**
     * Unlike loadData, this keeps the current list on screen and shows no loading panel; it resets
     * page to 1 and replaces the list only when the response has items.
     */
    protected void loadDataOnRefresh() {
        requestParams.put("page", String.valueOf(1));
        api.getNewsItems(feedType, requestParams, new GetObjectCallback<ContentFeedResult>() {
            @Override
            public void onSuccess(ContentFeedResult contentFeed) {
                if (getActivity() == null) {
                    return;
                    // Если на момент появления результата выходим из приложения - вылет
                    // Так что в любом случае проверяется, что Activity не пустая
                }

                List<NewsItem> newsList = contentFeed.getResult();
                pagesCount = contentFeed.getPagesCount();

                NewsCache.getInstance().setNewsByFeedType(feedType.getCode(),
                        newsList, pagesCount);
                // An empty result leaves the old rows on screen and only shows a toast, but the
                // cache has already been overwritten with the empty result just above.
                if (newsList == null || newsList.size() ==
                        0) {
                    Toast.makeText(getActivity(), R.string.news_list_refresh_failed,
                            Toast.LENGTH_SHORT).show();
                } else {
                    saveNewsForOfflineMode(getActivity(), newsList);
                    setNews
                            (newsList);
                    // Re-enables load-more in case the offline path turned it off, and resets the
                    // helper's page index to 0 to match the fresh first page.
                    endlessScrollHelper.setEnabled(true);
                    endlessScrollHelper.setCurrentPage(0);
                }
                // Stops the pull-to-refresh spinner on both success and failure, or the spinner
                // would keep running.
                srlNews.setRefreshing(false);
            }

            @Override
            public void onFailure() {
                if (getActivity() == null) {
                    return; // Если на момент появления результата выходим из приложения - вылет
                    // Так что в любом случае проверяется, что Activity не пустая
                }

                Toast.makeText(getActivity(), R.string.news_list_refresh_failed,
                        Toast.LENGTH_SHORT).show();
                srlNews.setRefreshing(false);
            }
        });
    }

    protected void initNewsListEndlessScroll() {
        // The helper starts at page index 0; getCachedData may move it forward after setup.
        endlessScrollHelper =
                new EndlessScrollListHelper(0);
        endlessScrollHelper.setDelegate(new EndlessScrollListHelper.Delegate() {
            @Override
            public void loadMoreData() {
                loadDataOnLoadMore();
            }
        });

        lvNews.setOnScrollListener(endlessScrollHelper.getOnScrollListener());

        // The footer is always present, but its spinner is visible only while a load-more request
        // is in flight.
        View vLoadMoreFooter = LayoutInflater.from(getActivity()).inflate(R.layout.load_more, null);
        lvNews.addFooterView(vLoadMoreFooter);
        vLoadingFrame = vLoadMoreFooter.findViewById(R.id.loading_frame);
        vLoadingFrame.setVisibility(View.GONE);
    }

    protected void loadDataOnLoadMore() {
        // Offline, or past the last page, load-more loads nothing and reports a failure, so a
        // refresh lets scrolling load again.
        if (!NetworkUtils.deviceIsOffline(getActivity())) {
            // API pages start at 1 and the helper's index is offset by one. If getPageToLoad
            // returns 1 with pagesCount 5, page 2 is requested; indexes 1 to 4 are allowed and 5
            // is refused.
            int nextPage = endlessScrollHelper.getPageToLoad();
            logger.d("Next page index = %d, pagesCount = %d", nextPage, pagesCount);

            if (nextPage < pagesCount) {
                vLoadingFrame.setVisibility(View.VISIBLE);

                requestParams.put("page", String.valueOf(nextPage + 1));
                api.getNewsItems(feedType, requestParams, new GetObjectCallback<ContentFeedResult>() {
                    @Override
                    public void onSuccess(ContentFeedResult contentFeed) {
                        if (getActivity() == null) {
                            return;
                            // Если на момент появления результата выходим из приложения - вылет
                            // Так что в любом случае проверяется, что Activity не пустая
                        }

                        vLoadingFrame.setVisibility(View.GONE);

                        List<NewsItem> newsItems =
                                (contentFeed == null ?
                                        null : contentFeed.getResult());

                        if (newsItems ==
                                null || newsItems.size() == 0) {
                            endlessScrollHelper.moreDataLoadFailure();
                        } else {
                            // Items that are already shown are dropped before the cache, the
                            // offline store and the adapter receive them. If every item is a
                            // duplicate, addNews receives an empty list and success is still
                            // reported.
                            newsItems = removeDuplicates(newsItems);
                            NewsCache.getInstance().addNewsByFeedType(feedType.getCode(), newsItems);
                            saveNewsForOfflineMode(getActivity(), newsItems);
                            addNews(newsItems);
                            endlessScrollHelper.moreDataLoadSuccess();
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (getActivity() == null) {
                            return; // Если на момент появления результата выходим из приложения - вылет
                            // Так что в любом случае проверяется, что Activity не пустая
                        }

                        vLoadingFrame.setVisibility(View.GONE);

                        Toast.makeText(getActivity(), R.string.news_list_load_more_failed,
                                Toast.LENGTH_SHORT).show();
                        endlessScrollHelper.moreDataLoadFailure();
                    }
                });
            } else {
                // Past the last page, failure is reported without making any request.
                endlessScrollHelper.moreDataLoadFailure();
            }
        } else {
            endlessScrollHelper.moreDataLoadFailure();
        }
    }

    /**
     * Stores the caller's list itself rather than a copy, so a later addNews changes that same
     * list.
     */
    protected void setNews(List<NewsItem> items) {
        newsList = items;
        newsAdapter.setNews(newsList);
    }

    protected void addNews(List<NewsItem> items) {
        // Appends to whichever list was last passed to setNews, which may be a copy of the
        // cached list or the list from a response.
        newsList.addAll(items);
        // The whole list is passed to the adapter again rather than only the new items.
        newsAdapter.setNews(newsList);
    }

    /**
     * contains uses NewsItem.equals, so what counts as a duplicate depends on that method. Each
     * incoming item is checked against the full shown list, so the cost grows with both list
     * sizes.
     */
    protected List<NewsItem> removeDuplicates(List<NewsItem> newsItems) {
        List<NewsItem> noDuplicates = new ArrayList<>();
        for (NewsItem item : newsItems) {
            if (!newsList.contains(item)) {
                noDuplicates.add(item);
            }
        }
        return noDuplicates;
    }

    @Override
    public void onResume() {
        super.onResume();
        onCallOnResume();
    }

    /**
     * Redraws the rows from the current list, sends a screen analytics event for every feed type
     * except the four main tabs, and reloads if a login happened while the form was still shown.
     */
    protected void onCallOnResume() {
        if (newsAdapter != null) {
            newsAdapter.notifyDataSetChanged();
        }

        if (feedType != null) {
            switch (feedType) {
                case MAIN_POPULAR:
                case MAIN_ALL_NEWS:
                case MAIN_BLOGS:
                case MAIN_BLOGS_SUBSCRIPTIONS:
                    break;
                default:
                    Analytics.newsListScreen(getContext(), feedType);
                    break;
            }
        }

        // Covers a login made on another screen: if the form is still visible but a user is now
        // logged in, the feed loads on return.
        if (vLoginNeeded.getVisibility() == View.VISIBLE && AuthenticationUtils
                .isLoggedIn(getContext())) {
            loadData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        logger.d("Save instance state");
        super.onSaveInstanceState(outState);
        // Only pagesCount is saved; the list itself is brought back from NewsCache or the offline
        // database when the view is recreated.
        outState.putInt(PAGES_COUNT_KEY, pagesCount);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // This runs after onCreateView, so a saved value replaces the count that getCachedData
            // may have just read from the cache.
            pagesCount = savedInstanceState.getInt(PAGES_COUNT_KEY);
            logger.d("Restore instance state, pagesCount = %d", pagesCount);
        }
    }

    public void scrollListToTop() {
        if (lvNews != null) {
            // The null check covers calls made before showMain has created the list, for example
            // while the loading or login panel is shown.
            lvNews.smoothScrollToPosition(0);
        }
    }

    public void saveNewsForOfflineMode(Context context, List<NewsItem> newsItems) {
        // Writes go to the offline database only while the offline-mode preference is on, and are
        // stored under this feed type's code.
        if (PrefsHelper.offlineModeOn(context)) {
            OfflineNewsDatabase.saveNewsList(feedType.getCode(), newsItems);
        }
    }
}
