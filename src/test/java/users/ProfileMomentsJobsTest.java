/*
 * Robolectric tests that drive the moments tab of a user profile against a stub backend, which is
 * started once for the class and reset before each test. Each test seeds moments straight into the
 * server state, opens UserInfoActivity through the profile launcher from a throwaway host
 * activity, and waits with Backend.await until the user name and then the first page of moments
 * appear. It then taps parts of a row and checks the server state, the toasts and the intents the
 * profile starts. The private helpers find the tab fragment by its pager tag, its list, the diss
 * dialog's reasons and the items of the latest list dialog.
 */
package users;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.callmap.AudioPlayer;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.zennerel.common.activity.ImagePagerActivity;
import me.zennerel.common.widget.RichTextView;
import me.zennerel.common.widget.SwipeRefreshTableView;
import me.zennerel.moments.activity.MomentsPostActivity;
import me.zennerel.user.userinfo.activity.UserInfoActivity;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.MomentsState.Moment;
import stubserver.StubServer;
import testing.Backend;
import testing.Screens;
import user.profile.UserProfileLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static users.Users.next;
import static users.Users.row;
import static users.Users.rows;
import static users.Users.start;
import static users.Users.text;

/** USER-12 … USER-16: the moments tab of a profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileMomentsJobsTest {
    /**
     * Shared by every test in the class; started once in backend() and emptied by server.reset()
     * in setUp, so no test sees another's users or moments.
     */
    private static StubServer server;
    /**
     * Recreated in each setUp: the signed-in user whose own profile some tests open.
     */
    private Session me;
    /**
     * A second user whose profile the tests open as someone else's.
     */
    private User alice;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        server.reset();
        me = Users.loggedIn(server, "13800000001", "Me");
        alice = Users.user(server, "13800000002", "Alice", "1992-08-01");
    }

    @After
    public void settle() {
        // The condition never holds, so the await just lets its whole 300 ms pass after each test
        // before the next reset.
        Backend.await(() -> false, 300);
    }

    /**
     * Opens the profile the way the app does: the launcher starts an activity from a bare host,
     * next(host) takes that intent, and start builds the profile from it.
     */
    private UserInfoActivity open(int uid) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserProfileLauncher.ChatSessionFactory.fromActivity(host).withTuid(uid).navigateFromActivity();
        UserInfoActivity profile = start(UserInfoActivity.class, next(host));
        // A non-empty user name is the sign that the profile data has loaded; the helper fails the
        // test if that takes more than 5 s.
        assertTrue(Backend.await(() -> !text(profile, R.id.tv_user_name).isEmpty(), 5000));
        return profile;
    }

    /**
     * The pager's page fragments are found by the tag getFragmentTag builds from the pager id and
     * position 0; this returns null until the pager has created that page.
     */
    private static Fragment momentsTab(UserInfoActivity profile) {
        return profile.getSupportFragmentManager().findFragmentByTag(profile.getFragmentTag(R.id.vp_moments_person, 0));
    }

    /** The moments list of the profile once its first page has come. */
    private static RecyclerView moments(UserInfoActivity profile, int count) {
        // The tab's list view is a SwipeRefreshTableView, and the RecyclerView is taken from
        // inside it.
        RecyclerView list = ((SwipeRefreshTableView) momentsTab(profile).getView().findViewById(R.id.rcv_user_moments)).getRecyclerView();
        // Only rows naming Alice or Me are counted, so rows without a name do not count, and the
        // wait ends at exactly count such rows; with one anonymous moment among three, user12
        // expects 2.
        assertTrue(Backend.await(() -> list.getAdapter() != null && rows(list).stream().filter(r -> r.contains("Alice") || r.contains("Me")).count() == count, 5000));
        return list;
    }

    /** The reasons of the diss dialog the moments tab shows. */
    private static RecyclerView dissReasons(UserInfoActivity profile) {
        // The diss dialog is a child fragment of the moments tab, so it is looked up in the tab's
        // child manager, not the activity's.
        android.support.v4.app.FragmentManager dialogs = momentsTab(profile).getChildFragmentManager();
        assertTrue(Backend.await(() -> dialogs.findFragmentByTag("momentsDissDialog") != null, 2000));
        // The reasons list is read only after the wait above, once the dialog fragment exists.
        return dialogs.findFragmentByTag("momentsDissDialog").getView().findViewById(R.id.rcl_greeting_diss);
    }

    /** Picks the item of the list dialog the screen showed last. */
    private static void choose(String item) {
        // The cast makes the test fail if the latest dialog is not a support AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched through String.valueOf, so each item's toString must give exactly
            // the label shown.
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                // The click goes through the adapter's own view for that position, and the
                // position is passed as the id too.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        // Reached only if no item has the label.
        throw new AssertionError("no item " + item);
    }

    @Test
    public void user12_theMomentsTabListsTheUsersMomentsNewestFirst() {
        // Three of Alice's moments in posting order: one with a topic, one with a location, and a
        // last one marked anonymous.
        server.state().moments.post(alice.userId, "早安").topic = "日常";
        Moment late = server.state().moments.post(alice.userId, "晚安");
        late.location = "杭州";
        server.state().moments.post(alice.userId, "秘密").anonymous = true;

        UserInfoActivity profile = open(alice.userId);
        // With moments the profile opens on its moments tab.
        assertEquals(0, ((android.support.v4.view.ViewPager) profile.findViewById(R.id.vp_moments_person)).getCurrentItem());
        // Two rows, not three, because the anonymous moment must not appear on the profile.
        RecyclerView list = moments(profile, 2);
        // The newest visible moment comes first and shows its location.
        assertTrue(rows(list).get(0), rows(list).get(0).contains("晚安") && rows(list).get(0).contains("杭州"));
        assertTrue(rows(list).get(1), rows(list).get(1).contains("早安"));
        assertFalse(String.join(",", rows(list)).contains("秘密"));
    }

    @Test
    public void user12_emptyTabsSayNothingWasPostedYet() {
        // Someone else's empty profile and one's own empty profile show different tips in the same
        // view.
        UserInfoActivity other = open(alice.userId);
        View tab = momentsTab(other).getView();
        assertTrue(Backend.await(() -> "此人还没发布过小事".equals(text(tab, R.id.tv_empty_tips)), 5000));

        UserInfoActivity own = open(me.user.userId);
        View ownTab = momentsTab(own).getView();
        assertTrue(Backend.await(() -> "有小事的人会有更多人喜欢～".equals(text(ownTab, R.id.tv_empty_tips)), 5000));
    }

    @Test
    public void user12_aMomentJustPostedGoesOnTopOfTheOwnTab() {
        server.state().moments.post(me.user.userId, "旧的");
        // The list of one's own profile is kept open while a moment is posted from a separate
        // screen.
        RecyclerView list = moments(open(me.user.userId), 1);

        MomentsPostActivity post = Robolectric.buildActivity(MomentsPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MomentsPostActivity.class)).setup().get();
        Screens.type(post.findViewById(R.id.et_moment_content), "新的");
        post.findViewById(R.id.tv_publish).performClick();
        // Waits until the list holds more than two rows, then expects the new moment above the old
        // one.
        assertTrue(Backend.await(() -> rows(list).size() > 2, 5000));
        assertTrue(rows(list).get(0), rows(list).get(0).contains("新的"));
        assertTrue(rows(list).get(1), rows(list).get(1).contains("旧的"));
    }

    @Test
    public void user13_likingAndUnlikingAMoment() {
        Moment m = server.state().moments.post(alice.userId, "晚安");
        RecyclerView list = moments(open(alice.userId), 1);

        row(list, "晚安").findViewById(R.id.rl_like).performClick();
        // The like is confirmed on the server first, then the row's counter must show 1.
        assertTrue(Backend.await(() -> m.likers.contains(me.user.userId), 5000));
        assertEquals("1", text(row(list, "晚安"), R.id.tv_like_num));

        // A full 1.1 s passes between the like and the unlike tap on the same area.
        Backend.await(() -> false, 1100);
        row(list, "晚安").findViewById(R.id.rl_like).performClick();
        assertTrue(Backend.await(() -> m.likers.isEmpty(), 5000));
        // With no likes left the counter shows the label text instead of a zero.
        assertEquals("赞", text(row(list, "晚安"), R.id.tv_like_num));
    }

    @Test
    public void user14_deletingOwnMoment() {
        Moment m = server.state().moments.post(me.user.userId, "我的");
        RecyclerView list = moments(open(me.user.userId), 1);

        // The more icon opens a list dialog, and choose taps its delete item.
        row(list, "我的").findViewById(R.id.iv_item_more).performClick();
        choose("删除情绪");
        assertTrue(Backend.await(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The server no longer knows the moment, and the row is gone from the list.
        assertNull(server.state().moments.moment(m.momentId));
        assertFalse(String.join(",", rows(list)).contains("我的"));
    }

    @Test
    public void user14_dissingAndReportingAnothersMoment() {
        // The main screen, where the user came from, keeps the diss and report reasons.
        Robolectric.buildActivity(MainActivity.class).create();
        // Two of Alice's moments, each dissed with a different reason below; the two reasons lead
        // to different server results.
        Moment dull = server.state().moments.post(alice.userId, "无聊");
        Moment ad = server.state().moments.post(alice.userId, "广告");
        UserInfoActivity profile = open(alice.userId);
        RecyclerView list = moments(profile, 2);

        row(list, "无聊").findViewById(R.id.iv_item_more).performClick();
        choose("Diss");
        row(dissReasons(profile), "没声音／不讲话").performClick();
        assertTrue(Backend.await(() -> dull.dissers.containsKey(me.user.userId), 5000));
        // The server stores the reason id 6 for this reason under the dissing user.
        assertEquals(Integer.valueOf(6), dull.dissers.get(me.user.userId));
        // The list reloads without the dissed moment.
        moments(profile, 1);
        assertFalse(String.join(",", rows(list)).contains("无聊"));

        row(list, "广告").findViewById(R.id.iv_item_more).performClick();
        choose("Diss");
        // This reason ends in a report: a report toast appears and the moment holds exactly one
        // report.
        row(dissReasons(profile), "牛皮癣小广告").performClick();
        assertTrue(Backend.await(() -> "举报成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(1, ad.reports.size());
    }

    @Test
    public void user15_aMomentsVoiceIsDownloadedAndPlayed() {
        // The shadow media player reports a 4000 ms duration for any source, so the downloaded
        // file can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The stub serves these bytes as a CDN file; their content does not matter to the shadowed
        // player.
        server.state().putCdnFile("v1.mp3", new byte[]{1, 2, 3});
        Moment m = server.state().moments.post(alice.userId, "听");
        m.audioUrl = server.state().cdnUrl("v1.mp3");
        // The length in seconds is what the row shows, as 4 followed by a double quote.
        m.audioLength = 4;
        m.audioContent = "你好";
        RecyclerView list = moments(open(alice.userId), 1);
        assertEquals("4\"", text(row(list, "听"), R.id.tv_moment_voice_duration));

        row(list, "听").findViewById(R.id.ll_moment_voice).performClick();
        // Playing is checked on the AudioPlayer singleton, which first has to download the file.
        assertTrue(Backend.await(() -> AudioPlayer.Companion.getInstance().isPlaying(), 5000));
    }

    @Test
    public void user16_partsOfAMomentOpenDetailTopicLinkLikersImagesAndProfile() {
        // The web address in the text lets the rich text view make a link after the topic link.
        Moment m = server.state().moments.post(me.user.userId, "看图 https://example.org/a");
        m.topicId = 5;
        m.topic = "旅行";
        m.images.addAll(Arrays.asList(server.state().cdnUrl("p1.jpg"), server.state().cdnUrl("p2.jpg")));
        m.likers.add(alice.userId);
        UserInfoActivity profile = open(me.user.userId);
        // laidOut forces a layout, so getChildAt(0) returns the card view of the only moment.
        View card = Users.laidOut(moments(profile, 1)).getChildAt(0);

        card.findViewById(R.id.tv_comment).performClick();
        // The comment area opens the detail screen with the moment id as a string extra.
        Intent detail = next(profile);
        assertTrue(detail.getComponent().getClassName().endsWith(".MomentsDetailActivity"));
        assertEquals(m.momentId, detail.getStringExtra("moments_id"));

        // The text's links: the topic first, the web page last.
        RichTextView text = find(card, RichTextView.class);
        // The laid-out text is a Spanned that carries the clickable spans.
        Spanned spans = (Spanned) text.getLayout().getText();
        ClickableSpan[] links = spans.getSpans(0, spans.length(), ClickableSpan.class);
        // The spans are sorted by start offset, so index 0 is the earliest link and the last index
        // the latest, whatever order getSpans returns them in.
        Arrays.sort(links, (a, b) -> spans.getSpanStart(a) - spans.getSpanStart(b));
        // Calling onClick on the span does what a tap on the link would.
        links[0].onClick(text);
        Intent topic = next(profile);
        assertTrue(topic.getComponent().getClassName().endsWith(".MomentsTopicFilterActivity"));
        // The topic screen receives the topic id and text set on the moment above.
        assertEquals(5, topic.getIntExtra("topic_id", 0));
        assertEquals("旅行", topic.getStringExtra("topic_content"));
        links[links.length - 1].onClick(text);
        Intent web = next(profile);
        // The web link opens with a plain VIEW intent whose data is the address in the text.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/a", web.getDataString());

        card.findViewById(R.id.rl_likers_container).performClick();
        Intent likers = next(profile);
        assertTrue(likers.getComponent().getClassName().endsWith(".MomentsLikeListActivity"));
        assertEquals(m.momentId, likers.getStringExtra("moments_id"));

        android.view.ViewGroup images = card.findViewById(R.id.giv_moment_images);
        // The image grid holds a RecyclerView; tapping its second laid-out child should open the
        // pager at position 1 with the full list of image URLs.
        Users.laidOut((RecyclerView) images.getChildAt(0)).getChildAt(1).performClick();
        Intent pager = next(profile);
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(m.images, pager.getStringArrayListExtra("urls"));
        assertEquals(1, pager.getIntExtra("position", -1));

        // The avatar of one's own moment opens one's own profile with the tuid extra.
        card.findViewById(R.id.iv_avatar).performClick();
        Intent own = next(profile);
        assertEquals(UserInfoActivity.class.getName(), own.getComponent().getClassName());
        assertEquals(me.user.userId, own.getIntExtra("tuid", 0));
    }

    /**
     * Walks the view tree depth-first, checking the view itself before its children, and returns
     * the first view of the type, or null if none exists.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
