/*
 * Robolectric tests for the relationship lists screen with its four tabs (friends, likes, fans,
 * groups), opened from the Me tab against a stub backend. setUp rebuilds the same social graph
 * before each test through follow calls and one chat room. openFromMeTab hosts the Me tab fragment
 * in a bare activity, taps a row, and starts RelationshipListActivity from the intent that row
 * started for a result. The list helper finds a tab's page fragment by its pager tag and its
 * RecyclerView. Tests wait for rows to load, then tap, long-tap or confirm, and check the tab
 * titles' counts, the server's state and requests, and the intents that were started.
 */
package users;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.obvenia.peiwo.main.fragment.TabMineFragment;
import me.zennerel.core.model.user.PWUserModel;
import me.zennerel.user.userinfo.activity.RelationshipListActivity;
import me.zennerel.user.userinfo.activity.UserInfoActivity;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.StubServer;
import stubserver.ChatRooms.Room;
import testing.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static users.Users.next;
import static users.Users.row;
import static users.Users.rows;
import static users.Users.start;
import static users.Users.text;

/** USER-20 … USER-24: the relationship lists (friends, likes, fans, groups). */
@RunWith(RobolectricTestRunner.class)
public class RelationshipJobsTest {
    /**
     * Started once for the class; setUp resets it before each test.
     */
    private static StubServer server;
    private Session me;
    private User alice;
    private User bob;
    private User carol;
    /**
     * The group shared by alice and me, read in user24 to check its members.
     */
    private Room room;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    /** alice is a friend, bob a like, carol a fan; alice and I are in the room 读书会. */
    @Before
    public void setUp() {
        server.reset();
        me = Users.loggedIn(server, "13800000001", "Me");
        // Kept for the follow calls below, which all involve the signed-in user.
        int uid = me.user.userId;
        alice = Users.user(server, "13800000002", "Alice", "1992-08-01");
        bob = Users.user(server, "13800000003", "Bob", "1990-04-01");
        carol = Users.user(server, "13800000004", "Carol", "1993-12-25");
        server.state().follow(uid, alice.userId);
        server.state().follow(alice.userId, uid);
        server.state().follow(uid, bob.userId);
        server.state().follow(carol.userId, uid);
        // Alice creates the room and the member list adds the signed-in user.
        room = server.state().chatRooms().create(alice.userId, "读书会", null, Arrays.asList(uid));
    }

    @After
    public void settle() {
        // The condition never holds, so this lets the full 300 ms pass after each test.
        Backend.await(() -> false, 300);
    }

    /** The relationship list as the Me tab opens it, at the tab of the row tapped there. */
    private RelationshipListActivity openFromMeTab(int row) {
        // A bare AppCompatActivity is enough to host the Me tab, since only its support fragment
        // manager is needed.
        FragmentActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment tab = TabMineFragment.Companion.create();
        // commitNow adds the fragment at once, so its view exists for the click on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        tab.getView().findViewById(row).performClick();
        // The Me tab starts the list for a result, so the intent is taken from the
        // started-for-result queue.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return start(RelationshipListActivity.class, intent);
    }

    private static RecyclerView list(RelationshipListActivity screen, int position, int listId) {
        // The page is found by the tag built from the pager id and position; this gives null if
        // the pager has not created that page yet.
        Fragment page = screen.getSupportFragmentManager().findFragmentByTag(screen.getFragmentTag(R.id.vp_relationship, position));
        RecyclerView list = page.getView().findViewById(listId);
        return list;
    }

