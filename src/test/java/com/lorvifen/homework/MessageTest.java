/*
 * Runs the message flow end to end: one user replies to another user's post, the message service
 * pulls the recipient's messages into the local database, and the message screen is checked as it
 * lists, opens, marks read and deletes them. The server's side is read directly through QaState,
 * and the app's side through database(). Each step needs the one before it. The reply must exist
 * before polling. Polling must have filled the database before the activity is built, or the
 * counts in the tab titles would not match the server's.
 */
package com.lorvifen.homework;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.MessageActivity;
import com.lorvifen.homework.activity.QuestionDiscusBoardActivity;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.service.PullMessageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import standin.QaState;
import standin.StandInServer;
import unnamed.DatabaseFactory;
import unnamed.NetworkManager2;
import unnamed.ReadedMessageManager;
import unnamed.ResponseCallback;
import unnamed.TabFragment;

import static com.lorvifen.homework.TestSupport.screen;
import static com.lorvifen.homework.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My messages (answers to me, follow-ups, system): read, mark all read, delete all, open one. */
@RunWith(AppTestRunner.class)
public class MessageTest {

    /**
     * Set fresh by setUp for every test; its store is what QaState.of reads to check server-side
     * message state.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // the database object outlives a test (a static of the app): the next open() takes this test's data folder
        DatabaseFactory.create(RuntimeEnvironment.getApplication(), "message_test_reset", -2);
    }

    private static void logIn(String phone, String password) {
        TestSupport.logIn(phone, password);
    }

    /** What a reply sent from the discussion board sends (ReplyView.send, text only). */
    private static void reply(long postId, String content) {
        // Fields for the upload call: the post being replied to, reply_user_id "0", and the text
        // of the reply.
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("post_id", String.valueOf(postId));
        fields.put("reply_user_id", "0");
        fields.put("content", content);
        // A one-slot array lets the anonymous callback hand back its outcome. An error is stored
        // as a string starting with "error ", so waitFor ends either way and the assertion below
        // shows what came back.
        final String[] result = new String[1];
        // The current time in milliseconds gives each call a first argument that differs from the
        // last one.
        NetworkManager2.getInstance().uploadImage(String.valueOf(System.currentTimeMillis()), null, fields,
                new ResponseCallback<String>() {
                    @Override
                    public void handleResponse(String response) {
                        result[0] = response;
                    }

                    @Override
                    public void handleError(VolleyError error) {
                        result[0] = "error " + error;
                    }
                });
        waitFor(() -> result[0] != null);
        // Passes only when the response contains the success text; an error string fails here and
        // is shown as the message.
        assertTrue(result[0], result[0].contains("回复成功"));
    }

    /**
     * Counts the messages on the server with type 1 that are addressed to user 1001 and not read;
     * it is compared with the app database's getUnreadCount(1).
     */
    private long unreadAnswersToMe(QaState qa) {
        return qa.messages.values().stream().filter(m -> m.toUserId == 1001 && m.type == 1 && !m.read).count();
    }

    /**
     * The app's database named video_storage for user 1001, fetched anew on each call so every
     * check reads the current state.
     */
    private static DatabaseFactory database() {
        return DatabaseFactory.getDatabase(RuntimeEnvironment.getApplication(), "video_storage", 1001);
    }

