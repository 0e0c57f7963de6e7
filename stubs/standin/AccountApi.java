// Stand-in for the app's server: account area (login, register, SMS codes, password reset, user info, alive).
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The account paths: login, logout, register, third-party login, SMS codes, password reset, user info, alive. */
public class AccountApi {

    /**
     * The shared state every handler reads and changes: users, sessions, SMS codes, the owner of
     * each install and the alive counters all live in this store, so a change here is seen by the
     * other areas that use the same store.
     */
    private final Store store;

    /**
     * Instances come only from register, which builds one bound to the server's store.
     */
    private AccountApi(Store store) {
        this.store = store;
    }

    /**
     * Each path maps to a method of this one instance; a handler takes the parsed request and
     * returns the reply the server sends back.
     */
    public static void register(StandInServer s) {
        AccountApi a = new AccountApi(s.store());
        s.route("/do_login/", a::doLogin);
        s.route("/third_login/", a::thirdLogin);
        s.route("/get_verification_code2/", a::getVerificationCode);
        s.route("/verify_verification_code/", a::verifyCode);
        s.route("/do_register/", a::doRegister);
        s.route("/reset_password/", a::resetPassword);
        s.route("/do_logout/", a::doLogout);
        s.route("/get_user_info/", a::getUserInfo);
        s.route("/today_i_am_alive/", a::alive);
    }

    /** Envelope A [status 0, user] with Set-Cookie and the token headers of a new session. */
    private Reply loggedIn(Req r, Store.User u, String msg) {
        // The new session string goes out three ways, as a cookie, as the token header and as
        // Authorization, so the client finds it whichever one it reads; the install is then marked
        // as owned by this user, replacing any earlier owner.
        String s = store.newSession(u);
        store.installOwner.put(r.installId(), u.id);
        return Reply.array(0, msg, store.userJson(u, null, r.origin()))
                .header("Set-Cookie", StandInServer.SESSION_COOKIE + "=" + s + "; Path=/")
                .header(StandInServer.TOKEN_HEADER, s)
                .header("Authorization", s);
    }

    /** Ids of the anonymous searches the client sends along ("searched_ids", format unknown: any digits). */
    private static void attachSearches(Req r, Store.User u) {
        // The text is split on runs of non-digits, so "12,345;x" gives 12 and 345; an empty part
        // from a leading separator is skipped, and keeping parts under 19 digits means parseLong
        // can never overflow a long.
        for (String part : r.param("searched_ids").split("[^0-9]+")) {
            if (!part.isEmpty() && part.length() < 19) {
                u.searchIds.add(Long.parseLong(part));
            }
        }
    }

    Reply doLogin(Req r) {
        String phone = r.param("telephone_num");
        String password = r.param("password");
        if (phone.isEmpty() || password.isEmpty()) {
            return Reply.array(Reply.Status.PARAM_ERROR, "请输入手机号和密码");
        }
        Store.User u = store.userByPhone(phone);
        if (u == null) {
            return Reply.array(Reply.Status.NOT_EXIST, "该手机号未注册");
        }
        // A user made by third-party login has a null password, so it can never log in this way.
        if (u.password == null || !u.password.equals(password)) {
            return Reply.array(Reply.Status.PARAM_ERROR, "密码错误");
        }
        attachSearches(r, u);
        return loggedIn(r, u, "登录成功");
    }

    Reply thirdLogin(Req r) {
        String source = r.param("source");
        String key;
        // The source decides which parameter is the identity: openid for qq, code for weixin; any
        // other source is refused before a user is looked up.
        if (source.equals("qq")) {
            key = r.param("openid");
        } else if (source.equals("weixin")) {
            key = r.param("code");
        } else {
            return Reply.array(Reply.Status.PARAM_ERROR, "不支持的登录方式");
        }
        // The literal text "null" counts as a missing key, the same as an empty one.
        if (key.isEmpty() || key.equals("null")) {
            return Reply.array(Reply.Status.PARAM_ERROR, "授权失败");
        }
        // Third-party users are found by "source:key", e.g. "qq:abc". The first login creates a
        // user with no phone and no password, named from nextUserId as read before newUser runs,
        // e.g. "QQ用户7" when it is 7.
        String thirdKey = source + ":" + key;
        Store.User u = store.userByThirdKey(thirdKey);
        if (u == null) {
            u = store.newUser("", null, (source.equals("qq") ? "QQ用户" : "微信用户") + store.nextUserId);
            u.thirdKeys.add(thirdKey);
        }
        attachSearches(r, u);
        return loggedIn(r, u, "登录成功");
    }

