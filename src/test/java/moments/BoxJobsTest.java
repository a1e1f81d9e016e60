/*
 * Drives the moments message box and the likers list against a stub backend under Robolectric.
 * Each test seeds moments straight into the server's state and makes the other users' likes,
 * comments and unlikes through real HTTP calls with `call`. It then builds the activities and
 * waits on their RecyclerViews through the `Moments` helpers. The server is started once per class
 * and reset before every test, and setUp then logs in `me` and creates Alice and Bob. Message-box
 * tests must call `imLogin` first, because their checks read IM conversations from TIMManager. The
 * likers tests depend on a first page of twenty, which `likedByTwentyOneFans` fills and
 * `likersShown` waits for.
 */
package moments;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.core.SettingsStore;
import login.session.SessionManager;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.zennerel.common.widget.SwipeRefreshTableView;
import me.zennerel.moments.activity.MomentsDeliveryActivity;
import me.zennerel.moments.activity.MomentsDetailActivity;
import me.zennerel.moments.activity.MomentsLikeListActivity;
import me.zennerel.user.userinfo.activity.UserInfoActivity;
import stubserver.BackendState.Session;
import stubserver.MomentsState.Moment;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;

import static moments.Moments.awaitRows;
import static moments.Moments.row;
import static moments.Moments.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MOM-8 (the moments message box from the chat tab), MOM-9 (who liked a moment). */
@RunWith(RobolectricTestRunner.class)
public class BoxJobsTest {
    /**
     * One stub server for the whole class; `setUp` resets its state rather than starting a new one
     * per test.
     */
    private static StubServer server;
    /**
     * The session the app itself is logged in with, so moments posted for this user are "mine" on
     * screen.
     */
    private Session me;
    /**
     * Alice and Bob are kept as sessions, not bare users, because `call` needs their authorization
     * to act as them over HTTP.
     */
    private Session alice;
    private Session bob;

    @BeforeClass
    public static void backend() {
        // Started once in the static class hook, so `server` is set before any `setUp` runs.
        server = Backend.start();
    }

    @Before
    public void setUp() {
        // Reset must come before the users are created, or this test would see moments, likes and
        // users left by the previous one.
        server.reset();
        me = LoggedIn.user(server, "13800000001");
        alice = server.state().createUser("13800000002", "secret1");
        // The name is set after creation because the row assertions below match on "Alice" and
        // "Bob".
        alice.user.name = "Alice";
        bob = server.state().createUser("13800000003", "secret1");
        bob.user.name = "Bob";
    }

    @After
    public void settle() {
        // The condition never holds, so await just waits its full 300 ms, giving callbacks still
        // queued by this test time to run before the next reset.
        Backend.await(() -> false, 300);
    }

    @Test
    public void mom8_likesAndCommentsOnMyMomentReachTheMessageBoxFromTheChatTab() throws IOException {
        // IM login comes first so that the box messages produced by the server below reach a
        // logged-in IM user.
        imLogin();
        Moment mine = server.state().moments.post(me.user.userId, "我的心情");
        // The like is made before the comment, so the comment is the newest message and becomes
        // the chat-tab preview "Alice：好看".
        call(alice, "POST", "v1/moments/" + mine.momentId + "/like", null);
        call(alice, "POST", "v1/moments/" + mine.momentId + "/comments", "{\"content\":\"好看\"}");
        // Tab index 3 of the bottom bar is the one whose fragment `boxRow` looks up as
        // "TabConversationFragment".
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) home.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        // A fixed 300 ms pause lets the selected tab load its conversation list before it is
        // searched.
        Backend.await(() -> false, 300);

        // `boxRow` polls until a row's preview matches the text exactly, so a partial match does
        // not count.
        View boxRow = boxRow(home, "Alice：好看");
        boxRow.performClick();
        // `Moments.next(home)` yields the intent the row click started, and `Moments.start` builds
        // the box activity from it.
        MomentsDeliveryActivity box = Moments.start(MomentsDeliveryActivity.class, Moments.next(home));
        RecyclerView list = box.findViewById(R.id.rlv_emotion_delivery);
        // Waits for two rows naming Alice (the comment and the like). The list then must hold
        // three rows, so one row without Alice is also expected. Row 0 is the newest, the comment,
        // and it shows the comment text beside the moment's own text.
        List<String> shown = awaitRows(list, "Alice", 2);
        assertTrue(shown.toString(), shown.get(0).contains("好看") && shown.get(0).contains("我的心情"));
        assertEquals(3, shown.size());

        // Tapping the comment row must open the moment's detail aimed at that exact comment,
        // tagged as coming from the message box.
        row(list, "好看").performClick();
        Intent detail = Moments.next(box);
        assertEquals(MomentsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(mine.momentId, detail.getStringExtra("moments_id"));
        // The moment has one comment, so index 0 is the one Alice posted.
        assertEquals(server.state().moments.comments(mine.momentId).get(0).commentId, detail.getStringExtra("moments_comment_id"));
        assertEquals("feed_message_box", detail.getStringExtra("from"));

        box.onBackPressed();
        // After leaving the box, the unread count of the C2C conversation with peer "4" must drop
        // to zero within three seconds.
        assertTrue(Backend.await(() -> TIMManager.getInstance().getConversation(TIMConversationType.C2C, "4").getUnreadMessageNum() == 0, 3000));
    }

