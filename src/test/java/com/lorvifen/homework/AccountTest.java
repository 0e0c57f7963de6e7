/*
 * Drives the account screens through Robolectric against a local test server: registering a new
 * number, logging in with right and wrong passwords, refusing an empty number, and resetting a
 * password. Each test types into the screens, taps, waits for the next activity, and checks the
 * login status, UserInfo, the toasts and the server's user store.
 */
package com.lorvifen.homework;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.PasswordSettingActivity;
import com.lorvifen.homework.activity.RegisterActivity;
import com.lorvifen.homework.activity.VerificationActivity;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.LejentUtils.LoginStatus;
import com.lorvifen.homework.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import standin.StandInServer;
import unnamed.PrefsHelper;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, log in, reset the password, through the account screens. */
@RunWith(AppTestRunner.class)
public class AccountTest {

    /**
     * Created per test in setUp; it holds the user store and the SMS codes the screens request.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // The SMS minimum interval is set to zero before any code is requested.
        server.store().smsMinIntervalMillis = 0;
        // Each test starts logged out, whatever an earlier test left.
        LorvifenApplication.getInstance().clearUserInfo();
        LorvifenApplication.getInstance().setLoginStatus(LoginStatus.INIT_S);
        // the install id the app keeps after its first run; the account requests send it
        PrefsHelper.getInstance().putFirstString("INSTALL_ID", "account-test-install").commit();
        // Loads the install id just stored into UserInfo.
        UserInfo.getInstance().checkInstallId(LorvifenApplication.getInstance());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // performClick runs the click listener on the main thread at once.
        activity.findViewById(id).performClick();
    }

    /** Waits for the screen to start the next one, and opens it as Android would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // peek does not consume the intent; waiting on it first avoids taking the intent before
        // the screen has sent it.
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, so the next screen gets the extras the previous one set.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The register screen with a phone number entered and "next" tapped. */
    private static RegisterActivity enterPhone(String phone) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.etRegister, phone);
        // The next button enables as soon as a number is typed; the test fails here otherwise.
        assertTrue(register.findViewById(R.id.rlRegisterNextProcess).isEnabled());
        click(register, R.id.rlRegisterNextProcess);
        return register;
    }

    /** Phone → the server knows the number → password screen in login mode → password → "登录". */
    private static PasswordSettingActivity logIn(String phone, String password) {
        PasswordSettingActivity login = next(enterPhone(phone), PasswordSettingActivity.class);
        // The title "登录" shows the server already knows this number and the screen is in login
        // mode.
        assertEquals("登录", ((TextView) login.findViewById(R.id.tvPasswordTitle)).getText().toString());
        type(login, R.id.etPasswordSet, password);
        click(login, R.id.rlPasswordSetting);
        return login;
    }

    private static boolean loggedIn() {
        // Logged in means this exact status, set after a successful login or registration.
        return LorvifenApplication.getInstance().getLoginStatus() == LoginStatus.ACCOUNT_LOGIN_SUCCESS_S;
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void registerNewPhoneNumberThroughTheScreens() {
        String phone = "13912340001";
        RegisterActivity register = enterPhone(phone);

        VerificationActivity verification = next(register, VerificationActivity.class);
        // The code the server sent for this number, read as the user would from the SMS.
        String code = server.lastSmsCode(phone);
        assertNotNull(code);
        type(verification, R.id.etInputVerification, code);
        click(verification, R.id.rlVerificationNextProcess);

        PasswordSettingActivity password = next(verification, PasswordSettingActivity.class);
        // "注册" shows the screen is in registration mode for an unknown number.
        assertEquals("注册", ((TextView) password.findViewById(R.id.tvPasswordTitle)).getText().toString());
        type(password, R.id.etPasswordSet, "secret99");
        click(password, R.id.rlPasswordSetting);

        TestSupport.waitFor(AccountTest::loggedIn);
        assertEquals(phone, UserInfo.getInstance().getTelephone());
        assertEquals("注册成功", TestSupport.latestToast());
        // The store is read under its lock.
        synchronized (server.store()) {
            Store.User user = server.store().userByPhone(phone);
            assertNotNull(user);
            // The stored password must be encryptPassword of what was typed, not the plain text.
            assertEquals(LejentUtils.encryptPassword("secret99"), user.password);
        }
    }

    @Test
    public void logInWithTheRightPassword() {
        // This number and password belong to an account the server already has, with user id 1001.
        PasswordSettingActivity login = logIn("13800000001", "test1234");
        TestSupport.waitFor(login::isFinishing);
        // The login screen finishes with RESULT_OK after success.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(loggedIn());
        assertEquals(1001, UserInfo.getInstance().userID);
    }

    @Test
    public void logInWithAWrongPasswordIsRefused() {
        PasswordSettingActivity login = logIn("13800000001", "wrong-password");
        TestSupport.waitFor(() -> "密码错误".equals(TestSupport.latestToast()));
        // Waits until the button is enabled again, so the request is over before checking that the
        // screen stayed open.
        TestSupport.waitFor(() -> login.findViewById(R.id.rlPasswordSetting).isEnabled());
        assertFalse(login.isFinishing());
        assertFalse(loggedIn());
    }

    @Test
    public void emptyPhoneNumberIsRefused() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View next = register.findViewById(R.id.rlRegisterNextProcess);
        // With no number typed the next button is disabled, yet performClick still runs its
        // listener and shows the refusal toast.
        assertFalse(next.isEnabled());
        next.performClick();
        assertEquals("请输入正确的手机号", TestSupport.latestToast());
        TestSupport.waitFor(() -> true);
        assertNull(shadowOf(register).peekNextStartedActivity());
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() throws Exception {
        String phone = "13912340003";
        synchronized (server.store()) {
            // An existing account, so entering the number leads to the login screen.
            server.store().newUser(phone, LejentUtils.encryptPassword("oldpass1"), "重置测试");
        }
        // log-in screen → "忘记密码" → a code is sent at once → code → new password
        PasswordSettingActivity login = next(enterPhone(phone), PasswordSettingActivity.class);
        click(login, R.id.tvForgotPassword);
        VerificationActivity verification = next(login, VerificationActivity.class);
        assertEquals("找回密码", ((TextView) verification.findViewById(R.id.tvVerificationTitle)).getText().toString());
        // Waits for the server to have sent a code.
        TestSupport.waitFor(() -> server.lastSmsCode(phone) != null);
        TestSupport.waitFor(() -> {
            try {
                // Also waits until the screen's verificationCodeId has left "0" before typing the
                // code.
                return !"0".equals(field(verification, "verificationCodeId"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        type(verification, R.id.etInputVerification, server.lastSmsCode(phone));
        click(verification, R.id.rlVerificationNextProcess);

        PasswordSettingActivity reset = next(verification, PasswordSettingActivity.class);
        // "重置密码" shows the password screen is in reset mode.
        assertEquals("重置密码", ((TextView) reset.findViewById(R.id.tvPasswordTitle)).getText().toString());
        type(reset, R.id.etPasswordSet, "newpass2");
        click(reset, R.id.rlPasswordSetting);
        TestSupport.waitFor(reset::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());

        // Back to logged out, so the login that follows is checked from scratch with the new
        // password.
        LorvifenApplication.getInstance().setLoginStatus(LoginStatus.INIT_S);
        PasswordSettingActivity again = logIn(phone, "newpass2");
        TestSupport.waitFor(again::isFinishing);
        assertTrue(loggedIn());
        assertEquals(phone, UserInfo.getInstance().getTelephone());
    }
}
