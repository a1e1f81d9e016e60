/*
 * Robolectric tests for the search screens: local search over the relationship lists, category
 * searches, server result screens and finding any user by name or id. setUp builds three friends,
 * a like, a fan, one group and a stranger before each test. listsSeen opens the relationship lists
 * and waits until all four counts appear, so the local searches have data; the tests of server
 * results skip it. open starts any search screen from an intent retargeted to that screen's class,
 * search presses the keyboard's search key, shown waits for a row with a given text, and count
 * tells how many of some names the rows show.
 */
package users;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import me.obvenia.peiwo.R;
import me.zennerel.user.search.activity.SearchBridgeActivity;
import me.zennerel.user.search.activity.SearchBuddyActivity;
import me.zennerel.user.search.activity.SearchBuddyResultActivity;
import me.zennerel.user.search.activity.SearchClusterActivity;
import me.zennerel.user.search.activity.SearchClusterResultActivity;
import me.zennerel.user.search.activity.SearchFriendActivity;
import me.zennerel.user.search.activity.SearchRelationActivity;
import me.zennerel.user.userinfo.activity.RelationshipListActivity;
import me.zennerel.user.userinfo.activity.UserInfoActivity;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.StubServer;
import testing.Backend;
import testing.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static users.Users.next;
import static users.Users.row;
import static users.Users.rows;
import static users.Users.start;

