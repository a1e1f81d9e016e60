/*
 * Robolectric tests that drive the wallet screen, its coin web page, generic web pages with their
 * JavaScript bridge, the QQ share entry, the network help screen and the server-down notice
 * against a stub backend. One server is started per class and reset before each test. Each test
 * then logs a fresh user in and makes the next Alipay payment come back unpaid unless the test
 * switches it on. Helpers lay out the product list so its rows exist, flatten a row's visible
 * texts, and walk the tap-product-then-channel purchase flow. Bridge calls go by reflection
 * through the object the page registered as "android", and results are read from screens, toasts,
 * started intents and the backend's recorded orders, balances and shares.
 */
package common;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alipay.sdk.app.PayTask;
import com.sina.weibo.sdk.api.TextObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.cache.user.UserDao;
import app.event.EventBus;
import app.model.types.SharePlatform;
import me.obvenia.peiwo.R;
import me.zennerel.common.activity.NetworkErrorActivity;
import me.zennerel.common.activity.QQEntryActivity;
import me.zennerel.common.activity.ServerDownActivity;
import me.zennerel.common.activity.WalletActivity;
import me.zennerel.common.activity.WebViewActivity;
import me.zennerel.common.fragment.WalletNativeFragment;
import me.zennerel.core.model.PwError;
import me.zennerel.core.service.CoreService;
import stubserver.BackendState.Session;
import stubserver.Discovery.Share;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;
import testing.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DISC-9 (wallet), DISC-10 (wallet web page), DISC-11 (web pages and bridges), DISC-12 (QQ share), DISC-13 (network help), DISC-14 (server down). */
@RunWith(RobolectricTestRunner.class)
public class WalletWebJobsTest {
    /**
     * Shared by every test in the class; it is set once in backend() and only reset, never
     * restarted, between tests.
     */
    private static StubServer server;
    private Application app;
    /**
     * Session of the user logged in before each test; its user id keys the balance, the page URLs
     * and the feedback info checked below.
     */
    private Session me;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        // The reset comes first so users, products and orders from the previous test can't leak
        // into the login below.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        me = LoggedIn.user(server, "13800000001");
        // Every test starts with the Alipay cashier reporting an unpaid result; tests that want
        // money credited call setNextPayment(true) right before buying.
        PayTask.setNextPayment(false);
    }

    private WalletActivity wallet() {
        // setup() takes the activity through create, start and resume so its pager fragments load
        // their data.
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // Polls up to 5000 ms until the product list has laid out at least one row, so callers can
        // click rows at once; the assertion fails if products never arrive.
        assertTrue(Backend.await(() -> !rows(wallet.findViewById(R.id.recycler_product)).isEmpty(), 5000));
        return wallet;
    }

    private static String balance(Activity wallet) {
        // Returns the balance exactly as displayed, so tests compare strings such as "120".
        return ((TextView) wallet.findViewById(R.id.tv_balance)).getText().toString();
    }

    private static List<View> rows(RecyclerView list) {
        // A RecyclerView only creates child views during layout, so the list is measured and laid
        // out at a fixed 480 by 4000 size before its children are read; rows beyond that height
        // would be missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Joins the visible texts of a view tree depth-first with "|". A hidden TextView counts as
     * empty and empty results are skipped, so a row whose bonus label is hidden yields "60|6.00元"
     * rather than a leading separator.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder sb = new StringBuilder();
        // The instanceof check in the loop condition makes a non-group, non-text view end at once
        // and give "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = texts(((ViewGroup) view).getChildAt(i));
            if (!t.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "|").append(t);
            }
        }
        return sb.toString();
    }

    /** Taps the product, then the pay channel in the sheet that opens. */
    private static void buy(WalletActivity wallet, int row, int channel) {
        // Rows are read afresh on each call, so a list rebound after a purchase is still clicked
        // at the right position.
        rows(wallet.findViewById(R.id.recycler_product)).get(row).performClick();
        // The recharge page is page 0 of the vp_charge pager, found by the tag the activity builds
        // for it.
        Fragment recharge = wallet.getSupportFragmentManager().findFragmentByTag(wallet.getFragmentTag(R.id.vp_charge, 0));
        // The pay-type sheet is a child fragment of the recharge page and appears asynchronously,
        // so its tag is polled for up to 3000 ms before the channel view inside it is clicked.
        assertTrue(Backend.await(() -> recharge.getChildFragmentManager().findFragmentByTag("payType") != null, 3000));
        ((DialogFragment) recharge.getChildFragmentManager().findFragmentByTag("payType")).getView().findViewById(channel).performClick();
    }

    @Test
    public void disc9_theBalanceAndProductsShowAndAPaidAlipayRechargeIsCredited() {
        // The balance is set on the server before the screen opens, so the first load has to show
        // it.
        server.state().user(me.user.userId).balance = 120;
        // The second argument shows on the row as a price divided by 100 (3000 gives 30.00元) and
        // the third as the coin count; p30 also gets a bonus of 30 that shows as an extra label.
        server.state().wallet().addProduct("p6", 600, 60, 0, 0);
        server.state().wallet().addProduct("p30", 3000, 300, 30, 1);
        WalletActivity wallet = wallet();
        assertTrue(Backend.await(() -> "120".equals(balance(wallet)), 8000));
        List<View> rows = rows(wallet.findViewById(R.id.recycler_product));
        // Rows follow the order the products were added: p6 first, p30 second.
        assertEquals("60|6.00元", texts(rows.get(0)));
        assertEquals("首充赠送30口粮|300|30.00元", texts(rows.get(1)));

        // the cashier is left unpaid: Alipay's own message, nothing credited
        buy(wallet, 1, R.id.tv_alipay);
        // An unpaid cashier result shows the message the payment result carried, and the order
        // made for it stays unpaid.
        assertTrue(Backend.await(() -> "用户中途取消".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(server.state().wallet().orders().get(0).paid);

        PayTask.setNextPayment(true);
        buy(wallet, 1, R.id.tv_alipay);
        // 120 already held plus 300 coins and a 30 bonus gives 450, checked on screen, on the
        // server and in the local user cache.
        assertTrue(Backend.await(() -> "450".equals(balance(wallet)), 8000));
        assertEquals(app.getString(R.string.toast_new_finance_pay_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(450, server.state().user(me.user.userId).balance);
        assertEquals(450, (int) UserDao.INSTANCE.getBalance().blockingFirst());

        // WeChat Pay needs the WeChat app: no order is made without it
        buy(wallet, 0, R.id.tv_wechat);
        // No WeChat app is installed here, so only the toast appears and the order count stays at
        // the 2 made by the Alipay attempts.
        assertEquals(app.getString(R.string.toast_wechat_not_installed), ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.state().wallet().orders().size());
    }

    @Test
    public void disc10_theCoinsPageLoadsForTheUserAndItsCallsReachTheWallet() throws Exception {
        server.state().wallet().addProduct("p6", 600, 60, 0, 0);
        WalletActivity wallet = wallet();
        // No balance was set for this user, so the screen shows "0".
        assertTrue(Backend.await(() -> "0".equals(balance(wallet)), 5000));
        // The coins page is page 1 of the pager; its web view must load the wallet page with the
        // user's id as the uid query.
        Fragment coins = wallet.getSupportFragmentManager().findFragmentByTag(wallet.getFragmentTag(R.id.vp_charge, 1));
        WebView page = coins.getView().findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/wallet/mygrain.html?uid=" + me.user.userId));

        // the page spent coins and tells the app: the recharge page reloads the balance
        server.state().user(me.user.userId).balance = 75;
        // The page's JavaScript interface is taken from the shadow WebView and invoked by
        // reflection, as the page itself would call it.
        Object bridge = shadowOf(page).getJavascriptInterface("android");
        // With the server balance changed to 75, syncWallet(1, 0) must make the recharge page
        // fetch the balance again; the screen moving from 0 to 75 shows it did.
        bridge.getClass().getMethod("syncWallet", int.class, int.class).invoke(bridge, 1, 0);
        assertTrue(Backend.await(() -> "75".equals(balance(wallet)), 8000));

        // openUrl starts a WebViewActivity whose url extra is the given link with the user's uid
        // appended.
        bridge.getClass().getMethod("openUrl", String.class).invoke(bridge, "https://m.webapp.example/wallet/record.html");
        Intent next = Screens.next(wallet);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://m.webapp.example/wallet/record.html?uid=" + me.user.userId, next.getStringExtra("url"));

        // the menu opens the finance details
        wallet.onOptionsItemSelected(new RoboMenuItem(R.id.menu_finance_detail));
        assertTrue(Screens.next(wallet).getStringExtra("url").endsWith("/wallet/details.html"));

        // a photo the camera took (its result carries no uri) goes to the page's file chooser
        List<android.net.Uri[]> chosen = new ArrayList<>();
        // The chooser callback collects whatever is delivered into chosen; opening the chooser
        // starts an activity for result, read back on the next line.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, chosen::add, null);
        // RESULT_OK with an empty intent is a camera shot whose result has no data uri, so the app
        // must supply the file it prepared: a single uri ending in .jpg.
        shadowOf(wallet).receiveResult(shadowOf(wallet).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, chosen.get(0).length);
        assertTrue(chosen.get(0)[0].toString(), chosen.get(0)[0].toString().endsWith(".jpg"));
    }

    private WebViewActivity webPage(String url) {
        // The extras carry the url to load, the title shown on the screen, and a menu value of 16
        // that the activity reads.
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", url).putExtra("title", "活动").putExtra("menu", 16);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static Object bridge(WebViewActivity web) {
        // The bridge is registered on the id_web_view WebView under the name "android".
        return shadowOf((WebView) web.findViewById(R.id.id_web_view)).getJavascriptInterface("android");
    }

    /**
     * Adds a package with QQ's package name so the app's installed-app check succeeds.
     */
    private void qqInstalled() {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
    }

    @Test
    public void disc11_disc12_aPageSharedToQqThroughItsEntryIsCountedAndToldToThePage() throws Exception {
        String url = "https://m.webapp.example/activity/spring.html";
        WebViewActivity web = webPage(url);
        WebView page = web.findViewById(R.id.id_web_view);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertEquals("活动", web.getTitle().toString());

        qqInstalled();
        // shareFromJson takes the share as JSON plus the platform's ordinal; the "source" value of
        // 3 must come back on the recorded share.
        bridge(web).getClass().getMethod("shareFromJson", String.class, int.class).invoke(bridge(web),
                "{\"title\":\"春天\",\"text\":\"一起来\",\"url\":\"" + url + "\",\"source\":3}", SharePlatform.QQ.ordinal());
        Intent entry = Screens.next(web);
        assertEquals(QQEntryActivity.class.getName(), entry.getComponent().getClassName());
        // The entry activity gets action 20 and a share bundle whose targetUrl is the page url.
        assertEquals(20, entry.getIntExtra("action", 0));
        assertEquals(url, entry.getBundleExtra("share_params").getString("targetUrl"));
        // Building the entry activity carries out the share; it must finish itself within 3000 ms
        // and toast success.
        QQEntryActivity qq = Robolectric.buildActivity(QQEntryActivity.class, entry).setup().get();
        assertTrue(Backend.await(qq::isFinishing, 3000));
        assertEquals(app.getString(R.string.toast_social_share_success), ShadowToast.getTextOfLatestToast());

        assertTrue(Backend.await(() -> !server.state().discovery().shares().isEmpty(), 5000));
        // (the web pages of the other tests in this JVM hear the share too)
        Share share = server.state().discovery().shares().stream().filter(x -> x.channel == SharePlatform.QQ.ordinal()).findFirst().get();
        assertEquals(3, share.source);
        assertEquals(SharePlatform.QQ.ordinal(), share.channel);
        // The recorded activity id begins with the user's id followed by "_".
        assertTrue(share.activityId.startsWith(me.user.userId + "_"));
        // The page hears the outcome through a javascript:shareResult load: 0 here for success, 1
        // in the failure test below.
        assertTrue(Backend.await(() -> "javascript:shareResult(0)".equals(shadowOf(page).getLastLoadedUrl()), 5000));
    }

    @Test
    public void disc12_aQzoneShareThatFailsIsToldToThePageAndNotCounted() {
        String url = "https://m.webapp.example/activity/spring.html";
        WebViewActivity web = webPage(url);
        // Choosing Qzone while QQ is not installed gives only a toast and starts no activity.
        web.bindChannel(SharePlatform.QZONE);
        // QQ is not installed: the sheet says so and nothing opens
        assertEquals(app.getString(R.string.toast_qq_not_installed), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(web).peekNextStartedActivity());

        // Action 17 with an empty share bundle makes the entry activity report a failed share.
        Intent entry = new Intent(app, QQEntryActivity.class).putExtra("action", 17).putExtra("share_params", new android.os.Bundle());
        QQEntryActivity qq = Robolectric.buildActivity(QQEntryActivity.class, entry).setup().get();
        assertTrue(Backend.await(qq::isFinishing, 3000));
        assertEquals(app.getString(R.string.toast_social_share_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(Backend.await(() -> "javascript:shareResult(1)".equals(shadowOf((WebView) web.findViewById(R.id.id_web_view)).getLastLoadedUrl()), 5000));
        // A failed share leaves the backend's share list empty.
        assertTrue(server.state().discovery().shares().isEmpty());
    }

    @Test
    public void disc11_theShareMenuCopiesTheLinkAndThePagePaysAndOpensFeedback() throws Exception {
        String url = "https://m.webapp.example/activity/spring.html";
        WebViewActivity web = webPage(url);
        // Menu.FIRST opens the share sheet, which is shown asynchronously under the tag "share".
        web.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        assertTrue(Backend.await(() -> web.getSupportFragmentManager().findFragmentByTag("share") != null, 3000));
        DialogFragment sheet = (DialogFragment) web.getSupportFragmentManager().findFragmentByTag("share");
        sheet.getView().findViewById(R.id.tv_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy-link item puts the page url itself on the clipboard.
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.toast_copy_live_url), ShadowToast.getTextOfLatestToast());

        // C4: Weibo gets the page's text and link
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        shadowOf(app.getPackageManager()).installPackage(weibo);
        bridge(web).getClass().getMethod("shareFromJson", String.class, int.class).invoke(bridge(web),
                "{\"title\":\"春天\",\"text\":\"一起来\",\"url\":\"" + url + "\"}", SharePlatform.WEIBO.ordinal());
        TextObject text = Screens.next(web).getParcelableExtra("text_object");
        // Weibo's text object is the page text, a space, a newline and then the url.
        assertEquals("一起来 \n" + url, text.text);

        // the page's recharge through Alipay
        server.state().wallet().addProduct("p6", 600, 60, 0, 0);
        PayTask.setNextPayment(true);
        // startAliPay takes a product id; with the payment set to succeed, the user's balance goes
        // from 0 to the product's 60 coins.
        bridge(web).getClass().getMethod("startAliPay", String.class).invoke(bridge(web), "p6");
        assertTrue(Backend.await(() -> app.getString(R.string.toast_new_finance_pay_successful).equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertEquals(60, server.state().user(me.user.userId).balance);

        // the page's feedback: the camera is asked for first
        bridge(web).getClass().getMethod("openFeedback").invoke(bridge(web));
        // openFeedback asks for the camera first; feedback only opens after the grant and the
        // permission result below.
        assertEquals(Manifest.permission.CAMERA, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The request code 2310 has to match the one the activity requested with, or the result is
        // not acted on.
        web.onRequestPermissionsResult(2310, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(me.user.userId, FeedbackAPI.openedExtInfo.getInt("userid"));
    }

    @Test
    public void disc11_aWeChatPaymentStillPendingWhenThePageIsRebuiltIsVerified() throws Exception {
        Screens.installWeChat();
        server.state().wallet().addProduct("p6", 600, 60, 0, 0);
        org.robolectric.android.controller.ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("url", "https://m.webapp.example/wallet/mygrain.html")).setup();
        bridge(page.get()).getClass().getMethod("startWeChatPay", String.class).invoke(bridge(page.get()), "p6");
        // the order is made and the app has its answer (its loading dialog is gone) before WeChat takes over
        assertTrue(Backend.await(() -> server.state().wallet().orders().size() == 1 && !ShadowDialog.getLatestDialog().isShowing(), 5000));

        // WeChat takes the payment while the page is rebuilt, then calls the app back
        server.state().wallet().orders().get(0).paid = true;
        // recreate() destroys and rebuilds the activity while the order is pending; the callback
        // below must still get it verified.
        page.recreate();
        com.tencent.mm.opensdk.modelpay.PayResp paid = new com.tencent.mm.opensdk.modelpay.PayResp();
        // A default PayResp goes through the WeChat callback activity; the success toast appears
        // only after the paid order is confirmed.
        Robolectric.buildActivity(me.obvenia.peiwo.wxapi.WXPayEntryActivity.class).setup().get().onResp(paid);
        assertTrue(Backend.await(() -> app.getString(R.string.toast_new_finance_pay_successful).equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    @Test
    public void disc13_contactServiceOpensFeedbackOnceTheCameraIsAllowed() throws Exception {
        // Clears the static capture so the null check below proves feedback did not open before
        // the permission.
        FeedbackAPI.openedExtInfo = null;
        NetworkErrorActivity help = Robolectric.buildActivity(NetworkErrorActivity.class).setup().get();
        help.findViewById(R.id.tv_contact_service).performClick();
        assertEquals(null, FeedbackAPI.openedExtInfo);
        assertEquals(Manifest.permission.CAMERA, shadowOf(help).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Request code 2310 again; once it is granted, the feedback info carries the user id and a
        // loginTime field.
        help.onRequestPermissionsResult(2310, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(me.user.userId, FeedbackAPI.openedExtInfo.getInt("userid"));
        assertTrue(FeedbackAPI.openedExtInfo.has("loginTime"));
    }

    @Test
    public void disc14_theServerDownNoticeShowsTheServersMessageAndClosesTheService() {
        // Error code 50301 with a message, posted on the event bus, makes the app start the
        // server-down notice.
        EventBus.getDefault().post(new PwError(50301, "服务器维护中", null));
        assertTrue(Backend.await(() -> shadowOf(app).peekNextStartedActivity() != null, 3000));
        Intent notice = shadowOf(app).getNextStartedActivity();
        ServerDownActivity down = Robolectric.buildActivity(ServerDownActivity.class, notice).setup().get();
        assertEquals("服务器维护中", ((TextView) down.findViewById(R.id.tv_info)).getText().toString());
        // Drains the stops recorded so far by the logout this error caused, so the next read sees
        // only the stop caused by OK.
        while (shadowOf(app).getNextStoppedService() != null) {
            // services the logout stopped
        }
        down.findViewById(R.id.btn_ok).performClick();
        assertTrue(down.isFinishing());
        // Pressing OK finishes the notice and stops CoreService.
        assertEquals(CoreService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // without a message, the app's own text
        ServerDownActivity plain = Robolectric.buildActivity(ServerDownActivity.class).setup().get();
        // Without a message extra the notice falls back to the app's default server-down string.
        assertEquals(app.getString(R.string.common_server_down), ((TextView) plain.findViewById(R.id.tv_info)).getText().toString());
    }
}
