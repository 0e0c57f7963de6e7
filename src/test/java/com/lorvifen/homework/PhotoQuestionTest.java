/*
 * Follows a photo question from the camera to its answer. ask() writes the picture to the Uri the
 * camera screen asked for, returns the capture result, passes the crop screen, and builds the
 * detail screen from the intent the crop screen starts. Tests then read the answer page the web
 * view loaded, add an answer on the server and run the background service to deliver it, and call
 * the page's script bridge to rate or report. Others open the full picture, post the question to a
 * teacher and open tutoring. Changes a test makes to the server's store are undone in finally
 * blocks.
 */
package com.lorvifen.homework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.AnswerFeedbackActivity;
import com.lorvifen.homework.activity.CameraActivity;
import com.lorvifen.homework.activity.MainActivity;
import com.lorvifen.homework.activity.ProcessPictureActivity;
import com.lorvifen.homework.activity.QuestionDetailActivity;
import com.lorvifen.homework.activity.QuestionImageActivity;
import com.lorvifen.homework.service.LejentService;
import com.lorvifen.homework.basicclass.WhiteBoardExtraData;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import standin.QaState;
import standin.StandInServer;
import standin.Store;

import static com.lorvifen.homework.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ask by photo, read the answer, rate it or report it wrong, open the full-size picture. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoQuestionTest {

    /**
     * Set fresh by setUp; its store holds the searches, answers and posts the tests read and
     * change.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.forgetFileProviderRoots();
    }

    /** The camera hands back the picture, the crop screen sends it, the detail screen opens. */
    private QuestionDetailActivity ask(byte[] picture) throws Exception {
        // SOURCE marks where the camera was opened from.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("SOURCE", "home_activity")).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        // The camera screen must ask for a full-size capture into an output Uri, and that Uri is
        // where the picture is written.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = camera.getContentResolver().openOutputStream(output)) {
            out.write(picture);
        }
        // Returning RESULT_OK makes the camera screen start the crop screen, whose intent is read
        // next.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);

        Intent crop = shadowOf(camera).getNextStartedActivityForResult().intent;
        final ProcessPictureActivity process = Robolectric.buildActivity(ProcessPictureActivity.class, crop).setup().get();
        waitFor(() -> ((android.widget.ImageView) process.findViewById(R.id.ivProcessPicture)).getDrawable() != null);
        process.findViewById(R.id.imbUploadProcessPicture).performClick();
        // a plain picture counts as blurry and its box was not moved: the user goes on anyway
        for (int i = 0; i < 2 && process.findViewById(R.id.llPreDialog).getVisibility() == View.VISIBLE; i++) {
            process.findViewById(R.id.tvPositiveButton).performClick();
        }
        Intent detail = shadowOf(process).getNextStartedActivity();
        assertNotNull("the crop screen opens the question", detail);
        assertEquals(QuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
        return Robolectric.buildActivity(QuestionDetailActivity.class, detail).setup().get();
    }

    /**
     * Null until the detail screen has its web view, so the waits check for null before reading
     * the URL.
     */
    private static ShadowWebView answerView(Activity activity) {
        WebView web = (WebView) activity.findViewById(R.id.wvAnswerQuestionDetail);
        return web == null ? null : shadowOf(web);
    }

    private QuestionDetailActivity askSeededPicture() throws Exception {
        final QuestionDetailActivity detail = ask(Files.readAllBytes(Paths.get("stubs/seed/files/q2.png")));
        waitFor(() -> answerView(detail) != null && answerView(detail).getLastLoadedUrl() != null);
        return detail;
    }

    @Test
    public void photoOfAKnownQuestionShowsTheServersAnswer() throws Exception {
        QuestionDetailActivity detail = askSeededPicture();
        String url = answerView(detail).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///"));
        String page = new String(Files.readAllBytes(Paths.get(url.substring("file:///".length()))), "UTF-8");
        assertTrue(page, page.contains("阿基米德原理"));
    }

    @Test
    public void photoWithoutAnswerWaitsThenShowsTheAnswerOnceItComes() throws Exception {
        // A plain green picture is asked here, and the screen must show that it is still
        // searching.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(20, 120, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        final QuestionDetailActivity detail = ask(png.toByteArray());
        waitFor(() -> TestSupport.screen(detail.getWindow().getDecorView()).contains("正在搜索答案"));

        // the server gets an answer for this picture; the service the upload started brings it to the open screen
        QaState qa = QaState.of(server.store());
        QaState.Answer answer = new QaState.Answer();
        answer.html = "<p>等腰三角形的两个底角相等</p>";
        answer.grade = "初一";
        answer.subject = "数学";
        String sha1;
        // The store is locked while the newest search's sha1 is read and the answer is put under
        // it, so no other code that locks the store sees half the change.
        synchronized (server.store()) {
            // The newest search, the one with the largest id, is the one this test just made.
            sha1 = qa.searches.get(qa.searches.keySet().stream().max(Long::compare).get()).sha1;
            qa.answers.put(sha1, answer);
        }
        // The upload started LejentService; building the service from that same intent runs the
        // work that brings the answer to the open screen.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LejentService.class.getName(), start.getComponent().getClassName());
        ServiceController<LejentService> service = Robolectric.buildService(LejentService.class, start).create()
                .startCommand(0, 1);
        try {
            waitFor(() -> answerView(detail) != null && answerView(detail).getLastLoadedUrl() != null);
            String url = answerView(detail).getLastLoadedUrl();
            String page = new String(Files.readAllBytes(Paths.get(url.substring("file:///".length()))), "UTF-8");
            assertTrue(page, page.contains("等腰三角形"));
        } finally {
            service.destroy();
            synchronized (server.store()) {
                qa.answers.remove(sha1);
            }
        }
    }

    @Test
    public void ratingAndReportingReachTheServer() throws Exception {
        QuestionDetailActivity detail = askSeededPicture();
        final QaState qa = QaState.of(server.store());
        final QaState.Search search = qa.searches.get(qa.searches.keySet().stream().max(Long::compare).get());
        // The page's bridge object registered as searchStat; its methods are called by reflection,
        // as the page's script would call them.
        Object js = answerView(detail).getJavascriptInterface("searchStat");
        Method like = js.getClass().getMethod("like", String.class, String.class);
        like.setAccessible(true);
        like.invoke(js, "cb", "a1");
        // The server's feedback list for this search must gain an entry of kind like.
        waitFor(() -> search.feedback.stream().anyMatch(f -> f.get("kind").getAsString().equals("like")));

        Method dislike = js.getClass().getMethod("dislike");
        dislike.setAccessible(true);
        // dislike starts the report screen for a result; AnswerFeedbackActivity is built from that
        // intent.
        dislike.invoke(js);
        Intent report = shadowOf(detail).getNextStartedActivityForResult().intent;
        AnswerFeedbackActivity feedback = Robolectric.buildActivity(AnswerFeedbackActivity.class, report).setup().get();
        View answerWrong = feedback.findViewById(R.id.answer_wrong);
        // Selecting the wrong-answer item and then submitting must reach the server as kind error
        // with opp_tag 2.
        feedback.onSelectItem(answerWrong);
        feedback.findViewById(R.id.submit).performClick();
        waitFor(() -> search.feedback.stream().anyMatch(f -> f.get("kind").getAsString().equals("error")
                && f.get("opp_tag").getAsString().equals("2")));
    }

    @Test
    public void tappingThePictureOpensItFullSize() throws Exception {
        QuestionDetailActivity detail = askSeededPicture();
        detail.findViewById(R.id.imbItemQuestionDiscusBoardQuestionThumb).performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(QuestionImageActivity.class.getName(), open.getComponent().getClassName());
        final QuestionImageActivity image = Robolectric.buildActivity(QuestionImageActivity.class, open).setup().get();
        waitFor(() -> ((android.widget.ImageView) image.findViewById(R.id.ibQuestionOriginImage)).getDrawable() != null);
    }

    /** The answer list's row at this position, laid out as the list shows it. */
    private static View row(QuestionDetailActivity detail, int position) {
        // The pull-to-refresh wrapper holds the actual ListView. The adapter counts header views,
        // so the position is shifted past them.
        android.widget.ListView list = ((PullToRefreshListView) detail.findViewById(R.id.lvQuestionDetail)).getRefreshableView();
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private static int rowCount(QuestionDetailActivity detail) {
        android.widget.ListView list = ((PullToRefreshListView) detail.findViewById(R.id.lvQuestionDetail)).getRefreshableView();
        // Only the answer rows are counted, without headers and footers: 5 adapter items with 1
        // header and 1 footer give 3.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The extras the tutoring screen (MainActivity) is opened with, after checking it is opened there. */
    private static Object tutoringExtra(Activity from, String field) {
        // Takes the next started activity off the queue, so each opening can be checked only once.
        Intent open = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("广场", open.getStringExtra("TARGET_TAB"));
        WhiteBoardExtraData extra = open.getParcelableExtra("wbExtraData");
        // Reads the named field of the extra by reflection.
        return org.robolectric.util.ReflectionHelpers.getField(extra, field);
    }

    @Test
    public void askingATeacherPostsTheQuestionAndTheScreenBecomesThePost() throws Exception {
        TestSupport.logIn("13800000001", "test1234");
        final QuestionDetailActivity detail = askSeededPicture();
        // The options row appears only once the answer has loaded.
        waitFor(() -> detail.findViewById(R.id.linearLayoutQuestionDetailOptions_1).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.ask_for_help_1).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ask_group).getVisibility());
        // Uses touch events instead of performClick, so the screen's own touch handling decides
        // what the tap does.
        tap(detail, detail.findViewById(R.id.ask_for_teacher));
        assertEquals(View.GONE, detail.findViewById(R.id.ask_group).getVisibility());

        final java.util.Map<Long, Store.Post> posts = server.store().posts;
        // The size before submitting; a larger size afterwards means a post was added.
        final int before = posts.size();
        // The submit control sits in the last answer row.
        row(detail, rowCount(detail) - 1).findViewById(R.id.linearLayoutSubmit).performClick();
        waitFor(() -> posts.size() > before);
        // The newest post, the one with the largest key, is the one just added.
        Store.Post posted = posts.get(posts.keySet().stream().max(Long::compare).get());
        try {
            assertEquals(1001, posted.userId);
            assertEquals(2, posted.postTarget);
            assertEquals(qaSearchId(), posted.imageSearchId);
            // the screen is the post now: its answers, none yet, and tutoring offered under them
            waitFor(() -> detail.findViewById(R.id.linearLayoutQuestionDetailOptions_1).getVisibility() == View.GONE);
            View answers = row(detail, rowCount(detail) - 1);
            assertTrue(TestSupport.screen(answers).contains("还没有同学解答"));
            answers.findViewById(R.id.ll11TutorEnterEmpty).performClick();
            assertEquals(posted.id, (long) tutoringExtra(detail, "postId"));
        } finally {
            // The post is removed whatever the assertions did, so later tests start without it.
            posts.remove(posted.id);
        }
    }

    /** A finger's tap in the middle of the view, through the screen's own touch handling. */
    private static void tap(Activity activity, View view) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the next frame lays the screen out
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The centre of the view on screen: a view at (100, 200) that is 80 by 40 gives (140,
        // 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // A DOWN and then an UP at the same point, both with time 0, make one tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        waitFor(() -> true);
    }

    private long qaSearchId() {
        // The newest search on the server, the one with the largest id.
        return QaState.of(server.store()).searches.keySet().stream().max(Long::compare).get();
    }

    @Test
    public void oneToOneTutoringOpensWithTheQuestion() throws Exception {
        QuestionDetailActivity detail = askSeededPicture();
        // The tutorials button must open tutoring with the newest search's id as questionId.
        detail.findViewById(R.id.tutorials).performClick();
        assertEquals(qaSearchId(), (long) tutoringExtra(detail, "questionId"));
    }
}
