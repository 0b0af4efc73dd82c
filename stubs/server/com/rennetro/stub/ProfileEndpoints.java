// STAND-IN (part of the backend stand-in, see BackendServer): the current user's profile, avatar and
// contact change, and a plain billing stand-in. Billing never takes money: every order stays unpaid
// ("pending"), so the balance stays 0, and no promo code is valid unless test code adds one.
package com.rennetro.stub;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps avatars, promo codes and orders in static in-memory maps, so every server that registers
 * these routes sees the same data, and it lasts only as long as the process. The payment routes
 * build their WeChat-style URLs locally from the trade number and contact no payment service. The
 * query route reports the stored status, and no route here moves it from pending.
 */
public final class ProfileEndpoints {
    /** Credits per CNY that this stand-in grants. */
    static final int EXCHANGE_RATE = 10;
    private static final String[] TEXT_FIELDS = {"company", "title", "address"};
    /** Promo code to {agentName, bonusRate}; empty unless a test adds one through addPromoCode. */
    private static final Map<String, JSONObject> PROMO_CODES = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> AVATARS = new ConcurrentHashMap<>();
    /** User id to the orders made, oldest first. */
    private static final Map<String, List<JSONObject>> ORDERS = new ConcurrentHashMap<>();

    private ProfileEndpoints() {}

    static void register(BackendServer server) {
        BackendServer.Accounts accounts = server.accounts;
        server.route("GET", "/api/me", ex -> ex.ok(new JSONObject().put("user", profile(ex, ex.requireUser()))));
        server.route("POST", "/api/profile/update", ex -> {
            String id = ex.requireUser();
            JSONObject user = accounts.byId(id);
            Map<String, byte[]> parts = ex.multipart();
            if (parts.containsKey("nickname")) {
                if (text(parts, "nickname").isEmpty()) throw new BackendServer.HttpError(400, "昵称不能为空");
                user.put("displayName", text(parts, "nickname"));
            }
            for (String field : TEXT_FIELDS) if (parts.containsKey(field)) user.put(field, text(parts, field));
            byte[] avatar = parts.get("avatar");
            if (avatar != null && avatar.length > 0) {
                String key = "avatars/" + id + "/" + UUID.randomUUID() + ".jpg";
                AVATARS.put(key, avatar);
                user.put("avatarUrl", "/api/profile/avatar?key=" + key);
            }
            user.put("updatedAt", System.currentTimeMillis());
            ex.ok(new JSONObject().put("user", profile(ex, id)));
        });
        BackendServer.Handler avatarBytes = ex -> {
            ex.requireUser();
            byte[] bytes = AVATARS.get(String.valueOf(ex.query("key")));
            if (bytes == null) throw new BackendServer.HttpError(404, "头像不存在");
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
            ex.send(200, type == null ? "application/octet-stream" : type, bytes);
        };
        // A friend's avatar is asked for by the same storage key.
        server.route("GET", "/api/profile/avatar", avatarBytes);
        server.route("GET", "/api/friends/avatar", avatarBytes);
        server.route("POST", "/api/profile/contact/change", ex -> {
            String id = ex.requireUser();
            JSONObject user = accounts.byId(id);
            JSONObject body = ex.json();
            String field = "email".equals(body.optString("type")) ? "email" : "phone";
            String channel = field.equals("email") ? "email" : "sms";
            String newValue = body.optString("newValue").trim();
            if (field.equals("email")) newValue = newValue.toLowerCase();
            String old = user.optString(field);
            if (!old.isEmpty() && !old.equals(accounts.useTicket(body.optString("oldTicket"), channel, "change_" + field + "_old"))) {
                throw new BackendServer.HttpError(400, "原" + label(field) + "验证已失效");
            }
            if (!newValue.equals(accounts.useTicket(body.optString("newTicket"), channel, "change_" + field + "_new"))) {
                throw new BackendServer.HttpError(400, "新" + label(field) + "验证已失效");
            }
            JSONObject holder = accounts.byField(field, newValue);
            if (holder != null && !holder.optString("id").equals(id)) {
                throw new BackendServer.HttpError(409, "该" + label(field) + "已被其他账号绑定");
            }
            user.put(field, newValue).put("updatedAt", System.currentTimeMillis());
            ex.ok(new JSONObject());
        });

        server.route("GET", "/api/user/billing-info", ex -> {
            List<JSONObject> orders = orders(ex.requireUser());
            int page = Math.max(1, ex.queryInt("page", 1));
            int pageSize = 20;
            int balance = 0;
            JSONArray transactions = new JSONArray();
            for (JSONObject order : orders) if (isPaid(order)) balance += order.optInt("credits");
            for (int i = orders.size() - 1 - (page - 1) * pageSize, n = 0; i >= 0 && n < pageSize; i--, n++) {
                JSONObject o = orders.get(i);
                transactions.put(new JSONObject()
                    .put("id", o.getString("outTradeNo"))
                    .put("amount", String.format("%.2f", o.getDouble("amount")))
                    .put("credits", o.getInt("credits"))
                    .put("method", o.getString("method"))
                    .put("status", o.getString("status"))
                    .put("createdAt", o.getString("createdAt")));
            }
            ex.send(new JSONObject()
                .put("balance", balance)
                .put("totalCount", orders.size())
                .put("pageSize", pageSize)
                .put("currentPage", page)
                .put("transactions", transactions));
        });
        server.route("POST", "/api/promo-code/validate", ex -> {
            ex.requireUser();
            JSONObject body = ex.json();
            String code = body.optString("code").trim().toUpperCase();
            JSONObject promo = PROMO_CODES.get(code);
            if (promo == null) throw new BackendServer.HttpError(400, "优惠码无效");
            JSONObject order = quote(body.optInt("amount"), code);
            ex.send(new JSONObject()
                .put("code", code)
                .put("agentName", promo.getString("agentName"))
                .put("bonusRates", new JSONObject().put("default", promo.getDouble("bonusRate")))
                .put("preview", new JSONObject()
                    .put("tierName", "default")
                    .put("exchangeRate", EXCHANGE_RATE)
                    .put("baseCredits", order.getInt("baseCredits"))
                    .put("bonusRate", order.getDouble("bonusRate"))
                    .put("bonusCredits", order.getInt("bonusCredits"))
                    .put("totalCredits", order.getInt("credits"))));
        });
        server.route("POST", "/api/pay/wechat/native", ex -> {
            JSONObject order = newOrder(ex, "微信扫码支付");
            order.put("codeUrl", "weixin://wxpay/bizpayurl?pr=" + order.getString("outTradeNo"));
            ex.send(order);
        });
        server.route("POST", "/api/pay/wechat/h5", ex -> {
            JSONObject order = newOrder(ex, "微信H5支付");
            String url = "http://" + ex.header("Host") + "/pay/wechat/h5?out_trade_no=" + order.getString("outTradeNo");
            ex.send(order.put("payUrl", url).put("h5Url", url));
        });
        server.route("GET", "/api/pay/wechat/query", ex -> {
            String no = String.valueOf(ex.query("out_trade_no"));
            for (JSONObject order : orders(ex.requireUser())) {
                if (order.getString("outTradeNo").equals(no)) {
                    ex.send(new JSONObject()
                        .put("status", order.getString("status"))
                        .put("amount", order.getDouble("amount"))
                        .put("credits", order.getInt("credits")));
                    return;
                }
            }
            throw new BackendServer.HttpError(404, "订单不存在");
        });
    }

