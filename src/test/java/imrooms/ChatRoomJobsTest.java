/*
 * Robolectric tests that drive the app's group chat room screens against a stub backend, which is
 * started once per class and reset before each test. Each test logs in "me" and creates two
 * mutually following friends, then builds rooms directly in the backend state. Other members get
 * their own IM contexts from imAs, and inbox collects what those contexts receive. Tests read what
 * the app shows with rows, row, texts and shows, which lay a list out at phone size and flatten
 * each row's TextViews into one string. Most checks poll with Backend.await; the ones that wait on
 * a predicate that is always false are fixed pauses.
 */
package imrooms;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.imsdk.IMServerGroups;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupSelfInfo;
import com.yalantis.ucrop.UCrop;

import org.json.JSONObject;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.packet.CoreServiceConnector;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.LaunchActivity;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.zennerel.common.activity.AlbumCompatActivity;
import me.zennerel.common.activity.SpamActivity;
import me.zennerel.core.model.im.ChatRoomInfo;
import me.zennerel.im.activity.ChatRoomActivity;
import me.zennerel.im.activity.ChatRoomCreateActivity;
import me.zennerel.im.activity.ChatRoomLaunchActivity;
import me.zennerel.im.activity.ChatRoomListActivity;
import me.zennerel.im.activity.ChatRoomMemberListActivity;
import me.zennerel.im.activity.ChatRoomRedEnvelopeActivity;
import me.zennerel.im.activity.ChatRoomSettingActivity;
import me.zennerel.im.fragment.StickerGridFragment;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.ChatRooms.Packet;
import stubserver.ChatRooms.Room;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;
import testing.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IM-33 … IM-41: group chat rooms: open, send, red envelopes, settings, members, create, room list. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomJobsTest {
    /**
     * Static so one backend serves every test in the class; users() resets its state before each
     * test instead of restarting it.
     */
    private static StubServer server;
    private Application app;
    /**
     * The logged-in app user; tests create rooms with this user as owner or as a plain member.
     */
    private Session me;
    private User ann;
    private User bob;
    /**
     * Filled only by openSettings; tests hand it back to receiveResult so the room screen treats
     * the settings result as the answer to its own request.
     */
    private Intent settingsIntent;
    /**
     * Sessions of the users made by friend(), keyed by user id; imAs reads authorization from
     * here, so it only works for those users and not for me. A new map comes with each test
     * instance.
     */
    private final Map<Integer, Session> sessions = new HashMap<>();

    @BeforeClass
    public static void backend() {
        // Starts the stub server once for the whole class.
        server = Backend.start();
    }

    @Before
    public void users() {
        // Clears the backend before any user is created, so the users, rooms and packets a test
        // sees are the ones it makes itself.
        server.reset();
        // The Robolectric application the tests build intents against and grant permissions on.
        app = RuntimeEnvironment.getApplication();
        me = LoggedIn.user(server, "13800000001");
        // Distinct phone numbers give three separate backend users; ann and bob are both friends
        // of me.
        ann = friend("13800000002");
        bob = friend("13800000003");
    }

    /**
     * Creates a backend user with a fixed password, keeps its session for imAs, and makes it
     * follow me and be followed by me. The friend-picking screens in the tests below list users
     * set up this way.
     */
    private User friend(String phone) {
        Session session = server.state().createUser(phone, "secret1");
        sessions.put(session.user.userId, session);
        User user = session.user;
        server.state().follow(me.user.userId, user.userId);
        server.state().follow(user.userId, me.user.userId);
        return user;
    }

    /** Another member's IM client, logged in with the signature that user's app gets from the backend. */
    private TIMManager imAs(User user) throws Exception {
        // Asks the backend's IM token endpoint for this user's signature, as that user's app
        // would; baseUrl is joined directly with the path.
        HttpURLConnection token = (HttpURLConnection) new URL(server.baseUrl() + "v1/tim/token").openConnection();
        token.setRequestProperty("Authorization", sessions.get(user.userId).authorization());
        // Reads the whole response body as UTF-8 JSON and takes its "sig" field; an HTTP failure
        // throws here and fails the test.
        String sig = new JSONObject(new String(token.getInputStream().readAllBytes(), "UTF-8")).getString("sig");
        // A context of its own, keyed by user id, keeps this login apart from the app's default
        // TIMManager.getInstance() login.
        TIMManager im = TIMManager.getInstanceById("u" + user.userId);
        // No callback, so the login result is not checked here; any failure shows only later, as
        // messages that never arrive.
        im.login(String.valueOf(user.userId), sig, null);
        // The predicate is never true, so this is a fixed wait of about 50 ms for the login to go
        // through before the caller uses the context.
        Backend.await(() -> false, 50);
        return im;
    }

    /** A text as the other members' app sends it into a room: the text plus its sender's card. */
    private static TIMMessage roomText(User from, String text) {
        // Builds a room message with the text as element 0 and a custom card as element 1; tests
        // that read element 0 as a TIMTextElem rely on that order.
        TIMMessage msg = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        msg.addElement(elem);
        TIMCustomElem card = new TIMCustomElem();
        // The card JSON carries the sender's nickname, gender 1 and msgType 1; the name is placed
        // into the JSON as it stands.
        card.setData(("{\"user\":{\"nickname\":\"" + from.name + "\",\"gender\":1},\"msgType\":1}").getBytes());
        msg.addElement(card);
        return msg;
    }

    /**
     * Only roomId and name are set; that is the part of the room model these tests need when
     * opening a room.
     */
    private ChatRoomInfo roomModel(Room room) {
        ChatRoomInfo info = new ChatRoomInfo();
        info.roomId = room.roomId;
        info.name = room.name;
        return info;
    }

    private ChatRoomActivity openRoom(Room room) {
        // The room screen reads its room from the "roomModel" extra.
        Intent intent = new Intent(app, ChatRoomActivity.class).putExtra("roomModel", roomModel(room));
        // setup() runs the activity through create, start and resume, so its views exist and its
        // loading has begun when this returns.
        return Robolectric.buildActivity(ChatRoomActivity.class, intent).setup().get();
    }

    /** The texts of the rows the list shows, laid out as on a phone screen. */
    private static List<String> rows(RecyclerView list) {
        // Lays the list out 480 px wide and 4000 px tall so it binds as many rows as fit; rows
        // past 4000 px get no child view and are not seen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Child i of the list gives entry i, so row() can map an index in this list back to the
        // child view.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /**
     * Flattens a view's text depth first: a TextView gives its own text, a ViewGroup joins the
     * non-empty texts of its children with "|", and any other view gives "". For example, a row
     * holding a name view "Ann" and a message view "first" gives "Ann|first".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) {
                    // The separator goes only between non-empty parts, so empty child texts leave
                    // no stray bars.
                    sb.append(sb.length() == 0 ? "" : "|").append(t);
                }
            }
        }
        return sb.toString();
    }

    /**
     * True when every given text appears somewhere in the list's rows; with no texts it is true.
     * It lays the list out again on each call, so it can be polled while the list changes.
     */
    private static boolean shows(Activity activity, int listId, String... texts) {
        // Rows are joined with newlines, so a text without a newline can only match inside one
        // row.
        String all = String.join("\n", rows(activity.findViewById(listId)));
        for (String t : texts) {
            if (!all.contains(t)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void im33_openingARoomShowsItsHistoryInOrderTitledWithItsSizeAndTheOtherChatsUnreadCount() throws Exception {
        // Ann owns the room and me and bob are members, which makes three members and the "(3)" in
        // the expected title.
        Room room = server.state().chatRooms().create(ann.userId, "Weekend", null, Arrays.asList(me.user.userId, bob.userId));
        TIMManager annIm = imAs(ann);
        // Two room messages and one direct message to me are sent before the screen opens, so the
        // room ones must come as history and the direct one stays unread in another chat.
        annIm.getConversation(TIMConversationType.Group, room.roomId).sendMessage(roomText(ann, "first"), null);
        annIm.getConversation(TIMConversationType.Group, room.roomId).sendMessage(roomText(ann, "second"), null);
        annIm.getConversation(TIMConversationType.C2C, String.valueOf(me.user.userId)).sendMessage(roomText(ann, "hi"), null);
        // Fixed 100 ms pause so the sends reach the backend before the room screen loads its
        // history.
        Backend.await(() -> false, 100);

        ChatRoomActivity screen = openRoom(room);
        // Waits up to 8 s for both history texts to appear.
        assertTrue(Backend.await(() -> shows(screen, R.id.recycler_messages, "first", "second"), 8000));
        List<String> shown = rows(screen.findViewById(R.id.recycler_messages));
        // Row 0 holding "first" and row 1 holding "second" checks that history is shown oldest
        // first.
        assertTrue(shown.get(0).contains("first") && shown.get(1).contains("second"));
        // The title is the room name followed by the member count in brackets.
        assertTrue(Backend.await(() -> "Weekend(3)".equals(String.valueOf(screen.getTitle())), 5000));
        // C4: the badge counts the other chats' unread messages, not a start time
        TextView badge = screen.findViewById(R.id.tv_unread_message);
        // The badge shows the single direct message that ann sent to me, so its count is 1.
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        // A message sent while the room is open must be added to the list after the history.
        annIm.getConversation(TIMConversationType.Group, room.roomId).sendMessage(roomText(ann, "third"), null);
        assertTrue(Backend.await(() -> shows(screen, R.id.recycler_messages, "second", "third"), 5000));
    }

    /** Every message that reaches this IM client from now on. */
    private static List<TIMMessage> inbox(TIMManager im) {
        // The list is filled only from the moment the listener is added, so callers set it up
        // before the messages they want to count are sent.
        List<TIMMessage> got = new ArrayList<>();
        im.addMessageListener(msgs -> {
            got.addAll(msgs);
            return false;
        });
        return got;
    }

    /** The app starts (its splash loads the socket servers) and logs in to IM once its socket is authorised. */
    private void imLoggedIn() {
        // These permissions are granted before the start screen runs so the start flow does not
        // wait on a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Runs the start screen, which loads the socket servers, then connects the core service;
        // the IM login comes after the socket is authorised.
        Screens.startScreen();
        CoreServiceConnector.INSTANCE.connect();
        // Up to 8 s for the app's default IM instance to report me as its login user.
        assertTrue(Backend.await(() -> String.valueOf(me.user.userId).equals(TIMManager.getInstance().getLoginUser()), 8000));
    }

    /**
     * Opens the room and waits up to 8 s for the app's default IM instance to be logged in as me,
     * then pauses 200 ms more before the test acts.
     */
    private ChatRoomActivity openRoomLoggedIn(Room room) {
        ChatRoomActivity screen = openRoom(room);
        assertTrue(Backend.await(() -> String.valueOf(me.user.userId).equals(TIMManager.getInstance().getLoginUser()), 8000));
        Backend.await(() -> false, 200);
        return screen;
    }

    @Test
    public void im34_im38_textWithAnAtPickedMemberReachesTheOtherMembers() throws Exception {
        // Me owns this room, with ann and bob as members.
        Room room = server.state().chatRooms().create(me.user.userId, "Weekend", null, Arrays.asList(ann.userId, bob.userId));
        // Ann's inbox is set up before the room opens, so it counts only what the test sends.
        List<TIMMessage> annGot = inbox(imAs(ann));
        ChatRoomActivity screen = openRoomLoggedIn(room);

        // Typing "@" opens the member list to pick from (IM-38)
        EditText input = screen.findViewById(R.id.et_text_input);
        // Typing "@" alone makes the room screen start the member picker.
        Screens.type(input, "@");
        Intent pick = Screens.next(screen);
        // A missing "action" extra reads as 0 and fails this check.
        assertEquals(104, pick.getIntExtra("action", 0));
        ChatRoomMemberListActivity members = Robolectric.buildActivity(ChatRoomMemberListActivity.class, pick).setup().get();
        assertTrue(Backend.await(() -> row(members.findViewById(R.id.recycler_members), bob.name) != null, 5000));
        row(members.findViewById(R.id.recycler_members), bob.name).performClick();
        assertTrue(members.isFinishing());
        // Robolectric does not pass results between activities built separately, so the picker's
        // result is handed to the room screen by hand.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(members).getResultIntent());
        // The picked name replaces the typed "@" and ends with a space, so the field holds one "@"
        // and not two.
        assertEquals("@" + bob.name + " ", input.getText().toString());

        screen.findViewById(R.id.tv_send_text).performClick();
        // Sending clears the input field.
        assertEquals("", input.getText().toString());
        assertTrue(Backend.await(() -> annGot.size() == 1, 5000));
        // Ann's one received message carries the same text as its first element.
        assertEquals("@" + bob.name + " ", ((TIMTextElem) annGot.get(0).getElement(0)).getText());
        assertTrue(shows(screen, R.id.recycler_messages, "@" + bob.name));
    }

    @Test
    public void im34_imageStickerAndHeldVoiceReachTheOtherMembers() throws Exception {
        // Me owns the room, so the app's own sends are what ann receives, in the order they
        // happen.
        Room room = server.state().chatRooms().create(me.user.userId, "Weekend", null, Arrays.asList(ann.userId, bob.userId));
        List<TIMMessage> annGot = inbox(imAs(ann));
        ChatRoomActivity screen = openRoomLoggedIn(room);
        View panel = screen.findViewById(R.id.chat_bottom_view);

        // an image from the album
        panel.findViewById(R.id.iv_mode_image).performClick();
        Intent album = Screens.next(screen);
        assertEquals(AlbumCompatActivity.class.getName(), album.getComponent().getClassName());
        File photo = new File(app.getCacheDir(), "photo.png");
        // Three bytes are enough here; the file only has to exist at the path returned as the
        // album result.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        ArrayList<String> picked = new ArrayList<>(Arrays.asList(photo.getPath()));
        // The album screen's result is a list of file paths under "album_result".
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("album_result", picked));
        assertTrue(Backend.await(() -> annGot.size() == 1, 5000));
        // The first message ann receives is an image.
        assertEquals(TIMElemType.Image, annGot.get(0).getElement(0).getType());

        // a big sticker from the sticker panel's third page
        screen.findViewById(R.id.iv_mode_sticker).performClick();
        panel.findViewById(R.id.ibn_indicator_zhizhang).performClick();
        // The whole window is laid out at 480 by 1600 so the sticker panel's fragments have sized
        // views before one is searched.
        View window = screen.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 1600);
        RecyclerView stickers = null;
        // Picks the sticker fragment whose "stickerType" argument is 3; if several match, the last
        // one wins, and if none matches, stickers stays null.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof StickerGridFragment && f.getArguments().getInt("stickerType") == 3) {
                stickers = f.getView().findViewById(R.id.recycler_stickers);
            }
        }
        // Called only to lay the sticker grid out, so that child 0 exists to be clicked.
        rows(stickers);
        stickers.getChildAt(0).performClick();
        assertTrue(Backend.await(() -> annGot.size() == 2, 5000));
        // The sticker arrives as a Face element, as the second message.
        assertEquals(TIMElemType.Face, annGot.get(1).getElement(0).getType());

        // a voice message, held for longer than the shortest valid recording
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View record = screen.findViewById(R.id.v_audio_record);
        // A touch down at (1, 1) starts recording; the press lasts until the matching touch up.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A fixed hold of about 1.7 s, longer than the shortest recording the app accepts.
        Backend.await(() -> false, 1700);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(Backend.await(() -> annGot.size() == 3, 5000));
        TIMSoundElem voice = (TIMSoundElem) annGot.get(2).getElement(0);
        // The 1.7 s hold should give a duration of at least 1.
        assertTrue(voice.getDuration() >= 1);
    }

    @Test
    public void im35_aRedEnvelopeSentFromTheRoomIsPaidAndPostedToTheOtherMembers() throws Exception {
        Room room = server.state().chatRooms().create(me.user.userId, "Weekend", null, Arrays.asList(ann.userId, bob.userId));
        // A balance of 100 covers the 30 sent below, leaving 70.
        server.state().user(me.user.userId).balance = 100;
        // Registers an icon group named "Lucky" with two icons; the posted envelope is expected to
        // use the first, "icon-a".
        server.state().im.addIconGroup("Lucky", "icon-a", "icon-b");
        List<TIMMessage> annGot = inbox(imAs(ann));
        ChatRoomActivity screen = openRoomLoggedIn(room);

        screen.findViewById(R.id.chat_bottom_view).findViewById(R.id.iv_mode_red_envelope).performClick();
        Intent send = Screens.next(screen);
        ChatRoomRedEnvelopeActivity envelope = Robolectric.buildActivity(ChatRoomRedEnvelopeActivity.class, send).setup().get();
        // The form is filled only once the icon group's name has loaded.
        assertTrue(Backend.await(() -> "Lucky".equals(((TextView) envelope.findViewById(R.id.tv_redbag_img_provider)).getText().toString()), 5000));
        Screens.type(envelope.findViewById(R.id.et_money_total), "30");
        Screens.type(envelope.findViewById(R.id.et_redbag_sum), "3");
        Screens.type(envelope.findViewById(R.id.et_redbag_leaveword), "Enjoy");
        // Total 30 split over 3 gives 10 each, which passes the form's checks, so the send button
        // is enabled.
        assertTrue(envelope.findViewById(R.id.v_send_redbag).isEnabled());
        envelope.findViewById(R.id.v_send_redbag).performClick();
        assertTrue(Backend.await(envelope::isFinishing, 5000));
        // 100 minus the 30 sent leaves 70 on the backend.
        assertEquals(70, server.state().user(me.user.userId).balance);
        // The first packet the backend creates after the reset is looked up by id 1.
        Packet packet = server.state().chatRooms().packet(1);
        assertEquals(30, packet.money);
        assertEquals(3, packet.quantity);

        // The envelope screen's result goes back to the room screen, which then posts the envelope
        // into the room.
        shadowOf(screen).receiveResult(send, Activity.RESULT_OK, shadowOf(envelope).getResultIntent());
        assertTrue(Backend.await(() -> annGot.size() == 1, 5000));
        JSONObject posted = new JSONObject(new String(((TIMCustomElem) annGot.get(0).getElement(0)).getData()));
        // Envelope posts have msgType 5 and carry the backend packet's rpId and the chosen icon.
        assertEquals(5, posted.getInt("msgType"));
        assertEquals(packet.rpId, posted.getJSONObject("packet").getInt("rpId"));
        assertEquals("icon-a", posted.getJSONObject("packet").getString("icon"));
        // The message given on the envelope form is shown in the room.
        assertTrue(shows(screen, R.id.recycler_messages, "Enjoy"));
    }

    @Test
    public void im36_tappingAnotherMembersRedEnvelopeGrabsItsShareAndTellsTheRoom() throws Exception {
        // Ann owns the room; the packet holds 20 in a single share, so whoever grabs it gets all
        // 20.
        Room room = server.state().chatRooms().create(ann.userId, "Weekend", null, Arrays.asList(me.user.userId, bob.userId));
        Packet packet = server.state().chatRooms().addPacket(room.roomId, ann.userId, 20, 1, "Enjoy");
        TIMManager annIm = imAs(ann);
        TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        // The same msgType 5 envelope JSON the app posts, pointing at the backend packet by rpId.
        elem.setData(("{\"msgType\":5,\"packet\":{\"rpId\":" + packet.rpId + ",\"content\":\"Enjoy\"},\"user\":{\"nickname\":\"" + ann.name + "\"}}").getBytes());
        msg.addElement(elem);
        annIm.getConversation(TIMConversationType.Group, room.roomId).sendMessage(msg, null);
        // Ann's inbox starts after the envelope was sent, so only what comes after it is counted.
        List<TIMMessage> annGot = inbox(annIm);
        ChatRoomActivity screen = openRoomLoggedIn(room);
        assertTrue(Backend.await(() -> shows(screen, R.id.recycler_messages, "Enjoy"), 5000));

        // B4: the envelope opens in its dialog, whose open button grabs it
        row(screen.findViewById(R.id.recycler_messages), "Enjoy").findViewById(R.id.ll_content).performClick();
        // Fixed 100 ms pause for the dialog fragment to be added before it is looked up.
        Backend.await(() -> false, 100);
        View dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("redEnvelope")).getView();
        assertEquals(ann.name + "的红包", ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString());
        dialog.findViewById(R.id.iv_open).performClick();
        // The tip text is built from the grabber's and the sender's names.
        String tip = me.user.name + "领取了" + ann.name + "的红包";
        assertTrue(Backend.await(() -> shows(screen, R.id.recycler_messages, tip), 5000));
        // With one share of 20, me's grab is the whole 20, and me's balance on the backend becomes
        // 20.
        assertEquals(Integer.valueOf(20), packet.grabbed.get(me.user.userId));
        assertEquals(20, server.state().user(me.user.userId).balance);
        assertTrue(Backend.await(() -> annGot.size() == 2, 5000));
        // The tip is also sent to the room, so ann's first counted message carries it.
        assertTrue(new String(((TIMCustomElem) annGot.get(0).getElement(0)).getData()).contains(tip));
        // The dialog shows its result only after a delay, so the main looper is run forward by one
        // second first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.fl_open_result).getVisibility());
        // The result tip ends with the grabbed amount, " 20".
        assertTrue(((TextView) dialog.findViewById(R.id.tv_result_tips)).getText().toString().endsWith(" 20"));

        // a second grab of the same envelope is refused
        dialog.findViewById(R.id.iv_close).performClick();
        row(screen.findViewById(R.id.recycler_messages), "Enjoy").findViewById(R.id.ll_content).performClick();
        Backend.await(() -> false, 100);
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("redEnvelope")).getView().findViewById(R.id.iv_open).performClick();
        // The second grab is refused with a toast and the balance stays at 20.
        assertTrue(Backend.await(() -> "你已经领过这个红包了".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(20, server.state().user(me.user.userId).balance);
    }

    /**
     * Waits for a start for result and returns it; Robolectric records such a start in the plain
     * started queue too, so that copy is taken off first to keep Screens.next from returning it
     * later.
     */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        assertTrue(Backend.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000));
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Waits up to 5 s for the latest dialog to be a support AlertDialog that is showing; a
     * ProgressDialog does not match.
     */
    private static AlertDialog latestAlert() {
        assertTrue(Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The room's settings, opened from its settings icon (their intent kept in settingsIntent). */
    private ChatRoomSettingActivity openSettings(ChatRoomActivity screen) {
        // Clicks the settings icon and keeps the started intent, so the result can later go back
        // to the room screen.
        screen.findViewById(R.id.iv_settings).performClick();
        settingsIntent = Screens.next(screen);
        ChatRoomSettingActivity settings = Robolectric.buildActivity(ChatRoomSettingActivity.class, settingsIntent).setup().get();
        RecyclerView members = settings.findViewById(R.id.recycler_members);
        // Waits for the member list to hold three entries, so this helper only suits rooms of
        // three members.
        assertTrue(Backend.await(() -> members.getAdapter() != null && members.getAdapter().getItemCount() == 3, 5000));
        // the room's info is fetched alongside; its answer (which resets what was typed) lands before any edit
        String roomId = settingsIntent.<ChatRoomInfo>getParcelableExtra("roomModel").roomId;
        // Waits for the room info request to reach the backend, then pauses 500 ms so its answer
        // is applied before the test edits anything.
        assertTrue(Backend.await(() -> !server.requests("GET", "v1/chatrooms/" + roomId).isEmpty(), 5000));
        Backend.await(() -> false, 500);
        return settings;
    }

    @Test
    public void im37_ownerRenamesSetsNoticeIconAndNicknameMutesAndSavesAndTheRoomTellsItsMembers() throws Exception {
        // Me owns this room, so every edit below is allowed.
        Room room = server.state().chatRooms().create(me.user.userId, "Weekend", null, Arrays.asList(ann.userId, bob.userId));
        List<TIMMessage> annGot = inbox(imAs(ann));
        ChatRoomActivity screen = openRoomLoggedIn(room);
        ChatRoomSettingActivity settings = openSettings(screen);

        settings.findViewById(R.id.ll_chatroom_name).performClick();
        // The rename screen is answered with a "content" extra holding the new name.
        shadowOf(settings).receiveResult(startedForResult(settings).intent, Activity.RESULT_OK, new Intent().putExtra("content", "Hikers"));
        settings.findViewById(R.id.ll_chatroom_notice).performClick();
        Intent notice = startedForResult(settings).intent;
        // For the owner, the notice screen is opened with its edit menu shown.
        assertTrue(notice.getBooleanExtra("showEditMenu", false));
        shadowOf(settings).receiveResult(notice, Activity.RESULT_OK, new Intent().putExtra("content", "Sunday 9am"));

        settings.findViewById(R.id.iv_chatroom_avatar).performClick();
        // Picks list item 1 of the avatar dialog, after which an album screen is started for
        // result.
        latestAlert().getListView().performItemClick(null, 1, 1);
        File picked = new File(app.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        shadowOf(settings).receiveResult(startedForResult(settings).intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("album_result", new ArrayList<>(Arrays.asList(picked.getPath()))));
        // After the album answer the app starts the crop screen; its output URI is where the
        // cropped icon is expected.
        ShadowActivity.IntentForResult crop = startedForResult(settings);
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The bytes "icon" written to the crop output are what is expected to end up on the upload
        // host.
        Files.write(new File(cropped.getPath()).toPath(), "icon".getBytes());
        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // the icon's key is taken once the upload host has it
        assertTrue(Backend.await(() -> settings.getPresenter().getRoomIcon() != null
                && server.state().upload(settings.getPresenter().getRoomIcon()) != null, 5000));

        settings.findViewById(R.id.ll_chatroom_nickname).performClick();
        shadowOf(settings).receiveResult(startedForResult(settings).intent, Activity.RESULT_OK, new Intent().putExtra("content", "Captain"));
        // Turns on showing nicknames.
        settings.findViewById(R.id.switch_show_nickname).performClick();
        // Turns on mute for this room.
        settings.findViewById(R.id.switch_not_notify).performClick();
        // Leaving with back brings up a confirm dialog; its positive button saves the changes.
        settings.onBackPressed();
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(settings::isFinishing, 5000));
        assertEquals("Hikers", room.name);
        assertEquals("Sunday 9am", room.notice);
        assertEquals("icon", new String(server.state().upload(room.icon)));
        assertEquals("Captain", room.members.get(me.user.userId).nickname);
        assertTrue(room.members.get(me.user.userId).showNickname);
        // One-element array so the callback can set the flag; on error it stays false and the wait
        // below fails after 2 s.
        boolean[] muted = {false};
        // Reads the muted setting from the app's default IM instance, which is where the app
        // applied it.
        TIMGroupManager.getInstance().getSelfInfo(room.roomId, new TIMValueCallBack<TIMGroupSelfInfo>() {
            @Override
            public void onSuccess(TIMGroupSelfInfo info) {
                muted[0] = info.getRecvOpt() == com.tencent.imsdk.ext.group.TIMGroupReceiveMessageOpt.ReceiveNotNotify;
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
        assertTrue(Backend.await(() -> muted[0], 2000));

        // Handing the settings result to the room screen updates its title and adds the rename and
        // notice tips.
        shadowOf(screen).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertEquals("Hikers(3)", String.valueOf(screen.getTitle()));
        String renamed = me.user.name + "修改群名为Hikers";
        assertTrue(shows(screen, R.id.recycler_messages, renamed, me.user.name + "修改了群公告"));
        // Ann receives two messages from these changes.
        assertTrue(Backend.await(() -> annGot.size() == 2, 5000));
    }

    @Test
    public void im37_memberReportsTheRoomAndQuitsIt() {
        // Ann owns the room and me is a plain member.
        Room room = server.state().chatRooms().create(ann.userId, "Weekend", null, Arrays.asList(me.user.userId, bob.userId));
        ChatRoomActivity screen = openRoomLoggedIn(room);
        ChatRoomSettingActivity settings = openSettings(screen);

        settings.findViewById(R.id.ll_spam).performClick();
        Intent report = Screens.next(settings);
        assertEquals(SpamActivity.class.getName(), report.getComponent().getClassName());
        // The report screen receives "from" 3 and the room id as "spamId".
        assertEquals(3, report.getIntExtra("from", 0));
        assertEquals(room.roomId, report.getStringExtra("spamId"));

        settings.findViewById(R.id.tv_quit_chatroom).performClick();
        // Quitting needs the confirm dialog's positive button.
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(settings::isFinishing, 5000));
        assertFalse(room.members.containsKey(me.user.userId));
        // Quitting removes me both from the backend room and from the IM server group.
        assertFalse(IMServerGroups.isMember(room.roomId, String.valueOf(me.user.userId)));
        shadowOf(screen).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        // The quit result closes the room screen as well.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void im37_aQuitTheServerRefusesKeepsTheRoomAndSaysWhy() {
        Room room = server.state().chatRooms().create(ann.userId, "Weekend", null, Arrays.asList(me.user.userId, bob.userId));
        ChatRoomSettingActivity settings = openSettings(openRoomLoggedIn(room));
        // Me is taken out of the backend room after the screens open, so the quit request fails on
        // the server while the app still shows me as a member.
        room.members.remove(me.user.userId);

        settings.findViewById(R.id.tv_quit_chatroom).performClick();
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(() -> "你不是群成员".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // After the refusal the settings screen stays open.
        assertFalse(settings.isFinishing());
    }

    @Test
    public void im38_ownerRemovesAMemberFromTheMemberList() throws Exception {
        // Me owns the room, so the member list offers editing.
        Room room = server.state().chatRooms().create(me.user.userId, "Weekend", null, Arrays.asList(ann.userId, bob.userId));
        List<TIMMessage> annGot = inbox(imAs(ann));
        ChatRoomSettingActivity settings = openSettings(openRoomLoggedIn(room));
        settings.findViewById(R.id.tv_member_count).performClick();
        Intent open = Screens.next(settings);
        ChatRoomMemberListActivity members = Robolectric.buildActivity(ChatRoomMemberListActivity.class, open).setup().get();
        RecyclerView list = members.findViewById(R.id.recycler_members);
        assertTrue(Backend.await(() -> row(list, bob.name) != null, 5000));

        Menu menu = ((Toolbar) members.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.menu_edit));
        // Choosing the edit menu item shows the delete buttons on members' rows.
        menu.performIdentifierAction(R.id.menu_edit, 0);
        // The owner's own row gets no delete button.
        assertEquals(View.GONE, row(list, me.user.name).findViewById(R.id.iv_delete_member).getVisibility());
        row(list, bob.name).findViewById(R.id.iv_delete_member).performClick();
        // Removal needs the confirm dialog's positive button.
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(() -> row(list, bob.name) == null, 5000));
        assertFalse(room.members.containsKey(bob.userId));
        // Bob leaves both the backend room and the IM server group.
        assertFalse(IMServerGroups.isMember(room.roomId, String.valueOf(bob.userId)));
        assertTrue(Backend.await(() -> annGot.size() == 1, 5000));
        // The notice to the room carries the new size: three members less bob is 2.
        assertTrue(new String(((TIMCustomElem) annGot.get(0).getElement(0)).getData()).contains("\"memberSize\":2"));

        members.onBackPressed();
        // Back sets the member list's result, which goes to the settings screen so it can refresh
        // its count.
        shadowOf(settings).receiveResult(open, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        TextView count = settings.findViewById(R.id.tv_member_count);
        assertTrue(Backend.await(() -> count.getText().toString().endsWith(" 2"), 5000));
    }

    /** Waits until the list shows every one of these texts, each in a row of its own. */
    private static void awaitRows(RecyclerView list, String... texts) {
        // Polls up to 8 s until every text matches some row, laying the list out again on each
        // poll.
        assertTrue(Backend.await(() -> {
            for (String t : texts) {
                if (row(list, t) == null) {
                    return false;
                }
            }
            return true;
        }, 8000));
    }

    @Test
    public void im39_roomCreatedFromAFriendsChatSettingsWithAnotherFriendOpensWithBothInvited() throws Exception {
        // Ann's inbox starts before the room exists, so the room's creation notice is her first
        // message.
        List<TIMMessage> annGot = inbox(imAs(ann));
        // This test needs the app's own IM login, done through the start screen and socket.
        imLoggedIn();
        // Opened from a chat with ann, so "contactId" makes ann selected in advance.
        Intent intent = new Intent(app, ChatRoomCreateActivity.class).putExtra("contactId", ann.userId);
        ChatRoomCreateActivity create = Robolectric.buildActivity(ChatRoomCreateActivity.class, intent).setup().get();
        RecyclerView friends = create.findViewById(R.id.v_choose_friends_list);
        awaitRows(friends, ann.name, bob.name);
        assertTrue(row(friends, ann.name).findViewById(R.id.iv_select_state).isSelected());

        // Adds bob to the preselected ann.
        row(friends, bob.name).performClick();
        Screens.type(create.findViewById(R.id.et_group_name), "Trip");
        create.findViewById(R.id.civ_choose_album).performClick();
        // Item 1 of the icon dialog leads to the album screen, as in the room settings.
        latestAlert().getListView().performItemClick(null, 1, 1);
        File picked = new File(app.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        shadowOf(create).receiveResult(startedForResult(create).intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("album_result", new ArrayList<>(Arrays.asList(picked.getPath()))));
        ShadowActivity.IntentForResult crop = startedForResult(create);
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Files.write(new File(cropped.getPath()).toPath(), "icon".getBytes());
        shadowOf(create).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // the upload's loading dialog closes once the icon is on the upload host
        assertTrue(Backend.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing(), 5000));
        // The complete menu item creates the room and opens it.
        shadowOf(create).clickMenuItem(R.id.menu_complete);
        Intent opened = Screens.next(create);
        assertEquals(ChatRoomActivity.class.getName(), opened.getComponent().getClassName());
        ChatRoomInfo info = opened.getParcelableExtra("roomModel");
        Room room = server.state().chatRooms().room(info.roomId);
        assertEquals("Trip", room.name);
        assertEquals("icon", new String(server.state().upload(room.icon)));
        assertEquals(me.user.userId, room.ownerId);
        // Members are expected in the order owner, preselected friend, then added friend.
        assertEquals(Arrays.asList(me.user.userId, ann.userId, bob.userId), new ArrayList<>(room.members.keySet()));
        assertTrue(IMServerGroups.isMember(room.roomId, String.valueOf(bob.userId)));
        assertTrue(Backend.await(() -> annGot.size() == 1, 5000));
        // The creation notice has msgType 7.
        assertEquals(7, new JSONObject(new String(((TIMCustomElem) annGot.get(0).getElement(0)).getData())).getInt("msgType"));
    }

    @Test
    public void im39_memberInvitesAFriendFromTheRoomSettings() {
        // Cat is a friend of me but not in the room, so cat is the one who can be invited.
        User cat = friend("13800000004");
        Room room = server.state().chatRooms().create(ann.userId, "Weekend", null, Arrays.asList(me.user.userId, bob.userId));
        // Ann owns the room, so a plain member can also invite.
        ChatRoomSettingActivity settings = openSettings(openRoomLoggedIn(room));
        settings.findViewById(R.id.tv_invite).performClick();
        Intent invite = Screens.next(settings);
        ChatRoomCreateActivity create = Robolectric.buildActivity(ChatRoomCreateActivity.class, invite).setup().get();
        RecyclerView friends = create.findViewById(R.id.v_choose_friends_list);
        awaitRows(friends, bob.name, cat.name);
        // Bob is already a member, so his row is disabled.
        assertFalse(row(friends, bob.name).isEnabled());

        row(friends, cat.name).performClick();
        shadowOf(create).clickMenuItem(R.id.menu_complete);
        assertTrue(Backend.await(create::isFinishing, 5000));
        assertTrue(room.members.containsKey(cat.userId));
        assertTrue(IMServerGroups.isMember(room.roomId, String.valueOf(cat.userId)));
        // The invite result carries no data; the settings screen refreshes its member count
        // anyway.
        shadowOf(settings).receiveResult(invite, Activity.RESULT_OK, null);
        TextView count = settings.findViewById(R.id.tv_member_count);
        // Three members plus cat give 4.
        assertTrue(Backend.await(() -> count.getText().toString().endsWith(" 4"), 5000));
    }

    /** The chat tab's "new group chat" button, as the main screen shows it. */
    private ChatRoomLaunchActivity openLaunch() {
        // Logs the app in to IM, opens the main screen on its chat tab, then taps the new group
        // chat button.
        imLoggedIn();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 3 is the one holding the create button.
        home.selectTab(3);
        // Fixed 100 ms pause for the tab to show before its button is clicked.
        Backend.await(() -> false, 100);
        home.findViewById(R.id.fl_create_chatroom).performClick();
        Intent launch = Screens.next(home);
        return Robolectric.buildActivity(ChatRoomLaunchActivity.class, launch).setup().get();
    }

    @Test
    public void im40_newGroupChatFromTheChatTabWithTwoFriendsOpensTheRoom() throws Exception {
        // Ann's inbox starts first so it catches the room's creation notice.
        List<TIMMessage> annGot = inbox(imAs(ann));
        ChatRoomLaunchActivity launch = openLaunch();
        RecyclerView friends = launch.findViewById(R.id.rl_friends_list);
        awaitRows(friends, ann.name, bob.name);
        row(friends, ann.name).performClick();
        row(friends, bob.name).performClick();
        shadowOf(launch).clickMenuItem(R.id.menu_complete);

        Intent opened = Screens.next(launch);
        assertEquals(ChatRoomActivity.class.getName(), opened.getComponent().getClassName());
        Room room = server.state().chatRooms().room(((ChatRoomInfo) opened.getParcelableExtra("roomModel")).roomId);
        // With no name typed, the room is named after the chosen friends, joined with a comma.
        assertEquals(ann.name + "," + bob.name, room.name);
        assertEquals(Arrays.asList(me.user.userId, ann.userId, bob.userId), new ArrayList<>(room.members.keySet()));
        // The launch screen closes once the room opens.
        assertTrue(launch.isFinishing());
        assertTrue(Backend.await(() -> annGot.size() == 1, 5000));
        assertEquals(7, new JSONObject(new String(((TIMCustomElem) annGot.get(0).getElement(0)).getData())).getInt("msgType"));
    }

    @Test
    public void im41_myRoomsAreListedAndTappingOneEntersIt() {
        // Me is a member of "Hikers" and the owner of "Readers" but not in "Others", so only two
        // rooms should be listed.
        Room hikers = server.state().chatRooms().create(ann.userId, "Hikers", null, Arrays.asList(me.user.userId));
        server.state().chatRooms().create(me.user.userId, "Readers", null, Arrays.asList(bob.userId));
        server.state().chatRooms().create(ann.userId, "Others", null, Arrays.asList(bob.userId));
        ChatRoomLaunchActivity launch = openLaunch();
        launch.findViewById(R.id.tv_select_group).performClick();
        ChatRoomListActivity list = Robolectric.buildActivity(ChatRoomListActivity.class, Screens.next(launch)).setup().get();
        RecyclerView rooms = list.findViewById(R.id.rl_group_list);
        awaitRows(rooms, "Hikers", "Readers");
        // Exactly two rows shows that the room without me is left out.
        assertEquals(2, rows(rooms).size());

        row(rooms, "Hikers").performClick();
        Intent opened = Screens.next(list);
        assertEquals(ChatRoomActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(hikers.roomId, ((ChatRoomInfo) opened.getParcelableExtra("roomModel")).roomId);
        // Both the list and, within 2 s, the launch screen close when a room is entered.
        assertTrue(list.isFinishing());
        assertTrue(Backend.await(launch::isFinishing, 2000));
    }

    @Test
    public void textThatIsEmptyTooLongOrArabicIsNotSent() throws Exception {
        // A room with only ann as the other member is enough to check that nothing gets sent.
        Room room = server.state().chatRooms().create(me.user.userId, "Weekend", null, Arrays.asList(ann.userId));
        List<TIMMessage> annGot = inbox(imAs(ann));
        ChatRoomActivity screen = openRoomLoggedIn(room);
        EditText input = screen.findViewById(R.id.et_text_input);
        // 1001 characters is used as the too-long text.
        char[] long1001 = new char[1001];
        Arrays.fill(long1001, 'a');
        // Each case is the text to type and the toast it should bring up; the third case is the
        // Arabic text the test's name refers to.
        String[][] refused = {{"", "不能发送空消息"}, {new String(long1001), "消息过长"},
                {"\u0645\u0631\u062d\u0628\u0627", screen.getString(R.string.contains_weiyu_tips)}};
        for (String[] text : refused) {
            // setText is used rather than Screens.type, so the "@" handling is not involved.
            input.setText(text[0]);
            screen.findViewById(R.id.tv_send_text).performClick();
            assertEquals(text[1], ShadowToast.getTextOfLatestToast());
        }
        // Fixed 300 ms pause so any message sent by mistake would have reached ann before the
        // check.
        Backend.await(() -> false, 300);
        assertTrue(annGot.isEmpty());
    }

    @Test
    public void aMemberRemovedMeanwhileCannotSendAndTheRoomClosesWithTheAlienDialog() throws Exception {
        // Ann owns the room; me is removed on the backend only after the screen is open.
        Room room = server.state().chatRooms().create(ann.userId, "Weekend", null, Arrays.asList(me.user.userId, bob.userId));
        ChatRoomActivity screen = openRoomLoggedIn(room);
        server.state().chatRooms().remove(room, me.user.userId);

        Screens.type(screen.findViewById(R.id.et_text_input), "still here?");
        screen.findViewById(R.id.tv_send_text).performClick();
        // Sending after the removal brings up the framework AlertDialog about no longer being a
        // member.
        assertTrue(Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        android.app.AlertDialog alien = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.chatroom_alien), shadowOf(alien).getMessage().toString());
        screen.findViewById(R.id.iv_settings).performClick();
        assertEquals("你没有权限查看群主页", ShadowToast.getTextOfLatestToast());
        // The room's conversation is gone from the app's default IM conversation list.
        assertTrue(TIMManager.getInstance().getConversationList().stream().noneMatch(c -> c.getPeer().equals(room.roomId)));
        alien.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button closes the room screen.
        assertTrue(Backend.await(screen::isFinishing, 2000));
    }

    @Test
    public void redEnvelopeCountAndAmountAreCheckedAndAShortBalanceOffersToRecharge() throws Exception {
        Room room = server.state().chatRooms().create(me.user.userId, "Weekend", null, Arrays.asList(ann.userId, bob.userId));
        // A balance of 50 is less than the valid 60 tried at the end.
        server.state().user(me.user.userId).balance = 50;
        server.state().im.addIconGroup("Lucky", "icon-a");
        Intent intent = new Intent(app, ChatRoomRedEnvelopeActivity.class).putExtra("roomModel", roomModel(room));
        ChatRoomRedEnvelopeActivity envelope = Robolectric.buildActivity(ChatRoomRedEnvelopeActivity.class, intent).setup().get();
        TextView alert = envelope.findViewById(R.id.tv_alert);
        View send = envelope.findViewById(R.id.v_send_redbag);
        // Each case is total, count and the alert it should show: a count of 101 is over the 100
        // limit, 5 over 10 gives 0.5 each, under 1, and a total of 1000000 is over 999999.
        String[][] refused = {{"30", "101", "一次最多可发100个红包"}, {"5", "10", "单个红包金额不得小于1口粮"},
                {"1000000", "10", "红包金额不可超过999999口粮"}};
        for (String[] input : refused) {
            Screens.type(envelope.findViewById(R.id.et_money_total), input[0]);
            Screens.type(envelope.findViewById(R.id.et_redbag_sum), input[1]);
            assertEquals(input[2], alert.getText().toString());
            // Every invalid case leaves the send button disabled.
            assertFalse(send.isEnabled());
        }

        assertTrue(Backend.await(() -> "Lucky".equals(((TextView) envelope.findViewById(R.id.tv_redbag_img_provider)).getText().toString()), 5000));
        // 60 over 3 gives 20 each, which passes the form's checks, but 60 is more than the balance
        // of 50.
        Screens.type(envelope.findViewById(R.id.et_money_total), "60");
        Screens.type(envelope.findViewById(R.id.et_redbag_sum), "3");
        assertTrue(send.isEnabled());
        send.performClick();
        TextView message = latestAlert().findViewById(android.R.id.message);
        // The short balance brings up an alert instead of a payment.
        assertEquals(envelope.getString(R.string.balance_not_enough_for_redbag), message.getText().toString());
        assertFalse(envelope.isFinishing());
        assertEquals(50, server.state().user(me.user.userId).balance);
        // Nothing was charged and no packet was created.
        assertEquals(null, server.state().chatRooms().packet(1));
    }

    @Test
    public void onlyTheOwnerMayRemoveMembersOrEditTheNotice() {
        // Ann owns the room, so me sees the member's view.
        Room room = server.state().chatRooms().create(ann.userId, "Weekend", null, Arrays.asList(me.user.userId, bob.userId));
        ChatRoomSettingActivity settings = openSettings(openRoomLoggedIn(room));
        settings.findViewById(R.id.ll_chatroom_notice).performClick();
        // The notice screen opens without its edit menu for a non-owner; the default true makes a
        // missing extra fail.
        assertFalse(startedForResult(settings).intent.getBooleanExtra("showEditMenu", true));

        settings.findViewById(R.id.tv_member_count).performClick();
        ChatRoomMemberListActivity members = Robolectric.buildActivity(ChatRoomMemberListActivity.class, Screens.next(settings)).setup().get();
        assertTrue(Backend.await(() -> row(members.findViewById(R.id.recycler_members), bob.name) != null, 5000));
        // A non-owner's member list has no edit item.
        assertNull(((Toolbar) members.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_edit));
    }

    @Test
    public void aNewGroupChatNeedsAtLeastTwoFriends() {
        ChatRoomLaunchActivity launch = openLaunch();
        RecyclerView friends = launch.findViewById(R.id.rl_friends_list);
        awaitRows(friends, ann.name, bob.name);
        // Only one friend is picked, one short of the two needed.
        row(friends, ann.name).performClick();
        shadowOf(launch).clickMenuItem(R.id.menu_complete);
        assertEquals(launch.getString(R.string.choose_at_least_2_people), ShadowToast.getTextOfLatestToast());
        Backend.await(() -> false, 300);
        // After a 300 ms pause no room exists for me and the launch screen is still open.
        assertTrue(server.state().chatRooms().roomsOf(me.user.userId).isEmpty());
        assertFalse(launch.isFinishing());
    }

    /** The row of a list that shows this text, laid out as on a phone screen; or null. */
    private static View row(RecyclerView list, String text) {
        List<String> shown = rows(list);
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
