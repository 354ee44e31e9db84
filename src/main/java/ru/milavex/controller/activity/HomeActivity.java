/*
 * Runs the app's main screen: a toolbar with a search action, a navigation drawer whose item
 * clicks swap fragments into the content frame, and an overlay that previews one news item.
 * onCreate sets the toolbar, hides the preview, builds the account header and drawer, then sends
 * any launch extras on to a comments or news-item screen. onResume rebuilds the header profile so
 * it shows the current login state. showPreview is called with a NewsItem and the adapter that
 * lists it; its buttons write to the favourites and have-read databases and refresh that adapter.
 * The toolbar, drawer, header and preview frame fields are set in onCreate, and the later
 * callbacks depend on them.
 */
package ru.milavex.controller.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.HashMap;
import java.util.Map;

import ru.milavex.R;
import ru.milavex.analytics.Action;
import ru.milavex.analytics.Analytics;
import ru.milavex.analytics.Category;
import ru.milavex.controller.activity.base.BaseBackActivity;
import ru.milavex.controller.adapter.NewsAdapter;
import ru.milavex.controller.fragment.FavouriteNewsListFragment;
import ru.milavex.controller.fragment.MainNewsFragment;
import ru.milavex.controller.fragment.NewsListFragment;
import ru.milavex.controller.fragment.PrefsSettingsFragment;
import ru.milavex.model.FeedType;
import ru.milavex.model.GetObjectCallback;
import ru.milavex.model.api.NewApi;
import ru.milavex.model.api.news.objects.NewsItem;
import ru.milavex.model.db.news.favourites_news.FavouriteNewsDatabase;
import ru.milavex.model.db.news.have_read_news.HaveReadNewsDatabase;
import ru.milavex.util.AuthenticationUtils;
import ru.milavex.util.IntentUtils;
import ru.milavex.util.Logger;
import ru.milavex.util.ViewUtils;
import ru.milavex.view.PredicateLayout;

public class HomeActivity extends BaseBackActivity {
    private final static Logger logger = Logger.getLogger(HomeActivity.class);
    private Toolbar toolbar;
    /**
     * Built once in configDrawer; the item click listener, initLoginButton and onBackPressed all
     * read it, so none of them may run before onCreate.
     */
    private Drawer drawer;
    /**
     * Holds exactly one profile, rebuilt by setProfileIfNeeded on every resume.
     */
    private AccountHeader accountHeader;
    /**
     * Overlay that showPreview fills and shows; it starts hidden and is hidden again by a tap on
     * it or by "mark all read".
     */
    private View previewFrame;

