/*
 * Robolectric tests that drive the live-room screen as its owner against a stub backend and a
 * second IM login standing in for the guest. Each test starts from a reset server with a logged-in
 * owner, an open room and one guest on its guest list, then opens the screen through openRoom,
 * which must come before any other step because it waits until the guest's IM login has joined.
 * Each test then taps views and polls with Backend.await until the stub room state, the RTC engine
 * or the guest's received messages show the result. Guest messages go in through guestIm.send, and
 * every opened screen is destroyed in tearDown.
 */
package liveroom;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.agora.events.AgoraManager;
import app.util.PrefsUtils;
import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import me.obvenia.peiwo.R;
import me.zennerel.common.activity.AlbumCompatActivity;
import me.zennerel.live.activity.LiveActivity;
import me.zennerel.live.fragment.LiveBanWordsDialogFragment;
import me.zennerel.live.fragment.LiveBanWordsInputDialog;
import me.zennerel.live.fragment.LiveCategoryDialogFragment;
import me.zennerel.live.fragment.LiveKickingPeopleDurationDialogFragment;
import me.zennerel.live.fragment.LiveUserInfoDialogFragment;
import stubserver.BackendState.Session;
import stubserver.LiveRoomState;
import stubserver.LiveRoomState.Room;
import stubserver.ImState;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;
import testing.Screens;

