// Stand-in for the app's server: state of the question areas (image searches, answers, notes, messages, reports).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One per Store (kept beside it, not in it). Callers hold the Store lock, as for every handler.
 *
 * There is no recognition engine: an uploaded picture is matched by the SHA-1 of its bytes, or (for the
 * app's re-encoded crops) by its coarse look, against seeded answers (stubs/seed/answers.json), and
 * against adopted replies to posts about the same picture.
 */
public class QaState {

    /** A photo question. */
    public static class Search {
        public long id;
        public int userId;
        public String installId = "";
        public String sha1 = "";
        /** Name in Store.files, "" if no picture is held. */
        public String fileName = "";
        public long createTime;
        public final List<JsonObject> feedback = new ArrayList<>();
    }

    /** A seeded answer for one picture. */
    public static class Answer {
        public String html = "";
        public String grade = "";
        public String subject = "";
        public String knowledgePoint = "";
        public String summary = "";
    }

    public static class Note {
        public long id;
        /** "u:<user id>" or "i:<install id>". */
        public String owner;
        public long imageSearchId;
        public long postId;
        public int source = 2;
        /** 0 in the notebook, 1 removed. */
        public int status;
        public long createTime;
        public long updateTime;
    }

    public static class Message {
        public long id;
        public int toUserId;
        /** 1 answer to my question, 2 follow-up to me, 3 system. */
        public int type;
        public long postId;
        public long commentId;
        public int fromUserId;
        public String content = "";
        public boolean hasPic;
        public boolean hasAudio;
        public String targetUrl = "";
        public long createTime;
        public boolean received;
        public boolean read;
    }

    private static final Map<Store, QaState> ALL = new WeakHashMap<>();

    public final Store store;
    public final Map<Long, Search> searches = new LinkedHashMap<>();
    /** picture SHA-1 -> seeded answer. */
    public final Map<String, Answer> answers = new HashMap<>();
    /** picture SHA-1 -> coarse look of the seeded picture (see look()). */
    public final Map<String, int[]> answerLooks = new HashMap<>();
    public final Map<Long, Note> notes = new LinkedHashMap<>();
    public final Map<Long, Message> messages = new LinkedHashMap<>();
    public final List<JsonObject> reports = new ArrayList<>();
    public final List<JsonObject> exercises = new ArrayList<>();
    /** comment_feedback calls that did not adopt an answer. */
    public final List<JsonObject> ratings = new ArrayList<>();
    public final Map<Long, Integer> shares = new HashMap<>();
    /** install id -> push info fields. */
    public final Map<String, JsonObject> pushInfo = new HashMap<>();
    public long nextSearchId = 6000;
    public long nextNoteId = 1;
    public long nextMessageId = 1;
    public int nextFileNo = 1;
    /** Help posts one user may publish per day (/post/get_seek_help_info/, /post/pre_seek_for_help/). */
    public int helpPostsPerDay = 3;

    private QaState(Store store) {
        this.store = store;
    }

    public static QaState of(Store store) {
        synchronized (ALL) {
            QaState q = ALL.get(store);
            if (q == null) {
                q = new QaState(store);
                ALL.put(store, q);
                try {
                    q.seed(Paths.get(System.getProperty("standin.seed", "stubs/seed")));
                } catch (IOException e) {
                    throw new IllegalStateException("seed answers: " + e, e);
                }
            }
            return q;
        }
    }

    // ---- seed ------------------------------------------------------------------------------

    /** Searches behind the seeded posts, seeded answers, and the messages the seeded comments made. */
    private void seed(Path dir) throws IOException {
        for (Store.Post p : store.posts.values()) {
            if (p.imageSearchId > 0 && !searches.containsKey(p.imageSearchId)) {
                Search s = new Search();
                s.id = p.imageSearchId;
                s.userId = p.userId;
                s.createTime = p.createTime;
                String name = fileOf(p.photoUrl);
                if (name != null) {
                    s.fileName = name;
                    s.sha1 = sha1(store.files.get(name));
                }
                searches.put(s.id, s);
                nextSearchId = Math.max(nextSearchId, s.id + 1);
                Store.User u = store.users.get(p.userId);
                if (u != null) {
                    u.searchIds.add(s.id);
                }
            }
        }
        Path f = dir.resolve("answers.json");
        if (Files.exists(f)) {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                for (JsonElement e : JsonParser.parseReader(r).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    byte[] pic = store.files.get(o.get("picture").getAsString());
                    if (pic == null) {
                        continue;
                    }
                    Answer a = new Answer();
                    a.html = new String(Files.readAllBytes(dir.resolve(o.get("answer_html").getAsString())),
                            StandardCharsets.UTF_8);
                    a.grade = str(o, "grade");
                    a.subject = str(o, "subject");
                    a.knowledgePoint = str(o, "knowledge_point");
                    a.summary = str(o, "abstract");
                    answers.put(sha1(pic), a);
                    int[] look = look(pic);
                    if (look != null) {
                        answerLooks.put(sha1(pic), look);
                    }
                }
            }
        }
        for (Store.Comment c : store.comments.values()) {
            messagesFor(c);
        }
        System.out.println("[standin] questions: " + searches.size() + " searches, " + answers.size()
                + " seeded answers, " + messages.size() + " messages");
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // ---- pictures and answers --------------------------------------------------------------

    public static String sha1(byte[] data) {
        if (data == null) {
            return "";
        }
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(data)) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The coarse look of a picture: the mean red, green and blue of each cell of a 4x4 grid over it;
     * null when the bytes are no picture ImageIO reads.
     */
    public static int[] look(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
            if (img == null) {
                return null;
            }
            int[] look = new int[48];
            int w = img.getWidth();
            int h = img.getHeight();
            for (int cell = 0; cell < 16; cell++) {
                int x0 = cell % 4 * w / 4;
                int y0 = cell / 4 * h / 4;
                int x1 = Math.max(x0 + 1, (cell % 4 + 1) * w / 4);
                int y1 = Math.max(y0 + 1, (cell / 4 + 1) * h / 4);
                long r = 0, g = 0, b = 0, n = 0;
                for (int y = y0; y < y1 && y < h; y++) {
                    for (int x = x0; x < x1 && x < w; x++) {
                        int rgb = img.getRGB(x, y);
                        r += rgb >> 16 & 0xff;
                        g += rgb >> 8 & 0xff;
                        b += rgb & 0xff;
                        n++;
                    }
                }
                look[cell * 3] = (int) (r / n);
                look[cell * 3 + 1] = (int) (g / n);
                look[cell * 3 + 2] = (int) (b / n);
            }
            return look;
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    /** Two looks are the same picture when their cells differ by less than 10 per colour on average. */
    public static boolean sameLook(int[] a, int[] b) {
        long diff = 0;
        for (int i = 0; i < a.length; i++) {
            diff += Math.abs(a[i] - b[i]);
        }
        return diff < 10L * a.length;
    }

    public static String md5(String text) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Store.files name of a "/files/NAME" or ".../files/NAME" url, or null. */
    public String fileOf(String url) {
        int i = url == null ? -1 : url.indexOf("/files/");
        if (i < 0) {
            return null;
        }
        String name = url.substring(i + 7);
        return store.files.containsKey(name) ? name : null;
    }

    /** Keeps the bytes as a public file, returns its name. */
    public String saveFile(String prefix, String clientName, byte[] data) {
        String ext = ".jpg";
        int dot = clientName == null ? -1 : clientName.lastIndexOf('.');
        if (dot >= 0 && clientName.length() - dot <= 5) {
            ext = clientName.substring(dot).toLowerCase();
        }
        String name;
        do {
            name = prefix + (nextFileNo++) + ext;
        } while (store.files.containsKey(name));
        store.files.put(name, data);
        return name;
    }

    public Search newSearch(Store.User user, String installId, String fileName) {
        Search s = new Search();
        s.id = nextSearchId++;
        s.userId = user == null ? 0 : user.id;
        s.installId = installId;
        s.fileName = fileName == null ? "" : fileName;
        s.sha1 = fileName == null ? "" : sha1(store.files.get(fileName));
        s.createTime = now();
        searches.put(s.id, s);
        if (user != null) {
            user.searchIds.add(s.id);
        }
        return s;
    }

    /** The picture SHA-1 of a post: of its photo file, else of its image search; "" if none. */
    public String postSha1(Store.Post p) {
        String name = fileOf(p.photoUrl);
        if (name != null) {
            return sha1(store.files.get(name));
        }
        Search s = searches.get(p.imageSearchId);
        return s == null ? "" : s.sha1;
    }

    /**
     * The answer held for this search: a seeded answer for the same picture, else the adopted reply
     * to a post on the same picture (or on this very search); null while there is none.
     */
    public Answer answerFor(Search s) {
        if (!s.sha1.isEmpty() && answers.containsKey(s.sha1)) {
            return answers.get(s.sha1);
        }
        // the app sends its own crop of the photo, re-encoded: match seeded pictures by their look too
        int[] look = s.fileName.isEmpty() ? null : look(store.files.get(s.fileName));
        if (look != null) {
            for (Map.Entry<String, int[]> e : answerLooks.entrySet()) {
                if (sameLook(look, e.getValue())) {
                    return answers.get(e.getKey());
                }
            }
        }
        for (Store.Post p : store.posts.values()) {
            boolean same = p.imageSearchId == s.id || (!s.sha1.isEmpty() && s.sha1.equals(postSha1(p)));
            if (!same) {
                continue;
            }
            for (Store.Comment c : store.comments.values()) {
                if (c.postId == p.id && c.solveFlag == 1) {
                    return answerFromComment(p, c);
                }
            }
        }
        return null;
    }

    /** The page of an adopted answer: the question text and all the answerer's replies on the post, in order. */
    private Answer answerFromComment(Store.Post p, Store.Comment adopted) {
        Store.User u = store.users.get(adopted.userId);
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>");
        if (!p.questionInformation.isEmpty()) {
            b.append("<p class=\"question\">").append(esc(p.questionInformation)).append("</p>");
        }
        b.append("<div class=\"answer\">");
        for (Store.Comment c : store.comments.values()) {
            if (c.postId != p.id || c.userId != adopted.userId) {
                continue;
            }
            if (!c.content.isEmpty()) {
                b.append("<p>").append(esc(c.content).replace("\n", "<br>")).append("</p>");
            }
            if (!c.imageUrl.isEmpty()) {
                b.append("<img src=\"").append(esc(c.imageUrl)).append("\" style=\"max-width:100%\">");
            }
        }
        b.append("</div><p class=\"author\">解答：").append(esc(u == null ? "" : u.name)).append("</p></body></html>");
        Answer a = new Answer();
        a.html = b.toString();
        a.grade = p.grade;
        a.subject = p.subject;
        a.summary = p.questionInformation;
        return a;
    }

    public static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A photo question's result item; is_figured_out 1 answered, 2 no answer yet. */
    public JsonObject resultJson(Search s, String owner, String origin) {
        JsonObject o = new JsonObject();
        Answer a = answerFor(s);
        // pictures in the page are loaded without a base URL, so they need the full address
        String html = a == null ? "" : a.html.replace("src=\"/files/", "src=\"" + origin + "/files/");
        o.addProperty("image_search_id", s.id);
        o.addProperty("image_url", s.fileName.isEmpty() ? "" : origin + "/files/" + s.fileName);
        o.addProperty("is_figured_out", a == null ? 2 : 1);
        o.addProperty("answer_html_content", html);
        o.addProperty("grade", a == null ? "" : a.grade);
        o.addProperty("subject", a == null ? "" : a.subject);
        o.addProperty("knowledge_point", a == null ? "" : a.knowledgePoint);
        o.addProperty("abstract", a == null ? "" : a.summary);
        o.addProperty("in_my_notebook", noteFor(owner, s.id, 0) == null ? 0 : 1);
        o.addProperty("answer_md5", a == null ? "" : md5(html));
        o.addProperty("cost_time", a == null ? 0 : Math.max(1, now() - s.createTime));
        o.addProperty("recognized_tag", 0);
        o.addProperty("enabled_to_square", 0);
        return o;
    }

    // ---- notes -----------------------------------------------------------------------------

    public static String owner(Req r) {
        return r.user != null ? "u:" + r.user.id : "i:" + r.installId();
    }

    /** The owner's live note on this search or post, or null. */
    public Note noteFor(String owner, long imageSearchId, long postId) {
        for (Note n : notes.values()) {
            if (n.owner.equals(owner) && n.status == 0 && (postId != 0 ? n.postId == postId
                    : imageSearchId != 0 && n.postId == 0 && n.imageSearchId == imageSearchId)) {
                return n;
            }
        }
        return null;
    }

    public JsonObject noteJson(Note n, String origin) {
        JsonObject o = new JsonObject();
        o.addProperty("note_id", n.id);
        o.addProperty("image_search_id", n.imageSearchId);
        o.addProperty("post_id", n.postId);
        o.addProperty("note_source", n.source);
        o.addProperty("status", n.status);
        o.addProperty("create_time", n.createTime);
        o.addProperty("update_time", n.updateTime);
        Search s = searches.get(n.imageSearchId);
        Answer a = s == null ? null : answerFor(s);
        Store.Post p = store.posts.get(n.postId);
        if (p != null) {
            o.addProperty("image_url", Store.absolute(p.photoUrl, origin));
            o.addProperty("grade", p.grade);
            o.addProperty("subject", p.subject);
            o.addProperty("abstract", p.questionInformation);
        } else {
            o.addProperty("image_url", s == null || s.fileName.isEmpty() ? "" : origin + "/files/" + s.fileName);
            o.addProperty("grade", a == null ? "" : a.grade);
            o.addProperty("subject", a == null ? "" : a.subject);
            o.addProperty("abstract", a == null ? "" : a.summary);
        }
        return o;
    }

    // ---- comments and messages -------------------------------------------------------------

    public JsonObject commentJson(Store.Comment c, Store.User viewer, String origin) {
        JsonObject o = new JsonObject();
        o.addProperty("comment_id", c.id);
        o.addProperty("post_id", c.postId);
        Store.User u = store.users.get(c.userId);
        Store.User ru = c.replyUserId > 0 ? store.users.get(c.replyUserId) : null;
        o.add("user", u == null ? null : store.userJson(u, viewer, origin));
        o.add("reply_user", ru == null ? null : store.userJson(ru, viewer, origin));
        o.addProperty("content", c.content);
        o.addProperty("image_url", Store.absolute(c.imageUrl, origin));
        o.addProperty("audio_url", Store.absolute(c.audioUrl, origin));
        o.addProperty("solve_flag", c.solveFlag);
        o.addProperty("create_time", c.createTime);
        return o;
    }

    /**
     * The messages a new comment makes: "answers me" (type 1) for the post's author when someone else
     * comments, "asks me" (type 2) for the user the comment replies to.
     */
    public void messagesFor(Store.Comment c) {
        Store.Post p = store.posts.get(c.postId);
        if (p == null) {
            return;
        }
        if (p.userId != c.userId) {
            addMessage(p.userId, 1, c);
        }
        if (c.replyUserId > 0 && c.replyUserId != c.userId && c.replyUserId != p.userId) {
            addMessage(c.replyUserId, 2, c);
        }
    }

    private void addMessage(int to, int type, Store.Comment c) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.toUserId = to;
        m.type = type;
        m.postId = c.postId;
        m.commentId = c.id;
        m.fromUserId = c.userId;
        m.content = c.content;
        m.hasPic = !c.imageUrl.isEmpty();
        m.hasAudio = !c.audioUrl.isEmpty();
        m.createTime = c.createTime;
        messages.put(m.id, m);
    }

    public Message systemMessage(int to, long postId, String content) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.toUserId = to;
        m.type = 3;
        m.postId = postId;
        m.content = content;
        m.createTime = now();
        messages.put(m.id, m);
        return m;
    }

    public JsonObject messageJson(Message m, String origin) {
        JsonObject o = new JsonObject();
        Store.User from = store.users.get(m.fromUserId);
        o.addProperty("message_id", m.id);
        o.addProperty("type", m.type);
        o.addProperty("post_id", m.postId);
        o.addProperty("comment_id", m.commentId);
        o.addProperty("user_id", m.fromUserId);
        o.addProperty("user_name", from == null ? "" : from.name);
        o.addProperty("user_icon", from == null ? "" : Store.absolute(from.photoUrl, origin));
        o.addProperty("content", m.content);
        o.addProperty("has_pic", m.hasPic ? 1 : 0);
        o.addProperty("has_audio", m.hasAudio ? 1 : 0);
        o.addProperty("create_time", m.createTime);
        o.addProperty("target_url", m.targetUrl);
        // The picture of the post the message is about (the message list shows it beside the row).
        Store.Post post = store.posts.get(m.postId);
        o.addProperty("pic_url", post == null ? "" : Store.absolute(post.photoUrl, origin));
        o.addProperty("is_read", m.read ? 1 : 0);
        o.addProperty("is_received", m.received ? 1 : 0);
        return o;
    }

    public Store.Comment addComment(Store.Post p, Store.User u, int replyUserId, String content, String imageUrl,
                                    String audioUrl) {
        Store.Comment c = new Store.Comment();
        c.id = store.nextCommentId++;
        c.postId = p.id;
        c.userId = u.id;
        c.replyUserId = replyUserId;
        c.content = content;
        c.imageUrl = imageUrl;
        c.audioUrl = audioUrl;
        c.createTime = now();
        store.comments.put(c.id, c);
        messagesFor(c);
        return c;
    }

    /** Help posts this user published since local midnight (server time). */
    public int helpPostsToday(int userId) {
        long midnight = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
        int n = 0;
        for (Store.Post p : store.posts.values()) {
            n += p.userId == userId && p.createTime >= midnight && p.postType != 1 ? 1 : 0;
        }
        return n;
    }

    public static JsonArray list(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) {
            a.add(o);
        }
        return a;
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
