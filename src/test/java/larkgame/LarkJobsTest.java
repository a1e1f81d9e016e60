/*
 * Drives the app's lark team flows end to end under Robolectric against an in-process stub
 * backend, asserting both what the screens show and what the backend, IM groups, socket and
 * clipboard end up holding. Each test starts from a reset backend holding a logged-in user, a
 * mutually followed second user and one song. Actions by the other users go straight to the
 * backend over HTTP through as(), or through their own IM clients. The helpers stack in a fixed
 * order: home() starts the splash, the socket and the IM login before building the main screen;
 * lobby() opens a team from there; gameRoom() starts a game from that lobby. Because answers,
 * pushes and IM messages arrive asynchronously, checks poll through Backend.await, and each
 * started screen's intent is taken with Screens.next and built by the test.
 */
package larkgame;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.imsdk.IMServerGroups;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import io.agora.rtc.RtcEngine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.agora.events.AgoraManager;
import app.api.ApiClient;
import app.live.session.LiveSession;
import app.packet.CoreServiceConnector;
import app.util.PrefsUtils;
import me.zennerel.live.activity.LiveActivity;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.LaunchActivity;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.zennerel.larkmodule.activity.LarkActivity;
import me.zennerel.larkmodule.activity.LarkInviteActivity;
import me.zennerel.larkmodule.activity.LarkMatchActivity;
import me.zennerel.larkmodule.activity.LarkRankActivity;
import me.zennerel.larkmodule.activity.LarkSearchBuddyActivity;
import me.zennerel.larkmodule.fragment.LarkRankShareFragment;
import me.zennerel.larkmodule.fragment.LarkUserInfoDialogFragment;
import me.zennerel.call.activity.GarrotorActivity;
import me.zennerel.call.service.GarrotorService;
import me.zennerel.common.activity.SpamActivity;
import me.zennerel.cyrotix.activty.CyroTixActivity;
import me.zennerel.cyrotix.activty.CyroTixUploadActivity;
import me.zennerel.cyrotix.fragment.CyroTixHomepageFragment;
import me.zennerel.user.userinfo.activity.UpdateProfileActivity;
import me.zennerel.larkmodule.fragment.LarkIndexFragment;
import me.zennerel.larkmodule.fragment.LarkInviteListFragment;
import me.zennerel.larkmodule.fragment.LarkMatchInviteDialogFragment;
import me.zennerel.larkmodule.fragment.LarkTokenDialogFragment;
import me.zennerel.larkmodule.fragment.LarkTokenInviteDialogFragment;
import me.zennerel.core.model.main.MainBundle;
import me.zennerel.larkmodule.model.LarkInfoModel;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.CallEndpoints;
import stubserver.LarkGames.Room;
import stubserver.LarkGames.Team;
import stubserver.LiveRoomState;
import stubserver.ImState;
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

/** LARK-1 … LARK-10, IM-42: lark teams, invites, the game room, rank, user card, music tastes, game menu. */
@RunWith(RobolectricTestRunner.class)
public class LarkJobsTest {
    /**
     * Started once for the whole class and shared by every test; users() resets its state before
     * each one.
     */
    private static StubServer server;
    private Application app;
    /**
     * The user the app under test is logged in as.
     */
    private Session me;
    /**
     * A second user who exists only on the backend; this user's actions reach the app only through
     * requests sent by as() or through this user's own IM client.
     */
    private Session bob;

    /**
     * Starts the stub backend once, before the first test.
     */
    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void users() {
        // Clears the shared backend first, so each test sees only the users, follows and song
        // created below.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Created through LoggedIn, so the app's own requests are authorised as this user; bob is
        // only created on the server with a password.
        me = LoggedIn.user(server, "13900000001");
        bob = server.state().createUser("13900000002", "secret1");
        // Following in both directions makes the two users mutual friends, which the friend invite
        // list in the invite test relies on.
        server.state().follow(me.user.userId, bob.user.userId);
        server.state().follow(bob.user.userId, me.user.userId);
        // The invite card of the socket invite test asserts this motto under the inviter's name.
        bob.user.motto = "la la la";
        // One song under this category: the lobby title shows the category, the game room's first
        // song is this one, and finishedRoom's recognizer answer names its title.
        server.state().lark().addSong("热歌", "Song A", "Singer A");
    }

