// Stand-in for the app's server: homework book (answer) search and book feedback.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Book search, guide, share and feedback. Seed: homework_books.json; answer pages are PNGs under /files/. */
public class HomeworkApi {

    public static final int PAGE_SIZE = 10;

    static class Book {
        long id;
        String barCode;
        String name;
        String publisher;
        String grade;
        String subject;
        String cover;
        List<String> answers;
    }

    static class Feedback {
        long bookId;
        List<Integer> reasons = new ArrayList<>();
        String others;
        Integer userId;
        String installId;
        long time;
    }

    private final Map<Long, Book> books = new LinkedHashMap<>();
    final List<Feedback> feedbacks = new ArrayList<>();

    public static void register(StandInServer s) {
        HomeworkApi a = new HomeworkApi();
        for (JsonObject o : Seeds.objects("homework_books.json")) {
            Book b = new Book();
            b.id = Seeds.num(o, "book_id", a.books.size() + 1);
            b.barCode = Seeds.str(o, "bar_code", "");
            b.name = Seeds.str(o, "book_name", "");
            b.publisher = Seeds.str(o, "publish_name", "");
            b.grade = Seeds.str(o, "grade", "");
            b.subject = Seeds.str(o, "subject", "");
            b.cover = Seeds.str(o, "cover_url", "");
            b.answers = Seeds.strings(o, "answers");
            a.books.put(b.id, b);
        }
        s.route("/homework/search/", a::search);
        s.route("/homework/feedback/", a::feedback);
        s.routePrefix("/homework/share/", a::sharePage);
        s.routePrefix("/homework/guide/", a::guidePage);
    }

    /** search_type 1: bar_code; 2: grade, subject, book_name, publish_name. Books in id order after start_id. */
    Reply search(Req r) {
        int type = r.intParam("search_type", 0);
        long startId = r.longParam("start_id", 0);
        List<Book> found = new ArrayList<>();
        if (type == 1) {
            String code = r.param("bar_code").replaceAll("[\\s-]", "");
            if (!code.matches("\\d{13}")) {
                return Reply.meta(Reply.Status.PARAM_ERROR, "条形码格式错误", null);
            }
            for (Book b : books.values()) {
                if (b.barCode.equals(code)) {
                    found.add(b);
                }
            }
        } else if (type == 2) {
            String grade = r.param("grade");
            String subject = r.param("subject");
            String name = r.param("book_name").toLowerCase();
            String publisher = r.param("publish_name").toLowerCase();
            for (Book b : books.values()) {
                boolean gradeOk = grade.isEmpty() || b.grade.equals(grade) || b.grade.equals(Seeds.stage(grade));
                if (gradeOk && (subject.isEmpty() || b.subject.equals(subject))
                        && b.name.toLowerCase().contains(name) && b.publisher.toLowerCase().contains(publisher)) {
                    found.add(b);
                }
            }
        } else {
            return Reply.meta(Reply.Status.PARAM_ERROR, "参数错误", null);
        }
        JsonArray list = new JsonArray();
        for (Book b : found) {
            if (b.id > startId && list.size() < PAGE_SIZE) {
                list.add(bookJson(b, r.origin()));
            }
        }
        JsonObject data = new JsonObject();
        data.add("books", list);
        return Reply.meta(0, "", data);
    }

    private JsonObject bookJson(Book b, String origin) {
        JsonObject o = new JsonObject();
        o.addProperty("book_id", b.id);
        o.addProperty("book_name", b.name);
        o.addProperty("publish_name", b.publisher);
        o.addProperty("grade", b.grade);
        o.addProperty("subject", b.subject);
        o.addProperty("bar_code", b.barCode);
        o.addProperty("cover_url", Store.absolute(b.cover, origin));
        JsonArray answers = new JsonArray();
        for (String a : b.answers) {
            answers.add(Store.absolute(a, origin));
        }
        o.add("answers", answers);
        o.addProperty("share_url", origin + "/homework/share/" + b.id + "/");
        return o;
    }

    /** feedback = checked reasons "1,2,3," (1 blurred, 2 incomplete, 3 wrong), others = free text, book_id. */
    Reply feedback(Req r) {
        Book b = books.get(r.longParam("book_id", 0));
        if (b == null) {
            return Reply.meta(Reply.Status.NOT_EXIST, "图书不存在", null);
        }
        Feedback f = new Feedback();
        for (String part : r.param("feedback").split(",")) {
            if (part.trim().matches("[123]") && !f.reasons.contains(Integer.valueOf(part.trim()))) {
                f.reasons.add(Integer.valueOf(part.trim()));
            } else if (!part.trim().isEmpty()) {
                return Reply.meta(Reply.Status.PARAM_ERROR, "参数错误", null);
            }
        }
        f.others = r.param("others");
        if (f.reasons.isEmpty() && f.others.isEmpty()) {
            return Reply.meta(Reply.Status.PARAM_ERROR, "请选择或填写反馈内容", null);
        }
        f.bookId = b.id;
        f.userId = r.user == null ? null : r.user.id;
        f.installId = r.installId();
        f.time = Seeds.now();
        feedbacks.add(f);
        System.out.println("[standin] book feedback #" + feedbacks.size() + " on book " + b.id + ": " + f.reasons
                + " " + f.others);
        JsonObject data = new JsonObject();
        data.addProperty("feedback_id", feedbacks.size());
        return Reply.meta(0, "谢谢反馈", data);
    }

    /** The book search's help page (…/guide/, and …/guide/share/ as it is shared), opened from the barcode screen. */
    Reply guidePage(Req r) {
        return Seeds.page("练习册答案使用帮助", "", "<h3>怎样查练习册答案</h3><p>1. 在练习册封底找到 9787 开头的 13 位条形码，"
                + "输入后点“搜索”。</p><p>2. 没有条形码时，用“手动搜索”选择年级、学科，也可以填写书名和出版社。</p>"
                + "<p>3. 点开练习册即可翻看答案页，分享给好友后可以查看全部页。看过的练习册会留在“历史记录”里。</p>");
    }

    /** The page behind share_url: book name, cover and the first answer page. */
    Reply sharePage(Req r) {
        String id = r.path.substring("/homework/share/".length()).replace("/", "");
        Book b = id.matches("\\d{1,18}") ? books.get(Long.parseLong(id)) : null;
        if (b == null) {
            return Reply.notFound();
        }
        String origin = r.origin();
        String body = "<h3>" + Seeds.html(b.name) + "</h3><p>" + Seeds.html(b.publisher + " · " + b.grade + " · "
                + b.subject) + "</p><img src=\"" + Seeds.html(Store.absolute(b.cover, origin)) + "\">"
                + (b.answers.isEmpty() ? "" : "<p>答案第 1 页</p><img src=\""
                + Seeds.html(Store.absolute(b.answers.get(0), origin)) + "\">");
        return Seeds.page(b.name, "", body);
    }
}
