// Stand-in for the app's server: English dictionary lookup and the user's word book.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Word search, collecting a word, the word book. Seed: en_words.json. */
public class WordApi {

    public static final int PAGE_SIZE = 20;

    static class Word {
        long id;
        String word;
        String phonetic;
        String explain;
        List<String> examples;
    }

    private final Map<Long, Word> words = new TreeMap<>();
    /** user id -> collected word ids. */
    private final Map<Integer, Set<Long>> collected = new HashMap<>();

    public static void register(StandInServer s) {
        WordApi a = new WordApi();
        for (JsonObject o : Seeds.objects("en_words.json")) {
            Word w = new Word();
            w.id = Seeds.num(o, "word_id", a.words.size() + 1);
            w.word = Seeds.str(o, "word", "");
            w.phonetic = Seeds.str(o, "phonetic", "");
            w.explain = Seeds.str(o, "explain", "");
            w.examples = Seeds.strings(o, "examples");
            a.words.put(w.id, w);
        }
        s.route("/en_words/search/", a::search);
        s.route("/en_words/collect/", a::collect);
        s.route("/en_words/collection/", a::collection);
    }

    private boolean isCollected(Store.User u, long wordId) {
        return u != null && collected.getOrDefault(u.id, new TreeSet<>()).contains(wordId);
    }

    /** words = the word (case and surrounding space ignored). */
    Reply search(Req r) {
        String q = r.param("words").toLowerCase();
        if (q.isEmpty()) {
            return Reply.meta(Reply.Status.PARAM_ERROR, "参数错误", null);
        }
        JsonObject data = new JsonObject();
        for (Word w : words.values()) {
            if (w.word.equalsIgnoreCase(q)) {
                data.addProperty("is_find", 1);
                data.addProperty("word_id", w.id);
                data.addProperty("word", w.word);
                data.addProperty("collected", isCollected(r.user, w.id) ? 1 : 0);
                data.addProperty("content", content(w, isCollected(r.user, w.id)));
                return Reply.meta(0, "", data);
            }
        }
        data.addProperty("is_find", 0);
        data.addProperty("word_id", 0);
        data.addProperty("content", "");
        return Reply.meta(0, "没有找到这个单词", data);
    }

    /** The explanation page; its star calls english_word_collection.collectWord and the app calls updateFavorite. */
    private static String content(Word w, boolean collected) {
        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
                .append("<style>body{font-family:sans-serif;margin:12px}#star{font-size:24px;float:right}")
                .append(".ex{color:#666}</style><script>var fav=").append(collected ? 1 : 0).append(";")
                .append("function updateFavorite(f){fav=f;document.getElementById('star').innerHTML=f?'\\u2605':'\\u2606';}")
                .append("function toggle(){if(window.english_word_collection)")
                .append("english_word_collection.collectWord(JSON.stringify({collect:!fav}));}")
                .append("</script></head><body><span id=\"star\" onclick=\"toggle()\">")
                .append(collected ? "&#9733;" : "&#9734;").append("</span><h2>").append(Seeds.html(w.word))
                .append("</h2>");
        if (!w.phonetic.isEmpty()) {
            b.append("<p>/").append(Seeds.html(w.phonetic)).append("/</p>");
        }
        b.append("<p>").append(Seeds.html(w.explain)).append("</p>");
        for (String e : w.examples) {
            b.append("<p class=\"ex\">").append(Seeds.html(e)).append("</p>");
        }
        return b.append("</body></html>").toString();
    }

    /** word_id, action 1 add, 0 remove. */
    Reply collect(Req r) {
        if (r.user == null) {
            return Reply.meta(Reply.Status.NOT_LOGGED_IN, "请先登录", null);
        }
        long id = r.longParam("word_id", 0);
        if (!words.containsKey(id)) {
            return Reply.meta(Reply.Status.NOT_EXIST, "单词不存在", null);
        }
        int action = r.intParam("action", -1);
        Set<Long> mine = collected.computeIfAbsent(r.user.id, k -> new TreeSet<>());
        if (action == 1) {
            mine.add(id);
        } else if (action == 0) {
            mine.remove(id);
        } else {
            return Reply.meta(Reply.Status.PARAM_ERROR, "参数错误", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("word_id", id);
        data.addProperty("collected", action);
        return Reply.meta(0, action == 1 ? "已加入单词本" : "已移出单词本", data);
    }

    /** The caller's word book in ascending word id, ids above start_id. */
    Reply collection(Req r) {
        if (r.user == null) {
            return Reply.meta(Reply.Status.NOT_LOGGED_IN, "请先登录", null);
        }
        long start = r.longParam("start_id", 0);
        JsonArray list = new JsonArray();
        List<Long> ids = new ArrayList<>(collected.getOrDefault(r.user.id, new TreeSet<>()));
        for (long id : ids) {
            Word w = words.get(id);
            if (id > start && list.size() < PAGE_SIZE) {
                JsonObject o = new JsonObject();
                o.addProperty("id", w.id);
                o.addProperty("word", w.word);
                o.addProperty("explain", w.explain);
                o.addProperty("collected", 1);
                list.add(o);
            }
        }
        JsonObject data = new JsonObject();
        data.add("words", list);
        return Reply.meta(0, "", data);
    }
}
