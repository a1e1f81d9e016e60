/*
 * Drives the main screen's conversation tab under Robolectric against the stub backend and stub IM
 * peers, checking row order, previews, unread badges, the row menu, the greeting row and the
 * system row. Each setUp gives me two conversations: alice sends two texts, and a second later bob
 * sends a custom packet, so bob's is the newest. chatTab builds MainActivity and switches to the
 * tab. list finds the tab fragment's RecyclerView and forces a layout so that its rows exist as
 * child views, and rows, row and menu read or click those children. The list fills asynchronously,
 * so the tests poll with Backend.await instead of asserting at once.
 */
package imchat;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.obvenia.peiwo.main.activity.LaunchActivity;
import me.zennerel.common.widget.SwipeRefreshTableView;
import me.zennerel.core.model.user.PWUserModel;
import me.zennerel.im.activity.ChatActivity;
import me.zennerel.im.activity.GreetListActivity;
import me.zennerel.im.activity.SystemMessageActivity;
import me.zennerel.user.search.activity.SearchBridgeActivity;
import stubserver.BackendState.Session;
import stubserver.ImState;
import stubserver.StubServer;
import testing.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CORE-9, IM-9, IM-12 … IM-15, IM-32: the chat tab (list, greeting row, open, pin, delete, search) and system notices. */
@RunWith(RobolectricTestRunner.class)
public class ChatTabJobsTest {
    /**
     * Started once for the class in backend() and reset before each test, so every test in the
     * class shares one server process.
     */
    private static StubServer server;
    private Session me;
    private Session alice;
    private Session bob;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        // The reset runs before any user is created, so the users and messages seeded below are
        // the only ones this test sees.
        server.reset();
        // Grants the permissions the app checks at runtime, so screens that ask for them go on
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        // me is the account whose chat tab is shown; alice and bob only send to it.
        me = Peers.me(server, "13800000001");
        alice = server.state().createUser("13800000002", "secret1");
        bob = server.state().createUser("13800000003", "secret1");
        // Two texts from alice give her row the preview of the later text and an unread badge of
        // 2.
        TIMManager aliceIm = Peers.other(alice);
        Peers.send(aliceIm, me.user.userId, Peers.text("hello"));
        Peers.send(aliceIm, me.user.userId, Peers.text("are you there"));
        // Message times are whole seconds, so without this wait bob's message could share alice's
        // timestamp and the newest-first order the tests assert would not be fixed.
        nextSecond();
        TIMMessage envelope = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        // A custom element with msgType 5 and a packet; the list test expects its preview to be a
        // bracketed tag followed by the packet's content.
        elem.setData("{\"msgType\":5,\"packet\":{\"rpId\":7,\"content\":\"恭喜发财\"}}".getBytes());
        envelope.addElement(elem);
        Peers.send(Peers.other(bob), me.user.userId, envelope);
    }

    /** Message times are in seconds: the next message is a newer one. */
    private static void nextSecond() {
        // The condition is never true, so await always runs its full 1100 ms, a little over one
        // second.
        Backend.await(() -> false, 1100);
    }

    private ActivityController<MainActivity> chatTab() {
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist on return.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationBar) main.get().findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        // Selecting bottom tab index 3 shows the conversation fragment; the fixed 300 ms wait lets
        // it attach and start loading before the caller looks it up.
        Backend.await(() -> false, 300);
        return main;
    }

    private static RecyclerView list(MainActivity home) {
        // Looked up by tag; tab.getView() only works after chatTab has shown the fragment, so
        // callers must open the tab first.
        Fragment tab = home.getSupportFragmentManager().findFragmentByTag("TabConversationFragment");
        RecyclerView list = ((SwipeRefreshTableView) tab.getView().findViewById(R.id.swipe_table_layout)).getRecyclerView();
        // Robolectric does not draw, and RecyclerView creates its child rows only when laid out.
        // Measuring and laying out at 480 by 1600 on every call makes the children reflect the
        // adapter's current data, and the height leaves room for every row these tests create.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Each row as "name|preview|badge" (badge "" when hidden), top first. */
    private static List<String> rows(MainActivity home) {
        RecyclerView list = list(home);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.tv_uname);
            // Children without a name view, such as the header that opens search, are skipped, so
            // index 0 of the result is the top conversation and not the header.
            if (name != null) {
                TextView badge = row.findViewById(R.id.tv_badge);
                // A hidden badge contributes an empty string, so a row with nothing unread ends in
                // "|", as in "alice|are you there|".
                rows.add(name.getText() + "|" + ((TextView) row.findViewById(R.id.tv_description)).getText() + "|"
                        + (badge.getVisibility() == View.VISIBLE ? badge.getText() : ""));
            }
        }
        return rows;
    }

    /**
     * Returns the first laid-out row whose name matches exactly. If none matches, it throws with
     * the current rows in the message to show what was on screen.
     */
    private static View row(MainActivity home, String name) {
        RecyclerView list = list(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView uname = list.getChildAt(i).findViewById(R.id.tv_uname);
            if (uname != null && name.equals(uname.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(home));
    }

    /** Long-presses the row and picks the menu item with this text. */
    private static void menu(MainActivity home, String name, String item) {
        // The long press opens an AlertDialog with a list, and ShadowDialog hands back the most
        // recently shown dialog.
        row(home, name).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) dialog).getListView();
        // Clicks every item whose text equals the given one. If no item matches, nothing is
        // clicked and the caller's next assertion is the one that fails. The 100 ms wait
        // afterwards lets the click's effect reach the list.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        Backend.await(() -> false, 100);
    }

    @Test
    public void core9_im12_chatTabListsConversationsNewestFirstWithPreviewsAndUnreadCounts() {
        MainActivity home = chatTab().get();
        assertTrue(Backend.await(() -> rows(home).size() == 2, 5000));
        // Bob is on top because his packet was sent after the one-second wait in setUp, and its
        // badge is 1 for his single message.
        assertEquals(bob.user.name + "|[红包]恭喜发财|1", rows(home).get(0));
        // Alice's row shows her later text, and its badge of 2 counts both of her messages.
        assertEquals(alice.user.name + "|are you there|2", rows(home).get(1));

        // a message arriving while the tab is shown moves its row up
        nextSecond();
        // Another second later, a third text from alice becomes the newest, so her row moves to
        // the top with badge 3, which is her 2 earlier unread plus this one.
        Peers.send(Peers.other(alice), me.user.userId, Peers.text("hi again"));
        assertTrue(Backend.await(() -> rows(home).get(0).equals(alice.user.name + "|hi again|3"), 5000));

        // the header row opens the search
        list(home).getChildAt(0).performClick();
        // Child 0 of the list is the header row, which rows() skips. getNextStartedActivity
        // returns the intent its click started.
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchBridgeActivity.class.getName(), search.getComponent().getClassName());
    }

    @Test
    public void im14_im15_pinAndDeleteFromTheRowMenu() {
        MainActivity home = chatTab().get();
        assertTrue(Backend.await(() -> rows(home).size() == 2, 5000));
        // The pin item text; after it alice is on top although bob's message is newer.
        menu(home, alice.user.name, "置顶");
        assertTrue(rows(home).get(0).startsWith(alice.user.name));

        // the pin is kept for this user: the next start still shows it on top
        nextSecond();
        // Bob's newer message would by time put him first. The fresh MainActivity still lists
        // alice on top, so the pin outlives the activity it was set in.
        Peers.send(Peers.other(bob), me.user.userId, Peers.text("newer"));
        MainActivity again = chatTab().get();
        assertTrue(Backend.await(() -> rows(again).size() == 2, 5000));
        assertTrue(rows(again).get(0).startsWith(alice.user.name));

        // The unpin item; without the pin, bob's newer message puts his row back on top.
        menu(again, alice.user.name, "取消置顶");
        assertTrue(rows(again).get(0).startsWith(bob.user.name));

        // The delete item; one row is left.
        menu(again, bob.user.name, "删除");
        assertEquals(1, rows(again).size());
        // The deleted conversation must also be gone from the IM SDK's conversation list, not only
        // from the screen.
        for (TIMConversation c : TIMManager.getInstance().getConversationList()) {
            assertFalse(c.getPeer().equals(String.valueOf(bob.user.userId)));
        }
    }

    @Test
    public void im13_tappingARowOpensTheChatAndClearsItsBadge() {
        MainActivity home = chatTab().get();
        assertTrue(Backend.await(() -> rows(home).size() == 2, 5000));
        // A plain click on alice's row should start ChatActivity with her as the contact.
        row(home, alice.user.name).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The contact travels as a parcelable PWUserModel under the "contact" extra, carrying both
        // her id and her name.
        PWUserModel contact = chat.getParcelableExtra("contact");
        assertEquals(alice.user.userId, contact.userId);
        assertEquals(alice.user.name, contact.name);
        // After the chat is opened, her row loses its badge, so the row string ends right after
        // the preview.
        assertTrue(Backend.await(() -> rows(home).contains(alice.user.name + "|are you there|"), 2000));
    }

    @Test
    public void im9_greetingLikesShowTheGreetingRowWhichTheNextStartRestores() throws Exception {
        // the splash loads the socket servers on the way to the main screen
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // LaunchActivity finishes itself once it has moved on; the wait allows up to 8 s.
        assertTrue(Backend.await(launch.get()::isFinishing, 8000));
        MainActivity home = chatTab().get();
        // pulling the list down reloads it and reconnects the socket
        Fragment tab = home.getSupportFragmentManager().findFragmentByTag("TabConversationFragment");
        ((SwipeRefreshTableView) tab.getView().findViewById(R.id.swipe_table_layout)).setRefreshing(true);
        // The greeting likes are pushed only after the stub socket reports me connected, after the
        // pull-down refresh above.
        assertTrue(Backend.await(() -> server.socket().isConnected(me.user.userId), 8000));
        // Two likes, from alice and bob, each with false and an empty string for the last two
        // arguments.
        server.socket().pushGreetingLike(me.user.userId, alice.user.userId, false, "");
        server.socket().pushGreetingLike(me.user.userId, bob.user.userId, false, "");
        // The two conversations plus the greeting row make three rows. The current rows are the
        // failure message, for diagnosis.
        assertTrue(rows(home).toString(), Backend.await(() -> rows(home).size() == 3, 5000));
        // The greeting row is on top, its text gives the count 2, and its badge shows 1.
        assertEquals("招呼盒子|有2 个人悄悄喜欢了你。|1", rows(home).get(0));

        row(home, "招呼盒子").performClick();
        Intent greets = shadowOf(home).getNextStartedActivity();
        assertEquals(GreetListActivity.class.getName(), greets.getComponent().getClassName());
        // like_count is 2, one for each pushed like.
        assertEquals(2L, greets.getLongExtra("like_count", 0));

        // A fresh MainActivity with no new pushes still shows the greeting row on top, so the row
        // is restored at the next start.
        MainActivity again = chatTab().get();
        assertTrue(Backend.await(() -> rows(again).size() == 3, 5000));
        assertTrue(rows(again).get(0).startsWith("招呼盒子|有2 个人"));
    }

    @Test
    public void im32_theSystemRowOpensTheNotices() {
        // A second TIMManager instance with id "system" logs in as user "1" with the stub IM
        // service's signature. The 50 ms wait gives the login time before it sends.
        TIMManager system = TIMManager.getInstanceById("system");
        system.login("1", ImState.sign("1"), null);
        Backend.await(() -> false, 50);
        Peers.send(system, me.user.userId, Peers.text("欢迎来到这里"));
        MainActivity home = chatTab().get();
        // Alice, bob and the system sender make three rows.
        assertTrue(Backend.await(() -> rows(home).size() == 3, 5000));
        RecyclerView list = list(home);
        View systemRow = null;
        // The system row is found by its preview text. If several rows matched, the loop would
        // keep the last one.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_description);
            if (text != null && "欢迎来到这里".equals(text.getText().toString())) {
                systemRow = list.getChildAt(i);
            }
        }
        assertNotNull(systemRow);
        systemRow.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SystemMessageActivity.class.getName(), open.getComponent().getClassName());

        // The notices screen is built from the very intent the row click started, so it gets the
        // extras the tab passed.
        SystemMessageActivity notices = Robolectric.buildActivity(SystemMessageActivity.class, open).setup().get();
        RecyclerView messages = notices.findViewById(R.id.recycler_messages);
        // The adapter can still be null while the screen loads, so the condition checks for null
        // before counting the single notice.
        assertTrue(Backend.await(() -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 1, 5000));
        messages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        messages.layout(0, 0, 480, 1600);
        assertTrue(texts(messages.getChildAt(0)).contains("欢迎来到这里"));
    }

    /**
     * Walks the view tree depth first and collects the text of every TextView in it, in child
     * order.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
