/*
 * Screen for writing a new comment on a news item, a reply to an existing comment, or a complaint
 * about one. Callers launch it through startForResult, which packs the news id, type and, for
 * replies, the target comment into intent extras. onCreate reads those extras, builds the layout
 * and the base request parameters, then creates the API client. The send menu item posts either to
 * the complaint endpoint or to the add-comment endpoint and shows a progress bar while the sending
 * flag is set. On success it sets RESULT_OK and finishes; on failure it shows a toast.
 */
package ru.milavex.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.helper.StringUtil;

import ru.milavex.R;
import ru.milavex.analytics.Action;
import ru.milavex.analytics.Analytics;
import ru.milavex.analytics.Category;
import ru.milavex.controller.activity.base.BaseBackActivity;
import ru.milavex.model.GetObjectCallback;
import ru.milavex.model.api.BooleanResult;
import ru.milavex.model.api.NewApi;
import ru.milavex.model.api.comments.objects.AddCommentResponse;
import ru.milavex.model.api.comments.objects.Comment;
import ru.milavex.util.DateTimeUtils;
import ru.milavex.util.ViewUtils;

/**
 * Activity для добавления комментария или жалобы на комментарий.
 */
public class AddCommentActivity extends BaseBackActivity {

    /**
     * Created at the end of onCreate and used only from the send listener.
     */
    private NewApi api;
    private int newsId;
    private String newsItemType;

    private EditText commentText;

    /**
     * Base parameters for the add-comment request: news id and type. The comment text is put in on
     * each send, overwriting the previous value.
     */
    private Map<String, String> requestParams;

    /**
     * True from onSendComment until three seconds after a response arrives. While it is set, send
     * presses are ignored.
     */
    private boolean sending;

    /**
     * Set only when the intent carries reply comment text. isComplaint and the other reply fields
     * are read only in that case, so a complaint is impossible without a target comment.
     */
    private boolean replyToComment;
    private boolean isComplaint;
    private String replyToAuthorIconUrl;
    private String replyToAuthorName;
    private long replyToCommentTime;
    private String replyToCommentText;
    /**
     * Only the complaint request sends this id; an ordinary reply posts just the news id, type and
     * text.
     */
    private int replyToCommentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comments_add_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // extractExtras must run first: initLayout reads the reply and complaint flags, and
        // initApiParams reads newsId and newsItemType.
        extractExtras();
        initLayout();
        initApiParams();

