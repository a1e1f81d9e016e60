package imchat;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMFaceElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.imsdk.TIMTextElem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.obvenia.peiwo.R;
import me.zennerel.core.model.user.PWUserModel;
import app.res.drawable.StickerManager;
import me.zennerel.im.activity.ChatActivity;
import me.zennerel.im.model.BigSticker;
import stubserver.BackendState.Session;
import stubserver.StubServer;
import testing.Backend;
import testing.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IM-4, IM-8, IM-10, IM-16 … IM-25: the 1:1 chat screen and its settings. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private static StubServer server;
    private Application app;
    private Session me;
    private Session alice;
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
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        me = Peers.me(server, "13800000001");
        alice = server.state().createUser("13800000002", "secret1");
        server.state().follow(me.user.userId, alice.user.userId);
        server.state().follow(alice.user.userId, me.user.userId);
        aliceIm = Peers.other(alice);
        received.clear();
        aliceIm.addMessageListener(new TIMMessageListener() {
            @Override
            public boolean onNewMessages(List<TIMMessage> list) {
                received.addAll(list);
                return false;
            }
        });
    }

    /** The chat with alice, opened as the chat tab opens it. */
    private ChatActivity chat() {
        PWUserModel contact = new PWUserModel();
        contact.userId = alice.user.userId;
        contact.name = alice.user.name;
        contact.avatar = "";
        Intent intent = new Intent(app, ChatActivity.class).putExtra("contact", contact);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        assertTrue(Backend.await(() -> messages(chat).getAdapter() != null
                && server.requests("GET", "v1/users/" + alice.user.userId).size() > 0, 5000));
        Backend.await(() -> false, 200);
        return chat;
    }

    private static RecyclerView messages(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.recycler_messages);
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
            rows.add(String.join("|", texts(list.getChildAt(i))));
        }
        return rows;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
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
        return e instanceof TIMTextElem ? ((TIMTextElem) e).getText() : String.valueOf(e);
    }

    private void send(ChatActivity chat, String text) {
        Screens.type(chat.findViewById(R.id.et_text_input), text);
        chat.findViewById(R.id.tv_send_text).performClick();
        Backend.await(() -> false, 100);
    }

    @Test
    public void im16_openingAChatShowsItsHistoryOldestFirstAndMarksItRead() {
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
        assertEquals(0, TIMManager.getInstance().getConversation(TIMConversationType.C2C,
                String.valueOf(alice.user.userId)).getUnreadMessageNum());
        // the badge counts the other chats
        assertEquals("1", ((TextView) chat.findViewById(R.id.tv_unread_message)).getText().toString());

        Peers.send(aliceIm, me.user.userId, Peers.text("four"));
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
        assertEquals(me.user.name + " : hello alice", got.getOfflinePushSettings().getDescr());
        assertEquals(me.user.name, got.getOfflinePushSettings().getAndroidSettings().getTitle());
        org.json.JSONObject ext = new org.json.JSONObject(new String(got.getOfflinePushSettings().getExt(), "UTF-8"));
        assertEquals(4, ext.getInt("pushType"));
        assertEquals(String.valueOf(me.user.userId), ext.getJSONObject("pushMsg").getString("receiver"));
        assertEquals("", ((TextView) chat.findViewById(R.id.et_text_input)).getText().toString());
        assertTrue(rows(chat).get(0).contains("hello alice"));
    }

    @Test
    public void im17_overlongOrArabicTextIsNotSent() {
        ChatActivity chat = chat();
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 1001; i++) {
            longText.append('a');
        }
        send(chat, longText.toString());
        assertEquals(1001, ((TextView) chat.findViewById(R.id.et_text_input)).getText().length());
        send(chat, "مرحبا");
        assertEquals("", ((TextView) chat.findViewById(R.id.et_text_input)).getText().toString());
        Backend.await(() -> false, 300);
        assertEquals(0, received.size());
        assertEquals(0, rows(chat).size());
    }

    @Test
    public void im17_toAStrangerOrABlockedUserTheMessageStaysHereWithATip() {
        server.state().unfollow(alice.user.userId, me.user.userId);
        ChatActivity chat = chat();
        send(chat, "still there?");
        Backend.await(() -> false, 300);
        assertEquals(0, received.size());
        List<String> rows = rows(chat);
        assertEquals(2, rows.size());
        assertEquals(chat.getString(R.string.single_chat_friendship_unfriend), rows.get(1));
        // both are kept in the conversation
        assertEquals(2, history(String.valueOf(alice.user.userId)).size());

        server.state().follow(alice.user.userId, me.user.userId);
        server.state().block(alice.user.userId, me.user.userId);
        ChatActivity again = chat();
        send(again, "hello?");
        Backend.await(() -> false, 300);
        assertEquals(0, received.size());
        assertTrue(rows(again).get(rows(again).size() - 1).equals(again.getString(R.string.single_chat_friendship_block)));
    }

    private static List<TIMMessage> history(String peer) {
        List<TIMMessage> out = new ArrayList<>();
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
    public void im18_anEmojiGoesIntoTheInputAndABigStickerIsSent() {
        ChatActivity chat = chat();
        chat.findViewById(R.id.iv_mode_sticker).performClick();
        Backend.await(() -> false, 200);
        stickerGrid(chat, 0).getChildAt(0).performClick();
        Backend.await(() -> false, 200);
        assertTrue(((TextView) chat.findViewById(R.id.et_text_input)).getText().length() > 0);
        assertEquals(0, received.size());

        chat.findViewById(R.id.ibn_indicator_zhizhang).performClick();
        Backend.await(() -> false, 200);
        stickerGrid(chat, 2).getChildAt(0).performClick();
        assertTrue(Backend.await(() -> received.size() == 1, 3000));
        TIMFaceElem big = (TIMFaceElem) received.get(0).getElement(0);
        assertTrue(StickerManager.INSTANCE.getStickerById(big.getIndex()) instanceof BigSticker);
        assertTrue(new String(big.getData()).contains("\"desc\""));
        assertEquals(1, rows(chat).size());
    }

    /** The sticker grid of the pager's page. */
    private static RecyclerView stickerGrid(ChatActivity chat, int page) {
        android.support.v4.view.ViewPager pager = chat.findViewById(R.id.vp_sticker);
        android.support.v4.app.Fragment f = (android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, page);
        RecyclerView grid = findRecycler(f.getView());
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    private static RecyclerView findRecycler(View view) {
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
        hold(record, 2000);
        assertTrue(Backend.await(() -> received.size() == 1, 3000));
        TIMSoundElem sound = (TIMSoundElem) received.get(0).getElement(0);
        assertTrue(sound.getDuration() >= 1);
        assertEquals(me.user.name + " : " + chat.getString(R.string.single_chat_push_sound),
                received.get(0).getOfflinePushSettings().getDescr());

        // a press too short to count is not sent
        hold(record, 700);
        Backend.await(() -> false, 500);
        assertEquals(1, received.size());
        assertEquals(1, rows(chat).size());
    }

    /** Presses the view for that long (the record view times it by the wall clock). */
    private static void hold(View view, long millis) {
        Backend.await(() -> false, 600);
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
        assertEquals("me.zennerel.call.activity.CallDispatchActivity", call.getComponent().getClassName());
        assertEquals(alice.user.userId, call.getIntExtra("remoteId", 0));
        assertEquals(alice.user.name, call.getStringExtra("remoteName"));
    }
}
