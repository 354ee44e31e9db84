/*
 * Shows one news item or blog post. onCreate reads the id and type from the intent, builds the
 * request maps and the layout, then takes data from the offline database when the device is
 * offline, from NewsCache when it holds the id, or else from a network request that shows a
 * loading view and caches its result. Each path ends in showMain or showZeroData, which switch
 * between the main, loading and zero-data views and set menuEnabled for the options menu. Voting,
 * blog subscription, favourites and sharing all act on the loaded newsItem and reuse the shared
 * requestParams and subscribeParams maps.
 */
package ru.milavex.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.plus.PlusShare;
import com.google.gson.reflect.TypeToken;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.util.HashMap;
import java.util.Map;

import ru.milavex.R;
import ru.milavex.analytics.Action;
import ru.milavex.analytics.Analytics;
import ru.milavex.analytics.Category;
import ru.milavex.controller.activity.base.BaseBackActivity;
import ru.milavex.controller.adapter.RecommendedViewPagerAdapter;
import ru.milavex.controller.helper.ImageLoaderHelper;
import ru.milavex.controller.helper.WebViewHtmlHelper;
import ru.milavex.controller.other.NewsItemWebViewClient;
import ru.milavex.model.GetObjectCallback;
import ru.milavex.model.api.BooleanResult;
import ru.milavex.model.api.NewApi;
import ru.milavex.model.api.news.objects.NewsItem;
import ru.milavex.model.cache.NewsCache;
import ru.milavex.model.db.news.favourites_news.FavouriteNewsDatabase;
import ru.milavex.model.db.news.have_read_news.HaveReadNewsDatabase;
import ru.milavex.model.db.news.offline_news.OfflineNewsDatabase;
import ru.milavex.util.DateTimeUtils;
import ru.milavex.util.IntentUtils;
import ru.milavex.util.Logger;
import ru.milavex.util.NetworkUtils;
import ru.milavex.util.ViewUtils;
import ru.milavex.view.PredicateLayout;

/**
 * Новость.
 */
public class NewsItemActivity extends BaseBackActivity {

	private static final Logger logger = Logger.getLogger(NewsItemActivity.class);

	/**
	 * The Twitter and Facebook values end in a query parameter, so shareTwitter and shareFB append
	 * the URL-encoded news link to them; the Google+ value is passed whole as the content URL, not
	 * concatenated.
	 */
	private static final String SHARE_GOOGLE_PLUS_URL = "https://developers.google.com/+/";
	private static final String SHARE_TWITTER_URL = "http://www.twitter.com/intent/tweet?url=";
	private static final String SHARE_FACEBOOK_URL = "http://facebook.com/sharer.php?u=";

	/**
	 * Created in onCallOnCreate before initLayout; the listeners built there only reach it when
	 * clicked.
	 */
	protected NewApi api;

	/**
	 * Defaults to 0 when the extra is absent; it is the key for the cache, the offline database
	 * and favourites.
	 */
	protected int newsId;

	/**
	 * The value "blog_post" selects the blog endpoint and the subscription block; a missing extra
	 * leaves it null, which counts as a plain news item.
	 */
	private String newsItemType;
	/**
	 * Built once and reused for the details request and for every vote; a vote adds a "vote" key
	 * that stays in the map afterwards.
	 */
	protected Map<String, String> requestParams;
	/**
	 * Holds a fixed type of "blog"; showMain adds the blog "id" only when the item has a blog
	 * parameter.
	 */
	private Map<String, String> subscribeParams;

	/**
	 * Null until one of the three data sources supplies it; onPrepareOptionsMenu shows the menu
	 * items that use it only when it is non-null.
	 */
	protected NewsItem newsItem;

	protected ScrollView vMain;
	protected View vContent;
	protected View vLoading;
	protected View vZeroData;
	protected Button btnZeroDataAction;

	private FloatingActionButton shareButton;

	protected TextView tvTitle;

	protected PredicateLayout plTagsContainer;

	private View topRating;
	private View bottomRating;
	/** True while a vote waits for its answer, for the top and bottom buttons alike. */
	private boolean voting;
	private View blogSubscriptionBlock;

	protected TextView tvAuthor;
	private ImageView ivAuthorIcon;

	protected TextView tvDateTime;

	protected WebView wvNewsContent;

	private View subscribeButton;
	private View unsubscribeBlock;

	private Toolbar toolbar;

