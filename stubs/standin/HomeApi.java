// Stand-in for the app's server: the home data the app loads when its main screen starts.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * /system/get_home_data/ (GET or POST, no params), read by the app's HomePresenter. Seed: home.json. Reply:
 * {"meta":{"status":0,"msg":""},
 *  "data":{"latest_activity":{"activity_id","title","display_type","action_type","target_url","post_id",
 *                             "share_flag","share_title","share_content","share_target_url","share_image",
 *                             "end_time"} or {} when no campaign runs,
 *          "homework_enter":0|1|2,
 *          "personality":{"one_leftText":"…","one_target":"http://…","one_showType":2,…}}}
 * latest_activity is the seeded campaign started last among those that have started and not ended (end_time 0:
 * open-ended). personality holds the Me tab's five server-set slots (one … five) as the app keeps them, key by
 * key: the seeded items fill them in order, and the slots left over get an empty leftText, which hides them.
 */
public class HomeApi {

    static final String[] SLOTS = {"one", "two", "three", "four", "five"};

    private final List<JsonObject> activities;
    private final JsonObject home;

    private HomeApi(JsonObject home) {
        this.home = home;
        this.activities = objects(home, "activities");
    }

    public static void register(StandInServer s) {
        JsonElement seed = Seeds.read("home.json");
        HomeApi a = new HomeApi(seed.isJsonObject() ? seed.getAsJsonObject() : new JsonObject());
        s.route("/system/get_home_data/", a::homeData);
    }

    private static List<JsonObject> objects(JsonObject o, String k) {
        List<JsonObject> list = new ArrayList<>();
        if (o.has(k)) {
            for (JsonElement e : o.getAsJsonArray(k)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    Reply homeData(Req r) {
        String origin = r.origin();
        JsonObject latest = null;
        for (JsonObject o : activities) {
            long end = Seeds.num(o, "end_time", 0);
            if (Seeds.num(o, "start_time", 0) <= Seeds.now() && (end == 0 || end > Seeds.now())
                    && (latest == null || Seeds.num(o, "start_time", 0) > Seeds.num(latest, "start_time", 0))) {
                latest = o;
            }
        }
        JsonObject activity = new JsonObject();
        if (latest != null) {
            for (String k : new String[] {"activity_id", "display_type", "action_type", "post_id", "share_flag",
                    "end_time"}) {
                activity.addProperty(k, Seeds.num(latest, k, 0));
            }
            for (String k : new String[] {"title", "share_title", "share_content"}) {
                activity.addProperty(k, Seeds.str(latest, k, ""));
            }
            for (String k : new String[] {"target_url", "share_target_url", "share_image"}) {
                activity.addProperty(k, Store.absolute(Seeds.str(latest, k, ""), origin));
            }
        }
        List<JsonObject> items = objects(home, "personality_items");
        JsonObject personality = new JsonObject();
        for (int i = 0; i < SLOTS.length; i++) {
            JsonObject item = i < items.size() ? items.get(i) : null;
            personality.addProperty(SLOTS[i] + "_leftText", Seeds.str(item, "left_text", ""));
            if (item != null) {
                personality.addProperty(SLOTS[i] + "_showType", Seeds.num(item, "show_type", 2));
                personality.addProperty(SLOTS[i] + "_leftIcon", Store.absolute(Seeds.str(item, "left_icon", ""), origin));
                personality.addProperty(SLOTS[i] + "_rightText", Seeds.str(item, "right_text", ""));
                personality.addProperty(SLOTS[i] + "_rightTextColor", Seeds.str(item, "right_text_color", ""));
                personality.addProperty(SLOTS[i] + "_rightIcon", Store.absolute(Seeds.str(item, "right_icon", ""), origin));
                personality.addProperty(SLOTS[i] + "_target", Store.absolute(Seeds.str(item, "target", ""), origin));
            }
        }
        JsonObject data = new JsonObject();
        data.add("latest_activity", activity);
        data.addProperty("homework_enter", Seeds.num(home, "homework_enter", 0));
        data.add("personality", personality);
        return Reply.meta(0, "", data);
    }
}
