/*
 * Checks that a password login keeps a session: the login reply must report success, a token must
 * be kept and a sessionid cookie saved, and a later user-info request must come back for the same
 * phone number. login() blocks until its callback stores either the reply or an error string, so
 * the test reads the results in order.
 */
package com.lorvifen.homework;

import com.android.volley.VolleyError;
import com.lorvifen.homework.utils.LejentUtils;

import org.apache.http.cookie.Cookie;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.CookieUtils;
import unnamed.LoginApi;
import unnamed.NetworkManager2;
import unnamed.ResponseCallback;
import unnamed.StatusDecoder;
import unnamed.TokenManager;

import static com.lorvifen.homework.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class NetworkTest {

    @Before
    public void setUp() {
        TestSupport.server();
    }

    private static String login(String password) {
        final String[] reply = new String[1];
        // The password goes through LejentUtils.encryptPassword before it is sent. An error
        // becomes a string starting with "error ", so waitFor always ends.
        LoginApi.getInstance().loginByPassword("13800000001", LejentUtils.encryptPassword(password),
                response -> reply[0] = response, error -> reply[0] = "error " + error);
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    @Test
    public void aLoginKeepsTheSessionAndLaterRequestsCarryIt() {
        // A first status of 0 is what the test takes as a successful login.
        assertEquals(0, StatusDecoder.getFirstStatus(login("test1234")));
        assertTrue(TokenManager.getToken() != null);
        boolean session = false;
        // Any cookie named sessionid sets the flag; other cookies leave it unchanged.
        for (Cookie cookie : CookieUtils.loadCookies()) {
            session |= cookie.getName().equals("sessionid");
        }
        assertTrue(session);

        final String[] info = new String[1];
        NetworkManager2.getInstance().getUserInfo(new ResponseCallback<String>() {
            @Override
            public void handleResponse(String response) {
                info[0] = response;
            }

            @Override
            public void handleError(VolleyError error) {
                info[0] = "error " + error;
            }
        });
        waitFor(() -> info[0] != null);
        // the server answers as to the user who logged in
        assertEquals(0, StatusDecoder.getFirstStatus(info[0]));
        assertTrue(info[0], info[0].contains("13800000001"));
    }
}
