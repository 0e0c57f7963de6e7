// Stand-in for the app's server: coin mall pages, exchanges paid with coins, and creating and cancelling
// pay orders (which are never paid here).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Seed: mall_goods.json. The mall pages call window.homework (JsBridge: login,
 * showToast) and, for a chosen item, window.mall.exchange(goodsJson) (MallBridge is missing from the app; the
 * method name and the MallItem keys goods_id, name, price, type, image_url, description, details are this
 * server's proposal). Payments never complete here: /pay_interface/create_indent/ (the order the app's
 * ChargeBaseActivity.startPayment asks for; the path is this server's proposal) makes an unpaid order with
 * the fields the channel's pay SDK is handed, and it stays unpaid until the app cancels it.
 */
public class MallApi {

    static class Goods {
        long id;
        String name;
        int price;
        int type;
        int stock;
        String image;
        String description;
    }

    static class Exchange {
        long id;
        int userId;
        long goodsId;
        String goodsName;
        int price;
        String telephone;
        String qq;
        String realName;
        String address;
        String note;
        String status = "待审核";
        long time;
    }

    private final Map<Long, Goods> goods = new LinkedHashMap<>();
    private final List<Exchange> exchanges = new ArrayList<>();
    /** The store's pay orders. */
    private Map<String, Store.Order> orders;
    private long nextExchangeId = 1;
    private long nextOrderId = 1;

    public static void register(StandInServer s) {
        MallApi a = new MallApi();
        a.orders = s.store().orders;
        for (JsonObject o : Seeds.objects("mall_goods.json")) {
            Goods g = new Goods();
            g.id = Seeds.num(o, "goods_id", a.goods.size() + 1);
            g.name = Seeds.str(o, "name", "");
            g.price = (int) Seeds.num(o, "price", 0);
            g.type = (int) Seeds.num(o, "type", 2);
            g.stock = (int) Seeds.num(o, "stock", 0);
            g.image = Seeds.str(o, "image_url", "");
            g.description = Seeds.str(o, "description", "");
            a.goods.put(g.id, g);
        }
        s.route("/get_mall_index/", a::index);
        s.route("/get_mall_record/", a::record);
        s.route("/mall_exchange/", a::exchange);
        s.route("/pay_interface/create_indent/", a::createIndent);
        s.routePrefix("/pay_interface/consume_records/", a::consumeRecord);
    }

    private JsonObject goodsJson(Goods g, String origin) {
        JsonObject o = new JsonObject();
        o.addProperty("goods_id", g.id);
        o.addProperty("id", g.id);
        o.addProperty("name", g.name);
        o.addProperty("price", g.price);
        o.addProperty("type", g.type);
        o.addProperty("stock", g.stock);
        o.addProperty("image_url", Store.absolute(g.image, origin));
        o.addProperty("description", g.description);
        o.addProperty("details", g.description.replaceAll("<[^>]*>", "").trim());
        return o;
    }

    private static String loginBar(Store.User u) {
        return u == null
                ? "<p>登录后可兑换商品 <button onclick=\"if(window.homework)homework.login()\">登录</button></p>"
                : "<p>" + Seeds.html(u.name) + "，你的学币：<b id=\"balance\">" + u.accountBalance + "</b></p>";
    }

    /** GET /get_mall_index/: the goods with price and stock, the caller's balance (cookie session). */
    Reply index(Req r) {
        JsonArray all = new JsonArray();
        StringBuilder b = new StringBuilder(loginBar(r.user));
        b.append("<p><a href=\"/get_mall_record/\">我的物品</a> · 做任务赚学币<span id=\"dot\" ")
                .append("style=\"display:none;color:red\"> ●</span></p>");
        int i = 0;
        for (Goods g : goods.values()) {
            all.add(goodsJson(g, r.origin()));
            boolean can = r.user != null && g.stock > 0 && r.user.accountBalance >= g.price;
            b.append("<div class=\"item\"><img src=\"").append(Seeds.html(Store.absolute(g.image, r.origin())))
                    .append("\" width=\"64\" style=\"float:left;margin-right:8px\"><b>").append(Seeds.html(g.name))
                    .append("</b><br><span class=\"price\">").append(g.price).append(" 学币</span> · 剩余 ")
                    .append(g.stock).append("<br><button onclick=\"pick(").append(i++).append(")\">")
                    .append(g.stock <= 0 ? "已兑完" : can || r.user == null ? "兑换" : "学币不足")
                    .append("</button><div style=\"clear:both\"></div></div>");
        }
        String script = "<script>var GOODS=" + new Gson().toJson(all) + ";var LOGGED_IN=" + (r.user != null) + ";"
                + "function hasTaskRedPoint(n){document.getElementById('dot').style.display=n?'inline':'none';}"
                + "function pick(i){var g=GOODS[i];"
                + "if(!LOGGED_IN){if(window.homework)homework.login();return;}"
                + "if(window.mall&&window.mall.exchange){window.mall.exchange(JSON.stringify(g));}"
                + "else if(window.homework){homework.showToast(g.name+'：'+g.details);}}</script>";
        return Seeds.page("商城", script, b.toString());
    }

    /** GET /get_mall_record/: the caller's exchanges, newest first. */
    Reply record(Req r) {
        StringBuilder b = new StringBuilder(loginBar(r.user));
        if (r.user != null) {
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
            int n = 0;
            for (int i = exchanges.size() - 1; i >= 0; i--) {
                Exchange e = exchanges.get(i);
                if (e.userId != r.user.id) {
                    continue;
                }
                n++;
                b.append("<div class=\"item\"><b>").append(Seeds.html(e.goodsName)).append("</b> <span class=\"price\">-")
                        .append(e.price).append(" 学币</span><br>").append(Seeds.html(e.status)).append(" · ")
                        .append(f.format(Instant.ofEpochSecond(e.time))).append("<br>")
                        .append(Seeds.html(e.realName + " " + e.telephone + " " + e.address)).append("</div>");
            }
            if (n == 0) {
                b.append("<p>还没有兑换记录</p>");
            }
        }
        b.append("<p><a href=\"/get_mall_index/\">返回商城</a></p>");
        return Seeds.page("我的物品", "", b.toString());
    }

    /** user_id, goods_id, telephone, qq, user_name, address (physical goods), note; coins against the balance. */
    Reply exchange(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        long uid = r.longParam("user_id", r.user.id);
        if (uid != r.user.id) {
            return Reply.array(Reply.Status.PARAM_ERROR, "用户不符");
        }
        Goods g = goods.get(r.longParam("goods_id", 0));
        if (g == null) {
            return Reply.array(Reply.Status.NOT_EXIST, "商品不存在");
        }
        if (g.stock <= 0) {
            return Reply.array(Reply.Status.NOT_EXIST, "商品已兑完");
        }
        if (r.param("telephone").isEmpty() || r.param("user_name").isEmpty()
                || (g.type == 1 && r.param("address").isEmpty())) {
            return Reply.array(Reply.Status.PARAM_ERROR, "请填写完整的联系信息");
        }
        if (r.user.accountBalance < g.price) {
            return Reply.array(Reply.Status.NO_BALANCE, "学币不足");
        }
        r.user.accountBalance -= g.price;
        g.stock--;
        Exchange e = new Exchange();
        e.id = nextExchangeId++;
        e.userId = r.user.id;
        e.goodsId = g.id;
        e.goodsName = g.name;
        e.price = g.price;
        e.telephone = r.param("telephone");
        e.qq = r.param("qq");
        e.realName = r.param("user_name");
        e.address = r.param("address");
        e.note = r.param("note");
        e.time = Seeds.now();
        exchanges.add(e);
        JsonObject data = new JsonObject();
        data.addProperty("exchange_id", e.id);
        data.addProperty("goods_id", g.id);
        data.addProperty("price", g.price);
        data.addProperty("account_balance", r.user.accountBalance);
        data.addProperty("exchange_status", e.status);
        return Reply.array(0, "申请成功，等待审核", data);
    }

    /** POST /pay_interface/consume_records/ID/: the app reports a failed payment; the order ends cancelled. */
    Reply consumeRecord(Req r) {
        String id = r.path.substring("/pay_interface/consume_records/".length()).replace("/", "");
        if (id.isEmpty() || id.length() > 64) {
            return Reply.array(Reply.Status.PARAM_ERROR, "参数错误");
        }
        Store.Order o = orders.computeIfAbsent(id, k -> new Store.Order());
        o.indentId = id;
        if (o.userId == null && r.user != null) {
            o.userId = r.user.id;
        }
        o.time = Seeds.now();
        o.payStatus = "cancelled";
        JsonObject data = new JsonObject();
        data.addProperty("indent_id", id);
        data.addProperty("pay_status", o.payStatus);
        return Reply.array(0, "订单已取消", data);
    }

    /**
     * pay_channel (alipay, wpay, wechat, qqpay), amount in fen (or total_fee), remark: a new unpaid order
     * with what that channel's SDK is handed. Nothing is charged and nothing here marks it paid.
     */
    Reply createIndent(Req r) {
        if (r.user == null) {
            return Reply.notLoggedIn();
        }
        String channel = r.param("pay_channel");
        int amount = r.intParam("amount", 0);
        if (amount <= 0) {
            amount = r.intParam("total_fee", 0);
        }
        if (amount <= 0 && r.param("product_id").isEmpty()) {
            return Reply.array(Reply.Status.PARAM_ERROR, "金额有误");
        }
        Store.Order o = new Store.Order();
        o.indentId = "I" + (nextOrderId++) + "T" + Seeds.now();
        o.userId = r.user.id;
        o.channel = channel;
        o.amount = amount;
        o.time = Seeds.now();
        String subject = r.param("remark").isEmpty() ? "账户充值" : r.param("remark");
        JsonObject data = new JsonObject();
        data.addProperty("indent_id", o.indentId);
        data.addProperty("out_trade_no", o.indentId);
        data.addProperty("total_fee", amount);
        if (!r.param("product_id").isEmpty()) {
            data.addProperty("consume_id", r.param("product_id"));
        }
        switch (channel) {
            case "alipay": {
                JsonObject sign = new JsonObject();
                sign.addProperty("_input_charset", "utf-8");
                sign.addProperty("body", subject);
                sign.addProperty("notify_url", r.origin() + "/pay_interface/notify/");
                sign.addProperty("out_trade_no", o.indentId);
                // partner, seller_id and sign go out empty here, while a real Alipay
                // mobile.securitypay.pay order string carries the merchant's partner and seller
                // ids and an RSA signature over the other fields.
                sign.addProperty("partner", "");
                sign.addProperty("payment_type", "1");
                sign.addProperty("seller_id", "");
                sign.addProperty("service", "mobile.securitypay.pay");
                sign.addProperty("subject", subject);
                sign.addProperty("total_fee", String.format("%d.%02d", amount / 100, amount % 100));
                sign.addProperty("sign", "");
                sign.addProperty("sign_type", "RSA");
                data.addProperty("activity_url", "");
                data.add("sign_message", sign);
                break;
            }
            case "wpay":
                data.addProperty("pay_code", o.indentId);
                break;
            case "wechat":
                // prepay_id is made up locally from the order id and sign is left empty, whereas
                // with WeChat Pay the prepay_id is issued by WeChat's unified order call and the
                // app is handed a signature over the payment fields.
                data.addProperty("prepay_id", "wx" + o.indentId);
                data.addProperty("nonce_str", Long.toHexString(o.time * 31 + nextOrderId));
                data.addProperty("timestamp", String.valueOf(o.time));
                data.addProperty("sign", "");
                break;
            case "qqpay":
                data.addProperty("token_id", "qq" + o.indentId);
                data.addProperty("nonce", Long.toHexString(o.time * 31 + nextOrderId));
                data.addProperty("timestamp", o.time);
                data.addProperty("sig", "");
                break;
            default:
                return Reply.array(Reply.Status.PARAM_ERROR, "不支持的支付方式");
        }
        orders.put(o.indentId, o);
        data.addProperty("pay_status", o.payStatus);
        return Reply.array(0, "", data);
    }
}