    @Test
    public void mom9_theLikersOfMyMomentNewestFirstOpenTheirProfiles() throws IOException {
        // Alice likes before Bob, so a newest-first list must put Bob in row 0 and Alice in row 1.
        Moment mine = server.state().moments.post(me.user.userId, "点赞吧");
        call(alice, "POST", "v1/moments/" + mine.momentId + "/like", null);
        call(bob, "POST", "v1/moments/" + mine.momentId + "/like", null);
        MainActivity home = Moments.openMain();
        // Feed page 1 of the main screen, where the moment card appears.
        RecyclerView feed = Moments.feed(home, 1);
        awaitRows(feed, "点赞吧", 1);
        // The likers strip on the card opens the likers screen.
        row(feed, "点赞吧").findViewById(R.id.rl_likers_container).performClick();
        MomentsLikeListActivity likers = Moments.start(MomentsLikeListActivity.class, Moments.next(home));
        RecyclerView list = ((SwipeRefreshTableView) likers.findViewById(R.id.rcv_moments_like)).getRecyclerView();
        // Waits for two rows containing "|", one per liker.
        List<String> shown = awaitRows(list, "|", 2);
        assertTrue(shown.toString(), shown.get(0).contains("Bob") && shown.get(1).contains("Alice"));

        row(list, "Alice").performClick();
        Intent profile = Moments.next(likers);
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        // The extra defaults to 0, so a missing "tuid" fails the comparison instead of passing by
        // accident.
        assertEquals(alice.user.userId, profile.getIntExtra("tuid", 0));
    }

    /** Twenty-one fans like the moment, one after another; returns the last, the newest liker. */
    private Session likedByTwentyOneFans(Moment moment) throws IOException {
        // Starts as null and ends as the session of the last fan created, the 21st.
        Session fan = null;
        // Twenty-one is one more than a page of twenty, so the likers list has a second page with
        // one liker, the oldest (粉丝0).
        for (int i = 0; i < 21; i++) {
            // "%04d" pads the index, giving distinct numbers; for example, i = 7 gives
            // "13900000007".
            fan = server.state().createUser(String.format("1390000%04d", i), "secret1");
            fan.user.name = "粉丝" + i;
            call(fan, "POST", "v1/moments/" + moment.momentId + "/like", null);
        }
        return fan;
    }

    /** The moment's likers screen, once its first page of twenty is shown. */
    private static MomentsLikeListActivity likersShown(Moment mine) {
        // Only "moments_id" is passed, which is all the likers screen is given here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MomentsLikeListActivity.class)
                .putExtra("moments_id", mine.momentId);
        MomentsLikeListActivity likers = Robolectric.buildActivity(MomentsLikeListActivity.class, intent).setup().get();
        SwipeRefreshTableView table = likers.findViewById(R.id.rcv_moments_like);
        // Returns only once twenty fan rows are shown, so callers start from a full first page.
        awaitRows(table.getRecyclerView(), "粉丝", 20);
        return likers;
    }

    @Test
    public void mom9_theLikersListLoadsTheNextPageAtItsEnd() throws IOException {
        Moment mine = server.state().moments.post(me.user.userId, "人气");
        likedByTwentyOneFans(mine);
        MomentsLikeListActivity likers = likersShown(mine);
        SwipeRefreshTableView table = likers.findViewById(R.id.rcv_moments_like);
        RecyclerView list = table.getRecyclerView();
        // Scrolls to the last adapter item and lays the list out. Calling the scroll listener with
        // IDLE directly then stands in for a user stopping at the end, which is what asks for the
        // next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Moments.laidOut(list);
        table.scrollListener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        awaitRows(list, "粉丝", 21);
        // Row 20 is the 21st row, and newest-first order puts the oldest liker, 粉丝0, there.
        assertTrue(rows(list).get(20).contains("粉丝0"));
    }

    @Test
    public void mom9_aNextPageLeftEmptyByATakenBackLikeKeepsTheLikersShown() throws IOException {
        Moment mine = server.state().moments.post(me.user.userId, "人气");
        Session fan = likedByTwentyOneFans(mine);
        MomentsLikeListActivity likers = likersShown(mine);
        SwipeRefreshTableView table = likers.findViewById(R.id.rcv_moments_like);
        RecyclerView list = table.getRecyclerView();
        // the newest liker takes the like back, so the page after the first twenty comes back empty
        call(fan, "DELETE", "v1/moments/" + mine.momentId + "/like", null);
        // Same end-of-list trigger as in the previous test, now against a server whose second page
        // is empty.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Moments.laidOut(list);
        table.scrollListener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        // `loadingMore` must already be true right after the listener call, which shows the
        // request started. The next line waits for it to clear.
        assertTrue(table.loadingMore);
        assertTrue(Backend.await(() -> !table.loadingMore, 5000));
        // The empty view must stay hidden, because the first twenty likers are still there.
        assertEquals(View.GONE, likers.findViewById(R.id.v_empty).getVisibility());
        assertEquals(20, rows(list).stream().filter(r -> r.contains("粉丝")).count());
        // Row 20 is the row after the twenty fans, and it must contain "no_more".
        assertTrue(rows(list).get(20).contains("no_more"));
    }

