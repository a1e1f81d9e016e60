/*
 * Exercises the discovery tab of the main screen against a stub backend. It covers the right and
 * left card stacks, liking, skipping and opening cards, and voice playback on a card. It also
 * covers the anonymous call button, the empty view, the voice say-hi guide, the friends dialog
 * after a mutual like, the daily like limit and the first-visit guides. setUp resets the backend,
 * clears the app-wide one-dialog lock and logs in a user. Each test then creates the other users,
 * whose order decides which card lands on which stack, and openDiscovery goes through the splash
 * into the tab. Helpers read cards by a Boolean tag on each card view and find the tab's dialogs
 * by fragment tag. frames moves the main looper's clock so animations and timers can finish.
 */
package discovery;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.iflytek.cloud.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.call.ViewIds;
import app.callmap.AudioPlayer;
import app.model.types.SpeechProvider;
import app.util.FileManager;
import app.util.HashUtil;
import app.core.AppState;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.LaunchActivity;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.zennerel.call.activity.GarrotorDispatchActivity;
import me.zennerel.core.model.user.PWUserModel;
import me.zennerel.discovery.widget.SwipeCardLayout;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.MomentsState.Moment;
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

/** CORE-6 (discovery cards), DISC-1 (say-hi voice), DISC-2 (now friends), DISC-3 (daily limit), DISC-4 (guides). */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobsTest {
    /**
     * Started once for the class and shared; setUp resets it before each test.
     */
    private static StubServer server;
    private Application app;
    /**
     * The logged-in user whose app is under test; set in setUp and set again in disc4 after its
     * second reset.
     */
    private Session me;
    /**
     * Set by openDiscovery; tab, dialog, skippedTo and the tests all read it, so openDiscovery
     * must run before any of them.
     */
    private MainActivity main;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        // Clears users, follows, moments and recorded requests, so each test sees only the users
        // it creates.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // a new process: no dialog of an earlier test's app holds the one-dialog lock
        AppState.INSTANCE.setLocked(false);
        me = LoggedIn.user(server, "13800000001");
    }

    /**
     * Creates a user with the password "secret1"; each phone must differ from the logged-in user's
     * 13800000001.
     */
    private User user(String phone) {
        return server.state().createUser(phone, "secret1").user;
    }

    /** Runs the main looper with its clock moving on (animations, the recorder's timer). */
    private static void frames(long ms) {
        // idleFor moves the paused main looper's clock forward by ms and runs each task due by
        // then. frames(1000) thus runs everything posted for the next second, such as an
        // animation's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The main screen with the discovery tab tapped, once its first cards are laid out. */
    private SwipeCardLayout openDiscovery(boolean dismissGestureGuide) {
        // Granted before the splash starts. Without storage, the splash stops to ask for it and
        // makes no service request, as StartJobsTest checks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Screens.next(launch) takes the intent the splash started, so the main screen opens with
        // the extras the splash gave it.
        main = Robolectric.buildActivity(MainActivity.class, Screens.next(launch)).setup().get();
        // The bottom tabs are found by class simple name in layout order; index 1 is the one
        // tapped to reach discovery.
        views(main.findViewById(R.id.bottom_navigation_bar), "BottomNavigationTab").get(1).performClick();
        SwipeCardLayout cards = main.findViewById(R.id.swipe_card_layout);
        // Cards come from an HTTP call, so each poll first runs 50 ms of the looper to let the
        // response and layout through; it gives up after eight seconds.
        assertTrue(Backend.await(() -> {
            frames(50);
            return cards.getChildCount() > 0;
        }, 8000));
        // The gesture guide shows on the first visit. A tap on its view closes it, and the 50 ms
        // idle lets its removal run before the test goes on.
        if (dismissGestureGuide) {
            dialog("explore_gesture").getView().performClick();
            frames(50);
        }
        return cards;
    }

    private Fragment tab() {
        // The dialogs live in this fragment's child manager, so dialog looks them up through it
        // rather than through the activity.
        return main.getSupportFragmentManager().findFragmentByTag("TabDiscoveryFragment");
    }

    private DialogFragment dialog(String tag) {
        // Returns null while no dialog with the tag is added, which the tests poll on for both
        // showing and closing.
        return (DialogFragment) tab().getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Taps "neither", then waits until the next left card on top is the named user's. */
    private boolean skippedTo(SwipeCardLayout cards, String name) {
        // "Neither" sends both top cards away; the one-second idle lets their fly-out end before
        // the left stack is polled.
        main.findViewById(R.id.tv_all_unlike).performClick();
        frames(1000);
        return Backend.await(() -> {
            frames(50);
            return topCard(cards, false) != null && name.equals(name(topCard(cards, false)));
        }, 5000);
    }

    /** The top card of the right (first) or left stack. */
    private static View topCard(SwipeCardLayout cards, boolean right) {
        // The last child whose tag equals right wins, so a later child beats an earlier one; null
        // is returned when that side has no card. The tag holds true for the right stack and false
        // for the left.
        View top = null;
        for (int i = 0; i < cards.getChildCount(); i++) {
            if ((Boolean) cards.getChildAt(i).getTag(ViewIds.discovery_left_or_right) == right) {
                top = cards.getChildAt(i);
            }
        }
        return top;
    }

    private static String name(View card) {
        // Reads the name from the card's user-name text view, which the asserts compare with the
        // backend user's name.
        return ((TextView) card.findViewById(ViewIds.tv_user_name)).getText().toString();
    }

    /** Taps the heart on the card and lets its fly-out animation end. */
    private static void like(View card) {
        card.findViewById(ViewIds.iv_like).performClick();
        frames(1000);
    }

    private static List<View> views(View root, String simpleName) {
        List<View> found = new ArrayList<>();
        // The superclass walk lets a subclass match by its parent's simple name, and break adds a
        // view only once even if two classes in its chain match.
        for (Class<?> c = root.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(simpleName)) {
                found.add(root);
                break;
            }
        }
        // Depth first over every child, so results come in layout order; openDiscovery relies on
        // that order to pick tab 1.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), simpleName));
            }
        }
        return found;
    }

    /** What the user's own app does for its say-hi: the voice uploaded to Qiniu, then the moment posted. */
    private static void sayHi(User user, int seconds) throws Exception {
        OkHttpClient http = new OkHttpClient();
        // A fresh session for the user, so the calls below act as that user and not as the
        // logged-in one.
        String auth = server.state().issueSession(user, null).authorization();
        // Three calls in order: fetch one upload token with type 7, upload a 3-byte file with the
        // token and its key as a multipart form, then post the moment.
        JSONObject token = new JSONObject(http.newCall(new Request.Builder().url(server.baseUrl() + "v1/fs/tokens?type=7&count=1")
                .header("Authorization", auth).build()).execute().body().string()).getJSONArray("tokens").getJSONObject(0);
        http.newCall(new Request.Builder().url("http://" + server.qiniuHost() + "/").post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token.getString("token")).addFormDataPart("key", token.getString("key"))
                .addFormDataPart("file", "hi.mp3", RequestBody.create(MediaType.parse("audio/mpeg"), new byte[]{1, 2, 3})).build()).build()).execute().close();
        // The moment's audio key is the token's key, which ties it to the uploaded file; key k and
        // 3 seconds give {"audio":{"key":"k","content":"hi","length":3}}.
        String moment = "{\"audio\":{\"key\":\"" + token.getString("key") + "\",\"content\":\"hi\",\"length\":" + seconds + "}}";
        http.newCall(new Request.Builder().url(server.baseUrl() + "v1/moments").header("Authorization", auth)
                .post(RequestBody.create(MediaType.parse("application/json"), moment)).build()).execute().close();
    }

    @Test
    public void core6_cardsAreLikedSkippedOrOpenedAndTheAnonymousCallStarts() throws Exception {
        // Created in this order, ann lands on top of the right stack and bob on the left, as the
        // asserts below check; cat and dan come next.
        User ann = user("13800000002");
        User bob = user("13800000003");
        User cat = user("13800000004");
        User dan = user("13800000005");
        // Only ann posts a voice, so only her card shows the audio view; bob's stays invisible.
        sayHi(ann, 3);
        SwipeCardLayout cards = openDiscovery(true);
        assertEquals(ann.name, name(topCard(cards, true)));
        assertEquals(bob.name, name(topCard(cards, false)));
        // the heart shows on the first cards, before any is dragged
        assertNotNull(((ImageView) topCard(cards, true).findViewById(ViewIds.iv_like)).getDrawable());

        // ann's card plays her voice, fetched once, counting down
        assertEquals(View.INVISIBLE, topCard(cards, false).findViewById(ViewIds.fl_audio).getVisibility());
        // The card caches the voice under the MD5 of its URL. Registering that path with the media
        // player shadow gives it a 3000 ms length, so playback can start.
        String url = server.state().moments.latestVoice(ann.userId).audioUrl;
        File cached = new File(FileManager.getMomentAudioDir(), HashUtil.md5String(url));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        topCard(cards, true).findViewById(ViewIds.fl_audio).performClick();
        assertTrue(Backend.await(() -> AudioPlayer.Companion.getInstance().isPlaying(), 5000));
        // After 1.1 seconds of the 3-second voice, the countdown reads 1".
        frames(1100);
        assertEquals("1\"", ((TextView) topCard(cards, true).findViewById(ViewIds.tv_duration)).getText().toString());
        // The three bytes that sayHi uploaded are now in the cache file.
        assertEquals(3, cached.length());

        // the heart likes the card: the stand-in has the like, and the next card takes its place
        like(topCard(cards, true));
        // The follow goes over HTTP after the tap, so it is polled; the request's source parameter
        // must carry the discovery label.
        assertTrue(Backend.await(() -> server.state().follows(me.user.userId, ann.userId), 5000));
        assertEquals("二选一", server.requests("POST", "v1/users/follow/" + ann.userId).get(0).param("source"));
        // cat's card takes ann's place on top of the right stack once the liked card has flown
        // out.
        assertTrue(Backend.await(() -> {
            frames(50);
            return topCard(cards, true) != null && cat.name.equals(name(topCard(cards, true)));
        }, 5000));

        // "neither" skips both cards; nothing is sent for them
        assertTrue(skippedTo(cards, dan.name));
        // bob and cat were the two top cards when "neither" was tapped; no follow may exist for
        // either.
        assertFalse(server.state().follows(me.user.userId, bob.userId));
        assertFalse(server.state().follows(me.user.userId, cat.userId));

        // a tap on the card opens the profile
        topCard(cards, false).findViewById(ViewIds.swipe_card_view).performClick();
        // Screens.next returns the intent the main screen started last, here the profile for dan's
        // card.
        Intent profile = Screens.next(main);
        assertTrue(profile.getComponent().getClassName().endsWith("UserInfoActivity"));
        assertEquals(dan.userId, profile.getIntExtra("tuid", 0));

        // the anonymous call: the microphone is asked for, then the socket connected, then the call screen opens
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.findViewById(R.id.iv_bottom).performClick();
        // Two taps are needed: the first, with the microphone granted, connects the socket; the
        // second, once it is connected, starts the call screen.
        assertTrue(Backend.await(() -> server.socket().isConnected(me.user.userId), 8000));
        main.findViewById(R.id.iv_bottom).performClick();
        assertEquals(GarrotorDispatchActivity.class.getName(), Screens.next(main).getComponent().getClassName());
    }

    @Test
    public void core6_onceTheCardsRunOutTheEmptyViewShowsAndItsActionGoesToTheLiveTab() {
        // A single user gives a single card; liking it leaves both stacks empty.
        User ann = user("13800000002");
        SwipeCardLayout cards = openDiscovery(true);
        assertEquals(View.GONE, main.findViewById(R.id.ll_empty).getVisibility());
        like(topCard(cards, true));
        assertTrue(Backend.await(() -> server.state().follows(me.user.userId, ann.userId), 5000));
        // Zero children means no card is left on either stack, which is when the empty view shows.
        assertEquals(0, cards.getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_empty).getVisibility());
        main.findViewById(R.id.tv_empty_action).performClick();
        // The empty view's action selects bottom tab 0.
        assertEquals(0, ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).getCurrentSelectedPosition());
    }

    @Test
    public void core6_afterSkippingTheOnlyCardTheHeartLikesTheNextPagesCard() {
        // With one card per page, bob comes from a second page that is loaded after ann's card is
        // skipped.
        server.state().discovery().pageSize = 1;
        User ann = user("13800000002");
        User bob = user("13800000003");
        SwipeCardLayout cards = openDiscovery(true);
        assertEquals(ann.name, name(topCard(cards, true)));
        assertTrue(skippedTo(cards, bob.name));
        // bob's card from the second page sits on top of the left stack; liking it must reach the
        // backend as a follow of bob.
        like(topCard(cards, false));
        assertTrue(Backend.await(() -> server.state().follows(me.user.userId, bob.userId), 5000));
    }

    @Test
    public void disc1_theVoiceSayHiAfterFiveSwipesIsPublishedAndUnlocksSwiping() {
        // The guide must show this tip string in one of its gradient text views.
        server.state().discovery().tips.add("说说你的声音");
        // the server's setting: speech to text by iFlytek
        server.state().main.transSwitch = SpeechProvider.IFLYTEK.getCode();
        // Eight users, phones 13800000010 to 13800000017, give enough cards for five likes with
        // cards left over.
        for (int i = 0; i < 8; i++) {
            user("1380000001" + i);
        }
        SwipeCardLayout cards = openDiscovery(true);
        for (int i = 0; i < 5; i++) {
            like(topCard(cards, true));
            // Waits up to three seconds for a new right top card after each like. The result is
            // ignored, so a slow load fails later at the guide check, not here.
            Backend.await(() -> {
                frames(50);
                return topCard(cards, true) != null;
            }, 3000);
        }
        // After the fifth like, the tab shows the feed_guide dialog.
        assertTrue(Backend.await(() -> dialog("feed_guide") != null, 5000));
        View guide = dialog("feed_guide").getView();
        // 1.5 seconds of looper time run before the guide's text views are read.
        frames(1500);
        assertTrue(views(guide, "GradientTextView").stream().anyMatch(t -> "说说你的声音".contentEquals(((TextView) t).getText())));
        // swiping waits for the say-hi
        assertFalse(cards.getSwipeUpEnable());

        // hold the record button for six seconds; iFlytek dictates it
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The recognizer returns this JSON. Its words 你好 and 呀 are joined into the moment's text
        // 你好呀, as checked below.
        SpeechRecognizer.setNextResult("{\"ws\":[{\"cw\":[{\"w\":\"你好\"}]},{\"cw\":[{\"w\":\"呀\"}]}]}");
        View record = guide.findViewById(ViewIds.fl_online_audio_record);
        int[] at = new int[2];
        record.getLocationOnScreen(at);
        // Touch coordinates are screen positions, so the button's centre comes from its on-screen
        // location plus half its size.
        float x = at[0] + record.getWidth() / 2f;
        float y = at[1] + record.getHeight() / 2f;
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Held for 6.5 seconds of looper time, the recording is saved with a length of 6 seconds.
        frames(6500);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        frames(100);
        TextView commit = guide.findViewById(ViewIds.tv_online_audio_commit);
        assertTrue(commit.isEnabled());
        // The commit button must be enabled once the held recording exists; the click publishes
        // the say-hi.
        commit.performClick();

        // The moment is published through uploads and an HTTP post, so the test polls up to eight
        // seconds for it on the backend.
        assertTrue(Backend.await(() -> !server.state().moments.all().isEmpty(), 8000));
        Moment sayHi = server.state().moments.all().get(0);
        assertEquals(me.user.userId, sayHi.userId);
        assertEquals("Say hi", sayHi.topic);
        assertEquals("你好呀", sayHi.audioContent);
        assertEquals(6, sayHi.audioLength);
        assertTrue(server.state().upload(sayHi.audioUrl.substring(sayHi.audioUrl.indexOf('/', 7) + 1)).length > 0);
        assertTrue(Backend.await(() -> dialog("feed_guide") == null, 5000));
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // Publishing the say-hi closes the guide, shows the success toast and turns swiping back
        // on.
        assertTrue(cards.getSwipeUpEnable());
    }

    @Test
    public void disc2_aMutualLikeShowsTheFriendsDialogWhoseButtonOpensTheChat() {
        User ann = user("13800000002");
        user("13800000003");
        // ann already follows the logged-in user, so this like makes the two friends.
        server.state().follow(ann.userId, me.user.userId);
        SwipeCardLayout cards = openDiscovery(true);

        like(topCard(cards, true));
        assertTrue(Backend.await(() -> dialog("explore_friend") != null, 5000));
        dialog("explore_friend").getView().findViewById(R.id.btn_send_message).performClick();
        Intent chat = Screens.next(main);
        assertTrue(chat.getComponent().getClassName().endsWith("ChatActivity"));
        PWUserModel contact = chat.getParcelableExtra("contact");
        assertEquals(ann.userId, contact.userId);
        // After the mutual like, the backend must hold relationship value 3 between the two users.
        assertEquals(3, server.state().relationship(me.user.userId, ann.userId));
    }

    @Test
    public void disc2_aLikeOnTheOpenedProfileThatMakesFriendsShowsTheDialogBack() {
        User ann = user("13800000002");
        user("13800000003");
        SwipeCardLayout cards = openDiscovery(true);
        topCard(cards, true).findViewById(ViewIds.swipe_card_view).performClick();
        Intent profile = Screens.next(main);

        // Hands the main screen the profile screen's result with relation set to 3, without
        // running the profile screen itself.
        shadowOf(main).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("relation", 3));
        // 2.5 seconds of looper time let the tab handle the result before the dialog is polled.
        frames(2500);
        assertTrue(Backend.await(() -> dialog("explore_friend") != null, 5000));
        // The friends dialog gets the opened card's user id through its arguments.
        assertEquals(ann.userId, dialog("explore_friend").getArguments().getInt("remote_uid"));
    }

    @Test
    public void disc3_theDailyLimitStopsLikesAndItsDialogGoesToTheMomentsTab() {
        // A daily limit of one like: the first like is stored and the second is refused.
        server.state().discovery().dailyLikes = 1;
        User ann = user("13800000002");
        User bob = user("13800000003");
        user("13800000004");
        SwipeCardLayout cards = openDiscovery(true);

        like(topCard(cards, true));
        assertTrue(Backend.await(() -> server.state().follows(me.user.userId, ann.userId), 5000));
        // After ann's card leaves, the next like goes to bob's card on the left; the limit dialog
        // shows and no follow for bob is stored.
        like(topCard(cards, false));
        assertTrue(Backend.await(() -> dialog("explore_limit") != null, 5000));
        assertFalse(server.state().follows(me.user.userId, bob.userId));
        View limit = dialog("explore_limit").getView();
        assertEquals("今天的喜欢已用完，明天再来吧", ((TextView) limit.findViewById(R.id.tv_message)).getText().toString());
        // While the limit dialog shows, swiping up is turned off.
        assertFalse(cards.getSwipeUpEnable());

        limit.findViewById(R.id.btn_to_feed).performClick();
        // The dialog's button selects bottom tab 2 and closes the dialog.
        assertTrue(Backend.await(() -> ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).getCurrentSelectedPosition() == 2, 5000));
        assertNull(dialog("explore_limit"));
    }

    @Test
    public void disc4_theGestureGuideOnTheFirstVisitAndTheProfileGuideOnTheNext() {
        user("13800000002");
        user("13800000003");
        // Passing false leaves the gesture guide up so the test can check and close it itself.
        openDiscovery(false);
        assertNotNull(dialog("explore_gesture"));
        assertNull(dialog("explore_profile"));
        dialog("explore_gesture").getView().performClick();
        frames(50);
        assertNull(dialog("explore_gesture"));

        // the next start of the tab: the stand-in asks for the profile guide (no avatar yet)
        server.reset();
        me = LoggedIn.user(server, "13800000001");
        user("13800000002");
        openDiscovery(false);
        assertNull(dialog("explore_gesture"));
        assertTrue(Backend.await(() -> dialog("explore_profile") != null, 5000));
        dialog("explore_profile").getView().findViewById(R.id.tv_fill_profile).performClick();
        // Filling the profile opens UpdateProfileActivity and closes the profile guide.
        assertTrue(Screens.next(main).getComponent().getClassName().endsWith("UpdateProfileActivity"));
        assertNull(dialog("explore_profile"));
    }
}
