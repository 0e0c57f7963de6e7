// Stand-in for the app's server: buying skins with coins, and serving the skin APK files.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Seed: skins.json. The APKs are not seeded: a later build step makes them.
 * GET /apk_downloads/appskins/NAME.apk serves NAME.apk from the folder of the setting "standin.skins" (default
 * "target/skins", relative to the working directory); a skin's "size" is that file's length (0 while the file is
 * missing).
 */
public class SkinApi {

    /** Where the skin APKs are served, as the app's default skin URL (SkinSettings) has it. */
    static final String APK_PATH = "/apk_downloads/appskins/";

    static class Skin {
        long id;
        String name;
        String title;
        int payType;
        int price;
    }

    private final Map<Long, Skin> skins = new LinkedHashMap<>();
    /** "userId:skinId" of bought skins. */
    private final Set<String> bought = new HashSet<>();

    public static void register(StandInServer s) {
        SkinApi a = new SkinApi();
        for (JsonObject o : Seeds.objects("skins.json")) {
            Skin k = new Skin();
            k.id = Seeds.num(o, "skin_info_id", a.skins.size() + 1);
            k.name = Seeds.str(o, "skin_name", "skin" + k.id);
            k.title = Seeds.str(o, "title", k.name);
            k.payType = (int) Seeds.num(o, "pay_type", 0);
            k.price = (int) Seeds.num(o, "price", 0);
            a.skins.put(k.id, k);
        }
        s.route("/app_skin/get_app_skin_list/", a::list);
        s.route("/app_skin/buy_app_skin/", a::buy);
        s.routePrefix(APK_PATH, a::apk);
    }

    static Path folder() {
        return Paths.get(System.getProperty("standin.skins", "target/skins"));
    }

    private static long size(Skin k) {
        try {
            Path p = folder().resolve(k.name + ".apk");
            return Files.isRegularFile(p) ? Files.size(p) : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    private JsonObject skinJson(Skin k, Store.User u, String origin) {
        JsonObject o = new JsonObject();
        o.addProperty("skin_info_id", k.id);
        o.addProperty("skin_name", k.name);
        o.addProperty("title", k.title);
        o.addProperty("url", origin + APK_PATH + k.name + ".apk");
        o.addProperty("size", size(k));
        o.addProperty("pay_type", k.payType);
        o.addProperty("price", k.price);
        boolean owned = k.payType == 0 || (u != null && bought.contains(u.id + ":" + k.id));
        o.addProperty("status", owned ? 1 : 0);
        o.addProperty("purchase_state", owned ? 1 : 0);
        return o;
    }

    /** Envelope C with the skins in "data" (SkinItem fields); status 1 marks a skin the user owns. */
    Reply list(Req r) {
        JsonArray data = new JsonArray();
        for (Skin k : skins.values()) {
            data.add(skinJson(k, r.user, r.origin()));
        }
        return Reply.flat(0, "", data);
    }

    /** Envelope C. pay_type 1 (coins) and skin_info_id; a skin bought before is not charged again. */
    Reply buy(Req r) {
        if (r.user == null) {
            return Reply.flat(Reply.Status.NOT_LOGGED_IN, "需要登录", null);
        }
        long id = r.longParam("skin_info_id", -1);
        if (id < 0 || r.intParam("pay_type", 1) != 1) {
            return Reply.flat(Reply.Status.PARAM_ERROR, "参数错误", null);
        }
        Skin k = skins.get(id);
        if (k == null) {
            return Reply.flat(Reply.Status.NOT_EXIST, "皮肤不存在", null);
        }
        String key = r.user.id + ":" + k.id;
        if (k.payType == 1 && !bought.contains(key)) {
            if (r.user.accountBalance < k.price) {
                return Reply.flat(Reply.Status.NO_BALANCE, "余额不足", null);
            }
            r.user.accountBalance -= k.price;
            bought.add(key);
        } else if (k.payType != 1 && k.payType != 0) {
            return Reply.flat(Reply.Status.PARAM_ERROR, "该皮肤不能用学币购买", null);
        }
        JsonObject data = skinJson(k, r.user, r.origin());
        data.addProperty("account_balance", r.user.accountBalance);
        return Reply.flat(0, "购买成功", data);
    }

    /** GET /apk_downloads/appskins/NAME.apk from the skins folder. */
    Reply apk(Req r) throws IOException {
        String name = r.path.substring(APK_PATH.length());
        if (!name.matches("[A-Za-z0-9_.-]+\\.apk") || name.startsWith(".")) {
            return Reply.notFound();
        }
        Path p = folder().resolve(name);
        if (!Files.isRegularFile(p)) {
            return Reply.notFound();
        }
        return Reply.bytes("application/vnd.android.package-archive", Files.readAllBytes(p));
    }
}
