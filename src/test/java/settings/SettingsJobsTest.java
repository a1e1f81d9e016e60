/*
 * Drives the settings, update, notification-switch, block-list, call-price, about, device-help and
 * side-bar screens under Robolectric against one stub backend started for the class. Each test
 * resets that server and seeds its state (users, releases, blocks, switches, price ranges,
 * side-bar entries). It then works real activities by clicks and uses Backend.await to poll until
 * background work shows up in the views, local storage or server state. A logged-in user is made
 * by writing the records the login flow leaves and letting the session helper restore them, as the
 * app does at start. After each test, the teardown waits for request traffic to stop so no late
 * request runs under the next test's session.
 */
package settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import adapter2.BlockListAdapter;
import app.api.UrlConstants;
import app.cache.user.AccountRepository;
import app.cache.user.UserDao;
import app.core.SettingsStore;
import app.db.BriteDBHelperHolder;
import app.util.FileManager;
import app.util.PrefsUtils;
import login.session.SessionManager;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.fragment.TabMineFragment;
import me.obvenia.peiwo.setting.activity.AboutUsActivity;
import me.obvenia.peiwo.setting.activity.BlockListActivity;
import me.obvenia.peiwo.setting.activity.CallSettingActivity;
import me.obvenia.peiwo.setting.activity.DeviceHelpActivity;
import me.obvenia.peiwo.setting.activity.MessageSettingActivity;
import me.obvenia.peiwo.setting.activity.SettingActivity;
import me.obvenia.peiwo.setting.activity.UpdateAppActivity;
import me.zennerel.common.activity.AlbumCompatActivity;
import me.zennerel.common.activity.WebViewActivity;
import me.zennerel.common.widget.SwipeRefreshTableView;
import me.zennerel.core.model.setting.UpdateInfo;
import me.zennerel.core.model.user.PWUserModel;
import me.zennerel.core.service.SynchronizeService;
import stubserver.BackendState;
import stubserver.BackendState.Session;
import stubserver.StubServer;
import testing.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SET-1 … SET-8: settings, update, notification and privacy switches, block list, call price, about, device help, beta side bar. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Static because it is started once in the class setup and shared by every test; per-test
     * state lives in server.state() and is reset before each test.
     */
    private static StubServer server;
    private Application app;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void reset() {
        // Later tests index into recorded requests and read state they seeded, so each starts from
        // a reset server.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // FeedbackAPI's fields are static and outlive a test; set1 sets the unread count and reads
        // the opened info, so both are cleared here.
        FeedbackAPI.unreadCount = 0;
        FeedbackAPI.openedExtInfo = null;
        // The SettingsStore singleton survives between tests, so its notification settings are
        // turned off before each one.
        SettingsStore.INSTANCE.getNotificationSettings().turnoff();
    }

    /**
     * Lets the screens' last requests end while this test's session still stands (a request sent
     * after it would end in a re-login in the next test); the next test's app starts logged out.
     */
    @After
    public void logOut() {
        // One-element arrays let the polling lambda update its last-seen request count and the
        // time that count last changed.
        int[] count = {-1};
        long[] since = {0};
        Backend.await(() -> {
            int n = server.requests().size();
            long now = System.currentTimeMillis();
            // On the first poll, n never equals -1, so the quiet timer starts at once. Each later
            // change in the request count restarts it.
            if (n != count[0]) {
                count[0] = n;
                since[0] = now;
            }
            // Done once 300 ms pass with no new request. For example, with a 4th request at t=0
            // and a 5th at t=100, the timer restarts at 100 and this returns true from t=400. The
            // 3000 ms result is ignored, so the teardown stops waiting but never fails.
            return now - since[0] >= 300;
        }, 3000);
    }

    /**
     * A user logged in as the login flow leaves it (the profile in the user table, the account
     * marked logged in, tokens and the IM signature in the user's prefs), then restored by the
     * app as at its start.
     */
    private Session loggedIn(String phone) {
        // Creates the user and session on the server; the local profile below copies the server's
        // fields so both sides agree.
        Session session = server.state().createUser(phone, "secret1");
        int uid = session.user.userId;
        PWUserModel model = new PWUserModel();
        model.userId = uid;
        model.name = session.user.name;
        model.gender = session.user.gender;
        model.state = session.user.state;
        model.callPrice = session.user.callPrice;
        model.loginAccount = session.user.phone;
        model.phoneCode = session.user.countryCode;
        // The app's own restore at its start (no user yet) may still clear the user id meanwhile:
        // then the user's database can't be opened, and the writes are made again.
        for (int attempt = 1; ; attempt++) {
            // Sets the user id before closing the databases so the next write opens this user's
            // database, not one left from an earlier user.
            SettingsStore.INSTANCE.setUserId(uid);
            BriteDBHelperHolder.DatabaseManagerHolder.getHolder().closeDatabases();
            try {
                // blockingFirst makes both writes complete, or throw, before the loop goes on.
                UserDao.INSTANCE.replaceUser(model).blockingFirst();
                AccountRepository.INSTANCE.saveAccount(model, false).blockingFirst();
                break;
            } catch (RuntimeException e) {
                if (attempt == 3) {
                    throw e;
                }
            }
        }
        // Tokens and the IM signature are user-scoped prefs keyed by the uid. The access token is
        // the session's authorization value, which the wait below compares against.
        PrefsUtils.INSTANCE.putUserString(app, uid, "accessToken", session.authorization());
        PrefsUtils.INSTANCE.putUserString(app, uid, "refreshToken", session.refreshToken);
        PrefsUtils.INSTANCE.putUserString(app, uid, "tim_token", "sig" + uid);
        // Restores the current user from the stored records as at app start; the wait then
        // confirms the store reports this uid and token.
        SessionManager.SessionHelper.setUpCurrentUser(null);
        assertTrue(Backend.await(() -> SettingsStore.INSTANCE.getUserId() == uid
                && session.authorization().equals(SettingsStore.INSTANCE.getAccessToken()), 5000));
        return session;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Starts may follow background work, so this polls for up to 5 s. Peek leaves the intent
     * queued and get then takes it, so a later call sees the next start.
     */
    private static Intent nextStarted(android.app.Activity activity) {
        assertTrue(Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Gives the view a fixed 480 by 1600 size. Without a measured size, a RecyclerView binds no
     * rows and findViewHolderForAdapterPosition returns null. Tests call this again after
     * scrolling so the target rows get bound.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    /**
     * Publishes a release with minimum 300000 and target 300090 and builds the matching
     * UpdateInfo. Its URL is the server's CDN address for the APK, so the update screen can be
     * opened directly with what a version check would return.
     */
    private UpdateInfo publishedUpdate(boolean forced, byte[] apk) {
        BackendState.Release r = server.state().publishRelease(300000, 300090, forced, "3.0.90", "fixes", apk);
        UpdateInfo info = new UpdateInfo();
        info.minVersion = r.minVersion;
        info.targetVersion = r.targetVersion;
        info.url = server.state().cdnUrl(r.apkPath);
        info.title = r.title;
        info.content = r.content;
        info.isForced = forced;
        return info;
    }

    /** The next start of this service (the app also starts CoreService as it comes to the foreground). */
    private Intent nextStartedService(Class<?> service) {
        // Drains the application's queue of started services, dropping starts of other services.
        // Intents it passes over are consumed. It returns null when none match.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        return null;
    }

    private UpdateAppActivity openUpdate(UpdateInfo info) {
        // Uses the same "updateInfo" extra that the settings screen is expected to put on its
        // update intent.
        Intent intent = new Intent(app, UpdateAppActivity.class).putExtra("updateInfo", info);
        return Robolectric.buildActivity(UpdateAppActivity.class, intent).setup().get();
    }

    @Test
    public void set1_settingsShowsNewVersionChecksForUpdateAndOpensFeedback() throws Exception {
        Session me = loggedIn("13800000001");
        publishedUpdate(false, new byte[]{1});
        FeedbackAPI.unreadCount = 2;

        // Opening settings asks for the server's version in the background.
        Robolectric.buildActivity(SettingActivity.class).setup();
        assertTrue(Backend.await(() -> PrefsUtils.INSTANCE.getInt2(app, "targetVersion", 0) == 300090, 5000));

        // A second instance is built once the stored target version exists, so its version text
        // and new-version dot come from that value.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("300090", text(settings, R.id.tv_version_info));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.v_new_version).getVisibility());
        // The unread feedback count appears asynchronously, so it is polled for up to 2 s.
        assertTrue(Backend.await(() -> "2".equals(text(settings, R.id.tv_feedback_unread)), 2000));

        View check = settings.findViewById(R.id.fl_check_version);
        assertTrue(check.isEnabled());
        check.performClick();
        Intent update = nextStarted(settings);
        assertEquals(UpdateAppActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(300090, ((UpdateInfo) update.getParcelableExtra("updateInfo")).targetVersion);
        // Opening the update screen hides the new-version dot.
        assertEquals(View.GONE, settings.findViewById(R.id.v_new_version).getVisibility());

        settings.findViewById(R.id.fl_feedback).performClick();
        // Feedback asks for a permission with request code 2310. Robolectric doesn't answer
        // permission requests, so the test grants CAMERA and delivers the result itself.
        assertEquals(2310, shadowOf(settings).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        settings.onRequestPermissionsResult(2310, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Feedback is opened with the logged-in user's id in its extension info, and the unread
        // badge is then hidden.
        assertEquals(me.user.userId, FeedbackAPI.openedExtInfo.getInt("userid"));
        assertEquals(View.GONE, settings.findViewById(R.id.tv_feedback_unread).getVisibility());
    }

    @Test
    public void set1_withoutNewerVersionSaysLatestAndOpensNoUpdate() {
        loggedIn("13800000002");
        // The server offers only 300081 while the prefs still hold 300090, so the click must
        // follow the server's answer. A toast is expected and no activity is started.
        server.state().publishRelease(0, 300081, false, "3.0.81", "", new byte[]{1});
        PrefsUtils.INSTANCE.putInt2(app, "targetVersion", 300090);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.fl_check_version).performClick();
        assertTrue(Backend.await(() -> "你已经是最新版本了".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void set2_optionalUpdateDownloadsTheApkAndInstallsIt() throws Exception {
        // Known APK bytes let the downloaded file be compared byte for byte.
        byte[] apk = "PK-apk-300090".getBytes("UTF-8");
        UpdateAppActivity update = openUpdate(publishedUpdate(false, apk));
        assertEquals("3.0.90", text(update, R.id.tv_title));
        assertEquals(View.VISIBLE, update.findViewById(R.id.tv_wait).getVisibility());

        update.findViewById(R.id.tv_download).performClick();
        // An optional update closes its screen and hands the download to the sync service, whose
        // start intent is captured here.
        assertTrue(update.isFinishing());
        Intent download = nextStartedService(SynchronizeService.class);
        assertNotNull(download);

        // As on a device, the app's external files dir lies in external storage (Robolectric keeps
        // them apart), and the FileProvider roots are resolved for this app start, not a previous test's.
        ShadowEnvironment.setExternalStorageDirectory(app.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile().toPath());
        // FileProvider caches its resolved roots in a static map. Clearing it by reflection makes
        // the roots resolve against this test's storage paths.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The captured intent is run by a service built here, because Robolectric records service
        // starts without running them.
        Robolectric.buildService(SynchronizeService.class, download).create().startCommand(0, 1);
        // The install screen is started from the service, so it is read from the application's
        // shadow, waiting up to 8 s for the download.
        assertTrue(Backend.await(() -> shadowOf(app).peekNextStartedActivity() != null, 8000));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Exactly one APK must exist in the temp dir, and the install URI must end with its name.
        File[] downloaded = FileManager.getTempDir().listFiles((dir, name) -> name.endsWith(".apk"));
        assertEquals(1, downloaded.length);
        assertArrayEquals(apk, Files.readAllBytes(downloaded[0].toPath()));
        assertTrue(install.getData().toString().endsWith("/" + downloaded[0].getName()));
    }

    @Test
    public void set2_forcedUpdateCanOnlyBeLeftByDownloading() {
        UpdateAppActivity update = openUpdate(publishedUpdate(true, new byte[]{1}));
        // A forced update hides the later-option view, and back press does not close the screen.
        assertEquals(View.GONE, update.findViewById(R.id.tv_wait).getVisibility());

        update.onBackPressed();
        assertFalse(update.isFinishing());

        // With a forced update, download keeps the screen open, shows progress and hides the
        // actions while the service starts with the download action.
        update.findViewById(R.id.tv_download).performClick();
        assertFalse(update.isFinishing());
        assertEquals(View.VISIBLE, update.findViewById(R.id.ll_downloading).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.ll_action).getVisibility());
        assertEquals("action_download_apk", nextStartedService(SynchronizeService.class).getAction());
    }

    @Test
    public void set3_switchesAreReadFromAndSavedToTheServerAndCacheIsCleared() throws IOException {
        Session me = loggedIn("13800000003");
        int uid = me.user.userId;
        // Only the live switch is turned off on the server, so the screen must read both switches
        // from it.
        server.state().notificationSwitches(uid).liveSwitch = false;
        // A 2048-byte file in the image dir lets the cache-clear row be checked by the file's
        // removal.
        File cached = new File(FileManager.getImageDir(), "cached.jpg");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }

        ActivityController<MessageSettingActivity> controller = Robolectric.buildActivity(MessageSettingActivity.class).setup();
        MessageSettingActivity screen = controller.get();
        SwitchCompat call = screen.findViewById(R.id.sc_call);
        SwitchCompat live = screen.findViewById(R.id.sc_live);
        SwitchCompat liveLevel = screen.findViewById(R.id.sc_live_level);
        // Waits until the switches reflect the server (call on, live off), so the clicks below
        // flip known states.
        assertTrue(Backend.await(() -> call.isChecked() && !live.isChecked(), 5000));

        call.performClick();
        live.performClick();
        // The level switch is clicked while marked pressed, so the click comes as from a touch.
        // The server's level switch 1 must then be opened.
        liveLevel.setPressed(true);
        liveLevel.performClick();
        liveLevel.setPressed(false);
        assertTrue(Backend.await(() -> server.state().levelSwitch(uid, 1).isOpened, 5000));

        screen.findViewById(R.id.fl_clear_img_cache).performClick();
        // Checked right after the click with no wait, so clearing the image cache must finish
        // synchronously.
        assertFalse(cached.exists());

        // Leaving the screen posts the switches. The saved record is fetched first, and its fields
        // are read only after the POST is seen.
        screen.finish();
        BackendState.NotificationSwitches saved = server.state().notificationSwitches(uid);
        assertTrue(Backend.await(() -> !server.requests("POST", "v1/users/settings/notification/switch").isEmpty(), 5000));
        assertFalse(saved.callSwitch);
        assertTrue(saved.liveSwitch);

        // Read back on the next visit, the level switch from the server.
        MessageSettingActivity again = Robolectric.buildActivity(MessageSettingActivity.class).setup().get();
        SwitchCompat againLevel = again.findViewById(R.id.sc_live_level);
        assertTrue(Backend.await(againLevel::isChecked, 5000));
        assertFalse(((SwitchCompat) again.findViewById(R.id.sc_call)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.sc_live)).isChecked());
    }

    @Test
    public void set4_blockListPagesAndShowsTheBlockedUsers() {
        Session me = loggedIn("13800000004");
        // A page size of 2 with three blocked users needs two requests to load the whole list.
        server.state().setBlockListPageSize(2);
        int[] blocked = new int[3];
        for (int i = 0; i < 3; i++) {
            blocked[i] = server.state().createUser("1390000000" + i, "secret1").user.userId;
            server.state().block(me.user.userId, blocked[i]);
        }

        BlockListActivity screen = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        SwipeRefreshTableView table = screen.findViewById(R.id.table_view_block_list);
        BlockListAdapter adapter = (BlockListAdapter) table.getRecyclerView().getAdapter();
        assertTrue(Backend.await(() -> adapter.getDataCount() == 2, 5000));
        // Blocks come back newest first, so the last user blocked is row 0 and the first is row 2.
        assertEquals(blocked[2], adapter.getItem(0).userId);

        // Scrolled to the end, the list loads the next page.
        RecyclerView list = table.getRecyclerView();
        layout(list);
        list.scrollToPosition(adapter.getItemCount() - 1);
        layout(list);
        // Layout alone sends no scroll events, so the table's own listener is called with an idle
        // state to trigger loading the next page.
        table.scrollListener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        assertTrue(Backend.await(() -> adapter.getDataCount() == 3, 5000));
        assertEquals(blocked[0], adapter.getItem(2).userId);
        // The second page brings one row, fewer than the page size, so loading more is turned off.
        assertFalse(adapter.isLoadMoreEnabled());
        // The second request pages by the last loaded row: next is the blocked time of row 1, and
        // start is 2, the count already loaded.
        StubServer.StubRequest more = server.requests("GET", "v1/users/blocklist").get(1);
        assertEquals(adapter.getItem(1).blockedTime, more.query.get("next"));
        assertEquals("2", more.query.get("start"));

        list.scrollToPosition(0);
        layout(list);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Row 0's name is expected as "user" plus the id, as the stub server names its users.
        assertEquals("user" + blocked[2], ((TextView) row.findViewById(R.id.tv_uname)).getText().toString());

        // A tap opens the user's profile.
        row.performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals("me.zennerel.user.userinfo.activity.UserInfoActivity", profile.getComponent().getClassName());
    }

    @Test
    public void set4_unblockRemovesTheUserFromTheListAndTheServer() {
        Session me = loggedIn("13800000005");
        int first = server.state().createUser("13900000011", "secret1").user.userId;
        int second = server.state().createUser("13900000012", "secret1").user.userId;
        server.state().block(me.user.userId, first);
        server.state().block(me.user.userId, second);

        BlockListActivity screen = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        SwipeRefreshTableView table = screen.findViewById(R.id.table_view_block_list);
        BlockListAdapter adapter = (BlockListAdapter) table.getRecyclerView().getAdapter();
        assertTrue(Backend.await(() -> adapter.getDataCount() == 2, 5000));

        layout(table.getRecyclerView());
        // A long press on row 0, the most recently blocked user, opens an options dialog. Its
        // first item unblocks that user, leaving only the first.
        table.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performLongClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(0);
        assertTrue(Backend.await(() -> adapter.getDataCount() == 1, 5000));
        assertEquals(first, adapter.getItem(0).userId);
        assertEquals("解除黑名单成功", ShadowToast.getTextOfLatestToast());
        List<BackendState.Block> left = server.state().blockList(me.user.userId);
        assertEquals(1, left.size());
        assertEquals(first, left.get(0).userId);
    }

    private CallSettingActivity openCallSettings() {
        CallSettingActivity screen = Robolectric.buildActivity(CallSettingActivity.class).setup().get();
        NumberPicker picker = screen.findViewById(R.id.np_price_set);
        // The picker's values come from the server's price range, so the screen is returned only
        // once they are set.
        assertTrue(Backend.await(() -> picker.getDisplayedValues() != null, 5000));
        return screen;
    }

    /** Opens the price picker, picks a row and confirms it, then leaves the screen. */
    private static void pickPriceAndLeave(CallSettingActivity screen, int row) {
        // Row 2 is confirmed, and the price is expected to be saved by the time the screen is
        // left; the wait covers an async finish.
        screen.findViewById(R.id.fl_call_charge).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_set_price).getVisibility());
        ((NumberPicker) screen.findViewById(R.id.np_price_set)).setValue(row);
        screen.findViewById(R.id.tv_ok).performClick();
        screen.onBackPressed();
        assertTrue(Backend.await(screen::isFinishing, 5000));
    }

    @Test
    public void set5_callPriceIsSetFromThePicker() {
        Session me = loggedIn("13800000006");
        // For a range of 5 to 10, row 2 of the picker shows 6 per minute, so picking row 2 should
        // set the price to 6.
        server.state().setCallPriceRange(me.user.userId, 5, 10);
        CallSettingActivity screen = openCallSettings();
        assertEquals("免费", text(screen, R.id.tv_call_charge_price));
        assertEquals("6口粮/分钟", ((NumberPicker) screen.findViewById(R.id.np_price_set)).getDisplayedValues()[2]);

        pickPriceAndLeave(screen, 2);
        assertEquals("6口粮/分钟", text(screen, R.id.tv_call_charge_price));
        // The new price must reach both the server's user and the local user table.
        assertEquals(6, me.user.callPrice);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals(6, UserDao.INSTANCE.getUser().blockingFirst().callPrice);
    }

    @Test
    public void set5_priceOutsideTheServersRangeIsRefused() {
        Session me = loggedIn("13800000007");
        server.state().setCallPriceRange(me.user.userId, 5, 10);
        CallSettingActivity screen = openCallSettings();
        // The server narrows the range while the picker still offers the old one.
        server.state().setCallPriceRange(me.user.userId, 8, 10);

        pickPriceAndLeave(screen, 2);
        assertEquals(0, me.user.callPrice);
        assertEquals("价格不在可设置的范围内", ShadowToast.getTextOfLatestToast());
        assertEquals(0, UserDao.INSTANCE.getUser().blockingFirst().callPrice);
    }

    @Test
    public void set5_callBackgroundIsUploadedThenSet() throws IOException {
        Session me = loggedIn("13800000010");
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40 by 60 JPEG is written so the crop and upload steps have decodable image
            // data.
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        CallSettingActivity screen = Robolectric.buildActivity(CallSettingActivity.class).setup().get();

        screen.findViewById(R.id.tv_call_bg).performClick();
        ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AlbumCompatActivity.class.getName(), album.intent.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        // The album result hands back the photo's path in the "album_result" list, which leads the
        // screen to start the cropper.
        shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("album_result", picked));

        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The test stands in for the cropper: it copies the photo to the requested output path,
        // then returns that URI.
        Files.copy(photo.toPath(), new File(cropped.getPath()).toPath());
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));

        assertTrue(Backend.await(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()), 8000));
        String key = me.user.callBackground;
        assertNotNull(key);
        String local = UserDao.INSTANCE.getUser().blockingFirst().callBackground;
        // The locally stored background file must equal, byte for byte, the upload held on the
        // server under the user's new key.
        assertArrayEquals(Files.readAllBytes(new File(local).toPath()), server.state().upload(key));
    }

    @Test
    public void set6_aboutUsOpensThePrivacyClausePage() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.fl_clause_privacy).performClick();
        Intent web = nextStarted(about);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(UrlConstants.UrlValues.getAgreementUrl(), web.getStringExtra("url"));
    }

    @Test
    public void set7_deviceHelpOpensWithTheSystemSettingsAndPushStateFollows() {
        loggedIn("13800000008");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        ActivityController<MessageSettingActivity> controller = Robolectric.buildActivity(MessageSettingActivity.class).setup();
        MessageSettingActivity screen = controller.get();
        assertEquals("已关闭", text(screen, R.id.tv_push_status));

        // One click starts two activities: the system app-details settings for this package first,
        // then the help screen, read in that order.
        screen.findViewById(R.id.rl_all_push).performClick();
        Intent system = shadowOf(screen).getNextStartedActivity();
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceHelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
        assertEquals("package:" + app.getPackageName(), system.getData().toString());
        // The help screen is built from the captured intent to check that it opens with its title.
        DeviceHelpActivity page = Robolectric.buildActivity(DeviceHelpActivity.class, help).setup().get();
        assertEquals(app.getString(R.string.title_device_help), page.getTitle().toString());

        shadowOf(nm).setNotificationsEnabled(true);
        // Pausing and resuming makes the screen read the notification state again, so the text
        // follows the system setting.
        controller.pause().resume();
        assertEquals("已开启", text(screen, R.id.tv_push_status));
    }

    @Test
    public void set8_betaSideBarEntryOpensItsWebPage() {
        loggedIn("13800000009");
        // Two entries are seeded, and the one whose last flag is false must not be listed, so the
        // list holds exactly one row.
        server.state().addBetaSideBar("beta", "try the new room", null, "https://beta.example/room", true);
        server.state().addBetaSideBar("closed", "not shown", null, "https://beta.example/closed", false);

        FragmentActivity host = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
        Fragment tab = TabMineFragment.Companion.create();
        // A plain AppCompatActivity hosts the fragment; commitNow adds it synchronously, so its
        // view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        RecyclerView bars = tab.getView().findViewById(R.id.recycler_sidebar);
        assertTrue(Backend.await(() -> bars.getAdapter() != null && bars.getAdapter().getItemCount() == 1, 5000));

        layout(bars);
        View row = bars.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("beta", ((TextView) row.findViewById(R.id.tv_sidebar_title)).getText().toString());
        assertEquals("try the new room", ((TextView) row.findViewById(R.id.tv_sidebar_desc)).getText().toString());
        row.performClick();
        Intent web = nextStarted(host);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The started page gets the entry's URL with "?a=b" appended.
        assertEquals("https://beta.example/room?a=b", web.getStringExtra("url"));
    }
}
