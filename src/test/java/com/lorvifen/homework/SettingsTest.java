/*
 * Tests logging out in the settings, the update check, the update download and feedback sent from
 * the help page, all against the test server. setUp gets the server and resets the app to no user
 * and the initial login status, so each test decides whether to log in. Tests click through real
 * activities, follow started intents with next, and check results in the server's store, read
 * under its lock. The download test changes the default time zone and restores it in a finally
 * block, because every later test shares that zone.
 */
package com.lorvifen.homework;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.HelpActivity;
import com.lorvifen.homework.activity.PasswordSettingActivity;
import com.lorvifen.homework.activity.RegisterActivity;
import com.lorvifen.homework.activity.ScreenCaptureFeedback;
import com.lorvifen.homework.activity.SettingsActivity;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.service.DownLoadService;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.LejentUtils.LoginStatus;
import com.lorvifen.homework.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

import standin.StandInServer;
import unnamed.AppInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log out in the settings, the update check and the update download, feedback from the help page. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    /**
     * The Robolectric application, used for file directories and to record the services the app
     * starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // Clearing the user and resetting the login status means no test inherits a login from an
        // earlier one.
        LorvifenApplication.getInstance().clearUserInfo();
        LorvifenApplication.getInstance().setLoginStatus(LoginStatus.INIT_S);
    }

    /**
     * Waits for a started intent, checks which class it targets, and builds that activity from it
     * with setup.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Counts the sessions in the store whose value equals userId.
     */
    private int sessionsOf(int userId) {
        synchronized (server.store()) {
            return java.util.Collections.frequency(server.store().sessions.values(), userId);
        }
    }

    @Test
    public void logOutInTheSettingsForgetsTheUser() {
        // log in through the account screens
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The phone number goes in first, and the password follows on the next screen, as in a
        // real login.
        type(register, R.id.etRegister, "13800000001");
        register.findViewById(R.id.rlRegisterNextProcess).performClick();
        PasswordSettingActivity login = next(register, PasswordSettingActivity.class);
        type(login, R.id.etPasswordSet, "test1234");
        login.findViewById(R.id.rlPasswordSetting).performClick();
        // The password screen finishes once login has succeeded.
        TestSupport.waitFor(login::isFinishing);
        assertEquals(LoginStatus.ACCOUNT_LOGIN_SUCCESS_S, LorvifenApplication.getInstance().getLoginStatus());
        // Counted now so the logout can be checked as exactly one session fewer.
        int sessions = sessionsOf(1001);
        assertTrue(sessions > 0);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View logout = settings.findViewById(R.id.btn_settings_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        // Logging out finishes the settings screen, and the wait below relies on that.
        logout.performClick();
        TestSupport.waitFor(settings::isFinishing);

        assertEquals(LoginStatus.ANONYMOUS_USER_S, LorvifenApplication.getInstance().getLoginStatus());
        assertTrue(LorvifenApplication.getInstance().isLogout());
        // -1 is the user id when nobody is logged in.
        assertEquals(-1, UserInfo.getInstance().userID);
        // this session ended; other tests' sessions of the same user may still be open
        assertEquals(sessions - 1, sessionsOf(1001));
        // a new start reads no user back
        LorvifenApplication.getInstance().loadUserInfo();
        // The id is still -1 after reloading, so logout also cleared the saved user info.
        assertEquals(-1, UserInfo.getInstance().userID);
    }

    @Test
    public void updateCheckOffersTheServersVersion() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.ll_settings_update).performClick();
        // Waits for a dialog that has the update title view, since the newest dialog may be a
        // different one before the update dialog appears.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_title_updatedialog) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String title = ((TextView) dialog.findViewById(R.id.tv_title_updatedialog)).getText().toString();
        // The title must name the server's version 1.1.0, and the title also serves as the failure
        // message.
        assertTrue(title, title.contains("1.1.0"));
    }

    @Test
    public void downloadServiceSavesTheNewVersion() throws Exception {
        // The expected download path in the app's external downloads directory. It is deleted
        // first so the wait below can only see a new file.
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update_1.1.0_110.apk");
        apk.delete();
        // the service only checks between 0:00 and 5:00: a time zone where it is now 2 o'clock
        TimeZone saved = TimeZone.getDefault();
        // This offset makes the local time 2 o'clock. At 20:00 UTC, 2 - 20 = -18, which wraps by
        // 24 to +6 (GMT+06:00, where it is 02:00). At 01:00 UTC the offset is simply +1. The wrap
        // keeps offsets within -12 to +14.
        int offset = 2 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        offset = offset < -12 ? offset + 24 : offset > 14 ? offset - 24 : offset;
        // %+03d gives a signed two-digit hour such as +06 or -05, so the ID reads like GMT+06:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        try {
            // what the home screen runs at its start
            AppInfo.initServices(app);
            Intent service;
            // Takes recorded service starts one at a time until the DownLoadService intent
            // appears, skipping the others initServices started.
            do {
                service = shadowOf(app).getNextStartedService();
            } while (service != null && !DownLoadService.class.getName().equals(service.getComponent().getClassName()));
            assertTrue(service != null);
            // Robolectric only records the start, so the service is created and started here by
            // hand with that intent.
            Robolectric.buildService(DownLoadService.class, service).create().startCommand(0, 1);
            TestSupport.waitFor(apk::isFile);
        } finally {
            // Restored even if the wait fails, so later tests see the real zone.
            TimeZone.setDefault(saved);
        }
        synchronized (server.store()) {
            // The saved file must match the server's app-1.1.0.apk byte for byte.
            assertArrayEquals(server.store().files.get("app-1.1.0.apk"), Files.readAllBytes(apk.toPath()));
        }
    }

    @Test
    public void feedbackWithAScreenshotFromTheHelpPageReachesTheServer() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView page = (WebView) help.findViewById(R.id.wvHelp);
        // The help screen must load this page from the server before the test goes on.
        String helpUrl = LejentUtils.SERVER_URL + "/web/activity/170325_help/";
        TestSupport.waitFor(() -> helpUrl.equals(shadowOf(page).getLastLoadedUrl()));

        // The action bar's right-hand text opens the feedback screen.
        help.findViewById(R.id.action_bar_right_text).performClick();
        ScreenCaptureFeedback feedback = next(help, ScreenCaptureFeedback.class);
        type(feedback, R.id.et_feedback, "拍照后答案页空白");
        type(feedback, R.id.et_feedback_contact, "13800000009");

        // pick a screenshot from the pictures
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        // Written to a temp file so a file Uri can be returned as the picked screenshot.
        File shot = File.createTempFile("screenshot", ".png");
        Files.write(shot.toPath(), png);
        feedback.findViewById(R.id.iv_feedback_screenshot).performClick();
        Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
        // The screenshot button must start an ACTION_GET_CONTENT pick for a result.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));

        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        // The feedback screen finishes after submitting.
        TestSupport.waitFor(feedback::isFinishing);
        synchronized (server.store()) {
            boolean found = false;
            for (Map.Entry<String, byte[]> e : server.store().files.entrySet()) {
                // Feedback files are stored with a feedback_ prefix. Using |= scans every file,
                // and the check passes if any one matches the picked bytes.
                found |= e.getKey().startsWith("feedback_") && Arrays.equals(png, e.getValue());
            }
            assertTrue(found);
        }
    }
}
