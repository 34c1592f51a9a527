/*
 * Implements an Android client SDK for a game platform in one class. It validates its
 * configuration and runs a login transaction that ends in a one-time code plus code verifier,
 * which the host's game server exchanges for a session. It keeps the resulting bearer session in
 * memory, wraps the platform's JSON HTTP API and draws its own dialogs: login, platform center,
 * payment, devices and a floating button. Every network call goes through request, which runs HTTP
 * on one background thread and posts the result back to the main looper. Three shared counters,
 * sessionGeneration, activityGeneration and centerGeneration, are captured when work starts and
 * compared when results arrive. Replies that outlive a logout, a cancelled login, a detached
 * Activity or a replaced center panel are therefore dropped or reported as SESSION_CHANGED.
 */
package games.starlight.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All mutable state below is meant to be read and written on the main looper; public entry points
 * that touch it repost themselves there first. Only token, session, sessionGeneration and
 * destroyed are volatile, because the request worker thread reads them.
 */
public final class StarlightSdk {
    public static final String VERSION = "0.3.0";
    /**
     * Result channel for asynchronous calls. Every invocation made inside request happens on the
     * main thread. Codes are either the server's error code, "HTTP_<status>", or one of the SDK's
     * own codes such as SESSION_CHANGED or NETWORK_ERROR.
     */
    public interface Callback { void success(JSONObject result); void failure(String code, String message); }
    /**
     * Host-level events: onAuthorization hands over a login code to be exchanged, onSessionChanged
     * receives a copy of the committed session, onLogout follows any local session clear, and
     * onError reports problems not tied to a Callback.
     */
    public interface Listener { void onAuthorization(Authorization authorization); void onSessionChanged(JSONObject session); void onLogout(); void onError(String code, String message); }
    /**
     * Immutable connection settings, checked once in the constructor so that request can simply
     * append "/api/..." paths to apiBaseUrl.
     */
    public static final class Config {
        public final String appId, apiBaseUrl; public final boolean demo;
        public Config(String appId, String apiBaseUrl, boolean demo) {
            // appId must be 3 to 100 characters drawn only from letters, digits, '_' and '-'; null
            // or anything else throws.
            if (appId == null || !appId.matches("[A-Za-z0-9_-]{3,100}")) throw new IllegalArgumentException("Invalid appId");
            if (apiBaseUrl == null) throw new IllegalArgumentException("Missing API origin");
            // URI.create throws IllegalArgumentException for malformed input, so syntax errors
            // surface like the checks below.
            URI uri = URI.create(apiBaseUrl);
            boolean local = "127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()) || "10.0.2.2".equals(uri.getHost());
            // Because && binds tighter than ||, this rejects when the scheme is neither https nor
            // (demo mode, http, and one of the three local hosts), or when the host is missing,
            // the port is 0 or above 65535, a path other than empty or "/" is present, or user
            // info, query or fragment is present. An absent port (-1) passes.
            if (!"https".equals(uri.getScheme()) && !(demo && local && "http".equals(uri.getScheme())) || uri.getHost() == null || uri.getHost().isEmpty() || uri.getPort() == 0 || uri.getPort() > 65535 || uri.getRawPath() != null && !uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath()) || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) throw new IllegalArgumentException("HTTPS is required; demo HTTP only permits localhost or emulator host");
            // Trailing slashes are stripped, so a base ending in "/" and one without it produce
            // the same apiBaseUrl. exportSession and restoreSession compare this normalized
            // string.
            this.appId = appId; this.apiBaseUrl = apiBaseUrl.replaceAll("/+$", ""); this.demo = demo;
        }
    }
    /**
     * One login transaction's result. Its constructor is private, so only this class creates it.
     * The host can read the code and verifier but cannot forge the hidden attempt and generation
     * fields that currentAuthorization checks.
     */
    public static final class Authorization {
        public final String appId;
        public final String code;
        public final String codeVerifier;
        /**
         * attempt and generation tie the object to the loginAttempt and sessionGeneration current
         * when it was issued; any later bump of either makes it stale.
         */
        private final String attempt;
        private final long generation;
        private Authorization(String appId, String code, String codeVerifier, String attempt, long generation) {
            this.appId = appId; this.code = code; this.codeVerifier = codeVerifier; this.attempt = attempt; this.generation = generation;
        }
        /**
         * Serializes only the exchange fields. The attempt and generation binding stays local and
         * is never sent.
         */
        public JSONObject toJson() {
            return json("appId", appId, "code", code, "codeVerifier", codeVerifier);
        }
    }
    /**
     * Success-only handler that uiCallback wraps with its own staleness check and failure
     * handling.
     */
    private interface Success { void handle(JSONObject result); }
    private static final int BG = Color.rgb(22, 25, 43), CARD = Color.rgb(34, 39, 61), MUTED = Color.rgb(157, 170, 199), ACCENT = Color.rgb(109, 108, 255);
    /**
     * A single-thread executor runs HTTP calls one at a time in submission order, so a slow call
     * delays every later one. main posts results back to the UI thread.
     */
    private final Config config; private final Listener listener; private final ExecutorService executor = Executors.newSingleThreadExecutor(); private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * sessionGeneration rises on every login start, cancel, commit, logout, detach and forced
     * session failure. activityGeneration rises only on detach. centerGeneration rises whenever
     * the center panel is opened, replaced or dismissed. Callbacks compare captured copies of
     * these counters against the current values.
     */
    private volatile String token; private volatile JSONObject session; private TextView floatView; private Dialog panel, loginDialog; private String loginAttempt; private Authorization pendingAuthorization; private volatile long sessionGeneration; private long activityGeneration, centerGeneration; private volatile boolean destroyed; private final List<Dialog> actionDialogs = new ArrayList<>();
    public StarlightSdk(Config config, Listener listener) { this.config = config; this.listener = listener; }

    /**
     * Only checks that a token is held; expiry is not re-evaluated here.
     */
    public boolean isLoggedIn() { return token != null; }
    /**
     * Returns a deep copy made by a JSON round-trip, so callers cannot alter the stored session.
     * It returns null when logged out or if the copy fails.
     */
    public JSONObject getSessionSnapshot() { try { return session == null ? null : new JSONObject(session.toString()); } catch (Exception ignored) { return null; } }
    /**
     * Kept for source compatibility only. It never commits a session; it reports
     * AUTH_CONTEXT_REQUIRED unless the SDK is destroyed.
     */
    @Deprecated
    public void completeGameLogin(JSONObject ignoredBackendSession) {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(() -> completeGameLogin(ignoredBackendSession)); return; }
        if (!destroyed) listener.onError("AUTH_CONTEXT_REQUIRED", "请使用 completeGameLogin(authorization, result) 绑定原登录事务");
    }

    /**
     * Commits a session that the game server produced from the Authorization passed to
     * onAuthorization. It only succeeds for that exact object while its transaction is still
     * current.
     */
    public void completeGameLogin(Authorization authorization, JSONObject backendSession) {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(() -> completeGameLogin(authorization, backendSession)); return; }
        // A stale, cancelled or foreign authorization is ignored silently rather than reported.
        if (!currentAuthorization(authorization)) return;
        // SessionPolicy.valid gets the current wall-clock time, so expiry is judged on this
        // device's clock.
        if (!SessionPolicy.valid(backendSession, System.currentTimeMillis())) {
            listener.onError("INVALID_SESSION", "游戏服务端返回的会话无效或已过期"); return;
        }
        String nextToken = backendSession.optString("token", "");
        // Besides the policy check, the session needs a non-empty token and both user and role
        // objects. The center and payment screens read all three later.
        if (nextToken.isEmpty() || backendSession.optJSONObject("user") == null || backendSession.optJSONObject("role") == null) {
            listener.onError("INVALID_SESSION", "游戏服务端返回的会话不完整"); return;
        }
        JSONObject nextSnapshot;
        // Stores a private copy, so later edits the host makes to backendSession do not change the
        // stored session.
        try { nextSnapshot = new JSONObject(backendSession.toString()); } catch (Exception ignored) {
            listener.onError("INVALID_SESSION", "会话格式无效"); return;
        }
        // The bump invalidates this Authorization, any other pending one, and every in-flight
        // request captured under the old generation; those report SESSION_CHANGED.
        sessionGeneration++; pendingAuthorization = null; loginAttempt = null;
        token = nextToken; session = nextSnapshot;
        // The listener receives yet another copy, separate from the stored one.
        listener.onSessionChanged(getSessionSnapshot());
    }

    /** Demo mode only; production builds exchange the authorization on the game server. */
    public void exchangeWithDemoBackend(Authorization authorization, Callback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> exchangeWithDemoBackend(authorization, callback)); return;
        }
        if (!config.demo) {
            callback.failure("DEMO_DISABLED", "正式环境需要接入游戏服务端"); return;
        }
        if (!currentAuthorization(authorization)) {
            callback.failure("AUTH_CANCELLED", "登录事务已取消或失效"); return;
        }
        // Sent unauthenticated; the body is exactly Authorization.toJson.
        request("POST", "/api/demo/game/session", authorization.toJson(), false, new Callback() {
            // Re-checked on arrival because a cancel, logout or another commit may have happened
            // while the request was in flight. A stale result is dropped without calling the
            // callback.
            public void success(JSONObject result) { if (currentAuthorization(authorization)) callback.success(result); }
            public void failure(String code, String message) { if (currentAuthorization(authorization)) callback.failure(code, message); }
        });
    }
    /**
     * Headless login for hosts with their own UI. It posts loginRequest to the login endpoint with
     * appId, state and a code challenge added, and delivers the resulting Authorization through
     * onAuthorization.
     */
    public void authorize(JSONObject loginRequest) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The input is copied before reposting, so changes the caller makes after this call
            // returns cannot affect the request.
            JSONObject safeInput = snapshot(loginRequest);
            main.post(() -> authorize(safeInput)); return;
        }
        if (destroyed) return;
        // Cancelling first bumps sessionGeneration and dismisses any login dialog. The generation
        // captured next therefore belongs to this attempt alone.
        cancelLogin();
        long generation = sessionGeneration; String attempt = requestId();
        // Each token is 32 random bytes in unpadded URL-safe Base64, which is 43 characters.
        String codeVerifier = randomUrlToken(); String state = randomUrlToken();
        loginAttempt = attempt;
        JSONObject body = snapshot(loginRequest);
        // A null or uncopyable loginRequest is reported as INVALID_INPUT. loginAttempt has already
        // been set and stays set.
        if (body == null) { listener.onError("INVALID_INPUT", "登录信息无效"); return; }
        try {
            body.put("appId", config.appId);
            body.put("state", state);
            // The challenge is unpadded URL-safe Base64 of the SHA-256 of the verifier's ASCII
            // bytes; a 32-byte digest gives 43 characters. Only the challenge is sent now; the
            // verifier goes to the game server later, inside the Authorization.
            body.put("codeChallenge", Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII)), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        } catch (Exception e) { listener.onError("CRYPTO_FAILED", "无法生成登录校验"); return; }
        request("POST", "/api/auth/login", body, false, new Callback() {
            public void success(JSONObject response) {
                // Drops the reply if another login started or the session changed in the meantime.
                if (generation != sessionGeneration || !attempt.equals(loginAttempt)) return;
                // The server must echo the exact state sent and return a non-empty code; otherwise
                // the transaction is rejected as INVALID_STATE.
                if (!state.equals(response.optString("state")) || response.optString("code").isEmpty()) {
                    listener.onError("INVALID_STATE", "登录事务校验失败"); return;
                }
                // The generation captured at the start is used. request already confirmed it still
                // equals sessionGeneration, so currentAuthorization accepts this object until
                // something bumps the counter.
                pendingAuthorization = new Authorization(config.appId, response.optString("code"), codeVerifier, attempt, generation);
                listener.onAuthorization(pendingAuthorization);
            }
            public void failure(String code, String message) { if (generation == sessionGeneration && attempt.equals(loginAttempt)) listener.onError(code, message); }
        });
    }
    /**
     * Abandons any login in progress, headless or dialog, by bumping the generation and clearing
     * the attempt and pending authorization.
     */
    public void cancelLogin() {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::cancelLogin); return; }
        // Because sessionGeneration is shared, this also makes every in-flight request of a
        // logged-in session answer SESSION_CHANGED, even though the token is kept.
        sessionGeneration++; loginAttempt = null; pendingAuthorization = null;
        // The field is cleared before dismiss. The dialog's dismiss listener then sees neither a
        // matching loginDialog nor a matching attempt and does not bump the generation a second
        // time.
        if (loginDialog != null) { Dialog dialog = loginDialog; loginDialog = null; dialog.dismiss(); }
    }
    /**
     * Produces a version-1 wrapper that restoreSession accepts only for the same appId and
     * normalized apiBaseUrl. It returns null when logged out or when SessionPolicy.valid rejects
     * the stored session.
     */
    public JSONObject exportSession() {
        JSONObject active = getSessionSnapshot();
        if (!SessionPolicy.valid(active, System.currentTimeMillis())) return null;
        return json("version", 1, "appId", config.appId, "apiBaseUrl", config.apiBaseUrl, "session", active);
    }
    /**
     * Reinstates an exported session after the server confirms its token. It refuses while another
     * session is active.
     */
    public void restoreSession(JSONObject exported, Callback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            JSONObject safeInput = snapshot(exported);
            main.post(() -> restoreSession(safeInput, callback));
            return;
        }
        if (destroyed) { callback.failure("SDK_UNAVAILABLE", "SDK 已销毁"); return; }
        if (token != null) { callback.failure("SESSION_ACTIVE", "请先退出当前账号再恢复会话"); return; }
        JSONObject wrapper = snapshot(exported), candidate = wrapper == null ? null : wrapper.optJSONObject("session");
        // Any mismatch in version, appId or apiBaseUrl is reported as SESSION_SCOPE_MISMATCH
        // before the session itself is examined.
        if (wrapper == null || wrapper.optInt("version") != 1 || !config.appId.equals(wrapper.optString("appId")) || !config.apiBaseUrl.equals(wrapper.optString("apiBaseUrl"))) {
            callback.failure("SESSION_SCOPE_MISMATCH", "恢复数据不属于当前应用和服务"); return;
        }
        if (!SessionPolicy.valid(candidate, System.currentTimeMillis())) {
            callback.failure("INVALID_SESSION", "保存的会话无效或已过期"); return;
        }
        // Any half-finished login is abandoned; the generation is captured after that bump so this
        // restore owns it.
        cancelLogin();
        long generation = sessionGeneration;
        // Sent with authenticated false but with the saved token as an override. request therefore
        // attaches the Bearer header while skipping its comparison against the not-yet-set token;
        // the generation check still applies.
        request("GET", "/api/me", null, false, new Callback() {
            public void success(JSONObject result) {
                if (generation != sessionGeneration) { callback.failure("SESSION_CHANGED", "账号状态已变化"); return; }
                try {
                    // The server's current user and role replace the saved ones. If the reply
                    // lacks either object, org.json's put with null removes the key, and
                    // SessionPolicy.valid decides whether that is acceptable.
                    candidate.put("user", result.optJSONObject("user"));
                    candidate.put("role", result.optJSONObject("role"));
                } catch (Exception e) { callback.failure("INVALID_SESSION", "服务返回的身份无效"); return; }
                if (!SessionPolicy.valid(candidate, System.currentTimeMillis())) {
                    callback.failure("INVALID_SESSION", "服务返回的身份无效或已过期"); return;
                }
                // The token and session are committed together under a new generation.
                sessionGeneration++; token = candidate.optString("token"); session = snapshot(candidate);
                // onSessionChanged may log out or start a login. Comparing the generation
                // afterwards tells the caller whether the restored session survived the listener.
                long restoredGeneration = sessionGeneration;
                JSONObject restored = getSessionSnapshot();
                listener.onSessionChanged(getSessionSnapshot());
                if (restoredGeneration == sessionGeneration) callback.success(restored);
                else callback.failure("SESSION_CHANGED", "账号状态已变化");
            }
            public void failure(String code, String message) { callback.failure(code, message); }
        }, candidate.optString("token"));
    }

    /** Public app configuration; no login is required. */
    public void getConfig(Callback callback) { request("GET", "/api/config?appId=" + pathId(config.appId), null, false, callback); }
    /**
     * Public lookups pass authenticated false and need no session. The calls below that pass true
     * fail with SESSION_REQUIRED when no token is held.
     */
    public void getCapabilities(Callback callback) { request("GET", "/api/capabilities?appId=" + pathId(config.appId), null, false, callback); }
    public void listRealms(Callback callback) { request("GET", "/api/realms", null, true, callback); }
    public void listRoles(Callback callback) { request("GET", "/api/roles", null, true, callback); }
    public void getDeletionPreview(Callback callback) { request("GET", "/api/account/deletion-preview", null, true, callback); }
    public void exportAccount(Callback callback) { request("GET", "/api/account/export", null, true, callback); }
    /**
     * Deletes the account on the server and, only after explicit confirmation, clears the local
     * session.
     */
    public void deleteAccount(JSONObject credentials, Callback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            JSONObject safeInput = snapshot(credentials);
            main.post(() -> deleteAccount(safeInput, callback)); return;
        }
        // The token is captured to detect a different account being active when the reply arrives.
        long generation = sessionGeneration; String capturedToken = token;
        request("POST", "/api/account/deletion", mutation(credentials), true, new Callback() {
            public void success(JSONObject result) {
                // Any reply without "ok": true is treated as unconfirmed, and the local session is
                // kept.
                if (!result.optBoolean("ok", false)) {
                    callback.failure("INVALID_RESPONSE", "服务未确认注销成功，当前会话保留"); return;
                }
                if (generation != sessionGeneration || capturedToken == null || !capturedToken.equals(token)) {
                    callback.failure("SESSION_CHANGED", "账号状态已变化"); return;
                }
                // clearLocalSession raises the generation by exactly one and calls onLogout. For
                // example, generation 7 becomes 8. If the host's onLogout starts another login,
                // the counter reaches 9 or more, and the caller hears SESSION_CHANGED even though
                // the deletion succeeded.
                clearLocalSession();
                if (sessionGeneration != generation + 1) { callback.failure("SESSION_CHANGED", "宿主已切换账号"); return; }
                callback.success(result);
            }
            public void failure(String code, String message) { callback.failure(code, message); }
        });
    }
    /**
     * Runs without a session. A null phone or purpose is sent as JSON null by json.
     */
    public void sendSms(String phone, String purpose, Callback callback) {
        request("POST", "/api/auth/sms/send", json("phone", phone, "purpose", purpose), false, callback);
    }
    /**
     * Resets the password through an unauthenticated call. After success, any locally held session
     * is cleared.
     */
    public void resetPassword(JSONObject request, Callback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            JSONObject safeInput = snapshot(request);
            main.post(() -> resetPassword(safeInput, callback)); return;
        }
        long generation = sessionGeneration;
        request("POST", "/api/auth/password/reset", request, false, new Callback() {
            public void success(JSONObject result) {
                // clearLocalSession also dismisses SDK dialogs and calls onLogout, even if no
                // session was held.
                if (generation == sessionGeneration) clearLocalSession();
                callback.success(result);
            }
            public void failure(String code, String message) { callback.failure(code, message); }
        });
    }
    /**
     * Unlike resetPassword, success here leaves the local session in place.
     */
    public void changePassword(String currentPassword, String newPassword, Callback callback) {
        request("POST", "/api/account/password", json("currentPassword", currentPassword, "newPassword", newPassword), true, callback);
    }
    public void getCenter(Callback callback) { request("GET", "/api/center", null, true, callback); }
    public void listOrders(Callback callback) { request("GET", "/api/orders", null, true, callback); }
    public void getOrder(String orderId, Callback callback) {
        request("GET", "/api/orders/" + pathId(orderId), null, true, callback);
    }
    /**
     * The order is copied and given a requestId if it lacks one. A null order is sent with no
     * body.
     */
    public void createOrder(JSONObject order, Callback callback) {
        JSONObject safeOrder = mutation(order);
        // Outside demo mode the demo payment method is refused locally, before any network call.
        if (!config.demo && safeOrder != null && "demo".equals(safeOrder.optString("paymentMethod"))) { callback.failure("DEMO_DISABLED", "演示支付未启用"); return; }
        request("POST", "/api/orders", safeOrder, true, callback);
    }
    public void payOrder(String orderId, String requestId, Callback callback) {
        if (!config.demo) {
            // Outside demo mode the order is fetched first, so a demo-method order created
            // elsewhere cannot be paid here. Paying then costs two sequential requests.
            getOrder(orderId, new Callback() {
                public void success(JSONObject order) {
                    if ("demo".equals(order.optString("paymentMethod"))) { callback.failure("DEMO_DISABLED", "演示支付未启用"); return; }
                    request("POST", "/api/orders/" + pathId(orderId) + "/pay", json("requestId", requestId), true, callback);
                }
                public void failure(String code, String message) { callback.failure(code, message); }
            });
            return;
        }
        // In demo mode the pay request is sent without the extra lookup.
        request("POST", "/api/orders/" + pathId(orderId) + "/pay", json("requestId", requestId), true, callback);
    }
    public void closeOrder(String orderId, Callback callback) {
        // json() sends an empty object, so the request still carries a JSON body and Content-Type.
        request("POST", "/api/orders/" + pathId(orderId) + "/close", json(), true, callback);
    }
    public void refundOrder(String orderId, String requestId, Callback callback) {
        request("POST", "/api/orders/" + pathId(orderId) + "/refund", json("requestId", requestId), true, callback);
    }
    public void claimGift(String giftId, String roleId, String requestId, Callback callback) {
        request("POST", "/api/gifts/" + pathId(giftId) + "/claim", json("roleId", roleId, "requestId", requestId), true, callback);
    }
    public void claimCoupon(String couponId, String requestId, Callback callback) {
        request("POST", "/api/coupons/" + pathId(couponId) + "/claim", json("requestId", requestId), true, callback);
    }
    public void claimDaily(String requestId, Callback callback) {
        request("POST", "/api/benefits/daily/claim", json("requestId", requestId), true, callback);
    }
    public void readMessage(String messageId, Callback callback) {
        request("POST", "/api/messages/" + pathId(messageId) + "/read", json(), true, callback);
    }
    /**
     * limit is inserted as given; only before is percent-encoded, and before is omitted when null.
     */
    public void listTickets(int limit, String before, Callback callback) {
        request("GET", "/api/support/tickets?limit=" + limit + (before == null ? "" : "&before=" + pathId(before)), null, true, callback);
    }
    public void getTicketMessages(String ticketId, int limit, String before, Callback callback) {
        request("GET", "/api/support/tickets/" + pathId(ticketId) + "/messages?limit=" + limit + (before == null ? "" : "&before=" + pathId(before)), null, true, callback);
    }
    public void getTicket(String ticketId, Callback callback) {
        request("GET", "/api/support/tickets/" + pathId(ticketId), null, true, callback);
    }
    public void createTicket(JSONObject ticket, Callback callback) {
        request("POST", "/api/support/tickets", mutation(ticket), true, callback);
    }
    public void replyTicket(String ticketId, String content, String requestId, Callback callback) {
        request("POST", "/api/support/tickets/" + pathId(ticketId) + "/messages", json("content", content, "requestId", requestId), true, callback);
    }

    public void getSupportConfig(Callback callback) {
        request("GET", "/api/support/config?appId=" + pathId(config.appId), null, false, callback);
    }

    public void escalateTicket(String ticketId, int version, String reason, String requestId, Callback callback) {
        request("POST", "/api/support/tickets/" + pathId(ticketId) + "/escalate", json("version", version, "reason", reason, "requestId", requestId), true, callback);
    }

    public void readTicket(String ticketId, int version, String requestId, Callback callback) {
        request("POST", "/api/support/tickets/" + pathId(ticketId) + "/read", json("version", version, "requestId", requestId), true, callback);
    }

    public void reopenTicket(String ticketId, int version, String reason, String requestId, Callback callback) {
        request("POST", "/api/support/tickets/" + pathId(ticketId) + "/reopen", json("version", version, "reason", reason, "requestId", requestId), true, callback);
    }

    public void rateTicket(String ticketId, int version, int score, String comment, String requestId, Callback callback) {
        request("POST", "/api/support/tickets/" + pathId(ticketId) + "/rating", json("version", version, "score", score, "comment", comment, "requestId", requestId), true, callback);
    }

    /**
     * Overload taking a full message object. A requestId is generated only if the message has
     * none.
     */
    public void replyTicket(String ticketId, JSONObject message, Callback callback) {
        request("POST", "/api/support/tickets/" + pathId(ticketId) + "/messages", mutation(message), true, callback);
    }
    public void createSupportLaunch(String requestId, Callback callback) {
        request("POST", "/api/support/launch", json("requestId", requestId), true, callback);
    }

    /** The launch URL must match the configured support page and carry its ticket in the fragment. */
    public void openSupport(Activity activity, String configuredSupportUrl, String requestId, Callback callback) {
        // Asks the server for a support launch URL and opens it in an external viewer only if it
        // matches configuredSupportUrl.
        createSupportLaunch(requestId, new Callback() {
            public void success(JSONObject result) {
                try {
                    // getString throws when "url" is missing. That exception, like any parse or
                    // comparison failure below, ends in SUPPORT_OPEN_FAILED.
                    URI launch = URI.create(result.getString("url")), configured = URI.create(configuredSupportUrl);
                    // Scheme, host, port and path must all equal the configured page's; a
                    // differing port, including an explicit default versus none, fails.
                    boolean sameOrigin = launch.getScheme().equals(configured.getScheme()) && launch.getHost().equals(configured.getHost()) && launch.getPort() == configured.getPort() && launch.getPath().equals(configured.getPath());
                    boolean demoOrigin = config.demo && "http".equals(launch.getScheme()) && (("127.0.0.1".equals(launch.getHost()) || "localhost".equals(launch.getHost()) || "10.0.2.2".equals(launch.getHost())));
                    // Rejects a mismatch, plain http outside demo local hosts, user info, any
                    // query, or a fragment that does not begin with "ticket=".
                    if (!sameOrigin || !"https".equals(launch.getScheme()) && !demoOrigin || launch.getUserInfo() != null || launch.getQuery() != null || launch.getFragment() == null || !launch.getFragment().startsWith("ticket=")) throw new IllegalArgumentException("Untrusted support URL");
                    // The Activity is checked only after validation, so a closed screen reports
                    // HOST_UNAVAILABLE rather than SUPPORT_OPEN_FAILED.
                    if (activity == null || activity.isFinishing()) { callback.failure("HOST_UNAVAILABLE", "No active Activity for support"); return; }
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(launch.toString())));
                    callback.success(result);
                } catch (Exception ignored) { callback.failure("SUPPORT_OPEN_FAILED", "Unable to open the configured support page"); }
            }
            public void failure(String code, String message) { callback.failure(code, message); }
        });
    }

    public void closeTicket(String ticketId, String requestId, Callback callback) {
        request("POST", "/api/support/tickets/" + pathId(ticketId) + "/close", json("requestId", requestId), true, callback);
    }

    /**
     * Copies the body and adds a fresh UUID requestId when it has none. Callers that retry must
     * supply their own requestId to reuse one; otherwise each call sends a new one. Null input
     * returns null.
     */
    private static JSONObject mutation(JSONObject body) {
        JSONObject copy = snapshot(body);
        if (copy != null && !copy.has("requestId")) { try { copy.put("requestId", requestId()); } catch (Exception e) { throw new IllegalArgumentException(e); } }
        return copy;
    }

    /**
     * Deep copy by serializing and reparsing; returns null for null input or a copy failure.
     */
    private static JSONObject snapshot(JSONObject body) { try { return body == null ? null : new JSONObject(body.toString()); } catch (Exception ignored) { return null; } }

    /**
     * Shows the built-in login dialog. A successful submit hands an Authorization to
     * onAuthorization, exactly as authorize does.
     */
    public void login(Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(() -> login(activity)); return; }
        if (!alive(activity) || destroyed) return;
        // A second call while the dialog is showing does nothing.
        if (loginDialog != null && loginDialog.isShowing()) return;
        // Starting a new login ends any current session first, including its server logout
        // request.
        if (isLoggedIn()) logout();
        sessionGeneration++; pendingAuthorization = null;
        // The one-element array lets the lambdas mark the attempt as confirmed; the dismiss
        // listener reads it.
        String attempt = UUID.randomUUID().toString(); loginAttempt = attempt; final boolean[] confirmed = {false};
        Dialog dialog = new Dialog(activity); loginDialog = dialog; dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column(activity, BG, 24);
        root.addView(text(activity, "✦ 星途游戏", 27, Color.WHITE, true));
        root.addView(text(activity, "一个账号，开启每一段冒险", 13, MUTED, false));
        // Demo mode pre-fills a sample account and password.
        EditText account = input(activity, "手机号 / 账号", false); if (config.demo) account.setText("13800138000"); root.addView(account);
        EditText password = input(activity, "密码", true); if (config.demo) password.setText("Demo12345!"); root.addView(password);
        CheckBox smsMode = new CheckBox(activity); smsMode.setText("使用短信验证码登录"); smsMode.setTextColor(MUTED); root.addView(smsMode);
        EditText smsCode = input(activity, "短信验证码", false); smsCode.setInputType(InputType.TYPE_CLASS_NUMBER); smsCode.setVisibility(View.GONE); root.addView(smsCode);
        // One-element arrays hold the SMS challenge and the number it was sent to, since lambdas
        // cannot reassign locals.
        String[] smsChallengeId = new String[1]; String[] smsPhone = new String[1];
        Button sendSms = button(activity, "获取验证码", false); sendSms.setVisibility(View.GONE); root.addView(sendSms);
        // Switching to SMS mode hides the password field and shows the code field and send button,
        // and switching back reverses it.
        smsMode.setOnCheckedChangeListener((buttonView, checked) -> { password.setVisibility(checked ? View.GONE : View.VISIBLE); smsCode.setVisibility(checked ? View.VISIBLE : View.GONE); sendSms.setVisibility(checked ? View.VISIBLE : View.GONE); });
        sendSms.setOnClickListener(v -> {
            // The button is disabled until the request answers; both the success and the failure
            // paths re-enable it.
            sendSms.setEnabled(false);
            String phone = account.getText().toString().trim();
            request("POST", "/api/auth/sms/send", json("phone", phone, "purpose", "login"), false, uiCallback(activity, response -> {
                // A reply for a dismissed dialog or an older attempt is ignored, and the button
                // then stays disabled.
                if (!attempt.equals(loginAttempt) || !dialog.isShowing()) return;
                // The phone is remembered so submit can detect that the account field was edited
                // after the code was requested.
                sendSms.setEnabled(true); smsChallengeId[0] = response.optString("challengeId"); smsPhone[0] = phone;
                // A demoCode field is honoured only in demo mode, where it fills the code box.
                if (config.demo && response.has("demoCode")) { smsCode.setText(response.optString("demoCode")); toast(activity, "本地演示验证码已填入，不发送真实短信"); }
                else toast(activity, "验证码已发送");
            }, () -> sendSms.setEnabled(true)));
        });
        CheckBox consent = new CheckBox(activity); consent.setText("我已阅读并同意用户协议与隐私说明"); consent.setTextColor(MUTED); consent.setTextSize(12); root.addView(consent);
        Button policy = button(activity, "查看协议与隐私说明", false);
        root.addView(policy);
        policy.setOnClickListener(v -> showActionDialog(new AlertDialog.Builder(activity).setTitle(config.demo ? "演示版协议与隐私说明" : "SDK 接入与隐私说明")
            .setMessage(config.demo ? "本地接入演示，仅处理你输入的账号、登录会话、演示订单和权益记录。不会发送真实短信或扣款。正式发行须由运营主体配置完整协议与隐私说明。密码经过服务端安全哈希，会话仅保存在当前进程内。"
                : "当前 SDK 仅提供接入验证界面。运营主体必须在正式发行前接入完整用户协议、隐私政策与所需认证服务；本说明不能代替正式协议。账号会话仅保存在当前进程内，密码通过 HTTPS 发送到已配置服务端。")
            .setPositiveButton("已了解", null).create()));
        Button submit = button(activity, "登录 / 注册", true); root.addView(submit);
        if (config.demo) root.addView(text(activity, "本地演示环境 · 不涉及真实支付", 11, MUTED, false));
        // Builds the login request with the same state and challenge scheme as authorize and posts
        // it.
        submit.setOnClickListener(v -> {
            if (!consent.isChecked()) { toast(activity, "请先阅读并同意协议"); return; }
            // In SMS mode a challenge must exist for exactly the number now typed; for example,
            // requesting a code for one number and then editing the field forces a new request.
            if (smsMode.isChecked() && (smsChallengeId[0] == null || !account.getText().toString().trim().equals(smsPhone[0]))) { toast(activity, "请为当前手机号重新获取验证码"); return; }
            // Disabled to block double submission; each exit path below re-enables it.
            submit.setEnabled(false); String codeVerifier = randomUrlToken(), state = randomUrlToken(), codeChallenge;
            try { codeChallenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII)), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }
            catch (Exception ignored) { submit.setEnabled(true); listener.onError("CRYPTO_FAILED", "无法生成登录校验"); return; }
            JSONObject request = json("appId", config.appId, "method", smsMode.isChecked() ? "sms" : "password", "account", account.getText().toString().trim(), "consentVersion", "2026-09", "codeChallenge", codeChallenge, "state", state);
            try {
                if (smsMode.isChecked()) { request.put("challengeId", smsChallengeId[0]); request.put("code", smsCode.getText().toString()); }
                else request.put("password", password.getText().toString());
            } catch (Exception ignored) { submit.setEnabled(true); listener.onError("INVALID_INPUT", "登录信息无效"); return; }
            // uiCallback drops the reply if the Activity died or the generation moved since this
            // click.
            request("POST", "/api/auth/login", request, false, uiCallback(activity, response -> {
                submit.setEnabled(true);
                if (!attempt.equals(loginAttempt) || !dialog.isShowing()) return;
                if (!state.equals(response.optString("state")) || response.optString("code").isEmpty()) { listener.onError("INVALID_STATE", "登录事务校验失败"); return; }
                // confirmed is set before dismiss so the dismiss listener keeps the attempt alive;
                // the listener is told only after the dialog is gone.
                confirmed[0] = true; pendingAuthorization = new Authorization(config.appId, response.optString("code"), codeVerifier, attempt, sessionGeneration); dialog.dismiss(); listener.onAuthorization(pendingAuthorization);
            }, () -> submit.setEnabled(true)));
        });
        // Dismissing without a confirmed login, by back press or outside touch, cancels the
        // attempt: the generation is bumped and the attempt cleared, provided it is still the
        // current one.
        dialog.setOnDismissListener(d -> { if (loginDialog == dialog) loginDialog = null; if (!confirmed[0] && attempt.equals(loginAttempt)) { sessionGeneration++; loginAttempt = null; pendingAuthorization = null; } });
        // Sizing happens after show, once the dialog window exists; sizeDialog skips a missing
        // window.
        dialog.setContentView(root); dialog.show(); sizeDialog(activity, dialog, 0.92f, false);
    }

    /**
     * Adds a draggable round button to the Activity's content FrameLayout that opens the platform
     * center, or the login dialog when logged out.
     */
    public void showFloat(Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(() -> showFloat(activity)); return; }
        // Any earlier button is removed first, so at most one is attached through this SDK at a
        // time.
        if (!alive(activity) || destroyed) return; hideFloat();
        // If the content view is not a FrameLayout, nothing is shown.
        if (!(activity.findViewById(android.R.id.content) instanceof FrameLayout)) return;
        FrameLayout root = activity.findViewById(android.R.id.content);
        TextView floatButton = text(activity, "星", 21, Color.WHITE, true); floatButton.setGravity(Gravity.CENTER); floatButton.setContentDescription("打开星途游戏平台中心");
        floatButton.setBackground(rounded(ACCENT, dp(activity, 28))); FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(activity, 52), dp(activity, 52));
        // Starts 8dp from the left and 220dp from the top; margins rather than translation carry
        // its position.
        lp.gravity = Gravity.TOP | Gravity.LEFT; lp.leftMargin = dp(activity, 8); lp.topMargin = dp(activity, 220); root.addView(floatButton, lp); floatView = floatButton;
        floatButton.setOnClickListener(v -> { if (isLoggedIn()) openPlatformCenter(activity); else login(activity); });
        floatButton.setOnTouchListener(new View.OnTouchListener() {
            // Pointer and margin values captured on ACTION_DOWN are the base for every later move.
            private float x, y; private int left, top;
            public boolean onTouch(View view, MotionEvent event) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                // Returning true on ACTION_DOWN is what makes the view receive the following MOVE
                // and UP events.
                if (event.getAction() == MotionEvent.ACTION_DOWN) { x = event.getRawX(); y = event.getRawY(); left = params.leftMargin; top = params.topMargin; return true; }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // New margins are the press-time margin plus the finger's travel, clamped to
                    // the parent. For example, a 143px button in a 1080px-wide root is limited to
                    // left margins 0 to 937.
                    params.leftMargin = Math.max(0, Math.min(root.getWidth() - view.getWidth(), (int) (left + event.getRawX() - x)));
                    params.topMargin = Math.max(0, Math.min(root.getHeight() - view.getHeight(), (int) (top + event.getRawY() - y)));
                    view.setLayoutParams(params); return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release far enough from the press point counts as a drag, not a tap.
                    boolean moved = Math.abs(event.getRawX() - x) + Math.abs(event.getRawY() - y) > dp(activity, 8);
                    // On release, the button snaps to whichever side its centre is nearer, 6dp
                    // from that edge.
                    params.leftMargin = params.leftMargin + view.getWidth() / 2 < root.getWidth() / 2 ? dp(activity, 6) : Math.max(0, root.getWidth() - view.getWidth() - dp(activity, 6));
                    // Because the listener consumes all touches, a release that did not drag must
                    // trigger the click listener explicitly.
                    view.setLayoutParams(params); if (!moved) view.performClick(); return true;
                }
                // Other actions are left unconsumed, except ACTION_CANCEL.
                return event.getAction() == MotionEvent.ACTION_CANCEL;
            }
        });
    }
    /**
     * Safe to call with no button shown. It detaches the view from whatever parent holds it and
     * forgets it.
     */
    public void hideFloat() {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::hideFloat); return; }
        if (floatView != null && floatView.getParent() instanceof ViewGroup) ((ViewGroup) floatView.getParent()).removeView(floatView);
        floatView = null;
    }

    public void openPlatformCenter(Activity activity) { openSection(activity, "首页"); }
    public void openGiftCenter(Activity activity) { openSection(activity, "礼包"); }
    public void openWallet(Activity activity) { openSection(activity, "钱包"); }
    public void openOrderCenter(Activity activity) { openSection(activity, "订单"); }
    /**
     * Account security is the device section, served by the same openSection flow.
     */
    public void openAccountSecurity(Activity activity) { openSection(activity, "设备"); }
    public void listAccountSessions(Callback callback) { request("GET", "/api/account/sessions", null, true, callback); }
    public void revokeAccountSession(String sessionId, Callback callback) {
        // Revoking the session this device is using clears local state before the caller hears of
        // success.
        request("POST", "/api/account/sessions/" + pathId(sessionId) + "/revoke", json(), true, new Callback() {
            public void success(JSONObject result) { if (result.optBoolean("current")) clearLocalSession(); callback.success(result); }
            public void failure(String code, String message) { callback.failure(code, message); }
        });
    }
    public void revokeOtherSessions(Callback callback) { request("POST", "/api/account/sessions/revoke-others", json(), true, callback); }

    /**
     * Fetches the center data and rebuilds the panel for one section. It replaces any open panel
     * and falls back to the login dialog when logged out.
     */
    private void openSection(Activity activity, String section) {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(() -> openSection(activity, section)); return; }
        if (!alive(activity) || destroyed) return;
        if (!isLoggedIn()) { login(activity); return; }
        // centerGeneration is advanced and both values kept. For example, at 4, centerRequest is 4
        // and expectedGeneration is 5, and the counter becomes 5. A failure that leaves the
        // counter at 5 rolls it back to 4, so controls of an already-open panel built at 4 keep
        // working.
        long generation = sessionGeneration, screen = activityGeneration, centerRequest = centerGeneration, expectedGeneration = centerGeneration += 1;
        request("GET", "/api/center", null, true, uiCallback(activity, center -> {
            // Drops the reply if the session, Activity or center request changed while loading.
            if (!currentSession(activity, generation, screen) || expectedGeneration != centerGeneration) return;
            JSONObject config = center.optJSONObject("config");
            // Incomplete data is rejected, and the counter is rolled back as on failure.
            if (config == null || center.optJSONObject("user") == null || center.optJSONObject("role") == null) { centerGeneration = centerRequest; listener.onError("INVALID_CENTER", "平台服务返回的数据不完整"); return; }
            // Maintenance closes all SDK dialogs (which advances the counter) and shows only a
            // toast.
            if (config.optBoolean("maintenance")) { dismissDialogs(); toast(activity, "平台维护中，请稍后再试"); return; }
            // Opening a disabled feature section is refused and the counter rolled back, leaving
            // any current panel usable.
            if (("礼包".equals(section) && !config.optBoolean("giftsEnabled")) || ("优惠".equals(section) && !config.optBoolean("couponsEnabled")) || ("钱包".equals(section) && !config.optBoolean("walletEnabled"))) { centerGeneration = centerRequest; toast(activity, "当前功能未开放"); return; }
            // The old panel is cleared from the field before dismissal so its dismiss listener
            // does not advance centerGeneration again.
            if (panel != null) { Dialog old = panel; panel = null; old.dismiss(); }
            Dialog dialog = new Dialog(activity); panel = dialog; dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Closing the current panel advances the counter, so every button and pending callback
            // built for it becomes inert.
            dialog.setOnDismissListener(d -> { if (panel == dialog) { panel = null; centerGeneration++; } });
            ScrollView scroll = new ScrollView(activity); LinearLayout root = column(activity, BG, 20); scroll.addView(root);
            JSONObject user = center.optJSONObject("user"), role = center.optJSONObject("role"), wallet = center.optJSONObject("wallet"), membership = center.optJSONObject("membership");
            root.addView(text(activity, config.optString("brand", "星途") + " · " + section, 25, Color.WHITE, true));
            if (user != null) root.addView(text(activity, user.optString("nickname") + "   ID " + user.optString("gameUserId"), 13, MUTED, false));
            LinearLayout nav = new LinearLayout(activity);
            // Section tabs; gift, coupon and wallet tabs are omitted when the config flag for that
            // feature is false.
            for (String item : new String[]{"首页", "礼包", "优惠", "钱包", "订单"}) {
                if ("礼包".equals(item) && !config.optBoolean("giftsEnabled") || "优惠".equals(item) && !config.optBoolean("couponsEnabled") || "钱包".equals(item) && !config.optBoolean("walletEnabled")) continue;
                // Each tab has weight 1, so they share the row width equally. The current section
                // is drawn as primary, and a tab reopens its section only while the session and
                // screen are still current.
                Button tab = button(activity, item, section.equals(item)); nav.addView(tab, new LinearLayout.LayoutParams(0, dp(activity, 48), 1)); tab.setTextSize(11); tab.setPadding(0, 0, 0, 0); tab.setOnClickListener(v -> { if (currentSession(activity, generation, screen)) openSection(activity, item); });
            }
            root.addView(nav);
            if ("首页".equals(section)) {
                // The home profile card shows the role's name, server and diamonds. role was
                // checked non-null above, so the empty-text branch does not occur.
                card(activity, root, "✦ 你的冒险档案", role == null ? "" : role.optString("name") + " · " + role.optString("server") + "\n钻石 " + role.optInt("diamonds"), null, null);
                if (config.optBoolean("membershipEnabled")) {
                    // The daily-benefit button is offered only while the membership reports it
                    // unclaimed, and each press sends a new requestId.
                    if (membership != null) card(activity, root, membership.optString("name") + " Lv." + membership.optInt("level"), "成长值 " + membership.optInt("growth") + " / " + membership.optInt("nextGrowth"), membership.optBoolean("dailyBenefitClaimed") ? "今日权益已领取" : "领取月卡今日权益", membership.optBoolean("dailyBenefitClaimed") ? null : () -> mutate(activity, "/api/benefits/daily/claim", json("requestId", requestId()), section));
                    showProducts(activity, root, center, "monthly_pass", section);
                }
                // customerService text comes from the same config object checked earlier.
                card(activity, root, "客服与消息", center.optJSONObject("config") == null ? "" : center.optJSONObject("config").optString("customerService"), "查看消息", () -> openSection(activity, "消息"));
                card(activity, root, "账号与安全", "查看当前及其他设备的登录，远程退出不再使用的设备。", "管理登录设备", () -> openAccountSecurity(activity));
                Button logout = button(activity, "退出并切换账号", false); root.addView(logout); logout.setOnClickListener(v -> logout());
            } else if ("礼包".equals(section)) {
                // A gift's claim button is disabled once it is claimed or its stock is 0 or less;
                // claiming sends the current role's id.
                JSONArray gifts = center.optJSONArray("gifts"); for (int i = 0; gifts != null && i < gifts.length(); i++) { JSONObject gift = gifts.optJSONObject(i); if (gift != null) card(activity, root, gift.optString("name"), gift.optString("description") + "\n钻石 +" + gift.optInt("diamonds"), gift.optBoolean("claimed") ? "已领取" : gift.optInt("stock") <= 0 ? "已领完" : "领取礼包", gift.optBoolean("claimed") || gift.optInt("stock") <= 0 ? null : () -> mutate(activity, "/api/gifts/" + pathId(gift.optString("id")) + "/claim", json("roleId", role.optString("id"), "requestId", requestId()), section)); }
            } else if ("优惠".equals(section)) {
                // Coupon amounts are cents shown through money, and claiming is offered only for
                // unclaimed coupons whose status is "available".
                JSONArray coupons = center.optJSONArray("coupons"); for (int i = 0; coupons != null && i < coupons.length(); i++) { JSONObject coupon = coupons.optJSONObject(i); if (coupon != null) card(activity, root, coupon.optString("name"), "减 ¥" + money(coupon.optInt("discountCents")) + " · 满 ¥" + money(coupon.optInt("minSpendCents")) + " 可用", coupon.optBoolean("claimed") ? "已领取 · " + coupon.optString("status") : "领取优惠券", coupon.optBoolean("claimed") || !"available".equals(coupon.optString("status")) ? null : () -> mutate(activity, "/api/coupons/" + pathId(coupon.optString("id")) + "/claim", json("requestId", requestId()), section)); }
            } else if ("钱包".equals(section)) {
                // Wallet balances are rendered with money, so they are treated as integer
                // hundredths.
                if (wallet != null) card(activity, root, "平台币 " + money(wallet.optInt("paid")), "赠送额度 " + money(wallet.optInt("bonus")) + " · 冻结 " + money(wallet.optInt("frozen")), null, null);
                // At most the first 10 ledger entries are listed, each showing its paid and bonus
                // deltas.
                showProducts(activity, root, center, "wallet_topup", section); JSONArray ledger = center.optJSONArray("ledger"); root.addView(text(activity, "最近流水", 17, Color.WHITE, true)); for (int i = 0; ledger != null && i < Math.min(ledger.length(), 10); i++) { JSONObject entry = ledger.optJSONObject(i); if (entry != null) root.addView(text(activity, entry.optString("description") + "   " + money(entry.optInt("paidDelta")) + " / " + money(entry.optInt("bonusDelta")), 12, MUTED, false)); }
            } else if ("订单".equals(section)) {
                // Pending orders offer to continue payment. In demo mode, fulfilled orders offer a
                // refund behind a confirmation dialog, whose confirm action re-checks the session.
                showProducts(activity, root, center, "game_item", section); JSONArray orders = center.optJSONArray("orders"); for (int i = 0; orders != null && i < orders.length(); i++) { JSONObject order = orders.optJSONObject(i); if (order == null) continue; String status = order.optString("status"); card(activity, root, order.optString("productName") + " · ¥" + money(order.optInt("amountCents")), order.optString("id") + "\n" + orderStatus(status), "pending".equals(status) ? "继续支付" : this.config.demo && "fulfilled".equals(status) ? "申请演示退款" : null, "pending".equals(status) ? () -> confirmPay(activity, order, section) : this.config.demo && "fulfilled".equals(status) ? () -> showActionDialog(new AlertDialog.Builder(activity).setTitle("确认演示退款").setMessage("服务端将检查权益是否可以回收，已消费的权益可能无法退款。").setPositiveButton("确认退款", (pendingDialog, pendingWhich) -> { if (currentSession(activity, generation, screen)) mutate(activity, "/api/orders/" + pathId(order.optString("id"))+"/refund", json("requestId", requestId()), section); }).setNegativeButton("取消", null).create()) : null);
                    // Pending orders also get a close button; both the button and its confirmation
                    // re-check the session and the center counter before posting close.
                    if ("pending".equals(status)) { Button cancel = button(activity, "取消此未支付订单", false); root.addView(cancel); cancel.setOnClickListener(v -> { if (!currentSession(activity, generation, screen) || expectedGeneration != centerGeneration) return; showActionDialog(new AlertDialog.Builder(activity).setTitle("取消未支付订单？").setMessage("关闭后无法继续支付，订单占用的优惠券将按规则释放。已完成支付的订单不能关闭。").setPositiveButton("确认取消", (pendingDialog, pendingWhich) -> { if (currentSession(activity, generation, screen) && expectedGeneration == centerGeneration) mutate(activity, "/api/orders/" + pathId(order.optString("id"))+"/close", json(), section); }).setNegativeButton("继续保留", null).create()); }); } }
            } else if ("设备".equals(section)) {
                // The device list loads asynchronously into this panel.
                showDevices(activity, root);
            } else if ("消息".equals(section)) {
                // Unread messages get a mark-read button that reloads the section on success.
                JSONArray messages = center.optJSONArray("messages"); for (int i = 0; messages != null && i < messages.length(); i++) { JSONObject message = messages.optJSONObject(i); if (message != null) card(activity, root, message.optString("title"), message.optString("body"), message.optBoolean("read") ? null : "标为已读", message.optBoolean("read") ? null : () -> mutate(activity, "/api/messages/" + pathId(message.optString("id"))+"/read", json(), section)); }
            }
            if (this.config.demo) root.addView(text(activity, "演示环境 · 余额和商品不代表真实资金与权益", 11, MUTED, false));
            Button close = button(activity, "返回游戏", false); root.addView(close); close.setOnClickListener(v -> dialog.dismiss());
            // Shown tall and left-aligned at 90% of the screen width, capped at 520dp.
            dialog.setContentView(scroll); dialog.show(); sizeDialog(activity, dialog, 0.90f, true);
        }, () -> { if (expectedGeneration == centerGeneration) centerGeneration = centerRequest; }));
    }

    /**
     * Adds purchase cards for products of one kind. Buying lets the user pick a payment method,
     * creates an order and then goes to confirmPay.
     */
    private void showProducts(Activity activity, LinearLayout root, JSONObject center, String kind, String section) {
        // Nothing is shown without role and config data, or when the wallet or membership feature
        // the kind depends on is disabled.
        JSONArray products = center.optJSONArray("products"); JSONObject role = center.optJSONObject("role"), config = center.optJSONObject("config"); if (role == null || config == null || ("wallet_topup".equals(kind) && !config.optBoolean("walletEnabled")) || ("monthly_pass".equals(kind) && !config.optBoolean("membershipEnabled"))) return; long generation = sessionGeneration, screen = activityGeneration, expectedGeneration = centerGeneration;
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i); if (product == null || !kind.equals(product.optString("kind"))) continue;
            card(activity, root, product.optString("name"), product.optString("description") + "\n¥" + money(product.optInt("priceCents")), "购买", () -> {
                List<String> labels = new ArrayList<>(); List<String> methods = new ArrayList<>();
                // labels and methods are parallel lists, so the dialog's item index picks the
                // method: demo only in demo mode, wallet unless topping up the wallet itself.
                if (this.config.demo) { labels.add("演示支付（不扣款）"); methods.add("demo"); }
                if (!"wallet_topup".equals(kind) && config.optBoolean("walletEnabled")) { labels.add("平台币支付"); methods.add("wallet"); }
                if (labels.isEmpty()) { toast(activity, "当前未配置可用支付通道"); return; }
                showActionDialog(new AlertDialog.Builder(activity)
                    .setTitle("选择支付方式").setItems(labels.toArray(new String[0]), (dialog, which) -> {
                        // The choice is ignored if the session, screen or panel changed while the
                        // picker was open.
                        if (!currentSession(activity, generation, screen) || expectedGeneration != centerGeneration) return;
                        // The new order's JSON goes straight to confirmPay only while the same
                        // panel is still current.
                        request("POST", "/api/orders", json("productId", product.optString("id"), "roleId", role.optString("id"), "paymentMethod", methods.get(which), "requestId", requestId()), true, uiCallback(activity, order -> { if (expectedGeneration == centerGeneration) confirmPay(activity, order, section); }, null));
                    }).setNegativeButton("取消", null).create());
            });
        }
    }

    /**
     * Reloads the order before confirming, so payment is offered only if the server still calls it
     * pending.
     */
    private void confirmPay(Activity activity, JSONObject order, String section) {
        long expectedGeneration = centerGeneration;
        request("GET", "/api/orders/" + pathId(order.optString("id")), null, true, uiCallback(activity, current -> {
            if (expectedGeneration != centerGeneration) return;
            // A non-pending order shows its status and reloads the section instead of asking to
            // pay.
            if (!"pending".equals(current.optString("status"))) { toast(activity, "订单当前状态：" + orderStatus(current.optString("status"))); openSection(activity, section); return; }
            showPayConfirmation(activity, current, section);
        }, null));
    }

    /**
     * Shows a pay confirmation after checking the order against the local session.
     */
    private void showPayConfirmation(Activity activity, JSONObject order, String section) {
        if (!alive(activity) || destroyed || !isLoggedIn()) return;
        JSONObject user = this.session == null ? null : this.session.optJSONObject("user");
        // The order's userId must equal the logged-in user's id and the order must still be
        // pending.
        if (user == null || !user.optString("id").equals(order.optString("userId")) || !"pending".equals(order.optString("status"))) { listener.onError("INVALID_ORDER", "订单不属于当前账号或已不能支付"); return; }
        long generation = sessionGeneration, screen = activityGeneration, expectedGeneration = centerGeneration; boolean demo = "demo".equals(order.optString("paymentMethod"));
        // Only demo and wallet methods can be paid here, and demo only when the config is in demo
        // mode.
        if (!demo && !"wallet".equals(order.optString("paymentMethod"))) { listener.onError("UNSUPPORTED_PAYMENT", "不支持的支付方式"); return; }
        if (demo && !config.demo) { toast(activity, "正式环境禁止演示支付"); return; }
        // The confirm action re-checks session, screen and panel before posting pay, with a fresh
        // requestId.
        showActionDialog(new AlertDialog.Builder(activity).setTitle(order.optString("productName")).setMessage((demo ? "演示支付，不会真实扣款。" : "将扣除当前账号的平台币。") + "\n应付 ¥" + money(order.optInt("amountCents"))).setPositiveButton("确认支付", (dialog, which) -> { if (currentSession(activity, generation, screen) && expectedGeneration == centerGeneration) mutate(activity, "/api/orders/" + pathId(order.optString("id")) + "/pay", json("requestId", requestId()), section); }).setNegativeButton("稍后支付", null).create());
    }

    /**
     * Posts an action for the open panel and, on success, reloads the same section so the panel
     * reflects the new server state.
     */
    private void mutate(Activity activity, String path, JSONObject body, String section) {
        long expectedGeneration = centerGeneration;
        // The reload is skipped if the panel was closed or replaced while the action ran.
        request("POST", path, body, true, uiCallback(activity, result -> { if (expectedGeneration != centerGeneration || panel == null || !panel.isShowing()) return; toast(activity, "操作成功"); openSection(activity, section); }, null));
    }
    /**
     * Ends the session locally at once; the server logout is best effort.
     */
    public void logout() {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::logout); return; }
        // The logout request is issued before clearLocalSession bumps the generation. request
        // exempts this path from its pre-send check so it still reaches the server, and its empty
        // callback discards the SESSION_CHANGED that follows.
        if (destroyed) return; if (token != null) request("POST", "/api/auth/logout", json(), true, new Callback() { public void success(JSONObject result) {} public void failure(String code, String message) {} }); clearLocalSession();
    }

    /**
     * Clears all session state, closes SDK dialogs and then tells the listener; the generation
     * bump invalidates every pending callback.
     */
    private void clearLocalSession() {
        sessionGeneration++; token = null; session = null; loginAttempt = null; pendingAuthorization = null; dismissDialogs(); listener.onLogout();
    }

    /**
     * Fills the device section with the account's sessions, offering per-device and bulk sign-out,
     * while guarding each action against panel and session changes.
     */
    private void showDevices(Activity activity, LinearLayout root) {
        long generation = sessionGeneration, screen = activityGeneration, expectedGeneration = centerGeneration;
        root.addView(text(activity, "设备描述来自客户端信息。最近活跃约一分钟更新，不包含设备指纹。", 12, MUTED, false));
        // The placeholder is replaced once the list arrives, or by a retry hint on failure.
        LinearLayout list = column(activity, BG, 0); root.addView(list); list.addView(text(activity, "正在读取登录设备…", 13, MUTED, false));
        Button refresh = button(activity, "刷新登录设备", false); root.addView(refresh); refresh.setOnClickListener(v -> { if (currentSession(activity, generation, screen) && expectedGeneration == centerGeneration) openAccountSecurity(activity); });
        listAccountSessions(uiCallback(activity, result -> {
            // Results for a panel that has since been closed or replaced are dropped.
            if (expectedGeneration != centerGeneration || panel == null || !panel.isShowing()) return; list.removeAllViews(); JSONArray items = result.optJSONArray("items"); int others = 0;
            // others becomes 1 if any listed session is not the current one. Revoking another
            // device refreshes the list; revoking this one relies on revokeAccountSession clearing
            // the session.
            for (int i = 0; items != null && i < items.length(); i++) { JSONObject device = items.optJSONObject(i); if (device == null) continue; String id = device.optString("id"); boolean current = device.optBoolean("current"); others |= current ? 0 : 1; card(activity, list, device.optString("gameName") + (current ? " · 当前设备" : ""), device.optString("clientDescription") + "\n登录：" + device.optString("createdAt") + "\n最近活跃：" + device.optString("lastSeenAt") + "\n有效期至：" + device.optString("expiresAt"), current ? "退出本设备" : "退出此设备", () -> showActionDialog(new AlertDialog.Builder(activity).setTitle(current ? "退出当前设备？" : "退出所选设备？").setMessage(current ? "当前角色与账号状态会被清理，需要重新登录。" : "该设备下次访问平台时将需要重新登录。").setPositiveButton("确认退出", (pendingDialog, pendingWhich) -> { if (!currentSession(activity, generation, screen) || expectedGeneration != centerGeneration) return; revokeAccountSession(id, new Callback() { public void success(JSONObject revoked) { if (!alive(activity) || destroyed) return; toast(activity, revoked.optBoolean("current") ? "本设备已退出" : "所选设备已退出"); if (!revoked.optBoolean("current") && currentSession(activity, generation, screen) && expectedGeneration == centerGeneration) openAccountSecurity(activity); } public void failure(String code, String message) { if (currentSession(activity, generation, screen)) { toast(activity, message); listener.onError(code, message); } } }); }).setNegativeButton("暂不退出", null).create())); }
            // The revoke-all-others button appears only when others is non-zero, and the device
            // list is refreshed after it succeeds.
            if (items == null || items.length() == 0) list.addView(text(activity, "暂无有效登录设备", 13, MUTED, false)); if (others != 0) { Button revokeOthers = button(activity, "退出其他所有设备", false); list.addView(revokeOthers); revokeOthers.setOnClickListener(v -> { if (!currentSession(activity, generation, screen) || expectedGeneration != centerGeneration) return; showActionDialog(new AlertDialog.Builder(activity).setTitle("退出其他所有设备？").setMessage("其他游戏和浏览器中的登录将失效，本设备保留登录。").setPositiveButton("确认退出", (pendingDialog, pendingWhich) -> { if (currentSession(activity, generation, screen) && expectedGeneration == centerGeneration) revokeOtherSessions(uiCallback(activity, revoked -> { if (expectedGeneration != centerGeneration) return; toast(activity, "已退出 " + revoked.optInt("revoked") + " 个其他设备"); openAccountSecurity(activity); }, null)); }).setNegativeButton("暂不退出", null).create()); }); }
        }, () -> { if (expectedGeneration == centerGeneration) { list.removeAllViews(); list.addView(text(activity, "读取失败，请点击刷新重试", 13, MUTED, false)); } }));
    }

    /**
     * For the host's Activity teardown: invalidates screen-bound and session-bound callbacks,
     * abandons any login, and removes the float button and dialogs. The token stays, so the user
     * remains logged in.
     */
    public void detachActivity() {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::detachActivity); return; }
        activityGeneration++; sessionGeneration++; loginAttempt = null; pendingAuthorization = null; hideFloat(); dismissDialogs();
    }
    /**
     * Idempotent shutdown. After this, requests fail with SDK_UNAVAILABLE and queued main-thread
     * posts are discarded, so some pending callbacks never run.
     */
    public void destroy() {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::destroy); return; }
        // shutdownNow interrupts the worker; a request interrupted mid-flight posts nothing
        // because removeCallbacksAndMessages and the destroyed checks stop delivery.
        if (destroyed) return; destroyed = true; detachActivity(); token = null; session = null; sessionGeneration++; executor.shutdownNow(); main.removeCallbacksAndMessages(null);
    }
    /**
     * Identity comparison: only the very object held in pendingAuthorization passes, and only
     * while its generation and attempt are still current.
     */
    private boolean currentAuthorization(Authorization authorization) { return !destroyed && authorization != null && authorization == pendingAuthorization && authorization.generation == sessionGeneration && authorization.attempt.equals(loginAttempt); }
    /**
     * The common guard for UI actions: the SDK is alive, the Activity usable, a token held, and
     * neither counter moved since capture.
     */
    private boolean currentSession(Activity activity, long generation, long screen) { return !destroyed && alive(activity) && isLoggedIn() && generation == sessionGeneration && screen == activityGeneration; }
    /**
     * Tracks dialogs so dismissDialogs can close them. It overwrites the dialog's dismiss listener
     * to remove it from the list again.
     */
    private void showActionDialog(Dialog dialog) { if (destroyed) return; actionDialogs.add(dialog); dialog.setOnDismissListener(d -> actionDialogs.remove(dialog)); dialog.show(); }
    private void dismissDialogs() {
        // The counter is advanced before dismissing, so callbacks belonging to the closing panel
        // are already stale when its listeners run.
        centerGeneration++;
        if (panel != null) { Dialog old = panel; panel = null; old.dismiss(); }
        if (loginDialog != null) { Dialog old = loginDialog; loginDialog = null; old.dismiss(); }
        // Iterates over a copy because each dismiss removes its dialog from actionDialogs through
        // the listener set in showActionDialog.
        for (Dialog dialog : new ArrayList<>(actionDialogs)) dialog.dismiss(); actionDialogs.clear();
    }

    /**
     * Convenience form without a token override.
     */
    private void request(String method, String path, JSONObject body, boolean authenticated, Callback callback) { request(method, path, body, authenticated, callback, null); }
    /**
     * The single path for HTTP calls: it validates the path on the main thread, captures the
     * generation and token, runs the call on the worker, and delivers the outcome back on the main
     * thread.
     */
    private void request(String method, String path, JSONObject body, boolean authenticated, Callback callback, String tokenOverride) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The body is copied before reposting so later changes by the caller are not sent.
            JSONObject safeBody = snapshot(body); main.post(() -> request(method, path, safeBody, authenticated, callback, tokenOverride)); return;
        }
        if (destroyed) { callback.failure("SDK_UNAVAILABLE", "SDK 已销毁"); return; }
        // routePath is everything before the first '?'; the encoded-character checks apply only to
        // it, while '#' and '\' are refused anywhere.
        String routePath = path.split("\\?", 2)[0], lowerCasePath = routePath.toLowerCase(Locale.ROOT);
        // Rejects paths outside /api/ and dot segments, raw or percent-encoded. For example,
        // pathId("a/b") yields "a%2Fb", so an identifier containing '/' ends as INVALID_ENDPOINT.
        if (!path.startsWith("/api/") || path.contains("#") || path.contains("\\") || routePath.contains("..") || lowerCasePath.contains("%2e") || lowerCasePath.contains("%2f") || lowerCasePath.contains("%5c")) { callback.failure("INVALID_ENDPOINT", "无效的接口路径"); return; }
        // A token override wins. Otherwise the current token is attached only for authenticated
        // calls.
        String authorization = tokenOverride != null ? tokenOverride : (authenticated ? token : null);
        // Captured now and compared twice: before sending on the worker and again before delivery
        // on the main thread.
        long generation = sessionGeneration;
        boolean logout = "/api/auth/logout".equals(path);
        // The body is serialized on the main thread, so the worker never touches the JSONObject.
        byte[] payload = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        if (authenticated && authorization == null) { callback.failure("SESSION_REQUIRED", "请先登录"); return; }
        // Any exception on the worker, including timeouts, a too-large body and non-JSON success
        // bodies, is reported as NETWORK_ERROR, or as SESSION_CHANGED if the generation moved
        // meanwhile.
        try { executor.execute(() -> {
            if (destroyed) return;
            // Requests queued behind a session change are not sent at all, except logout.
            if (!logout && generation != sessionGeneration) { main.post(() -> { if (!destroyed) callback.failure("SESSION_CHANGED", "账号状态已变化"); }); return; }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(config.apiBaseUrl + path).openConnection();
                // Connect and read timeouts are 15 and 20 seconds.
                connection.setRequestMethod(method); connection.setConnectTimeout(15000); connection.setReadTimeout(20000);
                // Redirects are not followed, so a 3xx reply comes back as an error status.
                connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept", "application/json");
                if (authorization != null) connection.setRequestProperty("Authorization", "Bearer " + authorization);
                if (payload != null) {
                    connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
                }
                int status = connection.getResponseCode();
                // Error bodies come from getErrorStream, which may be null; a null stream yields
                // an empty buffer.
                InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // The body is capped at 2,097,152 bytes (2 MiB); reading past that throws.
                if (stream != null) try (InputStream input = stream) { byte[] values = new byte[4096]; int count; while ((count = input.read(values)) != -1) { if (buffer.size() + count > 2 * 1024 * 1024) throw new IllegalStateException("Response too large"); buffer.write(values, 0, count); } }
                // A 2xx reply must parse as a JSON object, so an empty body fails. A non-2xx reply
                // that does not parse becomes {}, which yields the code "HTTP_<status>".
                JSONObject result; try { result = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8)); } catch (Exception ignored) { if (status >= 200 && status < 300) throw new IllegalStateException("Invalid JSON response"); result = json(); }
                final JSONObject response = result;
                main.post(() -> {
                    if (destroyed) return;
                    // Authenticated replies are also dropped if the token changed, even within the
                    // same generation.
                    if (generation != sessionGeneration || (authenticated && !authorization.equals(token))) { callback.failure("SESSION_CHANGED", "账号状态已变化"); return; }
                    if (status >= 200 && status < 300) callback.success(response);
                    else {
                        // Reads {"error":{"code","message"}}. Without that object, for example on
                        // a 502, the code is "HTTP_502" and the message includes the status.
                        JSONObject error = response.optJSONObject("error"); String code = error == null ? "HTTP_" + status : error.optString("code"), message = error == null ? "请求未完成 (" + status + ")" : error.optString("message");
                        // When SessionPolicy.sessionFailure accepts the status and code of an
                        // authenticated call, the local session is torn down as in
                        // clearLocalSession, and onLogout and onError are raised before the
                        // callback's own failure.
                        if (SessionPolicy.sessionFailure(status, code) && authenticated && authorization != null) { sessionGeneration++; token = null; session = null; loginAttempt = null; pendingAuthorization = null; dismissDialogs(); listener.onLogout(); listener.onError(code, message); }
                        callback.failure(code, message);
                    }
                });
            } catch (Exception ignored) { main.post(() -> { if (!destroyed) callback.failure(generation != sessionGeneration ? "SESSION_CHANGED" : "NETWORK_ERROR", "连接失败或账号已变化，请稍后查询订单状态"); }); }
            finally { if (connection != null) connection.disconnect(); }
        }); } catch (RejectedExecutionException ignored) { if (!destroyed) callback.failure("SDK_UNAVAILABLE", "SDK 请求线程不可用"); }
    }
    /**
     * Wraps a success handler for UI work, capturing session and screen generations at creation
     * time. Create it when the action starts, not when the reply arrives.
     */
    private Callback uiCallback(Activity activity, Success success, Runnable onFailure) {
        long generation = sessionGeneration, screen = activityGeneration;
        return new Callback() {
            // Checks the Activity as well as both counters, so replies for a closed screen are
            // dropped.
            private boolean valid() { return !destroyed && alive(activity) && generation == sessionGeneration && screen == activityGeneration; }
            public void success(JSONObject result) { if (valid()) success.handle(result); }
            // A valid failure runs the optional cleanup, then toasts the message and reports it to
            // the listener.
            public void failure(String code, String message) { if (!valid()) return; if (onFailure != null) onFailure.run(); toast(activity, message); listener.onError(code, message); }
        };
    }
    /**
     * Builds an object from alternating keys and values; null values are stored as
     * JSONObject.NULL. An odd argument count or a non-String key surfaces as
     * IllegalArgumentException.
     */
    private static JSONObject json(Object... values) { JSONObject object = new JSONObject(); try { for (int i=0; i<values.length; i+=2) object.put((String)values[i], values[i+1] == null ? JSONObject.NULL : values[i+1]); return object; } catch (Exception e) { throw new IllegalArgumentException(e); } }
    /**
     * 32 random bytes encode to a 43-character URL-safe string without padding or line breaks.
     */
    private static String randomUrlToken() { byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes); return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }
    private static String requestId() { return UUID.randomUUID().toString(); }
    /**
     * Usable only if the Activity is neither finishing nor destroyed.
     */
    private static boolean alive(Activity activity) { return activity != null && !activity.isFinishing() && !activity.isDestroyed(); }
    /**
     * Percent-encodes one path or query component; null is rejected with IllegalArgumentException.
     */
    private static String pathId(String value) {
        if (value == null) throw new IllegalArgumentException("Missing identifier");
        // URLEncoder turns spaces into '+', so they are rewritten to %20. For example, "a b"
        // becomes "a%20b", while '/' becomes %2F and is then refused by request.
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
        catch (UnsupportedEncodingException error) { throw new IllegalStateException(error); }
    }
    /**
     * Converts dp to pixels using the display density, rounded; 52dp at density 2.75 gives 143px.
     */
    private static int dp(Activity activity, int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Formats integer cents with two decimals using a fixed locale, so 1999 becomes "19.99" and
     * -50 becomes "-0.50".
     */
    private static String money(int cents) { return String.format(Locale.ROOT, "%.2f", cents / 100.0); }
    /**
     * Unknown statuses, including an empty string, are shown as given.
     */
    private static String orderStatus(String status) { if ("fulfilled".equals(status)) return "已到账"; if ("pending".equals(status)) return "待支付"; if ("refunded".equals(status)) return "已退款"; if ("paid".equals(status)) return "已付款，待发货"; if ("closed".equals(status)) return "已关闭"; return status; }
    private static void toast(Activity activity, String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
    /**
     * Solid-colour background with uniformly rounded corners.
     */
    private static GradientDrawable rounded(int color, int radius) { GradientDrawable drawable=new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(radius); return drawable; }
    /**
     * Text sizes are in scaled pixels, and every label gets 8dp of vertical padding.
     */
    private static TextView text(Activity activity, String value, int size, int color, boolean bold) { TextView view=new TextView(activity); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(activity,8), 0, dp(activity,8)); if(bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }
    /**
     * A vertical column with equal padding on all sides and an 18dp rounded background.
     */
    private static LinearLayout column(Activity activity, int color, int pad) { LinearLayout layout=new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(activity,pad), dp(activity,pad), dp(activity,pad), dp(activity,pad)); layout.setBackground(rounded(color, dp(activity,18))); return layout; }
    /**
     * Full-width, 45dp-tall button. Primary buttons use the accent background with white text;
     * others use the card colour with muted text.
     */
    private static Button button(Activity activity, String label, boolean primary) { Button button=new Button(activity); button.setText(label); button.setTextSize(13); button.setTextColor(primary ? Color.WHITE : MUTED); button.setAllCaps(false); button.setBackground(rounded(primary ? ACCENT : CARD, dp(activity,10))); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity,45)); lp.topMargin=dp(activity,10); button.setLayoutParams(lp); return button; }
    /**
     * The secret flag switches the variation to password so input is masked.
     */
    private static EditText input(Activity activity, String hint, boolean secret) { EditText field=new EditText(activity); field.setSingleLine(true); field.setTextSize(15); field.setTextColor(Color.WHITE); field.setHintTextColor(MUTED); field.setHint(hint); field.setInputType(InputType.TYPE_CLASS_TEXT | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_NORMAL)); field.setPadding(dp(activity,12),0,dp(activity,12),0); field.setBackground(rounded(CARD, dp(activity,10))); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity,50)); lp.topMargin=dp(activity,16); field.setLayoutParams(lp); return field; }
    /**
     * Builds a titled card with an optional action button. The button is disabled when run is
     * null, and it runs only while the session, screen and panel captured here are still current.
     */
    private void card(Activity activity, LinearLayout root, String title, String body, String action, Runnable run) { long generation=sessionGeneration, screen=activityGeneration, expectedGeneration=centerGeneration; LinearLayout container=column(activity, CARD, 14); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin=dp(activity,14); container.setLayoutParams(lp); container.addView(text(activity,title,17,Color.WHITE,true)); container.addView(text(activity,body,12,MUTED,false)); if(action!=null){ Button button=button(activity, action, run!=null); button.setEnabled(run!=null); if(run!=null) button.setOnClickListener(v -> { if (currentSession(activity, generation, screen) && expectedGeneration == centerGeneration) run.run(); }); container.addView(button); } root.addView(container); }
    /**
     * Width is the smaller of the given screen fraction and 520dp. Tall dialogs take 94% of the
     * screen height and sit left-aligned, while others wrap their content and are centred.
     */
    private static void sizeDialog(Activity activity, Dialog dialog, float width, boolean tall) { Window window = dialog.getWindow(); if (window==null) return; window.setBackgroundDrawableResource(android.R.color.transparent); window.setLayout(Math.min((int)(activity.getResources().getDisplayMetrics().widthPixels*width), dp(activity,520)), tall ? (int)(activity.getResources().getDisplayMetrics().heightPixels*.94) : ViewGroup.LayoutParams.WRAP_CONTENT); window.setGravity(tall ? Gravity.CENTER_VERTICAL | Gravity.LEFT : Gravity.CENTER); }
}
