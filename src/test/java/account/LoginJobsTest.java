/*
 * Robolectric tests of signing in against a StubServer shared by the class and reset before each
 * test: password and SMS-code login, failures and their dialogs, token refresh and revocation,
 * restoring a session, logout, saved accounts, host fallback, the country-code picker and three
 * social sign-ins. Tests drive the real screens, follow the activities they start through the
 * shadow of the screen or of the application, and then compare what SettingsStore, preferences and
 * the server recorded. Waits use Backend.await with a timeout in milliseconds; awaits whose
 * condition is always false are plain pauses.
 */
package account;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import android.widget.ExpandableListView;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

import java.net.ServerSocket;

import app.api.ApiClient;
import app.core.AppState;
import me.obvenia.peiwo.wxapi.WXEntryActivity;
import me.zennerel.common.activity.WBEntryActivity;
import me.zennerel.core.model.setting.HttpHost;
import me.zennerel.user.account.activity.CountryCodeActivity;
import me.zennerel.user.account.activity.PhoneLoginActivity;
import app.cache.user.AccountRepository;
import app.cache.user.UserDao;
import app.core.SettingsStore;
import app.util.PrefsUtils;
import login.session.SessionManager;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.setting.activity.SettingActivity;
import me.zennerel.core.model.user.PWUserModel;
import me.zennerel.user.account.activity.LoginActivity;
import stubserver.BackendState;
import stubserver.StubServer;
import stubserver.StubServer.StubRequest;
import testing.Backend;
import testing.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** ACC-1 … ACC-11: session and token, log in and out, saved accounts, country code, SMS-code and social sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Typed without a country code; the login sends it with the default 86, as acc5 checks.
     */
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "secret1";
    private static StubServer server;
    private static String wechatHost;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
        // The WeChat OAuth host as the app has it at class start; acc9 points it at the server and
        // endProcess puts it back after every test.
        wechatHost = WXEntryActivity.getOauthHost();
    }

    @Before
    public void loggedOut() {
        // Only the server is reset here; anything the app stored stays from the previous test.
        server.reset();
    }

    /** The social sign-in stand-ins forget what this test set. */
    @After
    public void endProcess() {
        // Cleared after every test, so a sign-in response set by one test is not returned in the
        // next.
        Tencent.setLoginResponse(null);
        SsoHandler.setAuthResponse(null, null);
        WXEntryActivity.setOauthHost(wechatHost);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The ids passed name compound fields, and the EditText sits inside them under editId, e.g.
     * et_content within et_phone.
     */
    private static void type(android.view.View field, int editId, String text) {
        ((EditText) field.findViewById(editId)).setText(text);
    }

    /** Opens the login screen, types phone and password, ticks the agreement and taps log in. */
    private static LoginActivity logIn(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A fixed 200 ms pause: the condition is never true, so await runs out its timeout.
        Backend.await(() -> false, 200);
        type(login.findViewById(R.id.et_phone), R.id.et_content, phone);
        type(login.findViewById(R.id.det_password), R.id.et_password, password);
        ((CheckBox) login.findViewById(R.id.iv_user_agreement)).performClick();
        // Another 100 ms pause after the tick; only then must the login button be enabled.
        Backend.await(() -> false, 100);
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** The login screen closed and the app's own record of the login (the user table) is written. */
    private static void loggedIn(LoginActivity login) {
        // Two separate waits: up to 8 s for the screen to close, then up to 3 s for the user table
        // to report an active user.
        assertTrue(Backend.await(login::isFinishing, 8000));
        assertTrue(Backend.await(UserDao.INSTANCE::isUserActive, 3000));
    }

    private static String nextActivity(android.app.Activity activity, long ms) {
        // Waits for a start recorded either by the activity or by the application; with a null
        // activity only the application is checked, as the refused-refresh test does for the
        // welcome screen.
        Backend.await(() -> (activity != null && shadowOf(activity).peekNextStartedActivity() != null)
                || shadowOf(app()).peekNextStartedActivity() != null, ms);
        // The activity's record is preferred, and the application's is used only when the activity
        // recorded none; null comes back when neither recorded a start within ms.
        Intent next = activity == null ? null : shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The alert dialog on screen (not the loading indicator), waiting for one up to ms. */
    private static AlertDialog alert(long ms) {
        // Returns null when no AlertDialog showed within ms.
        Backend.await(() -> shownAlert() != null, ms);
        return shownAlert();
    }

    private static AlertDialog shownAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scanned newest first, so the most recently shown AlertDialog wins and a loading dialog
        // that is not an AlertDialog is passed over.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /**
     * The token request must carry the number with the default code 86 and the MD5 of the
     * password, and the stored token must equal the server's newest session.
     */
    @Test
    public void acc5_logInWithPhoneAndPassword() {
        BackendState.User user = server.state().createUser(PHONE, PASSWORD).user;
        LoginActivity login = logIn(PHONE, PASSWORD);

        assertTrue(Backend.await(login::isFinishing, 8000));
        StubRequest token = server.requests("POST", "/oauth/token").get(0);
        assertEquals("86:" + PHONE, token.param("mobile"));
        assertEquals(BackendState.md5(PASSWORD), token.param("password"));
        assertEquals(user.userId, SettingsStore.INSTANCE.getUserId());
        List<BackendState.Session> sessions = server.state().sessions(user.userId);
        assertEquals(sessions.get(sessions.size() - 1).authorization(), SettingsStore.INSTANCE.getAccessToken());
        // The signed-in number is also kept in preferences, in the same country:number form.
        assertEquals("86:" + PHONE, PrefsUtils.INSTANCE.getString2(app(), "sign_in_number", ""));
    }

    /**
     * A wrong password: the alert shows the server's message, and its positive button opens the
     * reset-password flow while nobody is logged in.
     */
    @Test
    public void acc5_wrongPasswordShowsServerMessageAndOffersRecovery() {
        server.state().createUser(PHONE, PASSWORD);
        LoginActivity login = logIn(PHONE, "wrong-one");

        AlertDialog dialog = alert(8000);
        assertNotNull(dialog);
        assertEquals("账号或密码错误", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        TextView recover = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("找回密码", recover.getText().toString());
        recover.performClick();
        assertTrue(Backend.await(() -> shadowOf(login).peekNextStartedActivity() != null, 1000));
        Intent captcha = shadowOf(login).getNextStartedActivity();
        assertEquals("me.zennerel.user.account.activity.GetCaptchaActivity", captcha.getComponent().getClassName());
        // the reset-password flow (ACC-16) goes on from there
        assertEquals(2, captcha.getIntExtra("what_intent", -1));
        assertEquals(0, SettingsStore.INSTANCE.getUserId());
    }

    @Test
    public void acc5_unregisteredAccountOffersRegistration() {
        // No user was created, so the alert's positive button leads to RegisterActivity instead.
        LoginActivity login = logIn(PHONE, PASSWORD);

        AlertDialog dialog = alert(8000);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("me.zennerel.user.account.activity.RegisterActivity", nextActivity(login, 1000));
    }

    /**
     * An expired access token: the first /oauth/me is refused, one refresh_token grant follows and
     * the request is sent again once with the new token.
     */
    @Test
    public void acc1_expiredTokenIsRefreshedOnceAndTheRequestRetried() throws Exception {
        BackendState.User user = server.state().createUser(PHONE, PASSWORD).user;
        loggedIn(logIn(PHONE, PASSWORD));
        String before = SettingsStore.INSTANCE.getAccessToken();
        server.state().expireAccessTokens(user.userId);
        // Requests up to this count belong to the login; only later ones are inspected, e.g. with
        // 7 recorded so far, subList(7, size) holds those of the call.
        int sent = server.requests().size();

        // Called straight through the API service and blocked on, so the refresh and the retry
        // happen inside this call.
        PWUserModel me = ApiClient.INSTANCE.getApiService().fetchOauthMe("platform=1", 0).blockingFirst();

        assertEquals(user.userId, me.userId);
        List<StubRequest> after = new java.util.ArrayList<>();
        // Only paths starting with /oauth/ are kept, so other requests made meanwhile, such as
        // those starting with v1/, do not count.
        for (StubRequest r : server.requests().subList(sent, server.requests().size())) {
            if (r.path.startsWith("/oauth/")) {
                after.add(r);
            }
        }
        // Exactly three, in this order: the refused call, the refresh and the retry.
        assertEquals(3, after.size());
        assertEquals("/oauth/me", after.get(0).path);
        assertEquals("refresh_token", after.get(1).param("grant_type"));
        StubRequest retry = after.get(2);
        assertEquals("/oauth/me", retry.path);
        // The retry has one Authorization header, so the new token replaced the old one rather
        // than being added beside it.
        assertEquals(1, retry.headers.get("Authorization").size());
        String refreshed = SettingsStore.INSTANCE.getAccessToken();
        assertFalse(before.equals(refreshed));
        assertEquals(refreshed, retry.header("Authorization"));
        // The refreshed token is also saved in the user's own preferences under accessToken.
        assertEquals(refreshed, PrefsUtils.INSTANCE.getUserString(app(), user.userId, "accessToken", ""));
        // The platform, version and channel headers go on all three requests, the refresh
        // included.
        for (StubRequest r : after) {
            assertEquals("1", r.header("X-PW-Platform"));
            assertNotNull(r.header("X-PW-Version"));
            assertNotNull(r.header("X-PW-Channel"));
        }
    }

    /**
     * A refused refresh: the call fails with 401 after a single refresh attempt, the stored user
     * is cleared and the welcome screen is started from the application.
     */
    @Test
    public void acc1_refusedRefreshEndsTheSessionAndReturnsToWelcome() {
        BackendState.User user = server.state().createUser(PHONE, PASSWORD).user;
        loggedIn(logIn(PHONE, PASSWORD));
        // the IM login that follows the login (its v1/tim/token request) is over before the revoke;
        // the app writes the login state in the background, so the login may find it unset and skip it
        Backend.await(() -> !com.tencent.imsdk.TIMManager.getInstance().getLoginUser().isEmpty(), 15000);
        // Earlier starts are cleared so the welcome check below sees only what follows the revoke.
        shadowOf(app()).clearNextStartedActivities();
        server.state().revokeSessions(user.userId);

        try {
            ApiClient.INSTANCE.getApiService().fetchOauthMe("platform=1", 0).blockingFirst();
            // Reaching this line means the call succeeded, which the test forbids.
            fail();
        } catch (retrofit2.HttpException e) {
            assertEquals(401, e.code());
        }
        // Exactly one refresh_token grant: the refusal is not retried.
        assertEquals(1, server.requests("POST", "/oauth/token").stream()
                .filter(r -> "refresh_token".equals(r.param("grant_type"))).count());
        assertTrue(Backend.await(() -> SettingsStore.INSTANCE.getUserId() == 0, 3000));
        assertEquals("me.obvenia.peiwo.main.activity.WelcomeActivity", nextActivity(null, 3000));
    }

    /**
     * Start-up restore: with SettingsStore emptied and IM logged out, setUpCurrentUser brings back
     * the user id and the same access token and logs IM in again without a new v1/tim/token
     * request.
     */
    @Test
    public void acc3_loggedInUserIsRestoredAtStart() {
        BackendState.User user = server.state().createUser(PHONE, PASSWORD).user;
        loggedIn(logIn(PHONE, PASSWORD));
        String token = SettingsStore.INSTANCE.getAccessToken();
        // Only SettingsStore is cleared; the records the login wrote elsewhere remain for the
        // restore to read.
        SettingsStore.INSTANCE.setUserId(0);
        SettingsStore.INSTANCE.setAccessToken("");
        // as in a new process, IM is not logged in; the IM signature stored at login is reused
        com.tencent.imsdk.TIMManager.getInstance().logout(null);
        // Counted before the restore; the count must not grow.
        int timLogins = server.requests("GET", "v1/tim/token").size();

        SessionManager.SessionHelper.setUpCurrentUser(null);

        assertTrue(Backend.await(() -> SettingsStore.INSTANCE.getUserId() == user.userId, 3000));
        assertEquals(token, SettingsStore.INSTANCE.getAccessToken());
        assertTrue(Backend.await(() -> String.valueOf(user.userId).equals(com.tencent.imsdk.TIMManager.getInstance().getLoginUser()), 3000));
        assertEquals(timLogins, server.requests("GET", "v1/tim/token").size());
    }

    /**
     * Logout from settings: after confirming, the screen closes, the server receives a logout with
     * switch false and revokes the newest session, and the stored id and token are emptied.
     */
    @Test
    public void acc4_logOutFromSettings() {
        BackendState.User user = server.state().createUser(PHONE, PASSWORD).user;
        loggedIn(logIn(PHONE, PASSWORD));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        settings.findViewById(R.id.tv_logout).performClick();
        AlertDialog confirm = alert(1000);
        // The dialog's buttons have blank labels in the app ("" stays ""), so the button is hidden.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(Backend.await(settings::isFinishing, 8000));
        assertEquals("false", server.requests("POST", "v1/accounts/logout").get(0).param("switch"));
        List<BackendState.Session> sessions = server.state().sessions(user.userId);
        assertTrue(sessions.get(sessions.size() - 1).revoked);
        assertEquals(0, SettingsStore.INSTANCE.getUserId());
        assertEquals("", SettingsStore.INSTANCE.getAccessToken());
    }

    /** Taps the account icon of the phone field; the rows of the saved-account popup. */
    private static RecyclerView openSavedAccounts(LoginActivity login) {
        // The icon sits inside the phone field, and the popup it opens is the application's latest
        // PopupWindow.
        login.findViewById(R.id.et_phone).findViewById(R.id.iv_show_account).performClick();
        assertTrue(Backend.await(() -> shadowOf(app()).getLatestPopupWindow() != null
                && shadowOf(app()).getLatestPopupWindow().isShowing(), 5000));
        RecyclerView rows = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.rc_login_account);
        // Measured and laid out by hand at 1000 by 1000 so the list creates its row views for
        // getChildAt.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        return rows;
    }

    /**
     * A previous login leaves one saved account; a fresh login screen lists it, tapping the row
     * fills the phone field and closes the popup, and deleting it after confirmation empties both
     * the list and the account repository.
     */
    @Test
    public void acc6_pickOrDeleteSavedAccount() {
        server.state().createUser(PHONE, PASSWORD);
        loggedIn(logIn(PHONE, PASSWORD));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the saved accounts are read in the background; the account icon shows once they are
        assertTrue(Backend.await(() -> login.findViewById(R.id.et_phone).findViewById(R.id.iv_show_account)
                .getVisibility() == android.view.View.VISIBLE, 5000));
        // The field is emptied first, so the value checked below can only come from the tapped
        // row.
        type(login.findViewById(R.id.et_phone), R.id.et_content, "");

        RecyclerView rows = openSavedAccounts(login);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(PHONE, ((TextView) rows.getChildAt(0).findViewById(R.id.tv_login_uid)).getText().toString());
        rows.getChildAt(0).performClick();
        assertEquals(PHONE, ((EditText) login.findViewById(R.id.et_phone).findViewById(R.id.et_content)).getText().toString());
        assertFalse(shadowOf(app()).getLatestPopupWindow().isShowing());

        Backend.await(() -> false, 300); // the account icon takes one tap in 200 ms
        rows = openSavedAccounts(login);
        rows.getChildAt(0).findViewById(R.id.iv_login_delete_account).performClick();
        alert(1000).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Held in an effectively final variable for use in the lambda.
        RecyclerView shown = rows;
        assertTrue(Backend.await(() -> shown.getAdapter().getItemCount() == 0, 1000));
        // The repository is queried as well, so the deletion must reach storage and not only the
        // adapter.
        assertTrue(Backend.await(() -> AccountRepository.INSTANCE.queryLoginAccounts().blockingFirst().isEmpty(), 3000));
    }

    /**
     * Host fallback: the first login tap goes to a dead host, the client switches to the live host
     * in AppState's list without sending the token request, and a second tap logs in through it.
     */
    @Test
    public void acc2_networkErrorFallsBackToAnotherHost() throws Exception {
        server.state().createUser(PHONE, PASSWORD);
        int deadPort;
        // Port 0 lets the system pick a free port; closing the socket leaves nothing listening
        // there, so connections to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // Same base URL with only the port swapped, e.g. ':5000/' becomes ':5001/' when 5001 was
        // the free port.
        String dead = server.baseUrl().replace(":" + server.port() + "/", ":" + deadPort + "/");
        ApiClient.INSTANCE.switchHost(new HttpHost(dead, ""));
        // The live host is added as the one the client can switch to.
        AppState.INSTANCE.getHttpHosts().add(new HttpHost(server.baseUrl(), ""));

        LoginActivity login = logIn(PHONE, PASSWORD);
        assertTrue(Backend.await(() -> server.baseUrl().equals(ApiClient.INSTANCE.getCurrentHost().domain), 8000));
        // The failed attempt never reached the live server, and the screen stays open for another
        // try.
        assertTrue(server.requests("POST", "/oauth/token").isEmpty());
        assertFalse(login.isFinishing());

        // A 1.1 s pause before the second tap.
        Backend.await(() -> false, 1100);
        login.findViewById(R.id.btn_login).performClick();
        loggedIn(login);
        // Only the second tap's token request reached the server.
        assertEquals(1, server.requests("POST", "/oauth/token").size());
    }

    /**
     * Picking a country code: the login type label opens CountryCodeActivity for a result, the
     * search selects the matching entry, tapping it returns +852 to the login screen, and the
     * login then sends the number as 852:51234567.
     */
    @Test
    public void acc7_chooseCountryCallingCode() {
        BackendState.User user = server.state().createUser("852:51234567", PASSWORD).user;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_login_type).performClick();
        Backend.await(() -> shadowOf(login).peekNextStartedActivityForResult() != null, 2000);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(CountryCodeActivity.class.getName(), picker.intent.getComponent().getClassName());

        CountryCodeActivity countries = Robolectric.buildActivity(CountryCodeActivity.class, picker.intent).setup().get();
        ExpandableListView list = countries.findViewById(R.id.lv_content);
        assertTrue(Backend.await(() -> list.getExpandableListAdapter() != null, 3000));
        ((EditText) countries.findViewById(R.id.et_search)).setText("香港");
        // Typing in the search field moves the list's selection; the packed position is split into
        // group and child to read the entry.
        long packed = list.getSelectedPosition();
        int group = ExpandableListView.getPackedPositionGroup(packed);
        int child = ExpandableListView.getPackedPositionChild(packed);
        assertEquals("香港", ((me.zennerel.core.model.user.PhoneCodeModel) list.getExpandableListAdapter().getChild(group, child)).country);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // A child row is built straight from the adapter with no convertView, and the click gets
        // the flat position and id the list itself would pass.
        android.view.View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        list.performItemClick(row, flat, list.getExpandableListAdapter().getChildId(group, child));
        // The picker finishes right after the click, and its result is handed back to the login
        // screen by hand.
        assertTrue(countries.isFinishing());
        shadowOf(login).receiveResult(picker.intent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());

        assertEquals("+852", ((TextView) login.findViewById(R.id.tv_country_code)).getText().toString());
        type(login.findViewById(R.id.et_phone), R.id.et_content, "51234567");
        type(login.findViewById(R.id.det_password), R.id.et_password, PASSWORD);
        ((CheckBox) login.findViewById(R.id.iv_user_agreement)).performClick();
        Backend.await(() -> false, 100);
        login.findViewById(R.id.btn_login).performClick();
        loggedIn(login);
        assertEquals("852:51234567", server.requests("POST", "/oauth/token").get(0).param("mobile"));
        assertEquals(user.userId, SettingsStore.INSTANCE.getUserId());
    }

    /** The search selects the first match in the groups' order (A to Z), not the last group's. */
    @Test
    public void acc7_countrySearchSelectsTheFirstMatch() {
        CountryCodeActivity countries = Robolectric.buildActivity(CountryCodeActivity.class).setup().get();
        ExpandableListView list = countries.findViewById(R.id.lv_content);
        assertTrue(Backend.await(() -> list.getExpandableListAdapter() != null, 3000));
        // Each pair holds a search text and the country expected as its first match in group
        // order.
        for (String[] search : new String[][]{{"a", "澳大利亚"}, {"guo", "德国"}}) {
            ((EditText) countries.findViewById(R.id.et_search)).setText(search[0]);
            long packed = list.getSelectedPosition();
            assertEquals(search[1], ((me.zennerel.core.model.user.PhoneCodeModel) list.getExpandableListAdapter().getChild(
                    ExpandableListView.getPackedPositionGroup(packed), ExpandableListView.getPackedPositionChild(packed))).country);
        }
    }

    /**
     * SMS-code login: the obtain button passes a captcha step, the server records a code sent with
     * source 9, and entering it with the agreement ticked logs the user in and marks the code as
     * used.
     */
    @Test
    public void acc8_logInWithPhoneAndSmsCode() {
        BackendState.User user = server.state().createUser(PHONE, PASSWORD).user;
        PhoneLoginActivity phoneLogin = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        type(phoneLogin.findViewById(R.id.det_phone_number), R.id.et_content, PHONE);
        Backend.await(() -> false, 100);
        TextView obtain = phoneLogin.findViewById(R.id.tip_words);
        assertTrue(obtain.isEnabled());
        obtain.performClick();

        assertTrue(Backend.await(() -> server.state().lastSmsCode(PHONE) != null, 8000));
        StubRequest sms = server.requests("POST", "v1/accounts/sms").get(0);
        assertEquals("9", sms.param("source"));
        // A non-empty geetest_validate and a getcaptcha request show that the captcha step ran
        // before the SMS was sent.
        assertFalse(sms.param("geetest_validate").isEmpty());
        assertFalse(server.requests("GET", "v1/accounts/getcaptcha").isEmpty());
        type(phoneLogin.findViewById(R.id.det_code_number), R.id.et_content, server.state().lastSmsCode(PHONE));
        ((CheckBox) phoneLogin.findViewById(R.id.iv_user_agreement)).performClick();
        Backend.await(() -> false, 100);
        assertTrue(phoneLogin.findViewById(R.id.tv_next).isEnabled());
        phoneLogin.findViewById(R.id.tv_next).performClick();

        assertTrue(Backend.await(phoneLogin::isFinishing, 8000));
        assertEquals(user.userId, SettingsStore.INSTANCE.getUserId());
        assertTrue(server.state().lastSms(PHONE).used);
    }

    /**
     * A code was sent but the user types another one: a toast shows the server's message, the
     * screen stays open and nobody is logged in.
     */
    @Test
    public void acc8_wrongSmsCodeShowsServerMessage() {
        server.state().createUser(PHONE, PASSWORD);
        // Sends a code with the same source value the SMS login uses in acc8, so a code exists for
        // this number.
        server.state().sendSmsCode(PHONE, 9, false);
        PhoneLoginActivity phoneLogin = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        type(phoneLogin.findViewById(R.id.det_phone_number), R.id.et_content, PHONE);
        // The wrong code always differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        String wrong = server.state().lastSmsCode(PHONE).equals("000000") ? "111111" : "000000";
        type(phoneLogin.findViewById(R.id.det_code_number), R.id.et_content, wrong);
        ((CheckBox) phoneLogin.findViewById(R.id.iv_user_agreement)).performClick();
        Backend.await(() -> false, 100);
        phoneLogin.findViewById(R.id.tv_next).performClick();

        assertTrue(Backend.await(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertFalse(phoneLogin.isFinishing());
        assertEquals(0, SettingsStore.INSTANCE.getUserId());
    }

    /**
     * WeChat sign-in: with WeChat installed the button shows and starts an activity in its
     * package; the app's callback screen then gets a successful response with a code from the
     * server, which creates a user with its union id and leads to profile completion.
     */
    @Test
    public void acc9_signInWithWeChat() throws Exception {
        Screens.installWeChat();
        WXEntryActivity.setOauthHost(server.baseUrl().substring(0, server.baseUrl().length() - 1));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.fl_wechat_login).getVisibility());
        login.findViewById(R.id.iv_wechat_login).performClick();
        Backend.await(() -> shadowOf(login).peekNextStartedActivity() != null, 2000);
        assertEquals("com.tencent.mm", shadowOf(login).getNextStartedActivity().getComponent().getPackageName());

        // WeChat signs the user in and calls the app's entry screen back with the code.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = server.state().wechatAuthCode("wx-openid-1");
        // onResp is called directly with the response the callback screen receives from WeChat.
        entry.onResp(resp);

        assertEquals("me.zennerel.user.account.activity.CompleteUserProfileActivity", nextActivity(login, 8000));
        BackendState.User user = server.state().userBySns(4, "wx-openid-1");
        assertEquals("union-wx-openid-1", user.unionid);
        assertEquals(user.userId, SettingsStore.INSTANCE.getUserId());
        // The third_login preference records the sign-in type, 4 here, the same number the
        // server's sns record uses.
        assertEquals(4, PrefsUtils.INSTANCE.getInt2(app(), "third_login", 0));
    }

    /**
     * QQ sign-in for an existing social user: the SDK returns the response set here, the app posts
     * its access token to v1/accounts/login/sns and logs in, and third_login becomes 2.
     */
    @Test
    public void acc10_signInWithQq() throws Exception {
        BackendState.User user = server.state().createSocialUser(2, "qq-openid-1").user;
        Screens.install("com.tencent.mobileqq", null);
        // The response the Tencent SDK returns at login in this test; endProcess clears it.
        Tencent.setLoginResponse(new JSONObject().put("openid", "qq-openid-1").put("access_token", "qq-token")
                .put("expires_in", "7776000").put("unionid", "qq-union-1"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.fl_qq_login).getVisibility());

        login.findViewById(R.id.iv_qq_login).performClick();

        loggedIn(login);
        assertEquals("qq-token", server.requests("POST", "v1/accounts/login/sns").get(0).param("access_token"));
        assertEquals(user.userId, SettingsStore.INSTANCE.getUserId());
        assertEquals(2, PrefsUtils.INSTANCE.getInt2(app(), "third_login", 0));
    }

    /**
     * Weibo sign-in: the button starts WBEntryActivity for a result, which finishes with the uid
     * and token set here; passing its result back signs in a new user whose union id is that uid.
     */
    @Test
    public void acc11_signInWithWeibo() {
        Screens.install("com.sina.weibo", null);
        SsoHandler.setAuthResponse("wb-uid-1", "wb-token");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.fl_weibo_login).getVisibility());
        login.findViewById(R.id.iv_weibo_login).performClick();
        Backend.await(() -> shadowOf(login).peekNextStartedActivityForResult() != null, 2000);
        org.robolectric.shadows.ShadowActivity.IntentForResult weibo = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(WBEntryActivity.class.getName(), weibo.intent.getComponent().getClassName());
        // The for-result start is also recorded among plain starts; taking it out keeps
        // nextActivity below from returning it.
        shadowOf(login).getNextStartedActivity();

        WBEntryActivity entry = Robolectric.buildActivity(WBEntryActivity.class, weibo.intent).setup().get();
        assertTrue(Backend.await(entry::isFinishing, 2000));
        // The entry screen's result code and intent are handed to the login screen as its activity
        // result.
        shadowOf(login).receiveResult(weibo.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());

        assertEquals("me.zennerel.user.account.activity.CompleteUserProfileActivity", nextActivity(login, 8000));
        BackendState.User user = server.state().userBySns(1, "wb-uid-1");
        assertEquals("wb-uid-1", user.unionid);
        assertEquals(user.userId, SettingsStore.INSTANCE.getUserId());
    }
}