    /**
     * The toolbar must become the action bar before configDrawer, because DrawerBuilder attaches
     * its toggle to that toolbar.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_screen);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        previewFrame = findViewById(R.id.preview);
        previewFrame.setVisibility(View.GONE);
        // A tap on the frame's own area, not on a child with its own listener, closes the preview.
        previewFrame.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Analytics.event(HomeActivity.this, Category.USER_ACTION, Action.CLOSE_POPUP_WINDOW, "ITEM_PREVIEW_CLOSED");
                previewFrame.setVisibility(View.GONE);
            }
        });
        configDrawer();
        handleExtras();
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so only a positive highlight id opens comments.
     * For example, news 42 with highlight 15 opens comments for 42 at comment 15. Any other
     * non-empty extras open NewsItemActivity with whatever the keys hold, which is 0 and null when
     * they are absent.
     */
    private void handleExtras() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.getInt("Comments_KEY_HIGHLIGHT_COMMENT_ID") > 0) {
                CommentsActivity.start(
                    this,
                    bundle.getInt("Comments_KEY_NEWS_ID"),
                    bundle.getInt("Comments_KEY_HIGHLIGHT_COMMENT_ID"),
                    1,
                    bundle.getString("Comments_KEY_NEWS_TYPE"));
            } else {
                NewsItemActivity.start(this, bundle.getInt("NewsItem_KEY_ID"), bundle.getString("NewsItem_KEY_ITEM_TYPE"));
            }

        }
    }

    /**
     * Binds the toolbar SearchView to this activity's searchable configuration, so a submitted
     * query goes through the system search framework.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        // The cancel listener is set on the system SearchManager and only records an analytics
        // event.
        searchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
            @Override public void onCancel() {
                Analytics.event(HomeActivity.this, Category.USER_ACTION, Action.CANCEL, "SEARCH_CANCELLED");
            }
        });

        // Both checks let the menu inflate without search when the item or its action view is
        // missing.
        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView)searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs after every return to this screen, for example after the login screen, so the header
     * shows the current user.
     */
    @Override protected void onResume() {
        super.onResume();
        setProfileIfNeeded();
    }

    /**
     * Order matters: the header must exist before the drawer that embeds it, and initLoginButton
     * and the item setup both read the built drawer.
     */
    private void configDrawer(){

        accountHeader = new AccountHeaderBuilder()
                .withActivity(this)
                .withAlternativeProfileHeaderSwitching(true)
                .withHeaderBackground(R.drawable.header)
                .withCloseDrawerOnProfileListClick(false)
                .withProfileImagesClickable(false)
                .withSelectionListEnabledForSingleProfile(false)
                .build();

        // Inflated without a parent because the drawer library adds the footer to its own layout.
        View footer = getLayoutInflater().inflate(R.layout.drawer_footer, null);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AboutActivity.start(HomeActivity.this);
            }
        });


        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withAccountHeader(accountHeader)
                .withFooter(footer)
                .withFooterClickable(true)
                .withFooterDivider(false)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // A null item returns false, which leaves the click unhandled by this
                        // listener.
                        if (drawerItem != null){
                            long code = drawerItem.getIdentifier();
                            Analytics.event(HomeActivity.this, Category.USER_ACTION, Action.CHOSE_MENU, "DRAWER_MENU_CHOSEN", code);

                            // The drawer closes before the content is swapped, so the new fragment
                            // appears with the drawer already sliding shut.
                            drawer.closeDrawer();
                            FragmentManager fm = getSupportFragmentManager();

                            // identifiers match those assigned in initNavigationDrawerItems()
                            switch ((int)code) {

                                case 0:
                                    fm.beginTransaction().replace(R.id.content_frame, new MainNewsFragment()).commit();
                                    break;

                                case 1:
                                    fm.beginTransaction().replace(R.id.content_frame, NewsListFragment.createInstance(FeedType.TECHNOLOGIES.getCode())).commit();
                                    break;

                                case 2:
                                fm.beginTransaction().replace(R.id.content_frame, NewsListFragment.createInstance(FeedType.GAMES.getCode())).commit();
                                    break;
                                case 3:
                                    fm.beginTransaction().replace(R.id.content_frame, NewsListFragment.createInstance(FeedType.BLOGS.getCode())).commit();
                                    break;

                                case 4:
                                    fm.beginTransaction().replace(R.id.content_frame, new FavouriteNewsListFragment()).commit();
                                    break;
                                case 5:
                                    fm.beginTransaction().replace(R.id.content_frame, NewsListFragment.createInstance(FeedType.BLOGS_SUBSCRIPTIONS.getCode())).commit();
                                    break;

                                case 6:
                                    fm.beginTransaction().replace(R.id.content_frame, new PrefsSettingsFragment()).commit();
                                    break;

                                // An identifier outside 0 to 6 is only logged and leaves the
                                // current fragment in place.
                                default:
                                    logger.e("Unknown drawer menu type %d", code);
                                    break;

                            }
                            // Returning true marks the click as handled.
                            return true;
                        }

                        return false;
                    }
                }).build();

        initLoginButton();

        initNavigationDrawerItems();

    }

    /**
     * Items appear in the order they are added. Subscriptions, with id 5, sits above favourites,
     * with id 4, so the click switch must use identifiers and never positions.
     */
    private void initNavigationDrawerItems() {
        drawer.addItem(new PrimaryDrawerItem().withName(R.string.drawer_menu_main)
                .withIcon(R.drawable.sel_menu_main)
                .withSelectedTextColorRes(R.color.textColorPrimary)
                .withIdentifier(0L));

        drawer.addItem(new PrimaryDrawerItem().withName(R.string.drawer_menu_technologies)
                .withIcon(R.drawable.sel_menu_technologies)
                .withSelectedTextColorRes(R.color.textColorPrimary)
                .withIdentifier(1L));

        drawer.addItem(new PrimaryDrawerItem().withName(R.string.drawer_menu_games)
                .withIcon(R.drawable.sel_menu_games)
                .withSelectedTextColorRes(R.color.textColorPrimary)
                .withIdentifier(2L));

        drawer.addItem(new PrimaryDrawerItem().withName(R.string.drawer_menu_blogs)
                .withIcon(R.drawable.sel_menu_blog)
                .withSelectedTextColorRes(R.color.textColorPrimary)
                .withIdentifier(3L));

        drawer.addItem(new PrimaryDrawerItem().withName(R.string.drawer_menu_blogs_subscriptions)
                .withIcon(R.drawable.sel_menu_fav_blogs)
                .withSelectedTextColorRes(R.color.textColorPrimary)
                .withIdentifier(5L));

        drawer.addItem(new PrimaryDrawerItem().withName(R.string.drawer_menu_favourite)
                .withIcon(R.drawable.sel_menu_fav)
                .withSelectedTextColorRes(R.color.textColorPrimary)
                .withIdentifier(4L));

        drawer.addItem(new SecondaryDrawerItem().withName(R.string.drawer_menu_settings)
                .withIcon(R.drawable.ic_settings_menu)
                .withSelectedTextColorRes(R.color.textColorPrimary)
                .withTextColorRes(R.color.cBlack)
                .withIdentifier(6L));

        // Selects the main item by its identifier, 0, not by its position.
        drawer.setSelection(0L);
    }

    /**
     * Only a logged-out user gets a handler on the header's email text, the slot where
     * setProfileIfNeeded puts the login prompt. A tap opens the login screen for a result.
     */
    private void initLoginButton() {
        if (!AuthenticationUtils.isLoggedIn(this)) {
            View view = drawer.getHeader().findViewById(R.id.material_drawer_account_header_email);
            view.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Analytics.event(HomeActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "Login button pressed");
                    LoginLogoutActivity.startForResult(HomeActivity.this);
                }
            });
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login also runs the task that waited for it, such as writing a comment.
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled, and a successful result is only logged here. Other codes
        // and results fall through with no effect.
        switch (requestCode) {
            case 1: {
                if (resultCode == RESULT_OK) {
                    logger.d("Successful login");

                }
                break;
            }
        }
    }

    /**
     * Clearing first keeps the header at a single profile however many times the screen resumes.
     */
    private void setProfileIfNeeded() {
        logger.d("setProfileIfNeeded");
        accountHeader.clear();
        ProfileDrawerItem profile = new ProfileDrawerItem();
        if (AuthenticationUtils.isLoggedIn(this)) {
            String userImageUrl = AuthenticationUtils.getUserImageUrl(this);
            logger.d("User image url: <%s>", userImageUrl);
            // A null or empty image URL falls back to the anonymous icon, the same icon used when
            // logged out.
            if (userImageUrl != null && !userImageUrl.isEmpty()) {
                profile.withIcon(userImageUrl);
            } else {
                profile.withIcon(R.drawable.ic_anonymous);
            }
            String userFullName = AuthenticationUtils.getUserFullName(this);
            logger.d("UserFullName: <%s>", userFullName);
            // The email slot holds the full name when logged in and the login prompt text when
            // logged out.
            profile.withEmail(userFullName);
        } else {
            profile.withIcon(R.drawable.ic_anonymous);
            profile.withEmail(getString(R.string.drawer_login));
        }
        accountHeader.addProfile(profile, 0);
        accountHeader.setActiveProfile(0L);
        // Re-run after the rebuild, so the login click handler is set when the header shows a
        // logged-out state.
        initLoginButton();
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, HomeActivity.class));
    }

    /**
     * Every call rebinds all preview listeners, so each one captures the item and adapter passed
     * last. The favourite and read buttons start in the state stored in their databases.
     */
    public void showPreview(final NewsItem newsItem, final NewsAdapter newsAdapter) {
        previewFrame.setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) previewFrame.findViewById(R.id.image);
        // Glide loads the image asynchronously into the preview's image view.
        Glide.with(this).load(newsItem.getImageUrl()).into(imageView);
        TextView title = (TextView) previewFrame.findViewById(R.id.title);
        // Item names may contain HTML markup, so they are rendered through Html.fromHtml and not
        // shown as raw text.
        title.setText(Html.fromHtml(newsItem.getName()));
        TextView commentsCount = (TextView) previewFrame.findViewById(R.id.comments_count);
        final View commentsCountFrame = previewFrame.findViewById(R.id.comments_count_frame);
        PredicateLayout tagsContainer = (PredicateLayout) previewFrame.findViewById(R.id.tags_container);

        commentsCount.setText(String.valueOf(newsItem.getCommentsCount()));
        // The comment count goes to CommentsActivity along with the id and type.
        commentsCountFrame.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Analytics.event(HomeActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "Enter comments from preview");
                CommentsActivity.start(HomeActivity.this, newsItem.getNewsId(), newsItem.getCommentsCount(), newsItem.getType());
            }
        });
        ViewUtils.populateTags(this, tagsContainer, newsItem);


        final View favourite = previewFrame.findViewById(R.id.favourite);
        if (FavouriteNewsDatabase.containsNewsItem(newsItem.getNewsId())) {
            favourite.setSelected(true);
        } else {
            favourite.setSelected(false);
        }
        favourite.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Selected means the item is already a favourite. Removal is local and immediate.
                // Adding needs a network request, and the button turns selected only in onSuccess,
                // so a failed request leaves it unselected.
                if (favourite.isSelected()) {
                    Analytics.event(HomeActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "Preview.FavouriteRemove");
                    FavouriteNewsDatabase.deleteNewsItem(newsItem.getNewsId());
                    favourite.setSelected(false);
                } else {
                    Analytics.event(HomeActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "Preview.FavouriteAdd");
                    NewApi api = new NewApi();
                    Map<String, String> requestParams = new HashMap<>();
                    // The request sends the news id as the "id" parameter.
                    requestParams.put("id", String.valueOf(newsItem.getNewsId()));

                    // full item details are fetched so that the favourite can be shown offline
                    api.post(getNewsItemDetailsUrl(newsItem), requestParams, new GetObjectCallback<NewsItem>() {
                        @Override public void onSuccess(NewsItem item) {
                            FavouriteNewsDatabase.saveNewsItem(item);
                            favourite.setSelected(true);
                        }

                        @Override public void onFailure() {
                        }
                    }, new TypeToken<NewsItem>() {});
                }
            }
        });
        final View markRead = previewFrame.findViewById(R.id.mark_read);
        // Read state is keyed by both id and type, so the same id under two types is tracked
        // separately.
        markRead.setSelected(HaveReadNewsDatabase.containsNewsItem(newsItem.getNewsId(), newsItem.getType()));
        markRead.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (markRead.isSelected()) {
                    Analytics.event(HomeActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "Preview.MarkAsReadPressed");
                    HaveReadNewsDatabase.removeNewsItem(newsItem.getNewsId(), newsItem.getType());
                    markRead.setSelected(false);
                } else {
                    Analytics.event(HomeActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "Preview.MarkAsUnreadPressed");
                    HaveReadNewsDatabase.addNewsItem(newsItem.getNewsId(), newsItem.getType());
                    markRead.setSelected(true);
                }
                // Refreshes the list so its rows redraw their read state after either branch.
                newsAdapter.notifyDataSetChanged();
            }
        });

        final View markAllRead = previewFrame.findViewById(R.id.mark_all_read);
        markAllRead.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Analytics.event(HomeActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "Preview.MarkAllAsReadPressed");

                // Marks every item the adapter currently holds, not only the previewed one, and
                // then closes the preview.
                for (NewsItem item : newsAdapter.getNews()) {
                    HaveReadNewsDatabase.addNewsItem(item.getNewsId(), item.getType());
                }
                markAllRead.setSelected(true);
                newsAdapter.notifyDataSetChanged();
                previewFrame.setVisibility(View.GONE);
            }
        });

        final View share = previewFrame.findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Analytics.event(HomeActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "Preview.SharePressed");
                // The shared text is the name, a space and the link.
                IntentUtils.shareText(HomeActivity.this, newsItem.getName() + " " + newsItem.getNewsLink());
            }
        });

        final View writeComment = previewFrame.findViewById(R.id.write_comment);
        writeComment.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Analytics.event(HomeActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "Preview.WriteCommentPressed");
                // When logged in, the comment screen opens at once; otherwise the same launch is
                // handed to showLoginForTask as a Runnable.
                if (isAuthenticated()) {
                    AddCommentActivity.startForResult(HomeActivity.this, newsItem.getNewsId(), newsItem.getType());
                } else {
                    showLoginForTask(new Runnable() {
                        @Override public void run() {
                            AddCommentActivity.startForResult(HomeActivity.this, newsItem.getNewsId(), newsItem.getType());
                        }
                    });
                }
            }
        });
    }

    /**
     * A "blog_post" type selects the blog-post endpoint; any other type, null included, selects
     * the news-detail endpoint. The constant-first equals keeps a null type from throwing.
     */
    private String getNewsItemDetailsUrl(NewsItem item) {
        return "blog_post".equals(item.getType())
                ? "https://www.news-portal.example/api/2.0/method/blog/post.get.php"
                : "https://www.news-portal.example/api/2.0/method/news/detail.get.php";
    }


    /**
     * Back first closes an open drawer and only leaves the screen when the drawer is already shut.
     */
    @Override public void onBackPressed() {
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

}