    /**
     * Returns the list of the first attached fragment of exactly this class that has a view.
     * Subclasses never match because the classes are compared with ==. It throws if no such tab is
     * shown.
     */
    private static ListView tab(MessageActivity activity, Class<? extends TabFragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.lvMessageTab);
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** Title bar's right item, then the menu row, then the confirm dialog's 确定. */
    private static void menuAction(MessageActivity activity, int row) {
        // Each step reads the latest popup or dialog. So the menu must be open before a row is
        // clicked, and the row click must show the confirm dialog. As this test uses it, row 0
        // marks all read and row 1 deletes all.
        activity.findViewById(R.id.action_bar_right_icon).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.getChildAt(row).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.btnDialogBuilderPositive).performClick();
    }

    @Test
    public void replyToMyPostIsAMessageThatCanBeReadOpenedAndDeleted() throws Exception {
        // Taken once before the reply, so the same view of the store is read both before and
        // after.
        QaState qa = QaState.of(server.store());
        // another user (李老师) replies to my post 107
        logIn("13800000002", "test5678");
        reply(107, "分母为零时方程无解，记得检验增根。");
        // Counts the new reply plus any unread messages the seed data already holds, which is why
        // later checks use this number rather than 1.
        long unread = unreadAnswersToMe(qa);

        // me (小明): the message service fetches my messages
        logIn("13800000001", "test1234");
        // A deadline a minute ahead keeps the service polling; startCommand(0, 1) runs one start
        // with start id 1.
        Intent poll = new Intent(RuntimeEnvironment.getApplication(), PullMessageService.class)
                .putExtra("DEADLINE", System.currentTimeMillis() + 60000);
        PullMessageService service = Robolectric.buildService(PullMessageService.class, poll).create().startCommand(0, 1).get();
        // Polling is done once the local unread count equals the server's count taken above.
        waitFor(() -> database().getUnreadCount(1) == unread);
        service.onStartCommand(new Intent(), 0, 2); // no deadline: the service stops
        waitFor(() -> true);

        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
        MessageActivity activity = controller.get();
        // The reply tab fills its rows asynchronously, so the test waits for at least one row
        // before reading the tab titles.
        waitFor(() -> tab(activity, TabFragment.ReplyTab.class).getCount() > 0);
        String tabs = screen(activity.findViewById(R.id.messageTab));
        assertTrue(tabs, tabs.contains("回答我的(" + unread + ")"));
        ListView answers = tab(activity, TabFragment.ReplyTab.class);
        // the rows as the list draws them; the reply is among them, with who wrote it
        int row = -1;
        View rowView = null;
        for (int i = 0; i < answers.getCount(); i++) {
            // getView with a null convertView builds each row anew, so rows that are not laid out
            // on screen are checked too.
            View v = answers.getAdapter().getView(i, null, answers);
            if (screen(v).contains("分母为零时方程无解，记得检验增根。")) {
                row = i;
                rowView = v;
            }
        }
        assertTrue(screen(answers), row >= 0);
        assertTrue(screen(rowView), screen(rowView).contains("李老师"));

        // opening the message opens its thread, and the message is read
        answers.performItemClick(rowView, row, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent thread = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuestionDiscusBoardActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals(107, ((Post) thread.getParcelableExtra("POST")).getPostId());
        // Opening the message marks it read in the local database, one fewer than before.
        assertEquals(unread - 1, database().getUnreadCount(1));
        // Pausing and resuming makes the screen show its tab titles again before they are read.
        controller.pause().resume();
        tabs = screen(activity.findViewById(R.id.messageTab));
        // The titles come out quoted in the screen text. With one unread message before opening,
        // the count leaves the title entirely; otherwise it drops by one, so 3 unread becomes (2).
        assertTrue(tabs, tabs.contains(unread == 1 ? "\"回答我的\"" : "\"回答我的(" + (unread - 1) + ")\""));

        // mark all read: no count left here, and the server learns it
        menuAction(activity, 0);
        // Both the database and the tab titles must show no count; a "(" anywhere in the titles
        // means some count remains.
        waitFor(() -> database().getUnreadCount() == 0 && !screen(activity.findViewById(R.id.messageTab)).contains("("));
        // Uploading the read marks makes the server catch up; the wait that follows checks the
        // server-side count.
        ReadedMessageManager.getInstance().uploadReaded();
        waitFor(() -> unreadAnswersToMe(qa) == 0);

        // delete all: every tab is empty
        menuAction(activity, 1);
        // Waits on both the database and the list, since the list may still show rows after the
        // database is emptied.
        waitFor(() -> database().getMessageCount(1) == 0 && tab(activity, TabFragment.ReplyTab.class).getCount() == 0);
        // The empty-state text sits beside the list in the same parent view and must be visible.
        assertEquals(View.VISIBLE, ((View) tab(activity, TabFragment.ReplyTab.class).getParent()).findViewById(R.id.tvMessageTabEmpty).getVisibility());
        // The counts for types 2 and 3 are empty as well, not just the count for type 1.
        assertEquals(0, database().getMessageCount(2) + database().getMessageCount(3));
    }
}