    /** A request of another user's app, as that app sends it. */
    private static JSONObject as(Session who, String method, String path, String json) throws Exception {
        // Paths are passed without a leading slash and appended straight to the base URL.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // The session's authorization header makes the backend treat the request as coming from
        // that user.
        c.setRequestProperty("Authorization", who.authorization());
        // A null body sends no content at all; only a JSON body switches the connection to output
        // and sets its content type.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The body is only sent when getResponseCode is called below, which also blocks until
            // the answer arrives.
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws from getInputStream for status 400 and above, so error answers
        // are read from the error stream instead; either kind is parsed as JSON.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The app starts (its splash loads the socket servers), logs in to IM, and its main screen opens. */
    private MainActivity home() {
        // Granted before any screen starts, so the screens find these permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        Screens.startScreen();
        // Connects the app's socket service once the splash has loaded the socket servers.
        CoreServiceConnector.INSTANCE.connect();
        // Fails the test unless, within 8 seconds, the IM SDK reports my user id, as a string, as
        // its logged-in user.
        assertTrue(Backend.await(() -> String.valueOf(me.user.userId).equals(TIMManager.getInstance().getLoginUser()), 8000));
        // setup() runs the main screen through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Depth-first search through a fragment manager and the child managers of its fragments;
     * returns the first fragment of the given type in list order, or null when none exists.
     */
    private static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            // Only added fragments have their children searched; detached ones are skipped.
            T inner = f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** LARK-2's start: the lark tab of the live index, its start button, the lobby it opens. */
    private LarkMatchActivity lobby() {
        MainActivity home = home();
        // The live index adds its lark fragment after the main screen is built, so it is polled
        // for before it is used.
        assertTrue(Backend.await(() -> fragment(home.getSupportFragmentManager(), LarkIndexFragment.class) != null, 5000));
        ((ViewPager) home.findViewById(R.id.vp_index)).setCurrentItem(3);
        fragment(home.getSupportFragmentManager(), LarkIndexFragment.class).getView()
                .findViewById(R.id.iv_start_hot_song).performClick();
        // Screens.next yields the intent the main screen started; the test then builds that lobby
        // itself from it.
        Intent opened = Screens.next(home);
        assertEquals(LarkMatchActivity.class.getName(), opened.getComponent().getClassName());
        LarkMatchActivity lobby = Robolectric.buildActivity(LarkMatchActivity.class, opened).setup().get();
        // the lobby's own fetch of the members answered before others join (a later answer would replace their rows)
        assertTrue(Backend.await(() -> !server.requests("GET", "v1/lark/teams/" + myTeam().teamId + "/members").isEmpty(), 5000));
        // A condition that is never true just waits out its timeout, here 500 ms; the result is
        // ignored, so it works as a plain pause after the lobby's first members answer.
        Backend.await(() -> false, 500);
        return lobby;
    }

    private Team myTeam() {
        return server.state().lark().teamOf(me.user.userId);
    }

    /** Bob's app joins the team as an invited friend does. */
    private void bobJoins(Team team) throws Exception {
        // joinType 0 is the value used for joining as an invited friend.
        as(bob, "POST", "v1/lark/teams/" + team.teamId + "/members", "{\"joinType\":0}");
    }

    /** The texts of the rows the list shows, laid out as on a phone screen. */
    private static List<String> rows(RecyclerView list) {
        // A RecyclerView creates its row views only when laid out, so the list is measured and
        // laid out at exactly 480 by 4000 pixels first; rows lying below 4000 pixels would not be
        // children and would be missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        // Child order matches the order of the laid-out rows, which is what lets row() map an
        // index in this list back to getChildAt.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static String texts(View view) {
        // A TextView counts only when it is VISIBLE itself; a hidden or gone one contributes an
        // empty string, and a parent's visibility is not checked.
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        // A group's texts are joined with "|" in child order, skipping empty ones so no separator
        // is doubled; a row with "Bob", a hidden label and "成功 1" gives "Bob|成功 1".
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) {
                    sb.append(sb.length() == 0 ? "" : "|").append(t);
                }
            }
        }
        return sb.toString();
    }

    /** The row of the list whose texts hold the text, or null. */
    private static View row(RecyclerView list, String text) {
        // Lays the list out again on every call, so a row added or removed since the last call is
        // seen.
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // Matching is by substring, so the first row whose joined texts contain the text wins.
            if (rows.get(i).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static DialogFragment dialog(FragmentActivity activity, Class<? extends DialogFragment> type) {
        // Waits up to 5 seconds for the dialog but looks it up either way, so it returns null if
        // the dialog never appeared; callers assert on that.
        Backend.await(() -> fragment(activity.getSupportFragmentManager(), type) != null, 5000);
        return fragment(activity.getSupportFragmentManager(), type);
    }

    @Test
    public void lark2_startOnTheLarkTabCreatesATeamWithItsGroupAndOpensItsLobby() {
        LarkMatchActivity lobby = lobby();
        Team team = myTeam();
        // The lobby is opened for the team the backend created for me, identified by the team_id
        // extra.
        assertEquals(team.teamId, lobby.getIntent().getStringExtra("team_id"));
        // The team's IM group is created with the same id as the team and holds both account "5"
        // and me.
        assertTrue(IMServerGroups.isMember(team.teamId, "5"));
        assertTrue(IMServerGroups.isMember(team.teamId, String.valueOf(me.user.userId)));
        assertEquals("热歌", ((TextView) lobby.findViewById(R.id.tv_lark_match_title)).getText().toString());
        assertEquals("快速开始", ((TextView) lobby.findViewById(R.id.tv_lark_match_start)).getText().toString());
        // The first row of the members list is the owner, me.
        assertTrue(rows(lobby.findViewById(R.id.rcy_lark_match)).get(0).contains(me.user.name));
    }

    @Test
    public void lark2_aHeadsetInTheLobbyTakesTheSoundFromTheSpeaker() {
        lobby();
        RtcEngine engine = AgoraManager.INSTANCE.getAgoraRtcEngine();
        // Waits until the lobby has turned the speakerphone on before plugging the headset.
        assertTrue(Backend.await(engine::isSpeakerphoneEnabled, 5000));

        // In ACTION_HEADSET_PLUG the "state" extra is 1 for plugged in and 0 for unplugged; each
        // broadcast must flip the speakerphone within 5 seconds.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(Backend.await(() -> !engine.isSpeakerphoneEnabled(), 5000));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(Backend.await(engine::isSpeakerphoneEnabled, 5000));
    }

    @Test
    public void lark3_theOwnerStartsOnceTheJoinedMemberIsReadyAndTheGameRoomOpens() throws Exception {
        LarkMatchActivity lobby = lobby();
        Team team = myTeam();
        bobJoins(team);
        RecyclerView members = lobby.findViewById(R.id.rcy_lark_match);
        // Bob's row only appears once the lobby learns of his join, so it is polled for.
        assertTrue(Backend.await(() -> row(members, bob.user.name) != null, 5000));
        TextView start = lobby.findViewById(R.id.tv_lark_match_start);
        // Clicking start while bob is still not ready must refuse with this toast and open
        // nothing.
        start.performClick();
        assertEquals("还有人未准备，不可开始", ShadowToast.getTextOfLatestToast());

        // gameStatus 1 marks bob as ready on the backend; the lobby then shows his ready icon.
        as(bob, "POST", "v1/lark/teams/" + team.teamId + "/members/ready", "{\"gameStatus\":1}");
        assertTrue(Backend.await(() -> row(members, bob.user.name).findViewById(R.id.iv_lark_match_user_ready)
                .getVisibility() == View.VISIBLE, 5000));
        start.performClick();
        // The game room is the next screen the lobby started.
        Intent room = Screens.next(lobby);
        assertEquals(LarkActivity.class.getName(), room.getComponent().getClassName());
        LarkInfoModel info = room.getParcelableExtra("lark_info");
        Room game = server.state().lark().room(info.roomId);
        // The game's players are listed with the owner first and bob second, in the backend map's
        // own order.
        assertEquals(Arrays.asList(me.user.userId, bob.user.userId), new ArrayList<>(game.players.keySet()));
        assertEquals("Song A", info.songs.get(0).name);
        // The lobby finishes once the game room opens.
        assertTrue(lobby.isFinishing());
    }

    @Test
    public void lark3_theOwnerKicksAMemberAndLeavesTheLobbyLast() throws Exception {
        LarkMatchActivity lobby = lobby();
        Team team = myTeam();
        bobJoins(team);
        RecyclerView members = lobby.findViewById(R.id.rcy_lark_match);
        assertTrue(Backend.await(() -> row(members, bob.user.name) != null, 5000));
        // The kick icon of bob's row opens a confirmation dialog whose text names him.
        row(members, bob.user.name).findViewById(R.id.iv_lark_match_user_kick).performClick();
        DialogFragment kick = dialog(lobby, me.zennerel.larkmodule.fragment.LarkMatchKickDialogFragment.class);
        assertEquals("确定要将 " + bob.user.name + " 踢出房间吗？",
                ((TextView) kick.getView().findViewById(R.id.tv_lark_match_dialog)).getText().toString());
        kick.getView().findViewById(R.id.tv_lark_match_dialog_sure).performClick();
        // Confirming removes bob from the backend team first; his IM group membership and his row
        // in the list go as well.
        assertTrue(Backend.await(() -> !team.members.containsKey(bob.user.userId), 5000));
        assertFalse(IMServerGroups.isMember(team.teamId, String.valueOf(bob.user.userId)));
        assertNull(row(members, bob.user.name));

        // With only the owner left, leaving the lobby deletes the team on the backend, so myTeam()
        // turns null.
        lobby.findViewById(R.id.iv_lark_match_out_room).performClick();
        assertTrue(Backend.await(() -> myTeam() == null, 5000));
        assertTrue(lobby.isFinishing());
    }

    /**
     * Picks the invite list fragment whose list_type argument matches; every such fragment must
     * carry arguments, and null is returned when no fragment has that type.
     */
    private static RecyclerView inviteList(LarkInviteActivity invite, int listType) {
        for (Fragment f : invite.getSupportFragmentManager().getFragments()) {
            if (f instanceof LarkInviteListFragment && f.getArguments().getInt("list_type") == listType) {
                return f.getView().findViewById(R.id.recycler_invite_list);
            }
        }
        return null;
    }

    private String clipboard() {
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // Returns null when nothing is clipped; otherwise the first item's text through
        // String.valueOf, so an item without text reads as "null".
        return clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
    }

    @Test
    public void lark4_aFriendIsInvitedFromTheListAndTheTeamsTokenIsCopiedToShare() throws Exception {
        // The backend flag is set before the lobby opens, so the app reads it on its first
        // requests.
        server.state().main.inviteSwitch = true;
        LarkMatchActivity lobby = lobby();
        Team team = myTeam();
        lobby.findViewById(R.id.tv_lark_match_invite).performClick();
        Intent opened = Screens.next(lobby);
        assertEquals(team.teamId, opened.getStringExtra("team_id"));
        LarkInviteActivity invite = Robolectric.buildActivity(LarkInviteActivity.class, opened).setup().get();
        RecyclerView friends = inviteList(invite, 0);
        // The friends list loads from the backend after the invite screen opens, so bob's row may
        // take up to 8 seconds.
        assertTrue(Backend.await(() -> row(friends, bob.user.name) != null, 8000));
        row(friends, bob.user.name).findViewById(R.id.tv_invite).performClick();
        assertTrue(Backend.await(() -> "已发出邀请".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The first invite request carries bob's id in its userId parameter.
        assertEquals(String.valueOf(bob.user.userId),
                server.requests("POST", "v1/lark/teams/" + team.teamId + "/members/invite").get(0).param("userId"));

        invite.findViewById(R.id.iv_invite_search).performClick();
        LarkSearchBuddyActivity search = Robolectric.buildActivity(LarkSearchBuddyActivity.class, Screens.next(invite)).setup().get();
        ((SearchView) search.findViewById(R.id.search_buddy)).setQuery(bob.user.name, true);
        RecyclerView found = search.findViewById(R.id.recycler_search_list);
        assertTrue(Backend.await(() -> row(found, bob.user.name) != null, 5000));
        row(found, bob.user.name).findViewById(R.id.tv_invite).performClick();
        // Inviting from the search result sends a second invite request for the same team.
        assertTrue(Backend.await(() -> server.requests("POST", "v1/lark/teams/" + team.teamId + "/members/invite").size() == 2, 5000));

        invite.findViewById(R.id.btn_invite_social).performClick();
        DialogFragment token = dialog(invite, LarkTokenDialogFragment.class);
        String shown = ((TextView) token.getView().findViewById(R.id.tv_lark_token)).getText().toString();
        token.getView().findViewById(R.id.tv_open_wechat).performClick();
        // Opening the share writes the shown token to the clipboard between two ♪♪ marks, which is
        // how the token test later finds it inside other text.
        assertTrue(Backend.await(() -> clipboard() != null && clipboard().contains("♪♪" + shown + "♪♪"), 3000));
        // The token is Base64 of my user id and the team id joined by a comma, so for user 7 and
        // team t1 it would decode to "7,t1".
        assertEquals(me.user.userId + "," + team.teamId, new String(Base64.getDecoder().decode(shown), StandardCharsets.UTF_8));
    }

    /** Bob's app makes a team: the backend's, then its IM group owned by the system account, as the app creates it. */
    private String bobsTeam() throws Exception {
        // Creates the backend team as bob's app does, with an empty request body.
        String teamId = as(bob, "POST", "v1/lark/teams", null).getString("teamId");
        imAs(bob);
        // The IM manager is looked up by the same "u" plus user id that imAs() logged in, so the
        // group is created as bob.
        TIMGroupManager groups = TIMGroupManager.getInstanceById("u" + bob.user.userId);
        TIMGroupManager.CreateGroupParam param = new TIMGroupManager.CreateGroupParam("Public", teamId);
        // The group id is set to the team id, so team and group share one id.
        param.setGroupId(teamId);
        TIMGroupMemberInfo system = new TIMGroupMemberInfo("5");
        system.setRole(300);
        // The only member listed at creation is account "5", with role 300.
        param.setMembers(new ArrayList<>(Arrays.asList(system)));
        groups.createGroup(param, null);
        // Group creation is asynchronous; ownership is handed to "5" only once the backend reports
        // it as a member.
        assertTrue(Backend.await(() -> IMServerGroups.isMember(teamId, "5"), 3000));
        groups.modifyGroupOwner(teamId, "5", null);
        return teamId;
    }

    @Test
    public void lark5_anInviteFromTheSocketIsAcceptedOnTheMainScreenAndOpensThatTeamsLobby() throws Exception {
        // Bob's team and group exist before my app starts, so only the invite itself reaches it
        // live.
        String teamId = bobsTeam();
        MainActivity home = home();
        // Sent after the main screen is up, so the invite reaches it through the socket and shows
        // its card there.
        as(bob, "POST", "v1/lark/teams/" + teamId + "/members/invite", "{\"userId\":" + me.user.userId + "}");
        DialogFragment card = dialog(home, LarkMatchInviteDialogFragment.class);
        assertNotNull("no invite shown", card);
        assertEquals(bob.user.name, ((TextView) card.getView().findViewById(R.id.tv_lark_user_name)).getText().toString());
        // The card shows the inviter's motto set in users().
        assertEquals("la la la", ((TextView) card.getView().findViewById(R.id.tv_lark_user_sign)).getText().toString());
        // Accepting joins me to the backend team and its IM group and opens that team's lobby.
        card.getView().findViewById(R.id.tv_lark_sure).performClick();
        Intent lobby = Screens.next(home);
        assertEquals(LarkMatchActivity.class.getName(), lobby.getComponent().getClassName());
        assertEquals(teamId, lobby.getStringExtra("team_id"));
        assertTrue(server.state().lark().team(teamId).members.containsKey(me.user.userId));
        assertTrue(IMServerGroups.isMember(teamId, String.valueOf(me.user.userId)));
    }

    @Test
    public void lark5_aCopiedInviteTokenShowsItsCardWhenTheAppComesUpAndJoinsThatTeam() throws Exception {
        String teamId = bobsTeam();
        // The token text comes from the backend's invite endpoint, as bob's app would get it to
        // share.
        String text = as(bob, "GET", "v1/lark/teams/" + teamId + "/members/invite", null).getString("content");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "join us " + text));
        MainActivity home = home();
        DialogFragment card = dialog(home, LarkTokenInviteDialogFragment.class);
        assertNotNull("no invite card shown", card);
        assertEquals(bob.user.name, ((TextView) card.getView().findViewById(R.id.tv_lark_token_tname)).getText().toString());
        // After the card is shown the clipboard holds an empty text, not the token.
        assertEquals("", clipboard());
        card.getView().findViewById(R.id.tv_enter_lark_room).performClick();
        Intent lobby = Screens.next(home);
        assertEquals(teamId, lobby.getStringExtra("team_id"));
        assertTrue(server.state().lark().team(teamId).members.containsKey(me.user.userId));
    }

    @Test
    public void lark5_twoInvitesInTheBackgroundEachOpenTheirOwnInviter() throws Exception {
        Session carol = server.state().createUser("13900000003", "secret1");
        // Both teams exist only on the backend; no IM groups are made for them.
        String bobs = as(bob, "POST", "v1/lark/teams", null).getString("teamId");
        String carols = as(carol, "POST", "v1/lark/teams", null).getString("teamId");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // The splash is built directly and must finish on its own within 8 seconds before the main
        // screen is built.
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        assertTrue(Backend.await(launch.get()::isFinishing, 8000));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        CoreServiceConnector.INSTANCE.connect();
        // Waits until the backend's socket sees my user connected, so the invites below are pushed
        // to the app.
        assertTrue(Backend.await(() -> server.socket().isConnected(me.user.userId), 8000));
        // Pausing and stopping both screens puts the app in the background before the invites
        // arrive.
        launch.pause().stop();
        main.pause().stop();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        as(bob, "POST", "v1/lark/teams/" + bobs + "/members/invite", "{\"userId\":" + me.user.userId + "}");
        // The first invite must post at least one notification before the second invite is sent.
        assertTrue(Backend.await(() -> shadowOf(nm).size() > 0, 5000));
        as(carol, "POST", "v1/lark/teams/" + carols + "/members/invite", "{\"userId\":" + me.user.userId + "}");
        Set<String> both = new HashSet<>(Arrays.asList(String.valueOf(bob.user.userId), String.valueOf(carol.user.userId)));
        // The set must hold exactly bob's and carol's ids, so each notification opens its own
        // inviter rather than both opening one.
        assertTrue(Backend.await(() -> both.equals(inviters(nm)), 5000));
    }

    /** The inviters whose invites the posted notifications open. */
    private static Set<String> inviters(NotificationManager nm) {
        // Each notification's content intent carries a MainBundle under "mb"; its userId names the
        // inviter, and the set collapses notifications for the same inviter.
        Set<String> ids = new HashSet<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            ids.add(((MainBundle) shadowOf(n.contentIntent).getSavedIntent().getParcelableExtra("mb")).userId);
        }
        return ids;
    }

    /** LARK-10: the dice of a live room's game menu reaches the room's members. */
    @Test
    public void lark10_theDiceOfALiveRoomsGameMenuReachesTheRoom() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // Stores an IM signature for me in the app's prefs under "tim_token"; the live room's IM
        // login reads it from there.
        PrefsUtils.INSTANCE.putUserString(app, me.user.userId, "tim_token", ImState.sign(String.valueOf(me.user.userId)));
        // Bob owns the live room; its liveId also becomes the id of its IM group below.
        LiveRoomState.Room live = server.state().liveRooms().openRoom(bob.user.userId, "room");
        TIMManager owner = imAs(bob);
        TIMGroupManager.CreateGroupParam group = new TIMGroupManager.CreateGroupParam("AVChatRoom", live.liveId);
        group.setGroupId(live.liveId);
        TIMGroupManager.getInstanceById("u" + bob.user.userId).createGroup(group, null);
        List<String> ownerGot = inbox(owner);
        // a live list opens the room as a guest
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // The live info is fetched through the app's own API client and blocks until it arrives;
        // openLiveRoom then starts the room screen from the plain activity.
        LiveSession.Builder.withLiveInfo(ApiClient.INSTANCE.getApiService().fetchLiveInfo(live.liveId).blockingFirst()).openLiveRoom(list);
        ActivityController<LiveActivity> room = Robolectric.buildActivity(LiveActivity.class, Screens.next(list)).setup();
        // Up to 20 seconds for the backend to list me as a guest and for bob to receive a message
        // with msgType 14.
        assertTrue(Backend.await(() -> live.guests.contains(me.user.userId) && has(ownerGot, "\"msgType\":14"), 20000));

        room.get().findViewById(R.id.iv_game).performClick();
        // Clicking the game icon shows a popup, which Robolectric records as the latest popup
        // window.
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.ll_game_dice).performClick();
        // Choosing the dice closes the menu.
        assertFalse(menu.isShowing());
        // Bob must receive a message sent by me with msgType 30.
        assertTrue(Backend.await(() -> ownerGot.stream().anyMatch(m -> m.startsWith(me.user.userId + ":") && m.contains("\"msgType\":30")), 5000));
        // The room screen is torn down to the end so it does not outlive the test.
        room.pause().stop().destroy();
    }

    /** Another player's IM client, logged in with the signature that user's app gets from the backend. */
    private static TIMManager imAs(Session who) throws Exception {
        // The signature comes from the backend's token endpoint, requested as that user.
        String sig = as(who, "GET", "v1/tim/token", null).getString("sig");
        // Each user gets their own manager keyed by "u" plus the user id, so several IM clients
        // can be logged in beside the app's own.
        TIMManager im = TIMManager.getInstanceById("u" + who.user.userId);
        im.login(String.valueOf(who.user.userId), sig, null);
        // Login is not awaited; a 50 ms pause only gives it time to start.
        Backend.await(() -> false, 50);
        return im;
    }

    /** Every message that reaches this IM client from now on, as their JSON or text. */
    private static List<String> inbox(TIMManager im) {
        List<String> got = new ArrayList<>();
        im.addMessageListener(msgs -> {
            for (TIMMessage m : msgs) {
                // Only the first element of each message is read: text elements as their text,
                // every other one as a custom element whose bytes are decoded as UTF-8.
                TIMElem e = m.getElement(0);
                // Each entry is "sender:payload", which lets tests check both who sent a message
                // and what it held.
                got.add(m.getSender() + ":" + (e instanceof TIMTextElem ? ((TIMTextElem) e).getText()
                        : new String(((TIMCustomElem) e).getData(), StandardCharsets.UTF_8)));
            }
            // Returning false leaves the messages for any other listeners too.
            return false;
        });
        return got;
    }

    /** LARK-3's end: bob joins and gets ready, the owner starts, and the game room opens. */
    private LarkActivity gameRoom() throws Exception {
        LarkMatchActivity lobby = lobby();
        Team team = myTeam();
        bobJoins(team);
        // Bob is made ready before the lobby needs it, so the start below is accepted.
        as(bob, "POST", "v1/lark/teams/" + team.teamId + "/members/ready", "{\"gameStatus\":1}");
        RecyclerView members = lobby.findViewById(R.id.rcy_lark_match);
        // Start is only clicked once bob's row is shown and the presenter sees all members ready;
        // an earlier click would be refused with a toast.
        assertTrue(Backend.await(() -> row(members, bob.user.name) != null && lobby.getPresenter().allMembersReady(), 5000));
        lobby.findViewById(R.id.tv_lark_match_start).performClick();
        // The game room is built from the intent the lobby started.
        return Robolectric.buildActivity(LarkActivity.class, Screens.next(lobby)).setup().get();
    }

    private static boolean has(List<String> got, String text) {
        for (String m : got) {
            if (m.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void lark6_theVieIsWonTheSongIsSungAndScoredAndTheLastStageLeadsToTheRank() throws Exception {
        // Bob's IM client and inbox are set up before the game, so the room's messages to him are
        // recorded.
        List<String> bobGot = inbox(imAs(bob));
        LarkActivity room = gameRoom();
        Room game = server.state().lark().room(((LarkInfoModel) room.getIntent().getParcelableExtra("lark_info")).roomId);
        View vie = room.findViewById(R.id.v_vie);
        // The vie button becomes visible and enabled only when a song comes up, up to 12 seconds
        // in.
        assertTrue(Backend.await(() -> vie.getVisibility() == View.VISIBLE && vie.isEnabled(), 12000));
        vie.performClick();
        View stop = room.findViewById(R.id.v_stop_sing);
        assertTrue(Backend.await(() -> stop.getVisibility() == View.VISIBLE, 6000));
        // Winning the vie counts one challenge for me on the backend.
        assertEquals(1, game.players.get(me.user.userId).challengeTotal);
        stop.performClick();

        // the recognizer heard no song: the stage fails and costs one energy; it was the last song
        assertTrue(Backend.await(() -> game.over, 5000));
        // The failed stage leaves me with energy 1, which the tv_hp label shows once updated.
        assertEquals(1, game.players.get(me.user.userId).energy);
        assertTrue(Backend.await(() -> "1".equals(((TextView) room.findViewById(R.id.tv_hp)).getText().toString()), 3000));
        // Bob receives my two messages with msgType 27 and 28, and one from account "5" with
        // msgType 25 naming stage 1 and me as its link.
        assertTrue(has(bobGot, me.user.userId + ":{\"msgType\":27"));
        assertTrue(has(bobGot, me.user.userId + ":{\"msgType\":28"));
        assertTrue(has(bobGot, "5:{\"msgType\":25,\"stage\":1,\"link\":" + me.user.userId));
        // the room's pings name the room, and no call is asked for (report 2c-1)
        assertTrue(Backend.await(() -> server.socket().received(me.user.userId, 4609).stream().anyMatch(p ->
                p.get("source").getAsInt() == 5 && p.has("roomId") && game.roomId.equals(p.get("roomId").getAsString())), 5000));
        assertTrue(server.socket().received(me.user.userId, 4865).isEmpty());
        // Because the stage was the last song, the room opens the rank screen for this room and
        // finishes.
        Intent rank = Screens.next(room);
        assertEquals(LarkRankActivity.class.getName(), rank.getComponent().getClassName());
        assertEquals(game.roomId, rank.getStringExtra("room_id"));
        assertTrue(room.isFinishing());
        // leaving the room keeps the socket (report 2c-2)
        assertTrue(server.socket().isConnected(me.user.userId));
    }

    @Test
    public void im42_aQuickChatPhraseIsSentToTheRoom() throws Exception {
        // The backend's quick chat phrases, in this order.
        server.state().lark().shortcuts.addAll(Arrays.asList("唱得好", "加油"));
        List<String> bobGot = inbox(imAs(bob));
        LarkActivity room = gameRoom();
        View quick = room.findViewById(R.id.tv_quick);
        // The quick chat button is only clickable once the room is ready, within 8 seconds.
        assertTrue(Backend.await(quick::isClickable, 8000));
        quick.performClick();
        RecyclerView phrases = room.getInputPopupHelper().getContentView().findViewById(R.id.rcv_quick_chat);
        // The popup lists the phrases in the backend's order, one text per row.
        assertEquals(Arrays.asList("唱得好", "加油"), rows(phrases));
        row(phrases, "加油").performClick();
        // Choosing a phrase closes the popup.
        assertFalse(room.getInputPopupHelper().isShowing());
        // The phrase reaches bob as a plain text message from me and also shows in my own chat
        // list.
        assertTrue(Backend.await(() -> has(bobGot, me.user.userId + ":加油"), 5000));
        assertTrue(String.join("\n", rows(room.findViewById(R.id.recycler_chat))).contains("加油"));
    }

    /** A room whose one song bob sang and passed, as the players' apps and the recognizer leave it. */
    private Room finishedRoom() throws Exception {
        // The whole game is played through the backend only, as the players' apps would send it;
        // no screen is opened.
        String teamId = as(me, "POST", "v1/lark/teams", null).getString("teamId");
        as(bob, "POST", "v1/lark/teams/" + teamId + "/members", "{\"joinType\":0}");
        as(bob, "POST", "v1/lark/teams/" + teamId + "/members/ready", "{\"gameStatus\":1}");
        // Once both members are ready the team carries the id of its game room, which is read
        // next.
        as(me, "POST", "v1/lark/teams/" + teamId + "/members/ready", "{\"gameStatus\":1}");
        Room room = server.state().lark().room(server.state().lark().team(teamId).roomId);
        as(bob, "POST", "v1/lark/rooms/" + room.roomId + "/link", "{\"stage\":1}");
        // The recognizer's answer is escaped twice because it travels as a JSON string inside the
        // request body; once the body is parsed it reads
        // {"status":{"code":0},"metadata":{"humming":[{"title":"Song A"}]}}, naming the room's
        // only song.
        String heard = "{\\\"status\\\":{\\\"code\\\":0},\\\"metadata\\\":{\\\"humming\\\":[{\\\"title\\\":\\\"Song A\\\"}]}}";
        as(bob, "POST", "v1/lark/rooms/" + room.roomId + "/players/score", "{\"stage\":1,\"score\":\"" + heard + "\"}");
        // With its one song passed the room is already over when the score request returns.
        assertTrue(room.over);
        return room;
    }

    @Test
    public void lark7_theRankListsThePlayersByPassedSongsItsLinkIsSharedAndBackLeadsToTheTeam() throws Exception {
        Room room = finishedRoom();
        // Unfollowing bob lets the like button on his row be checked by the follow coming back.
        server.state().unfollow(me.user.userId, bob.user.userId);
        Intent opened = new Intent(app, LarkRankActivity.class).putExtra("room_id", room.roomId);
        LarkRankActivity rank = Robolectric.buildActivity(LarkRankActivity.class, opened).setup().get();
        RecyclerView list = rank.findViewById(R.id.rcv_score_ranking);
        // The rank list loads asynchronously; it must show exactly three rows.
        assertTrue(Backend.await(() -> rows(list).size() == 3, 5000));
        List<String> shown = rows(list);
        // The first row is my own summary, holding my name and my place, 2; then the players
        // follow by passed songs, bob with 1 before me with 0.
        assertTrue(shown.get(0), shown.get(0).contains(me.user.name) && shown.get(0).contains("名次 2"));
        assertTrue(shown.get(1), shown.get(1).contains(bob.user.name) && shown.get(1).contains("成功 1"));
        assertTrue(shown.get(2), shown.get(2).contains(me.user.name) && shown.get(2).contains("成功 0"));

        row(list, bob.user.name).findViewById(R.id.tv_like).performClick();
        assertTrue(Backend.await(() -> server.state().follows(me.user.userId, bob.user.userId), 5000));

        rank.findViewById(R.id.tv_share_score).performClick();
        DialogFragment share = dialog(rank, LarkRankShareFragment.class);
        share.getView().findViewById(R.id.tv_link).performClick();
        // String.valueOf turns an empty clipboard into "null", so the check fails instead of
        // throwing; the copied link holds the rank path of this room.
        assertTrue(Backend.await(() -> String.valueOf(clipboard()).contains("v1/lark/rooms/" + room.roomId + "/rank"), 3000));

        rank.findViewById(R.id.tv_back_room).performClick();
        Intent team = Screens.next(rank);
        assertEquals(LarkMatchActivity.class.getName(), team.getComponent().getClassName());
        assertEquals(room.players.get(me.user.userId).teamId, team.getStringExtra("team_id"));
    }

    @Test
    public void lark8_aPlayersCardShowsTheUserWhoIsLikedAndReportedFromIt() throws Exception {
        Session carol = server.state().createUser("13900000003", "secret1");
        carol.user.motto = "hello";
        LarkMatchActivity lobby = lobby();
        // Carol joins my team after the lobby opened, so her row arrives live.
        as(carol, "POST", "v1/lark/teams/" + myTeam().teamId + "/members", "{\"joinType\":0}");
        RecyclerView members = lobby.findViewById(R.id.rcy_lark_match);
        assertTrue(Backend.await(() -> row(members, carol.user.name) != null, 5000));
        row(members, carol.user.name).findViewById(R.id.iv_lark_match_item_avatar).performClick();
        DialogFragment card = dialog(lobby, LarkUserInfoDialogFragment.class);
        View view = card.getView();
        // The card fills in asynchronously; polling on carol's name waits for the user data.
        assertTrue(Backend.await(() -> carol.user.name.equals(((TextView) view.findViewById(R.id.user_name)).getText().toString()), 5000));
        assertEquals("hello", ((TextView) view.findViewById(R.id.user_slogan)).getText().toString());
        assertTrue(view.findViewById(R.id.user_fav_action).isEnabled());
        view.findViewById(R.id.user_fav_action).performClick();
        assertTrue(Backend.await(() -> server.state().follows(me.user.userId, carol.user.userId), 5000));
        // Carol does not follow me back, so liking shows this toast.
        assertTrue(Backend.await(() -> "相互喜欢即可成为好友".equals(ShadowToast.getTextOfLatestToast()), 3000));

        Backend.await(() -> false, 1100); // the avatar takes one tap a second
        row(members, carol.user.name).findViewById(R.id.iv_lark_match_item_avatar).performClick();
        DialogFragment again = dialog(lobby, LarkUserInfoDialogFragment.class);
        assertTrue(Backend.await(() -> !again.getView().findViewById(R.id.user_fav_action).isEnabled(), 5000));
        again.getView().findViewById(R.id.tv_report_action).performClick();
        Intent report = Screens.next(lobby);
        assertEquals(SpamActivity.class.getName(), report.getComponent().getClassName());
        // The report screen is opened with from 9 and carol's id as a string.
        assertEquals(9, report.getIntExtra("from", 0));
        assertEquals(String.valueOf(carol.user.userId), report.getStringExtra("spamId"));
    }

    @Test
    public void lark9_theMusicPageFromTheProfileEditorTakesAHomepageLinkAndShowsIt() throws Exception {
        UpdateProfileActivity profile = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        // A 300 ms pause lets the profile editor load before its music entry is clicked.
        Backend.await(() -> false, 300);
        profile.findViewById(R.id.v_music_see).performClick();
        Intent opened = Screens.next(profile);
        // The music page is opened for my own user id.
        assertEquals(me.user.userId, opened.getIntExtra("remoteId", 0));
        CyroTixActivity page = Robolectric.buildActivity(CyroTixActivity.class, opened).setup().get();
        CyroTixHomepageFragment homepages = fragment(page.getSupportFragmentManager(), CyroTixHomepageFragment.class);
        RecyclerView list = homepages.getView().findViewById(R.id.recycler_homepage_list);
        // The homepage list shows exactly one row before anything is added; clicking it opens the
        // upload editor with upload_type 1.
        assertTrue(Backend.await(() -> rows(list).size() == 1, 5000));
        list.getChildAt(0).findViewById(R.id.ll_parent).performClick();
        Intent upload = Screens.next(page);
        assertEquals(1, upload.getIntExtra("upload_type", 0));
        CyroTixUploadActivity editor = Robolectric.buildActivity(CyroTixUploadActivity.class, upload).setup().get();
        Screens.type(editor.findViewById(R.id.et_text_input), "https://music.example/u/42");
        editor.findViewById(R.id.btn_submit).performClick();
        assertTrue(Backend.await(editor::isFinishing, 5000));
        // Submitting stores one share for me on the backend.
        assertEquals(1, server.state().lark().shares(me.user.userId, 1, 1).size());

        // Robolectric does not return results by itself, so the editor's OK result is handed to
        // the music page, which then shows the new link.
        shadowOf(page).receiveResult(upload, Activity.RESULT_OK, null);
        assertTrue(Backend.await(() -> rows(list).contains("https://music.example/u/42"), 5000));
    }

    @Test
    public void lark1_theToLarkButtonOfAMatchCallTakesTheCallerIntoANewTeamThatStartsMatching() {
        // The backend's match setting larkWait is set to 1 before the app starts.
        server.socket().matches().larkWait = 1;
        home();
        // Android creates the match call's service on the screen's bind; Robolectric creates none
        Intent service = new Intent(app, GarrotorService.class);
        // Binding the call screen to the service now returns the real service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, new ComponentName(app, GarrotorService.class),
                Robolectric.buildService(GarrotorService.class, service).create().get().onBind(service));
        GarrotorActivity call = Robolectric.buildActivity(GarrotorActivity.class).setup().get();
        TextView toLark = call.findViewById(R.id.tv_to_lark);
        // The button's text is polled until it equals the backend's lark text, which shows the
        // call has offered the switch.
        assertTrue(Backend.await(() -> CallEndpoints.LARK_TEXT.equals(toLark.getText().toString()), 5000));
        toLark.performClick();
        Intent opened = Screens.next(call);
        assertEquals(LarkMatchActivity.class.getName(), opened.getComponent().getClassName());
        Team team = myTeam();
        assertEquals(team.teamId, opened.getStringExtra("team_id"));
        // The new team's IM group is created with account "5" in it before the lobby is built.
        assertTrue(IMServerGroups.isMember(team.teamId, "5"));
        LarkMatchActivity lobby = Robolectric.buildActivity(LarkMatchActivity.class, opened).setup().get();
        // Building the lobby moves the team to teamStatus 1 on the backend, and the start button
        // shows the matching label.
        assertTrue(Backend.await(() -> team.teamStatus == 1, 5000));
        assertEquals("匹配中", ((TextView) lobby.findViewById(R.id.tv_lark_match_start)).getText().toString());
    }

    /** Bob's invite reaches the main screen; its card is accepted. */
    private DialogFragment bobsInvite(MainActivity home, String teamId) throws Exception {
        as(bob, "POST", "v1/lark/teams/" + teamId + "/members/invite", "{\"userId\":" + me.user.userId + "}");
        DialogFragment card = dialog(home, LarkMatchInviteDialogFragment.class);
        assertNotNull("no invite shown", card);
        card.getView().findViewById(R.id.tv_lark_sure).performClick();
        return card;
    }

    @Test
    public void lark3_aMemberGetsReadyAndWhenTheOwnerKicksItTheLobbySaysSoAndCloses() throws Exception {
        String teamId = bobsTeam();
        MainActivity home = home();
        bobsInvite(home, teamId);
        LarkMatchActivity lobby = Robolectric.buildActivity(LarkMatchActivity.class, Screens.next(home)).setup().get();
        TextView start = lobby.findViewById(R.id.tv_lark_match_start);
        assertEquals("准备", start.getText().toString());
        start.performClick();
        // Clicking sets my gameStatus to 1 on the backend and switches the label to its cancel
        // text.
        assertTrue(Backend.await(() -> server.state().lark().team(teamId).members.get(me.user.userId).gameStatus == 1, 5000));
        assertEquals("取消准备", start.getText().toString());

        // Bob removes me through a DELETE with my id as a query parameter; the lobby closes, names
        // bob in its toast and my IM membership is gone.
        as(bob, "DELETE", "v1/lark/teams/" + teamId + "/members?userId=" + me.user.userId, null);
        assertTrue(Backend.await(lobby::isFinishing, 5000));
        assertEquals("你已被" + bob.user.name + "踢出房间", ShadowToast.getTextOfLatestToast());
        assertFalse(IMServerGroups.isMember(teamId, String.valueOf(me.user.userId)));
    }

    @Test
    public void inviteRules_theOwnTokenShowsNoCardAndATeamThatFilledMeanwhileRefusesTheInvited() throws Exception {
        String mine = as(me, "POST", "v1/lark/teams", null).getString("teamId");
        // The token of my own team is put on the clipboard before my app starts.
        String own = as(me, "GET", "v1/lark/teams/" + mine + "/members/invite", null).getString("content");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", own));
        String teamId = bobsTeam();
        List<Session> others = new ArrayList<>();
        // Five more users, numbered 13900000003 to 13900000007.
        for (int i = 3; i <= 7; i++) {
            others.add(server.state().createUser("1390000000" + i, "secret1"));
        }
        // Four of them join bob's team, bringing it to five members with bob.
        for (Session other : others.subList(0, 4)) {
            as(other, "POST", "v1/lark/teams/" + teamId + "/members", "{\"joinType\":0}");
        }
        MainActivity home = home();
        Backend.await(() -> false, 300);
        // After a 300 ms pause no token card is shown for my own token, and the clipboard is left
        // as it was.
        assertNull(fragment(home.getSupportFragmentManager(), LarkTokenInviteDialogFragment.class));
        assertEquals(own, clipboard());

        as(bob, "POST", "v1/lark/teams/" + teamId + "/members/invite", "{\"userId\":" + me.user.userId + "}");
        DialogFragment card = dialog(home, LarkMatchInviteDialogFragment.class);
        as(others.get(4), "POST", "v1/lark/teams/" + teamId + "/members", "{\"joinType\":0}");
        card.getView().findViewById(R.id.tv_lark_sure).performClick();
        // Accepting then shows this toast, starts no screen and leaves me out of the team.
        assertTrue(Backend.await(() -> "房间人数已满".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(server.state().lark().team(teamId).members.containsKey(me.user.userId));
    }
}
