/*
 * Drives the SDK's login dialog, floating button and account panels on a Robolectric Activity,
 * each test against its own newly started PlatformServer and a new SDK. The helpers find UI by its
 * visible text: tap waits for a view in the newest showing dialog and clicks it, toast waits for a
 * toast text, and choosePayment clicks an entry in the latest AlertDialog. Tests that need an
 * account call signInDemo first, open a panel, act through it, and then check both what it shows
 * and the server state read back through the SDK.
 */
package games.starlight.sdk;

import static games.starlight.sdk.TestSupport.await;
import static games.starlight.sdk.TestSupport.call;
import static games.starlight.sdk.TestSupport.find;
import static games.starlight.sdk.TestSupport.newSdk;
import static games.starlight.sdk.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import games.starlight.stub.PlatformServer;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The UI jobs of shared/JOBS.md: the SDK's own dialog, float and panels on a real Activity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UiJobsTest {
    private PlatformServer server;
    private TestSupport.Recorder listener;
    private StarlightSdk sdk;
    private Activity activity;

    /**
     * Each test starts a server that holds only the seed data, so orders, claims and sessions
     * never carry over from one test to the next.
     */
    @Before
    public void start() throws Exception {
        server = PlatformServer.start(); listener = new TestSupport.Recorder();
        sdk = newSdk(server, listener);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() { sdk.destroy(); server.stop(); }

    /** Waits for a view with this text in the newest showing dialog that has one, then clicks it. */
    private static View tap(String text) {
        // The one-slot array lets the lambda keep the view it found, since a lambda cannot assign
        // a local variable.
        View[] view = {null};
        await(() -> (view[0] = shown(text)) != null);
        // Toasts are cleared before the click, so a following toast() call waits for a toast
        // raised by this click and not by an earlier one.
        ShadowToast.reset(); view[0].performClick(); return view[0];
    }

    private static View shown(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back to the oldest, so a confirmation on top is searched
        // before the panel under it. Dialogs no longer showing are skipped, and null means no
        // showing dialog has the text.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (view != null) return view;
        }
        return null;
    }

    private static void toast(String text) { await(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    private static void choosePayment(int item) {
        // Waits until the chooser is up, then clicks the list entry at this index; the index
        // follows the order the dialog lists its entries in.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private void signInDemo() throws Exception { signIn(sdk, listener, PlatformServer.DEMO_ACCOUNT, PlatformServer.DEMO_PASSWORD); }

    /**
     * The first tap, made before the consent box is ticked, only raises the consent toast. The
     * field holding the demo password is then overwritten, so the server's checkPassword fails
     * with INVALID_CREDENTIALS, the listener records that error and no authorization is set.
     */
    @Test
    public void job2LoginNeedsConsentAndReportsAWrongPassword() {
        sdk.login(activity);
        tap("登录 / 注册");
        toast("请先阅读并同意协议");
        ((CheckBox) tap("我已阅读并同意用户协议与隐私说明")).setChecked(true);
        ((TextView) shown(PlatformServer.DEMO_PASSWORD)).setText("wrong-password");
        tap("登录 / 注册");
        toast("账号或密码错误");
        assertTrue(listener.events.contains("error:INVALID_CREDENTIALS"));
        assertNull(listener.authorization);
    }

    /**
     * The server stores each SMS challenge with the phone it was sent to and removes it only when
     * it is used. So the login is refused once the number is changed, and after the number is
     * restored the same code still signs in.
     */
    @Test
    public void job3SmsLoginIsBoundToThePhoneTheCodeWasSentTo() {
        sdk.login(activity);
        ((CheckBox) shown("我已阅读并同意用户协议与隐私说明")).setChecked(true);
        tap("使用短信验证码登录");
        tap("获取验证码");
        toast("本地演示验证码已填入，不发送真实短信");
        TextView phone = (TextView) shown(PlatformServer.DEMO_ACCOUNT);
        phone.setText("13800138001");
        tap("登录 / 注册");
        toast("请为当前手机号重新获取验证码");
        phone.setText(PlatformServer.DEMO_ACCOUNT);
        tap("登录 / 注册");
        await(() -> listener.authorization != null);
    }

    /**
     * The terms are expected in an AlertDialog and are read back through its shadow's title and
     * message.
     */
    @Test
    public void job4TermsShowTheDemoText() {
        sdk.login(activity);
        tap("查看协议与隐私说明");
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        assertEquals("演示版协议与隐私说明", shadowOf(terms).getTitle().toString());
        assertTrue(shadowOf(terms).getMessage().toString().startsWith("本地接入演示"));
    }

    /**
     * Before sign-in the star opens the login dialog. The test cancels that login, signs in, and
     * the same star then opens the home panel.
     */
    @Test
    public void job19FloatTapsDragsSnapsAndHides() throws Exception {
        sdk.showFloat(activity);
        FrameLayout root = activity.findViewById(android.R.id.content);
        View star = find(root, "星");
        star.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        sdk.cancelLogin();
        signInDemo();
        star.performClick();
        await(() -> shown("星途游戏 · 首页") != null);
        // Lets queued main-thread work run for 100 ms before the layout values are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) star.getLayoutParams();
        // The inset is 6 dp converted to pixels, for example 6 px at density 1.0 or 12 px at
        // density 2.0.
        int edge = Math.round(6 * activity.getResources().getDisplayMetrics().density);
        // A move of half the width plus 20 px ends right of centre, so the star is expected flush
        // against the right inset. The 300 px downward move is expected to leave its top margin
        // above 220.
        drag(star, root.getWidth() / 2f + 20, 300);
        assertEquals(root.getWidth() - star.getWidth() - edge, params.leftMargin);
        assertTrue(params.topMargin > 220);
        // Moving left by half the width ends left of centre, so the star snaps to the left inset.
        drag(star, -root.getWidth() / 2f, 0);
        assertEquals(edge, params.leftMargin);
        sdk.hideFloat();
        assertNull(find(root, "星"));
    }

    /**
     * Sends down, move and up events 50 ms apart. The touch starts 10 px inside the view's
     * top-left corner and moves by dx across and y down.
     */
    private static void drag(View view, float dx, float y) {
        long now = SystemClock.uptimeMillis(); float x = view.getLeft() + 10, startY = view.getTop() + 10;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, startY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx, startY + y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, startY + y, 0));
    }

    /**
     * The daily claim adds 10 growth and 10 diamonds on the server. The monthly pass falls to
     * grant's default branch and adds 300 growth, which gives 310 growth, level 1 + 310 / 100 = 4
     * and a next mark of 4 × 100 = 400. Diamonds stay at 10.
     */
    @Test
    public void job20HomeClaimsTheDailyBenefitAndSellsTheMonthlyPass() throws Exception {
        signInDemo();
        sdk.openPlatformCenter(activity);
        await(() -> shown("星途游戏 · 首页") != null);
        for (String text : new String[]{"✦ 你的冒险档案", "星途会员 Lv.1", "星途月卡", "查看消息", "管理登录设备", "退出并切换账号"}) assertNotNull(text, shown(text));
        tap("领取月卡今日权益");
        toast("操作成功");
        await(() -> shown("今日权益已领取") != null);
        tap("购买");
        choosePayment(0);
        tap("确认支付");
        await(() -> shown("成长值 310 / 400") != null);
        assertEquals(10, call(sdk::getCenter).result.getJSONObject("role").getInt("diamonds"));
    }

    /**
     * Gift 0 in getCenter is the first seeded gift. Its claimed flag is true once the user's id is
     * in its claimedBy list.
     */
    @Test
    public void job21GiftCenterClaimsAGift() throws Exception {
        signInDemo();
        sdk.openGiftCenter(activity);
        tap("领取礼包");
        toast("操作成功");
        await(() -> shown("已领取") != null);
        assertTrue(call(sdk::getCenter).result.getJSONArray("gifts").getJSONObject(0).getBoolean("claimed"));
    }

    /**
     * A claimed coupon is stored with the status unused, which the panel shows after 已领取.
     */
    @Test
    public void job22CouponsTabClaimsACoupon() throws Exception {
        signInDemo();
        sdk.openPlatformCenter(activity);
        tap("优惠");
        tap("领取优惠券");
        await(() -> shown("已领取 · unused") != null);
        assertTrue(call(sdk::getCenter).result.getJSONArray("coupons").getJSONObject(0).getBoolean("claimed"));
    }

    /**
     * The top-up grant of 1000 cents goes into the paid balance and adds a ledger entry whose
     * bonus delta is 0. The balance therefore reads 10.00 and the entry reads 10.00 / 0.00.
     */
    @Test
    public void job23WalletTopUpRaisesTheBalanceAndTheLedger() throws Exception {
        signInDemo();
        sdk.openWallet(activity);
        await(() -> shown("平台币 0.00") != null);
        tap("购买");
        choosePayment(0);
        tap("确认支付");
        await(() -> shown("平台币 10.00") != null);
        assertNotNull(shown("充值 平台币充值   10.00 / 0.00"));
    }

    @Test
    public void job24OrderCenterBuysPaysCancelsAndRefunds() throws Exception {
        signInDemo();
        String roleId = listener.session.getJSONObject("role").getString("id");
        sdk.openOrderCenter(activity);
        tap("购买");
        choosePayment(0);
        tap("确认支付");
        tap("申请演示退款");
        tap("确认退款");
        await(() -> shown("申请演示退款") == null);
        // Each pass creates one pending order through the API and reopens the order center so that
        // order is listed. The action's button disappearing marks the pay or cancel as done.
        for (String action : new String[]{"继续支付", "取消此未支付订单"}) {
            call(cb -> sdk.createOrder(new JSONObject().put("productId", "prod_diamonds").put("roleId", roleId).put("paymentMethod", "demo"), cb));
            sdk.openOrderCenter(activity);
            tap(action);
            tap("继续支付".equals(action) ? "确认支付" : "确认取消");
            await(() -> shown(action) == null);
        }
        // The server returns orders newest first. Index 0 is the cancelled order, 1 is the order
        // paid in the first pass, and 2 is the refunded first purchase.
        JSONArray orders = call(sdk::listOrders).result.getJSONArray("items");
        assertEquals("closed", orders.getJSONObject(0).getString("status"));
        assertEquals("fulfilled", orders.getJSONObject(1).getString("status"));
        assertEquals("refunded", orders.getJSONObject(2).getString("status"));
    }

    /**
     * getCenter lists messages in seed order. Only the first is expected to be read, so the tap
     * marks exactly one message.
     */
    @Test
    public void job25MessagesAreMarkedRead() throws Exception {
        signInDemo();
        sdk.openPlatformCenter(activity);
        tap("查看消息");
        await(() -> shown("星途游戏 · 消息") != null);
        tap("标为已读");
        toast("操作成功");
        JSONArray messages = call(sdk::getCenter).result.getJSONArray("messages");
        assertTrue(messages.getJSONObject(0).getBoolean("read"));
        assertFalse(messages.getJSONObject(1).getBoolean("read"));
    }

    @Test
    public void job26DevicesPanelSignsOutAnotherAllOthersAndThisDevice() throws Exception {
        // Two more SDK instances sign in to the same account, which gives three live sessions.
        TestSupport.Recorder[] others = {new TestSupport.Recorder(), new TestSupport.Recorder()};
        for (TestSupport.Recorder other : others) signIn(newSdk(server, other), other, PlatformServer.DEMO_ACCOUNT, PlatformServer.DEMO_PASSWORD);
        signInDemo();
        sdk.openAccountSecurity(activity);
        // Signing out one other device leaves only one other live session, so revoke-others then
        // reports 1.
        for (String[] step : new String[][]{{"退出此设备", "所选设备已退出"}, {"退出其他所有设备", "已退出 1 个其他设备"}}) {
            tap(step[0]);
            // After the tap, the confirmation is the newest shown dialog, so the panel is the
            // dialog just before it.
            Dialog panel = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
            tap("确认退出");
            toast(step[1]);
            // The list is read again on a new panel; the old one's buttons no longer act.
            await(() -> !panel.isShowing());
        }
        // Finally signs out the current session. This ends the SDK's login and records the logout
        // event.
        tap("退出本设备");
        tap("确认退出");
        toast("本设备已退出");
        assertFalse(sdk.isLoggedIn());
        assertTrue(listener.events.contains("logout"));
    }
}
