/*
 * Shows the comment thread of one news item, identified by an id and type passed in the launching
 * intent, and lets the user refresh it, vote on, reply to or complain about a comment, or add a
 * new one. onCreate reads the extras, builds the shared request parameters and calls loadData,
 * whose result switches the screen between the loading, main list and zero-data views. The list
 * views are looked up and wired lazily on the first switch to the main view. The server returns
 * comments as a tree that setComments flattens into one depth-ordered list for the adapter,
 * optionally scrolling to and flashing one comment. Actions that need a signed-in user either run
 * at once or are handed to showLoginForTask, and the list reloads after a successful vote or an OK
 * result with request code 2.
 */
package ru.milavex.controller.activity;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.milavex.R;
import ru.milavex.analytics.Action;
import ru.milavex.analytics.Analytics;
import ru.milavex.analytics.Category;
import ru.milavex.controller.activity.base.BaseBackActivity;
import ru.milavex.controller.adapter.CommentsAdapter;
import ru.milavex.controller.helper.EndlessScrollListHelper;
import ru.milavex.model.GetObjectCallback;
import ru.milavex.model.api.BooleanResult;
import ru.milavex.model.api.NewApi;
import ru.milavex.model.api.comments.objects.Comment;
import ru.milavex.model.api.comments.objects.CommentsResult;
import ru.milavex.util.Logger;
import ru.milavex.util.ViewUtils;

/**
 * Comments activity wit all comments for given news item and appropriate functions
 */

public class CommentsActivity extends BaseBackActivity {
    private static final Logger logger = Logger.getLogger(CommentsActivity.class);
    /**
     * Intent extra keys: start() writes them and extractExtras reads them back, so both sides must
     * use the same constants.
     */
    private static final String KEY_NEWS_ID = "Comments_KEY_NEWS_ID";
    private static final String KEY_NEWS_TYPE = "Comments_KEY_NEWS_TYPE";
    private static final String KEY_HIGHLIGHT_COMMENT_ID = "Comments_KEY_HIGHLIGHT_COMMENT_ID";
    private static final String KEY_COMMENTS_COUNT = "Comments_KEY_COMMENTS_COUNT";

    private SwipeRefreshLayout srlComments;
    private ListView lvComments;
    private View vMain;
    private View vLoading;
    private View vLoadingFrame;
    private View vZeroData;
    private Button btnZeroDataAction;
    private TextView tvZeroDataPhraseFirst;
    private TextView tvZeroDataPhraseSecond;
    private View vCommentMenuFrame; //overlaying scrim container for holding full-size comment item and menu actions

    private EndlessScrollListHelper endlessScrollHelper;
    /**
     * Flat, depth-first ordered comments shown by the adapter; setComments replaces it with a new
     * list on each load.
     */
    private List<Comment> comments;
    private CommentsAdapter commentsAdapter;

    /**
     * Request body for fetching comments, built once in onCreate from newsId and newsItemType and
     * reused by both the initial load and the pull-to-refresh load.
     */
    private HashMap<String, String> requestCommentsParams;

    private int newsId;
    /**
     * Count passed by the caller; showZeroData uses it to tell a failed load (count above zero)
     * from an item that has no comments yet.
     */
    private int commentsCount;
    private String newsItemType;
    /**
     * Id of a comment to scroll to and flash after loading; 0, the default when the extra is
     * absent, means none.
     */
    private int highlightCommentId;
    /**
     * First visible list row seen in the previous scroll callback, used to tell scrolling down
     * from scrolling up.
     */
    private int mPreviousVisibleItem;

    private NewApi api;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras must be read before initApiParams, which copies newsId and newsItemType into the
        // request parameters.
        extractExtras();
        initApiParams();

        api = new NewApi();
        comments = new ArrayList<>();

