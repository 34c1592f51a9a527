package games.starlight.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import games.starlight.stub.PlatformServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Shared by the job tests: a recording listener and callback, a wait on the main looper, a demo SDK, a sign-in and a view found by its text. */
public final class TestSupport {
    static final class Recorder implements StarlightSdk.Listener, StarlightSdk.Callback {
        final List<String> events = new ArrayList<>(); StarlightSdk.Authorization authorization; JSONObject session, result; String code;
        public void onAuthorization(StarlightSdk.Authorization value) { authorization = value; events.add("authorization"); }
        public void onSessionChanged(JSONObject value) { session = value; events.add("session"); }
        public void onLogout() { events.add("logout"); }
        public void onError(String value, String message) { events.add("error:" + value); }
        public void success(JSONObject value) { result = value; }
        public void failure(String value, String message) { code = value; }
        boolean done() { return result != null || code != null; }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting on the main looper", System.currentTimeMillis() < end);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    interface Call { void send(StarlightSdk.Callback callback) throws Exception; }

    /** Sends one call and waits for its answer. */
    static Recorder call(Call call) throws Exception {
        Recorder recorder = new Recorder(); call.send(recorder); await(recorder::done); return recorder;
    }

    /** An SDK in demo mode for the stand-in server's app. */
    static StarlightSdk newSdk(PlatformServer server, Recorder listener) { return new StarlightSdk(new StarlightSdk.Config(PlatformServer.APP_ID, server.baseUrl(), true), listener); }

    /** Authorizes with a password; the authorization, or null once the listener heard an error instead. */
    static StarlightSdk.Authorization authorize(StarlightSdk sdk, Recorder listener, String account, String password) throws Exception {
        listener.authorization = null; int errors = listener.events.size();
        sdk.authorize(new JSONObject().put("method", "password").put("account", account).put("password", password));
        await(() -> listener.authorization != null || listener.events.size() > errors);
        return listener.authorization;
    }

    /** Signs the account in without UI, as a host does: authorize, exchange in demo, install. */
    static void signIn(StarlightSdk sdk, Recorder listener, String account, String password) throws Exception {
        assertNotNull(authorize(sdk, listener, account, password));
        JSONObject session = call(cb -> sdk.exchangeWithDemoBackend(listener.authorization, cb)).result;
        sdk.completeGameLogin(listener.authorization, session);
        assertTrue(sdk.isLoggedIn());
    }

    /** The first view under root, depth first, whose text is exactly the given text; null when none. */
    public static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) { View found = find(((ViewGroup) root).getChildAt(i), text); if (found != null) return found; }
        return null;
    }
}
