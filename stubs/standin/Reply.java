// Stand-in for the app's server: a reply and the envelope helpers A ("array"), B ("meta") and C ("flat").
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Reply {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    public int code = 200;
    public String contentType = "application/json; charset=utf-8";
    public byte[] body;
    public final Map<String, List<String>> headers = new LinkedHashMap<>();

    public Reply header(String name, String value) {
        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        return this;
    }

    public static Reply json(JsonElement e) {
        Reply r = new Reply();
        r.body = GSON.toJson(e).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    public static Reply bytes(String contentType, byte[] body) {
        Reply r = new Reply();
        r.contentType = contentType;
        r.body = body;
        return r;
    }

    public static Reply notFound() {
        Reply r = bytes("text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        r.code = 404;
        return r;
    }

    /** Envelope A: [{"status":s,"code":s,"msg":m}, payload...]. */
    public static Reply array(int status, String msg, JsonElement... payloads) {
        JsonObject head = new JsonObject();
        head.addProperty("status", status);
        head.addProperty("code", status);
        head.addProperty("msg", msg == null ? "" : msg);
        JsonArray a = new JsonArray();
        a.add(head);
        for (JsonElement p : payloads) {
            a.add(p);
        }
        return json(a);
    }

    /** Envelope B: {"meta":{"status":s,"msg":m},"data":data}. */
    public static Reply meta(int status, String msg, JsonElement data) {
        JsonObject meta = new JsonObject();
        meta.addProperty("status", status);
        meta.addProperty("msg", msg == null ? "" : msg);
        JsonObject o = new JsonObject();
        o.add("meta", meta);
        o.add("data", data == null ? new JsonObject() : data);
        return json(o);
    }

    /** Envelope C: {"status":s,"msg":m,"message":m,"data":data}. */
    public static Reply flat(int status, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg == null ? "" : msg);
        o.addProperty("message", msg == null ? "" : msg);
        if (data != null) {
            o.add("data", data);
        }
        return json(o);
    }

    /** Envelope A with status 1, "not logged in". */
    public static Reply notLoggedIn() {
        return array(Status.NOT_LOGGED_IN, "请先登录");
    }

    /** The status values of the server's answers. */
    public static final class Status {
        public static final int OK = 0;
        public static final int NOT_LOGGED_IN = 1;
        public static final int PARAM_ERROR = 2;
        public static final int SYSTEM_ERROR = 3;
        public static final int NOT_EXIST = 4;
        public static final int NO_BALANCE = 6;
        public static final int SHOW_MSG = 31;

        private Status() {
        }
    }
}
