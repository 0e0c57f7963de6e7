// Stand-in for the app's server: messages (fetch, mark read, mark received) and the user's push info.
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Messages arise from comments (QaState.messagesFor) and adoptions (system messages). */
public class MessageApi {

    private final QaState qa;

    private MessageApi(Store store) {
        this.qa = QaState.of(store);
    }

    public static void register(StandInServer s) {
        MessageApi a = new MessageApi(s.store());
        s.route("/image_search/get_message/", a::getMessage);
        s.route("/mark_read_message/", a::markRead);
        s.route("/mark_receive_message/", a::markReceive);
        s.route("/update_user_push_info/", a::updatePushInfo);
    }

    /** [status, [user messages after last_message_id], [system messages after last_sys_message_id]], oldest first. */
    Reply getMessage(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        long last = r.longParam("last_message_id", 0);
        long lastSys = r.longParam("last_sys_message_id", 0);
        List<JsonObject> user = new ArrayList<>();
        List<JsonObject> sys = new ArrayList<>();
        for (QaState.Message m : qa.messages.values()) {
            if (m.toUserId != r.user.id) {
                continue;
            }
            if (m.type == 3 && m.id > lastSys) {
                sys.add(qa.messageJson(m, r.origin()));
            } else if (m.type != 3 && m.id > last) {
                user.add(qa.messageJson(m, r.origin()));
            }
        }
        return Reply.array(0, "", QaState.list(user), QaState.list(sys));
    }

    /** read_message_ids "5;7;": the caller's messages among them become read (and received). */
    Reply markRead(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        int n = 0;
        for (String part : r.param("read_message_ids").split("[;,#\\s]+")) {
            QaState.Message m;
            try {
                m = qa.messages.get(Long.parseLong(part));
            } catch (NumberFormatException e) {
                continue;
            }
            if (m != null && m.toUserId == r.user.id) {
                n += m.read ? 0 : 1;
                m.read = true;
                m.received = true;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("marked", n);
        return Reply.array(0, "", o);
    }

    /** receive_message_id, push_type: the message reached the device. */
    Reply markReceive(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        QaState.Message m = qa.messages.get(r.longParam("receive_message_id", -1));
        if (m == null || m.toUserId != r.user.id) {
            return Reply.array(Reply.Status.NOT_EXIST, "消息不存在");
        }
        m.received = true;
        return Reply.array(0, "");
    }

    /** push_channel_id, push_user_id (and version, platform) kept per install id. */
    Reply updatePushInfo(Req r) {
        JsonObject o = new JsonObject();
        for (String k : new String[] {"push_channel_id", "push_user_id", "version", "platform"}) {
            o.addProperty(k, r.param(k));
        }
        o.addProperty("user_id", r.user == null ? 0 : r.user.id);
        o.addProperty("time", QaState.now());
        qa.pushInfo.put(r.installId(), o);
        return Reply.array(0, "");
    }
}