/** USER-25 … USER-30: local and server search of relations and rooms, and finding any user. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * Started once for the class and reset in setUp.
     */
    private static StubServer server;
    private Session me;
    private User anna;
    private User andy;
    private User amy;
    private User abel;
    private User ada;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    /** Friends anna, andy, amy; abel a like, ada a fan; the room 阿卡读书会; zed a stranger. */
    @Before
    public void setUp() {
        server.reset();
        me = Users.loggedIn(server, "13800000001", "Me");
        int uid = me.user.userId;
        anna = Users.user(server, "13800000002", "Anna", "1992-08-01");
        andy = Users.user(server, "13800000003", "Andy", "1992-08-01");
        amy = Users.user(server, "13800000004", "Amy", "1992-08-01");
        abel = Users.user(server, "13800000005", "Abel", "1992-08-01");
        ada = Users.user(server, "13800000006", "Ada", "1992-08-01");
        // The stranger is not kept in a field; user30 looks him up in the server state by name.
        Users.user(server, "13800000007", "Zed", "1992-08-01");
        // Following in both directions makes each of the three a friend.
        for (User friend : Arrays.asList(anna, andy, amy)) {
            server.state().follow(uid, friend.userId);
            server.state().follow(friend.userId, uid);
        }
        // Me following Abel makes him a like, and Ada following me makes her a fan.
        server.state().follow(uid, abel.userId);
        server.state().follow(ada.userId, uid);
        // Anna creates the group and the signed-in user is added as a member.
        server.state().chatRooms().create(anna.userId, "阿卡读书会", null, Arrays.asList(uid));
    }

    @After
    public void settle() {
        Backend.await(() -> false, 300);
    }

    /** The local database as the relationship lists leave it once the user has seen them. */
    private void listsSeen() {
        // The lists screen is built with no extras, and setup() runs it through to resume.
        RelationshipListActivity lists = Robolectric.buildActivity(RelationshipListActivity.class).setup().get();
        TabLayout tabs = lists.findViewById(R.id.tabs_relationship);
        // The four titles must read 3 friends, 1 like, 1 fan and 1 group, as setUp made them.
        assertTrue(Backend.await(() -> String.valueOf(tabs.getTabAt(0).getText()).equals("友達 3")
                && String.valueOf(tabs.getTabAt(1).getText()).equals("喜欢 1")
                && String.valueOf(tabs.getTabAt(2).getText()).equals("粉丝 1")
                && String.valueOf(tabs.getTabAt(3).getText()).equals("群组 1"), 8000));
        // A further 300 ms passes after the counts show before the search begins.
        Backend.await(() -> false, 300);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass retargets the intent, so an intent a screen started, extras and all, can open
        // the class named here.
        return start(type, intent.setClass(RuntimeEnvironment.getApplication(), type));
    }

    /** Types the keyword and presses the keyboard's search key. */
    private static void search(Activity screen, String keyword) {
        EditText field = screen.findViewById(R.id.et_keyword);
        Screens.type(field, keyword);
        // onEditorAction with the search action does what the keyboard's search key does; the
        // find-user screen searches only then, while the other screens search as text is typed.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The rows of the list once one of them shows the text. */
    private static List<String> shown(Activity screen, int listId, String text) {
        RecyclerView list = screen.findViewById(listId);
        // The failure message names the text that never showed within 5 s.
        assertTrue(text + " not shown", Backend.await(() -> list.getAdapter() != null && String.join(",", rows(list)).contains(text), 5000));
        return rows(list);
    }

    /** How many of the names the rows show. */
    private static long count(List<String> rows, String... names) {
        // Names are matched as substrings of all rows joined; for rows showing Anna and Andy,
        // count(rows, "Anna", "Andy", "Amy") gives 2.
        String all = String.join(",", rows);
        return Arrays.stream(names).filter(all::contains).count();
    }

    @Test
    public void user25_typingSearchesFriendsLikesFansAndGroupsLocally() {
        listsSeen();
        SearchBridgeActivity bridge = open(SearchBridgeActivity.class, new Intent());
        // The keyword a matches every seeded name but Zed's and Me's, and no group name.
        Screens.type(bridge.findViewById(R.id.et_keyword), "a");

        // Three friends: a preview of two and a footer that shows all.
        RecyclerView friends = bridge.findViewById(R.id.rcv_buddy);
        // With three matching friends the section previews two of them, and its last row is a
        // footer that shows them all.
        assertTrue(Backend.await(() -> count(rows(friends), "Anna", "Andy", "Amy") == 2, 5000));
        assertTrue(String.join(",", shown(bridge, R.id.rcv_favorite, "Abel")).contains("Abel"));
        assertTrue(String.join(",", shown(bridge, R.id.rcv_fan, "Ada")).contains("Ada"));
        // No group matches a, so the groups section is hidden.
        assertEquals(View.GONE, bridge.findViewById(R.id.rcv_cluster).getVisibility());

        // laidOut makes the footer the last child view, so it can be tapped.
        Users.laidOut(friends).getChildAt(friends.getChildCount() - 1).findViewById(R.id.ll_search_bridge_footer).performClick();
        assertEquals(3, count(rows(friends), "Anna", "Andy", "Amy"));

        row(friends, "Andy").performClick();
        Intent profile = next(bridge);
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(andy.userId, profile.getIntExtra("tuid", 0));

        // A new keyword replaces the results; only the group matches it.
        Screens.type(bridge.findViewById(R.id.et_keyword), "读书");
        shown(bridge, R.id.rcv_cluster, "阿卡读书会");
        bridge.findViewById(R.id.tv_search_more).performClick();
        Intent more = next(bridge);
        assertEquals(SearchRelationActivity.class.getName(), more.getComponent().getClassName());
        // The more button opens the relation search with the keyword under searchContent.
        assertEquals("读书", more.getStringExtra("searchContent"));
    }

    @Test
    public void user26_aCategorySearchFindsOnlyThatCategory() {
        listsSeen();
        SearchBridgeActivity bridge = open(SearchBridgeActivity.class, new Intent());
        bridge.findViewById(R.id.tv_search_fans).performClick();
        Intent intent = next(bridge);
        // The fans entry opens the category search with search_type 2.
        assertEquals(2, intent.getIntExtra("search_type", -1));
        SearchBuddyActivity fans = open(SearchBuddyActivity.class, intent);

        Screens.type(fans.findViewById(R.id.et_keyword), "a");
        // Only fans, though friends match too.
        List<String> found = shown(fans, R.id.rlv_search_buddy, "Ada");
        // Friends and likes match a too, but none may show in a fans search.
        assertEquals(found.toString(), 0, count(found, "Anna", "Andy", "Amy", "Abel"));

        row(fans.findViewById(R.id.rlv_search_buddy), "Ada").performClick();
        assertEquals(ada.userId, next(fans).getIntExtra("tuid", 0));

        fans.findViewById(R.id.tv_search_more).performClick();
        Intent more = next(fans);
        assertEquals(SearchBuddyResultActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(2, more.getIntExtra("search_type", -1));
        // The more button hands the category's type and keyword on to the server result screen.
        assertEquals("a", more.getStringExtra("search_content"));
    }

    @Test
    public void user27_serverResultsOfOneCategory() {
        // Type 0 with an: of the five names only Anna and Andy contain an when case is ignored, so
        // exactly two are expected.
        Intent intent = new Intent().putExtra("search_type", 0).putExtra("search_content", "an");
        SearchBuddyResultActivity results = open(SearchBuddyResultActivity.class, intent);
        List<String> found = shown(results, R.id.rlv_search_buddy, "Andy");
        assertEquals(found.toString(), 2, count(found, "Anna", "Andy", "Amy", "Abel", "Ada"));

        row(results.findViewById(R.id.rlv_search_buddy), "Andy").performClick();
        assertEquals(andy.userId, next(results).getIntExtra("tuid", 0));
    }

    @Test
    public void user28_groupsAreSearchedLocallyThenOnTheServer() {
        listsSeen();
        SearchClusterActivity local = open(SearchClusterActivity.class, new Intent());
        Screens.type(local.findViewById(R.id.et_keyword), "读书");
        shown(local, R.id.rlv_search_cluster, "阿卡读书会");
        row(local.findViewById(R.id.rlv_search_cluster), "阿卡读书会").performClick();
        assertTrue(next(local).getComponent().getClassName().endsWith(".ChatRoomActivity"));

        local.findViewById(R.id.tv_search_more).performClick();
        // The intent the more button started is retargeted to the server result screen.
        SearchClusterResultActivity remote = open(SearchClusterResultActivity.class, next(local));
        // The server result screen lists groups in a view with the same id as the buddy results.
        shown(remote, R.id.rlv_search_buddy, "阿卡读书会");
    }

    @Test
    public void user29_relationResultsInAllSectionsLeadToMore() {
        Intent intent = new Intent().putExtra("searchContent", "a");
        SearchRelationActivity results = open(SearchRelationActivity.class, intent);
        RecyclerView sections = results.findViewById(R.id.rlv_search_relation);
        // At least three sections are awaited before rows are read.
        assertTrue(Backend.await(() -> sections.getAdapter() != null && sections.getAdapter().getItemCount() >= 3, 5000));
        String all = String.join(",", rows(sections));
        assertTrue(all, all.contains("Anna") && all.contains("Abel") && all.contains("Ada"));

        // A layout pass is needed before getChildAt returns the section views.
        Users.laidOut(sections);
        // The first section's more button opens its category with search_type 0 and the same
        // keyword.
        sections.getChildAt(0).findViewById(R.id.fl_search_relation_more).performClick();
        Intent more = next(results);
        assertEquals(SearchBuddyResultActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(0, more.getIntExtra("search_type", -1));
        assertEquals("a", more.getStringExtra("search_content"));

        // The first entry of the section opens a profile.
        sections.getChildAt(0).findViewById(R.id.fl_search_relation_first).performClick();
        Intent profile = next(results);
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
    }

    @Test
    public void user30_anyUserIsFoundByNameOrId() {
        User zed = server.state().users().stream().filter(u -> "Zed".equals(u.name)).findFirst().get();
        // Anna now follows Zed, so his row shows a count of one next to his id.
        server.state().follow(anna.userId, zed.userId);
        SearchFriendActivity find = open(SearchFriendActivity.class, new Intent());
        search(find, "zed");
        List<String> found = shown(find, R.id.rlv_search_friends, "Zed");
        assertTrue(found.toString(), String.join(",", found).contains("1人喜欢/" + zed.userId));

        row(find.findViewById(R.id.rlv_search_friends), "Zed").performClick();
        Intent profile = next(find);
        assertEquals(zed.userId, profile.getIntExtra("tuid", 0));

        // Searching by Amy's numeric id finds her, and Zed must not show.
        search(find, String.valueOf(amy.userId));
        assertFalse(String.join(",", shown(find, R.id.rlv_search_friends, "Amy")).contains("Zed"));

        search(find, "nobody");
        // A keyword with no match shows the empty view.
        assertTrue(Backend.await(() -> find.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE, 5000));
    }
}
