/*
 * Robolectric tests of a guest inside a live audio room that another user runs, against a stub
 * backend started once for the class. setUp creates the owner, opens its room in the stub, and
 * gives the owner its own IM member (ownerIm), which records the room messages it receives by type
 * and can send messages as the owner. The app's user is logged in and given an IM token. enter()
 * opens the room screen and waits until the stub lists the user as a guest and ownerIm has
 * received the arrival message. Later steps are checked through ownerIm, the stub's room record
 * and the Agora engine's state, and every screen opened is destroyed in tearDown.
 */
package liveroom;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.agora.events.AgoraManager;
import app.api.UrlConstants;
import app.drawable.LiveGiftConfig;
import app.live.session.LiveSession;
import app.util.PrefsUtils;
import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import me.obvenia.peiwo.R;
import me.zennerel.common.activity.QQEntryActivity;
import me.zennerel.common.widget.GiftAnimatorItemView;
import me.zennerel.core.model.live.LiveInfo;
import me.zennerel.core.model.setting.AppCommonSettings;
import me.zennerel.live.activity.LiveActivity;
import me.zennerel.user.userinfo.activity.UserInfoActivity;
import me.zennerel.live.activity.LiveEndedActivity;
import me.zennerel.live.activity.LiveKickDialogActivity;
import me.zennerel.live.fragment.LiveGiftsGridFragment;
import me.zennerel.live.fragment.LiveGuestBillBoardDialogFragment;
import me.zennerel.live.fragment.LiveInputDialogFragment;
import me.zennerel.live.fragment.LiveRecordDialogFragment;
import me.zennerel.live.fragment.LiveShareDialogFragment;
import me.zennerel.live.fragment.LiveUserInfoDialogFragment;
import stubserver.BackendState.Session;
import stubserver.LiveRoomState;
import stubserver.LiveRoomState.Room;
import stubserver.ImState;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;
import testing.Screens;

