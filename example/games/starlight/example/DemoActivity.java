/*
 * Wires the SDK into one activity: a text view shows the player's nickname, the listener turns
 * each authorization into a session through the demo exchange and installs it with
 * completeGameLogin, and lifecycle callbacks show the float and tear the SDK down.
 * completeGameLogin gets the same authorization object the listener received, which ApiJobsTest
 * shows installation needs.
 */
package games.starlight.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import games.starlight.sdk.StarlightSdk;

import org.json.JSONObject;

/** The host's part: create the SDK, exchange each authorization, install the session, show the float. */
public class DemoActivity extends Activity {
    private StarlightSdk sdk;
    private TextView player;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = new TextView(this); player.setText("未登录"); setContentView(player);
        // The API origin comes from the launching intent's apiBaseUrl extra, and the final true
        // turns on demo mode, without which exchangeWithDemoBackend fails with DEMO_DISABLED.
        sdk = new StarlightSdk(new StarlightSdk.Config("starlight_demo", getIntent().getStringExtra("apiBaseUrl"), true), new StarlightSdk.Listener() {
            public void onAuthorization(StarlightSdk.Authorization authorization) {
                sdk.exchangeWithDemoBackend(authorization, new StarlightSdk.Callback() {
                    public void success(JSONObject session) { sdk.completeGameLogin(authorization, session); }
                    public void failure(String code, String message) { Toast.makeText(DemoActivity.this, message, Toast.LENGTH_LONG).show(); }
                });
            }
            // Reads user.nickname from the installed session; onLogout puts back the placeholder
            // text set in onCreate.
            public void onSessionChanged(JSONObject session) { player.setText(session.optJSONObject("user").optString("nickname")); }
            public void onLogout() { player.setText("未登录"); }
            public void onError(String code, String message) {}
        });
    }

    /**
     * Runs on every resume, so the float comes back each time the activity returns to the
     * foreground.
     */
    @Override protected void onResume() { super.onResume(); sdk.showFloat(this); }

    /**
     * The SDK is destroyed before the activity's own teardown; after that, SDK calls fail with
     * SDK_UNAVAILABLE.
     */
    @Override protected void onDestroy() { sdk.destroy(); super.onDestroy(); }
}
