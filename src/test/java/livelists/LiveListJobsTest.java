/*
 * Robolectric tests that drive the live tab and its room lists against a stub backend, and check
 * which screen each tap starts and with which extras. The server starts once for the class and is
 * reset before every test. Each test then seeds rooms, follows, gifts, banners or labels through
 * the server state, and opens a screen with the LiveScreens helpers. Backend.await polls until
 * asynchronous loads show up, and next() takes the intent the tapped view started. Tests that set
 * the CallState singleton put it back to no call at their end.
 */
package livelists;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.webkit.WebView;
import app.api.UrlConstants;
import app.core.CallState;
import app.model.types.ChannelScene;
import live.bridge.LiveBillboardBridge;
import me.zennerel.common.activity.WebViewActivity;
import me.zennerel.live.activity.LiveBillboardActivity;
import me.zennerel.live.activity.LiveEndedActivity;
import me.zennerel.live.activity.LiveLabelActivity;
import me.zennerel.live.activity.LiveStatisticActivity;
import me.zennerel.live.fragment.LiveFreshFragment;
import me.zennerel.live.fragment.LiveNearbyFragment;
import org.robolectric.shadows.ShadowToast;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.zennerel.core.model.main.MainBundle;
import me.obvenia.peiwo.main.fragment.TabLiveIndexFragment;
import me.zennerel.core.model.live.LiveInfo;
import me.zennerel.core.model.live.LiveSettings;
import me.zennerel.live.activity.LiveActivity;
import me.zennerel.live.activity.LiveCreateActivity;
import me.zennerel.live.activity.LiveFocusActivity;
import me.zennerel.live.fragment.LiveRecommendFragment;
import me.zennerel.larkmodule.activity.LarkMatchActivity;
import stubserver.BackendState.Session;
import stubserver.LiveState;
import stubserver.LiveState.Room;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;
import testing.Screens;

import static livelists.LiveScreens.liveTab;
import static livelists.LiveScreens.next;
import static livelists.LiveScreens.open;
import static livelists.LiveScreens.row;
import static livelists.LiveScreens.shows;
import static livelists.LiveScreens.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CORE-7 (the live tab) and LIVE-1 … LIVE-7: the live lists, and opening a room from them. */
@RunWith(RobolectricTestRunner.class)
public class LiveListJobsTest {
    /**
     * Shared by all tests: started once in backend() and reset in setUp, so each test seeds its
     * own rooms and users.
     */
    private static StubServer server;
    private Application app;
    /**
     * The live part of the server state, fetched again after each reset and used to add labels,
     * rooms, gifts and banners.
     */
    private LiveState live;
    /**
     * The logged-in user. Room owners are created with other phone numbers.
     */
    private Session me;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @After
    public void closeScreens() {
        // Closes every screen the LiveScreens helpers opened, so no activity carries into the next
        // test.
        LiveScreens.closeAll();
    }

    @Before
    public void setUp() {
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Grants these permissions to the application before any screen is opened.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        live = server.state().live();
        // The label tests rely on these labels: live2 expects 尬播 to carry main label id 1, and
        // live6 finds 唱歌 as the third entry of the sub-label strip.
        live.addLabel("尬播", "尬聊", "唱歌");
        me = LoggedIn.user(server, "13800000001");
    }

    /** A user on live in label 1 / sub-label sub, at location ("lat,lon" or null). */
    private Room onLive(String phone, String topic, int sub, String location) {
        // Makes a new owner account on every call, so callers pass a different phone each time.
        // The room always goes under main label 1.
        Session owner = server.state().createUser(phone, "secret1");
        return live.openRoom(owner.user.userId, topic, 1, sub, location);
    }

    @Test
    public void core7_liveTabShowsFollowedLivesAndOpensCreate() {
        Room followed = onLive("13800000002", "晚安电台", 1, null);
        server.state().follow(me.user.userId, followed.ownerId);
        server.state().setCertified(me.user, true);
        TabLiveIndexFragment tab = liveTab();
        FragmentActivity home = tab.getActivity();

        // The likers count loads asynchronously. It must read one followed owner on live before
        // the likers row is tapped.
        assertTrue(Backend.await(() -> "1位友逹".equals(text(tab.getView(), R.id.tv_likers_num)), 8000));
        tab.getView().findViewById(R.id.ll_likers_online).performClick();
        assertEquals(LiveFocusActivity.class.getName(), next(home).getComponent().getClassName());

        tab.getView().findViewById(R.id.iv_house).performClick();
        Intent create = next(home);
        assertEquals(LiveCreateActivity.class.getName(), create.getComponent().getClassName());
        // Opening the create page must also hand it a LiveSettings parcelable.
        LiveSettings settings = create.getParcelableExtra("liveSettings");
        assertNotNull(settings);
    }

