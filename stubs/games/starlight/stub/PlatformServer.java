/*
 * Stand-in for the Starlight platform server, for the example and the tests; not the real server.
 * A plain in-memory HTTP server on 127.0.0.1 and a free port: it serves exactly the routes the SDK
 * calls and computes every answer from the request and its own state. Nothing is persisted.
 */
package games.starlight.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformServer {
    public static final String APP_ID = "starlight_demo", DEMO_ACCOUNT = "13800138000", DEMO_PASSWORD = "Demo12345!";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final long SESSION_MILLIS = 24L * 3600 * 1000;

    /** A failed request: its HTTP status and error code. */
    private static final class Fail extends RuntimeException {
        final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private final HttpServer http;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;
    private final JSONObject config = new JSONObject();
    private final Map<String, JSONObject> users = new LinkedHashMap<>(), products = new LinkedHashMap<>(), gifts = new LinkedHashMap<>(), coupons = new LinkedHashMap<>(), messages = new LinkedHashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>(), challenges = new HashMap<>(), codes = new HashMap<>(), orders = new LinkedHashMap<>(), tickets = new LinkedHashMap<>();
    private final List<JSONObject> realms = new ArrayList<>();

    private PlatformServer() throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        config.put("brand", "星途游戏").put("maintenance", false).put("giftsEnabled", true).put("couponsEnabled", true).put("walletEnabled", true).put("membershipEnabled", true).put("customerService", "在线客服 9:00-21:00");
        realms.add(new JSONObject().put("id", "realm_1").put("name", "星辰一区"));
        product("prod_diamonds", "game_item", "钻石礼盒", "60 钻石", 600, 60);
        product("prod_topup", "wallet_topup", "平台币充值", "充值 10 平台币", 1000, 1000);
        product("prod_pass", "monthly_pass", "星途月卡", "30 天会员成长", 3000, 300);
        gifts.put("gift_new", new JSONObject().put("id", "gift_new").put("name", "新手礼包").put("description", "欢迎来到星途").put("diamonds", 50).put("stock", 100).put("claimedBy", new JSONArray()));
        gifts.put("gift_week", new JSONObject().put("id", "gift_week").put("name", "周末礼包").put("description", "周末限定").put("diamonds", 30).put("stock", 1).put("claimedBy", new JSONArray()));
        coupons.put("coupon_5", new JSONObject().put("id", "coupon_5").put("name", "满 30 减 5").put("discountCents", 500).put("minSpendCents", 3000));
        coupons.put("coupon_10", new JSONObject().put("id", "coupon_10").put("name", "满 60 减 10").put("discountCents", 1000).put("minSpendCents", 6000));
        messages.put("msg_welcome", new JSONObject().put("id", "msg_welcome").put("title", "欢迎加入").put("body", "你的星途账号已开通。"));
        messages.put("msg_event", new JSONObject().put("id", "msg_event").put("title", "活动预告").put("body", "本周末双倍钻石。"));
        register(DEMO_ACCOUNT, DEMO_PASSWORD);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a fresh server with the seed data on 127.0.0.1 and a free port. */
    public static PlatformServer start() throws IOException, JSONException { return new PlatformServer(); }
    public String baseUrl() { return baseUrl; }
    public void stop() { http.stop(0); }

    private void product(String id, String kind, String name, String description, int priceCents, int grant) throws JSONException {
        products.put(id, new JSONObject().put("id", id).put("kind", kind).put("name", name).put("description", description).put("priceCents", priceCents).put("grant", grant));
    }

    private JSONObject register(String account, String password) throws JSONException {
        String id = id("user"), number = id.substring(5);
        JSONObject user = new JSONObject().put("id", id).put("account", account).put("password", password).put("nickname", "玩家" + account.substring(Math.max(0, account.length() - 4))).put("gameUserId", "G" + number)
            .put("role", new JSONObject().put("id", "role_" + number).put("name", "星旅人").put("server", realms.get(0).optString("name")).put("diamonds", 0))
            .put("wallet", new JSONObject().put("paid", 0).put("bonus", 0).put("frozen", 0)).put("growth", 0).put("dailyClaimedOn", "")
            .put("ledger", new JSONArray()).put("coupons", new JSONObject()).put("read", new JSONArray());
        users.put(id, user); return user;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200; JSONObject answer;
        try {
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String pair : rawQuery.split("&")) { String[] kv = pair.split("=", 2); query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : ""); }
            answer = route(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), query, body);
        } catch (Exception e) {
            Fail fail = e instanceof Fail ? (Fail) e : new Fail(400, "BAD_REQUEST", String.valueOf(e.getMessage()));
            status = fail.status; answer = new JSONObject(Map.of("error", new JSONObject(Map.of("code", fail.code, "message", fail.getMessage()))));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private JSONObject route(HttpExchange exchange, String method, String path, Map<String, String> query, JSONObject body) throws Exception {
        // The id segment of a route is cut out, so "/api/orders/x/pay" is routed as "/api/orders/*/pay".
        String[] parts = path.split("/", -1); String id = null;
        int at = (path.startsWith("/api/support/tickets/") || path.startsWith("/api/account/sessions/") && !path.endsWith("/revoke-others")) ? 4 : path.matches("/api/(orders|gifts|coupons|messages)/.+") ? 3 : -1;
        if (at > 0 && parts.length > at) { id = decode(parts[at]); parts[at] = "*"; path = String.join("/", parts); }
        switch (method + " " + path) {
            case "POST /api/auth/sms/send": return sendSms(body);
            case "POST /api/auth/login": return login(body);
            case "POST /api/demo/game/session": return gameSession(exchange, body);
            case "GET /api/config": return app(query.get("appId"));
            case "GET /api/capabilities": {
                JSONObject app = app(query.get("appId"));
                JSONArray payments = new JSONArray().put("demo"); if (app.optBoolean("walletEnabled")) payments.put("wallet");
                return new JSONObject().put("loginMethods", new JSONArray().put("password").put("sms")).put("paymentMethods", payments);
            }
            case "GET /api/support/config": app(query.get("appId")); return new JSONObject().put("supportUrl", baseUrl + "/support");
            case "POST /api/auth/password/reset": {
                JSONObject user = byAccount(body.optString("account"));
                useChallenge(body, "reset_password", body.optString("account"));
                if (user == null) throw new Fail(404, "ACCOUNT_NOT_FOUND", "账号不存在");
                user.put("password", required(body, "newPassword"));
                for (JSONObject s : sessions.values()) if (s.optString("userId").equals(user.optString("id"))) s.put("revoked", true);
                return new JSONObject().put("ok", true);
            }
        }
        JSONObject session = session(exchange), user = users.get(session.optString("userId")), role = user.getJSONObject("role"), wallet = user.getJSONObject("wallet");
        switch (method + " " + path) {
            case "GET /api/me": return new JSONObject().put("user", publicUser(user)).put("role", role);
            case "POST /api/auth/logout": session.put("revoked", true); return new JSONObject().put("ok", true);
            case "GET /api/realms": return new JSONObject().put("items", new JSONArray(realms));
            case "GET /api/roles": return new JSONObject().put("items", new JSONArray().put(role));
            case "GET /api/account/deletion-preview":
                return new JSONObject().put("orders", own(orders, user).length()).put("tickets", own(tickets, user).length()).put("diamonds", role.optInt("diamonds")).put("walletPaid", wallet.optInt("paid"));
            case "GET /api/account/export":
                return new JSONObject().put("user", publicUser(user)).put("role", role).put("orders", own(orders, user)).put("tickets", own(tickets, user));
            case "POST /api/account/deletion":
                checkPassword(user, body.optString("password"));
                users.remove(user.optString("id")); sessions.values().removeIf(s -> s.optString("userId").equals(user.optString("id")));
                return new JSONObject().put("ok", true);
            case "POST /api/account/password":
                checkPassword(user, body.optString("currentPassword")); user.put("password", required(body, "newPassword"));
                return new JSONObject().put("ok", true);
            case "GET /api/center": return center(user);
            case "GET /api/orders": return new JSONObject().put("items", own(orders, user));
            case "GET /api/orders/*": return order(user, id);
            case "POST /api/orders": {
                JSONObject product = products.get(body.optString("productId")); String payment = body.optString("paymentMethod");
                if (product == null) throw new Fail(404, "PRODUCT_NOT_FOUND", "商品不存在");
                if (!role.optString("id").equals(body.optString("roleId"))) throw new Fail(404, "ROLE_NOT_FOUND", "角色不存在");
                if (!"demo".equals(payment) && !("wallet".equals(payment) && !"wallet_topup".equals(product.optString("kind")))) throw new Fail(400, "UNSUPPORTED_PAYMENT", "不支持的支付方式");
                JSONObject order = new JSONObject().put("id", id("order")).put("userId", user.optString("id")).put("productId", product.optString("id")).put("productName", product.optString("name"))
                    .put("amountCents", product.optInt("priceCents")).put("paymentMethod", payment).put("status", "pending").put("createdAt", now());
                orders.put(order.optString("id"), order); return order;
            }
            case "POST /api/orders/*/pay": {
                JSONObject order = order(user, id), product = products.get(order.optString("productId")); int amount = order.optInt("amountCents");
                if (!"pending".equals(order.optString("status"))) throw new Fail(409, "ORDER_NOT_PENDING", "订单不是待支付状态");
                if ("wallet".equals(order.optString("paymentMethod"))) {
                    if (wallet.optInt("paid") < amount) throw new Fail(409, "INSUFFICIENT_BALANCE", "平台币余额不足");
                    ledger(user, "平台币支付 " + order.optString("productName"), -amount);
                }
                grant(user, product, 1);
                return order.put("status", "fulfilled");
            }
            case "POST /api/orders/*/close": {
                JSONObject order = order(user, id);
                if (!"pending".equals(order.optString("status"))) throw new Fail(409, "ORDER_NOT_PENDING", "只能关闭待支付订单");
                return order.put("status", "closed");
            }
            case "POST /api/orders/*/refund": {
                JSONObject order = order(user, id), product = products.get(order.optString("productId"));
                if (!"fulfilled".equals(order.optString("status"))) throw new Fail(409, "ORDER_NOT_REFUNDABLE", "只有已到账订单可以退款");
                grant(user, product, -1);
                if ("wallet".equals(order.optString("paymentMethod"))) ledger(user, "退款 " + order.optString("productName"), order.optInt("amountCents"));
                return order.put("status", "refunded");
            }
            case "POST /api/gifts/*/claim": {
                JSONObject gift = gifts.get(id); if (gift == null) throw new Fail(404, "GIFT_NOT_FOUND", "礼包不存在");
                if (!role.optString("id").equals(body.optString("roleId"))) throw new Fail(404, "ROLE_NOT_FOUND", "角色不存在");
                if (contains(gift.getJSONArray("claimedBy"), user.optString("id"))) throw new Fail(409, "ALREADY_CLAIMED", "礼包已领取");
                if (gift.optInt("stock") <= 0) throw new Fail(409, "OUT_OF_STOCK", "礼包已领完");
                gift.put("stock", gift.optInt("stock") - 1).getJSONArray("claimedBy").put(user.optString("id"));
                role.put("diamonds", role.optInt("diamonds") + gift.optInt("diamonds"));
                return new JSONObject().put("ok", true).put("diamonds", role.optInt("diamonds"));
            }
            case "POST /api/coupons/*/claim": {
                if (!coupons.containsKey(id)) throw new Fail(404, "COUPON_NOT_FOUND", "优惠券不存在");
                if (user.getJSONObject("coupons").has(id)) throw new Fail(409, "ALREADY_CLAIMED", "优惠券已领取");
                user.getJSONObject("coupons").put(id, "unused");
                return new JSONObject().put("ok", true).put("status", "unused");
            }
            case "POST /api/benefits/daily/claim": {
                String today = LocalDate.now(ZoneOffset.UTC).toString();
                if (today.equals(user.optString("dailyClaimedOn"))) throw new Fail(409, "ALREADY_CLAIMED", "今日权益已领取");
                user.put("dailyClaimedOn", today).put("growth", user.optInt("growth") + 10); role.put("diamonds", role.optInt("diamonds") + 10);
                return new JSONObject().put("ok", true).put("diamonds", role.optInt("diamonds"));
            }
            case "POST /api/messages/*/read": {
                if (!messages.containsKey(id)) throw new Fail(404, "MESSAGE_NOT_FOUND", "消息不存在");
                if (!contains(user.getJSONArray("read"), id)) user.getJSONArray("read").put(id);
                return new JSONObject().put("ok", true);
            }
            case "POST /api/support/tickets": {
                String ticketId = id("ticket");
                JSONObject ticket = new JSONObject().put("id", ticketId).put("userId", user.optString("id")).put("subject", required(body, "subject")).put("status", "open").put("version", 1).put("createdAt", now()).put("messages", new JSONArray());
                tickets.put(ticketId, ticket); addMessage(ticket, required(body, "content"));
                return ticketView(ticket);
            }
            case "GET /api/support/tickets": {
                JSONArray items = new JSONArray(), page = page(own(tickets, user), query); for (int i = 0; i < page.length(); i++) items.put(ticketView(page.getJSONObject(i)));
                return new JSONObject().put("items", items);
            }
            case "GET /api/support/tickets/*": return ticketView(ticket(user, id));
            case "GET /api/support/tickets/*/messages": return new JSONObject().put("items", page(newestFirst(ticket(user, id).getJSONArray("messages")), query));
            case "POST /api/support/tickets/*/messages": {
                JSONObject ticket = ticket(user, id);
                if ("closed".equals(ticket.optString("status"))) throw new Fail(409, "TICKET_CLOSED", "工单已关闭");
                addMessage(ticket, required(body, "content")); return ticketView(bump(ticket));
            }
            case "POST /api/support/tickets/*/read": return ticketView(bump(versioned(ticket(user, id), body, "open", "escalated", "closed").put("readAt", now())));
            case "POST /api/support/tickets/*/escalate": return ticketView(bump(versioned(ticket(user, id), body, "open").put("status", "escalated").put("escalationReason", required(body, "reason"))));
            case "POST /api/support/tickets/*/reopen": return ticketView(bump(versioned(ticket(user, id), body, "closed").put("status", "open").put("reopenReason", required(body, "reason")).put("rating", JSONObject.NULL)));
            case "POST /api/support/tickets/*/rating": {
                JSONObject ticket = versioned(ticket(user, id), body, "closed"); int score = body.optInt("score");
                if (score < 1 || score > 5) throw new Fail(400, "INVALID_SCORE", "评分须为 1 到 5");
                if (ticket.opt("rating") instanceof JSONObject) throw new Fail(409, "ALREADY_RATED", "工单已评价");
                return ticketView(bump(ticket.put("rating", new JSONObject().put("score", score).put("comment", body.optString("comment")))));
            }
            case "POST /api/support/tickets/*/close": {
                JSONObject ticket = ticket(user, id);
                if ("closed".equals(ticket.optString("status"))) throw new Fail(409, "INVALID_STATE", "工单已关闭");
                return ticketView(bump(ticket.put("status", "closed")));
            }
            case "POST /api/support/launch": return new JSONObject().put("url", baseUrl + "/support#ticket=" + randomToken(18));
            case "GET /api/account/sessions": {
                JSONArray items = new JSONArray();
                for (JSONObject s : sessions.values()) if (s.optString("userId").equals(user.optString("id")) && live(s))
                    items.put(new JSONObject().put("id", s.optString("id")).put("current", s == session).put("gameName", config.optString("brand")).put("clientDescription", s.optString("userAgent"))
                        .put("createdAt", s.optString("createdAt")).put("lastSeenAt", s.optString("lastSeenAt")).put("expiresAt", s.optString("expiresAt")));
                return new JSONObject().put("items", items);
            }
            case "POST /api/account/sessions/*/revoke":
                for (JSONObject s : sessions.values()) if (s.optString("id").equals(id) && s.optString("userId").equals(user.optString("id")) && live(s)) { s.put("revoked", true); return new JSONObject().put("ok", true).put("current", s == session); }
                throw new Fail(404, "SESSION_NOT_FOUND", "登录设备不存在");
            case "POST /api/account/sessions/revoke-others": {
                int revoked = 0;
                for (JSONObject s : sessions.values()) if (s != session && s.optString("userId").equals(user.optString("id")) && live(s)) { s.put("revoked", true); revoked++; }
                return new JSONObject().put("ok", true).put("revoked", revoked);
            }
            default: throw new Fail(404, "NOT_FOUND", "接口不存在");
        }
    }

    private JSONObject sendSms(JSONObject body) throws JSONException {
        String phone = required(body, "phone"), purpose = required(body, "purpose"), challengeId = id("sms"), code = String.format("%06d", random.nextInt(1_000_000));
        challenges.put(challengeId, new JSONObject().put("phone", phone).put("purpose", purpose).put("code", code));
        return new JSONObject().put("challengeId", challengeId).put("demoCode", code);
    }

    private void useChallenge(JSONObject body, String purpose, String phone) throws JSONException {
        JSONObject challenge = challenges.get(body.optString("challengeId"));
        if (challenge == null || !purpose.equals(challenge.optString("purpose")) || !phone.equals(challenge.optString("phone")) || !challenge.optString("code").equals(body.optString("code"))) throw new Fail(400, "INVALID_CODE", "验证码错误或已失效");
        challenges.remove(body.optString("challengeId"));
    }

    private JSONObject login(JSONObject body) throws JSONException {
        app(body.optString("appId"));
        String account = required(body, "account"), challenge = required(body, "codeChallenge"); JSONObject user = byAccount(account);
        if ("password".equals(body.optString("method"))) {
            String password = required(body, "password");
            if (user == null) user = register(account, password); else checkPassword(user, password);
        } else if ("sms".equals(body.optString("method"))) {
            useChallenge(body, "login", account);
            if (user == null) throw new Fail(404, "ACCOUNT_NOT_FOUND", "账号不存在");
        } else throw new Fail(400, "UNSUPPORTED_METHOD", "不支持的登录方式");
        String code = randomToken(24);
        codes.put(code, new JSONObject().put("appId", body.optString("appId")).put("userId", user.optString("id")).put("codeChallenge", challenge));
        return new JSONObject().put("code", code).put("state", body.optString("state"));
    }

    private JSONObject gameSession(HttpExchange exchange, JSONObject body) throws Exception {
        JSONObject grant = codes.remove(body.optString("code"));
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(body.optString("codeVerifier").getBytes(StandardCharsets.US_ASCII)));
        if (grant == null || !grant.optString("appId").equals(body.optString("appId")) || !grant.optString("codeChallenge").equals(challenge) || !users.containsKey(grant.optString("userId")))
            throw new Fail(400, "INVALID_GRANT", "授权码无效或校验失败");
        JSONObject user = users.get(grant.optString("userId"));
        String token = randomToken(32), created = now();
        String expires = ISO.format(Instant.now().plusMillis(SESSION_MILLIS));
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        sessions.put(token, new JSONObject().put("id", id("session")).put("userId", user.optString("id")).put("createdAt", created).put("lastSeenAt", created).put("expiresAt", expires).put("userAgent", agent == null ? "未知客户端" : agent).put("revoked", false));
        return new JSONObject().put("token", token).put("user", publicUser(user)).put("role", user.getJSONObject("role")).put("expiresAt", expires);
    }

    private JSONObject session(HttpExchange exchange) throws JSONException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject session = header == null || !header.startsWith("Bearer ") ? null : sessions.get(header.substring(7));
        if (session == null) throw new Fail(401, "UNAUTHENTICATED", "请先登录");
        if (session.optBoolean("revoked")) throw new Fail(401, "SESSION_REVOKED", "登录已在其他设备退出");
        if (!live(session)) throw new Fail(401, "SESSION_EXPIRED", "登录已过期");
        return session.put("lastSeenAt", now());
    }

    private boolean live(JSONObject session) { return !session.optBoolean("revoked") && Instant.parse(session.optString("expiresAt")).isAfter(Instant.now()); }

    private JSONObject center(JSONObject user) throws JSONException {
        JSONObject wallet = user.getJSONObject("wallet"); int growth = user.optInt("growth"), level = 1 + growth / 100;
        JSONArray productList = new JSONArray(), giftList = new JSONArray(), couponList = new JSONArray(), messageList = new JSONArray(), ledger = newestFirst(user.getJSONArray("ledger"));
        for (JSONObject p : products.values()) { JSONObject product = new JSONObject(p.toString()); product.remove("grant"); productList.put(product); }
        for (JSONObject g : gifts.values()) giftList.put(new JSONObject().put("id", g.optString("id")).put("name", g.optString("name")).put("description", g.optString("description")).put("diamonds", g.optInt("diamonds")).put("stock", g.optInt("stock")).put("claimed", contains(g.getJSONArray("claimedBy"), user.optString("id"))));
        for (JSONObject c : coupons.values()) { String status = user.getJSONObject("coupons").optString(c.optString("id"), "available"); couponList.put(new JSONObject(c.toString()).put("claimed", !"available".equals(status)).put("status", status)); }
        for (JSONObject m : messages.values()) messageList.put(new JSONObject(m.toString()).put("read", contains(user.getJSONArray("read"), m.optString("id"))));
        return new JSONObject().put("config", config).put("user", publicUser(user)).put("role", user.getJSONObject("role")).put("wallet", wallet)
            .put("membership", new JSONObject().put("name", "星途会员").put("level", level).put("growth", growth).put("nextGrowth", level * 100).put("dailyBenefitClaimed", LocalDate.now(ZoneOffset.UTC).toString().equals(user.optString("dailyClaimedOn"))))
            .put("products", productList).put("gifts", giftList).put("coupons", couponList).put("ledger", ledger).put("orders", own(orders, user)).put("messages", messageList);
    }

    /** Gives (sign 1) or takes back (sign -1) what a product grants; a grant already used up cannot be taken back. */
    private void grant(JSONObject user, JSONObject product, int sign) throws JSONException {
        int amount = product.optInt("grant"); JSONObject role = user.getJSONObject("role");
        switch (product.optString("kind")) {
            case "game_item":
                if (role.optInt("diamonds") + sign * amount < 0) throw new Fail(409, "GRANT_CONSUMED", "钻石已消耗，无法退款");
                role.put("diamonds", role.optInt("diamonds") + sign * amount); break;
            case "wallet_topup":
                if (user.getJSONObject("wallet").optInt("paid") + sign * amount < 0) throw new Fail(409, "GRANT_CONSUMED", "平台币已使用，无法退款");
                ledger(user, (sign > 0 ? "充值 " : "退款 ") + product.optString("name"), sign * amount); break;
            default:
                if (user.optInt("growth") + sign * amount < 0) throw new Fail(409, "GRANT_CONSUMED", "成长值不足，无法退款");
                user.put("growth", user.optInt("growth") + sign * amount);
        }
    }

    private void ledger(JSONObject user, String description, int paidDelta) throws JSONException {
        JSONObject wallet = user.getJSONObject("wallet"); wallet.put("paid", wallet.optInt("paid") + paidDelta);
        user.getJSONArray("ledger").put(new JSONObject().put("description", description).put("paidDelta", paidDelta).put("bonusDelta", 0));
    }

    private JSONObject order(JSONObject user, String id) {
        JSONObject order = orders.get(id);
        if (order == null || !order.optString("userId").equals(user.optString("id"))) throw new Fail(404, "ORDER_NOT_FOUND", "订单不存在");
        return order;
    }

    private JSONObject ticket(JSONObject user, String id) {
        JSONObject ticket = tickets.get(id);
        if (ticket == null || !ticket.optString("userId").equals(user.optString("id"))) throw new Fail(404, "TICKET_NOT_FOUND", "工单不存在");
        return ticket;
    }

    /** The ticket must be at the version the caller read and in one of the given states. */
    private static JSONObject versioned(JSONObject ticket, JSONObject body, String... states) {
        if (body.optInt("version", -1) != ticket.optInt("version")) throw new Fail(409, "VERSION_CONFLICT", "工单已更新，请刷新后重试");
        for (String state : states) if (state.equals(ticket.optString("status"))) return ticket;
        throw new Fail(409, "INVALID_STATE", "工单当前状态不能执行此操作");
    }

    private static JSONObject bump(JSONObject ticket) throws JSONException { return ticket.put("version", ticket.optInt("version") + 1); }
    private void addMessage(JSONObject ticket, String content) throws JSONException { ticket.getJSONArray("messages").put(new JSONObject().put("id", id("message")).put("author", "player").put("content", content).put("createdAt", now())); }
    private static JSONObject ticketView(JSONObject ticket) throws JSONException { JSONObject view = new JSONObject(ticket.toString()); view.remove("messages"); return view; }

    /** Of a newest-first list, the items older than the one with id "before", at most "limit" of them. */
    private static JSONArray page(JSONArray newestFirst, Map<String, String> query) throws JSONException {
        int limit = Integer.parseInt(query.getOrDefault("limit", "20")); String before = query.get("before"); JSONArray out = new JSONArray();
        boolean older = before == null;
        for (int i = 0; i < newestFirst.length() && out.length() < limit; i++) {
            JSONObject item = newestFirst.getJSONObject(i);
            if (older) out.put(item); else older = item.optString("id").equals(before);
        }
        return out;
    }

    private static JSONArray newestFirst(JSONArray oldestFirst) throws JSONException {
        JSONArray out = new JSONArray(); for (int i = oldestFirst.length() - 1; i >= 0; i--) out.put(oldestFirst.get(i)); return out;
    }

    private static JSONArray own(Map<String, JSONObject> items, JSONObject user) {
        JSONArray out = new JSONArray(); List<JSONObject> list = new ArrayList<>(items.values());
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).optString("userId").equals(user.optString("id"))) out.put(list.get(i));
        return out;
    }

    private JSONObject app(String appId) {
        if (!APP_ID.equals(appId)) throw new Fail(404, "APP_NOT_FOUND", "应用不存在");
        return config;
    }

    private JSONObject byAccount(String account) { for (JSONObject user : users.values()) if (user.optString("account").equals(account)) return user; return null; }
    private static JSONObject publicUser(JSONObject user) throws JSONException { return new JSONObject().put("id", user.optString("id")).put("nickname", user.optString("nickname")).put("gameUserId", user.optString("gameUserId")); }
    private static void checkPassword(JSONObject user, String password) { if (!user.optString("password").equals(password)) throw new Fail(400, "INVALID_CREDENTIALS", "账号或密码错误"); }
    private static String required(JSONObject body, String key) { String value = body.optString(key); if (value.isEmpty()) throw new Fail(400, "INVALID_INPUT", "缺少 " + key); return value; }
    private static boolean contains(JSONArray array, String value) { for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i))) return true; return false; }
    private static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }
    private static String now() { return ISO.format(Instant.now()); }
    /** The given count of random bytes as unpadded base64url. */
    private String randomToken(int size) { byte[] bytes = new byte[size]; random.nextBytes(bytes); return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
    private String id(String prefix) { return prefix + "_" + (++nextId); }
}
