// Stand-in for the app's server: statistics, install records, user feedback, app update, loading pages.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Seeds: app_release.json, loading_pages.json (their
 * pictures are seed files under /files/). The update APK is a small zip made at start and kept as a public
 * file, /files/APK_NAME.
 */
public class MiscApi {

    static class Event {
        final String kind;
        final String installId;
        final Integer userId;
        final Map<String, String> params;
        final long time = Seeds.now();

        Event(String kind, Req r) {
            this.kind = kind;
            this.installId = r.installId();
            this.userId = r.user == null ? null : r.user.id;
            this.params = new HashMap<>(r.params);
        }
    }

    private final Store store;
    /** Write-only logs: actions, afantix views, feedback. */
    final List<Event> events = new ArrayList<>();
    final Map<String, Integer> afantixCounts = new HashMap<>();
    private JsonObject release = new JsonObject();
    private final List<JsonObject> loadingPages = new ArrayList<>();
    private int nextFeedbackId = 1;

    private MiscApi(Store store) {
        this.store = store;
    }

    public static void register(StandInServer s) throws IOException {
        MiscApi a = new MiscApi(s.store());
        JsonElement rel = Seeds.read("app_release.json");
        if (rel.isJsonObject()) {
            a.release = rel.getAsJsonObject();
            String apk = Seeds.str(a.release, "apk_name", "app-update.apk");
            if (!s.store().files.containsKey(apk)) {
                s.store().files.put(apk, a.makeApk(Seeds.str(a.release, "version", "")));
            }
        }
        a.loadingPages.addAll(Seeds.objects("loading_pages.json"));
        s.route("/statistic/action/", a::action);
        s.route("/install_record/", a::installRecord);
        s.route("/image_search/afantix_statistic/", a::afantix);
        s.route("/image_search/submit_user_feedback/", a::feedback);
        s.route("/apps/update/", a::update);
        s.route("/system/get_loading_pages/", a::loadingPages);
    }