        // The layout has to be set before any findViewById call, and loadData comes last because
        // showLoading changes these views' visibility.
        setContentView(R.layout.comments_screen);
        vMain = findViewById(R.id.main);
        vLoading = findViewById(R.id.loading);
        vZeroData = findViewById(R.id.zero_data);
        vCommentMenuFrame = findViewById(R.id.comment_menu);
        vCommentMenuFrame.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                //hide comment menu on scrim click
                vCommentMenuFrame.setVisibility(View.GONE);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadData();
    }

    /**
     * Wires the floating add-comment button and a scroll listener that hides and shows it. It is
     * called only from the one-time setup in showMain, so the listeners are attached once. Users
     * who are not signed in get the login flow first, with adding a comment queued as the task to
     * run after it.
     */
    private void initAddCommentButton(ListView listView) {
        final FloatingActionButton newComment = (FloatingActionButton) findViewById(R.id.add_comment);
        newComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.event(CommentsActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "NewCommentPressed");
                if (isAuthenticated()) onClickAddComment();
                else
                    showLoginForTask(new Runnable() {
                        @Override public void run() { onClickAddComment(); }
                    });
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: previous 3 and now 5 means the list moved down, so the button hides;
                // now 2 means it moved up, so it shows; equal values leave it as is.
                if (firstVisibleItem > mPreviousVisibleItem) newComment.hide(true);
                else if (firstVisibleItem < mPreviousVisibleItem) newComment.show(true);
                mPreviousVisibleItem = firstVisibleItem;
            }
        });
        ViewUtils.makeFABHiding(listView, newComment);
    }

    private void extractExtras() {
        // Missing int extras fall back to 0; a missing type string leaves newsItemType null, and
        // that null goes into the request parameters as is.
        newsId = getIntent().getIntExtra(KEY_NEWS_ID, 0);
        commentsCount = getIntent().getIntExtra(KEY_COMMENTS_COUNT, 0);
        newsItemType = getIntent().getStringExtra(KEY_NEWS_TYPE);
        highlightCommentId = getIntent().getIntExtra(KEY_HIGHLIGHT_COMMENT_ID, 0);
        logger.d("Open %s-%s comments and highlight %s", newsItemType, newsId, highlightCommentId);
    }

    private void initApiParams() {
        requestCommentsParams = new HashMap<>();
        requestCommentsParams.put("id", String.valueOf(newsId));
        requestCommentsParams.put("type", newsItemType);
    }

    /**
     * Fetches the comments for the item and replaces the screen state: the loading view first,
     * then the list if at least one top-level comment arrived, else the zero-data view. It is also
     * used to reload after a vote, a refresh button press or an OK result with request code 2.
     */
    private void loadData() {
        showLoading();
        api.post("https://api.newsapp.example/api/2.0/method/comments/get.php", requestCommentsParams,
                new GetObjectCallback<CommentsResult>() {
                    @Override public void onSuccess(CommentsResult commentsResult) {
                        // A null result and a null or empty list are handled the same way as a
                        // failed request.
                        List<Comment> comments = commentsResult != null ? commentsResult.getComments() : null;
                        if (comments != null && comments.size() != 0) {
                            CommentsActivity.this.showMain();
                            setComments(comments);
                        }
                        else showZeroData();
                    }

                    @Override public void onFailure() {
                        showZeroData();
                    }
                }, new TypeToken<CommentsResult>() {});
    }

    /**
     * Each show method sets all four containers so that only one of them is visible, and the
     * comment overlay is closed on every switch.
     */
    private void showLoading() {
        vCommentMenuFrame.setVisibility(View.GONE);
        vMain.setVisibility(View.GONE);
        vLoading.setVisibility(View.VISIBLE);
        vZeroData.setVisibility(View.GONE);
    }

    /**
     * Shows the empty state and sets its text and button action from commentsCount; the views are
     * looked up only on the first call.
     */
    private void showZeroData() {
        vCommentMenuFrame.setVisibility(View.GONE);
        vMain.setVisibility(View.GONE);
        vLoading.setVisibility(View.GONE);
        vZeroData.setVisibility(View.VISIBLE);
        if (btnZeroDataAction == null) {
            btnZeroDataAction = (Button) findViewById(R.id.zero_data_action);
            tvZeroDataPhraseFirst = (TextView) findViewById(R.id.zero_data_phrase_first);
            tvZeroDataPhraseSecond = (TextView) findViewById(R.id.zero_data_phrase_second);
            // This listener is replaced below in either branch, so the button's action is chosen
            // by commentsCount on each call.
            btnZeroDataAction.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onClickAddComment();
                }
            });
        }

        // A positive count means the item is known to have comments, so an empty or failed
        // response is shown as a load error with a refresh button that calls loadData again; with
        // zero, the user is invited to write the first comment and the button switches to the main
        // view, where the add button is.
        if (commentsCount > 0) {
            tvZeroDataPhraseFirst.setText(R.string.comments_load_error);
            tvZeroDataPhraseSecond.setText("");
            btnZeroDataAction.setText(R.string.refresh);
            btnZeroDataAction.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    loadData();
                }
            });
        }
        else {
            tvZeroDataPhraseFirst.setText(R.string.no_comments_yet);
            tvZeroDataPhraseSecond.setText(R.string.please_write_a_comment);
            btnZeroDataAction.setText(R.string.write_first_comment);

            btnZeroDataAction.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showMain();
                }
            });
        }
    }

    /**
     * Shows the list and, on the first call only (while lvComments is still null), finds the list
     * views, creates the adapter and attaches the long-click, refresh, scroll and add-button
     * handlers. Later calls only switch visibility, so handlers are never attached twice.
     * invalidateOptionsMenu asks the activity to rebuild its menu for the new state.
     */
    private void showMain() {
        invalidateOptionsMenu();
        vMain.setVisibility(View.VISIBLE);
        vLoading.setVisibility(View.GONE);
        vZeroData.setVisibility(View.GONE);
        vCommentMenuFrame.setVisibility(View.GONE);
        if (lvComments == null) {
            srlComments = (SwipeRefreshLayout) findViewById(R.id.comments_list_refresher);
            lvComments = (ListView) findViewById(R.id.comments_list);
            commentsAdapter = new CommentsAdapter(this, null);
            //handling long click event
            lvComments.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    Analytics.event(CommentsActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "CommentLongClick");
                    // Positions are read through the adapter; a null item leaves the long click
                    // unhandled, while returning true consumes it so no normal click follows.
                    Comment selectedComment = commentsAdapter.getItem(position);
                    if (selectedComment != null) {
                        showCommentMenu(selectedComment);
                        return true;
                    }
                    return false;
                }
            });

            initCommentsRefresh();
            initCommentsEndlessScroll();

            // The adapter starts with no comments; the load callbacks fill it through setComments
            // right after calling showMain.
            lvComments.setAdapter(commentsAdapter);
            initAddCommentButton(lvComments);
        }
    }

    /**
     * Fills the overlay with a full-size copy of the chosen comment and points its buttons at that
     * comment. The holder is built from the overlay's own views and filled by the adapter's shared
     * populateCommentView, so the overlay looks like a list row. Listeners are set anew on every
     * call, so each button acts on the most recently selected comment.
     */
    private void showCommentMenu(final Comment selectedComment) {
        //fill all fields
        CommentsAdapter.ItemHolder holder = new CommentsAdapter.ItemHolder();

        holder.author = (TextView) findViewById(R.id.r_author);
        holder.authorIcon = (ImageView) findViewById(R.id.r_author_icon);
        holder.authorDevice = (ImageView) findViewById(R.id.r_device_icon);
        holder.dateTime = (TextView) findViewById(R.id.r_date_time);
        holder.text = (TextView) findViewById(R.id.r_comment_text);
        holder.imagesContainer = (LinearLayout) findViewById(R.id.r_images_container);
        holder.authorRating = (TextView) findViewById(R.id.r_author_rating);
        holder.commentRating = (TextView) findViewById(R.id.r_comment_rating);
        holder.repliedToIcon = findViewById(R.id.r_repliedToIcon);
        holder.repliedTo = (TextView) findViewById(R.id.r_repliedTo);

        View complaintBtn = findViewById(R.id.complain_button);
        complaintBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Analytics.event(CommentsActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "ComplaintButton");
                // Complaint and reply both open the add-comment screen for a result with the
                // selected comment; the last argument is true here and false for a reply.
                if (isAuthenticated())
                    AddCommentActivity.startForResult(CommentsActivity.this, newsId, newsItemType, selectedComment, true);
                else
                    showLoginForTask(new Runnable() {
                        @Override public void run() {
                            AddCommentActivity.startForResult(CommentsActivity.this, newsId, newsItemType, selectedComment, true);
                        }
                    });
            }
        });
        View likeBtn = findViewById(R.id.like_comment);
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Analytics.event(CommentsActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "Comments.Like");
                // 1 is sent as a like and -1 as a dislike, as the value of the vote parameter.
                voteComment(selectedComment, 1);
            }
        });
        View dislikeBtn = findViewById(R.id.dislike_comment);
        dislikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Analytics.event(CommentsActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "Comments.Dislike");
                voteComment(selectedComment, -1);
            }
        });
        View replyToBtn = findViewById(R.id.reply_to_button);
        replyToBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Analytics.event(CommentsActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "Comments.ReplyTo");
                if (isAuthenticated())
                    AddCommentActivity.startForResult(CommentsActivity.this, newsId, newsItemType, selectedComment, false);
                else
                    showLoginForTask(new Runnable() {
                        @Override public void run() {
                            AddCommentActivity.startForResult(CommentsActivity.this, newsId, newsItemType, selectedComment, false);
                        }
                    });
            }
        });

        CommentsAdapter.populateCommentView(this, holder, selectedComment);
        vCommentMenuFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Sends a vote for one comment, wrapped in a Runnable so it can run at once for a signed-in
     * user or wait behind the login flow. On a successful response it closes the overlay and
     * reloads the whole list through loadData so the new ratings show. A response whose isSuccess
     * is false is handled like a failed request, with a long error toast.
     */
    private void voteComment(final Comment comment, final int voteType) {
        Runnable voteTask = new Runnable() {
            @Override public void run() {
                Map<String, String> voteParams = new HashMap<>();
                voteParams.put("id", String.valueOf(comment.getId()));
                voteParams.put("vote", String.valueOf(voteType));
                api.post("https://api.newsapp.example/api/2.0/method/comments/vote.php", voteParams,
                        new GetObjectCallback<BooleanResult>() {
                            @Override public void onSuccess(BooleanResult result) {
                                if (result.isSuccess()) {
                                    Toast.makeText(CommentsActivity.this, R.string.vote_comment_success, Toast.LENGTH_SHORT).show();
                                    vCommentMenuFrame.setVisibility(View.GONE);
                                    loadData();
                                } else
                                    onFailure();
                            }

                            @Override
                            public void onFailure() {
                                Toast.makeText(CommentsActivity.this, R.string.vote_comment_failure, Toast.LENGTH_LONG).show();
                            }
                        }, new TypeToken<BooleanResult>() {
                        });
            }
        };

        if (isAuthenticated()) {
            voteTask.run();
        }
        else showLoginForTask(voteTask);
    }

    /**
     * Pull-to-refresh calls loadDataOnRefresh; the four colours cycle in the spinner.
     */
    private void initCommentsRefresh() {
        srlComments.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                loadDataOnRefresh();
            }
        });
        srlComments.setColorSchemeResources(R.color.cBlue1, R.color.cBlue2, R.color.cBlue3, R.color.cBlue4);
    }

    /**
     * Reloads like loadData but without switching to the loading view, so the current list stays
     * visible while the spinner runs. On a failed request it only shows a toast and keeps the
     * list, unlike loadData, which switches to zero data. Every branch clears the refreshing flag,
     * otherwise the spinner would keep running.
     */
    private void loadDataOnRefresh() {
        api.post("https://api.newsapp.example/api/2.0/method/comments/get.php", requestCommentsParams,
                new GetObjectCallback<CommentsResult>() {
                    @Override public void onSuccess(CommentsResult commentsResult) {
                        List<Comment> comments = commentsResult != null ? commentsResult.getComments() : null;
                        if (comments != null && comments.size() != 0) {
                            showMain();
                            setComments(comments);
                            srlComments.setRefreshing(false);
                        }
                        else {
                            showZeroData();
                            srlComments.setRefreshing(false);
                        }
                    }

                    @Override public void onFailure() {
                        Toast.makeText(CommentsActivity.this, R.string.comments_refresh_failed, Toast.LENGTH_SHORT).show();
                        srlComments.setRefreshing(false);
                    }
                }, new TypeToken<CommentsResult>() {});
    }

    private void initCommentsEndlessScroll() {
    }

    private void loadDataOnLoadMore() {
        endlessScrollHelper.getPageToLoad();
        vLoadingFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the add-comment screen for a new top-level comment, with no comment to reply to; its
     * result reaches onActivityResult.
     */
    private void onClickAddComment() {
        AddCommentActivity.startForResult(this, newsId, newsItemType);
    }

    /**
     * Rebuilds the flat list from the server's tree and hands it to the adapter, then looks for
     * the comment to highlight. Only the first comment with a matching id is highlighted; if none
     * matches, nothing happens.
     */
    private void setComments(List<Comment> comments) {
        this.comments = new ArrayList<>();
        makeTreeFlat(this.comments, null, comments, 0);
        commentsAdapter.setComments(this.comments);
        if (highlightCommentId > 0)
            //find comment position
            for (int i = 0; i < this.comments.size(); i++) {
                if (this.comments.get(i).getId() == highlightCommentId) {
                    // Index i is in the flat list; the adapter's getPosition turns it into a list
                    // position before highlighting.
                    highlightComment(this, commentsAdapter.getPosition(i));
                    break;
                }
            }
    }

    /**
     * Returns the row view for a list position. Rows on screen are returned directly; any other
     * position gets a new view built by the adapter, which is not attached to the list. Example:
     * first visible 10 with 5 children covers 10 to 14, so position 12 returns child 2.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) return listView.getAdapter().getView(pos, null, listView);
        else {
            return listView.getChildAt(pos - firstListItemPosition);
        }
    }

    /**
     * Scrolls to a comment and fades its background from orange to white over three seconds. The
     * work is posted to the list so it runs after the new adapter data has been laid out.
     */
    private void highlightComment(final Context context, final int commentPosition) {
        logger.d("Highlight comment with index = %s", commentPosition);
        lvComments.post(new Runnable() {
            @Override public void run() {
                lvComments.smoothScrollToPosition(commentPosition);
                // The row view is taken right after the scroll starts, so a row that is not yet on
                // screen comes from getViewByPosition as a detached view.
                final View commentView = getViewByPosition(commentPosition, lvComments);
                // ObjectAnimator sets the backgroundColor property by calling setBackgroundColor
                // on the view, and ArgbEvaluator blends the two colours channel by channel.
                final ObjectAnimator animator = ObjectAnimator.ofObject(commentView,
                        "backgroundColor",
                        new ArgbEvaluator(),
                        ContextCompat.getColor(context, R.color.cOrange),
                        ContextCompat.getColor(context, R.color.cWhite));

                //stop animation on layout change
                final View.OnLayoutChangeListener changeListener = new View.OnLayoutChangeListener() {
                    @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        animator.cancel();
                    }
                };
                commentView.addOnLayoutChangeListener(changeListener);

                // Both a normal end and a cancel restore the row's selector background and remove
                // the layout listener, so the view goes back to the adapter's look.
                animator.addListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        commentView.setBackgroundResource(R.drawable.sel_bg_comment_item);
                        commentView.removeOnLayoutChangeListener(changeListener);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        commentView.setBackgroundResource(R.drawable.sel_bg_comment_item);
                        commentView.removeOnLayoutChangeListener(changeListener);
                    }

                    @Override public void onAnimationRepeat(Animator animation) {}
                });
                animator.setDuration(3000); //3 seconds
                animator.start();
            }
        });
    }

    /**
     * Flattens the comment tree depth-first, so each comment is followed by all its replies before
     * its next sibling. Each comment gets its nesting level, and replies also get their parent;
     * top-level ones stay at level 0 with no parent set. Example: A with replies B and C, and B
     * with reply D, gives A(0), B(1), D(2), C(1). A null child list ends that branch.
     */
    private void makeTreeFlat(List<Comment> outputComments, Comment parent, List<Comment> comments, int level) {
        if (comments != null)
            for (Comment comment : comments) {
                logger.d("Set level %s for comment %d", level, comment.getId());
                if (parent != null) comment.setParent(parent); //set parent comment
                comment.setLevel(level); //set level for current comment
                outputComments.add(comment);
            // This recursive call sits inside the loop, so it runs once per comment with that
            // comment as the parent.
            makeTreeFlat(outputComments, comment, comment.getChildComments(), level +  1);
        }
    }

    private void addComments(List<Comment> newComments) {
        comments.addAll(newComments);
        commentsAdapter.setComments(comments);
    }

    private List<Comment> removeDuplicates(List<Comment> newComments) {
        List<Comment> noDuplicates = new ArrayList<>();
        for (Comment newComment : newComments)
            if (!comments.contains(newComment)) noDuplicates.add(newComment);
        return noDuplicates;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1 :
                // Request code 1 is the login: a successful one runs the task that waited for it,
                // such as adding a comment or voting. Code 2 with an OK result reloads the list.
                // Any other code or result is ignored.
                super.onActivityResult(requestCode, resultCode, data);
                break;

            case 2 :
                if (resultCode == RESULT_OK) loadData();
                break;

            default: break;
        }
    }

    /**
     * Opens the screen with no comment to highlight, so highlightCommentId reads back as 0.
     */
    public static void start(Context context, int newsId, int commentsCount, String newsItemType) {
        Intent intent = new Intent(context, CommentsActivity.class)
                .putExtra(KEY_NEWS_ID, newsId)
                .putExtra(KEY_COMMENTS_COUNT, commentsCount)
                .putExtra(KEY_NEWS_TYPE, newsItemType);
        context.startActivity(intent);
    }

    /**
     * Same as the other start, plus the id of a comment to scroll to and flash once loaded; an id
     * of 0 or below turns this off.
     */
    public static void start(Context context, int newsId, int highlightCommentId, int commentsCount, String newsItemType) {
        Intent intent = new Intent(context, CommentsActivity.class)
                .putExtra(KEY_NEWS_ID, newsId)
                .putExtra(KEY_HIGHLIGHT_COMMENT_ID, highlightCommentId)
                .putExtra(KEY_COMMENTS_COUNT, commentsCount)
                .putExtra(KEY_NEWS_TYPE, newsItemType);
        context.startActivity(intent);
    }
}
