/*
 * Robolectric tests of the app's main screen, run against one StubServer per class that is reset
 * before each test. Each test seeds the server with users, follows, labels, report reasons or
 * releases, opens the main screen the way the splash routes it, and then polls with Backend.await
 * until the app has reacted. The checks cover tab labels and badges, stored prefs, push bindings,
 * how notifications are routed, the Me tab's counts and the socket reconnecting after network
 * loss. The dispatch tests start MainDispatchActivity directly and check where it routes. The
 * bottom bar's tabs and badges are found by class simple name.
 */
package mainscreen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AppState;
import app.core.CallState;
import app.model.types.ChannelScene;
import app.util.FileManager;
import app.util.PrefsUtils;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.LaunchActivity;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.obvenia.peiwo.main.activity.MainDispatchActivity;
import me.obvenia.peiwo.setting.activity.SettingActivity;
import me.zennerel.core.model.main.MainBundle;
import me.zennerel.larkmodule.activity.LarkActivity;
import me.zennerel.larkmodule.activity.LarkMatchActivity;
import me.zennerel.live.activity.LiveActivity;
import me.zennerel.user.userinfo.activity.RelationshipListActivity;
import stubserver.BackendState;
import stubserver.BackendState.Session;
import stubserver.StubServer;
import stubserver.UserState;
import testing.Backend;
import testing.LoggedIn;
import testing.Screens;
import testing.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CORE-4 (main screen), CORE-5 (notification dispatch), CORE-10 (Me tab), CORE-22 from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    /**
     * Shared by every test in the class; setUp resets its state so tests do not see each other's
     * data.
     */
    private static StubServer server;
    private Application app;
    /**
     * Set by openMain and kept so a test can pause, stop, restart and resume that same screen.
     */
    private ActivityController<MainActivity> main;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the app's permission checks for storage, phone state and location
        // pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void core4_mainScreenOpensWithFiveTabsSettingsPushAndBadges() {
        // The app must pick up each seeded value: two report reasons, larkSwitch false (mirrored
        // in the lark_show pref) and a release whose target 300090 ends up as targetVersion.
        int me = LoggedIn.user(server, "13800000001").user.userId;
        int friend = server.state().createUser("13800000002", "x").user.userId;
        server.state().main.setReasons("report", "广告", "辱骂");
        server.state().main.larkSwitch = false;
        server.state().publishRelease(300081, 300090, false, "新版本", "修复问题", new byte[]{1});
        MainActivity home = openMain();

        BottomNavigationBar bar = home.findViewById(R.id.bottom_navigation_bar);
        // views matches any view whose class or superclass is named TextView, so badge views are
        // walked too. texts drops empty strings, which keeps this list at the five labels while no
        // badge shows a count.
        assertEquals(Arrays.asList("首页", "找人", "小事", "聊天", "我的"), texts(bar, "TextView"));
        assertTrue(Backend.await(() -> AppState.INSTANCE.getReportReasons().size() == 2, 5000));
        assertEquals("辱骂", AppState.INSTANCE.getReportReasons().get(1).desc);
        // The default is true, so this passes only once the app has actually written false.
        assertTrue(Backend.await(() -> !PrefsUtils.INSTANCE.getBoolean2(app, "lark_show", true), 5000));
        assertTrue(PrefsUtils.INSTANCE.getUserString(app, me, "push_str", "").contains("callSwitch"));
        assertTrue(Backend.await(() -> !server.state().pushBindings().isEmpty(), 5000));
        assertEquals(me, server.state().pushBindings().get(0).userId);
        assertEquals(1, server.state().pushBindings().get(0).vendor);
        assertTrue(Backend.await(() -> !server.requests("GET", "v1/sys/settings/version").isEmpty(), 5000));

        // a greeting the stand-in counts reaches the chat tab's badge; the newer release found marks the Me tab
        assertTrue(Backend.await(() -> server.socket().isConnected(me), 8000));
        // badge(bar, 3) takes the fourth badge view found in tree order, which matches tab 3 only
        // if each tab holds one badge view.
        server.socket().pushGreetingLike(me, friend, false, "hi");
        assertTrue(Backend.await(() -> badge(bar, 3).getVisibility() == View.VISIBLE && "1".contentEquals(badge(bar, 3).getText()), 5000));
        assertTrue(Backend.await(() -> PrefsUtils.INSTANCE.getInt2(app, "targetVersion", 0) == 300090, 5000));
        tapTab(home, 4);
        assertTrue(Backend.await(() -> home.findViewById(R.id.v_setting_tips).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.VISIBLE, badge(bar, 4).getVisibility());
        // nothing the main screen started failed unhandled (a new user has no avatar of their own)
        assertEquals(0, FileManager.getLarkLogDir().list((dir, name) -> name.startsWith("crash-")).length);
    }

    @Test
    public void core5_tappedGreetingNotificationOpensTheChatTab() {
        int me = LoggedIn.user(server, "13800000001").user.userId;
        int friend = server.state().createUser("13800000002", "x").user.userId;
        MainActivity home = openMain();
        assertTrue(Backend.await(() -> server.socket().isConnected(me), 8000));
        // The main screen is paused and stopped before the push arrives, so the test checks the
        // notification the app posts while it is in the background.
        main.pause().stop();
        server.socket().pushGreetingLike(me, friend, true, "voice");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Backend.await(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);

        // The PendingIntent's saved intent is what a tap would launch. dispatch starts
        // MainDispatchActivity with it and returns the screen it routes to.
        Intent route = dispatch(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(MainActivity.class.getName(), route.getComponent().getClassName());
        // Delivers the route to the existing MainActivity through onNewIntent, as a tap on the
        // notification would reach the running screen.
        main.restart().newIntent(route).resume();
        // The condition never holds, so this only waits about 300 ms for posted work to run; the
        // result is ignored.
        Backend.await(() -> false, 300);
        assertEquals(3, ((BottomNavigationBar) home.findViewById(R.id.bottom_navigation_bar)).getCurrentSelectedPosition());
    }

    @Test
    public void core5_dispatchBeforeTheMainScreenRestartsFromTheSplashWithTheBundle() {
        MainBundle chat = new MainBundle(MainBundle.PUSH_TYPE_CHAT, "10002", "{\"pushType\":4}");
        Intent route = dispatch(new Intent(app.getPackageName() + ".MainDispatchActivity.action").putExtra("mb", chat));
        assertEquals(LaunchActivity.class.getName(), route.getComponent().getClassName());
        // Masking compares only these two bits, so any other flags on the route are allowed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                route.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals("10002", ((MainBundle) route.getParcelableExtra("mb")).userId);
    }

    @Test
    public void core5_dispatchDuringALiveOrLarkSceneReturnsToThatScreen() {
        Object[][] scenes = {{ChannelScene.LIVE_GUEST, LiveActivity.class}, {ChannelScene.LARK_ROOM, LarkActivity.class},
                {ChannelScene.LARK_TEAM, LarkMatchActivity.class}};
        // CallState.INSTANCE is a singleton, so the finally block clears it even when an assertion
        // fails; otherwise later tests would route as if a call were live.
        try {
            for (Object[] scene : scenes) {
                CallState.INSTANCE.setCallState(true, (ChannelScene) scene[0], "1");
                Intent route = dispatch(new Intent(app.getPackageName() + ".MainDispatchActivity.action"));
                assertEquals(((Class<?>) scene[1]).getName(), route.getComponent().getClassName());
            }
        } finally {
            CallState.INSTANCE.setCallState(false, ChannelScene.DEFAULT, null);
        }
    }

    @Test
    public void core10_meTabShowsProfileLabelsAndCountsThatFollowTheStandIn() {
        Session session = LoggedIn.user(server, "13800000001");
        int me = session.user.userId;
        BackendState state = server.state();
        int friend = state.createUser("13800000002", "x").user.userId;
        int idol = state.createUser("13800000003", "x").user.userId;
        int fan = state.createUser("13800000004", "x").user.userId;
        // Worked counts: the friend follows back, which makes 1 friend. The idol is followed
        // one-way, which makes 1 liked. The fan follows me, which makes 1 fan. The friend also
        // follows me but is counted as a friend, not a fan, per the assertions below.
        state.follow(me, friend);
        state.follow(friend, me);
        state.follow(me, idol);
        state.follow(fan, me);
        UserState.Group self = state.profiles.addLabelGroup(1, "自我", 1);
        // Two labels in the self group, stored under group key 1 in this order; the Me tab shows
        // them joined by a comma.
        state.profiles.profile(me).labels.put(1, Arrays.asList(state.profiles.addLabel(self, "唱歌", 1).labelId,
                state.profiles.addLabel(self, "旅行", 1).labelId));
        MainActivity home = openMain();

        tapTab(home, 4);
        assertTrue(Backend.await(() -> "1".equals(text(home, R.id.tv_fans_number)), 5000));
        assertEquals("1", text(home, R.id.tv_friends_number));
        assertEquals("1", text(home, R.id.tv_liked_number));
        assertEquals("0", text(home, R.id.tv_group_number));
        assertEquals(session.user.name, text(home, R.id.tv_drawer_name));
        assertTrue(text(home, R.id.tv_drawer_pwid).endsWith("号：" + me));
        assertTrue(Backend.await(() -> "唱歌,旅行".equals(text(home, R.id.tv_self_labels)), 5000));

        // A new follower raises fans to 2, and dropping the idol takes liked to 0.
        state.follow(state.createUser("13800000005", "x").user.userId, me);
        state.unfollow(me, idol);
        // The test relies on leaving the Me tab and returning to it to make the tab reload its
        // counts.
        tapTab(home, 0);
        tapTab(home, 4);
        assertTrue(Backend.await(() -> "2".equals(text(home, R.id.tv_fans_number)), 5000));
        assertEquals("0", text(home, R.id.tv_liked_number));

        home.findViewById(R.id.ll_fans).performClick();
        Intent list = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(RelationshipListActivity.class.getName(), list.getComponent().getClassName());
        // The fans row opens the relationship list on tab index 2.
        assertEquals(2, list.getIntExtra("tabIndex", -1));
        home.findViewById(R.id.v_drawer_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void core22_networkLossOnTheMainScreenDropsTheSocketAndItsReturnReconnects() {
        int me = LoggedIn.user(server, "13800000001").user.userId;
        MainActivity home = openMain();
        tapTab(home, 3);
        assertTrue(Backend.await(() -> server.socket().isConnected(me), 8000));
        // Counted first, so the reconnect check below needs a new AUTH frame and not just the one
        // already received.
        int auths = server.socket().received(me, stubserver.SocketServer.AUTH).size();

        // The conversation fragment exists after the tap on tab 3; its network-error banner is
        // checked for showing and hiding.
        View banner = home.getSupportFragmentManager().findFragmentByTag("TabConversationFragment").getView().findViewById(R.id.ll_network_error);

        setNetwork(false);
        assertTrue(Backend.await(() -> !server.socket().isConnected(me), 5000));
        assertTrue(Backend.await(() -> banner.getVisibility() == View.VISIBLE, 3000));
        setNetwork(true);
        // The timeout is long because the app has to notice the network and open a fresh socket
        // that authenticates again.
        assertTrue(Backend.await(() -> server.socket().received(me, stubserver.SocketServer.AUTH).size() > auths
                && server.socket().isConnected(me), 20000));
        assertTrue(Backend.await(() -> banner.getVisibility() == View.GONE, 10000));
    }

    // ---- helpers

    /**
     * The splash, started with a stored login, opens the main screen as the app routes it
     * (/app/MainActivity) and, finished, goes away.
     */
    private MainActivity openMain() {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Screens.next gives the screen the splash starts; with a stored login it must be
        // MainActivity.
        Intent next = Screens.next(launch.get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The splash is torn down only after the main screen is built, as it would finish in the
        // app.
        launch.pause().stop().destroy();
        return main.get();
    }

    /** MainDispatchActivity started with the intent; the screen it routes to. */
    private Intent dispatch(Intent intent) {
        Activity dispatcher = Robolectric.buildActivity(MainDispatchActivity.class, intent).setup().get();
        // The dispatcher only routes, so it must already be finishing once setup returns.
        assertTrue(dispatcher.isFinishing());
        return Screens.next(dispatcher);
    }

    private static void tapTab(MainActivity home, int index) {
        ViewGroup bar = home.findViewById(R.id.bottom_navigation_bar);
        views(bar, "BottomNavigationTab").get(index).performClick();
        // Waits about 100 ms, so the tab switch and its fragment work run before the caller reads
        // views.
        Backend.await(() -> false, 100);
    }

    private static TextView badge(View bar, int tab) {
        return (TextView) views(bar, "BadgeTextView").get(tab);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the views whose class is named so, in the order they are laid out. */
    private static List<String> texts(View root, String className) {
        List<String> texts = new ArrayList<>();
        for (View v : views(root, className)) {
            String text = ((TextView) v).getText().toString();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return texts;
    }

    /** The views under root whose class, or a superclass, has this simple name. */
    private static List<View> views(View root, String className) {
        List<View> found = new ArrayList<>();
        // Walks up the class chain so subclasses match too; break adds the view once even if
        // several ancestors share the name.
        for (Class<?> c = root.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(className)) {
                found.add(root);
                break;
            }
        }
        // Children are searched even when root matched, so the result is in depth-first tree
        // order.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), className));
            }
        }
        return found;
    }

    /** The device goes offline or back on Wi-Fi, and Android broadcasts the change. */
    private void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (up) {
            TestApp.onWifi(app);
        } else {
            // Offline is modelled as a disconnected, unconnected Wi-Fi network; getting back
            // online is left to TestApp.onWifi.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        // Changing the shadow's state alone notifies no one; receivers listening for
        // CONNECTIVITY_ACTION react only to this broadcast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
