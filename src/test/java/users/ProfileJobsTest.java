/*
 * Robolectric tests of the user profile screen against the stub server: its header, relation
 * button, live banner, menus, photo pager, data tab and achievement list. Each test seeds the
 * server for the logged-in user and for Alice, opens the profile through UserProfileLauncher the
 * way the lists do, waits until the name is loaded, then clicks and checks the shown text, the
 * next intent, the screen's result or the server's state. The server is started once for the class
 * and reset before each test. The launcher's from value "search" and Alice's seeded price, city
 * and birthday reappear in several assertions.
 */
package users;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import app.api.UrlConstants;
import app.model.types.SpeechProvider;
import app.util.PrefsUtils;
import me.obvenia.peiwo.R;
import me.zennerel.common.activity.ImagePagerActivity;
import me.zennerel.common.activity.SpamActivity;
import me.zennerel.common.activity.WebViewActivity;
import me.zennerel.core.model.user.PWUserModel;
import me.zennerel.core.model.user.UserAchievement;
import me.zennerel.user.userinfo.activity.UpdateProfileActivity;
import me.zennerel.user.userinfo.activity.UserAchievementActivity;
import me.zennerel.user.userinfo.activity.UserInfoActivity;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.StubServer;
import stubserver.ImState.Greet;
import stubserver.UserState.Photo;
import stubserver.UserState.Profile;
import testing.Backend;
import testing.Microphone;
import testing.Screens;
import user.profile.UserProfileLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static users.Users.next;
import static users.Users.rows;
import static users.Users.start;
import static users.Users.text;

