/*
 * Exercises the greetings box and the voice greeting dialog against the stub backend and stub IM.
 * setUp creates me, alice and bob, records every message alice's IM receives in aliceGot, and
 * builds a MainActivity. greeted() seeds two greets in server state, and box() opens
 * GreetListActivity with the extras the chat tab's greeting row passes, then waits for both rows.
 * Helpers open a row (open), find its reasons list (dissReasons), or open the greeting dialog from
 * a live-ended screen (greetingDialog). The tests then check the server's state and recorded
 * requests.
 */
package imchat;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iflytek.cloud.SpeechRecognizer;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.callmap.AudioPlayer;
import app.model.types.SpeechProvider;
import app.util.FileManager;
import app.util.HashUtil;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.zennerel.common.widget.GreetAudioRecordView;
import me.zennerel.core.model.user.PWUserModel;
import me.zennerel.im.activity.ChatActivity;
import me.zennerel.im.activity.GreetListActivity;
import me.zennerel.live.activity.LiveEndedActivity;
import stubserver.BackendState.Session;
import stubserver.ImState;
import stubserver.StubServer;
import testing.Backend;
import testing.Microphone;
import testing.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IM-5, IM-11, IM-26 … IM-31: the greetings box (list, play, like back, diss, report, chat) and the voice greeting dialog. */
@RunWith(RobolectricTestRunner.class)
public class GreetJobsTest {
    private static StubServer server;
    private Application app;
    private Session me;
    private Session alice;
    private Session bob;
    /**
     * A copy-on-write list lets the IM listener append messages while the test polls and reads the
     * list.
     */
    private final List<TIMMessage> aliceGot = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        server.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        me = Peers.me(server, "13800000001");
        alice = server.state().createUser("13800000002", "secret1");
        bob = server.state().createUser("13800000003", "secret1");
        aliceGot.clear();
        Peers.other(alice).addMessageListener(list -> {
            aliceGot.addAll(list);
            return false;
        });
        // the main screen loads the diss and report reasons
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** alice liked me with a voice greeting (uploaded to Qiniu), bob without one. */
    private void greeted() {
        server.state().follow(alice.user.userId, me.user.userId);
        // Stores three bytes under alice's voice key; the playback test later expects the cached
        // download to be exactly these 3 bytes.
        server.state().storeUpload("u" + alice.user.userId + "/2/v1", new byte[] {1, 2, 3});
        // Alice's greet has a source, the voice key, a text and the number 3; bob's greet, added
        // after hers, has no voice, no text and 0.
        server.state().im.addGreet(alice.user.userId, me.user.userId, "电台", "u" + alice.user.userId + "/2/v1", "听听我", 3);
        server.state().follow(bob.user.userId, me.user.userId);
        server.state().im.addGreet(bob.user.userId, me.user.userId, "搜索", null, null, 0);
    }

    /** The greetings box, opened as the chat tab's greeting row opens it. */
    private GreetListActivity box() {
        // The same extras the greeting row passes: unread_count 2, the greeting text and
        // like_count 2. The header count asserted later comes from like_count.
        Intent open = new Intent(app, GreetListActivity.class).putExtra("unread_count", 2L)
                .putExtra("greeting_text", "有2 个人悄悄喜欢了你。").putExtra("like_count", 2L);
        GreetListActivity box = Robolectric.buildActivity(GreetListActivity.class, open).setup().get();
        assertTrue(Backend.await(() -> rows(box).size() == 2, 5000));
        return box;
    }

    private static RecyclerView list(GreetListActivity box) {
        RecyclerView list = ((me.zennerel.common.widget.SwipeRefreshTableView) box.findViewById(R.id.swipe_table_layout)).getRecyclerView();
        // At 3000 px the list can lay out both rows even while one of them is opened and taller.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list;
    }

