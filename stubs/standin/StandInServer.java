// Stand-in for the app's server (the real one cannot be had): a small in-memory HTTP server, plain JDK + Gson.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server.
 *
 * Settings (Java system properties):
 *   lejent.server  base URL the app uses, default "http://127.0.0.1:18080"; main() listens on its port.
 *   standin.seed   folder with the seed JSON files, relative to the working directory, default "stubs/seed".
 *   standin.skins  folder with the skin APKs served at /apk_downloads/appskins/NAME.apk (made by a later build
 *                  step), default "target/skins" (SkinApi).
 *
 * Login state: /do_login/ and /third_login/ answer with
 *   Set-Cookie: sessionid=S; Path=/
 *   Token: S            (the header the app's TokenManager reads)
 *   Authorization: S    (same value, in case the client reads that one)
 * Later requests are identified by the cookie "sessionid" or by the "Authorization" header
 * (its value, optionally after "Bearer " / "Token ").
 *
 * Routing is by path only (any host). Areas (AccountApi, PostApi, FileApi, ...) each register their
 * paths in {@link #start(int)}; a new area is a new class with a static register(StandInServer).
 *
 * Run: mvn -q -o exec:java -Dexec.mainClass=standin.StandInServer
 */
public class StandInServer {

    public static final String SETTING = "lejent.server";
    public static final String DEFAULT_BASE = "http://127.0.0.1:18080";
    public static final String SESSION_COOKIE = "sessionid";
    public static final String TOKEN_HEADER = "Token";

    /** One area's handler for a path. */
    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Handler> prefixRoutes = new LinkedHashMap<>();
    private final Store store;
    private HttpServer http;
    private ExecutorService pool;

    private StandInServer(Store store) {
        this.store = store;
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(Store.seeded(System.getProperty("standin.seed", "stubs/seed")));
        AccountApi.register(s);
        PostApi.register(s);
        FileApi.register(s);
        ProfileApi.register(s);
        SearchApi.register(s);
        NotebookApi.register(s);
        DiscussApi.register(s);
        MessageApi.register(s);
        HomeworkApi.register(s);
        CompositionApi.register(s);
        WordApi.register(s);
        MallApi.register(s);
        SkinApi.register(s);
        TaskApi.register(s);
        MiscApi.register(s);
        HelpPageApi.register(s);
        HomeApi.register(s);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::serve);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public Store store() {
        return store;
    }

    /** The last SMS code the server made for this phone, or null. */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            Store.SmsCode c = store.lastCode(phone);
            return c == null ? null : c.code;
        }
    }

    /** Exact path, e.g. "/do_login/". */
    public void route(String path, Handler h) {
        routes.put(path, h);
    }

    /** Every path starting with prefix, e.g. "/files/". */
    public void routePrefix(String prefix, Handler h) {
        prefixRoutes.put(prefix, h);
    }

    private Handler find(String path) {
        Handler h = routes.get(path);
        if (h == null && !path.endsWith("/")) {
            h = routes.get(path + "/");
        }
        if (h == null) {
            for (Map.Entry<String, Handler> e : prefixRoutes.entrySet()) {
                if (path.startsWith(e.getKey())) {
                    return e.getValue();
                }
            }
        }
        return h;
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getPath();
        try {
            Req req = Req.parse(ex, store);
            Handler h = find(path);
            if (h == null) {
                reply = Reply.notFound();
            } else {
                synchronized (store) {
                    req.user = store.sessionUser(req);
                    reply = h.handle(req);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.array(3, "系统错误");
        }
        System.out.println("[standin] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.code);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
        ex.getResponseHeaders().set("Date",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        for (Map.Entry<String, List<String>> e : reply.headers.entrySet()) {
            for (String v : e.getValue()) {
                ex.getResponseHeaders().add(e.getKey(), v);
            }
        }
        byte[] body = reply.body;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.code, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    /** Port of the setting "lejent.server" (default 18080). */
    public static int settingPort() {
        URI uri = URI.create(System.getProperty(SETTING, DEFAULT_BASE));
        return uri.getPort() > 0 ? uri.getPort() : 80;
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(settingPort());
        System.out.println("[standin] stand-in server listening on http://127.0.0.1:" + s.port() + "/");
    }
}
