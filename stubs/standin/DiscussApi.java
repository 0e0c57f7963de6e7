// Stand-in for the app's server: posts and discussion (a post, its replies and dialogues, reports, shares, uploads).
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class DiscussApi {

    /** Comments per page. */
    public static final int PAGE_SIZE = 20;
    /** 学币 the answerer gets on adoption, besides the post's rewards. */
    public static final int ADOPT_BONUS = 1;

    private final Store store;
    private final QaState qa;

    private DiscussApi(Store store) {
        this.store = store;
        this.qa = QaState.of(store);
    }

    public static void register(StandInServer s) {
        DiscussApi a = new DiscussApi(s.store());
        s.route("/image_search/get_post/", a::getPost);
        s.route("/image_search/get_post_comments/", a::getPostComments);
        s.route("/image_search/get_comments_by_user/", a::getCommentsByUser);
        s.route("/image_search/get_dialogue_detail/", a::getDialogueDetail);
        s.route("/image_search/submit_post/", a::submitPost);
        s.route("/image_search/direct_submit_post/", a::directSubmitPost);
        s.route("/image_search/modify_post/", a::modifyPost);
        s.route("/upload/upload_image/", a::uploadImage);
        s.route("/image_search/comment_feedback/", a::commentFeedback);
        s.route("/image_search/comment_report/", a::commentReport);
        s.routePrefix("/image_search/do_share/", a::doShare);
    }

    /** The post if it exists and the caller may see it (spam: its author only). */
    private Store.Post visiblePost(Req r, long id) {
        Store.Post p = store.posts.get(id);
        return p == null || (p.isSpam != 0 && (r.user == null || r.user.id != p.userId)) ? null : p;
    }

    private static Reply noPost() {
        return Reply.array(Reply.Status.NOT_EXIST, "帖子不存在");
    }

    Reply getPost(Req r) {
        Store.Post p = visiblePost(r, r.longParam("post_id", -1));
        return p == null ? noPost() : Reply.array(0, "", store.postJson(p, r.user, r.origin()));
    }

    /** Comments of the post that pass the filter, newest first, older than before (0: from the newest). */
    private Reply page(Req r, Store.Post p, long before, Predicate<Store.Comment> filter) {
        List<Store.Comment> found = new ArrayList<>();
        for (Store.Comment c : store.comments.values()) {
            if (c.postId == p.id && (before <= 0 || c.id < before) && filter.test(c)) {
                found.add(c);
            }
        }
        found.sort(Comparator.comparingLong((Store.Comment c) -> c.id).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (Store.Comment c : found.subList(0, Math.min(PAGE_SIZE, found.size()))) {
            out.add(qa.commentJson(c, r.user, r.origin()));
        }
        return Reply.array(0, "", QaState.list(out));
    }

    /** type 1: the newest page; type 2: the page older than oldest_comment_id. */
    Reply getPostComments(Req r) {
        Store.Post p = visiblePost(r, r.longParam("post_id", -1));
        if (p == null) {
            return noPost();
        }
        long before = r.intParam("type", 1) == 2 ? r.longParam("oldest_comment_id", 0) : 0;
        if (r.intParam("type", 1) == 2 && before <= 0) {
            return Reply.array(Reply.Status.PARAM_ERROR, "参数错误");
        }
        return page(r, p, before, c -> true);
    }

    /**
     * For direct/answer posts: what the caller may follow of the post, i.e. the comments of the caller,
     * of the post's author and those replying to the caller (everything for the author or an anonymous
     * viewer). refresh_type 2: older than latest_comment_id.
     */
    Reply getCommentsByUser(Req r) {
        Store.Post p = visiblePost(r, r.longParam("post_id", -1));
        if (p == null) {
            return noPost();
        }
        long before = r.intParam("refresh_type", 1) == 2 ? r.longParam("latest_comment_id", 0) : 0;
        Store.User me = r.user;
        if (me == null || me.id == p.userId) {
            return page(r, p, before, c -> true);
        }
        return page(r, p, before, c -> c.userId == me.id || c.userId == p.userId || c.replyUserId == me.id);
    }

    /** post_id, user_id (default: the caller; not the author): the exchange between the post's author and that user, oldest first. */
    Reply getDialogueDetail(Req r) {
        Store.Post p = visiblePost(r, r.longParam("post_id", -1));
        if (p == null) {
            return noPost();
        }
        int other = r.intParam("user_id", r.user == null ? 0 : r.user.id);
        if (other <= 0 || other == p.userId) {
            return Reply.array(Reply.Status.PARAM_ERROR, "参数错误");
        }
        List<JsonObject> out = new ArrayList<>();
        for (Store.Comment c : store.comments.values()) {
            boolean from = c.userId == p.userId || c.userId == other;
            boolean to = c.replyUserId <= 0 || c.replyUserId == p.userId || c.replyUserId == other;
            if (c.postId == p.id && from && to) {
                out.add(qa.commentJson(c, r.user, r.origin()));
            }
        }
        return Reply.array(0, "", QaState.list(out));
    }

    /** Fills a new post from the form; null and a reply when the caller may not post. */
    private Reply newPostCheck(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        if (r.param("question_information").length() > 500) {
            return Reply.array(Reply.Status.PARAM_ERROR, "问题描述太长了");
        }
        int rewards = r.intParam("rewards", 0);
        if (rewards < 0) {
            return Reply.array(Reply.Status.PARAM_ERROR, "参数错误");
        }
        if (rewards > r.user.accountBalance) {
            return Reply.array(Reply.Status.NO_BALANCE, "学币余额不足");
        }
        if (qa.helpPostsToday(r.user.id) >= qa.helpPostsPerDay) {
            return Reply.array(Reply.Status.SHOW_MSG, "今天的求助次数已用完，明天再来吧");
        }
        return null;
    }

    private Store.Post newPost(Req r, QaState.Search s) {
        Store.Post p = new Store.Post();
        p.id = store.nextPostId++;
        p.userId = r.user.id;
        p.imageSearchId = s == null ? 0 : s.id;
        p.grade = r.param("grade").isEmpty() ? r.user.grade : r.param("grade");
        p.subject = r.param("subject");
        p.questionInformation = r.param("question_information");
        p.rewards = r.intParam("rewards", 0);
        p.postTarget = r.intParam("post_target", 2);
        p.postType = r.intParam("post_type", 0);
        if (s != null && !s.fileName.isEmpty()) {
            p.photoUrl = "/files/" + s.fileName;
            p.clientImageName = r.param("image_name").isEmpty() ? s.fileName : r.param("image_name");
        }
        p.createTime = QaState.now();
        r.user.accountBalance -= p.rewards;
        store.posts.put(p.id, p);
        return p;
    }

    /** A help post on an earlier photo question (image_search_id) or text only. */
    Reply submitPost(Req r) {
        Reply no = newPostCheck(r);
        if (no != null) {
            return no;
        }
        QaState.Search s = null;
        long searchId = r.longParam("image_search_id", 0);
        if (searchId > 0) {
            s = qa.searches.get(searchId);
            if (s == null) {
                return Reply.array(Reply.Status.NOT_EXIST, "题目不存在");
            }
            if (s.userId != r.user.id && !r.user.searchIds.contains(s.id) && !s.installId.equals(r.installId())) {
                return Reply.array(Reply.Status.SHOW_MSG, "只能为自己拍的题求助");
            }
        } else if (r.param("question_information").isEmpty()) {
            return Reply.array(Reply.Status.PARAM_ERROR, "请描述你的问题");
        }
        return Reply.array(0, "发布成功", store.postJson(newPost(r, s), r.user, r.origin()));
    }

    /** Multipart with file "pic": a new photo question and its post in one go. */
    Reply directSubmitPost(Req r) {
        Reply no = newPostCheck(r);
        if (no != null) {
            return no;
        }
        Req.FilePart f = r.files.get("pic");
        if (f == null || f.bytes.length == 0) {
            return Reply.array(Reply.Status.PARAM_ERROR, "没有收到图片");
        }
        QaState.Search s = qa.newSearch(r.user, r.installId(), qa.saveFile("search_", f.filename, f.bytes));
        return Reply.array(0, "发布成功", store.postJson(newPost(r, s), r.user, r.origin()));
    }

    /** The author changes grade, subject, question_information or post_target. */
    Reply modifyPost(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        Store.Post p = store.posts.get(r.longParam("post_id", -1));
        if (p == null) {
            return noPost();
        }
        if (p.userId != r.user.id) {
            return Reply.array(Reply.Status.SHOW_MSG, "只能修改自己的帖子");
        }
        if (r.params.containsKey("grade")) {
            p.grade = r.param("grade");
        }
        if (r.params.containsKey("subject")) {
            p.subject = r.param("subject");
        }
        if (r.params.containsKey("question_information")) {
            p.questionInformation = r.param("question_information");
        }
        if (r.params.containsKey("post_target")) {
            p.postTarget = r.intParam("post_target", p.postTarget);
        }
        return Reply.array(0, "修改成功", store.postJson(p, r.user, r.origin()));
    }

    /**
     * A reply to a post: post_id, content, reply_user_id, and optionally a picture (part "pic"; an audio
     * file by its extension). Makes the messages for the post's author and the user replied to.
     */
    Reply uploadImage(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        Store.Post p = visiblePost(r, r.longParam("post_id", -1));
        if (p == null) {
            return noPost();
        }
        int replyUserId = r.intParam("reply_user_id", 0);
        if (replyUserId > 0 && !store.users.containsKey(replyUserId)) {
            return Reply.array(Reply.Status.NOT_EXIST, "用户不存在");
        }
        Req.FilePart f = r.files.get("pic");
        String image = "";
        String audio = "";
        if (f != null && f.bytes.length > 0) {
            String url = "/files/" + qa.saveFile("reply_", f.filename, f.bytes);
            if (f.filename != null && f.filename.toLowerCase().matches(".*\\.(amr|mp3|aac|m4a|wav)")) {
                audio = url;
            } else {
                image = url;
            }
        }
        String content = r.param("content");
        if (content.isEmpty() && image.isEmpty() && audio.isEmpty()) {
            return Reply.array(Reply.Status.PARAM_ERROR, "回复内容不能为空");
        }
        Store.Comment c = qa.addComment(p, r.user, replyUserId, content, image, audio);
        return Reply.array(0, "回复成功", qa.commentJson(c, r.user, r.origin()));
    }

    /**
     * The asker rates the answer of reply_user_id (its first reply on the post; comment_id is never sent):
     * feedback 1 adopts it (solve_flag, solve_status,
     * the post's rewards plus ADOPT_BONUS to the answerer, a system message); other values are kept.
     */
    Reply commentFeedback(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        Store.Post p = store.posts.get(r.longParam("post_id", -1));
        if (p == null) {
            return noPost();
        }
        if (p.userId != r.user.id) {
            return Reply.array(Reply.Status.SHOW_MSG, "只有提问的人可以采纳");
        }
        int answerer = r.intParam("reply_user_id", -1);
        Store.Comment answer = null;
        for (Store.Comment c : store.comments.values()) {
            if (c.postId == p.id && c.userId == answerer && answerer != p.userId && answer == null) {
                answer = c;
            }
        }
        if (answer == null) {
            return Reply.array(Reply.Status.NOT_EXIST, "没有这个回答");
        }
        int feedback = r.intParam("feedback", 0);
        if (feedback != 1) {
            JsonObject o = new JsonObject();
            o.addProperty("post_id", p.id);
            o.addProperty("comment_id", answer.id);
            o.addProperty("feedback", feedback);
            o.addProperty("time", QaState.now());
            qa.ratings.add(o);
            return Reply.array(0, "谢谢评价");
        }
        if (p.solveStatus == 1) {
            return Reply.array(Reply.Status.SHOW_MSG, "已经采纳过答案了");
        }
        answer.solveFlag = 1;
        p.solveStatus = 1;
        Store.User u = store.users.get(answerer);
        int gain = p.rewards + ADOPT_BONUS;
        u.accountBalance += gain;
        qa.systemMessage(u.id, p.id, "你的回答被采纳了，获得" + gain + "学币");
        JsonObject o = new JsonObject();
        o.addProperty("comment_id", answer.id);
        o.addProperty("solve_status", 1);
        return Reply.array(0, "采纳满意答案，奖励" + ADOPT_BONUS + "学币", o);
    }

    /** Report of a post, a comment (post_comment_id) or a user (reply_user_id); report_type is the label text. */
    Reply commentReport(Req r) {
        Store.Post p = store.posts.get(r.longParam("post_id", -1));
        if (p == null) {
            return noPost();
        }
        String type = r.param("report_type");
        if (type.isEmpty()) {
            return Reply.array(Reply.Status.PARAM_ERROR, "请选择举报原因");
        }
        long commentId = r.longParam("post_comment_id", 0);
        if (commentId > 0 && !store.comments.containsKey(commentId)) {
            return Reply.array(Reply.Status.NOT_EXIST, "评论不存在");
        }
        JsonObject o = new JsonObject();
        o.addProperty("reporter", QaState.owner(r));
        o.addProperty("post_id", p.id);
        o.addProperty("post_comment_id", commentId);
        o.addProperty("reply_user_id", r.intParam("reply_user_id", 0));
        o.addProperty("report_type", type);
        for (JsonObject old : qa.reports) {
            JsonObject a = old.deepCopy();
            a.remove("time");
            if (a.equals(o)) {
                return Reply.array(0, "已收到举报"); // the same report twice is kept once
            }
        }
        o.addProperty("time", QaState.now());
        qa.reports.add(o);
        return Reply.array(0, "已收到举报");
    }

    /** /image_search/do_share/<post_id>/: counts the share. */
    Reply doShare(Req r) {
        String id = r.path.substring("/image_search/do_share/".length()).replace("/", "");
        Store.Post p;
        try {
            p = store.posts.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            p = null;
        }
        if (p == null) {
            return noPost();
        }
        int n = qa.shares.merge(p.id, 1, Integer::sum);
        JsonObject o = new JsonObject();
        o.addProperty("share_count", n);
        return Reply.array(0, "", o);
    }
}
