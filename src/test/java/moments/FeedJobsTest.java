/*
 * Tests the moments tab of MainActivity: its recommended and friends feeds, refresh and paging,
 * empty and offline states, card actions, deleting and dissing moments, and anonymous voice
 * moments. Each test seeds moments through the stub server's state, opens the main screen with
 * `openMain`, and reaches a feed through the `Moments` helpers by page index (1 for the
 * recommended feed, 2 for friends). Assertions compare row texts and started intents, and they
 * read what the app sent from the server's recorded requests and state. `tapLink` fires the
 * clickable spans inside a card's rich text.
 */
package moments;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.callmap.AudioPlayer;
import app.core.CallState;
import app.model.types.ChannelScene;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.zennerel.common.widget.ExpandableTextView;
import me.zennerel.common.widget.RichTextView;
import me.zennerel.common.widget.SwipeRefreshTableView;
import me.zennerel.moments.activity.MomentsDetailActivity;
import me.zennerel.moments.activity.MomentsTopicFilterActivity;
import me.zennerel.moments.activity.MomentsPostActivity;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.MomentsState.Moment;
import stubserver.MomentsState.Topic;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;
import testing.Screens;
import testing.TestApp;

import static moments.Moments.awaitRows;
import static moments.Moments.feed;
import static moments.Moments.momentsTab;
import static moments.Moments.openMain;
import static moments.Moments.page;
import static moments.Moments.row;
import static moments.Moments.rows;
import static moments.Moments.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CORE-8 (the moments tab), MOM-1 (its square and friends feeds, refresh, load more). */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    /**
     * Shared by the class; reset and repopulated in setUp.
     */
    private static StubServer server;
    private Session me;
    private User alice;
    private User bob;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Grants storage and phone-state permissions before the main screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        me = LoggedIn.user(server, "13800000001");
        alice = Moments.user(server, "13800000002", "Alice");
        bob = Moments.user(server, "13800000003", "Bob");
    }

    @After
    public void settle() {
        Backend.await(() -> false, 300);
    }

    @Test
    public void core8_mom1_theMomentsTabShowsTheSquareAndTheFriendsFeedAndThePostButton() {
        server.state().follow(me.user.userId, alice.userId);
        server.state().moments.post(alice.userId, "早安");
        server.state().moments.post(bob.userId, "路过");
        // Posted last, my moment is the newest and leads the recommended feed, ahead of Bob's and
        // then Alice's.
        server.state().moments.post(me.user.userId, "我的");
        MainActivity home = openMain();
        View tab = momentsTab(home);

        TabLayout tabs = tab.findViewById(R.id.tl_moments);
        assertEquals("推荐", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("友逹", String.valueOf(tabs.getTabAt(1).getText()));
        List<String> square = awaitRows(feed(home, 1), "|", 3);
        assertTrue(square.toString(), square.get(0).contains("我的") && square.get(1).contains("路过")
                && square.get(1).contains("Bob") && square.get(2).contains("早安"));

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        // The click above goes to the second tab view in the TabLayout's strip. A 100 ms pause
        // lets the friends page start loading.
        Backend.await(() -> false, 100);
        List<String> friends = awaitRows(feed(home, 2), "|", 2);
        assertTrue(friends.toString(), friends.get(0).contains("我的") && friends.get(1).contains("早安"));

        // Leaving the tab reloads the page it showed.
        server.state().moments.post(alice.userId, "又来了");
        // Switching to bottom tab 0 must reload the friends page so the new post leads it. Tab 2
        // then brings the moments tab back.
        ViewGroup bar = home.findViewById(R.id.bottom_navigation_bar);
        Moments.tabView(bar, 0).performClick();
        assertTrue(Backend.await(() -> rows(feed(home, 2)).get(0).contains("又来了"), 5000));
        Moments.tabView(bar, 2).performClick();

        // The publish button must start MomentsPostActivity.
        tab.findViewById(R.id.iv_publish_moments).performClick();
        assertEquals(MomentsPostActivity.class.getName(), Moments.next(home).getComponent().getClassName());
    }

    @Test
    public void mom1_pullingRefreshesTheFeedAndScrollingToTheEndLoadsTheNextPage() {
        // Twenty-one posts by Alice, one more than the first page of twenty, which shows "第21条"
        // down to "第2条".
        for (int i = 1; i <= 21; i++) {
            server.state().moments.post(alice.userId, "第" + i + "条");
        }
        MainActivity home = openMain();
        RecyclerView list = feed(home, 1);
        awaitRows(list, "Alice", 20);
        assertTrue(rows(list).get(0).contains("第21条"));
        assertFalse(String.join(",", rows(list)).contains("第1条|"));

        SwipeRefreshTableView table = table(home, 1);
        // Scrolls to the last item and reports an idle scroll to the listener, as a user stopping
        // at the end would, to ask for the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Moments.laidOut(list);
        table.scrollListener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        awaitRows(list, "Alice", 21);
        assertTrue(rows(list).get(20).contains("第1条"));
        // The newest GET of v1/moments is the load-more request. It must start at 20 and carry a
        // "next" parameter.
        StubServer.StubRequest more = server.requests("GET", "v1/moments").get(server.requests("GET", "v1/moments").size() - 1);
        assertEquals("20", more.query.get("start"));
        assertTrue(more.query.containsKey("next"));

        Moment fresh = server.state().moments.post(bob.userId, "新鲜事");
        // Setting refreshing by hand starts a refresh, after which the moment posted since must
        // head the list.
        table(home, 1).setRefreshing(true);
        assertTrue(Backend.await(() -> rows(list).get(0).contains(fresh.content), 5000));
    }

    @Test
    public void mom1_anEmptyFeedSaysSoAndOfflineItOffersARetry() {
        MainActivity home = openMain();
        View page = page(home, 1).getView();
        // With nothing posted, the empty view shows and the network-error view stays hidden.
        assertTrue(Backend.await(() -> page.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, page.findViewById(R.id.ll_network_error).getVisibility());

        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the app see no connection, so the next refresh shows
        // the network error instead of the empty view.
        shadowOf(cm).setActiveNetworkInfo(null);
        table(home, 1).setRefreshing(true);
        assertTrue(Backend.await(() -> page.findViewById(R.id.ll_network_error).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, page.findViewById(R.id.ll_empty).getVisibility());

        // Once back on Wi-Fi with a moment posted, the retry action must load it and hide both
        // views.
        TestApp.onWifi(app);
        server.state().moments.post(alice.userId, "早安");
        page.findViewById(R.id.tv_network_action).performClick();
        awaitRows(feed(home, 1), "早安", 1);
        assertEquals(View.GONE, page.findViewById(R.id.ll_network_error).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ll_empty).getVisibility());
    }

    @Test
    public void mom2_aCardLikesOpensItsDetailAndFollowsItsTopicWebAndLiveLinks() {
        // The moment text embeds a web URL and the live room id between "[live]" markers, giving
        // the card three links.
        String live = server.state().live().openRoom(alice.userId, "夜聊", 0, 0, null).liveId;
        Moment m = server.state().moments.post(alice.userId, "看这里 http://example.com/a 还有 [live]" + live + "[live]");
        // The topic is attached by setting the moment's fields directly in the server state.
        Topic topic = server.state().moments.topic("日常");
        m.topicId = topic.topicId;
        m.topic = topic.content;
        MainActivity home = openMain();
        RecyclerView list = feed(home, 1);
        awaitRows(list, "Alice", 1);

        row(list, "Alice").findViewById(R.id.rl_like).performClick();
        assertTrue(Backend.await(() -> m.likers.contains(me.user.userId), 5000));
        // After the like, the card's count reads "1"; a fixed 1.1 s pause comes before the unlike
        // tap.
        assertEquals("1", Moments.text(row(list, "Alice"), R.id.tv_like_num));
        Backend.await(() -> false, 1100);
        row(list, "Alice").findViewById(R.id.rl_like).performClick();
        assertTrue(Backend.await(() -> !m.likers.contains(me.user.userId), 5000));

        row(list, "Alice").findViewById(R.id.tv_comment).performClick();
        // The detail is started for a result with request code 1 and the source "square_feed".
        ShadowActivity.IntentForResult detail = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MomentsDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(m.momentId, detail.intent.getStringExtra("moments_id"));
        assertEquals("square_feed", detail.intent.getStringExtra("from"));
        assertEquals(1, detail.requestCode);
        // Takes the same start off the plain started-activity queue as well, so the following
        // `Moments.next` calls see the intents the link taps start.
        shadowOf(home).getNextStartedActivity();

        RichTextView text = ((ExpandableTextView) row(list, "Alice").findViewById(R.id.v_expandable_content)).getRichTextView();
        // The topic link is labelled "#日常" and opens the topic filter with that topic's id and
        // text.
        tapLink(text, "#日常");
        Intent filter = Moments.next(home);
        assertEquals(MomentsTopicFilterActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals(topic.topicId, filter.getIntExtra("topic_id", 0));
        assertEquals("日常", filter.getStringExtra("topic_content"));

        // The URL is shown as "网页链接", but the VIEW intent carries the original address.
        tapLink(text, "网页链接");
        Intent web = Moments.next(home);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.com/a", String.valueOf(web.getData()));

        // The live link leads to a LiveActivity after exactly one GET of that room from the
        // server.
        tapLink(text, "点此进入");
        Intent room = Moments.next(home);
        assertTrue(String.valueOf(room), room.getComponent().getClassName().endsWith(".LiveActivity"));
        assertEquals(1, server.requests("GET", "v1/lives/" + live).size());
    }

    @Test
    public void mom3_deletingOwnMomentAndDissingOrReportingAnothersFromTheFeed() {
        Moment mine = server.state().moments.post(me.user.userId, "我的");
        Moment dull = server.state().moments.post(alice.userId, "无聊");
        Moment ad = server.state().moments.post(bob.userId, "广告");
        MainActivity home = openMain();
        RecyclerView list = feed(home, 1);
        awaitRows(list, "|", 3);

        // The card's menu option "删除情绪" deletes my moment on the server and drops it from the
        // feed.
        row(list, "我的").findViewById(R.id.iv_item_more).performClick();
        Moments.choose("删除情绪");
        assertTrue(Backend.await(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(server.state().moments.moment(mine.momentId));
        awaitRows(list, "|", 2);

        row(list, "无聊").findViewById(R.id.iv_item_more).performClick();
        Moments.choose("Diss");
        // A preset diss reason records me as a disser without filing a report, and the card leaves
        // the feed.
        row(dialogList(home), "没声音／不讲话").performClick();
        assertTrue(Backend.await(() -> dull.dissers.containsKey(me.user.userId), 5000));
        assertTrue(dull.reports.isEmpty());
        awaitRows(list, "|", 1);

        row(list, "广告").findViewById(R.id.iv_item_more).performClick();
        Moments.choose("Diss");
        // The custom reason opens the "custom" fragment; the text sent lands in reports, with a
        // diss count of 1.
        row(dialogList(home), "自定义举报理由").performClick();
        assertTrue(Backend.await(() -> home.getSupportFragmentManager().findFragmentByTag("custom") != null, 3000));
        View custom = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("custom")).getView();
        Screens.type(custom.findViewById(R.id.et_custom_reasons), "一直发广告链接");
        custom.findViewById(R.id.tv_custom_send).performClick();
        assertTrue(Backend.await(() -> "举报成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(Arrays.asList("一直发广告链接"), ad.reports);
        assertEquals(Integer.valueOf(1), ad.dissers.get(me.user.userId));
    }

    @Test
    public void mom3_aMomentDeletedInItsDetailLeavesTheFeedThatOpenedIt() {
        Moment mine = server.state().moments.post(me.user.userId, "删掉我");
        server.state().moments.post(alice.userId, "留着");
        MainActivity home = openMain();
        RecyclerView list = feed(home, 1);
        awaitRows(list, "|", 2);

        row(list, "删掉我").findViewById(R.id.tv_comment).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        // The detail is built from the intent the feed started for a result, so its result can be
        // handed back below.
        MomentsDetailActivity detail = Robolectric.buildActivity(MomentsDetailActivity.class, opened.intent).setup().get();
        RecyclerView rows = detail.findViewById(R.id.rcv_emotion_comment);
        awaitRows(rows, "删掉我", 1);
        row(rows, "删掉我").findViewById(R.id.iv_item_more).performClick();
        Moments.choose("删除情绪");
        assertTrue(Backend.await(detail::isFinishing, 5000));
        assertNull(server.state().moments.moment(mine.momentId));

        // The detail's result code and intent are passed to the main screen by hand. The feed must
        // then drop the deleted moment, leaving only "留着".
        shadowOf(home).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        List<String> left = awaitRows(list, "|", 1);
        assertTrue(left.get(0).contains("留着"));
    }

    @Test
    public void mom2_anothersAnonymousMomentHidesItsAuthorAndItsVoicePlaysOnlyOutsideALive() {
        Moment secret = server.state().moments.post(alice.userId, "秘密");
        // Made anonymous after posting, with a three-byte file on the CDN as its voice of 3
        // seconds.
        secret.anonymous = true;
        server.state().putCdnFile("v.mp3", new byte[]{1, 2, 3});
        secret.audioUrl = server.state().cdnUrl("v.mp3");
        secret.audioLength = 3;
        MainActivity home = openMain();
        RecyclerView list = feed(home, 1);
        awaitRows(list, "秘密", 1);
        // The anonymous card must not show Alice's name, and tapping its avatar only shows a
        // toast.
        assertFalse(rows(list).get(0).contains("Alice"));

        row(list, "秘密").findViewById(R.id.iv_avatar).performClick();
        assertEquals("神秘人说保密工作要做好。", ShadowToast.getTextOfLatestToast());
        // Marks a live-guest call as active, so playing voice is refused with a toast. The finally
        // block clears the call state even if the assertion fails.
        CallState.INSTANCE.setCallState(true, ChannelScene.LIVE_GUEST, "1");
        try {
            row(list, "秘密").findViewById(R.id.ll_moment_voice).performClick();
            assertTrue(Backend.await(() -> "正在收听电台，无法播放语音".equals(ShadowToast.getTextOfLatestToast()), 3000));
        } finally {
            CallState.INSTANCE.setCallState(false, ChannelScene.DEFAULT, null);
        }
        // Gives the media player a 3000 ms duration for any source, so playback can start once the
        // call has ended.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Backend.await(() -> false, 1100);
        row(list, "秘密").findViewById(R.id.ll_moment_voice).performClick();
        assertTrue(Backend.await(() -> AudioPlayer.Companion.getInstance().isPlaying(), 5000));
    }

    // ---- helpers

    /** The reasons of the diss dialog the feed shows. */
    private static RecyclerView dialogList(MainActivity home) {
        // The feed's diss dialog is a fragment tagged "momentsDissDialog", so the wait is for that
        // tag to appear.
        assertTrue(Backend.await(() -> home.getSupportFragmentManager().findFragmentByTag("momentsDissDialog") != null, 3000));
        return home.getSupportFragmentManager().findFragmentByTag("momentsDissDialog").getView().findViewById(R.id.rcl_greeting_diss);
    }

    /** Taps the link of the rich text whose shown text contains the label. */
    static void tapLink(RichTextView view, String label) {
        // The text is read from the view's layout, which holds the spans as displayed.
        Spanned shown = (Spanned) view.getLayout().getText();
        // Looks at every ClickableSpan and fires the first whose covered text contains the label,
        // calling onClick directly as a tap would.
        for (ClickableSpan span : shown.getSpans(0, shown.length(), ClickableSpan.class)) {
            if (shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString().contains(label)) {
                span.onClick(view);
                return;
            }
        }
        // No span matched, so the test fails with the label and the whole shown text.
        throw new AssertionError("no link " + label + " in " + shown);
    }
}
