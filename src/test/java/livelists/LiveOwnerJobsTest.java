/*
 * Robolectric tests of the room owner's side of live audio rooms, run against a stub backend that
 * is started once per class and reset before each test. setUp seeds labels and a single topic,
 * logs in a certified user and grants the permissions the screens use. Each test drives screens
 * through the LiveScreens helpers: liveTab opens the main screen, next waits for the intent a
 * screen started, and open builds and resumes the screen for that intent. The @After method
 * destroys every screen a test opened. Assertions read the stub's records (rooms, shares, uploads,
 * settings, relationships) and the texts the views show.
 */
package livelists;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.fragment.TabLiveIndexFragment;
import me.zennerel.common.activity.QQEntryActivity;
import me.zennerel.core.model.live.LiveInfo;
import me.zennerel.live.activity.LiveActivity;
import me.zennerel.live.activity.LiveCreateActivity;
import me.zennerel.live.activity.LiveEndedActivity;
import me.zennerel.live.activity.LiveSettingBackgroundActivity;
import me.zennerel.live.activity.LiveSettingLabelActivity;
import me.zennerel.live.activity.LiveStatisticActivity;
import stubserver.BackendState.Session;
import stubserver.LiveState;
import stubserver.LiveState.Room;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;

import static livelists.LiveScreens.liveTab;
import static livelists.LiveScreens.next;
import static livelists.LiveScreens.open;
import static livelists.LiveScreens.row;
import static livelists.LiveScreens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LIVE-8 … LIVE-11 and LIVE-36: create a room with its label, cover and background; end it; statistics; the ended page. */
@RunWith(RobolectricTestRunner.class)
public class LiveOwnerJobsTest {
    /**
     * Started once for the class and shared by every test; reset() in setUp clears what the
     * previous test left behind.
     */
    private static StubServer server;
    private Application app;
    /**
     * Taken after reset, so it is this test's live state, which the assertions read directly.
     */
    private LiveState live;
    private Session me;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        server.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        live = server.state().live();
        // The seeded topic is the only one, so the random-topic button can only pick it; the order
        // of the labels here is what live9's expected ids rest on.
        live.addLabel("尬播", "尬聊");
        live.addLabel("交友", "谈心", "连麦");
        live.addTopic("今晚聊聊天");
        me = LoggedIn.user(server, "13800000001");
        // Marked certified in the stub before any screen loads the user.
        server.state().setCertified(me.user, true);
    }

    @After
    public void closeScreens() {
        // The last known location is static, so it is cleared here; otherwise the next test's
        // create screen would see live8's location.
        LocationClient.setLastKnownLocation(null);
        LiveScreens.closeAll();
    }

    /** The screen the activity started for a result. */
    private static ShadowActivity.IntentForResult forResult(Activity activity) {
        // startActivityForResult is also recorded as a plain start, so popping that entry keeps a
        // later next() from returning the same intent again.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The create screen as the live tab's create button opens it. */
    private LiveCreateActivity createScreen() {
        Activity home = liveTab().getActivity();
        // The condition never holds, so this is a pause of about 300 ms that lets the tab finish
        // loading before the create button is tapped.
        Backend.await(() -> false, 300);
        home.findViewById(R.id.iv_house).performClick();
        return open(LiveCreateActivity.class, next(home));
    }

    private void installQq() {
        PackageInfo qq = new PackageInfo();
        // Only the package entry is needed, because the share buttons check that this package is
        // installed; without it the tap only shows a toast.
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
    }

    /** Taps start live; the owner lands in the room it opened. */
    private Room start(LiveCreateActivity create) {
        create.findViewById(R.id.tv_start_live).performClick();
        Intent room = next(create);
        // The room screen must be LiveActivity, and the live_info extra must name the logged-in
        // user as owner.
        assertEquals(LiveActivity.class.getName(), room.getComponent().getClassName());
        LiveInfo info = room.getParcelableExtra("live_info");
        assertEquals(me.user.userId, info.owner.userId);
        // Returns the stub's record for that liveId, not the parcel, so callers assert what the
        // backend stored.
        return live.room(info.liveId);
    }

    @Test
    public void live8_createdRoomHasTheTopicAndLocationAndIsShared() {
        // A GPS location; the room is expected to store it as latitude and longitude joined by a
        // comma (30.25,120.16), with the city taken from the location's city.
        BDLocation fix = new BDLocation();
        fix.setLocType(BDLocation.TypeGpsLocation);
        fix.setLatitude(30.25);
        fix.setLongitude(120.16);
        fix.setProvince("浙江省");
        fix.setCity("杭州市");
        LocationClient.setLastKnownLocation(fix);
        installQq();
        LiveCreateActivity create = createScreen();

        create.findViewById(R.id.tv_random_topic).performClick();
        // The topic arrives from the stub asynchronously, hence the wait; with one seeded topic,
        // the random pick must be that one.
        assertTrue(Backend.await(() -> "今晚聊聊天".equals(text(create.getWindow().getDecorView(), R.id.et_live_topic)), 5000));
        create.findViewById(R.id.tv_location).performClick();
        // A pause so that the location tap takes effect before the share target is chosen.
        Backend.await(() -> false, 200);
        create.findViewById(R.id.iv_share_qzone).performClick();
        create.findViewById(R.id.tv_start_live).performClick();

        // The share screen is started before the room screen, and both are started from the create
        // screen in that order.
        Intent share = next(create);
        assertEquals(QQEntryActivity.class.getName(), share.getComponent().getClassName());
        // Opening the share entry screen is what reports the share to the stub.
        open(QQEntryActivity.class, share);
        Intent roomScreen = next(create);
        LiveInfo info = roomScreen.getParcelableExtra("live_info");
        Room room = live.room(info.liveId);
        assertEquals(me.user.userId, room.ownerId);
        assertEquals("今晚聊聊天", room.topic);
        assertEquals("30.25,120.16", room.location);
        assertEquals("杭州市", room.city);
        // The report is asynchronous, and its context must name the new room.
        assertTrue(Backend.await(() -> server.state().discovery().shares().size() == 1, 5000));
        assertTrue(server.state().discovery().shares().get(0).context.contains(room.liveId));
        assertTrue(create.isFinishing());
    }

    @Test
    public void live8_emptyTopicCreatesNothing() {
        LiveCreateActivity create = createScreen();
        create.findViewById(R.id.tv_start_live).performClick();
        assertTrue(Backend.await(() -> "电台状态不能为空呐".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // A pause so that a late create request would still reach the stub before the empty check.
        Backend.await(() -> false, 300);
        assertTrue(live.rooms().isEmpty());
    }

    @Test
    public void live8_roomStillOpenIsEnteredAgainNotCreatedTwice() {
        // An open room of this user exists before the create screen opens, so starting again must
        // return it even though a new topic is typed.
        Room open = live.openRoom(me.user.userId, "上次的电台", 1, 1, null);
        LiveCreateActivity create = createScreen();
        ((android.widget.EditText) create.findViewById(R.id.et_live_topic)).setText("接着聊");
        assertEquals(open, start(create));
        // Still one room, so no second room was created.
        assertEquals(1, live.rooms().size());
    }

    @Test
    public void live8_shareTargetWithoutItsAppIsNotChosen() {
        LiveCreateActivity create = createScreen();
        // No share package is installed in this test, so the tap shows a toast and leaves the
        // target unchosen.
        create.findViewById(R.id.iv_share_qzone).performClick();
        assertEquals(app.getString(R.string.toast_qq_not_installed), ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) create.findViewById(R.id.et_live_topic)).setText("不分享");
        start(create);
        // With no target chosen, starting the room reports no share.
        assertTrue(server.state().discovery().shares().isEmpty());
    }

    @Test
    public void live9_chosenLabelIsTheRoomsLabel() {
        LiveCreateActivity create = createScreen();
        create.findViewById(R.id.tv_live_label).performClick();
        // Takes the label screen's intent and request code so that its result can be handed back
        // below.
        ShadowActivity.IntentForResult pick = forResult(create);
        LiveSettingLabelActivity labels = open(LiveSettingLabelActivity.class, pick.intent);
        row(labels.findViewById(R.id.rv_label_primary), "交友").performClick();
        row(labels.findViewById(R.id.rv_label_secondary), "连麦").performClick();
        assertEquals("交友 - 连麦", text(labels.getWindow().getDecorView(), R.id.tv_current_label));
        // Back finishes the label screen with its result set; Robolectric does not deliver that
        // result by itself, so receiveResult passes it to the create screen.
        labels.findViewById(R.id.iv_back).performClick();
        assertTrue(labels.isFinishing());
        shadowOf(create).receiveResult(pick.intent, shadowOf(labels).getResultCode(), shadowOf(labels).getResultIntent());
        assertEquals("交友 - 连麦", text(create.getWindow().getDecorView(), R.id.tv_live_label));

        ((android.widget.EditText) create.findViewById(R.id.et_live_topic)).setText("连麦吗");
        Room room = start(create);
        // 2 and 3 are the ids the stub holds for 交友 and 连麦; 交友 was the second label added in
        // setUp.
        assertEquals(2, room.mainLabelId);
        assertEquals(3, room.subLabelId);
    }

    @Test
    public void live10_coverAndBackgroundAreUploadedAndSaved() throws IOException {
        LiveCreateActivity create = createScreen();
        create.findViewById(R.id.tv_live_coverbg).performClick();
        ShadowActivity.IntentForResult settings = forResult(create);
        LiveSettingBackgroundActivity screen = open(LiveSettingBackgroundActivity.class, settings.intent);

        View background = screen.findViewById(R.id.iv_live_change_background);
        pickPhoto(screen, background, "background.jpg");
        View cover = screen.findViewById(R.id.fl_live_cover);
        pickPhoto(screen, cover, "cover.jpg");
        screen.findViewById(R.id.iv_back).performClick();
        // Leaving after picking images asks whether to save; the positive button saves, and the
        // screen finishes once the save is done.
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(screen::isFinishing, 5000));

        // The cover's key is read from the user's saved live settings, while the background's key
        // comes back in the result intent.
        String coverKey = live.settings(me.user.userId).coverImage;
        assertNotNull(coverKey);
        Intent result = shadowOf(screen).getResultIntent();
        // coverUrl holds a local file path, and the bytes of that file must equal what the stub
        // stored under the cover key.
        assertArrayEquals(Files.readAllBytes(new File(result.getStringExtra("coverUrl")).toPath()), server.state().upload(coverKey));
        String backgroundKey = result.getStringExtra("backgroundUrl");
        // The same check for the background: a local path in backgroundPath and the stored key in
        // backgroundUrl.
        assertArrayEquals(Files.readAllBytes(new File(result.getStringExtra("backgroundPath")).toPath()), server.state().upload(backgroundKey));

        // Hands the settings result to the create screen, so the room it starts carries both keys.
        shadowOf(create).receiveResult(settings.intent, Activity.RESULT_OK, result);
        ((android.widget.EditText) create.findViewById(R.id.et_live_topic)).setText("换个背景");
        Room room = start(create);
        assertEquals(backgroundKey, room.background);
        assertEquals(coverKey, room.coverImage);
    }

    /** Taps the picker, picks a photo in the album and crops it; waits for its upload to end. */
    private void pickPhoto(Activity screen, View picker, String name) throws IOException {
        // A 40×60 JPEG at quality 90, written to the cache directory, is the photo the album
        // returns.
        File photo = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Counted before the tap, so the wait below passes only on a token request made by this
        // upload.
        int tokens = server.requests("GET", "v1/fs/tokens").size();
        picker.performClick();
        // Takes the album start, leaving the crop start as the next one recorded.
        ShadowActivity.IntentForResult album = forResult(screen);
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        // the album and crop screens are started alike for cover and background: answered by request code
        shadowOf(screen).callOnActivityResult(album.requestCode, Activity.RESULT_OK, new Intent().putStringArrayListExtra("album_result", picked));
        ShadowActivity.IntentForResult crop = forResult(screen);
        // The crop screen is given an output URI to write to; the test puts the photo's bytes
        // there itself, so the screen then reads an existing file. Files.copy throws if that file
        // already exists.
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Files.copy(photo.toPath(), new File(cropped.getPath()).toPath());
        // The crop result carries the same URI back, and that starts the upload.
        shadowOf(screen).callOnActivityResult(crop.requestCode, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // the upload asks for a token once it has begun; the picker is enabled again when it has ended
        assertTrue(Backend.await(() -> server.requests("GET", "v1/fs/tokens").size() > tokens && picker.isEnabled(), 8000));
    }

    @Test
    public void live11_ownerEndsTheRoomAndSeesItsStatistics() {
        // An open room of this user with one joined guest who sent a gift of 520, so the
        // statistics should show one listener, 520 received and no lights.
        Room room = live.openRoom(me.user.userId, "今晚聊聊天", 1, 1, null);
        Session guest = server.state().createUser("13800000002", "secret1");
        live.join(room.liveId, guest.user.userId);
        live.recordGift(room.liveId, guest.user.userId, me.user.userId, 520);
        TabLiveIndexFragment tab = liveTab();
        // the restore prompt (other dialogs of the main screen may show over it)
        assertTrue(Backend.await(() -> shownAlert() != null, 8000));
        // Accepting the prompt enters the room screen again.
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LiveActivity roomScreen = open(LiveActivity.class, next(tab.getActivity()));
        // Quitting as owner opens the statistics page; the room's close in the stub is awaited on
        // its own because that request is asynchronous.
        roomScreen.findViewById(R.id.v_quit_room).performClick();
        Intent statistic = next(roomScreen);
        assertEquals(LiveStatisticActivity.class.getName(), statistic.getComponent().getClassName());
        assertTrue(Backend.await(() -> !room.open(), 5000));

        LiveStatisticActivity page = open(LiveStatisticActivity.class, statistic);
        View root = page.getWindow().getDecorView();
        // Each count renders as number, newline, caption; waiting on the first one lets the
        // statistics request finish before the others are read.
        assertTrue(Backend.await(() -> "1\n收听".equals(text(root, R.id.tv_guest_count)), 5000));
        assertEquals("520\n粮票", text(root, R.id.tv_kouliang_count));
        assertEquals("0\n点亮", text(root, R.id.tv_light_count));
        assertEquals(me.user.name, text(root, R.id.tv_statistic_owner_name));
    }

    @Test
    public void live11_statisticsAreSharedAsAnImage() {
        Room room = live.openRoom(me.user.userId, "今晚聊聊天", 1, 1, null);
        // Closed first, so the page shows a finished room; the page is opened directly with the
        // liveId and ownerName extras it reads.
        live.close(room);
        installQq();
        Intent statistic = new Intent(app, LiveStatisticActivity.class).putExtra("liveId", room.liveId).putExtra("ownerName", me.user.name);
        LiveStatisticActivity page = open(LiveStatisticActivity.class, statistic);
        page.findViewById(R.id.iv_share_qzone).performClick();
        Intent share = next(page);
        assertEquals(QQEntryActivity.class.getName(), share.getComponent().getClassName());
        // The share carries the path of a rendered image, which must exist on disk and not be
        // empty.
        String image = share.getBundleExtra("share_params").getStringArrayList("imageUrl").get(0);
        assertTrue(new File(image).length() > 0);
        open(QQEntryActivity.class, share);
        assertTrue(Backend.await(() -> server.state().discovery().shares().size() == 1, 5000));
        // Unlike the create share, whose context only has to contain the id, this context must be
        // exactly a JSON object holding the room's id.
        assertEquals("{\"liveId\":\"" + room.liveId + "\"}", server.state().discovery().shares().get(0).context);
    }

    @Test
    public void live36_likingAStrangerAsksForAGreetingFirst() {
        // No follow exists either way between this owner and the user, so the like tap must first
        // ask for a greeting.
        Session owner = server.state().createUser("13800000002", "secret1");
        Intent endedPage = new Intent(app, LiveEndedActivity.class).putExtra("ownerId", owner.user.userId)
                .putExtra("ownerName", owner.user.name);
        LiveEndedActivity page = open(LiveEndedActivity.class, endedPage);
        View like = page.findViewById(R.id.tv_like_or_not);
        assertTrue(Backend.await(() -> "喜欢".equals(((android.widget.TextView) like).getText().toString()), 5000));
        like.performClick();
        // The greeting shows as a fragment tagged greet, and the relationship stays 0 because
        // nothing has been sent yet.
        assertTrue(Backend.await(() -> page.getSupportFragmentManager().findFragmentByTag("greet") != null, 5000));
        assertEquals(0, server.state().relationship(me.user.userId, owner.user.userId));
    }

    @Test
    public void live36_endedPageShowsTheOwnerAndOtherRooms() {
        Session owner = server.state().createUser("13800000002", "secret1");
        Room ended = live.openRoom(owner.user.userId, "结束了", 1, 1, null);
        live.close(ended);
        Session other = server.state().createUser("13800000003", "secret1");
        Room next = live.openRoom(other.user.userId, "还在播", 1, 1, null);
        // The owner already follows the user, so liking back completes the pair, and the button
        // turns to the 查看主页 text.
        server.state().follow(owner.user.userId, me.user.userId);
        Intent endedPage = new Intent(app, LiveEndedActivity.class).putExtra("ownerId", owner.user.userId)
                .putExtra("ownerName", owner.user.name);
        LiveEndedActivity page = open(LiveEndedActivity.class, endedPage);
        View root = page.getWindow().getDecorView();
        assertEquals(owner.user.name, text(root, R.id.tv_live_end_owner_name));
        assertTrue(Backend.await(() -> "喜欢".equals(text(root, R.id.tv_like_or_not)), 5000));

        root.findViewById(R.id.tv_like_or_not).performClick();
        assertTrue(Backend.await(() -> "查看主页".equals(text(root, R.id.tv_like_or_not)), 5000));
        // 3 is the stub's value once both follows exist; the stranger case above stays at 0.
        assertEquals(3, server.state().relationship(me.user.userId, owner.user.userId));

        RecyclerView others = root.findViewById(R.id.rlv_live_end_recommend);
        // The recommended list shows the other owner's open room, and tapping its cover opens that
        // room.
        row(others, other.user.name).findViewById(R.id.iv_live_end_live_cover).performClick();
        assertEquals(next.liveId, ((LiveInfo) next(page).getParcelableExtra("live_info")).liveId);
    }

    private static android.support.v7.app.AlertDialog shownAlert() {
        // Picks the first showing support AlertDialog among all shown dialogs, because the latest
        // dialog may be a different one; null while none is showing.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.support.v7.app.AlertDialog && d.isShowing()) {
                return (android.support.v7.app.AlertDialog) d;
            }
        }
        return null;
    }
}
