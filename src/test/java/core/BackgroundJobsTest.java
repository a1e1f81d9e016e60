/*
 * Robolectric tests for app-wide background work: the version check and APK download, global error
 * handling on the event bus, the SynchronizeService jobs for contacts, device info, gift
 * animations and red-envelope themes, and the crash log. The stub server starts once per class and
 * is reset before each test, and setUp grants the storage, phone-state and location permissions.
 * Service jobs run by building SynchronizeService with an intent whose action picks the job and
 * calling startCommand. Tests then poll the server's recorded requests, shared singletons,
 * preferences and the local database for the outcome.
 */
package core;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.JsonObject;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.api.ApiClient;
import app.core.AppState;
import app.core.SettingsStore;
import app.db.BriteDBHelperHolder;
import app.drawable.LiveGiftConfig;
import app.event.EventBus;
import app.util.FileManager;
import app.util.PrefsUtils;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.LaunchActivity;
import me.obvenia.peiwo.main.activity.WelcomeActivity;
import me.obvenia.peiwo.setting.activity.UpdateAppActivity;
import me.zennerel.common.activity.ServerDownActivity;
import me.zennerel.core.event.VersionEvent;
import me.zennerel.core.model.PwError;
import me.zennerel.core.model.gift.GiftMaterial;
import me.zennerel.core.model.live.LiveRedTheme;
import me.zennerel.core.service.SynchronizeService;
import stubserver.BackendState;
import stubserver.BackendState.Session;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CORE-13 update check, CORE-14 global errors, CORE-15/16/17 SynchronizeService jobs, CORE-21 crash log. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Shared by every test; started once in backend() and reset in setUp().
     */
    private static StubServer server;
    private Application app;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so jobs that check these permissions are not stopped before doing their
        // work.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static Session login(String phone) {
        return LoggedIn.user(server, phone);
    }

    private SynchronizeService runSync(Intent intent) {
        // create() then startCommand(0, 1) hands the intent over as a started service would get
        // it; results are polled for because they can land after this returns.
        return Robolectric.buildService(SynchronizeService.class, intent).create().startCommand(0, 1).get();
    }

    private Intent syncIntent(String action) {
        // Only the action string selects which job the service runs.
        return new Intent(app, SynchronizeService.class).setAction(action);
    }

    @Test
    public void core13_forcedUpdateIsOfferedAndItsApkDownloadedForInstall() {
        // The update screen is only started while the app counts as in the foreground.
        AppState.INSTANCE.setForeground(true);
        byte[] apk = "apk-bytes-of-release-300090".getBytes(StandardCharsets.UTF_8);
        // Release 300090 is newer than the app and is offered, while the next test's 300081 is
        // not.
        server.state().publishRelease(300090, 300090, true, "新版本", "修复问题", apk);

        EventBus.getDefault().post(new VersionEvent(true));
        assertTrue(Backend.await(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateAppActivity.class.getName(), dialog.getComponent().getClassName());

        UpdateAppActivity update = Robolectric.buildActivity(UpdateAppActivity.class, dialog).setup().get();
        assertEquals("新版本", ((android.widget.TextView) update.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(android.view.View.GONE, update.findViewById(R.id.tv_wait).getVisibility());
        update.findViewById(R.id.tv_download).performClick();
        // The download button starts SynchronizeService with action_download_apk, carrying the CDN
        // url of the release's APK.
        Intent download = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> "action_download_apk".equals(i.getAction())).findFirst().get();
        assertEquals(server.state().cdnUrl(server.state().release().apkPath), download.getStringExtra("apk_url"));

        // Running that intent downloads the file and then starts an ACTION_VIEW install intent
        // with the APK MIME type.
        runSync(download);
        assertTrue(Backend.await(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Exactly one .apk must be in the temp directory, the same length as the published bytes.
        File[] downloaded = FileManager.getTempDir().listFiles((dir, name) -> name.endsWith(".apk"));
        assertEquals(1, downloaded.length);
        assertEquals(apk.length, downloaded[0].length());
    }

    @Test
    public void core13_releaseNotNewerThanTheAppIsNotOffered() {
        AppState.INSTANCE.setForeground(true);
        server.state().publishRelease(300081, 300081, true, "t", "c", new byte[]{1});
        EventBus.getDefault().post(new VersionEvent(true));
        // The check stores the release's min version in preferences, so seeing 300081 there shows
        // the answer was handled before asserting that no screen started.
        assertTrue(Backend.await(() -> PrefsUtils.INSTANCE.getInt2(app, "minVersion", 0) == 300081, 5000));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void core13_secondCheckWithinThreeMinutesAsksNothing() {
        EventBus.getDefault().post(new VersionEvent(true));
        assertTrue(Backend.await(() -> !server.requests("GET", "v1/sys/settings/version").isEmpty(), 5000));
        // An await whose condition is never true works as a fixed 300 ms pause so the first check
        // can finish.
        Backend.await(() -> false, 300);
        int asked = server.requests("GET", "v1/sys/settings/version").size();
        EventBus.getDefault().post(new VersionEvent(true));
        Backend.await(() -> false, 500);
        // A second event soon after the first must not send another version request.
        assertEquals(asked, server.requests("GET", "v1/sys/settings/version").size());
    }

    @Test
    public void core14_revokedLoginSendsTheUserBackToWelcome() {
        Session session = login("13800000001");
        // Revoking the sessions makes the next authenticated request fail, and the contact sync
        // makes such a request.
        server.state().revokeSessions(session.user.userId);

        runSync(syncIntent("action_sync_contact"));
        assertTrue(Backend.await(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The clear-task flag drops the back stack; the stored user id is reset to 0 and the token
        // to an empty string.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("用户认证失败，请重试登录", ShadowToast.getTextOfLatestToast());
        assertEquals(0, SettingsStore.INSTANCE.getUserId());
        assertEquals("", SettingsStore.INSTANCE.getAccessToken());
    }

    @Test
    public void core14_serverDownShowsTheServerDownScreenWithItsMessage() {
        login("13800000001");
        EventBus.getDefault().post(new PwError(50301, "服务器维护中", null));
        assertTrue(Backend.await(() -> shadowOf(app).peekNextStartedActivity() != null, 3000));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ServerDownActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("服务器维护中", next.getStringExtra("message"));
        // The server-down error also logs the user out, leaving the stored user id at 0.
        assertEquals(0, SettingsStore.INSTANCE.getUserId());
    }

    @Test
    public void core15_contactSyncStoresFriendsAndRemarks() {
        Session me = login("13800000001");
        int myId = me.user.userId;
        BackendState state = server.state();
        int friend = state.createUser("13800000002", "x").user.userId;
        int fan = state.createUser("13800000003", "x").user.userId;
        state.follow(myId, friend);
        state.follow(friend, myId);
        state.follow(fan, myId);
        state.setRemark(myId, friend, "老同学");

        runSync(syncIntent("action_sync_contact"));
        assertTrue(Backend.await(() -> "老同学".equals(SettingsStore.INSTANCE.getRemark(friend)), 5000));
        // The first page of friends is asked for with next set to -1.
        assertEquals("-1", server.requests("GET", "v1/users/friends").get(0).query.get("next"));
        Cursor c = BriteDBHelperHolder.DatabaseManagerHolder.getHolder().getWriteDb()
                .query("select user_id, relationship from contact order by user_id");
        assertTrue(c.moveToNext());
        assertEquals(friend, c.getInt(0));
        // Sorted by user id, the mutual friend comes first with relationship 3 and the one-way fan
        // second with 1.
        assertEquals(3, c.getInt(1));
        assertTrue(c.moveToNext());
        assertEquals(fan, c.getInt(0));
        assertEquals(1, c.getInt(1));
        c.close();
    }

    @Test
    public void core16_deviceInfoIsReportedOnTheFirstOfEverySevenStarts() {
        // the splash's start-up (ObveniaApp.initQt, after the permissions) starts the analytics SDK
        Robolectric.buildActivity(LaunchActivity.class).setup();

        runSync(syncIntent("action_upload_device_info"));
        assertTrue(Backend.await(() -> hardwareReports().size() == 1, 8000));
        assertEquals(android.os.Build.BRAND, hardwareReports().get(0).getAsJsonObject("properties").get("d_brand").getAsString());
        // The first run counts one start in app_start_times and sends one report.
        assertEquals(1, PrefsUtils.INSTANCE.getInt2(app, "app_start_times", 0));

        runSync(syncIntent("action_upload_device_info"));
        Backend.await(() -> hardwareReports().size() > 1, 3500);
        // The second run does not report; the 3500 ms wait gives any stray report time to arrive
        // before the count is checked.
        assertEquals(1, hardwareReports().size());
    }

    /** The device reports the analytics stand-in received; the SDK is asked to upload what it queued. */
    private static List<JsonObject> hardwareReports() {
        // flush asks the SDK to upload what it queued, and the 200 ms pause lets that reach the
        // server before events are filtered for deviceHardwareInfo.
        SensorsDataAPI.sharedInstance().flush();
        Backend.await(() -> false, 200);
        return server.state().main.analyticsEvents().stream()
                .filter(e -> e.has("event") && "deviceHardwareInfo".equals(e.get("event").getAsString())).collect(Collectors.toList());
    }

    /** The gift's animation as the app stores it once the sync service downloaded the gift list the server gives. */
    private GiftMaterial downloadedGift(int giftId) {
        // Fetches the gift list through the app's API client, then hands it to the download job as
        // a parcelable list extra.
        ArrayList<GiftMaterial> gifts = new ArrayList<>(
                ApiClient.INSTANCE.getApiService().fetchGiftMaterials().blockingFirst().gifts);

        runSync(syncIntent("action_download_lottie").putParcelableArrayListExtra("live_gift_extra", gifts));
        // The job's result is read from LiveGiftConfig's in-memory map once the gift appears
        // there.
        assertTrue(Backend.await(() -> LiveGiftConfig.INSTANCE.getGiftMaterials().get(giftId) != null, 5000));
        return LiveGiftConfig.INSTANCE.getGiftMaterials().get(giftId);
    }

    @Test
    public void core17_giftAnimationsAreDownloadedUnzippedAndStored() {
        server.state().addGiftMaterial(31, "dynamic_effect", 2, 1);
        GiftMaterial stored = downloadedGift(31);
        assertTrue(new File(stored.jsonPath).isFile());
        assertTrue(new File(stored.imagePath, "img_0.png").isFile());
        // Besides the files and the database row, this gift's id is kept as the dynamic-effect
        // gift id.
        assertEquals(31, LiveGiftConfig.INSTANCE.getDynamicEffectGiftId());
        Cursor c = BriteDBHelperHolder.DatabaseManagerHolder.getHolder().getReadDb()
                .query("select gift_version, gift_json_path from gift where gift_id = 31");
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        assertEquals(stored.jsonPath, c.getString(1));
        c.close();
    }

    @Test
    public void core17_aGiftZipWithoutFolderEntriesIsUnzippedAndStoredToo() throws Exception {
        BackendState.GiftMaterialEntry entry = server.state().addGiftMaterial(32, "bare_effect", 1, 1);
        // Builds a zip holding only file entries, with no entries for the bare_effect/ or images/
        // folders, and serves it in place of the gift's CDN file, so the unzip must create parent
        // folders itself.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes)) {
            for (String name : new String[]{"bare_effect/data.json", "bare_effect/images/img_0.png"}) {
                out.putNextEntry(new java.util.zip.ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        server.state().putCdnFile(entry.zipPath, bytes.toByteArray());
        GiftMaterial stored = downloadedGift(32);
        assertTrue(new File(stored.jsonPath).isFile());
        assertTrue(new File(stored.imagePath, "img_0.png").isFile());
    }

    @Test
    public void core17_redEnvelopeThemesAreDownloadedUnzippedAndStored() {
        LiveRedTheme theme = new LiveRedTheme();
        theme.id = 7;
        theme.name = "spring";
        theme.version = 1;
        theme.color = "#ff0000";
        // The theme's url points to a zip the backend serves from its CDN.
        theme.url = server.state().cdnUrl(server.state().addRedThemeZip("spring"));
        ArrayList<LiveRedTheme> themes = new ArrayList<>();
        themes.add(theme);

        runSync(syncIntent("action_download_red_theme").putParcelableArrayListExtra("live_red_theme", themes));
        assertTrue(Backend.await(() -> LiveGiftConfig.INSTANCE.getRedThemes().get(7) != null, 5000));
        LiveRedTheme stored = LiveGiftConfig.INSTANCE.getRedThemes().get(7);
        // The stored theme has unzipped image paths set, and its database row keeps the name and
        // the result image path.
        assertTrue(stored.topImagePath.endsWith("redEnvelopeTopCard.png"));
        assertTrue(new File(stored.openImagePath).isFile());
        Cursor c = BriteDBHelperHolder.DatabaseManagerHolder.getHolder().getReadDb()
                .query("select red_name, red_result_image_path from red_theme where red_id = 7");
        assertTrue(c.moveToFirst());
        assertEquals("spring", c.getString(0));
        assertEquals(stored.resultImagePath, c.getString(1));
        c.close();
    }

    @Test
    public void core21_uncaughtExceptionIsWrittenToACrashLog() throws Exception {
        // The exception is thrown on a fresh thread so it reaches the default uncaught handler;
        // join waits for that thread to end.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "crashing");
        crashing.start();
        crashing.join();
        File dir = FileManager.getLarkLogDir();
        // The log appears asynchronously, so the directory is polled up to 3000 ms for a non-empty
        // crash-*.log file.
        assertTrue(Backend.await(() -> {
            File[] logs = dir.listFiles((d, name) -> name.startsWith("crash-") && name.endsWith(".log"));
            return logs != null && logs.length > 0 && logs[0].length() > 0;
        }, 3000));
        File log = dir.listFiles((d, name) -> name.startsWith("crash-"))[0];
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The stack trace must name this test's lambda, proving the log holds this crash; the log
        // text is the failure message.
        assertTrue(text, text.contains("BackgroundJobsTest.lambda$core21"));
    }
}