    private static List<String> tabTitles(RelationshipListActivity screen) {
        TabLayout tabs = screen.findViewById(R.id.tabs_relationship);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns each tab's text into a plain string, so the list can be
            // compared with expected titles.
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** Taps the dialog's positive button. */
    private static void confirm() {
        // The latest dialog is cast to a support AlertDialog and its positive button is tapped;
        // any other dialog type fails the cast.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void user20_theMeTabOpensTheListsAtTheTappedTabWithCounts() {
        RelationshipListActivity screen = openFromMeTab(R.id.ll_fans);
        // The fans row opens the pager at position 2, the third tab.
        assertEquals(2, ((android.support.v4.view.ViewPager) screen.findViewById(R.id.vp_relationship)).getCurrentItem());
        // One friend, one like, one fan and one group follow from setUp; the counts show only
        // after the server answers, hence the await.
        String[] expected = {"友達 1", "喜欢 1", "粉丝 1", "群组 1"};
        assertTrue(Backend.await(() -> tabTitles(screen).equals(java.util.Arrays.asList(expected)), 8000));
    }

    @Test
    public void user21_friendsAreListedOpenedCalledAndDeleted() {
        // The main screen, where the user came from, keeps the reasons for deleting a friend.
        Robolectric.buildActivity(MainActivity.class).create();
        RelationshipListActivity screen = openFromMeTab(R.id.ll_buddy);
        RecyclerView friends = list(screen, 0, R.id.rlv_buddy_list);
        assertTrue(Backend.await(() -> rows(friends).size() == 1, 8000));
        // The row shows the friend's name and, further on, a second line with Alice's motto text.
        assertTrue(rows(friends).get(0), rows(friends).get(0).contains("Alice") && rows(friends).get(0).contains("Alice motto"));

        row(friends, "Alice").performClick();
        Intent profile = next(screen);
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(alice.userId, profile.getIntExtra("tuid", 0));

        // With the microphone granted the call button goes on to the call screen; the next test
        // leaves it ungranted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        row(friends, "Alice").findViewById(R.id.iv_buddy_call).performClick();
        Intent call = next(screen);
        assertTrue(call.getComponent().getClassName().endsWith(".CallDispatchActivity"));
        assertEquals(alice.userId, call.getIntExtra("remoteId", 0));
        assertEquals("Alice", call.getStringExtra("remoteName"));

        // A long press opens the delete reasons dialog as a fragment of the activity, looked up by
        // its tag.
        row(friends, "Alice").performLongClick();
        assertTrue(Backend.await(() -> screen.getSupportFragmentManager().findFragmentByTag("delFriendDialog") != null, 2000));
        RecyclerView reasons = screen.getSupportFragmentManager().findFragmentByTag("delFriendDialog").getView().findViewById(R.id.rcl_del_friend);
        row(reasons, "不想透露").performClick();
        assertTrue(Backend.await(() -> rows(friends).isEmpty(), 5000));
        // After deletion the server reports relationship 0 between the two users.
        assertEquals(0, server.state().relationship(me.user.userId, alice.userId));
        // The chosen reason reaches the server as the reasonId parameter of the DELETE request,
        // here 3.
        assertEquals("3", server.requests("DELETE", "v1/users/friends/" + alice.userId).get(0).param("reasonId"));
    }

    @Test
    public void user21_callingWithoutTheMicrophoneAsksForIt() {
        RelationshipListActivity screen = openFromMeTab(R.id.ll_buddy);
        RecyclerView friends = list(screen, 0, R.id.rlv_buddy_list);
        assertTrue(Backend.await(() -> rows(friends).size() == 1, 8000));
        // Without RECORD_AUDIO granted, this tap asks for the permission instead of calling.
        row(friends, "Alice").findViewById(R.id.iv_buddy_call).performClick();
        // The list asks from its fragment, whose index is in the request code's upper bits.
        assertEquals(2307, shadowOf(screen).getLastRequestedPermission().requestCode & 0xffff);
        // Drains every started intent and checks that none is the call screen; intents without a
        // component are let through.
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null; next = shadowOf(screen).getNextStartedActivity()) {
            assertTrue(next.getComponent() == null || !next.getComponent().getClassName().endsWith(".CallDispatchActivity"));
        }
    }

    @Test
    public void user22_likesAreListedOpenedAndUnliked() {
        RelationshipListActivity screen = openFromMeTab(R.id.ll_favorite);
        RecyclerView likes = list(screen, 1, R.id.rlv_favorite_list);
        assertTrue(Backend.await(() -> rows(likes).stream().anyMatch(r -> r.contains("Bob")), 8000));
        // The first like row also shows Bob's sign in parentheses.
        assertTrue(rows(likes).get(0), rows(likes).get(0).contains("(白羊座)"));

        row(likes, "Bob").performClick();
        Intent profile = next(screen);
        assertEquals(bob.userId, profile.getIntExtra("tuid", 0));

        row(likes, "Bob").performLongClick();
        // The long press shows a confirm dialog, and only its positive button unlikes.
        confirm();
        assertTrue(Backend.await(() -> !server.state().follows(me.user.userId, bob.userId), 5000));
        assertTrue(Backend.await(() -> rows(likes).stream().noneMatch(r -> r.contains("Bob")), 5000));
        // The likes tab title drops to a count of 0 once Bob is gone.
        assertTrue(tabTitles(screen).contains("喜欢 0"));
    }