    /** A small zip standing for the new version's APK. */
    private byte[] makeApk(String version) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("stand-in update package, version " + version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** action (e.g. homework_today_i_am_live); the reply is not read by the app. */
    Reply action(Req r) {
        if (r.param("action").isEmpty()) {
            return Reply.array(Reply.Status.PARAM_ERROR, "参数错误");
        }
        events.add(new Event("action", r));
        return Reply.array(0, "");
    }

    /** install_id, upload_time, from_version, to_version. */
    Reply installRecord(Req r) {
        if (r.param("to_version").isEmpty()) {
            return Reply.array(Reply.Status.PARAM_ERROR, "参数错误");
        }
        store.installs.add(new HashMap<>(r.params));
        return Reply.array(0, "");
    }

    /** image_search_id: counts views of the answer page's "about" link. */
    Reply afantix(Req r) {
        String id = r.param("image_search_id");
        if (id.isEmpty()) {
            return Reply.array(Reply.Status.PARAM_ERROR, "参数错误");
        }
        int n = afantixCounts.merge(id, 1, Integer::sum);
        JsonObject data = new JsonObject();
        data.addProperty("image_search_id", id);
        data.addProperty("count", n);
        return Reply.array(0, "", data);
    }

    /** feedback, contact_info, tutor_record_id, user_id; form or multipart with screenshot file parts. */
    Reply feedback(Req r) {
        if (r.param("feedback").isEmpty() && r.files.isEmpty()) {
            return Reply.array(Reply.Status.PARAM_ERROR, "请填写反馈内容");
        }
        int id = nextFeedbackId++;
        Event e = new Event("feedback", r);
        JsonArray shots = new JsonArray();
        int i = 0;
        for (Req.FilePart f : r.files.values()) {
            if (f.bytes.length == 0) {
                continue;
            }
            String lower = f.filename == null ? "" : f.filename.toLowerCase();
            String ext = lower.endsWith(".png") ? ".png" : lower.matches(".*\\.jpe?g") ? ".jpg" : ".bin";
            String name = "feedback_" + id + "_" + (++i) + ext;
            store.files.put(name, f.bytes);
            e.params.put("screenshot_" + i, name);
            shots.add(r.origin() + "/files/" + name);
        }
        events.add(e);
        System.out.println("[standin] feedback #" + id + " (" + shots.size() + " screenshots): " + r.param("feedback"));
        JsonObject data = new JsonObject();
        data.addProperty("feedback_id", id);
        data.add("screenshot_urls", shots);
        return Reply.array(0, "感谢你的反馈", data);
    }

    /** ?version=&internal_version=&channel=&platform=a: update 1 when the seeded release is newer. */
    Reply update(Req r) {
        JsonObject data = new JsonObject();
        int relInternal = (int) Seeds.num(release, "internal_version", 0);
        String relVersion = Seeds.str(release, "version", "");
        long clientInternal = r.longParam("internal_version", -1);
        boolean newer = !relVersion.isEmpty() && (clientInternal >= 0 ? relInternal > clientInternal
                : compareVersions(relVersion, r.param("version")) > 0);
        if (!newer) {
            data.addProperty("update", 0);
            return Reply.array(0, "", data);
        }
        String apk = Seeds.str(release, "apk_name", "app-update.apk");
        byte[] file = store.files.get(apk);
        data.addProperty("update", 1);
        data.addProperty("front_or_back", Seeds.num(release, "front_or_back", 2));
        data.addProperty("need_confirm", Seeds.num(release, "need_confirm", 1));
        data.addProperty("update_url", r.origin() + "/files/" + apk);
        data.addProperty("version", relVersion);
        data.addProperty("message_title", Seeds.str(release, "message_title", ""));
        data.addProperty("message_content", Seeds.str(release, "message_content", ""));
        data.addProperty("time", Seeds.str(release, "time", ""));
        data.addProperty("internal_version", relInternal);
        data.addProperty("button_content", Seeds.str(release, "button_content", "立即更新"));
        data.addProperty("update_image_url", "");
        data.addProperty("apk_size", file == null ? 0 : file.length);
        data.addProperty("apk_md5", file == null ? "" : md5(file));
        return Reply.array(0, "", data);
    }

    /** Dotted numbers: "1.10.0" > "1.9". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int part(String[] p, int i) {
        try {
            return i < p.length ? Integer.parseInt(p[i].replaceAll("\\D.*", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * platform, device_pixel. Pages not yet expired whose two pictures exist here, by priority; page_info and
     * activity_info are flat objects (the app splices them as text), with the pictures' MD5s.
     */
    Reply loadingPages(Req r) {
        List<JsonObject> live = new ArrayList<>();
        for (JsonObject p : loadingPages) {
            boolean assets = store.files.containsKey(Seeds.str(p, "image_ad", ""))
                    && store.files.containsKey(Seeds.str(p, "image_bg", ""));
            if (Seeds.num(p, "expire_time", 0) > Seeds.now() && assets) {
                live.add(p);
            }
        }
        live.sort(Comparator.comparingLong(p -> Seeds.num(p, "priority", 0)));
        JsonArray pages = new JsonArray();
        for (JsonObject p : live) {
            JsonObject info = new JsonObject();
            for (String k : new String[] {"page_id", "activity_id", "expire_time", "priority", "next_show_time",
                    "show_times", "first_show_time", "show_time", "show_countdown", "show_skip", "show_activity",
                    "content_type", "post_id"}) {
                info.addProperty(k, Seeds.num(p, k, 0));
            }
            info.addProperty("web_url", flat(Store.absolute(Seeds.str(p, "web_url", ""), r.origin())));
            String ad = Seeds.str(p, "image_ad", "");
            String bg = Seeds.str(p, "image_bg", "");
            info.addProperty("image_ad_url", r.origin() + "/files/" + ad);
            info.addProperty("image_bg_url", r.origin() + "/files/" + bg);
            info.addProperty("ad_md5", md5(store.files.get(ad)));
            info.addProperty("bg_md5", md5(store.files.get(bg)));
            JsonObject activity = new JsonObject();
            if (p.has("activity_info")) {
                for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("activity_info").entrySet()) {
                    activity.addProperty(e.getKey(), flat(Store.absolute(e.getValue().getAsString(), r.origin())));
                }
            }
            JsonObject page = new JsonObject();
            page.add("page_info", info);
            page.add("activity_info", activity);
            pages.add(page);
        }
        JsonObject data = new JsonObject();
        data.addProperty("page_type", 1);
        data.add("pages", pages);
        return Reply.meta(0, "", data);
    }

    /** No braces in values: the app splices page_info and activity_info by replacing them. */
    private static String flat(String s) {
        return s.replace("{", "").replace("}", "");
    }
}
