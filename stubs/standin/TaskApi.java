// Stand-in for the app's server: daily and other coin tasks, and claiming their rewards.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Seed: tasks.json (group "daily" or "other", a rule below). Task status:
 * 0 not done, 1 done and claimable, 2 reward claimed, 3 sign-in not yet done today (claiming it signs in).
 * Whether a task is done is read from what the server holds:
 * sign_in (claim = sign in), ask_today (a post by the user today), answer_today (a comment by the user today),
 * photo (user_photo_url set), profile (gender, birth date and grade set), phone (telephone set).
 * Daily tasks start over each day (server time zone).
 */
public class TaskApi {

    static class Task {
        long id;
        String name;
        String desc;
        int reward;
        boolean daily;
        String rule;
    }

    private final Store store;
    private final List<Task> tasks = new ArrayList<>();
    /** "userId:taskId" for other tasks, "userId:taskId:yyyy-mm-dd" for daily ones. */
    private final Set<String> claimed = new HashSet<>();

    private TaskApi(Store store) {
        this.store = store;
    }

    public static void register(StandInServer s) {
        TaskApi a = new TaskApi(s.store());
        for (JsonObject o : Seeds.objects("tasks.json")) {
            Task t = new Task();
            t.id = Seeds.num(o, "task_id", a.tasks.size() + 1);
            t.name = Seeds.str(o, "task_name", "");
            t.desc = Seeds.str(o, "task_desc", "");
            t.reward = (int) Seeds.num(o, "reward", 0);
            t.daily = Seeds.str(o, "group", "other").equals("daily");
            t.rule = Seeds.str(o, "rule", "");
            a.tasks.add(t);
        }
        s.route("/get_task_list/", a::taskList);
        s.route("/get_task_reward/", a::taskReward);
    }

    private static boolean today(long epochSeconds) {
        return Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate()
                .equals(LocalDate.now());
    }

    private String claimKey(Store.User u, Task t) {
        return u.id + ":" + t.id + (t.daily ? ":" + LocalDate.now() : "");
    }

    private boolean done(Store.User u, Task t) {
        switch (t.rule) {
            case "sign_in":
                return true;
            case "ask_today":
                for (Store.Post p : store.posts.values()) {
                    if (p.userId == u.id && today(p.createTime)) {
                        return true;
                    }
                }
                return false;
            case "answer_today":
                for (Store.Comment c : store.comments.values()) {
                    if (c.userId == u.id && today(c.createTime)) {
                        return true;
                    }
                }
                return false;
            case "photo":
                return !u.photoUrl.isEmpty();
            case "profile":
                return !u.gender.isEmpty() && !u.birthDate.isEmpty() && !u.grade.isEmpty();
            case "phone":
                return !u.telephone.isEmpty();
            default:
                return false;
        }
    }

    private int status(Store.User u, Task t) {
        if (claimed.contains(claimKey(u, t))) {
            return 2;
        }
        if (t.rule.equals("sign_in")) {
            return 3;
        }
        return done(u, t) ? 1 : 0;
    }

    private JsonObject taskJson(Store.User u, Task t) {
        JsonObject o = new JsonObject();
        o.addProperty("task_id", t.id);
        o.addProperty("task_name", t.name);
        o.addProperty("task_desc", t.desc);
        o.addProperty("reward", t.reward);
        o.addProperty("status", status(u, t));
        o.addProperty("task_type", t.daily ? 0 : 1);
        o.addProperty("target_url", "");
        return o;
    }

    /** [status, [daily tasks], [other tasks]] for the caller. */
    Reply taskList(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        JsonArray daily = new JsonArray();
        JsonArray other = new JsonArray();
        for (Task t : tasks) {
            (t.daily ? daily : other).add(taskJson(r.user, t));
        }
        return Reply.array(0, "", daily, other);
    }

    /** task_id; a done task not yet claimed (today, for daily ones) adds its reward to the balance. */
    Reply taskReward(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        long id = r.longParam("task_id", -1);
        Task task = null;
        for (Task t : tasks) {
            task = t.id == id ? t : task;
        }
        if (task == null) {
            return Reply.array(Reply.Status.NOT_EXIST, "任务不存在");
        }
        String key = claimKey(r.user, task);
        if (claimed.contains(key)) {
            return Reply.array(Reply.Status.PARAM_ERROR, task.daily ? "今天已经领取过了" : "奖励已经领取过了");
        }
        if (!done(r.user, task)) {
            return Reply.array(Reply.Status.PARAM_ERROR, "任务还没有完成");
        }
        claimed.add(key);
        r.user.accountBalance += task.reward;
        JsonObject data = new JsonObject();
        data.addProperty("task_id", task.id);
        data.addProperty("reward", task.reward);
        data.addProperty("status", 2);
        data.addProperty("account_balance", r.user.accountBalance);
        return Reply.array(0, "+" + task.reward + "学币", data);
    }
}