    @Test
    public void user23_fansAreLikedBackOpenedAndRemoved() {
        // Dave starts following after Carol did in setUp, so he is the latest fan.
        User dave = Users.user(server, "13800000005", "Dave", "1991-06-01");
        server.state().follow(dave.userId, me.user.userId);
        RelationshipListActivity screen = openFromMeTab(R.id.ll_fans);
        RecyclerView fans = list(screen, 2, R.id.rlv_fan_list);
        assertTrue(Backend.await(() -> rows(fans).stream().filter(r -> r.contains("Carol") || r.contains("Dave")).count() == 2, 8000));
        // The latest fan first.
        assertTrue(rows(fans).get(0), rows(fans).get(0).contains("Dave"));

        // The first tap on the add icon likes the fan back, which makes them friends.
        row(fans, "Carol").findViewById(R.id.iv_fan_add).performClick();
        assertTrue(Backend.await(() -> "添加好友成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The server now reports relationship 3 between me and Carol.
        assertEquals(3, server.state().relationship(me.user.userId, carol.userId));

        // The same icon on the now-friend's row opens a chat, passing Carol as a parcelable
        // contact.
        row(fans, "Carol").findViewById(R.id.iv_fan_add).performClick();
        Intent chat = next(screen);
        assertTrue(chat.getComponent().getClassName().endsWith(".ChatActivity"));
        assertEquals(carol.userId, ((PWUserModel) chat.getParcelableExtra("contact")).userId);
        // Carol has left the fans list because the like-back made her a friend.
        assertTrue(rows(fans).stream().noneMatch(r -> r.contains("Carol")));

        row(fans, "Dave").performClick();
        assertEquals(dave.userId, next(screen).getIntExtra("tuid", 0));

        // Removing a fan needs a long press and a confirm; afterwards Dave no longer follows me on
        // the server.
        row(fans, "Dave").performLongClick();
        confirm();
        assertTrue(Backend.await(() -> !server.state().follows(dave.userId, me.user.userId), 5000));
        assertTrue(Backend.await(() -> rows(fans).stream().noneMatch(r -> r.contains("Dave")), 5000));
    }

    @Test
    public void user23_aFanLikedBackOnTheProfileLeavesTheList() {
        User dave = Users.user(server, "13800000005", "Dave", "1991-06-01");
        server.state().follow(dave.userId, me.user.userId);
        RelationshipListActivity screen = openFromMeTab(R.id.ll_fans);
        RecyclerView fans = list(screen, 2, R.id.rlv_fan_list);
        assertTrue(Backend.await(() -> rows(fans).stream().filter(r -> r.contains("Carol") || r.contains("Dave")).count() == 2, 8000));

        // Dave is the first row (position 0).
        row(fans, "Dave").performClick();
        // The row starts the profile for a result; the intent is kept so the result can be routed
        // back to the list below.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        UserInfoActivity profile = start(UserInfoActivity.class, intent);
        assertTrue(Backend.await(() -> "喜欢".equals(text(profile, R.id.tv_profile_relation)), 5000));
        // Tapping the relation button likes Dave back and changes its label from one text to the
        // other.
        profile.findViewById(R.id.fl_profile_relation).performClick();
        assertTrue(Backend.await(() -> "发消息".equals(text(profile, R.id.tv_profile_relation)), 5000));
        // Leaving the profile sets the result that tells the list the relation changed.
        profile.onBackPressed();

        // Hands the profile's result to the list, which drops Dave; only Carol is left, so the
        // fans title shows 1.
        shadowOf(screen).receiveResult(intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertTrue(rows(fans).stream().noneMatch(r -> r.contains("Dave")));
        assertTrue(tabTitles(screen).contains("粉丝 1"));
    }

    @Test
    public void user24_groupsAreListedOpenedAndLeft() {
        RelationshipListActivity screen = openFromMeTab(R.id.ll_cluster);
        RecyclerView groups = list(screen, 3, R.id.rlv_cluster_list);
        assertTrue(Backend.await(() -> rows(groups).stream().anyMatch(r -> r.contains("读书会")), 8000));

        row(groups, "读书会").performClick();
        // Tapping a group row opens its chat room.
        Intent chatRoom = next(screen);
        assertTrue(chatRoom.getComponent().getClassName().endsWith(".ChatRoomActivity"));

        row(groups, "读书会").performLongClick();
        confirm();
        // Leaving the group after the confirm removes me from the room's member map on the server.
        assertTrue(Backend.await(() -> !room.members.containsKey(me.user.userId), 5000));
        assertTrue(Backend.await(() -> rows(groups).stream().noneMatch(r -> r.contains("读书会")), 5000));
        assertTrue(tabTitles(screen).contains("群组 0"));
    }
}