	/**
	 * Set by showMenu and hideMenu and read by onPrepareOptionsMenu after each
	 * invalidateOptionsMenu.
	 */
	protected boolean menuEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup goes through onCallOnCreate, which is protected and so can be overridden by
		// subclasses.
		onCallOnCreate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is created lazily in showMain, so it is null until content is first shown;
		// once it exists, this forwards the activity's pause and resume to it.
		if (wvNewsContent != null) {
			wvNewsContent.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (wvNewsContent != null) {
			wvNewsContent.onResume();
		}
	}

	protected void onCallOnCreate() {
		// Extras must come first because the parameter maps and isBlog read newsId and
		// newsItemType, and the layout must exist before any data path touches its views.
		extractExtras();

		initApiParams();

		api = new NewApi();

		initLayout();

		// Offline, only the database is consulted, even when the cache holds the item. Online with
		// a cache hit, no request is sent and no analytics screen event is logged.
		if (NetworkUtils.deviceIsOffline(this)) {
			getOfflineData();
		} else {
			if (NewsCache.getInstance().newsByIdCacheExists(newsId)) {
				getCachedData();
			} else {
				loadData();
			}
		}
	}

	protected void extractExtras() {
		newsId = getIntent().getIntExtra("NewsItem_KEY_ID", 0);
		newsItemType = getIntent().getStringExtra("NewsItem_KEY_ITEM_TYPE");
		logger.d("Opening NewsItem [%s, %d]", newsItemType, newsId);
	}

	private void initApiParams() {
		// Both getters are called for their side effect of creating the maps.
		getRequestParams();
		getSubscribeParams();
	}

	private Map<String, String> getRequestParams() {
		if (requestParams == null) {
			requestParams = new HashMap<String, String>();
			requestParams.put("id", String.valueOf(newsId));
			requestParams.put("type", newsItemType);
			// Asks the server for five recommendations, which showMain displays in the pager.
			requestParams.put("recommendations_count", String.valueOf(5));
		}
		return requestParams;
	}

	private Map<String, String> getSubscribeParams() {
		if (subscribeParams == null) {
			subscribeParams = new HashMap<String, String>();
			subscribeParams.put("type", "blog");
		}
		return subscribeParams;
	}

