// Stand-in for the app's server: Chinese and English compositions, proverbs, collections, detail pages.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Twelve paths: six without lang (Chinese), six with ?lang=en. Envelope B, lists in
 * data.paper, paging by start_id = id of the last item. Seed: compositions.json. Each item's url is a page here,
 * /composition/page/ID/. Paper types: Chinese 1-4 are the four special columns; English 1 composition,
 * 2 template, 3 proverb; special_paper?lang=en with paper_type 6 lists the proverbs.
 */
public class CompositionApi {

    public static final int PAGE_SIZE = 10;
    public static final int HOT_SIZE = 6;
    public static final int HOT_QUERY_SIZE = 8;
    /** paper_type of the English proverb list request, and the type proverbs carry. */
    public static final int PROVERB_LIST_TYPE = 6;
    public static final int PROVERB_TYPE = 3;

    static class Paper {
        String id;
        String lang;
        int type;
        int index;
        String grade = "";
        String kind = "";
        String title = "";
        String text = "";
        String chinese = "";
        String english = "";
        int hot;
        int views;
    }

    static class Collected {
        int userId;
        String paperId;
        String lang;
        int type;
        long time;
        long seq;
    }

    private final Map<String, Paper> papers = new LinkedHashMap<>();
    private final List<Collected> collections = new ArrayList<>();
    private final Map<String, List<String>> seedQueries = new HashMap<>();
    /** lang -> query -> times searched. */
    private final Map<String, Map<String, Integer>> searchLog = new HashMap<>();
    private final Random random = new Random();
    private long nextSeq = 1;

    public static void register(StandInServer s) {
        CompositionApi a = new CompositionApi();
        JsonElement seed = Seeds.read("compositions.json");
        if (seed.isJsonObject()) {
            JsonObject root = seed.getAsJsonObject();
            JsonObject hq = root.has("hot_query") ? root.getAsJsonObject("hot_query") : new JsonObject();
            a.seedQueries.put("cn", Seeds.strings(hq, "cn"));
            a.seedQueries.put("en", Seeds.strings(hq, "en"));
            for (JsonElement e : root.getAsJsonArray("papers")) {
                JsonObject o = e.getAsJsonObject();
                Paper p = new Paper();
                p.id = Seeds.str(o, "paper_id", "x" + a.papers.size());
                p.lang = Seeds.str(o, "lang", "cn");
                p.type = (int) Seeds.num(o, "paper_type", 1);
                p.index = a.papers.size();
                p.grade = Seeds.str(o, "grade", "");
                p.kind = Seeds.str(o, "kind", "");
                p.title = Seeds.str(o, "title", "");
                p.text = Seeds.str(o, "text", "");
                p.chinese = Seeds.str(o, "chinese", "");
                p.english = Seeds.str(o, "english", "");
                p.hot = (int) Seeds.num(o, "hot", 0);
                a.papers.put(p.id, p);
            }
        }
        s.route("/composition/hot/", a::hot);
        s.route("/composition/search/", a::search);
        s.route("/composition/special_paper/", a::specialPaper);
        s.route("/composition/collect_status/", a::collectStatus);
        s.route("/composition/collect/", a::collect);
        s.route("/composition/collection_book/", a::collectionBook);
        s.routePrefix("/composition/page/", a::page);
    }

    private static String lang(Req r) {
        return "en".equals(r.param("lang")) ? "en" : "cn";
    }

    /** Chinese: characters other than white space; English: words. */
    static int words(Paper p) {
        if (p.lang.equals("en")) {
            Matcher m = Pattern.compile("[A-Za-z']+").matcher(p.text);
            int n = 0;
            while (m.find()) {
                n++;
            }
            return n;
        }
        return p.text.replaceAll("\\s", "").length();
    }

    private int collectCount(Paper p) {
        int n = 0;
        for (Collected c : collections) {
            n += c.paperId.equals(p.id) ? 1 : 0;
        }
        return n;
    }

    private Collected collected(Store.User u, String paperId) {
        if (u != null) {
            for (Collected c : collections) {
                if (c.userId == u.id && c.paperId.equals(paperId)) {
                    return c;
                }
            }
        }
        return null;
    }

    private JsonObject item(Paper p, Store.User viewer, String origin, int type) {
        String abs = p.text.replaceAll("\\s+", " ").trim();
        JsonObject o = new JsonObject();
        o.addProperty("paper_id", p.id);
        o.addProperty("id", p.id);
        o.addProperty("title", p.title);
        o.addProperty("abstract", abs.length() > 40 ? abs.substring(0, 40) + "…" : abs);
        o.addProperty("url", origin + "/composition/page/" + p.id + "/");
        o.addProperty("paper_type", p.type);
        o.addProperty("type", type);
        o.addProperty("grade", p.grade);
        o.addProperty("kind", p.kind);
        o.addProperty("words", words(p));
        o.addProperty("chinese", p.chinese);
        o.addProperty("english", p.english);
        o.addProperty("collect_status", collected(viewer, p.id) == null ? 0 : 1);
        return o;
    }