    private static List<String> rows(GreetListActivity box) {
        RecyclerView list = list(box);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children with a nickname view count as greeting rows; the result holds their
            // names, top first.
            TextView name = list.getChildAt(i).findViewById(R.id.tv_nick_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** Taps the row open and returns it. */
    private static View open(GreetListActivity box, String name) {
        // Two passes. The first finds the row, clicks its greeting area, waits 100 ms and breaks
        // off. The second lays the list out again and returns the freshly bound child, because the
        // click can change which child view shows the row. If the name appears in neither pass, it
        // throws.
        for (int pass = 0; pass < 2; pass++) {
            RecyclerView list = list(box);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView n = list.getChildAt(i).findViewById(R.id.tv_nick_name);
                if (n != null && name.equals(n.getText().toString())) {
                    if (pass == 0) {
                        list.getChildAt(i).findViewById(R.id.ll_greeting).performClick();
                        Backend.await(() -> false, 100);
                        break;
                    }
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no greeting from " + name);
    }

    /**
     * Depth-first search that returns the first RecyclerView at or below the view, or null if
     * there is none.
     */
    private static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView r = recycler(((ViewGroup) view).getChildAt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    @Test
    public void im27_im28_theBoxListsTheGreetingsAndPlaysAVoiceGreeting() throws Exception {
        greeted();
        GreetListActivity box = box();
        // Bob's greet, added after alice's, is listed first.
        assertEquals(bob.user.name, rows(box).get(0));
        assertEquals(alice.user.name, rows(box).get(1));
        // The header text is the resource string filled with the like_count of 2 that box()
        // passed.
        assertEquals(box.getString(R.string.im_greet_new_like_notification, 2L),
                ((TextView) box.findViewById(R.id.tv_greeting_like_num)).getText().toString());

        // The voice's download URL on the stub Qiniu host; its md5 names the file in the moment
        // audio cache directory.
        String url = "http://" + server.qiniuHost() + "/u" + alice.user.userId + "/2/v1";
        File cached = new File(FileManager.getMomentAudioDir(), HashUtil.md5String(url));
        // ShadowMediaPlayer plays a data source only if it has media info registered for it, so
        // the cache path gets a 3000 ms duration before the play click.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View row = open(box, alice.user.name);
        assertEquals("听听我", ((TextView) row.findViewById(R.id.tv_greeting_voice_text)).getText().toString());
        row.findViewById(R.id.ll_greeting_voice).performClick();
        assertTrue(Backend.await(() -> AudioPlayer.Companion.getInstance().isPlaying(), 5000));
        // A 3-byte cache file shows the voice was downloaded from the stored upload before
        // playing.
        assertEquals(3, cached.length());

        // leaving marks them read
        box.finish();
        // The greet at index 1 of my stored greets must no longer be unread once the box finishes.
        assertTrue(Backend.await(() -> !server.state().im.greets(me.user.userId).get(1).unread, 3000));
    }

    @Test
    public void im29_im5_likingBackMakesFriendsAndGreetsInTheChat() throws Exception {
        greeted();
        GreetListActivity box = box();
        // Liking alice back should make her IM receive exactly one message.
        open(box, alice.user.name).findViewById(R.id.fl_greeting_like).performClick();
        assertTrue(Backend.await(() -> aliceGot.size() == 1, 5000));
        // The relationship value the server stores between me and alice becomes 3.
        assertEquals(3, server.state().relationship(me.user.userId, alice.user.userId));
        // The message is a text greeting whose offline-push title is my name.
        assertEquals("Hi，很高兴认识你！", ((TIMTextElem) aliceGot.get(0).getElement(0)).getText());
        assertEquals(me.user.name, aliceGot.get(0).getOfflinePushSettings().getAndroidSettings().getTitle());
        // her voice greeting is kept in the chat with her
        List<TIMMessage> chat = new ArrayList<>();
        // Reads up to the 10 latest messages of the C2C conversation with alice. The callback
        // fills chat, and the fixed 50 ms wait gives it time to run.
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, String.valueOf(alice.user.userId))
                .getMessage(10, null, new TIMValueCallBack<List<TIMMessage>>() {
                    @Override
                    public void onSuccess(List<TIMMessage> list) {
                        chat.addAll(list);
                    }

                    @Override
                    public void onError(int code, String desc) {
                    }
                });
        Backend.await(() -> false, 50);
        String voice = null;
        for (TIMMessage m : chat) {
            if (m.getElement(0) instanceof TIMCustomElem) {
                // Decodes each custom element as UTF-8 and keeps the last one found.
                voice = new String(((TIMCustomElem) m.getElement(0)).getData(), "UTF-8");
            }
        }
        assertNotNull(voice);
        // The stored custom message must be msgType 903 and carry her greeting's text.
        assertTrue(voice.contains("\"msgType\":903") && voice.contains("听听我"));

        // IM-31: the replied row offers the chat
        View row = open(box, alice.user.name);
        row.findViewById(R.id.fl_greeting_send_msg).performClick();
        // Screens.next returns the screen the send-message button started, which must be a chat
        // with alice as the contact.
        Intent chatScreen = Screens.next(box);
        assertEquals(ChatActivity.class.getName(), chatScreen.getComponent().getClassName());
        assertEquals(alice.user.userId, ((PWUserModel) chatScreen.getParcelableExtra("contact")).userId);
    }

    /** Taps diss on the greeting from name and lays out the reasons dialog's list. */
    private RecyclerView dissReasons(GreetListActivity box, String name) {
        // The diss button opens the reasons dialog, found by the "greetingDialog" tag after a 100
        // ms wait.
        open(box, name).findViewById(R.id.fl_greeting_diss).performClick();
        Backend.await(() -> false, 100);
        DialogFragment reasons = (DialogFragment) box.getSupportFragmentManager().findFragmentByTag("greetingDialog");
        // The dialog's list is located by searching its views, then laid out at 480 by 1600 so its
        // reason rows exist.
        RecyclerView list = recycler(reasons.getView());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    @Test
    public void im30_aDissedGreetingLeavesTheBoxAndAReportSendsItsText() {
        greeted();
        GreetListActivity box = box();
        RecyclerView list = dissReasons(box, bob.user.name);
        // Picking the first reason removes bob's greet from the box and from the server. The
        // follow request is sent with isLike false.
        list.getChildAt(0).performClick();
        assertTrue(Backend.await(() -> rows(box).size() == 1, 5000));
        assertEquals(1, server.state().im.greets(me.user.userId).size());
        assertEquals("false", server.requests("POST", "v1/users/follow/" + bob.user.userId).get(0).param("isLike"));

        // the last reason is the own-words report
        list = dissReasons(box, alice.user.name);
        // The last row of the reasons list opens the own-words dialog tagged "custom".
        list.getChildAt(list.getChildCount() - 1).performClick();
        Backend.await(() -> false, 100);
        DialogFragment custom = (DialogFragment) box.getSupportFragmentManager().findFragmentByTag("custom");
        Screens.type(custom.getView().findViewById(R.id.et_custom_reasons), "一直发骚扰信息");
        custom.getView().findViewById(R.id.tv_custom_send).performClick();
        // Sending posts exactly one spam report. Its content is the typed text and its
        // identification is alice's id.
        assertTrue(Backend.await(() -> server.requests("POST", "v1/spam").size() == 1, 5000));
        StubServer.StubRequest report = server.requests("POST", "v1/spam").get(0);
        assertEquals("一直发骚扰信息", report.param("content"));
        assertEquals(String.valueOf(alice.user.userId), report.param("identification"));
        // After the report alice's greet is gone too, and the empty box finishes itself.
        assertTrue(Backend.await(() -> server.state().im.greets(me.user.userId).isEmpty(), 3000));
        assertTrue(Backend.await(box::isFinishing, 5000));
    }

    @Test
    public void im29_likingBackAfterADissMarksTheLikedGreetingReplied() {
        greeted();
        GreetListActivity box = box();
        RecyclerView list = dissReasons(box, bob.user.name);
        // Dissing bob first leaves alice's greet as the only row before she is liked back.
        list.getChildAt(0).performClick();
        assertTrue(Backend.await(() -> rows(box).size() == 1, 5000));

        open(box, alice.user.name).findViewById(R.id.fl_greeting_like).performClick();
        assertTrue(Backend.await(() -> aliceGot.size() == 1, 5000));
        // her row, now the first, offers the chat
        assertTrue(Backend.await(() -> list(box).getChildAt(0).findViewById(R.id.fl_greeting_send_msg).getVisibility() == View.VISIBLE, 3000));
    }

    /** The voice greeting dialog as the screen of Alice's ended live asks for it. */
    private DialogFragment greetingDialog() {
        // The live-ended screen gets alice as the live's owner, so the greeting it records goes to
        // her.
        Intent ended = new Intent(app, LiveEndedActivity.class).putExtra("ownerId", alice.user.userId)
                .putExtra("ownerName", alice.user.name);
        LiveEndedActivity screen = Robolectric.buildActivity(LiveEndedActivity.class, ended).setup().get();
        // The second argument is asserted later as the stored greet's source.
        screen.showCallGreetingDialog("", "声优的电台");
        Backend.await(() -> false, 200);
        // The dialog is the fragment tagged "greet" on the live-ended screen, looked up after a
        // 200 ms wait.
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("greet");
    }

    @Test
    public void im11_im26_theVoiceGreetingDialogOtherScreensAskForUploadsTheRecording() throws Exception {
        DialogFragment dialog = greetingDialog();
        assertNotNull(dialog);

        View start = dialog.getView().findViewById(R.id.fl_audio_start);
        // The fake microphone feeds silence while the dialog records.
        Microphone.hearSilence();
        start.performClick();
        Backend.await(() -> false, 1500);
        // After a real 1.5 s wait, the main looper is advanced 4 s, past the three-second shortest
        // greeting, before the second click stops the recording.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        start.performClick();
        // Waits up to 8 s for the recording view's file to be written before sending.
        assertTrue(Microphone.awaitWritten(dialog.getView().findViewById(R.id.irv_audio), 8000));
        dialog.getView().findViewById(R.id.tv_audio_send).performClick();
        // The greet is stored under alice as recipient, from me, with the dialog's source and a
        // voice key that has an upload behind it.
        assertTrue(Backend.await(() -> !server.state().im.greets(alice.user.userId).isEmpty(), 8000));
        ImState.Greet greet = server.state().im.greets(alice.user.userId).get(0);
        assertEquals(me.user.userId, greet.from);
        assertEquals("声优的电台", greet.source);
        assertNotNull(server.state().upload(greet.voice));
    }

    @Test
    public void im26_aVoiceGreetingStoppedAtTheShortestLengthIsSentWithItsRecognisedText() throws Exception {
        DialogFragment dialog = greetingDialog();

        // iFlytek dictates the greeting; three seconds, the shortest greeting, counted on a clock
        // that the ring's animation does not run ahead
        ((GreetAudioRecordView) dialog.getView().findViewById(R.id.irv_audio)).asrMode = SpeechProvider.IFLYTEK.getCode();
        // The canned dictation result; its single word is what the stored greet's content must
        // equal.
        SpeechRecognizer.setNextResult("{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"你好呀\"}]}]}");
        ShadowChoreographer.setPaused(true);
        View start = dialog.getView().findViewById(R.id.fl_audio_start);
        start.performClick();
        // Advances the looper exactly three seconds, the shortest greeting, then stops recording.
        // One more second lets the stop complete before sending.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        start.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(Microphone.awaitWritten(dialog.getView().findViewById(R.id.irv_audio), 8000));
        dialog.getView().findViewById(R.id.tv_audio_send).performClick();
        assertTrue(Backend.await(() -> !server.state().im.greets(alice.user.userId).isEmpty(), 8000));
        assertEquals("你好呀", server.state().im.greets(alice.user.userId).get(0).content);
    }
}
