/*
 * Tests push registration and incoming push messages by running the two GCM services under
 * Robolectric, then checking the posted notifications, where tapping them leads, and the analytics
 * log. run starts a service and blocks until it stops itself; push feeds a type, id and message
 * through the listener service and returns every notification posted so far; tap takes the intent
 * saved in a notification's content PendingIntent. Notifications pile up within a test, so list
 * indexes pick the push: after two pushes, index 0 is the first and index 1 the second.
 */
package ru.milavex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import ru.milavex.controller.activity.CommentsActivity;
import ru.milavex.controller.activity.HomeActivity;
import ru.milavex.controller.activity.NewsItemActivity;
import ru.milavex.controller.activity.SplashActivity;
import ru.milavex.gcm.MyGcmListenerService;
import ru.milavex.gcm.RegistrationIntentService;
import ru.milavex.util.PrefsUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * startCommand(0, 1) delivers the intent with no flags and start id 1; the wait ends only when
     * the service calls stopSelf, so a service that never stops would hang here.
     */
    private static void run(Class<? extends Service> type, Intent intent) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
    }

    /**
     * The returned list holds all notifications in the manager, not just the one from this call.
     */
    private List<Notification> push(String type, String id) {
        run(MyGcmListenerService.class, new Intent(app, MyGcmListenerService.class)
                .putExtra("type", type).putExtra("id", id).putExtra("message", "Новое"));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void registrationSendsTheTokenAndRecordsTheAnswer() {
        // One registration run must send exactly one token to the server and record success in
        // preferences.
        run(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class));
        assertEquals(1, server.pushTokens().size());
        assertTrue(PrefsUtils.getBoolean(app, "GCM_TOKEN_SENT_BOOL", false));

        server.stop();
        run(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class));
        // Reading with a default of true proves a false value was actually written after the
        // server was stopped.
        assertFalse(PrefsUtils.getBoolean(app, "GCM_TOKEN_SENT_BOOL", true));
    }

    @Test
    public void newsAndBlogPushesOpenTheirArticleFromHome() {
        assertEquals(1, push("0", "3").size());
        // Home started with the blog notification's intent forwards straight to the article,
        // carrying id 20 and item type blog_post for push type "1".
        HomeActivity home = start(HomeActivity.class, tap(push("1", "20").get(1)));
        Intent article = shadowOf(home).getNextStartedActivity();
        assertEquals(NewsItemActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(20, article.getIntExtra("NewsItem_KEY_ID", 0));
        assertEquals("blog_post", article.getStringExtra("NewsItem_KEY_ITEM_TYPE"));
    }

    @Test
    public void anOlderNotificationKeepsItsOwnItem() {
        push("0", "3");
        // The first notification keeps its own id 3 after a second one is posted, so each
        // notification carries a separate intent.
        assertEquals(3, tap(push("1", "20").get(0)).getIntExtra("NewsItem_KEY_ID", 0));
    }

    @Test
    public void commentPushLooksTheCommentUpAndOpensItHighlighted() {
        // A comment push posts one notification whose tap opens comments for post 20 with comment
        // 108 highlighted, so the comment's post is looked up from its id.
        List<Notification> notifications = push("2", "108");
        assertEquals(1, notifications.size());
        HomeActivity home = start(HomeActivity.class, tap(notifications.get(0)));
        Intent comments = shadowOf(home).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(20, comments.getIntExtra("Comments_KEY_NEWS_ID", 0));
        assertEquals(108, comments.getIntExtra("Comments_KEY_HIGHLIGHT_COMMENT_ID", 0));
        assertEquals("blog_post", comments.getStringExtra("Comments_KEY_NEWS_TYPE"));
    }

    @Test
    public void noNotificationWhenItsSettingIsOffTheTypeIsUnknownOrTheCommentIsNotFound() {
        PrefsUtils.putBoolean(app, app.getString(R.string.prefs_key_notification_news), false);
        PrefsUtils.putBoolean(app, app.getString(R.string.prefs_key_notification_blog), false);
        PrefsUtils.putBoolean(app, app.getString(R.string.prefs_key_notification_comment), false);
        push("0", "3");
        push("1", "20");
        push("2", "108");
        PrefsUtils.putBoolean(app, app.getString(R.string.prefs_key_notification_comment), true);
        // Type "7" is not a known type and must not produce a notification.
        push("7", "3");
        // Because the list is cumulative, a size of zero shows that none of the five pushes posted
        // anything, including the one for an unknown comment 999.
        assertEquals(0, push("2", "999").size());
    }

    @Test
    public void screensAndEventsReachTheAnalyticsLog() {
        start(SplashActivity.class, null);
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            log.append(item.msg).append('\n');
        }
        // Passing the whole log as the assertion message shows what was logged when a check fails.
        assertTrue(log.toString(), log.toString().contains("activity start: SplashActivity"));
        assertTrue(log.toString(), log.toString().contains("action=SESSION_START"));
        assertTrue(log.toString(), log.toString().contains("label=NOT_AUTHENTICATED"));
    }
}
