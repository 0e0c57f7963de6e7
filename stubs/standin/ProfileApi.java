// Stand-in for the app's server: profile and friends (user info changes, other users, follows, invite codes).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Answers the profile and friends routes that register binds on a StandInServer. The handlers read
 * the request's parameters and its logged-in user, then change that user's fields or follow set in
 * the shared Store, or build JSON pages of posts or related users from it. They answer through
 * Reply.array with a status code and a message. Photos are stored through the QaState kept beside
 * the same Store.
 */
public class ProfileApi {

    /** Users per page of /get_related_users/. */
    public static final int PAGE_SIZE = 20;
    /** Posts shown on another user's profile. */
    public static final int NEWS_SIZE = 10;

    private final Store store;
    private final QaState qa;

    private ProfileApi(Store store) {
        this.store = store;
        this.qa = QaState.of(store);
    }

    public static void register(StandInServer s) {
        ProfileApi a = new ProfileApi(s.store());
        s.route("/change_user_info/", a::changeUserInfo);
        s.route("/change_user_name/", a::changeUserName);
        s.route("/change_user_real_name/", a::changeUserRealName);
        s.route("/send_invite_code/", a::sendInviteCode);
        s.route("/change_user_photo/", a::changeUserPhoto);
        s.route("/get_other_user_info/", a::getOtherUserInfo);
        s.route("/get_related_users/", a::getRelatedUsers);
        s.route("/attention/", a::attention);
    }

    /** One field per call: birth_date (yyyyMMdd), gender, identity, grade or qq. */
    Reply changeUserInfo(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        Store.User u = r.user;
        if (r.params.containsKey("birth_date")) {
            String d = r.param("birth_date");
            if (Store.birth(d) == null || Store.birth(d).isAfter(java.time.LocalDate.now())) {
                return Reply.array(Reply.Status.PARAM_ERROR, "生日格式不对");
            }
            u.birthDate = d;
            JsonObject o = new JsonObject();
            o.addProperty("age", Store.age(d));
            o.addProperty("constellation", Store.constellation(d));
            return Reply.array(0, "修改成功", o);
        }
        if (r.params.containsKey("qq")) {
            String qq = r.param("qq");
            if (!qq.matches("\\d{5,12}")) {
                return Reply.array(Reply.Status.PARAM_ERROR, "QQ号格式不对");
            }
            u.qq = qq;
        } else if (r.params.containsKey("gender")) {
            u.gender = r.param("gender");
        } else if (r.params.containsKey("identity")) {
            u.identity = r.param("identity");
        } else if (r.params.containsKey("grade")) {
            u.grade = r.param("grade");
        } else {
            return Reply.array(Reply.Status.PARAM_ERROR, "参数错误");
        }
        return Reply.array(0, "修改成功");
    }

    Reply changeUserName(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        String name = r.param("new_user_name");
        if (name.isEmpty() || name.length() > 16) {
            return Reply.array(Reply.Status.PARAM_ERROR, "昵称长度应为1到16个字");
        }
        for (Store.User o : store.users.values()) {
            if (o != r.user && o.name.equals(name)) {
                return Reply.array(Reply.Status.NOT_EXIST, "该昵称已被使用");
            }
        }
        r.user.name = name;
        return Reply.array(0, "修改成功");
    }

    Reply changeUserRealName(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        String name = r.param("new_user_real_name");
        if (name.isEmpty() || name.length() > 16) {
            return Reply.array(Reply.Status.PARAM_ERROR, "请填写真实姓名");
        }
        r.user.realName = name;
        return Reply.array(0, "修改成功");
    }

    /** Set once; a code of a teacher (user_type 16/26) moves a default user into group 16 (status 16). */
    Reply sendInviteCode(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        String code = r.param("invite_code").toUpperCase();
        if (!r.user.usedInviteCode.isEmpty()) {
            return Reply.array(Reply.Status.SHOW_MSG, "已经填写过邀请码");
        }
        Store.User owner = null;
        for (Store.User o : store.users.values()) {
            if (!code.isEmpty() && code.equalsIgnoreCase(o.inviteCode)) {
                owner = o;
            }
        }
        if (owner == null) {
            return Reply.array(Reply.Status.NOT_EXIST, "邀请码不存在");
        }
        if (owner == r.user) {
            return Reply.array(Reply.Status.PARAM_ERROR, "不能填写自己的邀请码");
        }
        r.user.usedInviteCode = owner.inviteCode;
        if ((owner.userType == 16 || owner.userType == 26) && r.user.userType == 10) {
            r.user.userType = 16;
            return Reply.array(16, "成功加入卓越群组");
        }
        return Reply.array(0, "邀请码验证成功");
    }

