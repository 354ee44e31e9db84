/*
 * Covers the comments screen: the flat list built from the comment tree, failed loads and
 * refreshes, and the long-press menu's like, complaint and reply actions, plus writing a first
 * comment. open starts the screen from a plain activity and waits until the loading view hides.
 * Any action that needs a session goes through logIn, which runs the login screen started with
 * request code 1 and hands its result back. After that, opened takes AddCommentActivity with
 * request code 2, and returnResult passes its result to the comments screen, which then reloads.
 * newServer replaces the inherited server and points api.base at the new one.
 */
package ru.milavex;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import newsportal.stub.NewsPortalServer;
import ru.milavex.controller.activity.AddCommentActivity;
import ru.milavex.controller.activity.CommentsActivity;
import ru.milavex.controller.activity.LoginLogoutActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends AppTestSupport {

    /**
     * Article 1 has four comments; comment 104 is highlighted and sits at position 3, so the list
     * must smooth-scroll there.
     */
    @Test
    public void treeIsFlatWithLevelsRepliesAndRatingColoursAndScrollsToTheHighlighted() {
        CommentsActivity screen = open(1, 104, 4);
        ListView list = list(screen);
        assertEquals(3, shadowOf(list).getSmoothScrolledPosition());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // A null convertView makes the adapter build a new row for each position, whatever the
            // ListView has laid out.
            View row = list.getAdapter().getView(i, null, list);
            TextView rating = row.findViewById(R.id.comment_rating);
            TextView repliedTo = row.findViewById(R.id.repliedTo);
            // The number of children in comment_leveler stands for nesting depth: 0 for a
            // top-level comment, 1 for a reply and 2 for a reply to a reply. The replied-to name
            // shows only on replies.
            rows.add(((TextView) row.findViewById(R.id.author)).getText() + " " + ((ViewGroup) row.findViewById(R.id.comment_leveler)).getChildCount()
                    + (repliedTo.getVisibility() == View.VISIBLE ? " > " + repliedTo.getText() : "")
                    + " " + rating.getText() + " " + Integer.toHexString(rating.getCurrentTextColor()));
        }
        // Positive ratings (2 and 1) share one text colour and the -2 rating gets another, written
        // as ARGB hex.
        assertEquals(List.of("Пётр Сидоров 0 2 ff388e3c", "Мария Иванова 1 > Пётр Сидоров 1 ff388e3c",
                "Иван Петров 2 > Мария Иванова 2 ff388e3c", "Мария Иванова 0 -2 ffd32f2f"), rows);
        assertEquals("Обещают объявить осенью.", rowTexts(list, R.id.comment_text).get(2)); // its image is dropped
    }

    /**
     * A first load with the server stopped shows the zero-data message; a refresh that fails later
     * must keep the four rows already shown.
     */
    @Test
    public void failedLoadOffersRefreshAndFailedPullKeepsTheList() throws Exception {
        server.stop();
        CommentsActivity screen = open(1, 0, 4);
        assertEquals("Не удалось загрузить комментарии", text(screen, R.id.zero_data_phrase_first));
        // The old server is stopped, so a new instance with a new address is needed before the
        // retry.
        newServer();
        screen.findViewById(R.id.zero_data_action).performClick();
        waitFor(() -> list(screen).getCount() == 4);

        server.stop();
        // SwipeRefreshLayout keeps its listener in a private field, so it is read by reflection
        // and onRefresh is called directly, as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.comments_list_refresher))).onRefresh();
        waitFor(() -> "Не удалось обновить комментарии".equals(latestToast()));
        assertEquals(4, list(screen).getCount());
    }

    /**
     * The first comment's rating goes from 2 to 3 after the vote, which shows the list reloaded
     * after the toast.
     */
    @Test
    public void likeLogsInThenVotesAndReloadsAndRefusedVoteToasts() {
        CommentsActivity screen = open(1, 0, 4);
        // A long press opens the comment menu, and its like button needs a session, so login runs
        // first.
        longPress(screen, 0);
        screen.findViewById(R.id.like_comment).performClick();
        logIn(screen);
        waitFor(() -> "Голос учтён".equals(latestToast()));
        waitFor(() -> rowTexts(list(screen), R.id.comment_rating).get(0).equals("3"));

        server.stop();
        newServer(); // forgets the session: the next vote is refused
        longPress(screen, 0);
        screen.findViewById(R.id.like_comment).performClick();
        waitFor(() -> "Не удалось проголосовать".equals(latestToast()));
    }

    /**
     * The complaint is made against the second row, comment 102, and the server records it as
     * id:text, here 102:Спам.
     */
    @Test
    public void complaintLogsInThenReachesTheServer() {
        CommentsActivity screen = open(1, 0, 4);
        longPress(screen, 1);
        screen.findViewById(R.id.complain_button).performClick();
        logIn(screen);
        // Request code 2 marks the compose screen; here it is set up for a complaint and quotes
        // the reported comment and its author.
        AddCommentActivity add = opened(screen, AddCommentActivity.class, 2);
        assertEquals("Новая жалоба", add.getTitle().toString());
        assertEquals("Жалоба на комментарий пользователя Мария Иванова", text(add, R.id.reply_to_label));
        assertEquals("А цена уже известна?", text(add, R.id.reply_to_comment_text));
        send(add, "Спам");
        waitFor(add::isFinishing);
        assertEquals(List.of("102:Спам"), server.complaints());
    }

    /**
     * A reply to the second row is shown as the fifth row after the reload, at index 4.
     */
    @Test
    public void replyLogsInThenShowsAfterReload() {
        CommentsActivity screen = open(1, 0, 4);
        longPress(screen, 1);
        screen.findViewById(R.id.reply_to_button).performClick();
        logIn(screen);
        AddCommentActivity add = opened(screen, AddCommentActivity.class, 2);
        assertEquals("Ответ пользователю Мария Иванова", text(add, R.id.reply_to_label));
        send(add, "Обещают осенью");
        returnResult(screen, add);
        waitFor(() -> list(screen).getCount() == 5);
        assertEquals("Обещают осенью", rowTexts(list(screen), R.id.comment_text).get(4));
    }

    /**
     * Article 5 has no comments, so the zero-data text shows and the add_comment button starts the
     * login.
     */
    @Test
    public void firstCommentLogsInIgnoresEmptyToastsRefusalAndShowsAfterReload() {
        CommentsActivity screen = open(5, 0, 0);
        assertEquals("Комментариев пока нет", text(screen, R.id.zero_data_phrase_first));
        screen.findViewById(R.id.zero_data_action).performClick();
        screen.findViewById(R.id.add_comment).performClick();
        logIn(screen);
        AddCommentActivity add = opened(screen, AddCommentActivity.class, 2);
        // A first comment replies to nothing, so the quoted-comment block stays hidden.
        assertFalse(shown(add.findViewById(R.id.reply_to_comment)));
        // Empty text is not sent at all, which is why no progress bar appears.
        send(add, "");
        assertFalse(shown(add.findViewById(R.id.progress_bar)));
        send(add, "   "); // the server refuses an empty comment
        waitFor(() -> "Не удалось отправить".equals(latestToast()));
        // After a refusal the compose screen stays open so the text can be sent again.
        assertFalse(add.isFinishing());
        // Advances the main looper's clock by three seconds before the next send.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        send(add, "Первый!");
        returnResult(screen, add);
        waitFor(() -> list(screen).getCount() == 1);
        assertEquals(List.of("Первый!"), rowTexts(list(screen), R.id.comment_text));
    }

    /**
     * A positive highlight picks the start overload that takes a comment id to scroll to; zero
     * uses the overload without one. count is the number of comments passed to the screen.
     */
    private CommentsActivity open(int id, int highlight, int count) {
        Activity from = Robolectric.setupActivity(Activity.class);
        if (highlight > 0) {
            CommentsActivity.start(from, id, highlight, count, "news");
        } else {
            CommentsActivity.start(from, id, count, "news");
        }
        CommentsActivity screen = next(from, CommentsActivity.class);
        // The loading view hides whether the load worked or failed, so this wait also covers the
        // failure tests.
        waitFor(() -> !shown(screen.findViewById(R.id.loading)));
        idle();
        return screen;
    }

    private void newServer() {
        // Any session the old server held is gone, and start gives back the base address the app
        // will read from api.base.
        server = new NewsPortalServer();
        System.setProperty("api.base", server.start());
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.comments_list);
    }

    private static void longPress(CommentsActivity screen, int position) {
        ListView list = list(screen);
        // Calls the list's long-click listener directly with the laid-out child and uses the
        // position as the id, then checks that the comment menu opened.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        assertTrue(shown(screen.findViewById(R.id.comment_menu)));
    }

    private static <T extends Activity> T opened(Activity caller, Class<T> type, int requestCode) {
        // Checks the target class and request code of the next intent started for result, then
        // starts that screen with it.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        T screen = start(type, started.intent);
        // Setting the calling activity gives the started screen a caller, as it would have when
        // started for result.
        shadowOf(screen).setCallingActivity(caller.getComponentName());
        return screen;
    }

    private static void returnResult(Activity caller, Activity screen) {
        waitFor(screen::isFinishing);
        // Passes back the finished screen's result code and data, keyed by its own intent, so the
        // caller's onActivityResult sees the same request.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void logIn(Activity caller) {
        // Login is always started with request code 1 and signs in with the reader account.
        LoginLogoutActivity login = opened(caller, LoginLogoutActivity.class, 1);
        submitLogin(login, "reader", "secret");
        returnResult(caller, login);
    }

    private static void send(AddCommentActivity add, String text) {
        ((TextView) add.findViewById(R.id.comment_text)).setText(text);
        // Idles after setting the text so any text-change handling runs before the send menu
        // action reads the field.
        idle();
        ((Toolbar) add.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.send_comment, 0);
    }
}
