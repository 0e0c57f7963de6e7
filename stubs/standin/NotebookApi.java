// Stand-in for the app's server: wrong-question notebook (notes, sync, exercises, collection).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Notes belong to the logged-in user, else to the install id. The signature trio is ignored. */
public class NotebookApi {

    /** Notes per page of /get_collection/. */
    public static final int PAGE_SIZE = 20;

    private final Store store;
    private final QaState qa;

    private NotebookApi(Store store) {
        this.store = store;
        this.qa = QaState.of(store);
    }

    public static void register(StandInServer s) {
        NotebookApi a = new NotebookApi(s.store());
        s.route("/my_notebook/submit_note/", a::submitNote);
        s.route("/my_notebook/sync_notebook/", a::syncNotebook);
        s.route("/my_notebook/submit_exercise_result/", a::submitExerciseResult);
        s.route("/my_notebook/get_user_exercise_info/", a::getUserExerciseInfo);
        s.route("/get_collection/", a::getCollection);
    }

    /** status 0 add (the same question twice gives the same note), 1 remove note_id. */
    Reply submitNote(Req r) {
        String owner = QaState.owner(r);
        int status = r.intParam("status", -1);
        long now = QaState.now();
        QaState.Note n;
        if (status == 0) {
            long postId = r.longParam("post_id", 0);
            long searchId = r.longParam("image_search_id", 0);
            if (postId != 0) {
                Store.Post p = store.posts.get(postId);
                if (p == null) {
                    return Reply.array(Reply.Status.NOT_EXIST, "帖子不存在");
                }
                searchId = p.imageSearchId;
            } else if (!qa.searches.containsKey(searchId)) {
                return Reply.array(Reply.Status.NOT_EXIST, "题目不存在");
            }
            n = qa.noteFor(owner, searchId, postId);
            if (n == null) {
                n = new QaState.Note();
                n.id = qa.nextNoteId++;
                n.owner = owner;
                n.imageSearchId = searchId;
                n.postId = postId;
                n.source = r.intParam("note_source", 2);
                n.createTime = now;
                n.updateTime = now;
                qa.notes.put(n.id, n);
            }
        } else if (status == 1) {
            n = qa.notes.get(r.longParam("note_id", -1));
            if (n == null || !n.owner.equals(owner)) {
                return Reply.array(Reply.Status.NOT_EXIST, "错题不存在");
            }
            if (n.status == 0) {
                n.status = 1;
                n.updateTime = now;
            }
        } else {
            return Reply.array(Reply.Status.PARAM_ERROR, "参数错误");
        }
        JsonObject o = new JsonObject();
        o.addProperty("note_id", n.id);
        o.addProperty("create_time", n.createTime);
        o.addProperty("update_time", n.updateTime);
        o.addProperty("status", n.status);
        return Reply.array(0, status == 0 ? "已加入错题本" : "已移出错题本", o);
    }

    /** [status, [notes changed after last_notebook_sync_time (seconds; millis are accepted too)]], removals included. */
    Reply syncNotebook(Req r) {
        long since = r.longParam("last_notebook_sync_time", 0);
        if (since > 100_000_000_000L) {
            since /= 1000;
        }
        String owner = QaState.owner(r);
        List<JsonObject> out = new ArrayList<>();
        for (QaState.Note n : qa.notes.values()) {
            if (n.owner.equals(owner) && n.updateTime > since) {
                out.add(qa.noteJson(n, r.origin()));
            }
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("sync_time", QaState.now());
        return Reply.array(0, "", QaState.list(out), meta);
    }

    Reply submitExerciseResult(Req r) {
        String subject = r.param("subject");
        if (subject.isEmpty()) {
            return Reply.array(Reply.Status.PARAM_ERROR, "缺少科目");
        }
        JsonObject o = new JsonObject();
        o.addProperty("owner", QaState.owner(r));
        o.addProperty("grade", r.param("grade"));
        o.addProperty("subject", subject);
        o.addProperty("start_time", r.longParam("note_exercise_starttime", 0));
        o.addProperty("end_time", r.longParam("note_exercise_endtime", 0));
        o.addProperty("exercise_result", r.param("exercise_result"));
        qa.exercises.add(o);
        return Reply.array(0, "");
    }

    /** [status, {"note_count", "exercise_count", "last_exercise_time", "subjects": [{"subject","count"}]}]. */
    Reply getUserExerciseInfo(Req r) {
        String owner = QaState.owner(r);
        int notes = 0;
        for (QaState.Note n : qa.notes.values()) {
            notes += n.owner.equals(owner) && n.status == 0 ? 1 : 0;
        }
        int count = 0;
        long last = 0;
        JsonObject bySubject = new JsonObject();
        for (JsonObject e : qa.exercises) {
            if (e.get("owner").getAsString().equals(owner)) {
                count++;
                last = Math.max(last, e.get("end_time").getAsLong());
                String s = e.get("subject").getAsString();
                bySubject.addProperty(s, bySubject.has(s) ? bySubject.get(s).getAsInt() + 1 : 1);
            }
        }
        JsonArray subjects = new JsonArray();
        for (String s : bySubject.keySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("subject", s);
            o.addProperty("count", bySubject.get(s).getAsInt());
            subjects.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("note_count", notes);
        o.addProperty("exercise_count", count);
        o.addProperty("last_exercise_time", last);
        o.add("subjects", subjects);
        return Reply.array(0, "", o);
    }

    /** [status, [notes in the notebook]], newest first, the page after last_collection_id (0: first page). */
    Reply getCollection(Req r) {
        String owner = QaState.owner(r);
        long last = r.longParam("last_collection_id", 0);
        List<QaState.Note> found = new ArrayList<>();
        for (QaState.Note n : qa.notes.values()) {
            if (n.owner.equals(owner) && n.status == 0 && (last <= 0 || n.id < last)) {
                found.add(n);
            }
        }
        found.sort(Comparator.comparingLong((QaState.Note n) -> n.id).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (QaState.Note n : found.subList(0, Math.min(PAGE_SIZE, found.size()))) {
            out.add(qa.noteJson(n, r.origin()));
        }
        return Reply.array(0, "", QaState.list(out));
    }
}
