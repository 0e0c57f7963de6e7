// Stand-in for the app's server: the in-memory state (users, sessions, SMS codes, posts, comments, follows, files,
// pay orders).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** All state; callers hold the lock on this object (the server does it for every handler). */
public class Store {

    public static class User {
        public int id;
        public String telephone = "";
        /** As the app sends it (already encrypted by the app); null: cannot log in with a password. */
        public String password;
        public String name = "";
        public String photoUrl = "";
        public String gender = "";
        public String birthDate = "";
        public String grade = "";
        public String identity = "";
        public String qq = "";
        public String inviteCode = "";
        public String usedInviteCode = "";
        public int userType = 10;
        public int userCertify;
        public int fcloverLevel;
        public int accountBalance;
        public int cashBalance;
        public String secretId = "";
        public String realName = "";
        public JsonArray userTag = new JsonArray();
        /** Third-party bindings "qq:openid" / "weixin:code". */
        public final Set<String> thirdKeys = new HashSet<>();
        /** Image searches attached to this account. */
        public final Set<Long> searchIds = new HashSet<>();
    }

    public static class Post {
        public long id;
        public int userId;
        public long imageSearchId;
        public int postType;
        public String sharedUrl = "";
        public String grade = "";
        public String subject = "";
        public String questionInformation = "";
        public int rewards;
        public int solveStatus;
        public int postTarget = 1;
        public String photoUrl = "";
        public String shareImageUrl = "";
        public String clientImageName = "";
        public int isSpam;
        public long createTime;
    }

    public static class Comment {
        public long id;
        public long postId;
        public int userId;
        public int replyUserId;
        public String content = "";
        public String imageUrl = "";
        public String audioUrl = "";
        public int solveFlag;
        public long createTime;
    }

    public static class SmsCode {
        public long id;
        public String telephone;
        public int aim;
        public int type;
        public String code;
        public long createdAt;
        public boolean verified;
        public boolean consumed;
    }

    public static class Alive {
        public int count;
        public String lastType;
        public long lastTime;
    }

    /** A pay order (MallApi): made unpaid, cancelled through consume_records. */
    public static class Order {
        public String indentId;
        public Integer userId;
        public String channel;
        public int amount;
        /** "unpaid" or "cancelled"; nothing here marks an order paid. */
        public String payStatus = "unpaid";
        public long time;
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Integer> sessions = new HashMap<>();
    public final List<SmsCode> codes = new ArrayList<>();
    public final Map<Long, Post> posts = new LinkedHashMap<>();
    public final Map<Long, Comment> comments = new LinkedHashMap<>();
    /** follower id -> ids it follows. */
    public final Map<Integer, Set<Integer>> follows = new HashMap<>();
    public final Map<String, Alive> alive = new HashMap<>();
    /** install id -> user id of the last login from that device. */
    public final Map<String, Integer> installOwner = new HashMap<>();
    /** The install records the app sent, in order, with their params. */
    public final List<Map<String, String>> installs = new ArrayList<>();
    /** Public files by name, served at /files/NAME. */
    public final Map<String, byte[]> files = new HashMap<>();
    /** Pay orders by indent id. */
    public final Map<String, Order> orders = new LinkedHashMap<>();

    public int nextUserId = 2000;
    public long nextPostId = 1000;
    public long nextCommentId = 1000;
    public long nextCodeId = 1;
    /** Least time between two codes for one phone and aim (status 31 before that). */
    public long smsMinIntervalMillis = 30_000;
    public long smsValidMillis = 30 * 60_000;

    private final SecureRandom random = new SecureRandom();

    // ---- seed ------------------------------------------------------------------------------

    public static Store seeded(String dir) throws IOException {
        Store s = new Store();
        Path d = Paths.get(dir);
        for (JsonElement e : readArray(d.resolve("users.json"))) {
            s.addSeedUser(e.getAsJsonObject());
        }
        for (JsonElement e : readArray(d.resolve("posts.json"))) {
            s.addSeedPost(e.getAsJsonObject());
        }
        for (JsonElement e : readArray(d.resolve("comments.json"))) {
            s.addSeedComment(e.getAsJsonObject());
        }
        for (JsonElement e : readArray(d.resolve("follows.json"))) {
            JsonObject o = e.getAsJsonObject();
            s.follow(o.get("follower_id").getAsInt(), o.get("followee_id").getAsInt());
        }
        Path fd = d.resolve("files");
        if (Files.isDirectory(fd)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(fd)) {
                for (Path f : ds) {
                    s.files.put(f.getFileName().toString(), Files.readAllBytes(f));
                }
            }
        }
        System.out.println("[standin] seed from " + d.toAbsolutePath() + ": " + s.users.size() + " users, "
                + s.posts.size() + " posts, " + s.comments.size() + " comments, " + s.files.size() + " files");
        return s;
    }

