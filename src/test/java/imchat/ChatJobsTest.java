/*
 * Drives the one-to-one chat screen and its settings screen against a stub HTTP backend and a test
 * IM setup reached through TIMManager. setUp logs the app in as me, creates alice as a mutual
 * friend, and gives alice her own IM manager, whose listener collects each message she gets into
 * received. Tests send from alice with Peers.send, open the chat with chat(), and read the list as
 * rows of visible texts. They then check what alice got, what the backend stored and which screens
 * were started. Each chat controller is kept so closeChats can destroy it after the test.
 * Backend.await with a condition that is never true serves as a plain wait for a fixed time.
 */
package imchat;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMFaceElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.imsdk.TIMTextElem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.obvenia.peiwo.R;
import me.zennerel.core.model.user.PWUserModel;
import app.res.drawable.StickerManager;
import me.obvenia.peiwo.main.activity.LaunchActivity;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.zennerel.common.activity.AlbumCompatActivity;
import me.zennerel.common.activity.ImagePagerActivity;
import me.zennerel.common.activity.SpamActivity;
import me.zennerel.im.activity.ChatActivity;
import me.zennerel.im.activity.ChatRedEnvelopeActivity;
import me.zennerel.im.activity.ChatSettingActivity;
import me.zennerel.im.activity.ChatSettingModifyActivity;
import me.zennerel.im.model.BigSticker;
import stubserver.BackendState.Session;
import app.callmap.AudioPlayer;
import app.util.FileManager;
import app.util.HashUtil;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stubserver.ImState;
import stubserver.StubServer;
import testing.Backend;
import testing.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IM-2, IM-4, IM-8 … IM-10, IM-16 … IM-25: the 1:1 chat screen and its settings. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Started once for the class; setUp resets it before each test.
     */
    private static StubServer server;
    private Application app;
    private Session me;
    private Session alice;
    /**
     * alice's own IM manager, separate from TIMManager.getInstance(), which the app under test
     * uses as me.
     */
    private TIMManager aliceIm;
    /** What alice's IM gets. */
    private final List<TIMMessage> received = new CopyOnWriteArrayList<>();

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
        // Peers.me logs the app in as this user; alice is then created on the backend.
        me = Peers.me(server, "13800000001");
        alice = server.state().createUser("13800000002", "secret1");
        // Both follows make the two mutual friends at the start; the unfollow, block and delete
        // tests change that.
        server.state().follow(me.user.userId, alice.user.userId);
        server.state().follow(alice.user.userId, me.user.userId);
        aliceIm = Peers.other(alice);
        received.clear();
        // Every message alice's IM gets is added to received, which the tests count to tell what
        // was sent.
        aliceIm.addMessageListener(new TIMMessageListener() {
            @Override
            public boolean onNewMessages(List<TIMMessage> list) {
                received.addAll(list);
                return false;
            }
        });
    }

    /**
     * The controller of the chat opened last; the forced-offline test pauses and resumes it.
     */
    private ActivityController<ChatActivity> chatScreen;
    private final List<ActivityController<ChatActivity>> chats = new ArrayList<>();

    /** A closed chat stops hearing the app-wide event bus, as in a new process. */
    @After
    public void closeChats() {
        for (ActivityController<ChatActivity> c : chats) {
            // Pause, stop and destroy run in the order a leaving screen goes through them.
            c.pause().stop().destroy();
        }
        chats.clear();
    }

    /** The chat with alice, opened as the chat tab opens it. */
    private ChatActivity chat() {
        PWUserModel contact = new PWUserModel();
        contact.userId = alice.user.userId;
        contact.name = alice.user.name;
        // Only id, name and an empty avatar are set on the contact.
        contact.avatar = "";
        Intent intent = new Intent(app, ChatActivity.class).putExtra("contact", contact);
        chatScreen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        chats.add(chatScreen);
        ChatActivity chat = chatScreen.get();
        // The chat is ready once its list has an adapter and it has requested alice's profile from
        // the backend; the wait gives up after five seconds.
        assertTrue(Backend.await(() -> messages(chat).getAdapter() != null
                && server.requests("GET", "v1/users/" + alice.user.userId).size() > 0, 5000));
        // A condition that is never true makes await wait the full 200 ms, for late callbacks to
        // land.
        Backend.await(() -> false, 200);
        return chat;
    }

    private static RecyclerView messages(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.recycler_messages);
        // The list is measured and laid out by hand at 480×4000 px so the RecyclerView binds rows;
        // the tall height keeps all of a test's rows laid out at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The texts of each message row, top first. */
    private static List<String> rows(ChatActivity chat) {
        RecyclerView list = messages(chat);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row becomes its visible non-empty texts joined with "|"; a row with the texts
            // "Ali" and "hi" gives "Ali|hi".
            rows.add(String.join("|", texts(list.getChildAt(i))));
        }
        return rows;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden or empty TextView adds nothing; only views that are not TextViews are searched
        // for children.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static String text(TIMMessage m) {
        TIMElem e = m.getElement(0);
        // Elements that are not text fall back to their toString, which only feeds assert
        // messages.
        return e instanceof TIMTextElem ? ((TIMTextElem) e).getText() : String.valueOf(e);
    }

    private void send(ChatActivity chat, String text) {
        // Types into the input, taps send and waits 100 ms; it does not wait for delivery, so
        // callers poll received themselves.
        Screens.type(chat.findViewById(R.id.et_text_input), text);
        chat.findViewById(R.id.tv_send_text).performClick();
        Backend.await(() -> false, 100);
    }

    @Test
    public void im16_openingAChatShowsItsHistoryOldestFirstAndMarksItRead() {
        // Three messages from alice and one from bob: the chat with alice shows three rows, and
        // the badge counts bob's unread one.
        Peers.send(aliceIm, me.user.userId, Peers.text("one"));
        Peers.send(aliceIm, me.user.userId, Peers.text("two"));
        Peers.send(aliceIm, me.user.userId, Peers.text("three"));
        Session bob = server.state().createUser("13800000003", "secret1");
        Peers.send(Peers.other(bob), me.user.userId, Peers.text("from bob"));

        ChatActivity chat = chat();
        List<String> rows = rows(chat);
        assertEquals(3, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("one") && rows.get(1).contains("two") && rows.get(2).contains("three"));
        assertEquals(alice.user.name, chat.getTitle().toString());
        // Opening the chat leaves alice's conversation with no unread messages.
        assertEquals(0, TIMManager.getInstance().getConversation(TIMConversationType.C2C,
                String.valueOf(alice.user.userId)).getUnreadMessageNum());
        // the badge counts the other chats
        assertEquals("1", ((TextView) chat.findViewById(R.id.tv_unread_message)).getText().toString());

        Peers.send(aliceIm, me.user.userId, Peers.text("four"));
        // A message that arrives while the chat is open is added as the fourth row, at the bottom.
        assertTrue(Backend.await(() -> rows(chat).size() == 4, 3000));
        assertTrue(rows(chat).get(3).contains("four"));
    }

    @Test
    public void im17_im4_textIsSentToThePeerWithItsOfflinePushData() throws Exception {
        ChatActivity chat = chat();
        send(chat, "hello alice");
        assertTrue(Backend.await(() -> received.size() == 1, 3000));
        TIMMessage got = received.get(0);
        assertEquals("hello alice", text(got));
        assertEquals(String.valueOf(me.user.userId), got.getSender());
        // The offline push text is the sender's name, " : " and the message, e.g. "Me : hello
        // alice", with the name as its title.
        assertEquals(me.user.name + " : hello alice", got.getOfflinePushSettings().getDescr());
        assertEquals(me.user.name, got.getOfflinePushSettings().getAndroidSettings().getTitle());
        // The push ext is UTF-8 JSON; its pushType must be 4 and its pushMsg.receiver the sender's
        // own id as a string.
        org.json.JSONObject ext = new org.json.JSONObject(new String(got.getOfflinePushSettings().getExt(), "UTF-8"));
        assertEquals(4, ext.getInt("pushType"));
        assertEquals(String.valueOf(me.user.userId), ext.getJSONObject("pushMsg").getString("receiver"));
        // A successful send empties the input.
        assertEquals("", ((TextView) chat.findViewById(R.id.et_text_input)).getText().toString());
        assertTrue(rows(chat).get(0).contains("hello alice"));
    }

    @Test
    public void im17_overlongOrArabicTextIsNotSent() {
        ChatActivity chat = chat();
        StringBuilder longText = new StringBuilder();
        // 1001 characters: the input still holds all 1001 after send, so the text was refused and
        // not cleared.
        for (int i = 0; i < 1001; i++) {
            longText.append('a');
        }
        send(chat, longText.toString());
        assertEquals(1001, ((TextView) chat.findViewById(R.id.et_text_input)).getText().length());
        // The Arabic text is cleared from the input; like the long text, it reaches neither alice
        // nor the list.
        send(chat, "مرحبا");
        assertEquals("", ((TextView) chat.findViewById(R.id.et_text_input)).getText().toString());
        Backend.await(() -> false, 300);
        // The 300 ms wait lets any late send show before both counts are checked as zero.
        assertEquals(0, received.size());
        assertEquals(0, rows(chat).size());
    }

    @Test
    public void im17_toAStrangerOrABlockedUserTheMessageStaysHereWithATip() {
        // alice no longer follows me, so the two are not friends when the chat opens.
        server.state().unfollow(alice.user.userId, me.user.userId);
        ChatActivity chat = chat();
        send(chat, "still there?");
        Backend.await(() -> false, 300);
        assertEquals(0, received.size());
        List<String> rows = rows(chat);
        // The sent message is the first row and the tip the second; the tip must equal the
        // unfriend string exactly.
        assertEquals(2, rows.size());
        assertEquals(chat.getString(R.string.single_chat_friendship_unfriend), rows.get(1));
        // both are kept in the conversation
        assertEquals(2, history(String.valueOf(alice.user.userId)).size());

        // Friends again, but alice blocks me; the last row must now be the block tip.
        server.state().follow(alice.user.userId, me.user.userId);
        server.state().block(alice.user.userId, me.user.userId);
        // A second chat screen on the same conversation; closeChats closes both.
        ChatActivity again = chat();
        send(again, "hello?");
        Backend.await(() -> false, 300);
        assertEquals(0, received.size());
        assertTrue(rows(again).get(rows(again).size() - 1).equals(again.getString(R.string.single_chat_friendship_block)));
    }

    private static List<TIMMessage> history(String peer) {
        List<TIMMessage> out = new ArrayList<>();
        // Up to 100 messages are asked for; the callback fills out, and the method returns after a
        // 50 ms wait, with an error leaving it empty.
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer).getMessage(100, null,
                new com.tencent.imsdk.TIMValueCallBack<List<TIMMessage>>() {
                    @Override
                    public void onSuccess(List<TIMMessage> list) {
                        out.addAll(list);
                    }

                    @Override
                    public void onError(int code, String desc) {
                    }
                });
        Backend.await(() -> false, 50);
        return out;
    }

    @Test
    public void im18_anEmojiGoesIntoTheInputAndBigAndGifStickersAreSent() {
        ChatActivity chat = chat();
        // Opens the sticker panel; the first item of page 0's grid goes into the text input and
        // sends nothing.
        chat.findViewById(R.id.iv_mode_sticker).performClick();
        Backend.await(() -> false, 200);
        stickerGrid(chat, 0).getChildAt(0).performClick();
        Backend.await(() -> false, 200);
        assertTrue(((TextView) chat.findViewById(R.id.et_text_input)).getText().length() > 0);
        assertEquals(0, received.size());

        chat.findViewById(R.id.ibn_indicator_zhizhang).performClick();
        Backend.await(() -> false, 200);
        // The ibn_indicator_zhizhang tab shows page 2, whose first item is sent at once.
        stickerGrid(chat, 2).getChildAt(0).performClick();
        assertTrue(Backend.await(() -> received.size() == 1, 3000));
        // A big sticker arrives as a face element whose index finds a BigSticker, with JSON data
        // that holds a "desc" key.
        TIMFaceElem big = (TIMFaceElem) received.get(0).getElement(0);
        assertTrue(StickerManager.INSTANCE.getStickerById(big.getIndex()) instanceof BigSticker);
        assertTrue(new String(big.getData()).contains("\"desc\""));
        assertEquals(1, rows(chat).size());

        chat.findViewById(R.id.ibn_indicator_gif).performClick();
        Backend.await(() -> false, 200);
        // The first item of the GIF page, page 1, is sent too, giving a second message and a
        // second row.
        stickerGrid(chat, 1).getChildAt(0).performClick();
        assertTrue(Backend.await(() -> received.size() == 2, 3000));
        assertEquals(2, rows(chat).size());
    }

    /** The sticker grid of the pager's page. */
    private static RecyclerView stickerGrid(ChatActivity chat, int page) {
        android.support.v4.view.ViewPager pager = chat.findViewById(R.id.vp_sticker);
        // instantiateItem returns the page's fragment; its view is searched for the grid, which is
        // laid out at 480×800 so its items exist.
        android.support.v4.app.Fragment f = (android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, page);
        RecyclerView grid = findRecycler(f.getView());
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    private static RecyclerView findRecycler(View view) {
        // Depth first, the view itself before its children; it returns the first RecyclerView
        // found, or null when there is none.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView r = findRecycler(((ViewGroup) view).getChildAt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    @Test
    public void im19_aHeldRecordingIsSentAndACancelledOneIsNot() {
        ChatActivity chat = chat();
        chat.findViewById(R.id.iv_mode_text_sound).performClick();
        View record = chat.findViewById(R.id.v_audio_record);
        // A two-second hold gives a sound element at least one second long, whose push text is the
        // sender's name with the sound string.
        hold(record, 2000);
        assertTrue(Backend.await(() -> received.size() == 1, 3000));
        TIMSoundElem sound = (TIMSoundElem) received.get(0).getElement(0);
        assertTrue(sound.getDuration() >= 1);
        assertEquals(me.user.name + " : " + chat.getString(R.string.single_chat_push_sound),
                received.get(0).getOfflinePushSettings().getDescr());

        // a press too short to count is not sent
        hold(record, 700);
        Backend.await(() -> false, 500);
        // Still one message and one row: the 700 ms press was dropped.
        assertEquals(1, received.size());
        assertEquals(1, rows(chat).size());
    }

    /** Presses the view for that long (the record view times it by the wall clock). */
    private static void hold(View view, long millis) {
        // Starts with a 600 ms wait, so this press begins well after any earlier one.
        Backend.await(() -> false, 600);
        // The down and up events share the down time and carry the real uptime, since the record
        // view measures the press by the clock.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Backend.await(() -> false, millis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Backend.await(() -> false, 100);
    }

    @Test
    public void im24_theCallButtonOpensTheCallScreen() {
        ChatActivity chat = chat();
        chat.findViewById(R.id.iv_mode_call).performClick();
        Intent call = Screens.next(chat);
        // The call screen's class is named as a string; the extras carry alice's id and name.
        assertEquals("me.zennerel.call.activity.CallDispatchActivity", call.getComponent().getClassName());
        assertEquals(alice.user.userId, call.getIntExtra("remoteId", 0));
        assertEquals(alice.user.name, call.getStringExtra("remoteName"));
    }

    /** The row holding this text, top first. */
    private static View row(ChatActivity chat, String text) {
        RecyclerView list = messages(chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first row, top down, whose visible texts include this exact string is returned.
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // Fails with every row listed, so a missing message shows what the list held.
        throw new AssertionError("no row " + text + " in " + rows(chat));
    }

    /** Picks the item with this text of the dialog now shown. */
    private static void pick(String item) {
        // Takes the dialog shown last. Every list item whose label equals item is clicked, and the
        // 100 ms wait lets the action run.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        Backend.await(() -> false, 100);
    }

    /** A started screen's result goes back to the chat. */
    private static void result(Activity from, Activity to) {
        Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
        // Started intents are consumed until the one for from's class; earlier ones are dropped.
        while (!started.getComponent().getClassName().equals(from.getClass().getName())) {
            started = shadowOf(to).getNextStartedActivityForResult().intent;
        }
        // from's result code and data are handed to to, as if from had finished.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        Backend.await(() -> false, 100);
    }

    private static String custom(TIMMessage m) {
        return new String(((TIMCustomElem) m.getElement(0)).getData(), java.nio.charset.StandardCharsets.UTF_8);
    }

    @Test
    public void im20_im23_albumImagesAreSentOpenInThePagerAndSave() throws Exception {
        ChatActivity chat = chat();
        chat.findViewById(R.id.iv_mode_multi).performClick();
        chat.findViewById(R.id.chat_bottom_view).findViewById(R.id.iv_mode_image).performClick();
        Intent album = shadowOf(chat).peekNextStartedActivityForResult().intent;
        assertEquals(AlbumCompatActivity.class.getName(), album.getComponent().getClassName());
        // The album is opened for up to five images.
        assertEquals(5, album.getIntExtra("max_select", 0));

        File picture = new File(app.getExternalFilesDir(null), "p1.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8×6 PNG, so the sent image's width can be checked as 8.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture.getAbsolutePath());
        // Consumes the album intent and returns the picked path as its album_result.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("album_result", picked));
        assertTrue(Backend.await(() -> received.size() == 1, 3000));
        TIMImageElem image = (TIMImageElem) received.get(0).getElement(0);
        assertEquals(8, image.getImageList().get(0).getWidth());

        messages(chat).getChildAt(0).findViewById(R.id.iv_image).performClick();
        Intent pager = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        // The pager gets the local file path as its first URL.
        assertEquals(picture.getAbsolutePath(), pager.getStringArrayListExtra("urls").get(0));

        messages(chat).getChildAt(0).findViewById(R.id.iv_image).performLongClick();
        pick("保存图片");
        // Saved images go to the image folder, named by the MD5 of the source path plus ".jpg".
        File saved = new File(FileManager.getImageDir(), HashUtil.md5String(picture.getAbsolutePath()) + ".jpg");
        // Saving runs asynchronously, so the file's existence is polled for up to five seconds.
        assertTrue(Backend.await(saved::exists, 5000));
    }

    /** The red-envelope screen, opened from the chat's panel, its styles loaded. */
    private ChatRedEnvelopeActivity envelopeScreen(ChatActivity chat) {
        // One style group named 新春 with two icon URLs; the screen counts as loaded once it shows
        // that name.
        server.state().im.addIconGroup("新春", "http://127.0.0.1/rp/1.png", "http://127.0.0.1/rp/2.png");
        chat.findViewById(R.id.iv_mode_multi).performClick();
        chat.findViewById(R.id.chat_bottom_view).findViewById(R.id.iv_mode_red_envelope).performClick();
        Intent open = shadowOf(chat).peekNextStartedActivityForResult().intent;
        assertEquals(alice.user.userId, open.getIntExtra("contactId", 0));
        // The chat starts this screen for a result; it is built here from that intent, and
        // result() later hands its outcome back.
        ChatRedEnvelopeActivity screen = Robolectric.buildActivity(ChatRedEnvelopeActivity.class, open).setup().get();
        TextView styles = screen.findViewById(R.id.tv_redbag_img_provider);
        assertTrue(Backend.await(() -> "新春".equals(styles.getText().toString()), 5000));
        return screen;
    }

    @Test
    public void im21_aRedEnvelopeIsPaidFromTheBalanceAndSent() throws Exception {
        // A balance of 100 minus the 30 paid leaves 70 on the backend.
        me.user.balance = 100;
        ChatActivity chat = chat();
        ChatRedEnvelopeActivity screen = envelopeScreen(chat);
        Screens.type(screen.findViewById(R.id.et_money_total), "30");
        Screens.type(screen.findViewById(R.id.et_redbag_leaveword), "恭喜");
        screen.findViewById(R.id.v_send_redbag).performClick();
        assertTrue(Backend.await(screen::isFinishing, 5000));
        assertEquals(70, me.user.balance);

        // Handing the envelope screen's result to the chat makes it send the envelope message to
        // alice.
        result(screen, chat);
        assertTrue(Backend.await(() -> received.size() == 1, 3000));
        org.json.JSONObject packet = new org.json.JSONObject(custom(received.get(0))).getJSONObject("packet");
        assertEquals("恭喜", packet.getString("content"));
        // The first icon of the group goes into the message.
        assertEquals("http://127.0.0.1/rp/1.png", packet.getString("icon"));
        ImState.Envelope sent = server.state().im.envelope(packet.getInt("rpId"));
        assertEquals(30, sent.money);
        assertEquals(alice.user.userId, sent.receiver);
        assertTrue(rows(chat).get(0).contains("恭喜"));
    }

    @Test
    public void im21_moreThanTheBalanceOffersTheWallet() {
        me.user.balance = 10;
        ChatRedEnvelopeActivity screen = envelopeScreen(chat());
        Screens.type(screen.findViewById(R.id.et_money_total), "30");
        screen.findViewById(R.id.v_send_redbag).performClick();
        // 30 is more than the balance of 10: a dialog shows, the balance stays 10 and the screen
        // stays open.
        assertTrue(Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertEquals(10, me.user.balance);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void im22_aReceivedEnvelopeIsOpenedOnceAndTheSenderIsTold() throws Exception {
        me.user.balance = 5;
        // alice sends me 20; opening it adds to my balance of 5, giving 25.
        ImState.Envelope envelope = server.state().im.addEnvelope(alice.user.userId, me.user.userId, 20, "拿去", "");
        TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        // A custom element with msgType 5 and the envelope id; the chat shows it as a row with the
        // text 拿去.
        elem.setData(("{\"msgType\":5,\"packet\":{\"rpId\":" + envelope.rpId + ",\"content\":\"拿去\"}}").getBytes("UTF-8"));
        msg.addElement(elem);
        Peers.send(aliceIm, me.user.userId, msg);

        ChatActivity chat = chat();
        row(chat, "拿去").findViewById(R.id.ll_content).performClick();
        assertTrue(Backend.await(() -> received.size() == 1, 5000));
        assertEquals(25, me.user.balance);
        assertTrue(envelope.received);
        // Opening the envelope sends alice a custom message with msgType 7.
        assertTrue(custom(received.get(0)).contains("\"msgType\":7"));

        // a second tap opens nothing more
        row(chat, "拿去").findViewById(R.id.ll_content).performClick();
        Backend.await(() -> false, 500);
        assertEquals(25, me.user.balance);
        // The balance stays 25 and alice gets no second message.
        assertEquals(1, received.size());
    }

    @Test
    public void im23_aTextIsCopiedAndDeletedFromItsMenu() {
        Peers.send(aliceIm, me.user.userId, Peers.text("copy me"));
        Peers.send(aliceIm, me.user.userId, Peers.text("keep me"));
        ChatActivity chat = chat();
        // A long press on the text opens the menu dialog; pick clicks its item.
        row(chat, "copy me").findViewById(R.id.tv_content).performLongClick();
        pick("复制");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the message text on the system clipboard.
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(chat, "copy me").findViewById(R.id.tv_content).performLongClick();
        pick("删除");
        // Deleting removes the row and the stored message, leaving only "keep me" in the history.
        assertTrue(Backend.await(() -> rows(chat).size() == 1, 2000));
        List<TIMMessage> left = history(String.valueOf(alice.user.userId));
        assertEquals(1, left.size());
        assertEquals("keep me", text(left.get(0)));
    }

    /** Opens the chat settings from the chat, as the main screen's reasons for deleting a friend stand. */
    private ChatSettingActivity settings(ChatActivity chat) {
        chat.findViewById(R.id.iv_settings).performClick();
        Intent open = shadowOf(chat).peekNextStartedActivityForResult().intent;
        assertEquals(ChatSettingActivity.class.getName(), open.getComponent().getClassName());
        ChatSettingActivity screen = Robolectric.buildActivity(ChatSettingActivity.class, open).setup().get();
        // 300 ms for the settings screen to load its data.
        Backend.await(() -> false, 300);
        return screen;
    }

    @Test
    public void im25_noteFreeAnswerAndClearedHistoryAreSavedOnLeaving() {
        Peers.send(aliceIm, me.user.userId, Peers.text("old talk"));
        ChatActivity chat = chat();
        ChatSettingActivity screen = settings(chat);

        screen.findViewById(R.id.tv_note).performClick();
        Intent modify = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ChatSettingModifyActivity.class.getName(), modify.getComponent().getClassName());
        // The note comes back with spaces around it and is shown trimmed as "Ali".
        shadowOf(screen).receiveResult(modify, Activity.RESULT_OK, new Intent().putExtra("content", " Ali "));
        assertEquals("Ali", ((TextView) screen.findViewById(R.id.tv_note)).getText().toString());

        ((android.widget.CompoundButton) screen.findViewById(R.id.switch_answer_free)).performClick();
        // The free-answer switch is saved on the backend at once, before the screen is left.
        assertTrue(Backend.await(() -> server.state().im.freeCall(me.user.userId, alice.user.userId), 3000));

        screen.findViewById(R.id.fl_clear_message).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clear dialog is confirmed and the history is empty 100 ms later.
        Backend.await(() -> false, 100);
        assertEquals(0, history(String.valueOf(alice.user.userId)).size());

        // The note reaches the backend only on leaving; after the result, the chat takes it as its
        // title and shows no rows.
        screen.onBackPressed();
        assertTrue(Backend.await(screen::isFinishing, 3000));
        assertEquals("Ali", server.state().remark(me.user.userId, alice.user.userId));
        result(screen, chat);
        assertEquals("Ali", chat.getTitle().toString());
        assertEquals(0, rows(chat).size());
    }

    @Test
    public void im25_blockingFromTheSettingsKeepsLaterMessagesHere() {
        ChatActivity chat = chat();
        ChatSettingActivity screen = settings(chat);
        ((android.widget.CompoundButton) screen.findViewById(R.id.switch_block)).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the block closes the settings and puts alice first on my block list.
        assertTrue(Backend.await(screen::isFinishing, 3000));
        assertEquals(alice.user.userId, server.state().blockList(me.user.userId).get(0).userId);
        result(screen, chat);

        send(chat, "are you blocked");
        Backend.await(() -> false, 300);
        assertEquals(0, received.size());
        // The sent message and the block tip are the two rows; nothing reaches alice.
        assertEquals(chat.getString(R.string.single_chat_friendship_block), rows(chat).get(1));
    }

    @Test
    public void im25_im10_deletingTheFriendEndsTheChat() {
        // The main screen is set up before the chat, as it is in the app when a chat is open.
        Robolectric.buildActivity(MainActivity.class).setup();
        ChatActivity chat = chat();
        ChatSettingActivity screen = settings(chat);
        screen.findViewById(R.id.fl_spam).performClick();
        Intent spam = shadowOf(screen).getNextStartedActivity();
        assertEquals(SpamActivity.class.getName(), spam.getComponent().getClassName());
        // The report screen gets alice's id as a string.
        assertEquals(String.valueOf(alice.user.userId), spam.getStringExtra("spamId"));

        screen.findViewById(R.id.tv_delete_friend).performClick();
        Backend.await(() -> false, 200);
        android.support.v4.app.DialogFragment reasons = (android.support.v4.app.DialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("delFriendDialog");
        RecyclerView list = findRecycler(reasons.getView());
        // The reasons dialog's list is laid out by hand so its first reason can be tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        assertTrue(Backend.await(screen::isFinishing, 3000));
        // Deleting leaves relationship 0 and exactly one DELETE request.
        assertEquals(0, server.state().relationship(me.user.userId, alice.user.userId));
        assertEquals(1, server.requests("DELETE", "v1/users/friends/" + alice.user.userId).size());
        // the open chat hears of it before the result comes back
        assertEquals(View.GONE, chat.findViewById(R.id.iv_settings).getVisibility());
        result(screen, chat);
        // The chat closes once the settings result comes back.
        assertTrue(chat.isFinishing());
    }

    @Test
    public void im8_im9_im10_callHistoryGreetingAndRelationPushesReachTheOpenChat() throws Exception {
        // the splash loads the socket servers; the main screen connects
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // The splash must finish loading the socket servers before the main screen can connect.
        assertTrue(Backend.await(launch.get()::isFinishing, 8000));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Backend.await(() -> server.socket().isConnected(me.user.userId), 8000));
        ChatActivity chat = chat();

        // The backend pushes a call record over the socket; the app sends alice a custom message
        // with its text and shows it as the first row.
        server.socket().pushCallHistory(me.user.userId, alice.user.userId, 0, "通话时长 00:35");
        assertTrue(Backend.await(() -> received.size() == 1, 5000));
        assertTrue(custom(received.get(0)).contains("通话时长 00:35"));
        assertTrue(rows(chat).get(0).contains("通话时长 00:35"));

        // A greeting like pushed over the socket shows as 1 on the chat's badge.
        server.socket().pushGreetingLike(me.user.userId, alice.user.userId, true, "hi");
        TextView badge = chat.findViewById(R.id.tv_unread_message);
        assertTrue(Backend.await(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()), 5000));

        // The backend's unfollow reaches the open chat, which hides settings. The next message is
        // not sent, so received stays at 1.
        server.state().unfollow(alice.user.userId, me.user.userId);
        assertTrue(Backend.await(() -> chat.findViewById(R.id.iv_settings).getVisibility() == View.GONE, 5000));
        send(chat, "after the change");
        Backend.await(() -> false, 300);
        assertEquals(1, received.size());
    }

    @Test
    public void im2_im23_aChatLogsInToImAndResendsWhatFailedWhileForcedOffline() {
        String uid = String.valueOf(me.user.userId);
        // me is logged out of IM before alice's message, so opening the chat must log in again and
        // still show it.
        TIMManager.getInstance().logout(null);
        Peers.send(aliceIm, me.user.userId, Peers.text("while away"));
        ChatActivity chat = chat();
        assertEquals(uid, TIMManager.getInstance().getLoginUser());
        assertTrue(rows(chat).get(0).contains("while away"));

        // the same account logs in on another device: this one is forced offline
        TIMManager.getInstanceById("other device").login(uid, ImState.userSig(me.user), null);
        Backend.await(() -> false, 100);
        send(chat, "did it go?");
        Backend.await(() -> false, 300);
        assertEquals(0, received.size());
        // The failed message stays in the list with its resend icon shown.
        assertEquals(View.VISIBLE, row(chat, "did it go?").findViewById(R.id.iv_resend).getVisibility());

        // coming back to the chat logs in again; the failed message is sent on a tap
        chatScreen.pause().resume();
        assertTrue(Backend.await(() -> uid.equals(TIMManager.getInstance().getLoginUser()), 5000));
        row(chat, "did it go?").findViewById(R.id.iv_resend).performClick();
        assertTrue(Backend.await(() -> received.size() == 1, 3000));
        assertEquals("did it go?", text(received.get(0)));
        // After the resend the icon is hidden again.
        assertEquals(View.GONE, row(chat, "did it go?").findViewById(R.id.iv_resend).getVisibility());
    }

    @Test
    public void im23_aVoiceMessageIsFetchedAndPlayed() throws Exception {
        File recorded = new File(app.getExternalFilesDir(null), "alice.mp3");
        try (FileOutputStream out = new FileOutputStream(recorded)) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        TIMMessage voice = new TIMMessage();
        TIMSoundElem elem = new TIMSoundElem();
        elem.setPath(recorded.getAbsolutePath());
        elem.setDuration(4);
        voice.addElement(elem);
        Peers.send(aliceIm, me.user.userId, voice);
        // Voice files are cached under the message's unique id; a 4000 ms media entry lets the
        // player start.
        File cached = new File(FileManager.getChatAudioDir(), String.valueOf(voice.getMsgUniqueId()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));

        ChatActivity chat = chat();
        messages(chat).getChildAt(0).findViewById(R.id.ll_content).performClick();
        assertTrue(Backend.await(() -> AudioPlayer.Companion.getInstance().isPlaying(), 3000));
        // The four bytes alice recorded are fetched into the cache file.
        assertEquals(4, cached.length());
    }
}
