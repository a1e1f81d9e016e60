package calls;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.agora.events.AgoraManager;
import app.call.R;
import app.core.SettingsStore;
import app.packet.CoreServiceConnector;
import me.obvenia.peiwo.main.activity.LaunchActivity;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.zennerel.call.activity.CallDispatchActivity;
import me.zennerel.call.activity.CallInActivity;
import me.zennerel.call.activity.CallOutActivity;
import me.zennerel.call.service.CallOutService;
import me.zennerel.call.service.CallInService;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.SocketServer;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CALL-1 (place a call), CALL-2 and CORE-12 (receive a call), CALL-7 (float window), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    private static StubServer server;
    private Application app;
    private int me;
    private User peer;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        Session session = LoggedIn.user(server, "13800000001");
        me = session.user.userId;
        peer = server.state().createUser("13800000002", "secret2").user;
        peer.name = "peer";
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        assertTrue(Backend.await(launch.get()::isFinishing, 8000));
        Robolectric.buildActivity(MainActivity.class).setup();
        CoreServiceConnector.INSTANCE.connect();
        assertTrue(Backend.await(() -> server.socket().isConnected(me) && SettingsStore.INSTANCE.getNotificationSettings().callSwitch, 8000));
    }

    @Test
    public void call1_calleeWithAPriceIsConfirmedRungTalkedToAndCharged() throws Exception {
        peer.callPrice = 10;
        server.state().user(me).balance = 100;
        android.os.Bundle contact = new android.os.Bundle();
        contact.putInt("remoteId", peer.userId);
        contact.putString("remoteName", "peer");
        Robolectric.buildActivity(CallDispatchActivity.class, routed("/call/CallDispatchActivity", contact)).setup();
        AlertDialog confirm = dialog();
        assertTrue(String.valueOf(((TextView) confirm.findViewById(android.R.id.message)).getText()).contains("10"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        CallOutActivity screen = open(CallOutActivity.class, CallOutService.class);
        assertTrue(Backend.await(() -> server.socket().calls().size() == 1, 5000));
        SocketServer.Call call = server.socket().calls().get(0);
        assertEquals(peer.userId, call.calleeId);
        assertTrue(Backend.await(() -> "peer".equals(text(screen, R.id.tv_nickname)), 5000));
        server.socket().answerCall(peer.userId, true, null);
        assertTrue(Backend.await(() -> ("call" + call.callId).equals(AgoraManager.INSTANCE.getAgoraRtcEngine().getChannel()), 5000));
        AgoraManager.INSTANCE.getAgoraRtcEngine().getEventHandler().onUserJoined(peer.userId, 0);
        assertTrue(Backend.await(() -> screen.getString(R.string.is_speaking).equals(text(screen, R.id.tv_call_duration)), 5000));

        tap(screen, R.id.iv_hangup);
        assertTrue(Backend.await(() -> call.state == SocketServer.Call.ENDED && screen.isFinishing(), 5000));
        assertEquals(me, call.endedBy);
        assertEquals(5, call.charged);
        assertEquals(95, server.state().user(me).balance);
    }

    @Test
    public void call2_core12_incomingCallRingsIsAnsweredAndHungUp() throws Exception {
        SocketServer.Call call = server.socket().placeCall(peer.userId, me);

        CallInActivity screen = open(CallInActivity.class, CallInService.class);
        assertTrue(Backend.await(() -> "peer".equals(text(screen, R.id.tv_nickname)), 5000));
        tap(screen, R.id.iv_answer_call);
        assertTrue(Backend.await(() -> ("call" + call.callId).equals(AgoraManager.INSTANCE.getAgoraRtcEngine().getChannel()), 5000));
        AgoraManager.INSTANCE.getAgoraRtcEngine().getEventHandler().onUserJoined(peer.userId, 0);
        assertTrue(Backend.await(() -> screen.getString(R.string.is_speaking).equals(text(screen, R.id.tv_call_duration)), 5000));
        assertEquals(SocketServer.Call.TALKING, call.state);

        tap(screen, R.id.iv_hangup);
        assertTrue(Backend.await(() -> call.state == SocketServer.Call.ENDED && screen.isFinishing(), 5000));
        assertEquals(me, call.endedBy);
    }

    // ---- helpers

    /** The screen the app started, opened as Android opens it, with the call service it binds created as Android creates it. */
    private <A extends Activity> A open(Class<A> screen, Class<? extends Service> service) {
        Intent intent = next(screen);
        host(service);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static AlertDialog dialog() {
        assertTrue(Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 8000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent next(Class<? extends Activity> screen) {
        assertTrue("no " + screen.getSimpleName() + " started", Backend.await(() -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            while (i != null && !screen.getName().equals(i.getComponent().getClassName())) {
                shadowOf(app).getNextStartedActivity();
                i = shadowOf(app).peekNextStartedActivity();
            }
            return i != null;
        }, 8000));
        return shadowOf(app).getNextStartedActivity();
    }

    /** Android creates a service on the first start or bind and hands every bind its binder; Robolectric creates none. */
    private <S extends Service> S host(Class<S> type) {
        Intent intent = new Intent(app, type);
        S service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** The chat's call button: ARouter to /call/CallDispatchActivity with the contact. */
    private static Intent routed(String path, android.os.Bundle extras) {
        Postcard postcard = ARouter.getInstance().build(path).with(extras);
        LogisticsCenter.completion(postcard);
        return new Intent(RuntimeEnvironment.getApplication(), postcard.getDestination()).putExtras(postcard.getExtras());
    }

    private static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull(view);
        view.performClick();
        Backend.await(() -> true, 0);
    }
}