    @Test
    public void mom8_aNewMessageShowsTheBannerAndMessagesAreDeletedOneByOneOrAll() throws IOException {
        imLogin();
        Moment mine = server.state().moments.post(me.user.userId, "我的心情");
        call(alice, "POST", "v1/moments/" + mine.momentId + "/comments", "{\"content\":\"第一条\"}");
        // Waits until Alice's comment arrives as one unread IM message, so the box opens with it
        // already there.
        assertTrue(Backend.await(() -> TIMManager.getInstance().getConversation(TIMConversationType.C2C, "4").getUnreadMessageNum() == 1, 5000));
        MomentsDeliveryActivity box = Robolectric.buildActivity(MomentsDeliveryActivity.class).setup().get();
        RecyclerView list = box.findViewById(R.id.rlv_emotion_delivery);
        awaitRows(list, "第一条", 1);
        // The top banner is hidden while no message has come in since the box opened.
        assertEquals(View.GONE, box.findViewById(R.id.tv_top_notification).getVisibility());

        // Bob's like arrives while the box is open, which must show the banner with his name.
        // Tapping the banner then brings his row into the list.
        call(bob, "POST", "v1/moments/" + mine.momentId + "/like", null);
        assertTrue(Backend.await(() -> box.findViewById(R.id.tv_top_notification).getVisibility() == View.VISIBLE, 5000));
        assertEquals("Bob", Moments.text(box.getWindow().getDecorView(), R.id.tv_top_notification));
        box.findViewById(R.id.tv_top_notification).performClick();
        awaitRows(list, "Bob", 1);

        // A long click opens a menu, and choosing "删除" removes that one message. The wait checks
        // that no row mentions Bob any more.
        row(list, "Bob").performLongClick();
        Moments.choose("删除");
        assertTrue(Backend.await(() -> !String.join(",", rows(list)).contains("Bob"), 3000));
        // tv_settings opens an AlertDialog, and its positive button clears every message. The list
        // then empties, the empty image shows, and the conversation with peer "4" leaves the IM
        // conversation list.
        box.findViewById(R.id.tv_settings).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(() -> rows(list).isEmpty(), 3000));
        assertEquals(View.VISIBLE, box.findViewById(R.id.iv_empty).getVisibility());
        assertEquals(0, TIMManager.getInstance().getConversationList().stream().filter(c -> "4".equals(c.getPeer())).count());
    }

    // ---- helpers

    /** The app's user logged in to IM as at a restored start. */
    private void imLogin() {
        // Passing null to setUpCurrentUser starts the login the way a restored start does. The
        // wait then needs both the IM login user and the stored user id to match `me`, with up to
        // 8 s allowed.
        SessionManager.SessionHelper.setUpCurrentUser(null);
        String uid = String.valueOf(me.user.userId);
        assertTrue("IM login", Backend.await(() -> uid.equals(TIMManager.getInstance().getLoginUser())
                && SettingsStore.INSTANCE.getUserId() == me.user.userId, 8000));
    }

    /** The chat tab's row whose preview is that text. */
    private static View boxRow(MainActivity home, String preview) {
        // The chat tab is found by its fragment tag, and its list sits inside a
        // SwipeRefreshTableView.
        Fragment tab = home.getSupportFragmentManager().findFragmentByTag("TabConversationFragment");
        RecyclerView list = ((SwipeRefreshTableView) tab.getView().findViewById(R.id.swipe_table_layout)).getRecyclerView();
        // A one-element array lets the lambda hand the matching row out, since it cannot assign a
        // local variable.
        View[] found = new View[1];
        assertTrue(Backend.await(() -> {
            // Each poll lays the list out again so that rows bound since the last poll are counted
            // as children.
            Moments.laidOut(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.tv_description);
                // contentEquals demands the whole preview to match, and rows without a
                // tv_description are skipped.
                if (text != null && preview.contentEquals(text.getText())) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }, 5000));
        return found[0];
    }

    /** Another user's request to the backend, as that user's own phone makes it. */
    private static String call(Session user, String method, String path, String json) throws IOException {
        // Each call opens a fresh connection to the stub server's base URL plus the given relative
        // path.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // The user's own authorization makes the server treat the request as coming from that
        // user.
        c.setRequestProperty("Authorization", user.authorization());
        // A body is sent only when JSON is given; likes and unlikes pass null and send none.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request, and any status other than 200 fails the test right
        // here.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // Reads the whole response body as UTF-8 text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
