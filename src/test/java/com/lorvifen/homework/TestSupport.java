/*
 * Helpers shared by the app tests. They reach the local test server, pump Robolectric's paused
 * main looper until a condition holds, and log in through the app's own API. They also read
 * toasts, dump the view tree as text, and record a voice note. waitFor is the central piece: work
 * whose results arrive on the main looper completes only when the looper is run, so tests call it
 * after each action that starts background work.
 */
package com.lorvifen.homework;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.AudioEditActivity;
import com.lorvifen.homework.audio.AudioManager;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in server on the app's setting, waiting on the main looper, the screen. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The stand-in server, started once, on the port of the app's server setting. */
    public static StandInServer server() {
        try {
            // The port is parsed from the app's SERVER_HOST URI, so the app's requests reach this
            // server without changing the app's setting.
            return TestServer.on(java.net.URI.create(com.lorvifen.homework.utils.LejentUtils.SERVER_HOST).getPort());
        } catch (java.io.IOException e) {
            // Wrapped as unchecked so callers in setUp need no throws clause.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * FileProvider keeps the folders it resolved in a static cache, and each test has a data folder of
     * its own: a test that shares a file through it starts with the cache empty.
     */
    public static void forgetFileProviderRoots() {
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    /** Runs the main looper until the condition holds; fails after about ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // counted in real sleeps: the sandbox's clock stands still while the looper is idle
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            // 500 tries of about 20 ms each, plus looper time, give the roughly ten-second limit.
            if (tries == 500) {
                throw new AssertionError("timed out waiting");
            }
            // Running the looper before each sleep delivers what background threads posted
            // meanwhile, and the real sleep gives those threads time to finish.
            runMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last run after the condition holds flushes tasks queued by whatever made it true.
        runMainLooper();
    }

    /**
     * Runs what the main looper has due, a bounded number of tasks: a web view under Robolectric "loads"
     * every javascript: URL as a page, so a page that calls back on load can post tasks without end.
     */
    private static void runMainLooper() {
        // Shadow.extract reaches the paused looper's shadow, which can run tasks one at a time.
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        // Stops after 2000 tasks or when nothing is due, whichever comes first. Tasks scheduled
        // later on the frozen clock are not due and stay queued.
        for (int i = 0; i < 2000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    /** Logs in the way the password screen does: the server's reply is saved as the app's login. */
    public static void logIn(String phone, String password) {
        final String[] reply = new String[1];
        // The password is encrypted as the login screen does before sending. The reply holds
        // either the response or an error text, and waitFor ends on either.
        unnamed.LoginApi.getInstance().loginByPassword(phone, com.lorvifen.homework.utils.LejentUtils.encryptPassword(password),
                response -> reply[0] = response, error -> reply[0] = "error " + error);
        waitFor(() -> reply[0] != null);
        com.lorvifen.homework.application.LorvifenApplication app = com.lorvifen.homework.application.LorvifenApplication.getInstance();
        // The reply is saved before onLoginSuccess runs, leaving the app in the state the login
        // screen would leave it in.
        app.saveLoginUser(reply[0], com.lorvifen.homework.utils.LejentUtils.encryptPassword(password), "aishangxue");
        app.onLoginSuccess();
    }

    /** The text of the app's last toast (its own view_toast layout, whose text ShadowToast does not see). */
    public static String latestToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Null when no toast has been shown. Otherwise the text is read from the toast's own
        // layout.
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(com.lorvifen.chaochao.R.id.title_tv)).getText().toString();
    }

    /** The visible view tree as text: one line a view, with its id and text. */
    public static String screen(View view) {
        StringBuilder out = new StringBuilder();
        screen(view, "", out);
        return out.toString();
    }

    private static void screen(View view, String indent, StringBuilder out) {
        // Views that are invisible or gone are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // An id resolves to its entry name. An id created at run time throws here and is
                // left out.
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made at run time has no name
            }
        }
        // Empty texts are not printed, so only labels with content appear in quotes.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each nesting level adds two spaces of indent.
                screen(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    /**
     * Records a three-second voice note on the audio screen that this button opens and hands it back to
     * the screen; the note's file.
     */
    public static String recordVoiceNote(Activity from, int button) throws Exception {
        from.findViewById(button).performClick();
        Intent open = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(AudioEditActivity.class.getName(), open.getComponent().getClassName());
        final AudioEditActivity audio = Robolectric.buildActivity(AudioEditActivity.class, open).setup().get();
        // Runs the audio screen's startup tasks before the record button is pressed.
        ShadowLooper.idleMainLooper();
        audio.findViewById(R.id.imbAudio).performClick();
        ShadowLooper.idleMainLooper();
        // Advances the frozen clock by 3.2 seconds so the recording timer passes three, which the
        // next check expects to see on screen.
        ShadowLooper.idleMainLooper(3200, TimeUnit.MILLISECONDS);
        assertTrue(screen(audio.getWindow().getDecorView()), screen(audio.getWindow().getDecorView()).contains("3\""));
        audio.findViewById(R.id.recordComplete).performClick();
        ShadowLooper.idleMainLooper();
        audio.findViewById(R.id.audioComplete).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(audio).getResultCode());
        Intent data = shadowOf(audio).getResultIntent();
        AudioManager note = data.getParcelableExtra("AUDIO");
        // The returned note must report a virtual duration of 3 after the 3.2 seconds recorded.
        assertEquals(3, note.getVirtualDuration());
        // the microphone of the test device records nothing: the file gets some sound bytes
        try (FileOutputStream out = new FileOutputStream(note.getPath())) {
            // These bytes replace the empty recording so the upload has content; the voice reply
            // test compares the server's file with them.
            out.write("#!AMR\n0123456789".getBytes("UTF-8"));
        }
        // The calling screen gets the same intent and data the audio screen returned, just as a
        // finished activity's result is delivered.
        shadowOf(from).receiveResult(open, Activity.RESULT_OK, data);
        return note.getPath();
    }
}
