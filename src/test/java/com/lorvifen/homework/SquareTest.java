/*
 * Tests the question square and discussion threads end to end against the local test server. It
 * lists posts by type, opens a thread from the start screen or the square, and posts an off-topic
 * photo through the camera and crop screens. It also sends text, picture and voice replies, adopts
 * an answer, asks a follow-up and reports a post. setUp logs in as seed user 1001, and screens are
 * opened with Robolectric and waited on through waitFor until their adapters fill. Results are
 * checked on screen by rendering rows with the adapter's getView, and in the server's store. Tests
 * that add comments remove them in finally blocks.
 */
package com.lorvifen.homework;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.CameraActivity;
import com.lorvifen.homework.activity.MainActivity;
import com.lorvifen.homework.activity.ProcessPictureActivity;
import com.lorvifen.homework.activity.QuestionDiscusBoardActivity;
import com.lorvifen.homework.activity.QuestionSquareActivity;
import com.lorvifen.homework.basicclass.Post;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import standin.Store;
import unnamed.Comment;
import unnamed.NetworkManager2;
import unnamed.ResponseCallback;

import static com.lorvifen.homework.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The question square by type, an off-topic photo post, a thread's replies, adoption, reports. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SquareTest {

    /**
     * Handle on the server; tests read and change its store directly.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // Must run before any screen shares a file through FileProvider in this test, so that it
        // resolves this test's folders.
        TestSupport.forgetFileProviderRoots();
        login();
    }

    /** Logs in as seed user 1001 (小明), who asked posts 102, 103 and 107. */
    private static void login() {
        TestSupport.logIn("13800000001", "test1234");
    }

    /**
     * Keeps only the adapter's items of the given class, so header items and other kinds are
     * skipped. A null adapter yields an empty list, which lets waitFor conditions call this before
     * the list is ready.
     */
    private static <T> List<T> rows(ListAdapter adapter, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) {
                out.add(type.cast(adapter.getItem(i)));
            }
        }
        return out;
    }

    private static ListView squareList(QuestionSquareActivity square) {
        return (ListView) square.findViewById(R.id.lvQuestionSquare);
    }

    /** The square of this type, once its first page is shown. */
    private static QuestionSquareActivity openSquare(int type) {
        // CURRENT_TYPE chooses the square. The tests use 100 for all posts, 102 for off-topic
        // posts and 103 for solved ones, as their titles and checks show.
        QuestionSquareActivity square = Robolectric.buildActivity(QuestionSquareActivity.class,
                new Intent().putExtra("CURRENT_TYPE", type)).setup().get();
        // The wait ends when rows arrive or the empty notice shows, so a square with no posts does
        // not hang. The list is null-checked because it may not exist yet.
        waitFor(() -> squareList(square) != null && (squareList(square).getCount() > 0
                || square.findViewById(R.id.tvQuestionSquareEmpty).getVisibility() == View.VISIBLE));
        return square;
    }

    private static List<Long> ids(List<Post> posts) {
        List<Long> ids = new ArrayList<>();
        for (Post p : posts) {
            ids.add(p.getPostId());
        }
        return ids;
    }

    private static ListView board(QuestionDiscusBoardActivity activity) {
        // The pull-to-refresh widget wraps the real ListView, and adapters and header counts come
        // from getRefreshableView.
        return ((PullToRefreshListView) activity.findViewById(R.id.lvQuestionDiscusBoard)).getRefreshableView();
    }

    /** The thread's list once it shows the post and its replies. */
    private static List<Comment> comments(QuestionDiscusBoardActivity activity) {
        // Walks the list's adapter, header positions included, and keeps only Comment items. The
        // post itself, rendered at row 0, is therefore not among them, and index 0 is the newest
        // reply.
        return rows(board(activity).getAdapter(), Comment.class);
    }

    private static QuestionDiscusBoardActivity openBoard(Intent intent) {
        QuestionDiscusBoardActivity activity = Robolectric.buildActivity(QuestionDiscusBoardActivity.class, intent)
                .setup().get();
        // Waits only for a first row. Callers that need replies wait again, because the post can
        // show before its comments.
        waitFor(() -> board(activity).getAdapter() != null && board(activity).getAdapter().getCount() > 0);
        return activity;
    }

    /** The list's row for the adapter position, laid out as the list shows it. */
    private static View row(QuestionDiscusBoardActivity activity, int position) {
        ListView list = board(activity);
        // With header views attached, the list's adapter is the header wrapper, whose positions
        // count the headers first. Adding the header count maps a content position to the
        // wrapper's index; for example, one header and position 1 give index 2.
        int headers = list.getHeaderViewsCount();
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(position + headers, null, list);
    }

    /** Types the reply and taps send; waits for the list to show the reply. */
    private static void sendReply(QuestionDiscusBoardActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.etReplyInput)).setText(text);
        // Returns right after the click. Callers wait themselves for the toast, the store or the
        // list.
        activity.findViewById(R.id.btnReplySend).performClick();
    }

    /** From the app's start: the launcher, the "广场" tab, a post of the square, its thread. */
    @Test
    public void theSquareTabOfTheStartOpensAThread() {
        // The intent comes from the manifest's launcher entry, so this checks that MainActivity is
        // the entry point instead of building it by class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(R.id.tabhost);
        // Tab index 1 is the square tab. Clicking its tab widget child takes the same path as a
        // touch and creates the fragment holding lvQuestionSquare.
        tabs.getTabWidget().getChildAt(1).performClick();
        // The fragment's list exists only after the tab switch has run on the looper, hence the
        // null check inside the wait.
        waitFor(() -> main.findViewById(R.id.lvQuestionSquare) != null
                && ((ListView) main.findViewById(R.id.lvQuestionSquare)).getCount() > 0);
        ListView list = (ListView) main.findViewById(R.id.lvQuestionSquare);
        // Post 103 is found by id rather than by a fixed position, because the square is ordered
        // newest first.
        int position = ids(rows(list.getAdapter(), Post.class)).indexOf(103L);
        list.getAdapter().getView(position, null, list).performClick();
        // Robolectric records started activities instead of launching them, so the recorded intent
        // is opened by hand next.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(QuestionDiscusBoardActivity.class.getName(), open.getComponent().getClassName());
        QuestionDiscusBoardActivity thread = openBoard(open);
        waitFor(() -> !comments(thread).isEmpty());
        assertTrue(TestSupport.screen(row(thread, 0)).contains("浮力的题，求物体的密度。"));
        // findComment throws if reply 203 never arrived, so this line asserts its presence; the
        // equality itself always holds.
        assertEquals(203L, findComment(comments(thread), 203L).getId());
    }

    @Test
    public void theSquareListsPostsByTypeAndOpensOne() {
        QuestionSquareActivity all = openSquare(100);
        List<Post> everyone = rows(squareList(all).getAdapter(), Post.class);
        List<Long> allIds = ids(everyone);
        // Only inclusion is checked, so posts added by other tests do not break it. Post 106 must
        // be filtered out of the square.
        assertTrue(allIds.toString(), allIds.containsAll(java.util.Arrays.asList(107L, 105L, 103L, 102L, 101L)));
        assertFalse("spam is not on the square", allIds.contains(106L));
        // Ids must strictly fall down the list, meaning newest first with no duplicates; 107, 105,
        // 103 passes and 105, 107 fails.
        for (int i = 1; i < allIds.size(); i++) {
            assertTrue("newest first " + allIds, allIds.get(i - 1) > allIds.get(i));
        }

        QuestionSquareActivity solved = openSquare(103);
        assertEquals("已解答的题目", ((TextView) solved.findViewById(R.id.action_bar_title)).getText().toString());
        List<Post> solvedPosts = rows(squareList(solved).getAdapter(), Post.class);
        assertTrue(ids(solvedPosts).contains(102L));
        for (Post p : solvedPosts) {
            assertEquals(1, p.getPostStatus().getSolveStatus());
        }

        QuestionSquareActivity offTopic = openSquare(102);
        assertEquals("开小差", ((TextView) offTopic.findViewById(R.id.action_bar_title)).getText().toString());
        for (Post p : rows(squareList(offTopic).getAdapter(), Post.class)) {
            // Off-topic posts have post type 2, the same value checked on the stored photo post in
            // the next test.
            assertEquals(2, p.getPostType());
        }

        // tapping a row of the square opens its thread
        int position = allIds.indexOf(102L);
        squareList(all).getAdapter().getView(position, null, squareList(all)).performClick();
        Intent open = shadowOf(all).getNextStartedActivity();
        assertEquals(QuestionDiscusBoardActivity.class.getName(), open.getComponent().getClassName());
        QuestionDiscusBoardActivity thread = openBoard(open);
        // Waits for the post and at least one reply.
        waitFor(() -> comments(thread).size() >= 2);
        String post = TestSupport.screen(row(thread, 0));
        assertTrue(post, post.contains("这道一次函数的题第二问怎么做？"));
        // The reply may render in row 1 or row 2, so the text of both rows is joined before
        // searching. The message argument prints both on failure.
        assertTrue(TestSupport.screen(row(thread, 1)) + TestSupport.screen(row(thread, 2)),
                (TestSupport.screen(row(thread, 1)) + TestSupport.screen(row(thread, 2))).contains("先求出两条直线的交点"));
    }

    @Test
    public void anOffTopicPhotoIsPostedDirectly() throws Exception {
        QuestionSquareActivity square = openSquare(102);
        // The store's size before posting. The new post is later taken as the last value the posts
        // map iterates once the size has grown.
        int before = server.store().posts.size();
        square.findViewById(R.id.action_bar_right_icon).performClick();
        // the first time a hint explains direct posting; its button opens the camera screen
        Dialog hint = ShadowDialog.getLatestDialog();
        assertNotNull(hint);
        // clickButton searches the dialog's view tree for a Button with this label.
        clickButton(hint.getWindow().getDecorView(), "知道了");

        ShadowActivity.IntentForResult pick = shadowOf(square).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The default of 0 makes a missing FROM_WHERE extra fail this check.
        assertEquals(8, pick.intent.getIntExtra("FROM_WHERE", 0));
        // the camera screen opens the camera; the user chooses a picture from the album instead
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, pick.intent).setup().get();
        // Creating the camera screen starts the capture intent at once. It is only checked here
        // and never answered.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(camera).getNextStartedActivityForResult().intent.getAction());
        java.io.File photo = new java.io.File(camera.getCacheDir(), "off_topic.png");
        // The seed image is copied into the camera's cache folder so the picked URI points at a
        // readable file. The relative path is resolved from the test's working folder.
        Files.copy(Paths.get("stubs/seed/files/q1.png"), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        camera.findViewById(R.id.btnCameraPick).performClick();
        Intent album = shadowOf(camera).getNextStartedActivityForResult().intent;
        // Answering the album request with the file URI makes the camera screen start its crop
        // step, whose intent is taken next and opened as ProcessPictureActivity.
        shadowOf(camera).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(camera).getNextStartedActivityForResult().intent;
        ProcessPictureActivity process = Robolectric.buildActivity(ProcessPictureActivity.class, crop).setup().get();
        // The picture loads asynchronously; the NATIVE graphics mode on the class lets it decode
        // into a real drawable.
        waitFor(() -> ((android.widget.ImageView) process.findViewById(R.id.ivProcessPicture)).getDrawable() != null);
        process.findViewById(R.id.imbUploadProcessPicture).performClick();
        // Up to two in-screen confirmations are accepted while llPreDialog stays visible. The loop
        // stops early once it hides.
        for (int i = 0; i < 2 && process.findViewById(R.id.llPreDialog).getVisibility() == View.VISIBLE; i++) {
            process.findViewById(R.id.tvPositiveButton).performClick();
        }
        assertTrue(process.isFinishing());
        // Results are passed back up the chain by hand: the crop result to the camera, then the
        // camera result to the square, which uploads the post.
        shadowOf(camera).receiveResult(crop, Activity.RESULT_OK, shadowOf(process).getResultIntent());
        assertTrue(camera.isFinishing());
        shadowOf(square).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());

        waitFor(() -> server.store().posts.size() > before);
        Store.Post posted = null;
        for (Store.Post p : server.store().posts.values()) {
            posted = p;
        }
        // The post belongs to the logged-in user, has the off-topic type and carries a photo URL.
        assertEquals(1001, posted.userId);
        assertEquals(2, posted.postType);
        assertFalse(posted.photoUrl.isEmpty());
        final long id = posted.id;
        // The square refreshes after posting. The new id must appear in its list before the toast
        // is checked.
        waitFor(() -> ids(rows(squareList(square).getAdapter(), Post.class)).contains(id));
        assertEquals("发布成功", TestSupport.latestToast());
    }

    /**
     * A depth-first search that clicks every Button whose text matches, not just the first one. It
     * returns early only at a matching Button.
     */
    private static void clickButton(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            view.performClick();
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickButton(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void repliesWithTextAndWithAPictureShowInTheThread_andAnEmptyReplyIsRefused() throws Exception {
        QuestionDiscusBoardActivity thread = openBoard(new Intent().putExtra("POST_ID", 101L));
        int before = comments(thread).size();
        int stored = server.store().comments.size();

        // An empty reply with no picture is refused in the app: the toast shows and the store's
        // comment count stays the same.
        sendReply(thread, "");
        assertEquals("回复内容不能为空", TestSupport.latestToast());
        assertEquals(stored, server.store().comments.size());

        sendReply(thread, "欢迎欢迎，我来报到");
        waitFor(() -> comments(thread).size() == before + 1);
        // New replies show first, at comment index 0 and row 1, just under the post.
        assertEquals("欢迎欢迎，我来报到", comments(thread).get(0).getContent());
        assertTrue(TestSupport.screen(row(thread, 1)).contains("欢迎欢迎，我来报到"));

        java.io.File picture = new java.io.File(thread.getCacheDir(), "reply.png");
        Files.copy(Paths.get("stubs/seed/files/q2.png"), picture.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The picture button starts the album for a result under the code the activity exposes.
        // Answering it attaches the file, and an empty text is then sent because a picture is
        // present.
        thread.findViewById(R.id.ibReplyPicture).performClick();
        ShadowActivity.IntentForResult album = shadowOf(thread).getNextStartedActivityForResult();
        assertEquals(QuestionDiscusBoardActivity.REPLY_PICTURE_REQUEST_CODE, album.requestCode);
        shadowOf(thread).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        sendReply(thread, "");
        waitFor(() -> comments(thread).size() == before + 2);
        Comment withPicture = comments(thread).get(0);
        assertTrue(withPicture.getImageUrl(), withPicture.getImageUrl().contains("/files/"));
        // The file key is the part after "/files/", and 7 is the length of that prefix. The
        // uploaded bytes must equal the local file byte for byte.
        String file = withPicture.getImageUrl().substring(withPicture.getImageUrl().indexOf("/files/") + 7);
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(picture.toPath()), server.store().files.get(file)));
    }

    @Test
    public void theAskerAdoptsAnAnswer() {
        QuestionDiscusBoardActivity thread = openBoard(new Intent().putExtra("POST_ID", 103L));
        waitFor(() -> !comments(thread).isEmpty());
        // The balance of user 1002, which must rise by one coin when answer 203 is adopted.
        int balance = server.store().users.get(1002).accountBalance;
        // Adds one for the post's row at position 0, so comment index k shows at row k + 1.
        int position = 1 + comments(thread).indexOf(findComment(comments(thread), 203L));
        View answer = row(thread, position);
        View accept = answer.findViewById(R.id.btnAnswerAccept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        // Adoption is first checked on refreshed data. The row is then rebuilt to see the solved
        // mark and the hidden accept button.
        waitFor(() -> findComment(comments(thread), 203L).getSolveFlag() == 1);
        assertEquals(View.VISIBLE, row(thread, position).findViewById(R.id.ivAnswerSolved).getVisibility());
        assertEquals(View.GONE, row(thread, position).findViewById(R.id.btnAnswerAccept).getVisibility());
        assertEquals(1, server.store().posts.get(103L).solveStatus);
        assertEquals(balance + 1, server.store().users.get(1002).accountBalance);
    }

    /** The comment the server stored last. */
    private Store.Comment lastStored() {
        // The iteration order of the comments map decides which comment counts as last.
        Store.Comment last = null;
        for (Store.Comment c : server.store().comments.values()) {
            last = c;
        }
        return last;
    }

    @Test
    public void theAskerFollowsUpOnTheirOwnQuestion() {
        // 小明 already replied in his post 102, asked of a teacher: the reply box gives way to 继续追问
        QuestionDiscusBoardActivity thread = openBoard(new Intent().putExtra("POST_ID", 102L));
        View again = thread.findViewById(R.id.btnQuestionDiscusBoardReplyAgain);
        View box = thread.findViewById(R.id.replyViewQuestionDiscusboard);
        // The follow-up button appears once the thread has loaded and found the asker's earlier
        // reply. Until it is tapped, the reply box stays hidden.
        waitFor(() -> again.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, box.getVisibility());
        again.performClick();
        assertEquals(View.VISIBLE, box.getVisibility());

        int stored = server.store().comments.size();
        sendReply(thread, "那第三问也是这样做吗？");
        waitFor(() -> server.store().comments.size() == stored + 1);
        Store.Comment followUp = lastStored();
        try {
            assertEquals(102L, followUp.postId);
            assertEquals(1001, followUp.userId);
            assertEquals("那第三问也是这样做吗？", followUp.content);
            // After sending, the new comment id shows in the list and the box gives way to the
            // follow-up button again.
            waitFor(() -> comments(thread).stream().anyMatch(c -> c.getId() == followUp.id)
                    && again.getVisibility() == View.VISIBLE);
        } finally {
            // Removing the follow-up in finally keeps post 102's comments as seeded, even when an
            // assertion fails.
            server.store().comments.remove(followUp.id);
        }
    }

    @Test
    public void aVoiceReplyIsStoredAsAudio() throws Exception {
        QuestionDiscusBoardActivity thread = openBoard(new Intent().putExtra("POST_ID", 103L));
        int stored = server.store().comments.size();
        // recordVoiceNote opens the audio screen, records, and hands the result back. The send
        // click then uploads the note.
        String note = TestSupport.recordVoiceNote(thread, R.id.btnReplyAudio);
        thread.findViewById(R.id.btnReplySend).performClick();
        waitFor(() -> server.store().comments.size() == stored + 1);
        Store.Comment voice = lastStored();
        try {
            assertEquals(103L, voice.postId);
            assertTrue(voice.audioUrl, voice.audioUrl.startsWith("/files/"));
            assertEquals("", voice.imageUrl);
            // The stored audio file must equal the bytes that recordVoiceNote wrote.
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(Paths.get(note)),
                    server.store().files.get(voice.audioUrl.substring("/files/".length()))));
        } finally {
            server.store().comments.remove(voice.id);
        }
    }

    /**
     * Throws AssertionError instead of returning null, so callers can use the result directly and
     * a missing id fails with its number.
     */
    private static Comment findComment(List<Comment> comments, long id) {
        for (Comment c : comments) {
            if (c.getId() == id) {
                return c;
            }
        }
        throw new AssertionError("no comment " + id);
    }

    @Test
    public void reportsAPost() throws Exception {
        // a post of another user (a correction post, reported as a question), opened as a message row
        // opens it (the POST extra)
        final String[] reply = new String[1];
        // Fetches post 105 through the app's own network client to build the Post object that the
        // thread receives in its POST extra.
        NetworkManager2.getInstance().getPost(105L, new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                reply[0] = response;
            }
        });
        waitFor(() -> reply[0] != null);
        // The reply is a JSON array, and the post is read from its element at index 1.
        Post post = new Post(new JSONArray(reply[0]).getJSONObject(1));
        QuestionDiscusBoardActivity thread = openBoard(new Intent().putExtra("POST", post));
        TextView report = (TextView) thread.findViewById(R.id.action_bar_right_text);
        assertEquals("举报", report.getText().toString());
        int reports = reportCount();

        report.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("举  报  题  目", ((TextView) dialog.findViewById(R.id.reportTitle)).getText().toString());
        dialog.findViewById(R.id.ibCheck).performClick();
        // Confirming with no reason checked is refused with a toast, and nothing is sent.
        assertEquals("您还没有选择任何举报理由", TestSupport.latestToast());
        // Tapping the fourth row's layout toggles its checkbox.
        dialog.findViewById(R.id.llItemFour).performClick();
        assertTrue(((CheckBox) dialog.findViewById(R.id.cbSelectedFour)).isChecked());
        dialog.findViewById(R.id.ibCheck).performClick();
        // Both the stored report and the success toast are waited for, because the toast follows
        // the server's answer.
        waitFor(() -> reportCount() == reports + 1);
        waitFor(() -> "举报成功，谢谢你的反馈".equals(TestSupport.latestToast()));
        String last = lastReport();
        // Checked as text: the chosen reason, the post id, and a comment id of 0 because the
        // report concerns the post itself.
        assertTrue(last, last.contains("\"report_type\":\"题目与学习无关\""));
        assertTrue(last, last.contains("\"post_id\":105,"));
        assertTrue(last, last.contains("\"post_comment_id\":0,"));
    }

    private int reportCount() {
        // QaState.of gives the question-and-answer state kept with this store. Its reports list
        // grows by one for each accepted report.
        return standin.QaState.of(server.store()).reports.size();
    }

    /** The last report the server keeps, as JSON text (the server's classes may come from another loader). */
    private String lastReport() {
        List<?> reports = standin.QaState.of(server.store()).reports;
        // Called only after a report has been counted, so the list is not empty here.
        // String.valueOf relies on the report's own toString.
        return String.valueOf(reports.get(reports.size() - 1));
    }
}
