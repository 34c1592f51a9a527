/*
 * Exercises StarlightSdk's API calls one job at a time, each test on a fresh PlatformServer and
 * demo-mode SDK made in start and torn down in stop. Calls go through TestSupport.call, which
 * passes a Recorder as the callback and runs the main looper until it holds a result or an error
 * code, so assertions read either .result or .code. Tests that need a session first run signIn,
 * which authorizes with a password, exchanges in demo mode and installs the session. listener
 * records what the host would hear: authorizations, session changes, logouts and errors.
 */
package games.starlight.sdk;

import static games.starlight.sdk.TestSupport.await;
import static games.starlight.sdk.TestSupport.call;
import static games.starlight.sdk.TestSupport.newSdk;
import static games.starlight.sdk.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import games.starlight.stub.PlatformServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The API jobs of shared/JOBS.md, through StarlightSdk in demo mode against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {
    /**
     * The demo account on PlatformServer; tests that change its password or delete it do so on
     * their own server, so the next test starts from the original account.
     */
    private static final String ACCOUNT = PlatformServer.DEMO_ACCOUNT, PASSWORD = PlatformServer.DEMO_PASSWORD;
    private PlatformServer server;
    private TestSupport.Recorder listener;
    /**
     * Rebuilt in start for every test and destroyed in stop, so no session, authorization or
     * account change carries over between tests.
     */
    private StarlightSdk sdk;

    @Before
    public void start() throws Exception {
        // The SDK is made after the server because its config needs server.baseUrl().
        server = PlatformServer.start(); listener = new TestSupport.Recorder(); sdk = newSdk(server, listener);
    }

    @After
    public void stop() { sdk.destroy(); server.stop(); }

    /**
     * Returns null when the listener records an error before any authorization arrives, as
     * TestSupport.authorize decides.
     */
    private StarlightSdk.Authorization authorize(String account, String password) throws Exception { return TestSupport.authorize(sdk, listener, account, password); }

    @Test
    public void job5AuthorizeGivesACodeOrTheServersError() throws Exception {
        StarlightSdk.Authorization authorization = authorize(ACCOUNT, PASSWORD);
        assertFalse(authorization.code.isEmpty());
        // A wrong password yields no authorization, and the server's error code reaches the
        // listener as its latest event, prefixed with error:.
        assertNull(authorize(ACCOUNT, "wrong-password"));
        assertEquals("error:INVALID_CREDENTIALS", listener.events.get(listener.events.size() - 1));
    }

    @Test
    public void job6ExchangeGivesTheSessionTheServerMadeForTheCode() throws Exception {
        StarlightSdk.Authorization authorization = authorize(ACCOUNT, PASSWORD);
        // The demo exchange trades the authorization's code for the session the server created for
        // it.
        JSONObject session = call(cb -> sdk.exchangeWithDemoBackend(authorization, cb)).result;
        assertFalse(session.getString("token").isEmpty());
        assertEquals("玩家8000", session.getJSONObject("user").getString("nickname"));
        assertTrue(SessionPolicy.valid(session, System.currentTimeMillis()));
        // A non-demo SDK refuses the same authorization with DEMO_DISABLED, so the demo exchange
        // is gated by the config flag, not by the authorization.
        StarlightSdk production = new StarlightSdk(new StarlightSdk.Config(PlatformServer.APP_ID, "https://platform.example", false), listener);
        assertEquals("DEMO_DISABLED", call(cb -> production.exchangeWithDemoBackend(authorization, cb)).code);
    }

    @Test
    public void job7InstallsAValidSessionOnlyForTheCurrentAuthorization() throws Exception {
        StarlightSdk.Authorization authorization = authorize(ACCOUNT, PASSWORD);
        JSONObject session = call(cb -> sdk.exchangeWithDemoBackend(authorization, cb)).result;
        // Installing without the authorization is refused with AUTH_CONTEXT_REQUIRED.
        sdk.completeGameLogin(new JSONObject(session.toString()));
        // With the right authorization but a past expiresAt, the install fails with
        // INVALID_SESSION, reported asynchronously, hence the await.
        JSONObject expired = new JSONObject(session.toString()).put("expiresAt", "2020-01-01T00:00:00.000Z");
        sdk.completeGameLogin(authorization, expired);
        await(() -> listener.events.contains("error:INVALID_SESSION"));
        assertTrue(listener.events.contains("error:AUTH_CONTEXT_REQUIRED"));
        assertFalse(sdk.isLoggedIn());
        sdk.completeGameLogin(authorization, session);
        assertTrue(sdk.isLoggedIn());
        // The listener receives a session equal to the one the exchange returned.
        assertEquals(session.toString(), listener.session.toString());
        // Changing a snapshot leaves the installed token as it was, so each getSessionSnapshot
        // call must hand out its own copy.
        sdk.getSessionSnapshot().put("token", "changed");
        assertEquals(session.getString("token"), sdk.getSessionSnapshot().getString("token"));
        // The same authorization cannot install a second time.
        sdk.logout(); sdk.completeGameLogin(authorization, session);
        assertFalse(sdk.isLoggedIn());
    }

    @Test
    public void job8CancelClosesTheDialogAndVoidsItsAuthorization() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // login shows the sign-in dialog, and cancelLogin must close it.
        sdk.login(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        sdk.cancelLogin();
        assertFalse(dialog.isShowing());
        StarlightSdk.Authorization authorization = authorize(ACCOUNT, PASSWORD);
        JSONObject session = call(cb -> sdk.exchangeWithDemoBackend(authorization, cb)).result;
        StarlightSdk.Authorization cancelled = authorize(ACCOUNT, PASSWORD);
        // cancelLogin with no dialog showing still voids the authorization just made.
        sdk.cancelLogin();
        assertEquals("AUTH_CANCELLED", call(cb -> sdk.exchangeWithDemoBackend(cancelled, cb)).code);
        // An earlier attempt's authorization is stale too.
        assertEquals("AUTH_CANCELLED", call(cb -> sdk.exchangeWithDemoBackend(authorization, cb)).code);
        // Even with a session the exchange already returned, installing under the voided
        // authorization leaves the SDK signed out.
        sdk.completeGameLogin(authorization, session);
        assertFalse(sdk.isLoggedIn());
    }

    @Test
    public void job9RestoreSignsInAgainOnANewSdk() throws Exception {
        signIn(sdk, listener, ACCOUNT, PASSWORD);
        // The export holds the session under a session key, which the edit below reaches into.
        JSONObject saved = sdk.exportSession();
        // An offline edit to the exported copy; restore must not trust it.
        saved.getJSONObject("session").getJSONObject("user").put("nickname", "edited offline");
        TestSupport.Recorder restoredListener = new TestSupport.Recorder();
        StarlightSdk restored = newSdk(server, restoredListener);
        // restoreSession runs on a fresh SDK that has no session yet.
        JSONObject session = call(cb -> restored.restoreSession(saved, cb)).result;
        assertTrue(restored.isLoggedIn());
        // The nickname is the server's value, not the edited one, so restore takes user data from
        // the server.
        assertEquals("玩家8000", session.getJSONObject("user").getString("nickname"));
        // Both SDKs end up with the same token, so restore resumes the exported server session
        // instead of signing in anew.
        assertEquals(sdk.getSessionSnapshot().getString("token"), restored.getSessionSnapshot().getString("token"));
        restored.destroy();
    }

    @Test
    public void restoreRefusesOtherScopesAndAnActiveSession() throws Exception {
        signIn(sdk, listener, ACCOUNT, PASSWORD);
        JSONObject saved = sdk.exportSession();
        // An SDK that is already signed in refuses restore with SESSION_ACTIVE.
        assertEquals("SESSION_ACTIVE", call(cb -> sdk.restoreSession(saved, cb)).code);
        TestSupport.Recorder otherListener = new TestSupport.Recorder();
        StarlightSdk otherApp = new StarlightSdk(new StarlightSdk.Config("another_app", server.baseUrl(), true), otherListener);
        // A different app id gives SESSION_SCOPE_MISMATCH, and so does a different API origin
        // below, so an export is bound to both.
        assertEquals("SESSION_SCOPE_MISMATCH", call(cb -> otherApp.restoreSession(saved, cb)).code);
        StarlightSdk otherServer = new StarlightSdk(new StarlightSdk.Config(PlatformServer.APP_ID, "http://localhost:1", true), otherListener);
        assertEquals("SESSION_SCOPE_MISMATCH", call(cb -> otherServer.restoreSession(saved, cb)).code);
    }

    @Test
    public void job10PublicSettingsNeedNoSignIn() throws Exception {
        // Runs before any signIn, so these three reads must succeed without a session.
        assertEquals("星途游戏", call(sdk::getConfig).result.getString("brand"));
        // The payment methods are compared as serialized JSON, so their order matters too.
        assertEquals("[\"demo\",\"wallet\"]", call(sdk::getCapabilities).result.getJSONArray("paymentMethods").toString());
        // The support URL is built on the server's own base URL.
        assertEquals(server.baseUrl() + "/support", call(sdk::getSupportConfig).result.getString("supportUrl"));
    }

    @Test
    public void job11RealmsAndRolesNeedASession() throws Exception {
        // Before signIn, listing realms fails with SESSION_REQUIRED.
        assertEquals("SESSION_REQUIRED", call(sdk::listRealms).code);
        signIn(sdk, listener, ACCOUNT, PASSWORD);
        assertEquals("星辰一区", call(sdk::listRealms).result.getJSONArray("items").getJSONObject(0).getString("name"));
        // The first role listed is the role held in the installed session.
        assertEquals(listener.session.getJSONObject("role").getString("id"), call(sdk::listRoles).result.getJSONArray("items").getJSONObject(0).getString("id"));
    }

    @Test
    public void job12AccountDataCountsAndExportsTheSignedInAccount() throws Exception {
        signIn(sdk, listener, ACCOUNT, PASSWORD);
        // One ticket is made first so the deletion preview and the export have something to count
        // and list.
        call(cb -> sdk.createTicket(ticket("登录问题"), cb));
        assertEquals(1, call(sdk::getDeletionPreview).result.getInt("tickets"));
        JSONObject export = call(sdk::exportAccount).result;
        assertEquals(listener.session.getJSONObject("user").getString("id"), export.getJSONObject("user").getString("id"));
        assertEquals("登录问题", export.getJSONArray("tickets").getJSONObject(0).getString("subject"));
    }

    @Test
    public void job13DeleteNeedsThePasswordThenClearsTheAccount() throws Exception {
        signIn(sdk, listener, ACCOUNT, PASSWORD);
        // A wrong password fails with INVALID_CREDENTIALS and leaves the session installed.
        assertEquals("INVALID_CREDENTIALS", call(cb -> sdk.deleteAccount(json("password", "wrong"), cb)).code);
        assertTrue(sdk.isLoggedIn());
        String userId = listener.session.getJSONObject("user").getString("id");
        // Only an answer with ok true signs the SDK out and makes the listener hear logout.
        assertTrue(call(cb -> sdk.deleteAccount(json("password", PASSWORD), cb)).result.getBoolean("ok"));
        assertFalse(sdk.isLoggedIn());
        assertTrue(listener.events.contains("logout"));
        // The account is gone: signing in with the same phone registers a new user.
        signIn(sdk, listener, ACCOUNT, "Another123!");
        assertNotEquals(userId, listener.session.getJSONObject("user").getString("id"));
    }

    @Test
    public void deleteWithoutOkKeepsTheSession() throws Exception {
        // A platform that answers the deletion without ok:true.
        HttpServer platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers by path suffix: /login echoes the request's state with a fixed code, /session
        // returns a session that stays valid for a long time, and every other path, the deletion
        // included, gets an empty object.
        platform.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), answer;
            try {
                // Every request body is parsed as JSON; a parse failure becomes an IOException for
                // that exchange.
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer = path.endsWith("/login") ? json("code", "c1", "state", body.getString("state")).toString()
                    : path.endsWith("/session") ? json("token", "t1", "user", json("id", "u1"), "role", json("id", "r1"), "expiresAt", "2099-01-01T00:00:00.000Z").toString() : "{}";
            } catch (Exception e) { throw new java.io.IOException(e); }
            // The length sent is the UTF-8 byte count, which differs from the string length for
            // non-ASCII text.
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8); exchange.sendResponseHeaders(200, bytes.length); exchange.getResponseBody().write(bytes); exchange.close();
        });
        platform.start();
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        // Binding to port 0 above let the system choose a free port, read back here for the
        // origin.
        StarlightSdk other = new StarlightSdk(new StarlightSdk.Config(PlatformServer.APP_ID, "http://127.0.0.1:" + platform.getAddress().getPort(), true), recorder);
        try {
            signIn(other, recorder, ACCOUNT, PASSWORD);
            // The empty answer fails with INVALID_RESPONSE and, unlike a real deletion, leaves the
            // session installed.
            assertEquals("INVALID_RESPONSE", call(cb -> other.deleteAccount(json("password", PASSWORD), cb)).code);
            assertTrue(other.isLoggedIn());
        } finally { other.destroy(); platform.stop(0); }
    }

    @Test
    public void job14PasswordsChangeAndResetOnTheServer() throws Exception {
        signIn(sdk, listener, ACCOUNT, PASSWORD);
        // A wrong current password is refused with INVALID_CREDENTIALS.
        assertEquals("INVALID_CREDENTIALS", call(cb -> sdk.changePassword("wrong", "Changed123!", cb)).code);
        assertTrue(call(cb -> sdk.changePassword(PASSWORD, "Changed123!", cb)).result.getBoolean("ok"));
        // After the change the old password no longer authorizes, so authorize returns null.
        assertNull(authorize(ACCOUNT, PASSWORD));
        signIn(sdk, listener, ACCOUNT, "Changed123!");
        // In demo, sendSms returns the expected code as demoCode, letting the test build both a
        // wrong code and the right one.
        JSONObject sms = call(cb -> sdk.sendSms(ACCOUNT, "reset_password", cb)).result;
        JSONObject reset = json("account", ACCOUNT, "challengeId", sms.getString("challengeId"), "newPassword", "Reset123!");
        // Picks a code sure to differ from demoCode: when demoCode is 000000 the wrong code is
        // 000001, otherwise it is 000000.
        reset.put("code", sms.getString("demoCode").equals("000000") ? "000001" : "000000");
        assertEquals("INVALID_CODE", call(cb -> sdk.resetPassword(reset, cb)).code);
        // A failed reset leaves the session installed.
        assertTrue(sdk.isLoggedIn());
        reset.put("code", sms.getString("demoCode"));
        assertTrue(call(cb -> sdk.resetPassword(reset, cb)).result.getBoolean("ok"));
        // A successful reset signs the SDK out.
        assertFalse(sdk.isLoggedIn());
        // Only the reset password signs in from here on.
        signIn(sdk, listener, ACCOUNT, "Reset123!");
    }

    @Test
    public void job15OrdersMoveThroughTheServersStates() throws Exception {
        signIn(sdk, listener, ACCOUNT, PASSWORD);
        String roleId = listener.session.getJSONObject("role").getString("id");
        // An order paid by the demo method starts pending.
        JSONObject order = call(cb -> sdk.createOrder(json("productId", "prod_diamonds", "roleId", roleId, "paymentMethod", "demo"), cb)).result;
        assertEquals("pending", order.getString("status"));
        // Paying fulfills the order and raises the role's diamonds from 0 to 60; the refund brings
        // them back to 0.
        assertEquals("fulfilled", call(cb -> sdk.payOrder(order.getString("id"), "pay-1", cb)).result.getString("status"));
        assertEquals(60, call(sdk::getCenter).result.getJSONObject("role").getInt("diamonds"));
        assertEquals("refunded", call(cb -> sdk.refundOrder(order.getString("id"), "refund-1", cb)).result.getString("status"));
        assertEquals(0, call(sdk::getCenter).result.getJSONObject("role").getInt("diamonds"));
        // A wallet order for the pass cannot be paid, fails with INSUFFICIENT_BALANCE, and stays
        // open to closing.
        JSONObject second = call(cb -> sdk.createOrder(json("productId", "prod_pass", "roleId", roleId, "paymentMethod", "wallet"), cb)).result;
        assertEquals("INSUFFICIENT_BALANCE", call(cb -> sdk.payOrder(second.getString("id"), "pay-2", cb)).code);
        assertEquals("closed", call(cb -> sdk.closeOrder(second.getString("id"), cb)).result.getString("status"));
        // A closed order refuses payment with ORDER_NOT_PENDING, and reading it back still shows
        // closed.
        assertEquals("ORDER_NOT_PENDING", call(cb -> sdk.payOrder(second.getString("id"), "pay-3", cb)).code);
        assertEquals("closed", call(cb -> sdk.getOrder(second.getString("id"), cb)).result.getString("status"));
        // Both orders are listed, the refunded one and the closed one.
        assertEquals(2, call(sdk::listOrders).result.getJSONArray("items").length());
        StarlightSdk production = new StarlightSdk(new StarlightSdk.Config(PlatformServer.APP_ID, "https://platform.example", false), listener);
        // A non-demo SDK refuses createOrder with DEMO_DISABLED.
        assertEquals("DEMO_DISABLED", call(cb -> production.createOrder(json("productId", "prod_diamonds", "paymentMethod", "demo"), cb)).code);
    }

    @Test
    public void job16BenefitsAreClaimedOnceAndShowInTheCenter() throws Exception {
        signIn(sdk, listener, ACCOUNT, PASSWORD);
        String roleId = listener.session.getJSONObject("role").getString("id");
        call(cb -> sdk.claimGift("gift_new", roleId, "g-1", cb));
        // A second claim of the same gift for the same role is refused with ALREADY_CLAIMED even
        // though its last string differs.
        assertEquals("ALREADY_CLAIMED", call(cb -> sdk.claimGift("gift_new", roleId, "g-2", cb)).code);
        call(cb -> sdk.claimCoupon("coupon_5", "c-1", cb));
        call(cb -> sdk.claimDaily("d-1", cb));
        // The daily benefit, too, is refused the second time.
        assertEquals("ALREADY_CLAIMED", call(cb -> sdk.claimDaily("d-2", cb)).code);
        call(cb -> sdk.readMessage("msg_welcome", cb));
        JSONObject center = call(sdk::getCenter).result;
        assertTrue(center.getJSONArray("gifts").getJSONObject(0).getBoolean("claimed"));
        // One claim leaves the gift's stock at 99.
        assertEquals(99, center.getJSONArray("gifts").getJSONObject(0).getInt("stock"));
        assertTrue(center.getJSONArray("coupons").getJSONObject(0).getBoolean("claimed"));
        assertTrue(center.getJSONObject("membership").getBoolean("dailyBenefitClaimed"));
        // No order is paid in this test, so the role's 60 diamonds come from these claims.
        assertEquals(60, center.getJSONObject("role").getInt("diamonds"));
        assertTrue(center.getJSONArray("messages").getJSONObject(0).getBoolean("read"));
        // Only the first message was read, so the second stays unread.
        assertFalse(center.getJSONArray("messages").getJSONObject(1).getBoolean("read"));
    }

    @Test
    public void job17TicketsChangeAsTheServerComputes() throws Exception {
        signIn(sdk, listener, ACCOUNT, PASSWORD);
        JSONObject first = call(cb -> sdk.createTicket(ticket("充值未到账"), cb)).result;
        JSONObject second = call(cb -> sdk.createTicket(ticket("无法登录"), cb)).result;
        String id = first.getString("id");
        // Tickets list newest first: a page of one holds the second ticket, and paging after its
        // id reaches the first.
        JSONArray page = call(cb -> sdk.listTickets(1, null, cb)).result.getJSONArray("items");
        assertEquals(second.getString("id"), page.getJSONObject(0).getString("id"));
        assertEquals(id, call(cb -> sdk.listTickets(5, second.getString("id"), cb)).result.getJSONArray("items").getJSONObject(0).getString("id"));
        // Each reply raises the version by one, 2 and then 3, whether the reply is given as text
        // with a string or as a JSON object.
        assertEquals(2, call(cb -> sdk.replyTicket(id, "补充截图", "r-1", cb)).result.getInt("version"));
        assertEquals(3, call(cb -> sdk.replyTicket(id, json("content", "订单号 42"), cb)).result.getInt("version"));
        // Messages also list newest first, so the last reply is at index 0 and paging after its id
        // finds the earlier reply.
        JSONArray messages = call(cb -> sdk.getTicketMessages(id, 2, null, cb)).result.getJSONArray("items");
        assertEquals("订单号 42", messages.getJSONObject(0).getString("content"));
        assertEquals("补充截图", call(cb -> sdk.getTicketMessages(id, 1, messages.getJSONObject(0).getString("id"), cb)).result.getJSONArray("items").getJSONObject(0).getString("content"));
        // From here each call passes the version it expects; reading at 3 makes it 4.
        assertEquals(4, call(cb -> sdk.readTicket(id, 3, "r-2", cb)).result.getInt("version"));
        // Escalating with the stale version 3 fails with VERSION_CONFLICT and changes nothing, so
        // version 4 still works.
        assertEquals("VERSION_CONFLICT", call(cb -> sdk.escalateTicket(id, 3, "没有回复", "r-3", cb)).code);
        assertEquals("escalated", call(cb -> sdk.escalateTicket(id, 4, "没有回复", "r-4", cb)).result.getString("status"));
        assertEquals("closed", call(cb -> sdk.closeTicket(id, "r-5", cb)).result.getString("status"));
        // Each success adds one: escalate makes 5, close 6, rate 7 and reopen 8, which getTicket
        // confirms.
        assertEquals(5, call(cb -> sdk.rateTicket(id, 6, 5, "很好", "r-6", cb)).result.getJSONObject("rating").getInt("score"));
        assertEquals("open", call(cb -> sdk.reopenTicket(id, 7, "又出现了", "r-7", cb)).result.getString("status"));
        assertEquals(8, call(cb -> sdk.getTicket(id, cb)).result.getInt("version"));
    }

    @Test
    public void job18OpenSupportStartsTheLaunchUrlOfTheConfiguredOrigin() throws Exception {
        signIn(sdk, listener, ACCOUNT, PASSWORD);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String supportUrl = call(sdk::getSupportConfig).result.getString("supportUrl");
        // openSupport returns the URL it launched.
        String url = call(cb -> sdk.openSupport(activity, supportUrl, "s-1", cb)).result.getString("url");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getData().toString());
        // The started intent is an ACTION_VIEW of exactly that URL, on the configured support
        // origin with a ticket fragment.
        assertTrue(url.startsWith(supportUrl + "#ticket="));
        // A support URL on another origin is refused with SUPPORT_OPEN_FAILED.
        assertEquals("SUPPORT_OPEN_FAILED", call(cb -> sdk.openSupport(activity, "http://localhost:1/support", "s-2", cb)).code);
    }

    @Test
    public void job26DevicesAreListedAndSignedOut() throws Exception {
        signIn(sdk, listener, ACCOUNT, PASSWORD);
        TestSupport.Recorder otherListener = new TestSupport.Recorder(), thirdListener = new TestSupport.Recorder();
        // Two more SDKs on the same server sign the same account in, giving three device sessions.
        StarlightSdk other = newSdk(server, otherListener), third = newSdk(server, thirdListener);
        signIn(other, otherListener, ACCOUNT, PASSWORD);
        signIn(third, thirdListener, ACCOUNT, PASSWORD);
        JSONArray devices = call(sdk::listAccountSessions).result.getJSONArray("items");
        assertEquals(3, devices.length());
        String otherId = null, ownId = null;
        // One entry is marked current; of the other two, the loop keeps whichever comes last as
        // otherId.
        for (int i = 0; i < devices.length(); i++) if (devices.getJSONObject(i).getBoolean("current")) ownId = devices.getJSONObject(i).getString("id"); else otherId = devices.getJSONObject(i).getString("id");
        // Copied to effectively final locals so the lambdas below can capture them.
        String revokedId = otherId;
        assertFalse(call(cb -> sdk.revokeAccountSession(revokedId, cb)).result.getBoolean("current"));
        // With one other session already revoked, revoking the others ends just the remaining one,
        // so revoked is 1.
        assertEquals(1, call(sdk::revokeOtherSessions).result.getInt("revoked"));
        String currentId = ownId;
        // Revoking its own session signs this SDK out and tells the listener.
        assertTrue(call(cb -> sdk.revokeAccountSession(currentId, cb)).result.getBoolean("current"));
        assertFalse(sdk.isLoggedIn());
        assertTrue(listener.events.contains("logout"));
        other.destroy(); third.destroy();
    }

    @Test
    public void job27LogoutEndsTheServerSessionAndClosesPanels() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        signIn(sdk, listener, ACCOUNT, PASSWORD);
        // Exported before logout so a later restore can probe the ended server session.
        JSONObject saved = sdk.exportSession();
        sdk.openPlatformCenter(activity);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // logout closes the open center dialog at once, since the next line checks it without
        // waiting.
        sdk.logout();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(sdk.isLoggedIn());
        assertTrue(listener.events.contains("logout"));
        // The server logout goes out before this call on the one request thread.
        call(sdk::getConfig);
        TestSupport.Recorder restoredListener = new TestSupport.Recorder();
        StarlightSdk restored = newSdk(server, restoredListener);
        // A fresh SDK's restore of the export is refused with SESSION_REVOKED, so logout ended the
        // session on the server as well.
        assertEquals("SESSION_REVOKED", call(cb -> restored.restoreSession(saved, cb)).code);
        assertFalse(restored.isLoggedIn());
        // A rejected restore probe has no session to clear, so the host hears no logout.
        assertFalse(restoredListener.events.contains("logout"));
        restored.destroy();
    }

    @Test
    public void job28ARevokedSessionIsClearedOnTheNextCall() throws Exception {
        signIn(sdk, listener, ACCOUNT, PASSWORD);
        TestSupport.Recorder otherListener = new TestSupport.Recorder();
        StarlightSdk other = newSdk(server, otherListener);
        signIn(other, otherListener, ACCOUNT, PASSWORD);
        // other ends every session but its own, which here is only sdk's.
        assertEquals(1, call(other::revokeOtherSessions).result.getInt("revoked"));
        // sdk's next signed-in call meets SESSION_REVOKED, clears its session and reports both
        // logout and the error.
        assertEquals("SESSION_REVOKED", call(sdk::getCenter).code);
        assertFalse(sdk.isLoggedIn());
        assertTrue(listener.events.containsAll(java.util.Arrays.asList("logout", "error:SESSION_REVOKED")));
        other.destroy();
    }

    @Test
    public void job29DetachDropsUiAndDestroyStopsEveryCall() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        signIn(sdk, listener, ACCOUNT, PASSWORD);
        sdk.showFloat(activity);
        sdk.openPlatformCenter(activity);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog panel = ShadowDialog.getLatestDialog();
        // The gift center's request is still in flight when the activity is detached.
        sdk.openGiftCenter(activity);
        // Detaching closes the open panel and takes the float out of the activity's views.
        sdk.detachActivity();
        assertFalse(panel.isShowing());
        assertNull(TestSupport.find(activity.findViewById(android.R.id.content), "星"));
        // The single request thread answers in order, so the gift center's answer has come and gone.
        call(sdk::getConfig);
        // No dialog appeared after detach, so UI still being requested at detach time is dropped.
        assertSame(panel, ShadowDialog.getLatestDialog());
        sdk.destroy();
        // After destroy, calls fail with SDK_UNAVAILABLE and no session is left.
        assertEquals("SDK_UNAVAILABLE", call(sdk::getCenter).code);
        assertFalse(sdk.isLoggedIn());
    }

    @Test
    public void idsThatLeaveTheirPathSegmentAreRefused() throws Exception {
        signIn(sdk, listener, ACCOUNT, PASSWORD);
        // Each id would leave its path segment, by slash, by dot-dot or by backslash, and getOrder
        // refuses it with INVALID_ENDPOINT; the id is the assertion message.
        for (String id : new String[]{"a/b", "..", "a\\b"}) assertEquals(id, "INVALID_ENDPOINT", call(cb -> sdk.getOrder(id, cb)).code);
    }

    /**
     * A ticket whose content repeats the subject and adds a request.
     */
    private static JSONObject ticket(String subject) throws Exception { return json("subject", subject, "content", subject + "，请帮忙处理"); }

    /**
     * Builds an object from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    private static JSONObject json(Object... pairs) throws Exception {
        JSONObject object = new JSONObject(); for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]); return object;
    }
}