import static liveroom.Rooms.fragment;
import static liveroom.Rooms.json;
import static liveroom.Rooms.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * LIVE-12 … LIVE-26 as the owner: the app's user runs its room; a guest (on another device: its
 * own IM login) is in it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomOwnerJobsTest {
    /**
     * Started once for the class and shared by all tests; setUp resets it, so no room, user or
     * message carries over from one test to the next.
     */
    private static StubServer server;
    private Application app;
    /**
     * Every controller opened by openRoom is kept here so that tearDown can pause, stop and
     * destroy it, even when a test fails partway through.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Session me;
    private Session guest;
    private Room room;
    /**
     * The guest's own IM member; send and got take a message kind number, and got returns the
     * messages of that kind it has received so far.
     */
    private RoomMember guestIm;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        // Runs before any user is created, so the phone numbers reused below never collide with
        // earlier tests.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted on the shadow application before any screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        me = LoggedIn.user(server, "13900000001");
        // Stores an IM signature for the owner's id, computed by the stub IM state, under the
        // user-scoped key tim_token before the room screen reads prefs.
        PrefsUtils.INSTANCE.putUserString(app, me.user.userId, "tim_token", ImState.sign(String.valueOf(me.user.userId)));
        room = rooms().openRoom(me.user.userId, "my room");
        guest = server.state().createUser("13900000002", "secret1");
        // The guest is put on the room's guest list before the screen opens, which is why the
        // tests expect the guest list to hold exactly one item.
        room.guests.add(guest.user.userId);
        // Only created here; it does not join the room's group until openRoom polls join.
        guestIm = RoomMember.guest(guest.user.userId, room.liveId);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The condition never holds, so this always waits the full 300 ms, which gives work still
        // pending after destroy time to run before the next reset.
        Backend.await(() -> false, 300);
    }

    @Test
    public void live12_ownerRunsTheRoom() {
        LiveActivity live = openRoom();

        // As owner, the engine must have joined the channel named by the room's liveId in the
        // broadcaster role.
        RtcEngine engine = AgoraManager.INSTANCE.getAgoraRtcEngine();
        assertEquals(room.liveId, engine.getChannel());
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.getClientRole());
        assertEquals(View.VISIBLE, live.findViewById(R.id.ll_live_owner_function).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.iv_upper_wheat).getVisibility());
        // One item is the guest added in setUp; the list loads asynchronously, hence the 8 s poll.
        assertTrue(Backend.await(() -> guestList(live).getAdapter().getItemCount() == 1, 8000));

        // LIVE-13 and LIVE-14 in the owner's room: the guest's words come in, the owner's go out
        guestIm.send(1, "hi owner");
        assertTrue(Backend.await(() -> Rooms.texts(live.findViewById(R.id.table_view_chat)).contains("hi owner"), 5000));
        // Types the text into the owner's chat input and sends it; the guest's IM login must then
        // receive it as a kind 1 message.
        LiveRoomJobsTest.say(live, "hello guests");
        assertTrue(Backend.await(() -> !guestIm.got(1).isEmpty(), 5000));
        assertEquals("hello guests", guestIm.got(1).get(0).optString("text"));
    }

    @Test
    public void live12_ownerComesBackToAPausedRoom() {
        // The stub room is set to paused before the screen opens, and the test checks that chat
        // and the guest list still arrive.
        room.state = LiveRoomState.PAUSED;
        LiveActivity live = openRoom();

        guestIm.send(1, "welcome back");
        assertTrue(Backend.await(() -> Rooms.texts(live.findViewById(R.id.table_view_chat)).contains("welcome back"), 5000));
        assertTrue(Backend.await(() -> guestList(live).getAdapter().getItemCount() == 1, 8000));
    }

    @Test
    public void live19_ownerAppointsMutesAndKicksAGuestFromItsCard() {
        LiveActivity live = openRoom();
        String name = guest.user.name;

        LiveUserInfoDialogFragment card = guestCard(live);
        // The card's manager button changes its label once the guest is a manager, so each step
        // reopens the card to read the new label.
        assertEquals("场控", text(card.getView(), R.id.user_manager));
        card.getView().findViewById(R.id.user_manager).performClick();
        assertTrue(Backend.await(() -> room.managers.contains(guest.user.userId), 5000));
        assertTrue(Backend.await(() -> guestGot("声优任命了 " + name + " 成为场控"), 5000));

        card = guestCard(live);
        assertEquals("开除", text(card.getView(), R.id.user_manager));
        card.getView().findViewById(R.id.user_gag_action).performClick();
        assertTrue(Backend.await(() -> room.banned.contains(guest.user.userId), 5000));
        assertTrue(Backend.await(() -> guestGot(name + " 被迫禁言"), 5000));

        card = guestCard(live);
        assertEquals("踢出", text(card.getView(), R.id.user_kicking_people));
        card.getView().findViewById(R.id.user_kicking_people).performClick();
        // Picks the five-minute option in the duration dialog that the kick button opens.
        fragment(live, LiveKickingPeopleDurationDialogFragment.class).getView().findViewById(R.id.five).performClick();
        assertTrue(Backend.await(() -> room.kicked.containsKey(guest.user.userId), 5000));
        // Checked without polling because the kicked entry above is already recorded, and the
        // guest must leave the guest list in the same stub update.
        assertFalse(room.guests.contains(guest.user.userId));
        // Upper bound: now plus 5 × 60,000 = 300,000 ms plus 1,000 ms of slack, so a longer ban
        // than five minutes fails.
        assertTrue(room.kicked.get(guest.user.userId) < System.currentTimeMillis() + 5 * 60_000L + 1000);
        assertTrue(Backend.await(() -> guestIm.got(12).stream()
                .anyMatch(m -> m.optString("content").endsWith(" 被踢出 5分00秒 不得进入")), 5000));
    }

    @Test
    public void live20_ownerInvitesAGuestToTheMicAndTakesItOff() {
        LiveActivity live = openRoom();
        String name = guest.user.name;

        LiveUserInfoDialogFragment card = guestCard(live);
        assertEquals("上麦", text(card.getView(), R.id.user_line_action));
        card.getView().findViewById(R.id.user_line_action).performClick();
        // The invite is recorded on the stub room, and the guest then receives a kind 15 message
        // whose invitee object carries the guest's userId.
        assertTrue(Backend.await(() -> room.invites.contains(guest.user.userId), 5000));
        assertTrue(Backend.await(() -> !guestIm.got(15).isEmpty(), 5000));
        assertEquals(guest.user.userId, guestIm.got(15).get(0).optJSONObject("invitee").optInt("userId"));
        assertTrue(Backend.await(() -> guestGot("声优钦点了 " + name + " 参与连麦"), 5000));

        // a refusal comes back to the inviter
        guestIm.send(17, null, "inviter", json("userId", me.user.userId, "userName", me.user.name),
                "invitee", json("userId", guest.user.userId, "userName", name));
        assertTrue(Backend.await(() -> (name + " 拒绝了连麦互动").equals(ShadowToast.getTextOfLatestToast()), 5000));

        // once on the mic, the owner takes the guest off
        room.links.add(guest.user.userId);
        card = guestCard(live);
        assertEquals("下麦", text(card.getView(), R.id.user_line_action));
        card.getView().findViewById(R.id.user_line_action).performClick();
        assertTrue(Backend.await(() -> !room.links.contains(guest.user.userId), 5000));
        assertTrue(Backend.await(() -> !guestIm.got(16).isEmpty(), 5000));
        assertEquals(guest.user.userId, guestIm.got(16).get(0).optInt("userId"));
        assertTrue(Backend.await(() -> guestGot("声优终止与 " + name + " 连麦"), 5000));
    }

    @Test
    public void live21_ownerMutesTheMic() {
        LiveActivity live = openRoom();
        RtcEngine engine = AgoraManager.INSTANCE.getAgoraRtcEngine();

        live.findViewById(R.id.iv_mute_control).performClick();
        // The local mute is asserted at once, without polling, because it must happen on the
        // click; only the server record is awaited.
        assertTrue(engine.isLocalAudioMuted());
        assertTrue(Backend.await(() -> room.micMuted.contains(me.user.userId), 5000));
    }

    @Test
    public void live23_aPhoneCallTakesTheOwnerOffTheAirUntilItEnds() {
        openRoom();
        RtcEngine engine = AgoraManager.INSTANCE.getAgoraRtcEngine();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // Off-hook must make the engine leave the channel, and idle must bring it back to the same
        // liveId as broadcaster again.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(Backend.await(() -> engine.getChannel() == null, 5000));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(Backend.await(() -> room.liveId.equals(engine.getChannel()), 5000));
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.getClientRole());
    }

    @Test
    public void live24_ownerChangesTheBackground() throws IOException {
        File photo = new File(app.getCacheDir(), "background.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 60×90 JPEG at quality 90 serves as the photo returned from the album.
            Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LiveActivity live = openRoom();

        live.findViewById(R.id.tv_change_bg).performClick();
        // The first activity started for a result must be the album screen; its result hands back
        // the photo path under album_result.
        ShadowActivity.IntentForResult album = shadowOf(live).getNextStartedActivityForResult();
        assertEquals(AlbumCompatActivity.class.getName(), album.intent.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        shadowOf(live).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("album_result", picked));
        ShadowActivity.IntentForResult crop = shadowOf(live).getNextStartedActivityForResult();
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The cropper never runs in this test, so the photo is copied to the output URI it was
        // given, making the cropped file exist before the crop result is delivered.
        Files.copy(photo.toPath(), new File(cropped.getPath()).toPath());
        shadowOf(live).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));

        assertTrue(Backend.await(() -> room.background != null, 8000));
        // The room's new background must name an upload the stub server actually holds.
        assertNotNull(server.state().upload(room.background));
        // the guests are told to load the new background
        assertTrue(Backend.await(() -> !guestIm.got(18).isEmpty(), 5000));
    }

    @Test
    public void live25_ownerBansAWordAndLiftsIt() {
        LiveActivity live = openRoom();

        live.findViewById(R.id.iv_more).performClick();
        // Focusing the keyword field of the banned-words list is what opens the separate input
        // dialog.
        fragment(live, LiveBanWordsDialogFragment.class).getView().findViewById(R.id.et_blocked_keyword).requestFocus();
        LiveBanWordsInputDialog input = fragment(live, LiveBanWordsInputDialog.class);
        EditText field = input.getView().findViewById(R.id.et_input);
        Screens.type(field, "spam");
        // The send editor action submits the typed word; no button is involved.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(Backend.await(() -> room.banWords.contains("spam"), 5000));

        // the list opens again with the word; its remove button lifts it
        assertTrue(Backend.await(() -> {
            LiveBanWordsDialogFragment list = fragment(live, LiveBanWordsDialogFragment.class);
            return list != null && Rooms.texts(list.getView().findViewById(R.id.rlv_live_blocked_keyword)).contains("spam");
        }, 5000));
        RecyclerView words = fragment(live, LiveBanWordsDialogFragment.class).getView().findViewById(R.id.rlv_live_blocked_keyword);
        // Row 0 is the only row, since the room had no banned words before this test.
        words.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fl_remove_blocked_keyword).performClick();
        assertTrue(Backend.await(() -> room.banWords.isEmpty(), 5000));
        // Removal must reach both the stub room and the screen's own blocked-word list.
        assertTrue(Backend.await(() -> !live.getBlockedWords().iterator().hasNext(), 5000));
    }

    @Test
    public void live26_ownerSetsTheVoiceCategory() {
        // Two categories for the owner's gender, with ids 3 and 4; choosing the one labelled
        // bright must store 4 on the room.
        rooms().addCategory(3, me.user.gender, "warm");
        rooms().addCategory(4, me.user.gender, "bright");
        LiveActivity live = openRoom();

        live.findViewById(R.id.tv_live_category_title).performClick();
        LiveCategoryDialogFragment dialog = fragment(live, LiveCategoryDialogFragment.class);
        RecyclerView labels = dialog.getView().findViewById(R.id.rcv_labels_list);
        assertTrue(Backend.await(() -> Rooms.texts(labels).contains("bright"), 5000));
        clickText(labels, "bright");
        dialog.getView().findViewById(R.id.tv_confirm).performClick();
        assertTrue(Backend.await(() -> room.voiceCategory == 4, 5000));
        assertTrue(Backend.await(() -> live.findViewById(R.id.tv_comment_label).getVisibility() == View.GONE, 5000));
    }

    // ---- helpers

    private static LiveRoomState rooms() {
        return server.state().liveRooms();
    }

    /** Opens the own room from its list entry and waits until the guest can join its group. */
    private LiveActivity openRoom() {
        // The controller is recorded before the join wait, so tearDown destroys the screen even if
        // that wait fails.
        ActivityController<LiveActivity> screen = Rooms.open(Rooms.info(room.liveId));
        screens.add(screen);
        // The guest can only join once the owner's screen has set up the room's group, so join is
        // retried for up to 20 s.
        assertTrue(Backend.await(guestIm::join, 20000));
        return screen.get();
    }

    private static RecyclerView guestList(LiveActivity live) {
        return live.findViewById(R.id.table_view_guest_list);
    }

    /** Taps the guest's avatar in the member list: its card, once loaded. */
    private LiveUserInfoDialogFragment guestCard(LiveActivity live) {
        RecyclerView list = guestList(live);
        // Waits for an adapter holding exactly the guest, then lays the list out, because
        // findViewHolderForAdapterPosition returns null for rows that have not been laid out.
        assertTrue(Backend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 8000));
        Rooms.layout(list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The card counts as loaded only when its name field shows the guest's name; a fresh
        // lookup is then returned.
        assertTrue(Backend.await(() -> {
            LiveUserInfoDialogFragment card = fragment(live, LiveUserInfoDialogFragment.class);
            return card != null && card.getView() != null && guest.user.name.equals(text(card.getView(), R.id.user_name));
        }, 5000));
        return fragment(live, LiveUserInfoDialogFragment.class);
    }

    private boolean guestGot(String notice) {
        // Matches the whole content of kind 12 messages exactly, unlike the kick check, which
        // matches only the ending.
        return guestIm.got(12).stream().anyMatch(m -> notice.equals(m.optString("content")));
    }

    /**
     * Walks the view tree depth first and clicks every TextView whose text equals the given text
     * exactly; it does not stop at the first match.
     */
    private static void clickText(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                clickText(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
