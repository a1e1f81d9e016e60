/*
 * Drives the app through Robolectric against a stub HTTP and socket server, checking how the
 * socket connection reacts to login, tokens, server pushes, network changes, activity lifecycle
 * and screen broadcasts. Most tests go through startLoggedIn, which stores a login and runs the
 * splash until it finishes, then call CoreServiceConnector.connect(); connected() wraps both and
 * waits for the socket to be authorised. collect() subscribes a list to EventBus.getDefault() and
 * keeps the subscription in observers, which tearDown disposes. Waits poll the stub server's
 * socket log and counters with timeouts.
 */
package core;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.cache.user.ContactStore;
import app.core.AppState;
import app.core.SettingsStore;
import app.db.BriteDBHelperHolder;
import app.event.EventBus;
import app.packet.CoreServiceConnector;
import app.util.PrefsUtils;
import io.reactivex.disposables.CompositeDisposable;
import me.obvenia.peiwo.ObveniaApp;
import me.obvenia.peiwo.main.activity.LaunchActivity;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.zennerel.core.event.RelationshipEvent;
import me.zennerel.core.event.TcpConnectStateEvent;
import me.zennerel.core.event.call.CallHistoryNotify;
import me.zennerel.core.event.im.GreetingLikeCountEvent;
import me.zennerel.core.model.userInfo.Friend;
import me.zennerel.core.model.userInfo.FriendList;
import stubserver.BackendState.Session;
import stubserver.SocketServer;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;
import testing.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * CORE-11 (socket auth, heartbeat, reconnect), CORE-18 (socket pushes), CORE-20 (foreground and
 * background), CORE-22 (network changes), CORE-23 (screen state), and the socket rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketJobsTest {
    private static StubServer server;
    /**
     * Holds every bus subscription made by collect(); disposed after each test so observers do not
     * carry over to the next test.
     */
    private final CompositeDisposable observers = new CompositeDisposable();
    /**
     * Set by startLoggedIn; greetingWhileInBackgroundIsNotified stops it to send the app to the
     * background.
     */
    private ActivityController<LaunchActivity> launch;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        // The server is static and shared, so recorded requests, users and sockets are cleared
        // before each test.
        server.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        observers.dispose();
    }

    @Test
    public void core11_loggedInStartAuthorisesTheSocketWithTheStoredToken() throws Exception {
        // Subscribed before anything starts, because plain observe() does not replay events posted
        // earlier.
        List<TcpConnectStateEvent> states = collect(TcpConnectStateEvent.class);
        Session session = startLoggedIn();

        // Called after the splash has finished, since the splash loads the socket server list the
        // connection needs.
        CoreServiceConnector.INSTANCE.connect();
        assertTrue(Backend.await(() -> server.socket().isConnected(session.user.userId), 8000));
        // The first packet from this user must be the AUTH packet, carrying the stored
        // authorization and the version.
        JsonObject auth = server.socket().received(session.user.userId).get(0);
        assertEquals(SocketServer.AUTH, auth.get("msgType").getAsInt());
        assertEquals(session.authorization(), auth.get("authorization").getAsString());
        assertEquals("v3.0", auth.get("version").getAsString());
        // The app announces a successful socket login on the bus with isLogin set.
        assertTrue(Backend.await(() -> states.stream().anyMatch(s -> s.isLogin), 5000));
    }

    @Test
    public void core18_relationshipGreetingAndCallHistoryPushesReachTheBus() throws Exception {
        List<RelationshipEvent> relations = collect(RelationshipEvent.class);
        List<GreetingLikeCountEvent> greetings = collect(GreetingLikeCountEvent.class);
        List<CallHistoryNotify> histories = collect(CallHistoryNotify.class);
        int me = connected().user.userId;
        int friend = server.state().createUser("13800000002", "secret2").user.userId;

        // The three pushes are sent in order, and the test waits only for the last one, so it
        // relies on them being handled in that order.
        server.socket().pushRelationship(me, friend, 3);
        server.socket().pushGreetingLike(me, friend, false, "hi");
        server.socket().pushCallHistory(me, friend, SocketServer.FINISH_REJECTED, "对方已拒绝");
        assertTrue(Backend.await(() -> !histories.isEmpty(), 5000));
        assertEquals(friend, relations.get(0).friendId);
        assertEquals(3, relations.get(0).relationship);
        assertEquals(1, greetings.get(0).staticGreetCount);
        assertEquals("hi", greetings.get(0).greet.content);
        assertEquals(friend, histories.get(0).calleeId);
        assertEquals("对方已拒绝", histories.get(0).content);
    }

    @Test
    public void core20_startedActivitiesMakeTheAppForegroundAndTheMainScreenConnects() throws Exception {
        Session session = login();
        // Setting up LaunchActivity makes the app foreground; the splash then finishes itself.
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        assertTrue(AppState.INSTANCE.isForeground());
        assertTrue(Backend.await(() -> launch.get().isFinishing(), 8000));

        // MainActivity is only created, not started, so after launch stops no started activity is
        // left and the app is not foreground.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(ObveniaApp.app.isInitialized());
        assertTrue(Backend.await(() -> server.socket().isConnected(session.user.userId), 8000));

        launch.pause().stop();
        assertFalse(AppState.INSTANCE.isForeground());
        // Destroying the main screen clears the initialised state set when it was created.
        main.destroy();
        assertFalse(ObveniaApp.app.isInitialized());
    }

    @Test
    public void core22_networkLossDropsTheSocketAndItsReturnReconnects() throws Exception {
        int me = connected().user.userId;
        // Baseline count, so a reconnect is proven by one more AUTH than before the outage.
        int auths = server.socket().received(me, SocketServer.AUTH).size();

        // setNetwork(false) reports Wi-Fi disconnected and broadcasts it, which must close the
        // socket.
        setNetwork(false);
        assertTrue(Backend.await(() -> !server.socket().isConnected(me), 5000));
        setNetwork(true);
        // Allows 20 s, longer than the other waits, for the reconnect to authorise again after the
        // network returns.
        assertTrue(Backend.await(() -> server.socket().received(me, SocketServer.AUTH).size() >= auths + 1, 20000));
        assertTrue(Backend.await(() -> server.socket().isConnected(me), 5000));
    }

    @Test
    public void core23_screenOffAndUnlockAreWatched() {
        Application app = RuntimeEnvironment.getApplication();
        // Unlock must mark the app visible and screen-off must clear it; both run through
        // broadcast receivers, hence the polling.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(Backend.await(() -> AppState.INSTANCE.isVisible(), 3000));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(Backend.await(() -> !AppState.INSTANCE.isVisible(), 3000));
    }

    @Test
    public void expiredTokenIsRefreshedAndTheSocketReconnectsWithTheNewOne() throws Exception {
        Session session = startLoggedIn();
        int me = session.user.userId;
        // Every access token of the user is made invalid, so the first AUTH is answered with
        // TOKEN_EXPIRED.
        server.state().expireAccessTokens(me);

        CoreServiceConnector.INSTANCE.connect();
        assertTrue(Backend.await(() -> server.socket().isConnected(me), 10000));
        assertTrue(server.socket().log().stream().anyMatch(l -> !l.incoming
                && l.packet.has("code") && l.packet.get("code").getAsInt() == SocketServer.TOKEN_EXPIRED));
        // Exactly one token refresh is expected. The new session is the second one recorded for
        // the user, and its authorization must be both in the last AUTH and in the per-user
        // preferences.
        assertEquals(1, server.requests("POST", "/oauth/token").size());
        Session fresh = server.state().sessions(me).get(1);
        List<JsonObject> auths = server.socket().received(me, SocketServer.AUTH);
        assertEquals(fresh.authorization(), auths.get(auths.size() - 1).get("authorization").getAsString());
        assertEquals(fresh.authorization(), PrefsUtils.INSTANCE.getUserString(RuntimeEnvironment.getApplication(), me, "accessToken", ""));
    }

    @Test
    public void unknownTokenIsRefusedAndNoLoginIsAnnounced() throws Exception {
        List<TcpConnectStateEvent> states = collect(TcpConnectStateEvent.class);
        startLoggedIn();
        // Overwrites the stored token with one the server does not know, so the server answers
        // with AUTH_FAILED.
        SettingsStore.INSTANCE.setAccessToken("Bearer 0000");

        CoreServiceConnector.INSTANCE.connect();
        assertTrue(Backend.await(() -> server.socket().log().stream()
                .anyMatch(l -> !l.incoming && l.packet.has("code") && l.packet.get("code").getAsInt() == SocketServer.AUTH_FAILED), 8000));
        // Waits 1.5 s so a late login or reconnect would have time to show up before the checks.
        Backend.await(() -> false, 1500);
        assertTrue(server.socket().connectedUsers().isEmpty());
        assertFalse(states.stream().anyMatch(s -> s.isLogin));
    }

    @Test
    public void pingsAreSentAfterLoginAndAnswered() throws Exception {
        int me = connected().user.userId;
        assertTrue(Backend.await(() -> server.socket().received(me, SocketServer.PING).size() >= 1, 6000));
        // The first PING carries source 0, and the server must answer it with a PONG while the
        // socket stays connected.
        assertEquals(0, server.socket().received(me, SocketServer.PING).get(0).get("source").getAsInt());
        assertTrue(Backend.await(() -> !server.socket().sent(me, SocketServer.PONG).isEmpty(), 2000));
        assertTrue(server.socket().isConnected(me));
    }

    @Test
    public void serverDropReconnectsAndAuthorisesAgain() throws Exception {
        int me = connected().user.userId;
        // A server-side drop must lead the app to connect and send a second AUTH.
        server.socket().disconnect(me);
        assertTrue(Backend.await(() -> server.socket().received(me, SocketServer.AUTH).size() >= 2, 8000));
        assertTrue(Backend.await(() -> server.socket().isConnected(me), 5000));
    }

    @Test
    public void loggedOutAppDoesNotOpenTheSocket() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // Used only to wait until the splash has started loading; its result is not asserted.
        Backend.await(() -> !server.requests("GET", "v1/ads").isEmpty(), 5000);
        CoreServiceConnector.INSTANCE.connect();
        // Waits 1.5 s; with no stored login the socket log must stay empty.
        Backend.await(() -> false, 1500);
        assertTrue(server.socket().log().isEmpty());
    }

    @Test
    public void greetingWhileInBackgroundIsNotified() throws Exception {
        int me = connected().user.userId;
        int friend = server.state().createUser("13800000002", "secret2").user.userId;
        // Stopping the only started activity sends the app to the background before the push
        // arrives.
        launch.pause().stop();
        server.socket().pushGreetingLike(me, friend, true, "voice");
        assertTrue(Backend.await(() -> !shadowOf(notifications()).getAllNotifications().isEmpty(), 5000));
        String stored = PrefsUtils.INSTANCE.getUserString(RuntimeEnvironment.getApplication(), me, "greetMessage", "");
        // The greeting with its flag set is counted as one audio greeting in the per-user
        // "greetMessage" JSON.
        assertTrue(stored.contains("\"audioGreetCount\":1"));
    }

    @Test
    public void relationshipPushUpdatesTheStoredContact() throws Exception {
        int me = connected().user.userId;
        int friend = server.state().createUser("13800000002", "secret2").user.userId;
        Friend contact = new Friend();
        contact.userId = friend;
        contact.relationship = 3;
        FriendList synced = new FriendList();
        synced.friends = Collections.singletonList(contact);
        // Seeds the contact store with the friend at relationship 3, so isFriend starts true; a
        // relationship push of 0 must turn it false.
        ContactStore.INSTANCE.saveFriends(synced, BriteDBHelperHolder.DatabaseManagerHolder.getHolder().getWriteDb());
        assertTrue(ContactStore.INSTANCE.isFriend(friend).blockingFirst());

        server.socket().pushRelationship(me, friend, 0);
        assertTrue(Backend.await(() -> !ContactStore.INSTANCE.isFriend(friend).blockingFirst(), 5000));
    }

    // ---- helpers

    /** The app started logged in (splash, service config, auto login) with the socket authorised. */
    private Session connected() throws Exception {
        // Starts logged in, connects, and waits up to 8 s for the stub socket to see the user
        // connected.
        Session session = startLoggedIn();
        CoreServiceConnector.INSTANCE.connect();
        assertTrue(Backend.await(() -> server.socket().isConnected(session.user.userId), 8000));
        return session;
    }

    /** A stored login, then the splash runs to the main screen (it loads the socket servers). */
    private Session startLoggedIn() {
        Session session = login();
        launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Waits up to 8 s for the splash to finish, which shows it has moved on to the main
        // screen.
        assertTrue(Backend.await(launch.get()::isFinishing, 8000));
        return session;
    }

    /** Stores a logged-in user the way LoginPresenter (login, then handleLoggedInUser) does. */
    private static Session login() {
        return LoggedIn.user(server, "13800000001");
    }

    private <T> List<T> collect(Class<T> type) {
        // Subscriber callbacks append to this list while the test thread reads it inside polling
        // lambdas, so a copy-on-write list is used.
        List<T> list = new CopyOnWriteArrayList<>();
        observers.add(EventBus.getDefault().observe(type).subscribe(list::add));
        return list;
    }

    /** The device goes offline or back on Wi-Fi, and Android broadcasts the change. */
    private static void setNetwork(boolean up) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (up) {
            // Back online goes through TestApp.onWifi; offline sets a disconnected Wi-Fi network
            // as active.
            TestApp.onWifi(app);
        } else {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        // Broadcast after the change so the app's connectivity receivers read the new state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static android.app.NotificationManager notifications() {
        return (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
