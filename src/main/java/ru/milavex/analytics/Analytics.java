/*
 * Static facade over one Google Analytics Tracker shared by the whole app. The tracker is created
 * lazily on first use, from the application context and the global tracker configuration. Every
 * event and screen method goes through getTracker, so callers need no setup step first. error is
 * the one exception: it sends only once another call has created the tracker. Activity start and
 * stop reporting uses the GoogleAnalytics singleton directly rather than the tracker.
 */
package ru.milavex.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.milavex.R;
import ru.milavex.controller.activity.NewsItemActivity;
import ru.milavex.model.FeedType;
import ru.milavex.model.api.news.objects.NewsItem;

public class Analytics {
    private static Tracker tracker;

    /**
     * Lazy accessor. The unsynchronized null check skips the lock once the tracker exists, and
     * initTracker checks again under the class lock.
     */
    private static Tracker getTracker(Context ctx) {
        if (tracker == null) {
            initTracker(ctx);
        }
        return tracker;
    }

    /**
     * Synchronized on the class and re-checks null, so concurrent first calls still build only one
     * tracker. The application context binds the singleton to the app rather than to the caller.
     * Dry run off means hits are really sent.
     */
    synchronized public static void initTracker(Context context) {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
            analytics.setDryRun(false);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
    }

    public static void gaStart(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    public static void gaStop(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }

    public static void event(Context ctx, Category category, Action action, String label) {
        getTracker(ctx).send(new HitBuilders.EventBuilder()
                .setCategory(category.getValue())
                .setAction(action.getValue())
                .setLabel(label)
                .build());
    }

    /**
     * Same as the four-argument overload, but also attaches a numeric event value.
     */
    public static void event(Context ctx, Category category, Action action, String label, Long value) {
        getTracker(ctx).send(new HitBuilders.EventBuilder()
                .setCategory(category.getValue())
                .setAction(action.getValue())
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * Non-fatal exception hit. It takes no Context, so it cannot create the tracker and is
     * silently dropped before any other call has done so.
     */
    public static void error(String msg) {
        if (tracker != null) {
            tracker.send(new HitBuilders.ExceptionBuilder().setDescription(msg).setFatal(false).build());
        }
    }

    /**
     * The screen name stays set on the shared tracker, so later event hits also carry it until
     * another screen method changes it.
     */
    public static void screen(Activity activity) {
        Tracker tracker = getTracker(activity);
        tracker.setScreenName(activity.getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void newsItemScreen(NewsItemActivity activity, NewsItem newsItem) {
        Tracker tracker = getTracker(activity);
        // Each article is tracked as its own screen, keyed by its link rather than by activity
        // class.
        tracker.setScreenName(newsItem.getNewsLink());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void newsListScreen(Context context, FeedType feedType) {
        Tracker tracker = getTracker(context);
        // Feeds are reported under their FeedType toString value.
        tracker.setScreenName(feedType.toString());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