    /** Multipart file part "user_photo"; the picture is served at /files/NAME. */
    Reply changeUserPhoto(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        Req.FilePart f = r.files.get("user_photo");
        if (f == null || f.bytes.length == 0) {
            return Reply.array(Reply.Status.PARAM_ERROR, "没有收到图片");
        }
        String name = qa.saveFile("u" + r.user.id + "_", f.filename, f.bytes);
        r.user.photoUrl = "/files/" + name;
        JsonObject o = new JsonObject();
        o.addProperty("user_photo_url", Store.absolute(r.user.photoUrl, r.origin()));
        return Reply.array(0, "修改成功", o);
    }

    /** [status, user with relation_type, [latest posts the user asked]]. */
    Reply getOtherUserInfo(Req r) {
        Store.User u = store.users.get(r.intParam("other_user_id", -1));
        if (u == null) {
            return Reply.array(Reply.Status.NOT_EXIST, "用户不存在");
        }
        List<Store.Post> found = new ArrayList<>();
        for (Store.Post p : store.posts.values()) {
            if (p.userId == u.id && (p.isSpam == 0 || (r.user != null && r.user.id == u.id))) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparingLong((Store.Post p) -> p.id).reversed());
        JsonArray news = new JsonArray();
        for (Store.Post p : found.subList(0, Math.min(NEWS_SIZE, found.size()))) {
            news.add(store.postJson(p, r.user, r.origin()));
        }
        JsonObject user = store.userJson(u, r.user, r.origin());
        if (r.user == null || r.user.id == u.id) {
            user.addProperty("relation_type", 1);
        }
        return Reply.array(0, "", user, news);
    }

    /** relationship_type 1 follows, 2 fans; ordered by user id, page after last_user_id. */
    Reply getRelatedUsers(Req r) {
        int userId = r.intParam("other_user_id", 0);
        if (userId <= 0) {
            if (r.user == null) {
                return Reply.notLoggedIn();
            }
            userId = r.user.id;
        }
        if (!store.users.containsKey(userId)) {
            return Reply.array(Reply.Status.NOT_EXIST, "用户不存在");
        }
        int type = r.intParam("relationship_type", 1);
        int last = r.intParam("last_user_id", 0);
        List<Store.User> found = new ArrayList<>();
        for (Store.User u : store.users.values()) {
            boolean related = type == 2 ? store.isFollowing(u.id, userId) : store.isFollowing(userId, u.id);
            if (related && u.id != userId && (last <= 0 || u.id > last)) {
                found.add(u);
            }
        }
        found.sort(Comparator.comparingInt((Store.User u) -> u.id));
        JsonArray list = new JsonArray();
        for (Store.User u : found.subList(0, Math.min(PAGE_SIZE, found.size()))) {
            JsonObject o = store.userJson(u, r.user, r.origin());
            if (r.user == null || r.user.id == u.id) {
                o.addProperty("relation_type", 1);
            }
            list.add(o);
        }
        return Reply.array(0, "", list);
    }

    /** Follow attentioned_user_id, or unfollow with cancel=1; answers the new relation_type. */
    Reply attention(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        int other = r.intParam("attentioned_user_id", -1);
        if (!store.users.containsKey(other)) {
            return Reply.array(Reply.Status.NOT_EXIST, "用户不存在");
        }
        if (other == r.user.id) {
            return Reply.array(Reply.Status.PARAM_ERROR, "不能关注自己");
        }
        if (r.param("cancel").equals("1")) {
            Set<Integer> s = store.follows.get(r.user.id);
            if (s != null) {
                s.remove(other);
            }
        } else {
            store.follow(r.user.id, other);
        }
        JsonObject o = new JsonObject();
        o.addProperty("relation_type", store.relation(r.user.id, other));
        return Reply.array(0, "", o);
    }
}