    Reply getVerificationCode(Req r) {
        JsonObject p;
        try {
            // The parameter is Base64 of a UTF-8 JSON object, with whitespace stripped first; a
            // bad Base64 string, bad JSON or a non-object all throw a RuntimeException and end as
            // a parameter error.
            String b64 = r.param("secret_param").replaceAll("\\s", "");
            p = JsonParser.parseString(new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.array(Reply.Status.PARAM_ERROR, "参数错误");
        }
        String phone = p.has("tele") ? p.get("tele").getAsString().trim() : "";
        int aim = p.has("aim") ? p.get("aim").getAsInt() : 0;
        int type = p.has("type") ? p.get("type").getAsInt() : 0;
        // A missing tele or aim falls back to "" or 0, and both fail here: the phone must be 1
        // followed by ten digits, and aim must be 1 to 4. Aim 1 (register) and 4 (bind) need an
        // unused number, aim 2 needs a registered one, and aim 3 has no such check.
        if (!phone.matches("1\\d{10}") || aim < 1 || aim > 4) {
            return Reply.array(Reply.Status.PARAM_ERROR, "参数错误");
        }
        boolean registered = store.userByPhone(phone) != null;
        if (aim == 1 && registered) {
            return Reply.array(Reply.Status.NOT_EXIST, "该手机号已注册，请直接登录");
        }
        if (aim == 2 && !registered) {
            return Reply.array(Reply.Status.NOT_EXIST, "该手机号未注册");
        }
        if (aim == 4 && registered) {
            return Reply.array(Reply.Status.NOT_EXIST, "该手机号已被其他账号使用");
        }
        Store.SmsCode last = store.lastCode(phone, aim);
        // Requests are throttled per phone and aim: a new code comes only after
        // smsMinIntervalMillis have passed since the last code of the same aim.
        if (last != null && System.currentTimeMillis() - last.createdAt < store.smsMinIntervalMillis) {
            return Reply.array(Reply.Status.SHOW_MSG, "请求过于频繁，请稍后再试");
        }
        Store.SmsCode c = store.newCode(phone, aim, type);
        // No SMS is sent; the code is printed so a tester can read it from the console.
        System.out.println("[standin] " + (type == 1 ? "voice" : "SMS") + " code for " + phone + " (aim " + aim
                + ", id " + c.id + "): " + c.code);
        JsonObject data = new JsonObject();
        data.addProperty("verification_code_id", c.id);
        return Reply.array(0, "", data);
    }

    Reply verifyCode(Req r) {
        Store.SmsCode c = store.matchCode(r.param("telephone_num"), r.param("verification_code_id"),
                r.param("verification_code"));
        if (c == null) {
            return Reply.array(Reply.Status.PARAM_ERROR, "验证码输入错误");
        }
        // doRegister accepts only a code marked verified here.
        c.verified = true;
        return Reply.array(0, "验证成功");
    }

    Reply doRegister(Req r) {
        String phone = r.param("telephone_num");
        String password = r.param("password");
        if (phone.isEmpty() || password.isEmpty()) {
            return Reply.array(Reply.Status.PARAM_ERROR, "参数错误");
        }
        if (store.userByPhone(phone) != null) {
            return Reply.array(Reply.Status.NOT_EXIST, "该手机号已注册");
        }
        // Only the newest aim-1 code for the phone is checked. It must be verified, not yet used
        // and no older than smsValidMillis, and it is marked used so one code cannot register
        // twice.
        Store.SmsCode c = store.lastCode(phone, 1);
        if (c == null || !c.verified || c.consumed
                || System.currentTimeMillis() - c.createdAt > store.smsValidMillis) {
            return Reply.array(Reply.Status.PARAM_ERROR, "请先验证手机号");
        }
        c.consumed = true;
        // The nickname is "用户" plus the last four digits, e.g. 13800138000 gives "用户8000".
        // Registering opens no session; only the install's owner is set.
        Store.User u = store.newUser(phone, password, "用户" + phone.substring(phone.length() - 4));
        store.installOwner.put(r.installId(), u.id);
        JsonObject data = new JsonObject();
        data.addProperty("user_id", u.id);
        return Reply.array(0, "注册成功", data);
    }

    Reply resetPassword(Req r) {
        String phone = r.param("telephone_num");
        String password = r.param("new_password");
        String resetType = r.param("reset_type");
        if (phone.isEmpty() || password.isEmpty()) {
            return Reply.array(Reply.Status.PARAM_ERROR, "参数错误");
        }
        Store.SmsCode c = store.matchCode(phone, r.param("verification_code_id"), r.param("verification_code"));
        // Reset type "2" binds this phone to the logged-in user with an aim-4 code. Any other type
        // resets a registered user's password with an aim-2 code.
        if (resetType.equals("2")) {
            if (r.user == null) {
                return Reply.notLoggedIn();
            }
            if (c == null || c.aim != 4) {
                return Reply.array(Reply.Status.PARAM_ERROR, "验证码错误");
            }
            Store.User other = store.userByPhone(phone);
            // Binding the number the same user already has is allowed.
            if (other != null && other != r.user) {
                return Reply.array(Reply.Status.NOT_EXIST, "该手机号已被其他账号使用");
            }
            c.consumed = true;
            r.user.telephone = phone;
            r.user.password = password;
            return Reply.array(0, "绑定成功");
        }
        Store.User u = store.userByPhone(phone);
        if (u == null) {
            return Reply.array(Reply.Status.NOT_EXIST, "该手机号未注册");
        }
        if (c == null || c.aim != 2) {
            return Reply.array(Reply.Status.PARAM_ERROR, "验证码错误");
        }
        c.consumed = true;
        u.password = password;
        // old sessions of this user end with the password change
        store.sessions.values().removeIf(id -> id == u.id);
        return Reply.array(0, "密码已重置");
    }

    Reply doLogout(Req r) {
        String s = store.sessionOf(r);
        // Logout answers success and clears the cookie even when the request carried no session.
        if (s != null) {
            store.sessions.remove(s);
        }
        return Reply.array(0, "已退出登录")
                .header("Set-Cookie", StandInServer.SESSION_COOKIE + "=; Path=/; Max-Age=0");
    }

    Reply getUserInfo(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        return Reply.array(0, "", store.userJson(r.user, null, r.origin()));
    }

    Reply alive(Req r) {
        // Alive records are kept per install and created on the first call; the time is kept in
        // seconds.
        Store.Alive a = store.alive.computeIfAbsent(r.installId(), k -> new Store.Alive());
        a.count++;
        a.lastType = r.param("type");
        a.lastTime = System.currentTimeMillis() / 1000;
        return Reply.array(0, "");
    }
}
