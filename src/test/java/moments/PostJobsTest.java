/*
 * Drives the moment-posting screens under Robolectric against a server started once for the class.
 * Each test builds or opens a post, topic-edit, topic-feed or detail activity, taps its views,
 * then reads what the server stored for the logged-in user. Robolectric records activities started
 * for a result but does not run them, so the tests start them from the recorded intent and hand
 * back their result code and intent with receiveResult. Network work finishes asynchronously, so
 * each check after a tap polls with Backend.await under a timeout. setUp resets the server and
 * makes a logged-in user and a second user before each test, and settle pauses briefly after each
 * test.
 */
package moments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.iflytek.cloud.SpeechRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.zennerel.common.activity.AlbumCompatActivity;
import me.zennerel.moments.activity.MomentsDetailActivity;
import me.zennerel.moments.activity.MomentsEditTopicActivity;
import me.zennerel.moments.activity.MomentsPostActivity;
import me.zennerel.moments.activity.MomentsTopicFilterActivity;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.MomentsState.Moment;
import stubserver.MomentsState.Topic;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;
import testing.Screens;

import static moments.Moments.awaitRows;
import static moments.Moments.rows;
import static moments.Moments.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MOM-5 (posting), MOM-6 (a topic's feed and posting into it), MOM-7 (picking or editing the topic). */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {
    /**
     * Shared by every test of the class; created once in backend() and emptied in each setUp
     * rather than restarted.
     */
    private static StubServer server;
    /**
     * The logged-in session; its user's moments are what the tests read back with moments.of.
     */
    private Session me;
    /**
     * A second user whose moments fill the feeds, so a test can tell its own post from rows
     * already there.
     */
    private User alice;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        // Reset runs first so the users below are made on an empty state; without it, moments from
        // earlier tests would remain in moments.of(...) and get(0) could read the wrong one.
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the post screen's storage, recording, location and phone-state paths
        // run without a permission prompt the tests would have to answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // Clears a fix left by an earlier test, so only tests that set a location see one on the
        // post screen.
        LocationClient.setLastKnownLocation(null);
        me = LoggedIn.user(server, "13800000001");
        alice = Moments.user(server, "13800000002", "Alice");
    }

    @After
    public void settle() {
        // Waits 300 ms on a condition that never holds, giving the test's background work time to
        // end before the next setUp resets the server.
        Backend.await(() -> false, 300);
    }

    @Test
    public void mom5_aTextMomentWithItsPlaceAnonymouslyPostedFromTheTabTopsTheFeed() {
        // A network fix with a province and a city; the post screen is expected to show only the
        // city.
        BDLocation fix = new BDLocation();
        fix.setLocType(BDLocation.TypeNetWorkLocation);
        fix.setProvince("浙江省");
        fix.setCity("杭州市");
        LocationClient.setLastKnownLocation(fix);
        // The backend's suggested topic, which the post screen must show prefilled as "# "
        // followed by the topic.
        server.state().main.momentTopic = "随便说说";
        server.state().moments.post(alice.userId, "早安");
        MainActivity home = Moments.openMain();
        RecyclerView square = Moments.feed(home, 1);
        // Waits until the other user's moment is shown, so the later check on row 0 proves the new
        // post was placed above an existing row.
        awaitRows(square, "早安", 1);

        Moments.momentsTab(home).findViewById(R.id.iv_publish_moments).performClick();
        // Moments.next waits for the started intent, and start also checks that the intent names
        // the post screen.
        MomentsPostActivity post = Moments.start(MomentsPostActivity.class, Moments.next(home));
        assertTrue(Backend.await(() -> "杭州市".equals(text(post.getWindow().getDecorView(), R.id.tv_moment_location)), 5000));
        assertEquals("# 随便说说", text(post.getWindow().getDecorView(), R.id.tv_moment_topic));
        // Publishing stays disabled while the content is empty and is enabled once text is typed.
        assertFalse(post.findViewById(R.id.tv_publish).isEnabled());
        Screens.type(post.findViewById(R.id.et_moment_content), "第一次发");
        assertTrue(post.findViewById(R.id.tv_publish).isEnabled());
        post.findViewById(R.id.ll_moment_anonymous).performClick();
        post.findViewById(R.id.tv_publish).performClick();

        // The screen finishing marks the post as done; get(0) then reads this user's only moment.
        assertTrue(Backend.await(post::isFinishing, 5000));
        Moment m = server.state().moments.of(me.user.userId).get(0);
        assertEquals("第一次发", m.content);
        assertEquals("杭州市", m.location);
        assertTrue(m.anonymous);
        assertEquals("随便说说", m.topic);
        // Row 0 of the square feed must now be the new post, above the moment seen before.
        assertTrue(Backend.await(() -> rows(square).get(0).contains("第一次发"), 5000));
    }

    /** Records about three seconds through the record dialog; the recogniser hears the words said. */
    private static void record(MomentsPostActivity post, String said) {
        // Queues the recogniser's next result: a JSON whose single word is the said text, which
        // should then appear as the voice content.
        SpeechRecognizer.setNextResult("{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"" + said + "\"}]}]}");
        post.findViewById(R.id.v_record_audio).performClick();
        // Holds the recording about 3.2 s, so the stored audio length reaches the 3 seconds the
        // tests check with audioLength >= 3.
        Backend.await(() -> false, 3200);
        // Tapping the dialog's v_click view ends the recording; the recognised text then shows in
        // tv_moment_voice_content.
        ShadowDialog.getLatestDialog().findViewById(R.id.v_click).performClick();
        assertTrue(Backend.await(() -> said.equals(text(post.getWindow().getDecorView(), R.id.tv_moment_voice_content)), 5000));
    }

    @Test
    public void mom5_photosAndARecognisedVoiceAreUploadedWithTheMoment() throws IOException {
        MomentsPostActivity post = Robolectric.buildActivity(MomentsPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MomentsPostActivity.class)).setup().get();
        // Laid out so the adapter's first row, the cell that opens the album, exists as a child
        // that can be clicked.
        RecyclerView photos = Moments.laidOut(post.findViewById(R.id.recycler_moment_photo));
        photos.getChildAt(0).performClick();
        // The album screen is only recorded, not run; its intent must allow 9 picks through
        // max_select.
        Intent album = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(AlbumCompatActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(9, album.getIntExtra("max_select", 0));
        ArrayList<String> picked = new ArrayList<>();
        picked.add(image("a.jpg"));
        picked.add(image("b.jpg"));
        // Hands back two file paths under album_result, in the place of the album screen's reply.
        shadowOf(post).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("album_result", picked));
        // Two photos plus the add cell make 3 items.
        assertEquals(3, Moments.laidOut(photos).getAdapter().getItemCount());

        record(post, "听我说");
        assertEquals(View.VISIBLE, post.findViewById(R.id.ll_moment_voice).getVisibility());

        post.findViewById(R.id.tv_publish).performClick();
        // Longer timeout, because two images and the audio are uploaded before the moment is
        // stored.
        assertTrue(Backend.await(() -> !server.state().moments.of(me.user.userId).isEmpty(), 8000));
        Moment m = server.state().moments.of(me.user.userId).get(0);
        assertEquals(2, m.images.size());
        assertEquals("听我说", m.audioContent);
        assertTrue(m.audioLength >= 3);
        for (String url : m.images) {
            // The part of each URL from the "u" after "/u" onward is the key the server's upload
            // lookup takes; null there means the file never reached the server.
            assertNotNull(server.state().upload(url.substring(url.indexOf("/u") + 1)));
        }
        assertNotNull(server.state().upload(m.audioUrl.substring(m.audioUrl.indexOf("/u") + 1)));
    }

    @Test
    public void mom5_aVoiceRecordedAgainAfterTheFirstIsDeletedRunsItsFullLength() {
        MomentsPostActivity post = Robolectric.buildActivity(MomentsPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MomentsPostActivity.class)).setup().get();
        record(post, "第一句");
        // The first voice is deleted before recording again; the check below requires the second
        // recording to be stored with its full length of at least 3 s.
        post.findViewById(R.id.iv_delete_moment_voice).performClick();
        record(post, "第二句");
        post.findViewById(R.id.tv_publish).performClick();
        assertTrue(Backend.await(() -> !server.state().moments.of(me.user.userId).isEmpty(), 8000));
        assertTrue(server.state().moments.of(me.user.userId).get(0).audioLength >= 3);
    }

    @Test
    public void mom7_pickingARecommendedTopicOrWritingOneGoesIntoTheMoment() {
        // Two topics on the server, so the topic screen's list should show two chips.
        Topic rain = server.state().moments.topic("下雨天");
        server.state().moments.topic("周末");
        MomentsPostActivity post = Robolectric.buildActivity(MomentsPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MomentsPostActivity.class)).setup().get();

        post.findViewById(R.id.tv_moment_topic).performClick();
        // peek leaves the intent queued; the later getNextStartedActivityForResult call takes it
        // to pair with the returned result.
        Intent edit = shadowOf(post).peekNextStartedActivityForResult().intent;
        MomentsEditTopicActivity topics = Moments.start(MomentsEditTopicActivity.class, edit);
        RecyclerView chips = topics.findViewById(R.id.rcv_moments_topics);
        // An empty marker matches every row, so this waits for exactly two chips.
        awaitRows(chips, "", 2);
        Moments.row(chips, "下雨天").performClick();
        // Tapping a chip copies its text into the edit field, and menu_complete returns that text
        // as the result.
        assertEquals("下雨天", text(topics.getWindow().getDecorView(), R.id.et_moment_topic));
        shadowOf(topics).clickMenuItem(R.id.menu_complete);
        assertTrue(topics.isFinishing());
        // Passes the topic screen's result back to the post screen, as happens when the topic
        // screen closes.
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent,
                shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());
        assertEquals("# 下雨天", text(post.getWindow().getDecorView(), R.id.tv_moment_topic));
        Screens.type(post.findViewById(R.id.et_moment_content), "带伞");
        post.findViewById(R.id.tv_publish).performClick();
        assertTrue(Backend.await(() -> !server.state().moments.of(me.user.userId).isEmpty(), 5000));
        // A picked topic is sent by its id, not only by its text.
        assertEquals(rain.topicId, server.state().moments.of(me.user.userId).get(0).topicId);

        // A topic of one's own becomes a new topic of the backend.
        MomentsPostActivity second = Robolectric.buildActivity(MomentsPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MomentsPostActivity.class)).setup().get();
        second.findViewById(R.id.tv_moment_topic).performClick();
        MomentsEditTopicActivity own = Moments.start(MomentsEditTopicActivity.class,
                shadowOf(second).peekNextStartedActivityForResult().intent);
        Screens.type(own.findViewById(R.id.et_moment_topic), "我的话题");
        shadowOf(own).clickMenuItem(R.id.menu_complete);
        shadowOf(second).receiveResult(shadowOf(second).getNextStartedActivityForResult().intent,
                shadowOf(own).getResultCode(), shadowOf(own).getResultIntent());
        Screens.type(second.findViewById(R.id.et_moment_content), "自己定");
        second.findViewById(R.id.tv_publish).performClick();
        // Two moments now; the test expects get(0) to be the newer one.
        assertTrue(Backend.await(() -> server.state().moments.of(me.user.userId).size() == 2, 5000));
        Moment m = server.state().moments.of(me.user.userId).get(0);
        assertEquals("我的话题", m.topic);
        // The written topic must match a server topic, and the moment's topicId must equal that
        // topic's id.
        assertEquals(server.state().moments.topic("我的话题").topicId, m.topicId);
    }

    @Test
    public void mom6_aTopicsFeedListsItsMomentsPostsIntoItAndLosesOneDeletedInItsDetail() {
        Topic rain = server.state().moments.topic("下雨天");
        Moment wet = server.state().moments.post(alice.userId, "湿透了");
        // Only this moment joins the topic; the user's other moment stays outside it, so the topic
        // feed should list one row.
        wet.topicId = rain.topicId;
        wet.topic = rain.content;
        server.state().moments.post(alice.userId, "晴天");
        // The topic feed is opened with the topic's id and text; its title must wrap the text in
        // "#" on both sides.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MomentsTopicFilterActivity.class)
                .putExtra("topic_id", rain.topicId).putExtra("topic_content", rain.content);
        MomentsTopicFilterActivity filter = Robolectric.buildActivity(MomentsTopicFilterActivity.class, intent).setup().get();
        assertEquals("#下雨天#", String.valueOf(filter.getTitle()));
        RecyclerView list = ((me.zennerel.common.widget.SwipeRefreshTableView) filter.findViewById(R.id.table_view_feed)).getRecyclerView();
        // One row from the other user: the topic's moment only.
        awaitRows(list, "Alice", 1);
        assertTrue(rows(list).get(0).contains("湿透了"));

        filter.findViewById(R.id.tv_publish).performClick();
        Intent postIntent = Moments.next(filter);
        // from=topic_feed marks the post as started from the topic feed, and the topic is
        // prefilled.
        assertEquals("topic_feed", postIntent.getStringExtra("from"));
        MomentsPostActivity post = Moments.start(MomentsPostActivity.class, postIntent);
        assertEquals("# 下雨天", text(post.getWindow().getDecorView(), R.id.tv_moment_topic));
        Screens.type(post.findViewById(R.id.et_moment_content), "我也淋了");
        post.findViewById(R.id.tv_publish).performClick();
        assertTrue(Backend.await(() -> !server.state().moments.of(me.user.userId).isEmpty(), 5000));
        assertEquals(rain.topicId, server.state().moments.of(me.user.userId).get(0).topicId);
        // The topic feed must refresh and show the new post on top.
        assertTrue(Backend.await(() -> rows(list).get(0).contains("我也淋了"), 5000));

        // A moment deleted in the detail that the topic's feed opened leaves that feed.
        Moments.row(list, "我也淋了").findViewById(R.id.tv_comment).performClick();
        // The detail is started for a result, which is how the feed learns that a moment was
        // deleted.
        ShadowActivity.IntentForResult opened = shadowOf(filter).getNextStartedActivityForResult();
        assertEquals("topic_feed", opened.intent.getStringExtra("from"));
        MomentsDetailActivity detail = Robolectric.buildActivity(MomentsDetailActivity.class, opened.intent).setup().get();
        RecyclerView shown = detail.findViewById(R.id.rcv_emotion_comment);
        awaitRows(shown, "我也淋了", 1);
        Moments.row(shown, "我也淋了").findViewById(R.id.iv_item_more).performClick();
        // Picks the delete entry of the row's menu dialog by its text.
        Moments.choose("删除情绪");
        assertTrue(Backend.await(detail::isFinishing, 5000));
        // Returns the detail's result to the feed, which must then drop the deleted row.
        shadowOf(filter).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // Rows are joined, so the check fails if the text appears in any row.
        assertTrue(Backend.await(() -> !String.join(",", rows(list)).contains("我也淋了"), 5000));
        assertTrue(rows(list).get(0).contains("湿透了"));
    }

    @Test
    public void mom5_mom7_aRemovedPlaceStaysOffForTheNextPostAndABlankTopicIsRefused() {
        BDLocation fix = new BDLocation();
        // A GPS fix that carries only a city.
        fix.setLocType(BDLocation.TypeGpsLocation);
        fix.setCity("杭州市");
        LocationClient.setLastKnownLocation(fix);
        MomentsPostActivity post = Robolectric.buildActivity(MomentsPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MomentsPostActivity.class)).setup().get();
        assertTrue(Backend.await(() -> "杭州市".equals(text(post.getWindow().getDecorView(), R.id.tv_moment_location)), 5000));
        // Removing the place shows the fetch prompt in its stead, and the moment is then stored
        // with a null location.
        post.findViewById(R.id.iv_delete_location).performClick();
        assertEquals(View.VISIBLE, post.findViewById(R.id.tv_fetch_location).getVisibility());
        Screens.type(post.findViewById(R.id.et_moment_content), "不告诉你在哪");
        post.findViewById(R.id.tv_publish).performClick();
        assertTrue(Backend.await(post::isFinishing, 5000));
        assertEquals(null, server.state().moments.of(me.user.userId).get(0).location);

        MomentsPostActivity next = Robolectric.buildActivity(MomentsPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MomentsPostActivity.class)).setup().get();
        // Gives the new screen 300 ms to start any location lookup; it must not fill the place
        // back in.
        Backend.await(() -> false, 300);
        // The prompt text and the hidden location row show that the removal carried over to this
        // screen.
        assertEquals("你在哪里？", text(next.getWindow().getDecorView(), R.id.tv_fetch_location));
        assertEquals(View.GONE, next.findViewById(R.id.ll_moment_location).getVisibility());

        next.findViewById(R.id.tv_moment_topic).performClick();
        MomentsEditTopicActivity topics = Moments.start(MomentsEditTopicActivity.class,
                shadowOf(next).getNextStartedActivityForResult().intent);
        // A topic of only spaces counts as blank: it is refused with a toast and the topic screen
        // stays open.
        Screens.type(topics.findViewById(R.id.et_moment_topic), "  ");
        shadowOf(topics).clickMenuItem(R.id.menu_complete);
        assertEquals("情绪标题不可为空", ShadowToast.getTextOfLatestToast());
        assertFalse(topics.isFinishing());
    }

    /** A small photo in the app's files, as the album hands back its path. */
    private static String image(String name) throws IOException {
        // Written to the app's external files directory and returned as an absolute path, the form
        // the album result carries.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        // An 8x8 bitmap keeps each file small; it is saved as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }
}
