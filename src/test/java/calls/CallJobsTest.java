/*
 * Drives the call, random-match and call-history screens under Robolectric against a stub server
 * and its socket side. setUp logs a user in, creates a peer, runs the launch and main screens and
 * connects the core service, then waits until the socket sees the user and call notifications are
 * on. Tests start screens as the app does, either through the ARouter route or by taking the
 * intent the app started with next(), and create the bound call service themselves with host(),
 * since Robolectric creates none. deliverStarts then passes later startService intents to that
 * service. hosted and starts are shared by host, deliverStarts and talking, so host must run for a
 * service before the other two use it.
 */
package calls;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;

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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.yalantis.ucrop.UCrop;

import app.agora.events.AgoraManager;
import app.call.R;
import app.cache.user.UserDao;
import app.core.CallState;
import app.core.SettingsStore;
import app.packet.CoreServiceConnector;
import me.obvenia.peiwo.main.activity.LaunchActivity;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.obvenia.peiwo.main.fragment.TabMineFragment;
import me.zennerel.call.activity.CallDispatchActivity;
import me.zennerel.call.activity.CallInActivity;
import me.zennerel.call.activity.CallHistoryActivity;
import me.zennerel.call.activity.CallOutActivity;
import me.zennerel.call.activity.CallSettingActivity;
import me.zennerel.common.activity.AlbumCompatActivity;
import me.zennerel.common.activity.SpamActivity;
import me.zennerel.common.activity.WalletActivity;
import me.zennerel.common.widget.SwipeRefreshTableView;
import me.zennerel.call.activity.GarrotorActivity;
import me.zennerel.call.activity.GarrotorDispatchActivity;
import me.zennerel.call.service.GarrotorService;
import me.zennerel.user.userinfo.activity.EditLabelsActivity;
import me.zennerel.call.service.CallOutService;
import me.zennerel.call.widget.FloatCallView;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import me.zennerel.call.service.CallInService;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.CallEndpoints;
import stubserver.Discovery;
import stubserver.ImState;
import stubserver.SocketServer;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CALL-1 (place a call), CALL-2 and CORE-12 (receive a call), CALL-7 (float window), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * Created once in backend() and shared by every test; setUp resets it each time.
     */
    private static StubServer server;
    private Application app;
    /**
     * The logged-in user's id. Calls, matches and follows on the server are checked against it.
     */
    private int me;
    /**
     * The second user. Its name is set to "peer", which is the text the screens are checked to
     * show.
     */
    private User peer;
    /**
     * Kept so that a test can pause and stop these screens to put the app in the background.
     */
    private ActivityController<LaunchActivity> launch;
    private ActivityController<MainActivity> main;
    /** The call service last created by host(), and how many of the app's service starts it has been given. */
    private Service hosted;
    /**
     * Index into the application's list of started services up to which intents have already been
     * handled. host sets it to the list's current size, so deliverStarts passes on only the starts
     * made after the service was created.
     */
    private int starts;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // Logs in as the first number. Its user id becomes me.
        Session session = LoggedIn.user(server, "13800000001");
        me = session.user.userId;
        peer = server.state().createUser("13800000002", "secret2").user;
        peer.name = "peer";
        launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // LaunchActivity finishes itself once its start-up work is done. The main screen is only
        // built after that, within 8000 ms.
        assertTrue(Backend.await(launch.get()::isFinishing, 8000));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        CoreServiceConnector.INSTANCE.connect();
        // The incoming-call tests rely on both conditions: the socket connection and the call
        // switch in the notification settings.
        assertTrue(Backend.await(() -> server.socket().isConnected(me) && SettingsStore.INSTANCE.getNotificationSettings().callSwitch, 8000));
    }

    @Test
    public void call1_calleeWithAPriceIsConfirmedRungTalkedToAndCharged() throws Exception {
        // With a price of 10 and a balance of 100, the dispatch screen must ask for confirmation
        // before the call goes out.
        peer.callPrice = 10;
        server.state().user(me).balance = 100;
        dispatch();
        // the price's confirmation (the main screen's own dialogs may show as well)
        assertTrue(Backend.await(() -> dialogSaying("10") != null, 8000));
        AlertDialog confirm = dialogSaying("10");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Takes the CallOutActivity the app started and creates CallOutService for it to bind.
        CallOutActivity screen = open(CallOutActivity.class, CallOutService.class);
        assertTrue(Backend.await(() -> server.socket().calls().size() == 1, 5000));
        SocketServer.Call call = server.socket().calls().get(0);
        assertEquals(peer.userId, call.calleeId);
        assertTrue(Backend.await(() -> "peer".equals(text(screen, R.id.tv_nickname)), 5000));
        // The peer accepts the call over the socket; the client then joins the RTC channel named
        // "call" plus the call id.
        server.socket().answerCall(peer.userId, true, null);
        assertTrue(Backend.await(() -> ("call" + call.callId).equals(AgoraManager.INSTANCE.getAgoraRtcEngine().getChannel()), 5000));
        // Simulates the peer joining the channel. The screen only switches to its speaking label
        // after this event.
        AgoraManager.INSTANCE.getAgoraRtcEngine().getEventHandler().onUserJoined(peer.userId, 0);
        assertTrue(Backend.await(() -> screen.getString(R.string.is_speaking).equals(text(screen, R.id.tv_call_duration)), 5000));

        tap(screen, R.id.iv_hangup);
        assertTrue(Backend.await(() -> call.state == SocketServer.Call.ENDED && screen.isFinishing(), 5000));
        assertEquals(me, call.endedBy);
        // The server records a charge of 5 for this call, and the balance drops by exactly that
        // amount: 100 - 5 = 95.
        assertEquals(5, call.charged);
        assertEquals(95, server.state().user(me).balance);
    }

    @Test
    public void call2_core12_incomingCallRingsIsAnsweredAndHungUp() throws Exception {
        // The server rings me from the peer; the app reacts by starting CallInActivity, which
        // open() picks up.
        SocketServer.Call call = server.socket().placeCall(peer.userId, me);

        CallInActivity screen = open(CallInActivity.class, CallInService.class);
        assertTrue(Backend.await(() -> "peer".equals(text(screen, R.id.tv_nickname)), 5000));
        tap(screen, R.id.iv_answer_call);
        assertTrue(Backend.await(() -> ("call" + call.callId).equals(AgoraManager.INSTANCE.getAgoraRtcEngine().getChannel()), 5000));
        AgoraManager.INSTANCE.getAgoraRtcEngine().getEventHandler().onUserJoined(peer.userId, 0);
        assertTrue(Backend.await(() -> screen.getString(R.string.is_speaking).equals(text(screen, R.id.tv_call_duration)), 5000));
        // Answering and then the peer joining leaves the server's call in the TALKING state.
        assertEquals(SocketServer.Call.TALKING, call.state);

        tap(screen, R.id.iv_hangup);
        assertTrue(Backend.await(() -> call.state == SocketServer.Call.ENDED && screen.isFinishing(), 5000));
        assertEquals(me, call.endedBy);
    }

    @Test
    public void core12_call2_callInTheBackgroundIsNotifiedAndRejectedWithAReply() throws Exception {
        // Stops both screens so that the incoming call arrives while the app is in the background.
        // The test expects a notification, not a screen.
        launch.pause().stop();
        main.pause().stop();
        SocketServer.Call call = server.socket().placeCall(peer.userId, me);
        assertTrue(Backend.await(() -> !shadowOf(notifications()).getAllNotifications().isEmpty(), 5000));
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("peer", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The pending call held by CallState must be the one the server placed.
        assertEquals(call.callId, CallState.INSTANCE.getPendingCall().callId);

        // The intent that tapping the notification would start.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        // The service is hosted before the screen is built, so the screen's bind finds its binder.
        host(CallInService.class);
        CallInActivity screen = Robolectric.buildActivity(CallInActivity.class, tapped).setup().get();
        assertTrue(Backend.await(() -> "peer".equals(text(screen, R.id.tv_nickname)), 5000));
        tap(screen, R.id.iv_hangup);
        AlertDialog reasons = dialog();
        // The first canned reply. Choosing item 0 in the reasons list sends it.
        String reply = screen.getResources().getStringArray(R.array.call_reject_arrays)[0];
        shadowOf(reasons.getListView()).performItemClick(0);

        assertTrue(Backend.await(() -> call.state == SocketServer.Call.ENDED && screen.isFinishing(), 5000));
        assertEquals(reply, call.endReason);
        // Logs a second IM instance in as the peer, to read what the app sent it.
        TIMManager peerIm = TIMManager.getInstanceById("peer");
        peerIm.login(String.valueOf(peer.userId), ImState.sign(String.valueOf(peer.userId)), null);
        assertTrue(Backend.await(() -> peerIm.getConversation(TIMConversationType.C2C, String.valueOf(me)).getLastMsg() != null, 5000));
        TIMMessage received = peerIm.getConversation(TIMConversationType.C2C, String.valueOf(me)).getLastMsg();
        // The rejection reaches the peer twice: as the call's end reason and as the last text
        // message in the one-to-one conversation.
        assertEquals(reply, ((TIMTextElem) received.getElement(0)).getText());
    }

    @Test
    public void call7_minimisedCallGoesToTheFloatWindowAndComesBack() throws Exception {
        SocketServer.Call call = server.socket().placeCall(peer.userId, me);
        CallInActivity screen = talking();
        CallInService service = (CallInService) hosted;
        // Allows overlays, so the app can add its float window when the call is minimised.
        ShadowSettings.setCanDrawOverlays(true);
        tap(screen, R.id.iv_push_top);
        // Passes the service the start intents the minimise produced. Without this, Robolectric
        // never calls onStartCommand, and the service would not learn it is in the background.
        deliverStarts(service);
        assertTrue(service.isInBackground());
        View floatView = floatWindow();
        assertNotNull("no float window", floatView);

        floatView.performClick();
        // Tapping the float window starts CallInActivity again, flagged as a background call.
        Intent back = next(CallInActivity.class);
        assertTrue(back.getBooleanExtra("is_background_call", false));
        CallInActivity again = Robolectric.buildActivity(CallInActivity.class, back).setup().get();
        assertTrue(Backend.await(() -> again.getString(R.string.is_speaking).equals(text(again, R.id.tv_call_duration))
                || text(again, R.id.tv_call_duration).matches("\\d\\d:\\d\\d"), 5000));
        // Delivers the starts made when the screen came back, after which the float window must be
        // gone.
        deliverStarts(service);
        assertNull(floatWindow());
        assertEquals(SocketServer.Call.TALKING, call.state);

        server.socket().hangUp(peer.userId);
        assertTrue(Backend.await(again::isFinishing, 5000));
    }

    @Test
    public void call3_randomMatchPairsTwoWaitingUsersWhoLightUpLikeAndQuit() throws Exception {
        CallEndpoints matches = server.socket().matches();
        matches.beatTime = 1;
        GarrotorActivity screen = startMatching();
        // Acts as the peer on the match endpoint, so that two users are waiting and can be paired.
        matches.as(peer.userId, CallEndpoints.MATCH_START);
        assertTrue(Backend.await(() -> matches.matches().size() == 1 && matches.matches().get(0).joined.contains(me), 5000));
        CallEndpoints.Match match = matches.matches().get(0);
        assertEquals(match.channelId, AgoraManager.INSTANCE.getAgoraRtcEngine().getChannel());
        matches.as(peer.userId, CallEndpoints.MATCH_JOINED, "callId", match.callId);
        AgoraManager.INSTANCE.getAgoraRtcEngine().getEventHandler().onUserJoined(peer.userId, 0);
        // Before either side lights up, the partner shows only as "#" and the call id modulo
        // 10000. For example, call id 12345 shows as "#2345".
        assertTrue(Backend.await(() -> ("#" + match.callId % 10000).equals(text(screen, R.id.tv_nickname))
                && screen.findViewById(R.id.tv_light).getVisibility() == View.VISIBLE, 5000));

        tap(screen, R.id.tv_light);
        matches.as(peer.userId, CallEndpoints.MATCH_LIGHT, "callId", match.callId);
        assertTrue(Backend.await(() -> "peer".equals(text(screen, R.id.tv_nickname)), 5000));
        // Both sides have lit up, which is what reveals the partner's real name.
        assertEquals(2, match.lit.size());
        tap(screen, R.id.tv_like);
        assertTrue(Backend.await(() -> server.state().follows(me, peer.userId) && !screen.findViewById(R.id.tv_like).isEnabled(), 5000));

        tap(screen, R.id.iv_quit);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(() -> match.endedBy == me && screen.isFinishing(), 5000));
        assertEquals(java.util.Collections.singletonList(peer.userId), matches.waiting());
    }

    @Test
    public void call3_changingPartnerEndsTheMatchAndPairsWithTheNextWaitingUser() throws Exception {
        CallEndpoints matches = server.socket().matches();
        GarrotorActivity screen = startMatching();
        matches.as(peer.userId, CallEndpoints.MATCH_START);
        assertTrue(Backend.await(() -> matches.matches().size() == 1 && matches.matches().get(0).joined.contains(me), 5000));
        CallEndpoints.Match first = matches.matches().get(0);
        AgoraManager.INSTANCE.getAgoraRtcEngine().getEventHandler().onUserJoined(peer.userId, 0);

        tap(screen, R.id.tv_substitution);
        // Changing partner ends the first match, with me as the one who ended it, and puts both
        // users back in the pool.
        assertTrue(Backend.await(() -> first.endedBy == me && matches.waiting().contains(me) && matches.waiting().contains(peer.userId), 5000));
        // The peer leaves the pool, so the next pairing can only be with the third user.
        matches.as(peer.userId, CallEndpoints.MATCH_LEAVE);
        User third = server.state().createUser("13800000003", "secret3").user;
        matches.as(third.userId, CallEndpoints.MATCH_START);
        assertTrue(Backend.await(() -> matches.matches().size() == 2 && matches.matches().get(1).joined.contains(me), 5000));
        CallEndpoints.Match next = matches.matches().get(1);
        assertEquals(third.userId, next.other(me));
        // The client has moved to the new match's channel.
        assertEquals(next.channelId, AgoraManager.INSTANCE.getAgoraRtcEngine().getChannel());
        tap(screen, R.id.iv_quit);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(() -> next.endedBy == me && screen.isFinishing(), 5000));
    }

    @Test
    public void call3_reportingThePartnerSendsTheReportAndChangesPartner() throws Exception {
        CallEndpoints matches = server.socket().matches();
        GarrotorActivity screen = startMatching();
        matches.as(peer.userId, CallEndpoints.MATCH_START);
        assertTrue(Backend.await(() -> matches.matches().size() == 1 && matches.matches().get(0).joined.contains(me), 5000));
        CallEndpoints.Match first = matches.matches().get(0);
        AgoraManager.INSTANCE.getAgoraRtcEngine().getEventHandler().onUserJoined(peer.userId, 0);

        tap(screen, R.id.iv_report);
        android.support.v4.app.DialogFragment reasons = (android.support.v4.app.DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("report");
        RecyclerView list = reasons.getView().findViewById(R.id.recycler_reason);
        // Measures and lays the list out at 1000 by 2000, because a RecyclerView creates no child
        // rows until it is laid out, and the loop below would find nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        View advert = null;
        // Searches the laid-out rows for the one whose reason text is the chosen reason.
        for (int i = 0; i < list.getChildCount() && advert == null; i++) {
            advert = "牛皮癣小广告".equals(text(list.getChildAt(i), R.id.tv_report_reason)) ? list.getChildAt(i) : null;
        }
        advert.performClick();
        // A single report both records the complaint and ends the current match.
        assertTrue(Backend.await(() -> server.state().discovery().reports().size() == 1 && first.endedBy == me, 5000));
        Discovery.Report report = server.state().discovery().reports().get(0);
        assertEquals(String.valueOf(peer.userId), report.identification);
        // Text id 2 and source 1 are the values recorded for this reason from the match screen.
        assertEquals(2, report.textId);
        assertEquals(1, report.source);
        tap(screen, R.id.iv_quit);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(() -> screen.isFinishing() && !matches.waiting().contains(me), 5000));
    }

    @Test
    public void call4_matchMenuOpensTheMatchPreferenceEditor() throws Exception {
        GarrotorActivity screen = startMatching();
        ShadowSettings.setCanDrawOverlays(true);
        tap(screen, R.id.iv_edit_label);
        // Item 1 of the menu opens the label editor with edit type 2.
        shadowOf(dialog().getListView()).performItemClick(1);

        Intent editor = next(EditLabelsActivity.class);
        assertEquals(2, editor.getIntExtra("editLabelType", 0));
        // The match screen's starts are passed to the service, which shows the float window while
        // the editor is in front.
        deliverStarts(hosted);
        assertNotNull(floatWindow());
        tap(screen, R.id.iv_quit);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Quitting leaves the pool empty.
        assertTrue(Backend.await(() -> screen.isFinishing() && server.socket().matches().waiting().isEmpty(), 5000));
    }

    @Test
    public void call6_backgroundPickedDuringACallIsUploadedAndShown() throws Exception {
        SocketServer.Call call = server.socket().placeCall(peer.userId, me);
        // Builds the controller without setting it up yet. It is kept so that newIntent can later
        // be delivered to this same screen.
        ActivityController<CallInActivity> callScreen = Robolectric.buildActivity(CallInActivity.class, next(CallInActivity.class));
        CallInService service = host(CallInService.class);
        CallInActivity screen = talking(callScreen.setup().get());
        // Writes a 40 by 60 JPEG into the cache to serve as the photo picked from the album.
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        tap(screen, R.id.iv_call_bg);
        Intent open = next(CallSettingActivity.class);
        assertEquals(CallInActivity.class.getName(), open.getStringExtra("from"));
        CallSettingActivity setting = Robolectric.buildActivity(CallSettingActivity.class, open).setup().get();
        // On opening, the setting screen starts the album picker for a result.
        ShadowActivity.IntentForResult album = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(AlbumCompatActivity.class.getName(), album.intent.getComponent().getClassName());
        // Returns the photo's path as the album's result. The setting screen then starts the
        // cropper for a result.
        shadowOf(setting).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("album_result", new ArrayList<>(java.util.Collections.singletonList(photo.getPath()))));
        ShadowActivity.IntentForResult crop = shadowOf(setting).getNextStartedActivityForResult();
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Places the photo at the cropper's output path, because no cropper runs here, then
        // returns the crop result.
        Files.copy(photo.toPath(), new File(cropped.getPath()).toPath());
        shadowOf(setting).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));

        // The setting screen starts CallInActivity again, and that intent is delivered to the
        // existing screen as a new intent.
        callScreen.newIntent(next(CallInActivity.class));
        // The service now shows the cropped file, as a file URI, as my own background.
        assertEquals(Uri.fromFile(new File(cropped.getPath())).toString(), service.getSelfBackgroundUrl());
        assertTrue(Backend.await(() -> UserDao.INSTANCE.getUser().blockingFirst().callBackground != null, 8000));
        String local = UserDao.INSTANCE.getUser().blockingFirst().callBackground;
        // The bytes the server stored for my background equal the local file saved in the user
        // record.
        assertArrayEquals(Files.readAllBytes(new File(local).toPath()), server.state().upload(server.state().user(me).callBackground));
        assertEquals(SocketServer.Call.TALKING, call.state);
        server.socket().hangUp(peer.userId);
        assertTrue(Backend.await(screen::isFinishing, 5000));
    }

    @Test
    public void call5_meTabsHistoryListsPastMatchesWhereAPartnerIsLikedAndReported() throws Exception {
        CallEndpoints matches = server.socket().matches();
        matches.as(me, CallEndpoints.MATCH_START);
        matches.as(peer.userId, CallEndpoints.MATCH_START);
        CallEndpoints.Match match = matches.matches().get(0);
        matches.as(me, CallEndpoints.MATCH_JOINED, "callId", match.callId);
        matches.as(peer.userId, CallEndpoints.MATCH_JOINED, "callId", match.callId);
        matches.as(peer.userId, CallEndpoints.MATCH_LIGHT, "callId", match.callId);
        matches.as(me, CallEndpoints.MATCH_LEAVE, "callId", match.callId);

        // Hosts the Me tab in a plain AppCompatActivity so that its call-record entry can be
        // tapped.
        android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
        android.support.v4.app.Fragment tab = TabMineFragment.Companion.create();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        tab.getView().findViewById(R.id.fl_call_record).performClick();
        CallHistoryActivity screen = Robolectric.buildActivity(CallHistoryActivity.class, next(CallHistoryActivity.class)).setup().get();
        assertTrue(Backend.await(() -> row(screen) != null && "peer".equals(text(row(screen), R.id.remote_nickname)), 8000));
        // The row's like label before liking. After the tap, the label changes, a follow is
        // recorded and a toast appears.
        assertEquals("喜欢", text(row(screen), R.id.remote_fav));
        row(screen).findViewById(R.id.remote_fav).performClick();
        assertTrue(Backend.await(() -> row(screen) != null && "已喜欢".equals(text(row(screen), R.id.remote_fav)), 8000));
        assertTrue(server.state().follows(me, peer.userId));
        assertEquals("相互喜欢即可成为好友", ShadowToast.getTextOfLatestToast());

        row(screen).findViewById(R.id.remote_report).performClick();
        ShadowActivity.IntentForResult report = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SpamActivity.class.getName(), report.intent.getComponent().getClassName());
        assertEquals(String.valueOf(peer.userId), report.intent.getStringExtra("spamId"));
        // The report opens SpamActivity for the partner's id, with a from value of 4.
        assertEquals(4, report.intent.getIntExtra("from", 0));
    }

    @Test
    public void call1_aShortBalanceOffersTheWalletAndABusyCalleeRefusesTheCall() throws Exception {
        peer.callPrice = 10;
        // A balance of 9 is below the price of 10.
        server.state().user(me).balance = 9;
        CallDispatchActivity gate = dispatch();
        // Accepts the price, after which the insufficient-balance dialog is expected.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String notEnough = gate.getString(R.string.your_balance_is_not_enough_for_calling);
        assertTrue(Backend.await(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && notEnough.equals(String.valueOf(message.getText()));
        }, 5000));
        AlertDialog recharge = dialog();
        recharge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Its positive button opens the wallet and finishes the dispatch screen, and no call
        // reaches the server.
        next(WalletActivity.class);
        assertTrue(gate.isFinishing());
        assertTrue(server.socket().calls().isEmpty());

        peer.callPrice = 0;
        User third = server.state().createUser("13800000003", "secret3").user;
        // With the peer already on a call with a third user, my free call is refused. The screen
        // closes with a toast, and the server's only call is the other one.
        SocketServer.Call other = server.socket().placeCall(third.userId, peer.userId);
        dispatch();
        CallOutActivity screen = open(CallOutActivity.class, CallOutService.class);
        assertTrue(Backend.await(() -> screen.isFinishing() && "对方正在通话中".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(java.util.Collections.singletonList(other), server.socket().calls());
    }

    @Test
    public void core12_call1_whileMatchingIncomingCallsAreRejectedAsBusyAndNoneIsPlaced() throws Exception {
        GarrotorActivity match = startMatching();
        SocketServer.Call call = server.socket().placeCall(peer.userId, me);
        assertTrue(Backend.await(() -> call.state == SocketServer.Call.ENDED, 5000));
        assertEquals(me, call.endedBy);
        assertEquals("对方不方便接听电话", call.endReason);

        CallDispatchActivity gate = dispatch();
        // Placing a call while matching is refused at the dispatch screen, which finishes at once.
        // The server still holds only the incoming call.
        assertTrue(gate.isFinishing());
        assertEquals(gate.getString(R.string.call_busy_call), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.socket().calls().size());
        tap(match, R.id.iv_quit);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(() -> match.isFinishing() && server.socket().matches().waiting().isEmpty(), 5000));
    }

    @Test
    public void call3_aSealedUserIsOfferedTheWalletInsteadOfAMatch() throws Exception {
        // Seals me on the match endpoint with a reason. The reason comes back as the gate dialog's
        // message.
        server.socket().matches().seal(me, "sealed for a day");
        GarrotorDispatchActivity gate = Robolectric.buildActivity(GarrotorDispatchActivity.class, new Intent(app, GarrotorDispatchActivity.class)).setup().get();
        AlertDialog seal = dialog();
        assertEquals("sealed for a day", String.valueOf(((TextView) seal.findViewById(android.R.id.message)).getText()));
        seal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        next(WalletActivity.class);
        assertTrue(gate.isFinishing());
        assertTrue(server.socket().matches().waiting().isEmpty());
    }

    // ---- helpers

    /** The chat's call button on the peer: CallDispatchActivity as its ARouter route opens it. */
    private CallDispatchActivity dispatch() {
        // Carries the extras the chat's call button sends: the peer's id as remoteId and its name
        // as remoteName.
        android.os.Bundle contact = new android.os.Bundle();
        contact.putInt("remoteId", peer.userId);
        contact.putString("remoteName", "peer");
        return Robolectric.buildActivity(CallDispatchActivity.class, routed("/call/CallDispatchActivity", contact)).setup().get();
    }

    /** The first row of the call history list, or null while the list shows only its footer. */
    private static View row(CallHistoryActivity screen) {
        RecyclerView list = ((SwipeRefreshTableView) screen.findViewById(R.id.table_view_new_call_record_list)).getRecyclerView();
        // null when the list has no children or its first child has no nickname view, which is the
        // footer-only case.
        return list.getChildCount() == 0 || list.getChildAt(0).findViewById(R.id.remote_nickname) == null ? null : list.getChildAt(0);
    }

    /** The incoming call (the next CallInActivity the app started) answered and talking. */
    private CallInActivity talking() {
        // Takes the started call screen, hosts the service, then answers through talking(screen).
        Intent intent = next(CallInActivity.class);
        host(CallInService.class);
        return talking(Robolectric.buildActivity(CallInActivity.class, intent).setup().get());
    }

    /**
     * Waits for the caller's name, answers, waits until a channel is joined, simulates the peer
     * joining, then waits until the hosted service reports it is connected. The hosted field must
     * hold a CallInService, so host(CallInService.class) has to run first.
     */
    private CallInActivity talking(CallInActivity screen) {
        assertTrue(Backend.await(() -> "peer".equals(text(screen, R.id.tv_nickname)), 5000));
        tap(screen, R.id.iv_answer_call);
        assertTrue(Backend.await(() -> AgoraManager.INSTANCE.getAgoraRtcEngine().getChannel() != null, 5000));
        AgoraManager.INSTANCE.getAgoraRtcEngine().getEventHandler().onUserJoined(peer.userId, 0);
        assertTrue(Backend.await(((CallInService) hosted)::isConnected2, 5000));
        return screen;
    }

    /** The discovery tab's match button: GarrotorDispatchActivity checks with the backend, then the match screen waits in the pool. */
    private GarrotorActivity startMatching() {
        // The gate checks with the backend and then starts the match screen; open() takes that
        // screen and hosts the match service.
        Robolectric.buildActivity(GarrotorDispatchActivity.class, new Intent(app, GarrotorDispatchActivity.class)).setup();
        GarrotorActivity screen = open(GarrotorActivity.class, GarrotorService.class);
        assertTrue(Backend.await(() -> server.socket().matches().waiting().contains(me), 5000));
        return screen;
    }

    /** The screen the app started, opened as Android opens it, with the call service it binds created as Android creates it. */
    private <A extends Activity> A open(Class<A> screen, Class<? extends Service> service) {
        Intent intent = next(screen);
        // The service is hosted before setup, because the screen binds to it while it is being
        // created and started.
        host(service);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static AlertDialog dialogSaying(String text) {
        // Scans every dialog shown so far, not just the latest one, and returns the first showing
        // AlertDialog whose message contains the text, or null.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.isShowing() && d instanceof AlertDialog ? d.findViewById(android.R.id.message) : null;
            if (message != null && String.valueOf(message.getText()).contains(text)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * Waits up to 8000 ms for the latest dialog to be a showing AlertDialog with no iv_calling
     * view in it.
     */
    private static AlertDialog dialog() {
        // not the gate's waiting dialog, which may still show while the server answers
        assertTrue(Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.iv_calling) == null, 8000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent next(Class<? extends Activity> screen) {
        // Polls for up to 8000 ms. Started intents for other activities at the head of the queue
        // are consumed and dropped until one for this screen is at the head, so a later next()
        // cannot find those dropped intents.
        assertTrue("no " + screen.getSimpleName() + " started", Backend.await(() -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            while (i != null && !screen.getName().equals(i.getComponent().getClassName())) {
                shadowOf(app).getNextStartedActivity();
                i = shadowOf(app).peekNextStartedActivity();
            }
            return i != null;
        }, 8000));
        // Pops the matching intent, so the same screen can be awaited again later.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Android creates a service on the first start or bind and hands every bind its binder; Robolectric creates none. */
    @SuppressWarnings("unchecked")
    private <S extends Service> S host(Class<S> type) {
        Intent intent = new Intent(app, type);
        // Creates the service and registers its onBind binder for an intent naming this service,
        // so the app's bindService for it connects to this instance.
        S service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        hosted = service;
        // Counts the services started so far and sets starts to that count, so that deliverStarts
        // skips intents sent before this service existed.
        starts = 0;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            starts++;
        }
        return service;
    }

    /** Android hands each startService of the app to the running service's onStartCommand. */
    private void deliverStarts(Service service) {
        List<Intent> all = shadowOf(app).getAllStartedServices();
        // Goes through each start not yet handled, passing only those addressed to this service's
        // class, with a start id equal to its position plus 1. For example, with 3 starts before
        // host and 2 after, it delivers positions 3 and 4 with ids 4 and 5.
        for (; starts < all.size(); starts++) {
            Intent i = all.get(starts);
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getClass().getName())) {
                service.onStartCommand(i, 0, starts + 1);
            }
        }
        Backend.await(() -> true, 0);
    }

    /** The view the app added to the window manager as its float window, or null. */
    private View floatWindow() {
        // Checks every view the app added to the window manager and returns the first
        // FloatCallView.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof FloatCallView) {
                return v;
            }
        }
        return null;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The chat's call button: ARouter to /call/CallDispatchActivity with the contact. */
    private static Intent routed(String path, android.os.Bundle extras) {
        // completion fills in the destination class from ARouter's route table. The result is an
        // explicit intent to that class, carrying the postcard's extras.
        Postcard postcard = ARouter.getInstance().build(path).with(extras);
        LogisticsCenter.completion(postcard);
        return new Intent(RuntimeEnvironment.getApplication(), postcard.getDestination()).putExtras(postcard.getExtras());
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // String.valueOf turns the view's text into a plain String, so the callers can compare it
        // with equals or a regular expression.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    private static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        // Fails the test if the id is not in the screen, instead of failing with a null pointer on
        // the click.
        assertNotNull(view);
        view.performClick();
        Backend.await(() -> true, 0);
    }
}
