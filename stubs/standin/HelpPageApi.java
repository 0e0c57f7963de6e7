// Stand-in for the app's server: the FAQ page HelpActivity loads (/web/activity/170325_help/).
package standin;

/** The help page: common questions, and a link that asks the app to dial customer service. */
public class HelpPageApi {

    static final String[][] FAQ = {
        {"拍照搜题搜不到答案怎么办？", "请把题目拍清楚、拍完整，一次只拍一道题；仍然搜不到时可以在答案页求助同学或老师。"},
        {"如何把题目加入错题本？", "在答案页点击“加入错题本”，之后可以在首页的“错题本”里查看。"},
        {"学币有什么用？", "学币可以在商城里兑换礼品，做每日任务和新手任务可以获得学币。"},
        {"忘记密码怎么办？", "在登录页输入手机号后点击“忘记密码”，用短信验证码重新设置密码。"},
    };

    public static void register(StandInServer s) {
        s.route("/web/activity/170325_help/", r -> page());
    }

    static Reply page() {
        StringBuilder b = new StringBuilder("<h2>常见问题</h2>");
        for (String[] qa : FAQ) {
            b.append("<div class=\"item\"><h3>").append(Seeds.html(qa[0])).append("</h3><p>")
                    .append(Seeds.html(qa[1])).append("</p></div>");
        }
        b.append("<div class=\"item\"><p>以上没有解决你的问题？</p>")
                .append("<button id=\"call\" onclick=\"window.homework.callPhone()\">拨打客服电话</button></div>");
        return Seeds.page("常见问题", "", b.toString());
    }
}