	protected void initLayout() {
		setContentView(R.layout.news_screen);

		vMain = (ScrollView) findViewById(R.id.main);
		vLoading = findViewById(R.id.loading);
		vZeroData = findViewById(R.id.zero_data);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// setSupportActionBar has just installed the toolbar, so the action bar is available here.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		initSocialShareButtons();

		shareButton = (FloatingActionButton) findViewById(R.id.share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the item name and its link, separated by a space, as plain text.
				IntentUtils.shareText(NewsItemActivity.this, newsItem.getName() + " " + newsItem.getNewsLink());
				Analytics.event(NewsItemActivity.this, Category.USER_ACTION, Action.SHARE_NEWS, "Share");
			}
		});

		plTagsContainer = (PredicateLayout) findViewById(R.id.tags_container);
		plTagsContainer.setAlignCenter(true);

		topRating = findViewById(R.id.raiting_top);
		bottomRating = findViewById(R.id.raiting_bottom);

		initRatingButtons();

		ViewUtils.makeFABHiding(vMain, shareButton);

		blogSubscriptionBlock = findViewById(R.id.blog_subscribe_block);

		// isBlog depends on newsItemType, which extractExtras has already read.
		if (isBlog()) {
			blogSubscriptionBlock.setVisibility(View.VISIBLE);

			subscribeButton = findViewById(R.id.blog_subscribe);
			subscribeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The request sends subscribeParams, whose blog id is added in showMain, so it
					// carries an id only when the item had a blog parameter.
					api.post("https://www.news-portal.example/api/2.0/method/notices/subscribe.php", getSubscribeParams(),
							new GetObjectCallback<BooleanResult>() {
								@Override
								public void onSuccess(BooleanResult result) {
									// change subscribe button state
									subscribeButton.setVisibility(View.GONE);
									unsubscribeBlock.setVisibility(View.VISIBLE);

									// correct model's state
									if (newsItem != null && newsItem.getSubscription() != null) {
										// loadData stored this same object in NewsCache, so the
										// new state is also seen when the item is reopened from
										// the cache.
										newsItem.getSubscription().setSubscribed(true);
									}
								}

								// A failed request leaves the buttons as they were and shows
								// nothing.
								@Override
								public void onFailure() {

								}
							}, new TypeToken<BooleanResult>() {
							});
				}
			});

			View unsubscribeButton = findViewById(R.id.unsubscribe);
			unsubscribeButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					api.post("https://www.news-portal.example/api/2.0/method/notices/unsubscribe.php", getSubscribeParams(),
						new GetObjectCallback<BooleanResult>() {
							@Override public void onSuccess(BooleanResult result) {
								// change subscribe button state
								subscribeButton.setVisibility(View.VISIBLE);
								unsubscribeBlock.setVisibility(View.GONE);

								// correct model's state
								if (newsItem != null && newsItem.getSubscription() != null) {
									newsItem.getSubscription().setSubscribed(false);
								}
							}

							@Override public void onFailure() {

							}
						}, new TypeToken<BooleanResult>() {});
				}
			});
		} else {
			blogSubscriptionBlock.setVisibility(View.GONE);
		}
	}

	/**
	 * Инициализация кнопок лайков в верхней и нижней плашках с оценками.
	 */

	private void initRatingButtons() {
		// Each of the two rating bars has its own like and dislike button; all four listeners
		// share the voting flag, so only one vote can be pending at a time.
		View llLike = topRating.findViewById(R.id.like_button);
		View llDislike = topRating.findViewById(R.id.dislike_button);

		llLike.setOnClickListener(createVoteOnClickListener(llLike, true));
		llDislike.setOnClickListener(createVoteOnClickListener(llDislike, false));

		View llLikeBottom = bottomRating.findViewById(R.id.like_button);
		View llDislikeBottom = bottomRating.findViewById(R.id.dislike_button);

		llLikeBottom.setOnClickListener(createVoteOnClickListener(llLikeBottom, true));
		llDislikeBottom.setOnClickListener(createVoteOnClickListener(llDislikeBottom, false));
	}

	private void initSocialShareButtons() {
		View topShareTwitter = findViewById(R.id.shareTwitter);
		topShareTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareTwitter();
			}
		});

		View topShareVK = findViewById(R.id.shareVK);
		topShareVK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareVK();
			}
		});

		View topShareFB = findViewById(R.id.shareFB);
		topShareFB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareFB();
			}
		});

		View topShareGoogle = findViewById(R.id.shareGooglePlus);
		topShareGoogle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareGPlus();
			}
		});
	}

	private void shareTwitter() {
		// Uri.encode escapes the link so that its own query characters don't split the outer query
		// parameter.
		String url = SHARE_TWITTER_URL + Uri.encode(newsItem.getNewsLink());
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	private void shareVK() {
		// When no one is logged in, VKSdk.login starts a login whose result comes back through
		// onActivityResult, which then opens the share dialog.
		if (VKSdk.isLoggedIn()) {
			showVkShareDialog();
		} else {
			VKSdk.login(this, "wall");
		}
	}

	private void shareGPlus() {
		Intent shareIntent = new PlusShare.Builder(this)
				.setType("text/plain")
				.setText(newsItem.getNewsLink())
				.setContentUrl(Uri.parse(SHARE_GOOGLE_PLUS_URL))
				.getIntent();

		startActivityForResult(shareIntent, 0);
	}

	private void shareFB() {
		String url = SHARE_FACEBOOK_URL + Uri.encode(newsItem.getNewsLink());
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The VK SDK returns true when the result belongs to its login flow; only results it does
		// not handle are passed on to super.
		if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {

			@Override public void onResult(VKAccessToken res) {
				showVkShareDialog();
			}

			@Override public void onError(VKError error) {
				Toast.makeText(NewsItemActivity.this, R.string.vk_login_error, Toast.LENGTH_LONG).show();
			}

		})) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showVkShareDialog() {
		// Does nothing if no item has been loaded, because the dialog needs the name and the link.
		if (newsItem != null) {
			new VKShareDialogBuilder()
					.setText(newsItem.getName())
					.setAttachmentLink(newsItem.getName(), newsItem.getNewsLink())
					.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
						public void onVkShareComplete(int postId) {
							Toast.makeText(NewsItemActivity.this, R.string.vk_share_success, Toast.LENGTH_SHORT).show();
						}

						public void onVkShareCancel() {
							logger.d("Share cancel");
						}

						public void onVkShareError(VKError error) {
							Toast.makeText(NewsItemActivity.this, R.string.vk_share_error, Toast.LENGTH_SHORT).show();
						}
					})
					.show(getSupportFragmentManager(), null);
		}
	}

	@NonNull private View.OnClickListener createVoteOnClickListener(final View button, final boolean isLike) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new runnable is made for each click, so a vote deferred by login reads the
				// button state when it runs, not when it was tapped.
				final Runnable voteTask = createVoteRunnable();

				if (isAuthenticated()) {
					voteTask.run();
				} else {
					// For an unauthenticated user the vote is handed to the base class's
					// showLoginForTask instead of being sent.
					showLoginForTask(voteTask);
				}
			}

			@NonNull private Runnable createVoteRunnable() {
				return new Runnable() {
					@Override public void run() {
						if (voting) {
							return;
						}
						final int voteParam;

						// An activated button means the user already voted that way, so tapping it
						// again sends 0 to withdraw the vote. For example, with like activated,
						// tapping like sends 0 and tapping dislike sends -1.
						if (button.isActivated()) {
							voteParam = 0;
						} else if (isLike) {
							voteParam = 1;
						} else {
							voteParam = -1;
						}

						getRequestParams().put("vote", String.valueOf(voteParam));

						// The button stays unclickable, and taps on the other vote buttons are
						// ignored, until the request answers, so votes cannot overlap. Both
						// callbacks restore them.
						button.setClickable(false);
						voting = true;
						api.post("https://www.news-portal.example/api/2.0/method/rating/vote.php",
								getRequestParams(),
								new GetObjectCallback<BooleanResult>() {
									@Override public void onSuccess(BooleanResult voteResult) {
										if (voteResult.isSuccess()) {
											updateNewsItemRating(voteParam, isLike);
											updateLikeButtons();
										} else {
											// A negative result from the server takes the same
											// path as a network failure and shows the failure
											// toast.
											onFailure();
										}

										button.setClickable(true);
										voting = false;
									}

									@Override public void onFailure() {
										Toast.makeText(NewsItemActivity.this, R.string.vote_news_item_failure,
												Toast.LENGTH_SHORT).show();
										button.setClickable(true);
										voting = false;
									}
								}, new TypeToken<BooleanResult>() {
								});
					}
				};
			}
		};
	}

	private void updateLikeButtons() {
		updateLikeButtons(newsItem.getRating(), topRating);
		updateLikeButtons(newsItem.getRating(), bottomRating);
	}

	/**
	 * Mirrors the server's change locally so the counts update without reloading. With 0, the vote
	 * is cleared and the count of the tapped button drops. Otherwise, any earlier vote must be the
	 * opposite one, because tapping the active button yields 0, so the opposite count drops first.
	 * Example: 10 likes, 3 dislikes and a like vote; tapping dislike gives 9 likes, 4 dislikes and
	 * a negative user vote.
	 */
	private void updateNewsItemRating(int voteParam, boolean isLike) {
		if (voteParam == 0) {
			newsItem.getRating().setUserVote(null);
			if (isLike) {
				newsItem.getRating().decrementPositive();
			} else {
				newsItem.getRating().decrementNegative();
			}
		} else {
			if (newsItem.getRating().getUserVote() != null) {
				if (isLike) {
					newsItem.getRating().decrementNegative();
				} else {
					newsItem.getRating().decrementPositive();
				}
			}

			if (isLike) {
				newsItem.getRating().incrementPositive();
			} else {
				newsItem.getRating().incrementNegative();
			}

			NewsItem.UserVote userVote = new NewsItem.UserVote();
			userVote.setPositive(isLike);
			newsItem.getRating().setUserVote(userVote);
		}
	}

	/**
	 * If the database lacks the item, the zero-data view appears, and its retry button calls
	 * loadData, which goes to the network rather than back to the database.
	 */
	private void getOfflineData() {
		NewsItem offlineItem = OfflineNewsDatabase.getNewsItem(newsId);
		if (offlineItem != null) {
			newsItem = offlineItem;
			showMain();
		} else {
			showZeroData();
		}
	}

	private void getCachedData() {
		// The caller has already checked that the cache holds this id.
		newsItem = NewsCache.getInstance().getNewsItemById(newsId);
		showMain();
	}

	private void loadData() {
		showLoading();
		api.post(getNewsItemDetailsUrl(), getRequestParams(), new GetObjectCallback<NewsItem>() {
			@Override
			public void onSuccess(NewsItem item) {
				// The item is cached before it is shown, so a later opening of the same id while
				// online skips the network request.
				NewsCache.getInstance().setNewsById(newsId, item);
				newsItem = item;

				Analytics.newsItemScreen(NewsItemActivity.this, newsItem);

				showMain();
			}

			@Override
			public void onFailure() {
				showZeroData();
			}
		}, new TypeToken<NewsItem>() {
		});
	}

	@NonNull private String getNewsItemDetailsUrl() {
		// Uses the same "blog_post" test as isBlog to choose between the blog-post endpoint and
		// the news-detail endpoint.
		return "blog_post".equals(newsItemType) ? "https://www.news-portal.example/api/2.0/method/blog/post.get.php" : "https://www.news-portal.example/api/2.0/method/news/detail.get.php";
	}

	/**
	 * Each of the three show methods leaves exactly one of the main, loading and zero-data views
	 * visible, and only showArticle enables the menu.
	 */
	protected void showLoading() {
		hideMenu();
		shareButton.setVisibility(View.GONE);
		vMain.setVisibility(View.GONE);
		vLoading.setVisibility(View.VISIBLE);
		vZeroData.setVisibility(View.GONE);
	}

	protected void showZeroData() {
		hideMenu();
		shareButton.setVisibility(View.GONE);
		vMain.setVisibility(View.GONE);
		vLoading.setVisibility(View.GONE);
		vZeroData.setVisibility(View.VISIBLE);

		// The retry listener is bound on the first call only and reused afterwards.
		if (btnZeroDataAction == null) {
			btnZeroDataAction = (Button) findViewById(R.id.zero_data_action);
			btnZeroDataAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadData();
				}
			});
		}
	}

	protected void showMain() {
		logger.d("showMain");
		// A null vContent marks the first call. That call fills every view and reveals the article
		// only when the WebView finishes loading; later calls just reveal the article.
		if (vContent == null) {
			vContent = findViewById(R.id.content);

			tvTitle = (TextView) findViewById(R.id.title);
			tvAuthor = (TextView) findViewById(R.id.author);
			ivAuthorIcon = (ImageView) findViewById(R.id.author_icon);
			tvDateTime = (TextView) findViewById(R.id.date_time);
			wvNewsContent = (WebView) findViewById(R.id.news_content);

			updateLikeButtons();

			logger.d("populate tags");
			ViewUtils.populateTags(this, plTagsContainer, newsItem);
			logger.d("populate tags - END");

			// The title may contain HTML markup or entities, so it is converted before it is
			// displayed.
			tvTitle.setText(Html.fromHtml(newsItem.getName()));

			NewsItem.Author author = newsItem.getAuthor();

			String authorName = null;

			if (author != null) {
				authorName = author.getName();
			}

			ViewUtils.setTextInTextViewOrHideIfNoText(tvAuthor, authorName);

			// The icon is made visible only when there is an image URL to load.
			if (author != null && author.getImageUrl() != null) {
				ivAuthorIcon.setVisibility(View.VISIBLE);
				ImageLoaderHelper.loadImageForDefault(this, ivAuthorIcon, author.getImageUrl());
			}

			tvDateTime.setText(DateTimeUtils.getRelativeOrAbsoluteDateTime(this, newsItem.getDateMillis()));

			wvNewsContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			wvNewsContent.getSettings().setJavaScriptEnabled(true);

			String html = newsItem.getDetailText();

			NewsItemWebViewClient.MediaProxy mediaProxy = new NewsItemWebViewClient.MediaProxy();
			// The same MediaProxy instance goes to the HTML rewriter and to the WebViewClient,
			// linking them; the last argument tells the rewriter whether the device is online.
			html = WebViewHtmlHelper.getHtmlWithModifiedMediaContents(this, html, mediaProxy, !NetworkUtils.deviceIsOffline(this));
			html = WebViewHtmlHelper.getFormattedHtmlString(this, html);

			NewsItemWebViewClient client = new NewsItemWebViewClient(this, mediaProxy) {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// The article, share button and menu appear only after the page has finished
					// loading.
					showArticle();
				}
			};
			wvNewsContent.setWebViewClient(client);
			logger.d("Load data with base URL");
			// With a base URL, relative links and media in the HTML resolve against the site's
			// host.
			wvNewsContent.loadDataWithBaseURL("http://www.news-portal.example", html, "text/html", "UTF-8", null);
			logger.d("Load data with base URL - END");

			TextView subscribersCount = (TextView) findViewById(R.id.subscribers_count);
			NewsItem.Subscription subscription = newsItem.getSubscription();
			if (isBlog() && subscription != null) {
				TextView blogLabel = (TextView) findViewById(R.id.blog_name);
				final NewsItem.BlogParam blogParam = newsItem.getBlogParam();
				if (blogParam != null) {
					// Subscribe and unsubscribe requests get their blog id only here.
					getSubscribeParams().put("id", String.valueOf(blogParam.getBlogId()));
					blogLabel.setText(getString(R.string.blog_name, blogParam.getName() != null ? blogParam.getName() : ""));
				} else {
					blogLabel.setVisibility(View.GONE);
				}

				unsubscribeBlock = findViewById(R.id.unsubscribe_block);
				// The initial button state comes from the model, and the subscribe callbacks then
				// keep the two in step.
				if (subscription.isSubscribed()) {
					subscribeButton.setVisibility(View.GONE);
					unsubscribeBlock.setVisibility(View.VISIBLE);
				} else {
					subscribeButton.setVisibility(View.VISIBLE);
					unsubscribeBlock.setVisibility(View.GONE);
				}

				subscribersCount.setText(getString(R.string.blog_subscribers_count, subscription.getSubscribersCount()));
			} else {
				subscribersCount.setVisibility(View.GONE);
				blogSubscriptionBlock.setVisibility(View.GONE);
			}

			View recommendationsBlock = findViewById(R.id.recommendations);

			// A null or empty list hides the whole recommendations block.
			if (newsItem.getRecommended() == null || newsItem.getRecommended().isEmpty()) {
				logger.d("No recommendations");
				recommendationsBlock.setVisibility(View.GONE);
			} else {
				logger.d("Recommendations: %s", newsItem.getRecommended());

				final RecommendedViewPagerAdapter adapter = new RecommendedViewPagerAdapter(
						newsItem.getRecommended(), NewsItemActivity.this);

				ViewPager viewPager = (ViewPager) findViewById(R.id.recommended_pager);
				viewPager.setAdapter(adapter);
				viewPager.setCurrentItem(0);

				LinearLayout pagerIndicator = (LinearLayout) findViewById(R.id.view_pager_indicator);
				final ImageView[] dots = setUiPageViewController(adapter, pagerIndicator);

				viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// Every dot is reset before the selected one is highlighted, so exactly
						// one dot is marked.
						for (int i = 0; i < adapter.getCount(); i++) {
							dots[i].setImageDrawable(getResources().getDrawable(R.drawable.indicator_not_selected));
						}

						dots[position].setImageDrawable(getResources().getDrawable(R.drawable.indicator_selected));

					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});

				recommendationsBlock.setVisibility(View.VISIBLE);
			}
		} else {
			showArticle();
		}

		logger.d("Have read news database");
		// The item is recorded as read on every call, whether it came from the cache, the network
		// or the offline database.
		HaveReadNewsDatabase.addNewsItem(newsItem.getNewsId(), newsItemType);
		logger.d("Have read news database - END");

		logger.d("showMain - END");
	}

	private void showArticle() {
		showMenu();
		shareButton.setVisibility(View.VISIBLE);
		vMain.setVisibility(View.VISIBLE);
		vLoading.setVisibility(View.GONE);
		vZeroData.setVisibility(View.GONE);
	}

	private ImageView[] setUiPageViewController(RecommendedViewPagerAdapter pagerAdapter, LinearLayout pagerIndicator) {
		// Gives one dot per page and marks the first as selected; it is called only with a
		// non-empty list, so dots[0] exists.
		int dotsCount = pagerAdapter.getCount();
		ImageView[] dots = new ImageView[dotsCount];

		for (int i = 0; i < dotsCount; i++) {
			dots[i] = new ImageView(this);
			dots[i].setImageDrawable(getResources().getDrawable(R.drawable.indicator_not_selected));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = getResources().getDimensionPixelSize(R.dimen.slide_view_indicator_margin);
			params.setMargins(margin, 0, margin, 0);
			pagerIndicator.addView(dots[i], params);
		}

		dots[0].setImageDrawable(getResources().getDrawable(R.drawable.indicator_selected));
		return dots;
	}

	/**
	 * Update like buttons string and state for users like news item or not.
	 */
	private void updateLikeButtons(NewsItem.Rating rating, View ratingViewGroup) {
		if (rating != null) {
			logger.d("update Like buttons");
			View llLike = ratingViewGroup.findViewById(R.id.like_button);
			View llDislike = ratingViewGroup.findViewById(R.id.dislike_button);

			TextView tvLikesCount = (TextView) llLike.findViewById(R.id.likes_count);
			TextView tvDislikesCount = (TextView) llDislike.findViewById(R.id.dislikes_count);

			tvLikesCount.setText(String.valueOf(rating.getPositive()));
			tvDislikesCount.setText(getNegativeLabel(rating.getNegative()));

			// Both buttons are cleared before at most one is activated from the user's vote, so a
			// withdrawn vote leaves neither active.
			llLike.setActivated(false);
			llDislike.setActivated(false);

			if (rating.getUserVote() != null) {
				logger.d("News item voted: %s", rating.getUserVote().isPositive() ? "+" : "-");
				if (rating.getUserVote().isPositive()) {
					llLike.setActivated(true);
				} else {
					llDislike.setActivated(true);
				}
			}
			logger.d("update Like buttons - END");
		}
	}

	@NonNull
	private String getNegativeLabel(int negative) {
		// Dislike counts are shown negated, so 3 becomes "-3", while 0 stays "0".
		return negative == 0 ? String.valueOf(negative) : "-" + String.valueOf(negative);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.news_menu, menu);

		// The comments item uses an action view, so taps reach this listener instead of
		// onOptionsItemSelected; both routes open CommentsActivity.
		MenuItem item = menu.findItem(R.id.comments);
		item.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentsActivity.start(NewsItemActivity.this, newsItem.getNewsId(), newsItem.getCommentsCount(),
						newsItemType);
			}
		});

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// While loading or in the zero-data state, both items are hidden.
		if (menuEnabled && newsItem != null) {
			MenuItem favourites = menu.findItem(R.id.favourites);

			// The title and icon follow the favourites database each time the menu is prepared;
			// the invalidateOptionsMenu call in onOptionsItemSelected triggers this again after a
			// toggle.
			if (FavouriteNewsDatabase.containsNewsItem(newsId)) {
				favourites.setTitle(R.string.favourites_delete);
				favourites.setIcon(R.drawable.ic_favourite_on);
			} else {
				favourites.setTitle(R.string.favourites_add);
				favourites.setIcon(R.drawable.ic_favourite_off);
			}

			TextView commentsCount = (TextView) menu.findItem(R.id.comments).getActionView()
					.findViewById(R.id.comments_count);
			commentsCount.setText(String.valueOf(newsItem.getCommentsCount()));
		} else {
			menu.findItem(R.id.comments).setVisible(false);
			menu.findItem(R.id.favourites).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.favourites:
				if (FavouriteNewsDatabase.containsNewsItem(newsId)) {
					FavouriteNewsDatabase.deleteNewsItem(newsId);
					item.setIcon(R.drawable.ic_favourite_on);
					Analytics.event(this, Category.USER_ACTION, Action.BUTTON_PRESSED, "Remove from fav");
				} else {
					// The whole item is saved, not only its id.
					FavouriteNewsDatabase.saveNewsItem(newsItem);
					item.setIcon(R.drawable.ic_favourite_off);
					Analytics.event(this, Category.USER_ACTION, Action.BUTTON_PRESSED, "Add to fav");
				}

				invalidateOptionsMenu();
				break;
			case R.id.comments:
				CommentsActivity.start(NewsItemActivity.this, newsItem.getNewsId(), newsItem.getCommentsCount(), newsItemType);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	private void showMenu() {
		menuEnabled = true;
		invalidateOptionsMenu();
	}

	private void hideMenu() {
		menuEnabled = false;
		invalidateOptionsMenu();
	}

	public boolean isBlog() {
		return "blog_post".equals(newsItemType);
	}

	/**
	 * The extra keys must match the ones read in extractExtras.
	 */
	public static void start(Context c, int newsId, String newsItemType) {
		Intent intent = new Intent(c, NewsItemActivity.class);
		intent.putExtra("NewsItem_KEY_ID", newsId);
		intent.putExtra("NewsItem_KEY_ITEM_TYPE", newsItemType);
		c.startActivity(intent);
	}
}
