/*
 * Checks that the application persists a login reply and can rebuild the user from it.
 * saveLoginUser stores the raw reply together with a password and a login kind. reload drops the
 * in-memory UserInfo and loads it back, and the asserts then read the UserInfo singleton. The
 * second test shows that clearUserData leaves nothing behind to load.
 */
package com.lorvifen.homework;

import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(AppTestRunner.class)
public class ApplicationTest {
    /** A /do_login/ reply as the server sends it: the status, then the user. */
    private static final String LOGIN_REPLY = "[{\"status\":0,\"msg\":\"\"},{\"user_id\":1001,\"user_name\":\"小明\","
            + "\"telephone_num\":\"13800000001\",\"grade\":\"初二\",\"account_balance\":20}]";

    /**
     * The runner's application is cast to the app's own class, so the tests fail at once if
     * another application class is configured.
     */
    private final LorvifenApplication app = (LorvifenApplication) RuntimeEnvironment.getApplication();

    private UserInfo reload() {
        // Clearing first means the values read next can only come from what loadUserInfo finds in
        // storage. Values still in memory from saveLoginUser cannot satisfy the asserts.
        app.clearUserInfo();
        app.loadUserInfo();
        return UserInfo.getInstance();
    }

    @Test
    public void savedLoginIsRestoredFromPreferences() {
        app.saveLoginUser(LOGIN_REPLY, "secret", "phone");
        UserInfo user = reload();
        assertEquals(1001, user.userID);
        assertEquals("小明", user.getName());
        assertEquals("13800000001", user.getTelephone());
        assertEquals("初二", user.getGrade());
        assertEquals(20, user.getAccount_balance());
    }

    @Test
    public void clearUserDataForgetsTheLogin() {
        app.saveLoginUser(LOGIN_REPLY, "secret", "phone");
        app.clearUserData();
        UserInfo user = reload();
        // The test relies on a user ID of -1 and a null name as the state of a UserInfo loaded
        // with no saved login.
        assertEquals(-1, user.userID);
        assertNull(user.getName());
    }
}