/** USER-1 … USER-11: a user's profile, its relation button, banner, menus, photos, data tab and achievements. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Shared by every test of the class; started once, reset before each test.
     */
    private static StubServer server;
    private Application app;
    private Session me;
    private User alice;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        server.reset();
        app = RuntimeEnvironment.getApplication();
        me = Users.loggedIn(server, "13800000001", "Me");
        // Alice's birthday 1992-08-01 gives Leo, 狮子座, on the data tab; her price of 5 shows in the
        // like line and her city on the data tab.
        alice = Users.user(server, "13800000002", "Alice", "1992-08-01");
        alice.callPrice = 5;
        alice.city = "杭州";
    }

    /** Lets the screens' last requests end while this test's session still stands. */
    @After
    public void settle() {
        Backend.await(() -> false, 300);
    }

    /** The profile opened through the launcher as the lists open it, loaded. */
    private UserInfoActivity open(int uid, String origin, int position) {
        // A bare activity is the launcher's host; it only records the profile intent the launcher
        // starts.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Every profile opened here is marked as reached from "search", which the greeting test
        // later finds on the server as 搜索; position is the list row passed along.
        UserProfileLauncher launcher = UserProfileLauncher.ChatSessionFactory.fromActivity(host).withTuid(uid).withFrom("search").withPosition(position);
        // An origin is set only when given; with "FanListFragment" the profile sets a result for
        // its opener on back.
        if (origin != null) {
            launcher.withOrigin(origin);
        }
        launcher.navigateFromActivity();
        UserInfoActivity profile = start(UserInfoActivity.class, next(host));
        // A nonempty name is the sign that the profile's data arrived; an unknown user never gets
        // one, so that test opens its profile without this helper.
        assertTrue(Backend.await(() -> !text(profile, R.id.tv_user_name).isEmpty(), 5000));
        return profile;
    }

    private static String relationButton(UserInfoActivity profile) {
        return text(profile, R.id.tv_profile_relation);
    }

    private Fragment page(UserInfoActivity profile, int position) {
        // Pager pages are looked up by the tag the activity builds for them; position 1 is the
        // data tab, 资料.
        return profile.getSupportFragmentManager().findFragmentByTag(profile.getFragmentTag(R.id.vp_moments_person, position));
    }

    @Test
    public void user1_profileShowsPhotosNameLikesLevelsAndTabs() {
        Profile p = server.state().profiles.profile(alice.userId);
        // Two photos give the avatar pager two pages; active level 3 is shown and voice level 0
        // hidden.
        p.photos.add(new Photo("a1", server.state().cdnUrl("a1.jpg")));
        p.photos.add(new Photo("a2", server.state().cdnUrl("a2.jpg")));
        p.activeLevel = 3;
        p.voiceLevel = 0;
        // Bob following Alice makes the "1 人喜欢" count, and Alice's callPrice makes the 5 in the
        // same line.
        User bob = Users.user(server, "13800000003", "Bob", "1990-01-01");
        server.state().follow(bob.userId, alice.userId);

        UserInfoActivity profile = open(alice.userId, null, 2);
        assertEquals("Alice", text(profile, R.id.tv_user_name));
        assertEquals("Alice", text(profile, R.id.tv_title));
        assertEquals("1 人喜欢 | 5 口粮每分钟", text(profile, R.id.tv_profile_like_price));
        assertEquals("喜欢", relationButton(profile));
        assertEquals(2, ((ViewPager) profile.findViewById(R.id.iv_drawer_avatar)).getAdapter().getCount());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tv_vigour_level).getVisibility());
        assertEquals("3", text(profile, R.id.tv_vigour_level));
        assertEquals(View.GONE, profile.findViewById(R.id.tv_voice_level).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.rl_tab).getVisibility());
        ViewPager tabs = profile.findViewById(R.id.vp_moments_person);
        assertEquals("动态", tabs.getAdapter().getPageTitle(0));
        assertEquals("资料", tabs.getAdapter().getPageTitle(1));
        // No moments yet: the data tab is the one shown.
        assertEquals(1, tabs.getCurrentItem());
    }

    @Test
    public void user1_anUnknownUserLeavesTheProfileEmpty() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // User 424242 was never created on the server, so the profile has nothing to load.
        UserProfileLauncher.ChatSessionFactory.fromActivity(host).withTuid(424242).navigateFromActivity();
        UserInfoActivity profile = start(UserInfoActivity.class, next(host));
        // Waiting for the request first means the later checks see the screen after the failed
        // load, not before it.
        assertTrue(Backend.await(() -> !server.requests("GET", "v1/users/424242").isEmpty(), 5000));
        assertTrue(Backend.await(() -> profile.findViewById(R.id.rl_tab).getVisibility() == View.GONE, 5000));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.iv_empty_icon).getVisibility());
        assertEquals("", text(profile, R.id.tv_user_name));
    }

    @Test
    public void user2_likingAStrangerSendsTheRecordedGreetingAndShowsLiked() throws Exception {
        // Recording needs the microphone and storage permissions, runtime ones that are not
        // granted at start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server's setting has speech recognition off: the greeting is recorded straight to MP3,
        // from a microphone that hears silence at its sample rate.
        PrefsUtils.INSTANCE.putInt2(app, "asr_mode", SpeechProvider.CLOSED.getCode());
        Microphone.hearSilence();
        UserInfoActivity profile = open(alice.userId, null, 0);
        profile.findViewById(R.id.fl_profile_relation).performClick();

        // Not a fan: the greeting dialog opens over the profile.
        assertTrue(Backend.await(() -> profile.getSupportFragmentManager().findFragmentByTag("greet") != null, 5000));
        View dialog = profile.getSupportFragmentManager().findFragmentByTag("greet").getView();
        dialog.findViewById(R.id.fl_audio_start).performClick();
        // The microphone is read in real time, the seconds are counted on the screen's clock.
        Backend.await(() -> false, 1500);
        // Idling the main looper by five seconds moves the dialog's clock on, which is what lets
        // the greeting's length reach the 3 s checked at the end.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        // The second tap stops the recording.
        dialog.findViewById(R.id.fl_audio_start).performClick();
        // The recorder's last frames are written after it stops.
        assertTrue(Microphone.awaitWritten(dialog.findViewById(R.id.irv_audio), 8000));
        dialog.findViewById(R.id.tv_audio_send).performClick();

        // Liking a user who does not follow back shows 已喜欢 once the greeting has gone out.
        assertTrue(Backend.await(() -> "已喜欢".equals(relationButton(profile)), 8000));
        assertTrue(server.state().follows(me.user.userId, alice.userId));
        Greet greeting = server.state().im.greets(alice.userId).get(0);
        assertEquals(alice.userId, greeting.to);
        // 搜索 is the source the profile derived from the launcher's "search".
        assertEquals("搜索", greeting.source);
        assertNotNull(server.state().upload(greeting.voice));
        assertTrue(greeting.voiceLen >= 3);
    }

    @Test
    public void user2_likingAFanMakesFriendsAtOnce() {
        // Alice already follows the user, so liking her makes them friends without any greeting.
        server.state().follow(alice.userId, me.user.userId);
        UserInfoActivity profile = open(alice.userId, null, 0);
        profile.findViewById(R.id.fl_profile_relation).performClick();

        assertTrue(Backend.await(() -> "发消息".equals(relationButton(profile)), 5000));
        assertEquals("对方也喜欢你，你俩可以私聊了", ShadowToast.getTextOfLatestToast());
        // 3 is the relationship the stub server reports for follows in both directions.
        assertEquals(3, server.state().relationship(me.user.userId, alice.userId));
        assertTrue(server.state().im.greets(alice.userId).isEmpty());
    }

    @Test
    public void user3_unlikingFromTheProfile() {
        // Already following Alice, so the button starts as 已喜欢 and a tap unfollows.
        server.state().follow(me.user.userId, alice.userId);
        UserInfoActivity profile = open(alice.userId, null, 0);
        assertEquals("已喜欢", relationButton(profile));

        profile.findViewById(R.id.fl_profile_relation).performClick();
        assertTrue(Backend.await(() -> "喜欢".equals(relationButton(profile)), 5000));
        assertFalse(server.state().follows(me.user.userId, alice.userId));
    }

    @Test
    public void user4_aFriendsProfileOpensTheChatWithThem() {
        // Follows both ways make friends: the button reads 发消息 and opens the chat.
        server.state().follow(me.user.userId, alice.userId);
        server.state().follow(alice.userId, me.user.userId);
        UserInfoActivity profile = open(alice.userId, null, 0);
        assertEquals("发消息", relationButton(profile));

        profile.findViewById(R.id.fl_profile_relation).performClick();
        Intent chat = next(profile);
        assertTrue(chat.getComponent().getClassName().endsWith(".ChatActivity"));
        assertEquals(alice.userId, ((PWUserModel) chat.getParcelableExtra("contact")).userId);
    }

    @Test
    public void user5_theLiveBannerOpensTheUsersLiveRoom() {
        Profile p = server.state().profiles.profile(alice.userId);
        // An open live room whose id, state 0 and topic are copied onto the profile make the
        // banner show.
        p.liveId = server.state().live().openRoom(alice.userId, "夜聊", 0, 0, null).liveId;
        p.liveState = 0;
        p.liveTopic = "夜聊";
        UserInfoActivity profile = open(alice.userId, null, 0);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.frameLayout_living).getVisibility());
        assertEquals("夜聊", text(profile, R.id.live_topic));

        profile.findViewById(R.id.frameLayout_living).performClick();
        Intent live = next(profile);
        assertTrue(live.getComponent().getClassName().endsWith(".LiveActivity"));
        // Opening the room fetches it from the server exactly once.
        assertEquals(1, server.requests("GET", "v1/lives/" + p.liveId).size());
    }

    @Test
    public void user6_reportOpensTheReportScreenForTheUser() {
        UserInfoActivity profile = open(alice.userId, null, 0);
        shadowOf(profile).clickMenuItem(R.id.menu_spam);
        Intent report = next(profile);
        assertEquals(SpamActivity.class.getName(), report.getComponent().getClassName());
        // The report intent carries from 8 and the reported id as a string, not an int.
        assertEquals(8, report.getIntExtra("from", 0));
        assertEquals(String.valueOf(alice.userId), report.getStringExtra("spamId"));
    }

    @Test
    public void user7_ownProfileEditsPostsAndOpensLevelHelp() {
        // On the own profile the relation button is hidden, while the edit menu, the post button
        // and the level row each open another screen.
        UserInfoActivity profile = open(me.user.userId, null, 0);
        assertEquals(View.GONE, profile.findViewById(R.id.fl_profile_relation).getVisibility());

        shadowOf(profile).clickMenuItem(R.id.menu_edit);
        // The editor is started for a result, so it appears in the for-result list, not among
        // plain starts.
        assertEquals(UpdateProfileActivity.class.getName(), shadowOf(profile).getNextStartedActivityForResult().intent.getComponent().getClassName());

        profile.findViewById(R.id.iv_publish_moments).performClick();
        assertTrue(next(profile).getComponent().getClassName().endsWith(".MomentsPostActivity"));

        profile.findViewById(R.id.ll_level).performClick();
        Intent help = next(profile);
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(UrlConstants.UrlValues.getHelpUrl(), help.getStringExtra("url"));
    }

    @Test
    public void user8_aPhotoOpensAllPhotosFullScreen() {
        Profile p = server.state().profiles.profile(alice.userId);
        p.photos.add(new Photo("a1", server.state().cdnUrl("a1.jpg")));
        p.photos.add(new Photo("a2", server.state().cdnUrl("a2.jpg")));
        UserInfoActivity profile = open(alice.userId, null, 0);
        ViewPager photos = profile.findViewById(R.id.iv_drawer_avatar);
        // The pager moves to the second photo; the 100 ms wait lets the page settle before its
        // view is clicked.
        photos.setCurrentItem(1);
        Backend.await(() -> false, 100);
        photos.getChildAt(1).performClick();

        Intent pager = next(profile);
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        // The full-screen pager gets every photo's URL, the index of the clicked one and the
        // user's name as title.
        assertEquals(Arrays.asList(server.state().cdnUrl("a1.jpg"), server.state().cdnUrl("a2.jpg")), pager.getStringArrayListExtra("urls"));
        assertEquals(1, pager.getIntExtra("position", -1));
        assertEquals("Alice", pager.getStringExtra("title"));
    }

    @Test
    public void user9_aLikeBackIsReturnedToTheFansList() {
        server.state().follow(alice.userId, me.user.userId);
        // Opened from the fans list at row 3, so liking back must be reported with that row on
        // leaving.
        UserInfoActivity profile = open(alice.userId, "FanListFragment", 3);
        profile.findViewById(R.id.fl_profile_relation).performClick();
        assertTrue(Backend.await(() -> "发消息".equals(relationButton(profile)), 5000));

        profile.onBackPressed();
        // Back finishes the screen with RESULT_OK, isFaved true and the row position 3 passed
        // through from the launcher.
        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertTrue(shadowOf(profile).getResultIntent().getBooleanExtra("isFaved", false));
        assertEquals(3, shadowOf(profile).getResultIntent().getIntExtra("position", -1));
    }

    @Test
    public void user9_withoutALikeTheFansListGetsNoResult() {
        // Without a like, back leaves the result at RESULT_CANCELED.
        UserInfoActivity profile = open(alice.userId, "FanListFragment", 3);
        profile.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(profile).getResultCode());
    }

    @Test
    public void user10_theDataTabShowsNumberStarPlaceMottoTagsAndMatchingStars() {
        Profile p = server.state().profiles.profile(alice.userId);
        p.tags.addAll(Arrays.asList("猫", "旅行"));
        UserInfoActivity profile = open(alice.userId, null, 0);
        View data = page(profile, 1).getView();

        // The number shown is the user id; star, city and motto come from Alice's seeded data.
        assertEquals(String.valueOf(alice.userId), text(data, R.id.tv_number));
        assertEquals("狮子座", text(data, R.id.tv_star));
        assertEquals("杭州", text(data, R.id.tv_location));
        assertEquals("Alice motto", text(data, R.id.tv_name));
        assertEquals(Arrays.asList("猫", "旅行"), Screens.texts(data.findViewById(R.id.ll_lable_all)));
        // Leo's element (fire) gives Aries and Sagittarius.
        assertTrue(Backend.await(() -> Screens.texts(data.findViewById(R.id.ll_statistics_call)).equals(Arrays.asList("白羊座", "射手座")), 5000));

        data.findViewById(R.id.ll_statistics).performClick();
        // The statistics row opens the statistic URL with the user id appended.
        assertEquals(UrlConstants.UrlValues.getStatisticUrl() + alice.userId, next(profile).getStringExtra("url"));
    }

    @Test
    public void user10_ownDataTabShowsTheCallTime() {
        // 3720 s is 1 h 2 min 0 s, shown as 01:02:00.
        server.state().profiles.profile(me.user.userId).callDuration = 3720;
        UserInfoActivity profile = open(me.user.userId, null, 0);
        View data = page(profile, 1).getView();
        // The call time arrives asynchronously, so the check waits for it.
        assertTrue(Backend.await(() -> "01:02:00".equals(text(data, R.id.tv_profileinfo_call)), 5000));
    }

    @Test
    public void user11_theAchievementRowListsTheMedals() {
        Profile p = server.state().profiles.profile(alice.userId);
        // Each medal is a pair of name and image URL.
        p.medals.add(new String[]{"夜猫子", server.state().cdnUrl("m1.png")});
        p.medals.add(new String[]{"话痨", server.state().cdnUrl("m2.png")});
        UserInfoActivity profile = open(alice.userId, null, 0);
        View data = page(profile, 1).getView();
        // The row lists the medal names joined by commas.
        assertEquals("夜猫子,话痨", text(data, R.id.tv_achievement));

        data.findViewById(R.id.ll_achievement).performClick();
        Intent intent = next(profile);
        // The medals travel to the achievement screen as parcelables under "medal".
        ArrayList<UserAchievement> medals = intent.getParcelableArrayListExtra("medal");
        assertEquals(2, medals.size());
        UserAchievementActivity achievements = start(UserAchievementActivity.class, intent);
        // The achievement screen counts the medals and shows each name framed by dashes.
        assertEquals("已获得2个成就", text(achievements, R.id.tv_achievement_count));
        assertEquals(Arrays.asList("-夜猫子-", "-话痨-"), rows((RecyclerView) achievements.findViewById(R.id.rlv_view)));
    }
}
