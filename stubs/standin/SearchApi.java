// Stand-in for the app's server: photo questions and their answers (feedback, asking for help, teachers).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class SearchApi {

    private final Store store;
    private final QaState qa;

    private SearchApi(Store store) {
        this.store = store;
        this.qa = QaState.of(store);
    }

    public static void register(StandInServer s) {
        SearchApi a = new SearchApi(s.store());
        s.route("/image_search/submit_image_and_get_result/v1/", a::submitImage);
        s.route("/image_search/get_image_search_result/v1/", a::getResults);
        s.route("/image_search/result_feedback/", a::resultFeedback);
        s.route("/image_search/answer_feedback/", a::answerFeedback);
        s.route("/question_feedback/", a::questionFeedback);
        s.route("/white_board/wb_recommend_teacher/", a::recommendTeacher);
        s.route("/post/get_seek_help_info/", a::seekHelpInfo);
        s.route("/post/pre_seek_for_help/", a::preSeekForHelp);
    }

    /** Multipart file "pic": kept as a new question; the reply carries the answer at once when one is held. */
    Reply submitImage(Req r) {
        Req.FilePart f = r.files.get("pic");
        if (f == null || f.bytes.length == 0) {
            return Reply.array(Reply.Status.PARAM_ERROR, "没有收到图片");
        }
        String name = qa.saveFile("search_", f.filename, f.bytes);
        QaState.Search s = qa.newSearch(r.user, r.installId(), name);
        return Reply.array(0, "", qa.resultJson(s, QaState.owner(r), r.origin()));
    }

    /** image_search_ids "12#34": one item each; ids the server does not know come back as not found (0). */
    Reply getResults(Req r) {
        JsonArray items = new JsonArray();
        for (String part : r.param("image_search_ids").split("[#,;\\s]+")) {
            long id;
            try {
                id = Long.parseLong(part.trim());
            } catch (NumberFormatException e) {
                continue;
            }
            QaState.Search s = qa.searches.get(id);
            if (s == null) {
                JsonObject o = new JsonObject();
                o.addProperty("image_search_id", id);
                o.addProperty("is_figured_out", 0);
                o.addProperty("answer_html_content", "");
                items.add(o);
            } else {
                items.add(qa.resultJson(s, QaState.owner(r), r.origin()));
            }
        }
        return Reply.array(0, "", items);
    }

    Reply resultFeedback(Req r) {
        QaState.Search s = qa.searches.get(r.longParam("image_search_id", -1));
        if (s == null) {
            return Reply.array(Reply.Status.NOT_EXIST, "题目不存在");
        }
        JsonObject o = feedback(r, "result");
        o.addProperty("feedback", r.intParam("feedback", 0));
        s.feedback.add(o);
        return Reply.array(0, "谢谢反馈");
    }

    /** LejentUtils.ANSWER_FEEDBACK_URL: like (feedback_type 1) or error (2) on an answer; envelope C. */
    Reply answerFeedback(Req r) {
        QaState.Search s = qa.searches.get(r.longParam("image_search_id", -1));
        if (s == null) {
            return Reply.flat(Reply.Status.NOT_EXIST, "题目不存在", null);
        }
        int type = r.intParam("feedback_type", 0);
        if (type != 1 && type != 2) {
            return Reply.flat(Reply.Status.PARAM_ERROR, "参数错误", null);
        }
        JsonObject o = feedback(r, type == 1 ? "like" : "error");
        o.addProperty("question_id", r.param("question_id"));
        o.addProperty("opp_tag", r.param("opp_tag"));
        o.addProperty("opp_content", r.param("opp_content"));
        s.feedback.add(o);
        return Reply.flat(0, "好哒，我会改正", null);
    }

    /** From the answer page JS errorReport; the reply is not read. */
    Reply questionFeedback(Req r) {
        QaState.Search s = qa.searches.get(r.longParam("image_search_id", -1));
        if (s == null) {
            return Reply.array(Reply.Status.NOT_EXIST, "题目不存在");
        }
        JsonObject o = feedback(r, "question_error");
        o.addProperty("question_id", r.param("question_id"));
        o.addProperty("error_type", r.param("error_type"));
        s.feedback.add(o);
        return Reply.array(0, "谢谢反馈");
    }

    private static JsonObject feedback(Req r, String kind) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("user_id", r.user == null ? 0 : r.user.id);
        o.addProperty("install_id", r.installId());
        o.addProperty("time", QaState.now());
        return o;
    }

    /** Envelope C, data.html_content: a page listing the certified teachers, those of the question's grade first. */
    Reply recommendTeacher(Req r) {
        QaState.Search s = qa.searches.get(r.longParam("image_search_id", -1));
        if (s == null) {
            return Reply.flat(Reply.Status.NOT_EXIST, "题目不存在", null);
        }
        QaState.Answer a = qa.answerFor(s);
        String grade = a == null ? "" : a.grade;
        List<Store.User> teachers = new ArrayList<>();
        for (Store.User u : store.users.values()) {
            if ((u.userType == 16 || u.userType == 26) && u.id != s.userId) {
                teachers.add(grade.equals(u.grade) ? 0 : teachers.size(), u);
            }
        }
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body><h4>推荐老师</h4>");
        if (teachers.isEmpty()) {
            b.append("<p>暂时没有可以推荐的老师</p>");
        }
        for (Store.User u : teachers) {
            b.append("<div class=\"teacher\" onclick=\"window.homework.gotoOtherUserPage(").append(u.id)
                    .append(")\"><img src=\"").append(QaState.esc(Store.absolute(u.photoUrl, r.origin())))
                    .append("\" width=\"40\" height=\"40\"> <b>").append(QaState.esc(u.name)).append("</b> ")
                    .append(QaState.esc(u.grade)).append("</div>");
        }
        b.append("</body></html>");
        JsonObject data = new JsonObject();
        data.addProperty("html_content", b.toString());
        return Reply.flat(0, "", data);
    }

    /** Envelope C, data = SeekHelpTips: help posts left today for the caller (full quota when anonymous). */
    Reply seekHelpInfo(Req r) {
        int left = r.user == null ? qa.helpPostsPerDay : Math.max(0, qa.helpPostsPerDay - qa.helpPostsToday(r.user.id));
        JsonObject data = new JsonObject();
        data.addProperty("available", left > 0 ? 1 : 0);
        data.addProperty("mode", 0);
        data.addProperty("display_text", "(剩余" + left + "次)");
        return Reply.flat(0, "", data);
    }

    /** Check before a help post: [status, {"remain_times": n}]; status 31 when today's quota is used. */
    Reply preSeekForHelp(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        int left = Math.max(0, qa.helpPostsPerDay - qa.helpPostsToday(r.user.id));
        JsonObject o = new JsonObject();
        o.addProperty("remain_times", left);
        if (left == 0) {
            return Reply.array(Reply.Status.SHOW_MSG, "今天的求助次数已用完，明天再来吧", o);
        }
        return Reply.array(0, "", o);
    }
}