    /** For test code only: makes a promo code valid. */
    public static void addPromoCode(String code, String agentName, double bonusRate) throws Exception {
        PROMO_CODES.put(code.toUpperCase(), new JSONObject().put("agentName", agentName).put("bonusRate", bonusRate));
    }

    private static JSONObject profile(BackendServer.Exchange ex, String id) throws Exception {
        JSONObject user = ex.server.accounts.publicUser(ex.server.accounts.byId(id));
        return user.put("name", user.optString("displayName"));
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return new String(parts.get(name), StandardCharsets.UTF_8).trim();
    }

    private static String label(String field) {
        return field.equals("email") ? "邮箱" : "手机号";
    }

    private static List<JSONObject> orders(String userId) {
        return ORDERS.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>());
    }

    private static boolean isPaid(JSONObject order) {
        String status = order.optString("status");
        return status.equals("paid") || status.equals("success");
    }

    /** The credits for an amount in CNY, with the promo code's bonus if the code is valid. */
    private static JSONObject quote(int amount, String code) throws Exception {
        if (amount <= 0) throw new BackendServer.HttpError(400, "金额无效");
        JSONObject promo = code == null ? null : PROMO_CODES.get(code.trim().toUpperCase());
        double rate = promo == null ? 0.0 : promo.getDouble("bonusRate");
        int base = amount * EXCHANGE_RATE;
        int bonus = (int) Math.floor(base * rate);
        return new JSONObject()
            .put("amount", amount)
            .put("credits", base + bonus)
            .put("baseCredits", base)
            .put("bonusCredits", bonus)
            .put("bonusRate", rate)
            .put("promoCodeValid", promo != null);
    }

    /** Stores an unpaid order for the signed-in user and returns it. */
    private static JSONObject newOrder(BackendServer.Exchange ex, String method) throws Exception {
        String id = ex.requireUser();
        JSONObject body = ex.json();
        JSONObject order = quote(body.optInt("amount"), body.optString("promoCode", null));
        order.put("outTradeNo", "RT" + System.currentTimeMillis() + UUID.randomUUID().toString().substring(0, 8))
            .put("method", method)
            .put("status", "pending")
            .put("createdAt", ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        orders(id).add(order);
        return new JSONObject(order.toString());
    }
}
