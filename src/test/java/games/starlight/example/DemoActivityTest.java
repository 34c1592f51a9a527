/*
 * Drives DemoActivity end to end against a local PlatformServer. Tapping the float opens the login
 * dialog, where the agreement box is ticked and the sign-in button pressed. The test then waits
 * for the nickname to appear in the activity and taps the float again, expecting a new dialog that
 * shows the center's home title.
 */
package games.starlight.example;

import static games.starlight.sdk.TestSupport.await;
import static games.starlight.sdk.TestSupport.find;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import games.starlight.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The example's run: jobs 2 and 7 as a host joins them. */
@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {
    @Test
    public void signsInThroughTheFloatAndOpensTheCenter() throws Exception {
        PlatformServer server = PlatformServer.start();
        try {
            // setup() runs create, start and resume, so onResume has already put the float on
            // screen.
            ActivityController<DemoActivity> controller = Robolectric.buildActivity(DemoActivity.class, new Intent().putExtra("apiBaseUrl", server.baseUrl())).setup();
            DemoActivity activity = controller.get();
            View root = activity.findViewById(android.R.id.content);
            find(root, "星").performClick();
            Dialog login = ShadowDialog.getLatestDialog();
            ((CheckBox) find(login.getWindow().getDecorView(), "我已阅读并同意用户协议与隐私说明")).setChecked(true);
            // Dialog views are searched from the dialog's own decor view, because a dialog's
            // window is not under the activity's content view.
            find(login.getWindow().getDecorView(), "登录 / 注册").performClick();
            // The label changes only after DemoActivity's listener has authorized, exchanged and
            // installed, all asynchronously, hence the wait.
            await(() -> find(root, "玩家8000") != null);
            find(root, "星").performClick();
            // The second tap must show a dialog other than the login one, and that dialog must
            // contain the center's home title.
            await(() -> ShadowDialog.getLatestDialog() != login && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "星途游戏 · 首页") != null);
            // Destroying the activity runs onDestroy, which destroys the SDK before the server
            // stops in finally.
            controller.pause().stop().destroy();
        } finally { server.stop(); }
    }
}