    private Reply list(String key, List<Paper> found, Req r) {
        JsonArray a = new JsonArray();
        for (Paper p : found) {
            a.add(item(p, r.user, r.origin(), p.type));
        }
        JsonObject data = new JsonObject();
        data.add(key, a);
        return Reply.meta(0, "", data);
    }

    /** The page of found (in seed order) after the paper start_id ("0" or unknown: from the top). */
    private List<Paper> pageAfter(List<Paper> found, String startId) {
        Paper start = papers.get(startId);
        List<Paper> page = new ArrayList<>();
        for (Paper p : found) {
            if ((start == null || p.index > start.index) && page.size() < PAGE_SIZE) {
                page.add(p);
            }
        }
        return page;
    }

    /** grade_kind_words (Chinese, "不限" = any) or grade (English). */
    private static boolean matchesFilters(Paper p, String filters) {
        String[] f = filters.split("_");
        if (f.length > 0 && !any(f[0]) && !Seeds.stage(p.grade).equals(Seeds.stage(f[0]))) {
            return false;
        }
        if (f.length > 1 && !any(f[1]) && !p.kind.equals(f[1])) {
            return false;
        }
        if (f.length > 2 && !any(f[2])) {
            int w = words(p);
            String[] range = f[2].split("-");
            try {
                int lo = Integer.parseInt(range[0].trim());
                int hi = range.length > 1 ? Integer.parseInt(range[1].trim()) : Integer.MAX_VALUE;
                return w >= lo && w < hi;
            } catch (NumberFormatException e) {
                return true;
            }
        }
        return true;
    }

    private static boolean any(String slot) {
        return slot.trim().isEmpty() || slot.trim().equals("不限");
    }

    private double score(Paper p) {
        return p.hot + p.views + 10.0 * collectCount(p);
    }

    Reply hot(Req r) {
        String lang = lang(r);
        List<Paper> found = new ArrayList<>();
        for (Paper p : papers.values()) {
            if (p.lang.equals(lang) && !isProverb(p)) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparingDouble(this::score).reversed());
        // the most searched queries first, then the seeded ones
        Set<String> queries = new LinkedHashSet<>();
        List<Map.Entry<String, Integer>> log = new ArrayList<>(searchLog.getOrDefault(lang, new HashMap<>()).entrySet());
        log.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        for (Map.Entry<String, Integer> e : log) {
            queries.add(e.getKey());
        }
        queries.addAll(seedQueries.getOrDefault(lang, new ArrayList<>()));
        List<String> top = new ArrayList<>(queries).subList(0, Math.min(HOT_QUERY_SIZE, queries.size()));
        JsonObject data = new JsonObject();
        JsonArray hot = new JsonArray();
        for (Paper p : found.subList(0, Math.min(HOT_SIZE, found.size()))) {
            hot.add(item(p, r.user, r.origin(), p.type));
        }
        data.add("hot_paper", hot);
        data.add("hot_query", Seeds.array(top));
        return Reply.meta(0, "", data);
    }

    private static boolean isProverb(Paper p) {
        return p.lang.equals("en") && p.type == PROVERB_TYPE;
    }

    /** query: all words must occur in title, text or kind; filters as above. */
    Reply search(Req r) {
        String lang = lang(r);
        String query = r.param("query");
        String startId = r.param("start_id");
        if (!query.isEmpty() && (startId.isEmpty() || startId.equals("0"))) {
            searchLog.computeIfAbsent(lang, k -> new HashMap<>()).merge(query, 1, Integer::sum);
        }
        List<Paper> found = new ArrayList<>();
        for (Paper p : papers.values()) {
            if (!p.lang.equals(lang) || isProverb(p) || !matchesFilters(p, r.param("filters"))) {
                continue;
            }
            String hay = (p.title + " " + p.text + " " + p.kind).toLowerCase();
            boolean all = true;
            for (String term : query.toLowerCase().split("\\s+")) {
                all &= hay.contains(term);
            }
            if (all) {
                found.add(p);
            }
        }
        return list("paper", pageAfter(found, startId), r);
    }

