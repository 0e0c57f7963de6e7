/*
 * Drives the notebook and history screens through their activities. A picture is written to a
 * file, sent through the crop screen and opened on the answer screen. The history list, the
 * collected flag and the server's note records are then checked. Other tests mark question and
 * answer regions on a photo, post a help request with a voice note and add to it, and send a
 * correction request that starts from the home screen. Server data is read from server.store() and
 * QaState. Local data starts fresh through the database reset in setUp.
 */
package com.lorvifen.homework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.AddPostInformationActivity;
import com.lorvifen.homework.activity.CameraActivity;
import com.lorvifen.homework.activity.MainActivity;
import com.lorvifen.homework.activity.ProcessPictrueMultiPartActivity;
import com.lorvifen.homework.activity.ProcessPictureActivity;
import com.lorvifen.homework.activity.QuestionDetailActivity;
import com.lorvifen.homework.activity.QuestionHistoryActivity;
import com.lorvifen.homework.activity.SubmitQuestionActivity;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.Post;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.QaState;
import standin.StandInServer;
import standin.Store;
import com.lorvifen.homework.basicclass.Question;
import unnamed.DatabaseFactory;
import unnamed.PostInfoHelper;

import static com.lorvifen.homework.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mistake notebook, the question history, marking regions, asking for help, corrections. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotebookTest {

    /**
     * Set fresh by setUp; its store holds the posts, comments and notes the tests check.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // the database object outlives a test (a static of the app): this makes the next open() take
        // this test's fresh data folder
        DatabaseFactory.create(RuntimeEnvironment.getApplication(), "notebook_test_reset", -2);
    }

    /**
     * A 64 by 48 picture filled with one colour and encoded as PNG at quality 100; different
     * colours give different bytes.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The picture the camera hands on (PATH) goes through the crop screen, which is sent on; its next screen's intent. */
    private static Intent photograph(byte[] picture, int fromWhere) throws Exception {
        // System.nanoTime in the name keeps two calls within one test from writing the same file;
        // the name ends in _sc.jpg whatever the bytes are.
        File photo = new File(LorvifenApplication.getInstance().getFilesDir(), "photo_" + System.nanoTime() + "_sc.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(picture);
        }
        // The crop screen reads the picture from PATH; FROM_WHERE is carried along and decides
        // which screen comes next.
        return crop(new Intent().putExtra("PATH", photo.getAbsolutePath()).putExtra("FROM_WHERE", fromWhere));
    }

    /** The crop screen opened with this intent sends the picture on; its next screen's intent. */
    private static Intent crop(Intent crop) {
        final ProcessPictureActivity process = Robolectric.buildActivity(ProcessPictureActivity.class, crop).setup().get();
        // The upload tap is made only after the picture has loaded into the crop view.
        waitFor(() -> ((android.widget.ImageView) process.findViewById(R.id.ivProcessPicture)).getDrawable() != null);
        process.findViewById(R.id.imbUploadProcessPicture).performClick();
        // Up to two confirm prompts may follow the upload tap. Each is accepted while the prompt
        // exists and is visible, and the null check lets the loop end when the layout has no such
        // prompt.
        for (int i = 0; i < 2 && process.findViewById(R.id.llPreDialog) != null
                && process.findViewById(R.id.llPreDialog).getVisibility() == View.VISIBLE; i++) {
            process.findViewById(R.id.tvPositiveButton).performClick();
        }
        // Null if the crop screen started nothing, which the assertion turns into a failure.
        Intent next = shadowOf(process).getNextStartedActivity();
        assertNotNull("the crop screen goes on", next);
        return next;
    }

    private QuestionDetailActivity askSeededPicture() throws Exception {
        // The seeded picture sent with FROM_WHERE 0 must lead to the answer screen.
        Intent detail = photograph(Files.readAllBytes(Paths.get("stubs/seed/files/q2.png")), 0);
        assertEquals(QuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
        final QuestionDetailActivity activity = Robolectric.buildActivity(QuestionDetailActivity.class, detail).setup().get();
        // Waits until the answer web view exists and has loaded a URL, so callers get a screen
        // with its answer shown.
        waitFor(() -> {
            android.webkit.WebView web = (android.webkit.WebView) activity.findViewById(R.id.wvAnswerQuestionDetail);
            return web != null && shadowOf(web).getLastLoadedUrl() != null;
        });
        return activity;
    }

    private static QuestionHistoryActivity openHistory() {
        QuestionHistoryActivity history = Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get();
        // Runs pending main-looper work so the list is filled before its rows are counted.
        ShadowLooper.idleMainLooper();
        return history;
    }

    /**
     * Idles the main looper first, so the text includes any updates still queued.
     */
    private static String screen(Activity activity) {
        ShadowLooper.idleMainLooper();
        return TestSupport.screen(activity.getWindow().getDecorView());
    }

    private static int rows(QuestionHistoryActivity history) {
        // Counts adapter items, so rows that are not laid out on screen count too.
        return ((ListView) history.findViewById(R.id.question_history_listview)).getAdapter().getCount();
    }

    private static void logIn() {
        TestSupport.logIn("13800000001", "test1234");
    }

    @Test
    public void collectedQuestionIsInTheNotebookUntilRemoved() throws Exception {
        logIn(); // the notebook belongs to a logged-in user
        QuestionDetailActivity answered = askSeededPicture();
        final QaState qa = QaState.of(server.store());
        QuestionHistoryActivity history = openHistory();
        // Since the reset in setUp only the seeded picture has been asked, so the history holds
        // one row, not yet marked as collected.
        assertEquals(1, rows(history));
        assertFalse(screen(history), screen(history).contains("已收藏"));
        // The first row's item gives the search id that the server's note must carry.
        final Question question = (Question) ((ListView) history.findViewById(R.id.question_history_listview))
                .getAdapter().getItem(0);

        // the answer screen's collect icon puts the answered question into the notebook
        answered.findViewById(R.id.ivAdd).performClick();
        // A note for that search with status 0 shows that collecting reached the server; after
        // removal the same notes must reach status 1.
        waitFor(() -> qa.notes.values().stream().anyMatch(n -> n.imageSearchId == question.getSearchResultQuestionId()
                && n.status == 0));
        waitFor(() -> "已加入错题本".equals(TestSupport.latestToast()));
        // The history is opened again, since the first instance was built before the collect.
        history = openHistory();
        waitFor(() -> true);
        assertTrue(screen(history), screen(history).contains("已收藏"));

        // the row opens the question; its collect button now takes it out of the notebook
        ((ListView) history.findViewById(R.id.question_history_listview)).getChildAt(0).performClick();
        // The row tap starts the detail screen, which is built from that intent so it shows the
        // same question.
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(QuestionDetailActivity.class.getName(), open.getComponent().getClassName());
        final QuestionDetailActivity detail = Robolectric.buildActivity(QuestionDetailActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        detail.findViewById(R.id.ivAdd).performClick();
        // Every note for this search must reach status 1; allMatch is also true when no note is
        // left.
        waitFor(() -> qa.notes.values().stream().filter(n -> n.imageSearchId == question.getSearchResultQuestionId())
                .allMatch(n -> n.status == 1));
        waitFor(() -> "已移出错题本".equals(TestSupport.latestToast()));
        // Opens a fresh history on each poll until the collected flag is gone.
        waitFor(() -> !screen(openHistory()).contains("已收藏"));
    }

    @Test
    public void historyListsPastQuestionsAndDeletesOne() throws Exception {
        // Two different pictures give two history rows. The second picture is only sent through
        // the crop screen; its answer screen is never opened.
        askSeededPicture();
        photograph(png(Color.rgb(20, 120, 40)), 0);
        final QuestionHistoryActivity history = openHistory();
        assertEquals(screen(history), 2, rows(history));

        // The delete icon starts selection; clicking the first row selects it, and the screen then
        // shows one question selected.
        history.findViewById(R.id.ivDel).performClick();
        ListView list = (ListView) history.findViewById(R.id.question_history_listview);
        ShadowLooper.idleMainLooper();
        list.getChildAt(0).performClick();
        assertTrue(screen(history), screen(history).contains("已选1题"));
        history.findViewById(R.id.btDelete).performClick();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The dialog's positive button is found by its text anywhere in the window's views.
        clickButton(confirm.getWindow().getDecorView(), "确定");
        // The open list must drop to one row, and a freshly opened history must show one row too.
        waitFor(() -> rows(history) == 1);
        assertEquals(1, openHistoryRows());
    }

    private static int openHistoryRows() {
        return rows(openHistory());
    }

    /**
     * Searches the view tree depth first for a Button with exactly this text. It clicks each match
     * in turn and stops at the first click that returns true. Returns false if no match was
     * clicked with success.
     */
    private static boolean clickButton(View view, String text) {
        if (view instanceof android.widget.Button && text.equals(((android.widget.Button) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickButton(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void questionAndAnswerRegionsAreMarkedOnAPhoto() throws Exception {
        File photo = new File(LorvifenApplication.getInstance().getFilesDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(png(Color.rgb(200, 200, 240)));
        }
        // ID and CAN each describe three regions; the result checks below expect the first two
        // regions filled and the third left empty.
        Intent intent = new Intent().putExtra("PATH", photo.getAbsolutePath())
                .putExtra("ID", new int[]{0, -1, -1}).putExtra("CAN", new boolean[]{true, true, false});
        final ProcessPictrueMultiPartActivity mark = Robolectric.buildActivity(ProcessPictrueMultiPartActivity.class, intent)
                .setup().get();
        waitFor(() -> ((android.widget.ImageView) mark.findViewById(R.id.ivProcessPicture)).getDrawable() != null);
        CheckBox answer = (CheckBox) mark.findViewById(R.id.btnProcessPicAddAnswer);
        // Checking the answer box adds an answer region next to the question region.
        answer.performClick();
        assertTrue(answer.isChecked());
        mark.findViewById(R.id.imbUploadProcessPicture).performClick();

        // The marking screen returns a result instead of starting another screen. Paths and widths
        // are parallel arrays, one entry per region.
        assertEquals(Activity.RESULT_OK, shadowOf(mark).getResultCode());
        Intent result = shadowOf(mark).getResultIntent();
        String[] paths = result.getStringArrayExtra("COMPRESSED_PATH");
        int[] widths = result.getIntArrayExtra("WIDTHS");
        assertTrue(new File(paths[0]).length() > 0);
        assertTrue(new File(paths[1]).length() > 0);
        // The third region comes back with an empty path and a width of -1.
        assertEquals("", paths[2]);
        assertTrue(widths[0] > 0 && widths[1] > 0 && widths[2] == -1);
    }

    @Test
    public void helpPostWithVoiceNoteThenMoreInformation() throws Exception {
        logIn();
        File picture = new File(LorvifenApplication.getInstance().getFilesDir(), "help.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(png(Color.rgb(90, 30, 160)));
        }
        // The help screen reads the picture from IMAGE_PATH.
        final SubmitQuestionActivity submit = Robolectric.buildActivity(SubmitQuestionActivity.class,
                new Intent().putExtra("IMAGE_PATH", picture.getAbsolutePath())).setup().get();
        // With this option chosen, the post is expected below with postTarget 2.
        submit.findViewById(R.id.rbSubmitQuestionTeacher).performClick();
        ((EditText) submit.findViewById(R.id.etPostInfo)).setText("第二问不会");
        // The screen must then show the recorded note with a length of 3.
        TestSupport.recordVoiceNote(submit, R.id.btPostInfoAudio);
        assertTrue(screen(submit), screen(submit).contains("语音 3\""));
        submit.findViewById(R.id.btPostInfoSave).performClick();
        // Waiting for the screen to finish keeps the store reads below after the post has been
        // saved.
        waitFor(submit::isFinishing);

        final Store store = server.store();
        // Finds the post by its text; get() fails the test if there is none.
        Store.Post post = store.posts.values().stream().filter(p -> "第二问不会".equals(p.questionInformation))
                .findFirst().get();
        assertEquals(2, post.postTarget);
        assertEquals(1001, post.userId);
        // The voice note is stored as a comment on the post with a non-empty audio URL.
        assertTrue(store.comments.values().stream().anyMatch(c -> c.postId == post.id && !c.audioUrl.isEmpty()));
        // Posting also puts the picture into the question history.
        assertEquals(1, openHistoryRows());

        // The Post returned by the help screen is what opens the add-information screen.
        Post posted = shadowOf(submit).getResultIntent().getParcelableExtra("POST");
        final AddPostInformationActivity more = Robolectric.buildActivity(AddPostInformationActivity.class,
                new Intent().putExtra("POST", posted)).setup().get();
        assertTrue(screen(more), screen(more).contains("第二问不会"));
        ((EditText) more.findViewById(R.id.etPostInfo)).setText("是关于浮力的");
        more.findViewById(R.id.btPostInfoSave).performClick();
        waitFor(more::isFinishing);
        // Read through the same Store.Post object fetched earlier, so the server must change that
        // post in place. The new text is joined to the old with PostInfoHelper.SEPARATOR.
        assertEquals("第二问不会" + PostInfoHelper.SEPARATOR + "是关于浮力的", post.questionInformation);
        Post changed = shadowOf(more).getResultIntent().getParcelableExtra("POST");
        assertEquals(post.questionInformation, changed.getQuestionInformation());
    }

    @Test
    public void correctionRequestReachesTheServer() throws Exception {
        logIn();
        TestSupport.forgetFileProviderRoots();
        // from the app's start: the Home tab's correction button opens the camera for a correction
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_gotoCorrection).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());
        // The home screen's correction button opens the camera with FROM_WHERE 15.
        assertEquals(15, open.getIntExtra("FROM_WHERE", 0));
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        // The camera screen asks for a capture into an output Uri. The test writes the picture
        // there and returns RESULT_OK as a camera app would.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        try (OutputStream out = camera.getContentResolver().openOutputStream(
                (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(png(Color.rgb(240, 240, 240)));
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        // After the capture the camera screen starts the crop screen; crop() passes that and
        // returns the screen it opens.
        Intent next = crop(shadowOf(camera).getNextStartedActivityForResult().intent);
        assertEquals(SubmitQuestionActivity.class.getName(), next.getComponent().getClassName());
        // The submit screen is opened for a correction, and its option to ask a teacher must not
        // be shown.
        assertTrue(next.getBooleanExtra("IS_GOTO_CORRECTION", false));
        final SubmitQuestionActivity submit = Robolectric.buildActivity(SubmitQuestionActivity.class, next).setup().get();
        assertFalse(screen(submit).contains("问老师"));
        ((EditText) submit.findViewById(R.id.etPostInfo)).setText("请批改第3题");
        submit.findViewById(R.id.btPostInfoSave).performClick();
        waitFor(submit::isFinishing);
        Store.Post post = server.store().posts.values().stream().filter(p -> "请批改第3题".equals(p.questionInformation))
                .findFirst().get();
        // A correction is posted with postTarget 3 and with the picture uploaded.
        assertEquals(3, post.postTarget);
        assertFalse(post.photoUrl.isEmpty());
    }
}
