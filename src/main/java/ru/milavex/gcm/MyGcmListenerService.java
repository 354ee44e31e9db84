/*
 * Turns each incoming push message into a system notification that opens HomeActivity. The
 * message's "type" selects news, blog post or comment, and each type first checks its own on/off
 * preference. For comments, the server is asked where the comment lives, and the notification is
 * dropped unless that lookup succeeds. Each notification gets a fresh id from a shared counter.
 * Any exception along the way is logged, and no notification is shown.
 */
package ru.milavex.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.concurrent.atomic.AtomicInteger;

import ru.milavex.R;
import ru.milavex.controller.activity.HomeActivity;
import ru.milavex.model.GetObjectCallback;
import ru.milavex.model.api.FindItem;
import ru.milavex.model.api.NewApi;
import ru.milavex.util.Logger;
import ru.milavex.util.PrefsUtils;

public class MyGcmListenerService extends GcmListenerService {

    /**
     * This is static, so every instance of the service in the process draws from one sequence; the
     * first notification gets id 1.
     */
    private static final AtomicInteger notificationCounter = new AtomicInteger();
    private Logger logger = Logger.getLogger(MyGcmListenerService.class);
    private NewApi api = new NewApi();

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            logger.d("Received message from %s: {%s}", from, data);

            // A missing type leaves this null, and switching on a null string throws; the catch at
            // the end logs that and nothing is shown.
            String type = data.getString("type");

            // A missing or non-numeric id throws NumberFormatException, which is caught below, so
            // the message is ignored.
            final int id = Integer.valueOf(data.getString("id"));

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true);

            // The intent is built before the switch so that each case only adds its own extras to
            // it.
            final Intent intent = new Intent(this, HomeActivity.class)
                    .putExtra("NewsItem_KEY_ID", id);

            // type - код события, на которое пришло уведомление:
            // 0 - новость
            // 1 - пост в блогах
            // 2 - комментарий

            switch (type) {
                case "0": // news
                    // When the user has turned this category off, the method returns before any
                    // notification or PendingIntent is created.
                    if (!PrefsUtils.getBoolean(MyGcmListenerService.this, R.string.prefs_key_notification_news)) {
                        logger.d("News notifications turned off");
                        return;
                    }
                    builder.setContentTitle(getString(R.string.notification_content_title_news_event));
                    builder.setContentText(data.getString("message"));
                    intent.putExtra("NewsItem_KEY_ITEM_TYPE", "news");
                    break;
                case "1": // blog_post
                    if (!PrefsUtils.getBoolean(MyGcmListenerService.this, R.string.prefs_key_notification_blog)) {
                        logger.d("Blog notifications turned off");
                        return;
                    }
                    builder.setContentTitle(getString(R.string.notification_content_title_news_event));
                    builder.setContentText(data.getString("message"));
                    intent.putExtra("NewsItem_KEY_ITEM_TYPE", "blog_post");
                    break;
                case "2": // comment
                    if (!PrefsUtils.getBoolean(MyGcmListenerService.this, R.string.prefs_key_notification_comment)) {
                        logger.d("Comment notifications turned off");
                        return;
                    }
                    // The anonymous callback can only change a final holder, so this counter
                    // records whether onSuccess ran. It is read right after syncPost returns, so
                    // only a success reported by then lets the notification through.
                    final AtomicInteger success = new AtomicInteger();
                    // For comments the message text becomes the title, and no content text is set.
                    builder.setContentTitle(data.getString("message"));
                    api.syncPost("https://www.newsportal.example/api/2.0/method/comments/find.php", new RequestParams("id", id), new GetObjectCallback<FindItem>() {
                        @Override
                        public void onSuccess(FindItem obj) {
                            success.incrementAndGet();
                            FindItem.ItemInfo itemInfo = obj.getResult();

                            // The highlighted comment id is the same id that came in the message;
                            // the other extras tell HomeActivity which item and page hold it.
                            intent.putExtra("Comments_KEY_HIGHLIGHT_COMMENT_ID", id);
                            intent.putExtra("Comments_KEY_NEWS_ID", itemInfo.getItemId());
                            intent.putExtra("Comments_KEY_NEWS_TYPE", itemInfo.getItemType());
                            intent.putExtra("Comments_KEY_PAGE_NUM", itemInfo.getPage());
                        }

                        @Override
                        public void onFailure() {
                            // skip notification
                        }
                    }, new TypeToken<FindItem>(){});
                    // After a failure, or if onSuccess has not run by this point, the counter is
                    // still 0 and the comment notification is skipped.
                    if (success.get() == 0) return;
                    break;
                // Unknown type codes are logged and dropped without notifying.
                default: {
                    logger.e("Unsupported notification type: '%s'", type);
                    return;
                }
            }

            // Each notification's id is its request code, so its PendingIntent keeps its own extras.
            final int notificationId = notificationCounter.incrementAndGet();
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Using the same counter value as the notification id means a new message adds a
            // notification rather than replacing an earlier one.
            notificationManager.notify(notificationId, builder.build());

        } catch (Exception e) {
            // Catches parse errors, null-type switches and builder or lookup failures alike, and
            // logs the raw bundle with the cause.
            logger.e("Cannot handle event " + data, e);
        }
    }
}