    /** Chinese: paper_type (column 1-4) and filters; English: paper_type (6 = proverbs) and sub_type (0 = all). */
    Reply specialPaper(Req r) {
        String lang = lang(r);
        int type = r.intParam("paper_type", -1);
        if (type < 0) {
            return Reply.meta(Reply.Status.PARAM_ERROR, "参数错误", null);
        }
        String startId = r.param("start_id");
        List<Paper> found = new ArrayList<>();
        boolean proverbs = lang.equals("en") && (type == PROVERB_LIST_TYPE || type == PROVERB_TYPE);
        for (Paper p : papers.values()) {
            if (!p.lang.equals(lang)) {
                continue;
            }
            if (proverbs ? isProverb(p) : p.type == type && !isProverb(p) && matchesFilters(p, r.param("filters"))) {
                found.add(p);
            }
        }
        if (proverbs && (startId.isEmpty() || startId.equals("0"))) {
            // the proverb screen always asks for start_id 0; a new order makes its refresh button show others
            Collections.shuffle(found, random);
            return list("paper", found.subList(0, Math.min(PAGE_SIZE, found.size())), r);
        }
        return list("paper", pageAfter(found, startId), r);
    }

    Reply collectStatus(Req r) {
        Paper p = papers.get(r.param("paper_id"));
        if (p == null || !p.lang.equals(lang(r))) {
            return Reply.meta(Reply.Status.NOT_EXIST, "文章不存在", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("collect_status", collected(r.user, p.id) == null ? 0 : 1);
        data.addProperty("collect_count", collectCount(p));
        return Reply.meta(0, "", data);
    }

    /** action 1 collect, 2 cancel; English requests also carry the paper_type the collection keeps. */
    Reply collect(Req r) {
        if (r.user == null) {
            return Reply.meta(Reply.Status.NOT_LOGGED_IN, "请先登录", null);
        }
        Paper p = papers.get(r.param("paper_id"));
        if (p == null || !p.lang.equals(lang(r))) {
            return Reply.meta(Reply.Status.NOT_EXIST, "文章不存在", null);
        }
        int action = r.intParam("action", 0);
        Collected c = collected(r.user, p.id);
        if (action == 1) {
            if (c == null) {
                c = new Collected();
                c.userId = r.user.id;
                c.paperId = p.id;
                c.lang = p.lang;
                c.type = r.intParam("paper_type", p.type);
                c.time = Seeds.now();
                c.seq = nextSeq++;
                collections.add(c);
            }
        } else if (action == 2) {
            collections.remove(c);
        } else {
            return Reply.meta(Reply.Status.PARAM_ERROR, "参数错误", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("collect_status", action == 1 ? 1 : 0);
        return Reply.meta(0, action == 1 ? "收藏成功" : "取消收藏成功", data);
    }

    /** The caller's collection of this language, newest first, after the item start_id. */
    Reply collectionBook(Req r) {
        if (r.user == null) {
            return Reply.meta(Reply.Status.NOT_LOGGED_IN, "请先登录", null);
        }
        String lang = lang(r);
        List<Collected> mine = new ArrayList<>();
        for (Collected c : collections) {
            if (c.userId == r.user.id && c.lang.equals(lang)) {
                mine.add(c);
            }
        }
        mine.sort(Comparator.comparingLong((Collected c) -> c.seq).reversed());
        String startId = r.param("start_id");
        int from = 0;
        for (int i = 0; i < mine.size(); i++) {
            if (mine.get(i).paperId.equals(startId)) {
                from = i + 1;
            }
        }
        JsonArray a = new JsonArray();
        for (Collected c : mine.subList(from, Math.min(from + PAGE_SIZE, mine.size()))) {
            JsonObject o = item(papers.get(c.paperId), r.user, r.origin(), c.type);
            o.addProperty("collect_time", c.time);
            a.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("paper", a);
        return Reply.meta(0, "", data);
    }

    /** The detail page an item's url points at; each view adds to the paper's hot score. */
    Reply page(Req r) {
        Paper p = papers.get(r.path.substring("/composition/page/".length()).replace("/", ""));
        if (p == null) {
            return Reply.notFound();
        }
        p.views++;
        StringBuilder b = new StringBuilder();
        if (isProverb(p)) {
            b.append("<h3>").append(Seeds.html(p.english)).append("</h3><p>").append(Seeds.html(p.chinese))
                    .append("</p>");
        } else {
            b.append("<h3>").append(Seeds.html(p.title)).append("</h3><p style=\"color:#999\">")
                    .append(Seeds.html(p.grade + (p.kind.isEmpty() ? "" : " · " + p.kind) + " · " + words(p)
                            + (p.lang.equals("en") ? " words" : "字"))).append("</p>");
            for (String para : p.text.split("\n")) {
                b.append("<p>").append(Seeds.html(para)).append("</p>");
            }
        }
        return Seeds.page(isProverb(p) ? p.english : p.title, "", b.toString());
    }
}
