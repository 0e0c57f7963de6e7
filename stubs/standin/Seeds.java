// Stand-in for the app's server: reading the seed JSON files of the newer areas, and small helpers they share.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

final class Seeds {

    private Seeds() {
    }

    /** A seed file from the setting "standin.seed" (default "stubs/seed"), or JsonNull when it is missing. */
    static JsonElement read(String name) {
        Path p = Paths.get(System.getProperty("standin.seed", "stubs/seed")).resolve(name);
        if (!Files.exists(p)) {
            System.out.println("[standin] no seed file " + p.toAbsolutePath());
            return JsonNull.INSTANCE;
        }
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The objects of a seed file holding a JSON array. */
    static List<JsonObject> objects(String name) {
        List<JsonObject> list = new ArrayList<>();
        JsonElement e = read(name);
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                list.add(x.getAsJsonObject());
            }
        }
        return list;
    }

    static String str(JsonObject o, String k, String def) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    static long num(JsonObject o, String k, long def) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsLong();
    }

    static List<String> strings(JsonObject o, String k) {
        List<String> list = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(k);
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                list.add(x.getAsString());
            }
        }
        return list;
    }

    static JsonArray array(List<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** School stage of a grade text: 小学, 初中, 高中, or the text itself when it is none of those. */
    static String stage(String grade) {
        if (grade.startsWith("初") || grade.matches("[七八九]年级.*")) {
            return "初中";
        }
        if (grade.startsWith("高")) {
            return "高中";
        }
        if (grade.matches("[一二三四五六]年级.*") || grade.startsWith("小")) {
            return "小学";
        }
        return grade;
    }

    /** Text for an HTML page. */
    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** A UTF-8 HTML reply. */
    static Reply page(String title, String head, String body) {
        String doc = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + html(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:12px;color:#333}"
                + ".item{border-bottom:1px solid #eee;padding:10px 0}.price{color:#f60}"
                + "button{padding:6px 14px}img{max-width:100%}</style>"
                + head + "</head><body>" + body + "</body></html>";
        return Reply.bytes("text/html; charset=utf-8", doc.getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON text usable inside a JS string literal in single quotes in an HTML attribute. */
    static String jsArg(String json) {
        return html(json.replace("\\", "\\\\").replace("'", "\\'"));
    }
}