import static liveroom.Rooms.dialogMessage;
import static liveroom.Rooms.dialogTitle;
import static liveroom.Rooms.fragment;
import static liveroom.Rooms.json;
import static liveroom.Rooms.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * LIVE-12 … LIVE-35 as a guest: the app's user enters a room that another user (on another
 * device: its own IM login) runs, and acts there.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomJobsTest {
    /**
     * One stub server for the whole class, reset before each test.
     */
    private static StubServer server;
    private Application app;
    /**
     * Controllers of the room screens this test opened through open(LiveInfo); tearDown destroys
     * each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Session owner;
    private Session me;
    private Room room;
    /**
     * The owner's IM presence in the room: got(type) lists the JSON messages it received of that
     * type, and send(type, …) posts one to the room.
     */
    private RoomMember ownerIm;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        server.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        owner = server.state().createUser("13900000001", "secret1");
        room = rooms().openRoom(owner.user.userId, "room");
        ownerIm = RoomMember.owner(owner.user.userId, room.liveId);
        me = LoggedIn.user(server, "13900000002");
        // Stores, under this user's prefs key tim_token, a signature ImState makes from the user
        // id, so the room screen has an IM token for the stub.
        PrefsUtils.INSTANCE.putUserString(app, me.user.userId, "tim_token", ImState.sign(String.valueOf(me.user.userId)));
    }

    /** Each room left as the system leaves it, so that no room of this test listens in the next. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Runs each screen through pause, stop and destroy, in the order the system ends an
            // activity.
            screen.pause().stop().destroy();
        }
        // The condition never holds, so this is a pause of about 300 ms that lets the leaving work
        // started by the destroys finish before the next test resets the server.
        Backend.await(() -> false, 300);
    }

    @Test
    public void live12_guestEntersTheRoom() {
        LiveActivity live = enter();

        // After entering, the app's single engine is in the room's channel, under the user's id,
        // with the audience role.
        RtcEngine engine = AgoraManager.INSTANCE.getAgoraRtcEngine();
        assertEquals(room.liveId, engine.getChannel());
        assertEquals(me.user.userId, engine.getUid());
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, engine.getClientRole());
        assertEquals(owner.user.name, text(live, R.id.tv_owner_name));
        // A guest sees the apply-for-mic button, and the owner's function bar is hidden.
        assertEquals(View.VISIBLE, live.findViewById(R.id.iv_upper_wheat).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.ll_live_owner_function).getVisibility());
        // its arrival ("airborne") reaches the others in the room
        assertTrue(Backend.await(() -> !ownerIm.got(14).isEmpty(), 5000));
        // A type 14 message carries the arriving user under user.userId.
        assertEquals(me.user.userId, ownerIm.got(14).get(0).optJSONObject("user").optInt("userId"));
    }

    @Test
    public void live13_chatMessageGoesToTheRoom() {
        LiveActivity live = enter();

        say(live, "hello room");
        assertTrue(Backend.await(() -> !ownerIm.got(1).isEmpty(), 5000));
        // Type 1 messages carry the text, with the sender under user.
        JSONObject sent = ownerIm.got(1).get(0);
        assertEquals("hello room", sent.optString("text"));
        assertEquals(me.user.name, sent.optJSONObject("user").optString("name"));
        assertTrue(chat(live).contains("hello room"));
        // the row reads: the name and level badges stand clear of the message's first line
        TextView content = textView(live.findViewById(R.id.table_view_chat), "hello room");
        View row = content;
        while (row.findViewById(R.id.ll_guest_level) == null) row = (View) row.getParent();
        Rect firstLine = in(content, row);
        // getLineBottom(0) is measured from the top of the text layout, which sits below the top
        // padding; for example, top 10, padding 4 and a first line ending at 20 give a band from
        // 10 to 34.
        firstLine.bottom = firstLine.top + content.getPaddingTop() + content.getLayout().getLineBottom(0);
        // The badges' rectangle must not overlap that first-line band.
        assertFalse(Rect.intersects(in(row.findViewById(R.id.ll_guest_level), row), firstLine));
    }

    private static TextView textView(View view, String text) {
        // Searches depth-first and returns the first text view whose text is exactly the string,
        // or null when none matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Where a view stands in one of its parents. */
    private static Rect in(View view, View parent) {
        Rect place = new Rect(0, 0, view.getWidth(), view.getHeight());
        // Adds each view's left and top up to the parent, but not the parent's own; the parent
        // must be an ancestor of the view, or the walk runs past the root.
        for (View at = view; at != parent; at = (View) at.getParent()) place.offset(at.getLeft(), at.getTop());
        return place;
    }

    @Test
    public void live13_aMessageWithABlockedWordIsShownOnlyToItsSender() {
        // Set before entering the room.
        room.banWords.add("spam");
        LiveActivity live = enter();

        // Even split by a space, the word is expected to be caught; only fine reaches the owner,
        // while the sender's chat still shows both messages.
        say(live, "buy s pam");
        say(live, "fine");
        assertTrue(Backend.await(() -> !ownerIm.got(1).isEmpty(), 5000));
        // Exactly one type 1 message arrived, so the blocked message never left the device.
        assertEquals(1, ownerIm.got(1).size());
        assertEquals("fine", ownerIm.got(1).get(0).optString("text"));
        assertTrue(chat(live).contains("buy s pam"));
    }

    @Test
    public void live14_roomMessagesFromOthersAreShown() {
        LiveActivity live = enter();

        // The owner sends a type 1 chat and a type 12 text, and both must show in the chat list.
        ownerIm.send(1, "welcome all");
        ownerIm.send(12, "the owner changed the topic");
        assertTrue(Backend.await(() -> chat(live).contains("welcome all") && chat(live).contains("the owner changed the topic"), 5000));

        // a gift combo plays in the gift banner
        ownerIm.send(11, null, "comboId", "c1", "comboTotal", 3,
                "sender", json("userId", owner.user.userId, "name", owner.user.name),
                "receiver", json("userId", me.user.userId, "name", me.user.name),
                "gift", json("giftId", 7, "name", "rose", "style", 0, "mode", 0));
        // The banner is the gift container's first child and holds the combo being played.
        GiftAnimatorItemView banner = (GiftAnimatorItemView) ((ViewGroup) live.findViewById(R.id.v_gift_container)).getChildAt(0);
        assertTrue(Backend.await(() -> banner.getCurrentCombo() != null, 5000));
        assertEquals(owner.user.userId, banner.getCurrentCombo().sender.userId);
        assertEquals("rose", banner.getCurrentCombo().gift.name);
    }

    @Test
    public void live15_live16_giftGoesToTheChosenReceivers() {
        // Gift 7 costs 10 here: with 100 coins and two receivers, 100 − 2 × 10 leaves 80, and each
        // receiver gains 10.
        rooms().addGift(7, 1, "rose", 10);
        me.user.balance = 100;
        Session linked = server.state().createUser("13900000003", "secret1");
        // Listed in both guests and links, so this user is a second receiver on the mic list.
        room.guests.add(linked.user.userId);
        room.links.add(linked.user.userId);
        LiveActivity live = enter();
        // Waits for the link list to show that guest; until then, all would have only the owner to
        // add.
        assertTrue(Backend.await(() -> guestListSize(live, R.id.table_view_link_guest_list) == 1, 5000));

        live.findViewById(R.id.v_guest_send_gift).performClick();
        RecyclerView grid = giftGrid(live);
        // the owner is chosen first; "all" adds the linked guest
        live.findViewById(R.id.tv_all_microphone).performClick();
        // Tapping the first gift sends it to each chosen receiver.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertTrue(Backend.await(() -> rooms().giftsSent().size() == 2, 8000));
        assertEquals(80, me.user.balance);
        assertEquals(10, owner.user.balance);
        assertEquals(10, linked.user.balance);
        // The balance label updates asynchronously, so the await gives it time and the assertion
        // then checks it.
        Backend.await(() -> "余额:80".equals(text(live, R.id.tv_balance)), 5000);
        assertEquals("余额:80", text(live, R.id.tv_balance));
        // each receiver's combo goes to the room, one every 800 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Backend.await(() -> ownerIm.got(11).size() == 2, 5000));
        assertEquals("rose", ownerIm.got(11).get(0).optJSONObject("gift").optString("name"));
    }

    @Test
    public void live15_aGiftWithoutEnoughCoinsOffersToRecharge() {
        rooms().addGift(7, 1, "rose", 10);
        // 5 coins cannot pay for a gift that costs 10, so the tap must stop before any send
        // request.
        me.user.balance = 5;
        connectSocket();
        LiveActivity live = enter();

        live.findViewById(R.id.v_guest_send_gift).performClick();
        assertEquals("余额:5", text(live, R.id.tv_balance));
        giftGrid(live).findViewHolderForAdapterPosition(0).itemView.performClick();

        assertTrue(Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 8000));
        // The recharge dialog shows, and neither the balance nor the sent gifts change.
        assertEquals("余额不足,快去充值", dialogMessage());
        assertEquals(5, me.user.balance);
        assertTrue(rooms().giftsSent().isEmpty());
    }

    @Test
    public void live17_lightingUpReachesTheRoomAndTheServer() {
        connectSocket();
        LiveActivity live = enter();

        live.findViewById(R.id.v_periscope).performClick();
        // the join lights up once, the tap once more; the live ping reports both
        assertTrue(Backend.await(() -> ownerIm.got(13).size() == 2, 5000));
        // The lights reach the stub only through the ping, so this wait allows 15 s, longer than a
        // 10 s ping interval.
        assertTrue(Backend.await(() -> room.lights == 2, 15000));
    }

    @Test
    public void live18_followTheOwner() {
        LiveActivity live = enter();
        assertEquals(View.VISIBLE, live.findViewById(R.id.iv_like_owner).getVisibility());

        live.findViewById(R.id.iv_like_owner).performClick();
        // Following is asynchronous; the button hides once the follow succeeds, and a toast shows.
        assertTrue(Backend.await(() -> server.state().follows(me.user.userId, owner.user.userId), 5000));
        assertTrue(Backend.await(() -> live.findViewById(R.id.iv_like_owner).getVisibility() == View.GONE, 5000));
        assertEquals("相互喜欢即可成为好友", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void live19_theOwnersCardShowsTheOwner() {
        // Set on the stub's user before entering, so the card loads it as the slogan.
        owner.user.motto = "sing along";
        LiveActivity live = enter();

        live.findViewById(R.id.tv_owner_name).performClick();
        LiveUserInfoDialogFragment card = fragment(live, LiveUserInfoDialogFragment.class);
        assertTrue(Backend.await(() -> owner.user.name.equals(text(card.getView(), R.id.user_name)), 5000));
        assertEquals("sing along", text(card.getView(), R.id.user_slogan));
        // a guest can't act on the owner: only its page, follow and report
        assertEquals(View.GONE, card.getView().findViewById(R.id.user_manager).getVisibility());
        assertEquals(View.GONE, card.getView().findViewById(R.id.user_kicking_people).getVisibility());
        assertEquals(View.VISIBLE, card.getView().findViewById(R.id.user_home_page_action).getVisibility());

        // A follow from the card reaches the stub just like one from the room's follow button.
        card.getView().findViewById(R.id.user_fav_action).performClick();
        assertTrue(Backend.await(() -> server.state().follows(me.user.userId, owner.user.userId), 5000));

        // its page (where the chat starts)
        live.findViewById(R.id.tv_owner_name).performClick();
        LiveUserInfoDialogFragment again = fragment(live, LiveUserInfoDialogFragment.class);
        assertTrue(Backend.await(() -> owner.user.name.equals(text(again.getView(), R.id.user_name)), 5000));
        again.getView().findViewById(R.id.user_home_page_action).performClick();
        // The page is started from the room screen, and Screens.next waits for it.
        Intent page = Screens.next(live);
        assertEquals(UserInfoActivity.class.getName(), page.getComponent().getClassName());
    }

    @Test
    public void live20_live21_live34_guestAppliesIsInvitedGoesOnTheMicMutesAndLeaves() {
        LiveActivity live = enter();

        live.findViewById(R.id.iv_upper_wheat).performClick();
        // Tapping apply sends a type 12 message whose content names the user.
        assertTrue(Backend.await(() -> !ownerIm.got(12).isEmpty(), 5000));
        assertEquals(me.user.name + " 想上麦聊一聊", ownerIm.got(12).get(0).optString("content"));

        // the owner invites this guest (its own request to the server, then the room message)
        room.invites.add(me.user.userId);
        ownerIm.send(15, null, "inviter", json("userId", owner.user.userId, "userName", owner.user.name),
                "invitee", json("userId", me.user.userId, "userName", me.user.name));
        // The invite shows as an AlertDialog that names the owner.
        assertTrue(Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertEquals(owner.user.name + " 邀请你连麦互动", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        RtcEngine engine = AgoraManager.INSTANCE.getAgoraRtcEngine();
        // Accepting links the user in the stub and turns the engine into a broadcaster.
        assertTrue(Backend.await(() -> room.links.contains(me.user.userId), 5000));
        assertTrue(Backend.await(() -> engine.getClientRole() == Constants.CLIENT_ROLE_BROADCASTER, 5000));
        assertEquals(View.VISIBLE, live.findViewById(R.id.iv_mute_control).getVisibility());

        // LIVE-21: the mic button mutes and unmutes
        live.findViewById(R.id.iv_mute_control).performClick();
        // The engine mutes at once, and the stub's micMuted list follows asynchronously.
        assertTrue(engine.isLocalAudioMuted());
        assertTrue(Backend.await(() -> room.micMuted.contains(me.user.userId), 5000));
        live.findViewById(R.id.iv_mute_control).performClick();
        assertFalse(engine.isLocalAudioMuted());
        assertTrue(Backend.await(() -> !room.micMuted.contains(me.user.userId), 5000));

        // LIVE-34: leaving ends the link first, then the visit
        live.findViewById(R.id.v_quit_room).performClick();
        // The visit ends in the stub, and the link ends with it.
        assertTrue(Backend.await(() -> !room.guests.contains(me.user.userId), 5000));
        assertFalse(room.links.contains(me.user.userId));
        assertTrue("DEBUG destroyed=" + live.isDestroyed() + " finishing=" + live.isFinishing(), Backend.await(live::isFinishing, 5000));
        // Leaving clears the engine's channel.
        assertEquals(null, engine.getChannel());
        // Type 12 also announces to the room that the link has ended.
        assertTrue(Backend.await(() -> ownerIm.got(12).stream()
                .anyMatch(m -> (me.user.name + " 终止了连麦").equals(m.optString("content"))), 5000));
    }

    @Test
    public void live20_applyingAgainWithinTenSecondsIsRefused() {
        LiveActivity live = enter();

        live.findViewById(R.id.iv_upper_wheat).performClick();
        live.findViewById(R.id.iv_upper_wheat).performClick();
        // A second tap within ten seconds only shows a toast.
        assertEquals("上麦申请间隔不可小于10秒", ShadowToast.getTextOfLatestToast());
        // Gives a second message up to one second to arrive, so the count below would catch one if
        // it had been sent.
        Backend.await(() -> ownerIm.got(12).size() > 1, 1000);
        assertEquals(1, ownerIm.got(12).size());
    }

    @Test
    public void live20_refusingAnInviteTellsTheInviter() {
        LiveActivity live = enter();
        room.invites.add(me.user.userId);
        ownerIm.send(15, null, "inviter", json("userId", owner.user.userId, "userName", owner.user.name),
                "invitee", json("userId", me.user.userId, "userName", me.user.name));
        assertTrue(Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Refusing sends a type 17 message naming the invitee and clears the stub's invite.
        assertTrue(Backend.await(() -> !ownerIm.got(17).isEmpty(), 5000));
        assertFalse(room.invites.contains(me.user.userId));
        assertEquals(me.user.userId, ownerIm.got(17).get(0).optJSONObject("invitee").optInt("userId"));
        assertFalse(room.links.contains(me.user.userId));
    }

    @Test
    public void live22_aHeadsetTakesTheSoundFromTheSpeaker() {
        enter();
        RtcEngine engine = AgoraManager.INSTANCE.getAgoraRtcEngine();
        // Sound starts on the speaker.
        assertTrue(Backend.await(engine::isSpeakerphoneEnabled, 5000));

        // The headset-plug broadcast with state 1 (plugged) turns the speaker off, and state 0
        // turns it back on.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(Backend.await(() -> !engine.isSpeakerphoneEnabled(), 5000));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(Backend.await(engine::isSpeakerphoneEnabled, 5000));
    }

    @Test
    public void live23_aPhoneCallMutesTheGuestUntilItEnds() {
        enter();
        RtcEngine engine = AgoraManager.INSTANCE.getAgoraRtcEngine();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // Going off-hook mutes the local mic, and returning to idle unmutes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(Backend.await(engine::isLocalAudioMuted, 5000));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(Backend.await(() -> !engine.isLocalAudioMuted(), 5000));
    }

    @Test
    public void live27_shareTheRoomToQq() {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Marks the share app as installed, so the sheet's entry starts the share.
        shadowOf(app.getPackageManager()).installPackage(qq);
        LiveActivity live = enter();

        live.findViewById(R.id.iv_live_share).performClick();
        LiveShareDialogFragment sheet = fragment(live, LiveShareDialogFragment.class);
        sheet.getView().findViewById(R.id.tv_qq).performClick();
        Intent next = Screens.next(live);
        assertEquals(QQEntryActivity.class.getName(), next.getComponent().getClassName());
        // The share's target URL ends with the room id.
        assertTrue(next.getBundleExtra("share_params").getString("targetUrl").endsWith(room.liveId));
        // Opening the share entry screen is what reports the share.
        Robolectric.buildActivity(QQEntryActivity.class, next).setup();

        assertTrue(Backend.await(() -> server.state().discovery().shares().size() == 1, 5000));
        assertEquals(me.user.userId, server.state().discovery().shares().get(0).userId);
        assertTrue(server.state().discovery().shares().get(0).context.contains(room.liveId));
        // Type 12 announces the share to the room.
        assertTrue(Backend.await(() -> ownerIm.got(12).stream()
                .anyMatch(m -> (me.user.name + " 分享了声优到QQ好友").equals(m.optString("content"))), 5000));
    }

    @Test
    public void live28_recordingAsksForTheScreenAndStopsWhenRefused() {
        LiveActivity live = enter();
        live.findViewById(R.id.iv_live_share).performClick();
        fragment(live, LiveShareDialogFragment.class).getView().findViewById(R.id.tv_record).performClick();
        LiveRecordDialogFragment record = fragment(live, LiveRecordDialogFragment.class);

        // The record button reacts to a touch down rather than a click, and it asks for screen
        // capture through a for-result start.
        record.getView().findViewById(R.id.iv_record_button)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowActivity.IntentForResult capture = shadowOf(live).getNextStartedActivityForResult();
        assertNotNull(capture);
        // Refusing the capture leaves only the toast.
        shadowOf(live).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals("录屏权限没打开，打开后，再来录屏吧！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void live29_theRankingOpensTheRoomsBillboardPage() {
        LiveActivity live = enter();

        live.findViewById(R.id.tv_ranking_list).performClick();
        LiveGuestBillBoardDialogFragment page = fragment(live, LiveGuestBillBoardDialogFragment.class);
        WebView web = page.getView().findViewById(R.id.v_web_view);
        // The page loads the ranking URL as soon as it opens.
        assertEquals(UrlConstants.UrlValues.getAllRankUrl(), shadowOf(web).getLastLoadedUrl());

        // a link on the billboard's site stays in the page; one to another site opens in the browser
        String own = UrlConstants.UrlValues.getWebHost() + "/live/rank.html";
        // A URL on the app's web host loads inside the web view.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, own);
        assertEquals(own, shadowOf(web).getLastLoadedUrl());
        // A URL on another host is not loaded: the last URL stays the same, and a VIEW intent for
        // it is started instead.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://outside.example/win.html");
        assertEquals(own, shadowOf(web).getLastLoadedUrl());
        Intent browser = Screens.next(live);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://outside.example/win.html", browser.getDataString());
    }

    @Test
    public void live30_theRoomsRedEnvelopeCountsDownAndOpens() {
        // A red envelope for this room, created with 500 and 90; the dialog later shows 500 as its
        // message.
        rooms().putRedEnvelope(room.liveId, 500, 90);
        LiveActivity live = enter();

        assertTrue(Backend.await(() -> live.findViewById(R.id.fl_time_red_envelope).getVisibility() == View.VISIBLE, 5000));
        // The result is ignored, because the assertion that follows checks the countdown's first
        // four characters.
        Backend.await(() -> text(live, R.id.tv_time_red_envelope).startsWith("01:2"), 5000);
        assertEquals("01:2", text(live, R.id.tv_time_red_envelope).substring(0, 4));
        live.findViewById(R.id.fl_time_red_envelope).performClick();
        // Tapping the envelope shows a dialog titled with the owner's name, with the amount as its
        // message.
        assertEquals(owner.user.name, dialogTitle());
        assertEquals("500", dialogMessage());

        // one the owner puts in now opens at once
        ownerIm.send(34, null, "packet", json("rpId", 9, "type", 1, "total", 66, "waitTime", 0),
                "packager", json("userId", owner.user.userId, "name", owner.user.name));
        assertTrue(Backend.await(() -> "66".equals(dialogMessage()), 5000));
    }

    @Test
    public void live31_theHeartbeatBringsTheRoomsNumbers() {
        Session other = server.state().createUser("13900000003", "secret1");
        room.guests.add(other.user.userId);
        room.banWords.add("spam");
        connectSocket();
        LiveActivity live = enter();

        // Two guests, the one added to the stub and the user; the heartbeat brings this count and
        // the blocked words.
        assertTrue(Backend.await(() -> "2".equals(text(live, R.id.tv_guest_number)), 8000));
        assertTrue(live.getBlockedWords().iterator().hasNext());
        assertEquals("spam", live.getBlockedWords().iterator().next());
    }

    @Test
    public void live31_aManagerGoesOnTheMicAtOnceAndTheHeartbeatTakesItOff() {
        // A manager's apply tap links at once, and no type 12 apply request is sent.
        room.managers.add(me.user.userId);
        connectSocket();
        LiveActivity live = enter();
        RtcEngine engine = AgoraManager.INSTANCE.getAgoraRtcEngine();

        live.findViewById(R.id.iv_upper_wheat).performClick();
        assertTrue(Backend.await(() -> room.links.contains(me.user.userId), 5000));
        assertTrue(Backend.await(() -> engine.getClientRole() == Constants.CLIENT_ROLE_BROADCASTER, 5000));
        assertTrue(ownerIm.got(12).stream().noneMatch(m -> m.optString("content").endsWith("想上麦聊一聊")));

        // the owner ends the link; the next live ping says so
        room.links.remove(me.user.userId);
        assertTrue(Backend.await(() -> engine.getClientRole() == Constants.CLIENT_ROLE_AUDIENCE, 15000));
        assertEquals(View.VISIBLE, live.findViewById(R.id.iv_upper_wheat).getVisibility());
    }

    @Test
    public void live31_aClosedRoomSendsTheGuestToTheEndedPage() {
        connectSocket();
        LiveActivity live = enter();
        // The room is closed only in the stub, so the screen can learn of it only from the ping.
        room.state = LiveRoomState.CLOSED;

        // the next live ping (every 10 s) brings it
        assertTrue(Backend.await(() -> shadowOf(live).peekNextStartedActivity() != null, 15000));
        Intent next = shadowOf(live).getNextStartedActivity();
        assertEquals(LiveEndedActivity.class.getName(), next.getComponent().getClassName());
        // The ended page receives the owner's id.
        assertEquals(owner.user.userId, next.getIntExtra("ownerId", 0));
        assertTrue(Backend.await(live::isFinishing, 5000));
        assertTrue(Backend.await(() -> !room.guests.contains(me.user.userId), 5000));
    }

    @Test
    public void live32_live35_forcedQuitShowsTheNoticeAndLeaves() {
        connectSocket();
        LiveActivity live = enter();

        // The server pushes a forced quit over the socket connected above.
        server.socket().forceQuitLive(me.user.userId, "你已被踢出直播间");
        Intent next = Screens.next(live);
        assertEquals(LiveKickDialogActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Backend.await(live::isFinishing, 5000));
        assertTrue(Backend.await(() -> !room.guests.contains(me.user.userId), 5000));
        LiveKickDialogActivity notice = Robolectric.buildActivity(LiveKickDialogActivity.class, next).setup().get();
        // The notice shows the text that was pushed.
        assertEquals("你已被踢出直播间", text(notice, R.id.tv_content));
    }

    @Test
    public void live35_aKickedGuestCantComeBack() {
        room.kicked.put(me.user.userId, Long.MAX_VALUE);
        // Uses open(), not enter(), because entering must fail for a user listed as kicked.
        LiveActivity live = open(room);

        Intent next = Screens.next(live);
        assertEquals(LiveKickDialogActivity.class.getName(), next.getComponent().getClassName());
        // The kick notice receives the refusal text in kickMsg.
        assertEquals("你已被踢出直播间，暂时不能进入", next.getStringExtra("kickMsg"));
        assertTrue(Backend.await(live::isFinishing, 5000));
        // The user never became a guest.
        assertFalse(room.guests.contains(me.user.userId));
    }

    @Test
    public void live12_aRoomClosedMeanwhileOpensTheEndedPage() {
        // The entry is built while the room is still open and the room closes afterwards, so the
        // screen starts from an out-of-date entry.
        LiveInfo info = Rooms.info(room.liveId);
        room.state = LiveRoomState.CLOSED;
        LiveActivity live = open(info);

        Intent next = Screens.next(live);
        assertEquals(LiveEndedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Backend.await(live::isFinishing, 5000));
    }

    @Test
    public void live33_aGiftBroadcastLeadsToTheOtherRoom() {
        Session otherOwner = server.state().createUser("13900000004", "secret1");
        Room other = rooms().openRoom(otherOwner.user.userId, "other room");
        // The owner's IM member in the room id that the settings below name as the broadcast room.
        RoomMember broadcaster = RoomMember.owner(otherOwner.user.userId, "broom");
        AppCommonSettings settings = new AppCommonSettings();
        settings.liveBroadcastRoomId = "broom";
        // Saved before entering, so the room screen already has the broadcast room id.
        LiveGiftConfig.INSTANCE.saveCommonSettings(settings);
        LiveActivity live = enter();

        // Type 22 in the broadcast room carries the text and the other room's id.
        broadcaster.send(22, "a big gift in the other room", "liveId", other.liveId);
        assertTrue(Backend.await(() -> live.findViewById(R.id.fl_gift_broadcast).getVisibility() == View.VISIBLE, 5000));
        assertEquals("a big gift in the other room", text(live, R.id.tv_broadcast_content));

        live.findViewById(R.id.fl_gift_broadcast).performClick();
        Intent next = Screens.next(live);
        assertEquals(LiveActivity.class.getName(), next.getComponent().getClassName());
        // The new room screen is for the other room, while this screen finishes and its visit
        // ends.
        assertEquals(other.liveId, LiveSession.Builder.getLiveInfoExtra(next).liveId);
        assertTrue(Backend.await(live::isFinishing, 5000));
        assertTrue(Backend.await(() -> !room.guests.contains(me.user.userId), 5000));
    }

    // ---- helpers

    private static LiveRoomState rooms() {
        // The stub's live-room records, read fresh on each call.
        return server.state().liveRooms();
    }

    /** Opens the room from the list entry the app has for it, as a guest, and waits until inside. */
    private LiveActivity enter() {
        LiveActivity live = open(room);
        // Waits for both the stub's guest list and the arrival message, allowing 20 s for the room
        // and IM logins.
        boolean ok = Backend.await(() -> room.guests.contains(me.user.userId) && !ownerIm.got(14).isEmpty(), 20000);
        assertTrue("DEBUG guests=" + room.guests + " im=" + ownerIm.received + " login=" + com.tencent.imsdk.TIMManager.getInstance().getLoginUser()
               , ok);
        return live;
    }

    private LiveActivity open(Room room) {
        // Builds the list entry for the room from its id.
        return open(Rooms.info(room.liveId));
    }

    private LiveActivity open(LiveInfo info) {
        // Every controller is kept so that tearDown can destroy it.
        ActivityController<LiveActivity> screen = Rooms.open(info);
        screens.add(screen);
        return screen.get();
    }

    private void connectSocket() {
        // Opens the stub's socket session for this user; the tests that wait on server pushes or
        // pings call it before entering.
        Rooms.connectSocket(server, me.user.userId);
    }

    /** Types into the chat input and sends. */
    static void say(LiveActivity live, String text) {
        // The send bar opens the input dialog fragment, and the text is typed there and sent.
        live.findViewById(R.id.send_message_layout).performClick();
        LiveInputDialogFragment input = fragment(live, LiveInputDialogFragment.class);
        Screens.type(input.getView().findViewById(R.id.et_input), text);
        input.getView().findViewById(R.id.v_send_message).performClick();
        Backend.await(() -> true, 0);
    }

    /** The texts of the chat rows. */
    private static String chat(LiveActivity live) {
        // Joins the texts of the chat list's rows, so a contains check finds a message.
        return Rooms.texts(live.findViewById(R.id.table_view_chat));
    }

    private static int guestListSize(LiveActivity live, int id) {
        RecyclerView list = live.findViewById(id);
        // Returns 0 while the list has no adapter yet.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The grid of the gift panel's first page, once its gifts are loaded. */
    private static RecyclerView giftGrid(LiveActivity live) {
        // Waits until the first page's fragment has a view whose grid lists at least one gift.
        assertTrue(Backend.await(() -> {
            LiveGiftsGridFragment page = fragment(live, LiveGiftsGridFragment.class);
            RecyclerView grid = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.table_view_gifts);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0;
        }, 8000));
        RecyclerView grid = fragment(live, LiveGiftsGridFragment.class).getView().findViewById(R.id.table_view_gifts);
        // A layout pass gives the grid its view holders, which findViewHolderForAdapterPosition(0)
        // needs.
        Rooms.layout(grid);
        return grid;
    }
}