    private static JsonArray readArray(Path p) throws IOException {
        if (!Files.exists(p)) {
            return new JsonArray();
        }
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonArray();
        }
    }

    private static String str(JsonObject o, String k, String def) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    /** A seed password is what the user types; the app sends it as the hex MD5 (LejentUtils.encryptPassword). */
    private static String appPassword(String typed) {
        if (typed == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(typed.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long num(JsonObject o, String k, long def) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsLong();
    }

    private void addSeedUser(JsonObject o) {
        User u = new User();
        u.id = (int) num(o, "user_id", nextUserId);
        u.telephone = str(o, "telephone_num", "");
        u.password = appPassword(str(o, "password", null));
        u.name = str(o, "user_name", "");
        u.photoUrl = str(o, "user_photo_url", "");
        u.gender = str(o, "gender", "");
        u.birthDate = str(o, "birth_date", "");
        u.grade = str(o, "grade", "");
        u.identity = str(o, "identity", "");
        u.qq = str(o, "qq", "");
        u.inviteCode = str(o, "invite_code", newInviteCode());
        u.usedInviteCode = str(o, "used_invite_code", "");
        u.userType = (int) num(o, "user_type", 10);
        u.userCertify = (int) num(o, "user_certify", 0);
        u.fcloverLevel = (int) num(o, "fclover_level", 0);
        u.accountBalance = (int) num(o, "account_balance", 0);
        u.cashBalance = (int) num(o, "cash_balance", 0);
        u.secretId = str(o, "secret_user_id", newSecret(16));
        u.realName = str(o, "real_name", "");
        if (o.has("user_tag")) {
            u.userTag = o.getAsJsonArray("user_tag");
        }
        users.put(u.id, u);
        nextUserId = Math.max(nextUserId, u.id + 1);
    }

    private void addSeedPost(JsonObject o) {
        Post p = new Post();
        p.id = num(o, "post_id", nextPostId);
        p.userId = (int) num(o, "user_id", 0);
        p.imageSearchId = num(o, "image_search_id", 0);
        p.postType = (int) num(o, "post_type", 0);
        p.sharedUrl = str(o, "shared_url", "");
        p.grade = str(o, "grade", "");
        p.subject = str(o, "subject", "");
        p.questionInformation = str(o, "question_information", "");
        p.rewards = (int) num(o, "rewards", 0);
        p.solveStatus = (int) num(o, "solve_status", 0);
        p.postTarget = (int) num(o, "post_target", 1);
        p.photoUrl = str(o, "photo_url", "");
        p.shareImageUrl = str(o, "share_image_url", "");
        p.clientImageName = str(o, "client_image_name", "");
        p.isSpam = (int) num(o, "is_spam", 0);
        p.createTime = num(o, "create_time", System.currentTimeMillis() / 1000);
        posts.put(p.id, p);
        nextPostId = Math.max(nextPostId, p.id + 1);
    }

    private void addSeedComment(JsonObject o) {
        Comment c = new Comment();
        c.id = num(o, "comment_id", nextCommentId);
        c.postId = num(o, "post_id", 0);
        c.userId = (int) num(o, "user_id", 0);
        c.replyUserId = (int) num(o, "reply_user_id", 0);
        c.content = str(o, "content", "");
        c.imageUrl = str(o, "image_url", "");
        c.audioUrl = str(o, "audio_url", "");
        c.solveFlag = (int) num(o, "solve_flag", 0);
        c.createTime = num(o, "create_time", System.currentTimeMillis() / 1000);
        comments.put(c.id, c);
        nextCommentId = Math.max(nextCommentId, c.id + 1);
    }

    // ---- users and sessions ----------------------------------------------------------------

    public User userByPhone(String phone) {
        for (User u : users.values()) {
            if (!phone.isEmpty() && phone.equals(u.telephone)) {
                return u;
            }
        }
        return null;
    }

    public User userByThirdKey(String key) {
        for (User u : users.values()) {
            if (u.thirdKeys.contains(key)) {
                return u;
            }
        }
        return null;
    }

    public User newUser(String phone, String password, String name) {
        User u = new User();
        u.id = nextUserId++;
        u.telephone = phone;
        u.password = password;
        u.name = name;
        u.inviteCode = newInviteCode();
        u.secretId = newSecret(16);
        users.put(u.id, u);
        return u;
    }

    public String newSession(User u) {
        String s = newSecret(32);
        sessions.put(s, u.id);
        return s;
    }

    /** The caller from the "sessionid" cookie, else from the Authorization header; null if neither is valid. */
    public User sessionUser(Req r) {
        String s = sessionOf(r);
        Integer id = s == null ? null : sessions.get(s);
        return id == null ? null : users.get(id);
    }

    /** The session value the request carries that this server knows, or null. */
    public String sessionOf(Req r) {
        String c = r.cookies.get(StandInServer.SESSION_COOKIE);
        if (c != null && sessions.containsKey(c)) {
            return c;
        }
        String a = r.authorization == null ? "" : r.authorization.trim();
        for (String prefix : new String[] {"Bearer ", "Token "}) {
            if (a.startsWith(prefix)) {
                a = a.substring(prefix.length()).trim();
            }
        }
        return sessions.containsKey(a) ? a : null;
    }

    public String newInviteCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                b.append(chars.charAt(random.nextInt(chars.length())));
            }
            boolean used = false;
            for (User u : users.values()) {
                used |= b.toString().equals(u.inviteCode);
            }
            if (!used) {
                return b.toString();
            }
        }
    }

    public String newSecret(int hexChars) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < hexChars; i++) {
            b.append(Character.forDigit(random.nextInt(16), 16));
        }
        return b.toString();
    }

    // ---- SMS codes -------------------------------------------------------------------------

    public SmsCode newCode(String phone, int aim, int type) {
        SmsCode c = new SmsCode();
        c.id = nextCodeId++;
        c.telephone = phone;
        c.aim = aim;
        c.type = type;
        c.code = String.format("%06d", random.nextInt(1_000_000));
        c.createdAt = System.currentTimeMillis();
        codes.add(c);
        return c;
    }

    public SmsCode lastCode(String phone) {
        for (int i = codes.size() - 1; i >= 0; i--) {
            if (codes.get(i).telephone.equals(phone)) {
                return codes.get(i);
            }
        }
        return null;
    }

    public SmsCode lastCode(String phone, int aim) {
        for (int i = codes.size() - 1; i >= 0; i--) {
            SmsCode c = codes.get(i);
            if (c.telephone.equals(phone) && c.aim == aim) {
                return c;
            }
        }
        return null;
    }

    /** The code with this id (or, with no id, the phone's latest) if phone and digits match and it is still usable. */
    public SmsCode matchCode(String phone, String idText, String digits) {
        SmsCode found = null;
        try {
            long id = Long.parseLong(idText.trim());
            for (SmsCode c : codes) {
                if (c.id == id) {
                    found = c;
                }
            }
        } catch (NumberFormatException e) {
            found = lastCode(phone);
        }
        if (found == null || !found.telephone.equals(phone) || !found.code.equals(digits.trim())
                || found.consumed || System.currentTimeMillis() - found.createdAt > smsValidMillis) {
            return null;
        }
        return found;
    }

    // ---- follows, posts, counters ----------------------------------------------------------

    public void follow(int follower, int followee) {
        follows.computeIfAbsent(follower, k -> new HashSet<>()).add(followee);
    }

    public boolean isFollowing(int follower, int followee) {
        Set<Integer> s = follows.get(follower);
        return s != null && s.contains(followee);
    }

    /** 1 none, 2 viewer follows other, 3 other follows viewer, 4 mutual. */
    public int relation(int viewer, int other) {
        boolean a = isFollowing(viewer, other);
        boolean b = isFollowing(other, viewer);
        return a && b ? 4 : a ? 2 : b ? 3 : 1;
    }

    public int fanCount(int userId) {
        int n = 0;
        for (Set<Integer> s : follows.values()) {
            n += s.contains(userId) ? 1 : 0;
        }
        return n;
    }

    public int replyCount(long postId) {
        int n = 0;
        for (Comment c : comments.values()) {
            n += c.postId == postId ? 1 : 0;
        }
        return n;
    }

    // ---- JSON shapes -------------------------------------------------------------------------

    /** The user object; relation_type is added when a viewer other than the user is given. */
    public JsonObject userJson(User u, User viewer, String origin) {
        int posts = 0;
        int accepting = 0;
        for (Post p : this.posts.values()) {
            if (p.userId == u.id) {
                posts++;
                accepting += p.solveStatus == 1 ? 1 : 0;
            }
        }
        int replies = 0;
        int accepted = 0;
        for (Comment c : comments.values()) {
            if (c.userId == u.id) {
                replies++;
                accepted += c.solveFlag == 1 ? 1 : 0;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("user_name", u.name);
        o.addProperty("user_photo_url", absolute(u.photoUrl, origin));
        o.addProperty("telephone_num", u.telephone);
        o.addProperty("account_balance", u.accountBalance);
        o.addProperty("cash_balance", u.cashBalance);
        o.addProperty("num_accepted", String.valueOf(accepted));
        o.addProperty("num_accepting", String.valueOf(accepting));
        o.addProperty("num_post", String.valueOf(posts));
        o.addProperty("num_reply", String.valueOf(replies));
        o.addProperty("num_search", String.valueOf(u.searchIds.size()));
        o.addProperty("constellation", constellation(u.birthDate));
        o.addProperty("gender", u.gender);
        o.addProperty("age", age(u.birthDate));
        o.addProperty("grade", u.grade);
        o.addProperty("birth_date", u.birthDate);
        o.addProperty("qq", u.qq);
        Set<Integer> f = follows.get(u.id);
        o.addProperty("attention_num", f == null ? 0 : f.size());
        o.addProperty("fan_num", fanCount(u.id));
        o.addProperty("invite_code", u.inviteCode);
        o.addProperty("user_type", u.userType);
        o.addProperty("used_invite_code", u.usedInviteCode);
        o.addProperty("user_certify", u.userCertify);
        o.addProperty("secret_user_id", u.secretId);
        o.addProperty("fclover_level", u.fcloverLevel);
        o.addProperty("real_name", u.realName);
        o.addProperty("identity", u.identity);
        if (viewer != null && viewer.id != u.id) {
            o.addProperty("relation_type", relation(viewer.id, u.id));
        }
        o.add("user_tag", u.userTag);
        o.addProperty("audio_supported", 1);
        return o;
    }

    public JsonObject postJson(Post p, User viewer, String origin) {
        JsonObject o = new JsonObject();
        o.addProperty("post_id", p.id);
        User author = users.get(p.userId);
        o.add("user", author == null ? null : userJson(author, viewer, origin));
        o.addProperty("image_search_id", p.imageSearchId);
        o.addProperty("post_type", p.postType);
        o.addProperty("shared_url", p.sharedUrl);
        o.addProperty("replys_count", replyCount(p.id));
        o.addProperty("grade", p.grade);
        o.addProperty("subject", p.subject);
        o.addProperty("question_information", p.questionInformation);
        o.addProperty("rewards", p.rewards);
        o.addProperty("solve_status", p.solveStatus);
        o.addProperty("post_target", p.postTarget);
        o.addProperty("photo_url", absolute(p.photoUrl, origin));
        o.addProperty("share_image_url", absolute(p.shareImageUrl, origin));
        o.addProperty("client_image_name", p.clientImageName);
        o.addProperty("is_spam", p.isSpam);
        o.addProperty("create_time", p.createTime);
        return o;
    }

    /** Seed data keeps server paths ("/files/a.png"); replies carry absolute URLs on the caller's origin. */
    public static String absolute(String url, String origin) {
        return url != null && url.startsWith("/") ? origin + url : url == null ? "" : url;
    }

    // ---- birth date ------------------------------------------------------------------------

    static LocalDate birth(String yyyymmdd) {
        try {
            return LocalDate.parse(yyyymmdd, DateTimeFormatter.BASIC_ISO_DATE);
        } catch (Exception e) {
            return null;
        }
    }

    public static String age(String birthDate) {
        LocalDate b = birth(birthDate);
        return b == null ? "" : String.valueOf(Period.between(b, LocalDate.now()).getYears());
    }

    public static String constellation(String birthDate) {
        LocalDate b = birth(birthDate);
        if (b == null) {
            return "";
        }
        String[] names = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
                "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
        int[] firstDay = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
        int m = b.getMonthValue();
        return b.getDayOfMonth() < firstDay[m - 1] ? names[m - 1] : names[m];
    }
}
