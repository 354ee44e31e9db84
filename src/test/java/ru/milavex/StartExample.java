/*
 * Runs an app start with native graphics, prints the visible texts of the home screen and its
 * drawer, and saves a screenshot of each. The server's address must be in api.base before the
 * splash starts, and the server is stopped in finally even if a step fails.
 */
package ru.milavex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import newsportal.stub.NewsPortalServer;
import ru.milavex.controller.activity.HomeActivity;
import ru.milavex.controller.activity.SplashActivity;

/**
 * The host's part of a start, for README's start command: the stand-in server, api.base pointing
 * at it, SplashActivity launched as the launcher does, then HomeActivity. Prints the texts the home
 * screen shows and saves target/home_screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        NewsPortalServer server = new NewsPortalServer();
        System.setProperty("api.base", server.start());
        try {
            SplashActivity splash = AppTestSupport.start(SplashActivity.class, null);
            // Two seconds of main-looper time covers the splash delay, which StartTest pins
            // between 1.9 and 2.1 seconds.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            final HomeActivity home = AppTestSupport.next(splash, HomeActivity.class);
            AppTestSupport.waitFor(() -> {
                ListView list = home.findViewById(R.id.news_list);
                // The null checks keep the wait polling until the list view and its adapter exist.
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1;
            });
            // the list's images arrive from the server
            for (int i = 0; i < 50; i++) {
                // Fifty rounds of idling with a 20 ms sleep give background image loads about one
                // second of wall time to post their results.
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            System.out.println("== " + home.getTitle());
            print(home.findViewById(R.id.content_frame));
            save(home, "target/home_screen.png");
            StartTest.drawerOf(home).openDrawer();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            System.out.println("== drawer");
            save(home, "target/home_drawer.png");
            print(StartTest.drawerOf(home).getSlider());
        } finally {
            server.stop();
        }
    }

    private static void save(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window is measured, laid out and drawn at exactly 1080 by 1920 pixels, matching the
        // bitmap; NATIVE graphics mode lets the drawing produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(file))) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file);
    }

    /**
     * Walks the tree depth first, skipping any view that is not VISIBLE along with all its
     * children, and prints only non-empty texts.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