    @Test
    public void core7_roomLeftOpenIsOfferedBackAndEndedOnCancel() {
        server.state().setCertified(me.user, true);
        // The user's own room is left open before the tab loads, so the tab offers it back in an
        // AlertDialog.
        Room mine = live.openRoom(me.user.userId, "没关的电台", 1, 1, null);
        liveTab();
        assertTrue(Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 8000));
        AlertDialog restore = (AlertDialog) ShadowDialog.getLatestDialog();
        restore.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button must end the room on the server, which happens asynchronously, hence
        // the wait.
        assertTrue(Backend.await(() -> !mine.open(), 5000));
    }

    @Test
    public void core7_uncertifiedUserIsSentToCertification() {
        TabLiveIndexFragment tab = liveTab();
        // The condition never holds, so this simply waits the full 300 ms to let the tab load
        // before the tap.
        Backend.await(() -> false, 300);
        tab.getView().findViewById(R.id.iv_house).performClick();
        assertTrue(Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 8000));
        // Nothing is started while the certification dialog is up. Only its negative button opens
        // the certification web page.
        assertNull(shadowOf(tab.getActivity()).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent web = next(tab.getActivity());
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(UrlConstants.UrlValues.getCertificationUrl(), web.getStringExtra("url"));
    }

    @Test
    public void core7_noRoomIsCreatedDuringACall() {
        server.state().setCertified(me.user, true);
        TabLiveIndexFragment tab = liveTab();
        // Marks the user as a live guest in a call. The create tap must then toast and start
        // nothing, with no waiting needed.
        CallState.INSTANCE.setCallState(true, ChannelScene.LIVE_GUEST, "500009");
        tab.getView().findViewById(R.id.iv_house).performClick();
        assertEquals("正在收听电台，无法创建电台", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tab.getActivity()).getNextStartedActivity());
        // Puts the singleton back to no call so later tests don't see a call in progress.
        CallState.INSTANCE.setCallState(false, ChannelScene.DEFAULT, null);
    }

    @Test
    public void core7_livePushOpensThatRoomFromTheLiveTab() {
        Room room = onLive("13800000002", "晚安电台", 1, null);
        // pushMsg is itself a JSON string inside the JSON extra, hence the double escaping. For
        // liveId L this builds {"pushType":6,"pushMsg":"{\"liveId\":\"L\"}"}.
        String extra = "{\"pushType\":6,\"pushMsg\":\"{\\\"liveId\\\":\\\"" + room.liveId + "\\\"}\"}";
        // The push reaches MainActivity as a MainBundle under the "mb" extra. The next intent
        // MainActivity starts must carry the pushed room.
        Intent pushed = new Intent(app, MainActivity.class).putExtra("mb", new MainBundle(MainBundle.PUSH_TYPE_LIVE, null, extra));
        MainActivity home = open(MainActivity.class, pushed);
        assertEquals(room.liveId, ((LiveInfo) next(home).getParcelableExtra("live_info")).liveId);
    }

    @Test
    public void live2_recommendedTabShowsRoomsAndOpensOne() {
        Room room = onLive("13800000002", "晚安电台", 1, null);
        Screens.startScreen();
        TabLiveIndexFragment tab = liveTab();
        RecyclerView list = list(tab, LiveRecommendFragment.class, R.id.live_broadcast_recommended_list);
        View row = row(list, "晚安电台");
        row.performClick();
        Intent open = next(tab.getActivity());
        assertEquals(LiveActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(room.liveId, ((LiveInfo) open.getParcelableExtra("live_info")).liveId);

        // the lark row after the first room shows the count of lark teams and starts a team of the user's
        View lark = list.getChildAt(list.indexOfChild(row) + 1);
        assertEquals("0", text(lark, R.id.tv_broadcast_detail_title));
        // The tap is made only once the server sees the user's socket connected. The started
        // intent must carry the team the server then holds for the user.
        assertTrue(Backend.await(() -> server.socket().isConnected(me.user.userId), 8000));
        lark.performClick();
        Intent team = next(tab.getActivity());
        assertEquals(LarkMatchActivity.class.getName(), team.getComponent().getClassName());
        assertEquals(server.state().lark().teamOf(me.user.userId).teamId, team.getStringExtra("team_id"));
    }

    @Test
    @Config(qualifiers = "h640dp")
    public void live1_endedRoomOpensTheEndedPageOrItsOwnersStatistics() {
        Room other = onLive("13800000002", "别人的电台", 1, null);
        Room mine = live.openRoom(me.user.userId, "我的电台", 1, 1, null);
        TabLiveIndexFragment tab = liveTab();
        RecyclerView list = list(tab, LiveRecommendFragment.class, R.id.live_broadcast_recommended_list);
        View otherRow = row(list, "别人的电台");
        View mineRow = row(list, "我的电台");
        // Both rooms are closed only after their rows are found, so the list still shows them
        // while the server holds them as ended.
        live.close(other);
        live.close(mine);

        // Someone else's ended room opens the ended page, with that owner's id and server-side
        // name as extras.
        otherRow.performClick();
        Intent ended = next(tab.getActivity());
        assertEquals(LiveEndedActivity.class.getName(), ended.getComponent().getClassName());
        assertEquals(other.ownerId, ended.getIntExtra("ownerId", 0));
        assertEquals(server.state().user(other.ownerId).name, ended.getStringExtra("ownerName"));

        // The user's own ended room opens its statistics instead, keyed by liveId.
        mineRow.performClick();
        Intent statistic = next(tab.getActivity());
        assertEquals(LiveStatisticActivity.class.getName(), statistic.getComponent().getClassName());
        assertEquals(mine.liveId, statistic.getStringExtra("liveId"));
    }

    @Test
    public void live1_duringACallNoRoomOpens() {
        onLive("13800000002", "晚安电台", 1, null);
        TabLiveIndexFragment tab = liveTab();
        View row = row(list(tab, LiveRecommendFragment.class, R.id.live_broadcast_recommended_list), "晚安电台");
        // A phone call in progress, scene CALL, must block listening to a room.
        CallState.INSTANCE.setCallState(true, ChannelScene.CALL, "9");
        row.performClick();
        // Unlike the create check, this toast is awaited, as it may appear only after an
        // asynchronous step.
        assertTrue(Backend.await(() -> "通话中，无法收听电台".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(shadowOf(tab.getActivity()).getNextStartedActivity());
        CallState.INSTANCE.setCallState(false, ChannelScene.DEFAULT, null);
    }

    @Test
    public void live2_bannersRankingAndLabelsOpenTheirPages() {
        Room ranked = onLive("13800000002", "晚安电台", 1, null);
        // A gift of 520 from the user puts this room into the ranking shown on the recommend list.
        live.recordGift(ranked.liveId, me.user.userId, ranked.ownerId, 520);
        LiveState.Banner banner = live.addBanner("http://cdn/b.png", "http://web/act", "活动", 1, 0, null);
        TabLiveIndexFragment tab = liveTab();
        RecyclerView list = list(tab, LiveRecommendFragment.class, R.id.live_broadcast_recommended_list);
        FragmentActivity home = tab.getActivity();

        RecyclerView ads = list.findViewById(R.id.v_main_advertising);
        // Banners load asynchronously into their own RecyclerView inside the list.
        assertTrue(Backend.await(() -> ads.getChildCount() > 0, 5000));
        ads.getChildAt(0).findViewById(R.id.iv_top_ads).performClick();
        Intent web = next(home);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://web/act", web.getStringExtra("url"));
        // The ad click reaches the server asynchronously. Exactly one must be recorded, for this
        // banner's adsId.
        assertTrue(Backend.await(() -> server.state().adClicks().size() == 1, 5000));
        assertEquals(banner.ad.adsId, server.state().adClicks().get(0).adsId);

        View rank = list.findViewById(R.id.civ_live_rank_top_third);
        assertEquals(View.VISIBLE, rank.getVisibility());
        rank.performClick();
        // Tapping the ranked avatar opens that room, while tapping its parent view opens the
        // billboard.
        assertEquals(ranked.liveId, ((LiveInfo) next(home).getParcelableExtra("live_info")).liveId);
        ((View) rank.getParent()).performClick();
        assertEquals(LiveBillboardActivity.class.getName(), next(home).getComponent().getClassName());

        RecyclerView labels = list.findViewById(R.id.recycler_labels);
        row(labels, "尬播").performClick();
        Intent byLabel = next(home);
        assertEquals(LiveLabelActivity.class.getName(), byLabel.getComponent().getClassName());
        // The label page is told the main label id, 1 for 尬播.
        assertEquals(1, byLabel.getIntExtra("mainLabelId", 0));
    }

    @Test
    public void live3_nearbyTabListsRoomsCloseToTheUserNearestFirst() {
        // Gives the user the location 30.0,120.0 through the last request header. Rooms below are
        // placed relative to it.
        me.user.lastSourceHeader = "platform=1;geo=30.0,120.0;isp=";
        // 0.01 degree of latitude is about 1.1 km, so 30.01 is nearer than 30.02. The row order
        // below expects the nearer one first.
        onLive("13800000002", "隔壁二公里", 1, "30.02,120.0");
        onLive("13800000003", "隔壁一公里", 1, "30.01,120.0");
        onLive("13800000004", "北京", 1, "39.9,116.4");
        onLive("13800000005", "没开定位", 1, null);
        TabLiveIndexFragment tab = liveTab();
        RecyclerView list = list(tab, LiveNearbyFragment.class, R.id.live_broadcast_backfence_list);
        // The nearby list must settle at three items, with the two close rooms in the first two
        // rows.
        assertTrue(Backend.await(() -> list.getAdapter().getItemCount() == 3, 5000));
        assertTrue(shows(list.getChildAt(0), "隔壁一公里"));
        assertTrue(shows(list.getChildAt(1), "隔壁二公里"));
        list.getChildAt(0).performClick();
        assertEquals(LiveActivity.class.getName(), next(tab.getActivity()).getComponent().getClassName());
    }

    @Test
    public void live4_freshTabListsFirstTimeRoomsNewestFirst() {
        Room again = onLive("13800000002", "第一次", 1, null);
        // This owner has been live before, so the second room opened below is not a first-time
        // room.
        live.close(again);
        live.openRoom(again.ownerId, "第二次", 1, 1, null);
        Room first = onLive("13800000003", "萌新电台", 1, null);
        TabLiveIndexFragment tab = liveTab();
        RecyclerView list = list(tab, LiveFreshFragment.class, R.id.live_broadcast_lovely_couple_list);
        // list() has already waited for rows, so the count is checked without waiting. It must be
        // 2 with 萌新电台 among them.
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, "萌新电台").performClick();
        assertEquals(first.liveId, ((LiveInfo) next(tab.getActivity()).getParcelableExtra("live_info")).liveId);
    }

    @Test
    public void live5_followedLivesListTheFollowedOwnersRooms() {
        Room followed = onLive("13800000002", "关注的电台", 1, null);
        onLive("13800000003", "陌生电台", 1, null);
        server.state().follow(me.user.userId, followed.ownerId);
        TabLiveIndexFragment tab = liveTab();
        assertTrue(Backend.await(() -> "1位友逹".equals(text(tab.getView(), R.id.tv_likers_num)), 8000));
        tab.getView().findViewById(R.id.ll_likers_online).performClick();
        LiveFocusActivity focus = open(LiveFocusActivity.class, next(tab.getActivity()));
        RecyclerView list = focus.findViewById(R.id.rlv_live_focus);
        row(list, "关注的电台").performClick();
        assertEquals(followed.liveId, ((LiveInfo) next(focus).getParcelableExtra("live_info")).liveId);
        // Rooms of owners the user doesn't follow must not appear on the followed page.
        assertFalse(shows(list, "陌生电台"));
    }

    @Test
    public void live6_labelPageListsTheLabelsRoomsBySubLabel() {
        onLive("13800000002", "聊天电台", 1, null);
        Room singing = onLive("13800000003", "唱歌电台", 2, null);
        Intent byLabel = new Intent(app, LiveLabelActivity.class).putExtra("mainLabelId", 1).putExtra("mainLabelName", "尬播");
        LiveLabelActivity page = open(LiveLabelActivity.class, byLabel);
        RecyclerView list = page.findViewById(R.id.rlv_live_sub_label);
        // Before a sub-label is picked, the page lists rooms of every sub-label of label 1.
        row(list, "聊天电台");
        row(list, "唱歌电台");

        ViewGroup stream = page.findViewById(R.id.sl_live_category_title);
        // The strip holds three entries, and the third is the 唱歌 sub-label that the singing room
        // uses (sub-label 2).
        assertTrue(Backend.await(() -> stream.getChildCount() == 3, 5000));
        assertTrue(shows(stream.getChildAt(2), "唱歌"));
        stream.getChildAt(2).performClick();
        // After the pick, the chat room must be gone and the count is one room plus one more item,
        // the same +1 as in the paging test.
        assertTrue(Backend.await(() -> list.getAdapter().getItemCount() == 1 + 1 && !shows(list, "聊天电台"), 5000));
        row(list, "唱歌电台").performClick();
        assertEquals(singing.liveId, ((LiveInfo) next(page).getParcelableExtra("live_info")).liveId);
    }

    @Test
    public void live6_labelPageLoadsTheNextPageAtItsEnd() {
        // the rooms with gifts come first: the one without comes on the second page
        for (int i = 0; i < 21; i++) {
            // Phones run 13800000110 to 13800000130 (i=0 gives "138000001" + "10"). Every room but
            // room 0 gets a 520 gift.
            Room room = onLive("138000001" + (10 + i), "电台" + i, 1, null);
            if (i > 0) {
                live.recordGift(room.liveId, me.user.userId, room.ownerId, 520);
            }
        }
        Intent byLabel = new Intent(app, LiveLabelActivity.class).putExtra("mainLabelId", 1).putExtra("mainLabelName", "尬播");
        LiveLabelActivity page = open(LiveLabelActivity.class, byLabel);
        RecyclerView list = page.findViewById(R.id.rlv_live_sub_label);
        // The first page holds 20 rooms plus one more item, so only room 0, the one without a
        // gift, is left out.
        assertTrue(Backend.await(() -> list.getAdapter().getItemCount() == 20 + 1, 5000));
        // Scrolling to position 20, the item after the last room, must load the second page, which
        // brings room 0.
        list.smoothScrollToPosition(20);
        assertTrue(Backend.await(() -> list.getAdapter().getItemCount() == 21 + 1, 5000));
        // Scrolls room 0 into view so row() can find its laid-out row.
        list.scrollToPosition(21);
        row(list, "电台0");
    }

    @Test
    public void live7_billboardLoadsTheIncomeThenTheConsumptionRanking() {
        Room room = onLive("13800000002", "晚安电台", 1, null);
        LiveBillboardActivity board = open(LiveBillboardActivity.class, null);
        WebView page = (WebView) board.getSupportFragmentManager().getFragments().get(0).getView();
        // The first tab loads the rank prefix followed by 9, which the test name calls the income
        // ranking.
        assertEquals(UrlConstants.UrlValues.getRankUrlPrefix() + 9, shadowOf(page).getLastLoadedUrl());

        shadowOf(board).clickMenuItem(R.id.menu_billboard_out);
        // The menu item switches the same WebView to the prefix followed by 10, the consumption
        // ranking.
        assertEquals(UrlConstants.UrlValues.getRankUrlPrefix() + 10, shadowOf(page).getLastLoadedUrl());

        ((LiveBillboardBridge) shadowOf(page).getJavascriptInterface("android")).goLive2(room.liveId, "hour", 1);
        assertEquals(room.liveId, ((LiveInfo) next(board).getParcelableExtra("live_info")).liveId);
    }

    // ---- helpers

    /** The list of the tab's page of that type, once it shows rows. */
    private static RecyclerView list(TabLiveIndexFragment tab, Class<? extends Fragment> page, int listId) {
        // A one-element array, since the polled lambda cannot assign a local variable.
        RecyclerView[] found = new RecyclerView[1];
        assertTrue(Backend.await(() -> {
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                // A page's view exists only once it is created, so fragments of the right type
                // without a view are skipped.
                if (page.isInstance(f) && f.getView() != null) {
                    found[0] = f.getView().findViewById(listId);
                }
            }
            // The list is returned only once it has at least one child laid out. Otherwise the
            // assert fails after 8000 ms.
            return found[0] != null && found[0].getChildCount() > 0;
        }, 8000));
        return found[0];
    }
}