        api = new NewApi();
    }

    private void extractExtras() {
        Intent intent = getIntent();
        // A missing news id falls back to 0.
        newsId = intent.getIntExtra("Comments_KEY_NEWS_ID", 0);
        newsItemType = intent.getStringExtra("Comments_KEY_NEWS_TYPE");

        if (intent.hasExtra("Comments_KEY_REPLY_COMMENT_TEXT")) {
            replyToComment = true;

            replyToCommentId = intent.getIntExtra("Comments_KEY_REPLY_COMMENT_ID", 0);
            replyToAuthorIconUrl = intent.getStringExtra("Comments_KEY_REPLY_COMMENT_AUTHOR_ICON");
            // A missing timestamp defaults to the current time in milliseconds.
            replyToCommentTime = intent.getLongExtra("Comments_KEY_REPLY_COMMENT_DATE_TIME", System.currentTimeMillis());
            replyToAuthorName = intent.getStringExtra("Comments_KEY_REPLY_COMMENT_AUTHOR_NAME");
            replyToCommentText = intent.getStringExtra("Comments_KEY_REPLY_COMMENT_TEXT");
            isComplaint = intent.getBooleanExtra("Comments_KEY_COMPLAINT", false);
        }

    }

    private void initApiParams() {
        requestParams = new HashMap<>();
        requestParams.put("id", String.valueOf(newsId));
        requestParams.put("type", newsItemType);
    }

    private void initLayout() {
        // Complaints replace the activity title; replies and new comments keep the default.
        if (isComplaint) {
            setTitle(R.string.title_new_complaint);
        }

        commentText = ((EditText) findViewById(R.id.comment_text));

        if (replyToComment) {
            findViewById(R.id.reply_to_top_label).setVisibility(View.VISIBLE);
            findViewById(R.id.reply_to_comment).setVisibility(View.VISIBLE);

            TextView replyTo = (TextView) findViewById(R.id.reply_to_label);
            if (isComplaint) {
                replyTo.setText(getString(R.string.complaint_to, replyToAuthorName));
                commentText.setHint(R.string.complaint_hint);
            } else {
                replyTo.setText(getString(R.string.reply_to, replyToAuthorName));
            }

            // The icon is loaded only when a URL was passed; otherwise the layout's own image
            // stays in place.
            if (replyToAuthorIconUrl != null) {
                ImageView replyToAuthorIcon = (ImageView) findViewById(R.id.reply_to_author_icon);
                Glide.with(this).load(replyToAuthorIconUrl).into(replyToAuthorIcon);
            }

            TextView tvReplyToAuthor = (TextView) findViewById(R.id.reply_to_author);
            tvReplyToAuthor.setText(replyToAuthorName);

            TextView tvReplyToDateTime = (TextView) findViewById(R.id.reply_to_date_time);
            tvReplyToDateTime.setText(DateTimeUtils.getRelativeOrAbsoluteDateTime(this,
                    replyToCommentTime));

            TextView tvReplyToCommentText = (TextView) findViewById(R.id.reply_to_comment_text);
            tvReplyToCommentText.setText(replyToCommentText);

        } else {
            // A plain comment hides the whole quoted-comment block and its label.
            findViewById(R.id.reply_to_top_label).setVisibility(View.GONE);
            findViewById(R.id.reply_to_comment).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_comment_menu, menu);

        MenuItem item = menu.findItem(R.id.send_comment);
        // The listener is set on the item itself and returns true, so the framework treats the
        // click as handled and onOptionsItemSelected is not reached for this item.
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Logged on every press, including presses ignored below because the text is empty
                // or a send is in progress.
                Analytics.event(AddCommentActivity.this, Category.USER_ACTION, Action.BUTTON_PRESSED, "SendCommentPressed");

                // onSendComment sets sending before the request starts, so a second tap while the
                // request is pending cannot post twice.
                if (commentText.length() > 0 && !sending) {
                    onSendComment();

                    if (isComplaint) {
                        // The complaint carries the target comment id and the typed text; the news
                        // id and type are not included.
                        Map<String, String> complaintParams = new HashMap<>();
                        complaintParams.put("id", String.valueOf(replyToCommentId));
                        complaintParams.put("complaint", commentText.getText().toString());

                        api.post("https://www.news-site.example/api/2.0/method/comments/add.complaint.php",
                                complaintParams, new GetObjectCallback<BooleanResult>() {
                                    @Override
                                    public void onSuccess(BooleanResult result) {
                                        onSendResult();

                                        // A response whose success flag is false is handled the
                                        // same way as a network failure.
                                        if (result.isSuccess()) {
                                            setResult(RESULT_OK);
                                            finish();
                                        } else {
                                            AddCommentActivity.this.onFailure();
                                        }
                                    }

                                    @Override
                                    public void onFailure() {
                                        onSendResult();
                                        AddCommentActivity.this.onFailure();
                                    }
                                }, new TypeToken<BooleanResult>() {});
                    } else {
                        // Writing into the shared map replaces any earlier attempt's text, so a
                        // retry after a failure sends what is in the field now.
                        requestParams.put("comment", commentText.getText().toString());

                        api.post("https://www.news-site.example/api/2.0/method/comments/add.php",
                                requestParams, new GetObjectCallback<AddCommentResponse>() {
                                    @Override
                                    public void onSuccess(AddCommentResponse response) {
                                        onSendResult();
                                        // This response reports failure through a non-blank error
                                        // string rather than a flag. jsoup's isBlank treats null
                                        // as blank, so a missing error counts as success.
                                        if (!StringUtil.isBlank(response.getError())) {
                                            AddCommentActivity.this.onFailure();
                                        } else {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onFailure() {
                                        onSendResult();
                                        AddCommentActivity.this.onFailure();
                                    }
                                }, new TypeToken<AddCommentResponse>() {});
                    }
                }

                // Returns true even when nothing was sent, consuming the click.
                return true;
            }
        });

        return true;
    }

    /**
     * Used by both request paths, for network errors and rejected responses alike. The typed text
     * stays in the field so the user can try again.
     */
    private void onFailure() {
        Toast.makeText(this, R.string.add_comment_failure, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation hides the keyboard before the item is passed on to the base class.
        if (item.getItemId() == android.R.id.home) {
            ViewUtils.hideSoftKeyboard(commentText, this);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the progress bar and clears sending only after a 3000 ms delay. For three seconds
     * after any response, new presses are still ignored.
     */
    private void onSendResult() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                ViewUtils.hideSoftKeyboard(commentText, AddCommentActivity.this);
                sending = false;
            }
        }, 3000);
    }

    /**
     * Runs before the request is issued. It hides the keyboard, shows the progress bar and sets
     * sending, which onSendResult later clears.
     */
    private void onSendComment() {
        ViewUtils.hideSoftKeyboard(commentText, this);

        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        sending = true;
    }

    /**
     * Launches a plain new comment with request code 2. Without reply extras, this screen can
     * never become a complaint.
     */
    public static void startForResult(Activity activity, int newsId, String newsItemType) {
        Intent intent = new Intent(activity, AddCommentActivity.class)
                .putExtra("Comments_KEY_NEWS_ID", newsId)
                .putExtra("Comments_KEY_NEWS_TYPE", newsItemType);

        activity.startActivityForResult(intent, 2);
    }

    /**
     * Passes the target comment's author icon, name, time in milliseconds, text and id. The text
     * extra is what marks the screen as a reply in extractExtras. It uses request code 2 like the
     * other overload, so the caller's result handling cannot tell the two launches apart by code.
     */
    public static void startForResult(CommentsActivity activity, int newsId, String newsItemType,
                                      Comment replyToComment, boolean isComplaint) {
        Intent intent = new Intent(activity, AddCommentActivity.class)
                .putExtra("Comments_KEY_NEWS_ID", newsId)
                .putExtra("Comments_KEY_NEWS_TYPE", newsItemType)
                .putExtra("Comments_KEY_REPLY_COMMENT_AUTHOR_ICON", replyToComment.getAuthor().getImageUrl())
                .putExtra("Comments_KEY_REPLY_COMMENT_AUTHOR_NAME", replyToComment.getAuthor().getName())
                .putExtra("Comments_KEY_REPLY_COMMENT_DATE_TIME", replyToComment.getDate().getTime())
                .putExtra("Comments_KEY_REPLY_COMMENT_TEXT", replyToComment.getText())
                .putExtra("Comments_KEY_REPLY_COMMENT_ID", replyToComment.getId())
                .putExtra("Comments_KEY_COMPLAINT", isComplaint);

        activity.startActivityForResult(intent, 2);
    }
}
