/*
 * Simulates vendor push SDK broadcasts against the app under Robolectric while a stub backend
 * records server calls. A clicked MiPush message must start the launch action carrying a
 * MainBundle whose extra is the raw "ext" JSON, and the main screen built from that bundle must
 * select tab position 3. A vendor registration broadcast must bind the token for the logged-in
 * user. A pass-through message must post a notification only while AppState says the app is in the
 * background. Each test resets the shared backend in setUp and grants permissions before any
 * broadcast.
 */
package core;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.huawei.hms.support.api.push.PushReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.core.AppState;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.zennerel.core.model.main.MainBundle;
import stubserver.BackendState.PushBinding;
import stubserver.BackendState.Session;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CORE-19: vendor push receivers (token binding, clicked and pass-through messages). */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * Raw JSON with a nested JSON string in pushMsg; the tests expect it to travel unchanged into
     * MainBundle.extra.
     */
    private static final String CHAT_PUSH = "{\"pushType\":4,\"pushMsg\":\"{\\\"receiver\\\":\\\"10002\\\"}\"}";
    private static StubServer server;
    private Application app;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        // The static server is shared across tests, so its state is cleared here.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Grants these up front so the app code reached by the broadcasts finds them granted under
        // Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The notify id 12 is the id the background test later looks up in NotificationManager.
     */
    private static MiPushMessage chatPush() {
        MiPushMessage message = new MiPushMessage();
        message.setTitle("新消息");
        message.setDescription("你好");
        message.setNotifyId(12);
        message.setExtra(Collections.singletonMap("ext", CHAT_PUSH));
        return message;
    }

    /**
     * Sent with the app's package set, so only the app's own receiver gets it, in the form the
     * MiPush SDK delivers.
     */
    private void deliverMiPush(MiPushMessage message, boolean clicked) {
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message).putExtra(PushMessageReceiver.EXTRA_CLICKED, clicked));
        // The condition is never true, so this waits out the 100 ms to let the receiver run.
        Backend.await(() -> false, 100);
    }

    @Test
    public void core19_clickedChatPushOpensTheMainScreenOnTheChatTab() throws Exception {
        LoggedIn.user(server, "13800000001");
        deliverMiPush(chatPush(), true);
        // A clicked push starts an activity by the launch action string rather than by class.
        Intent pushed = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName() + ".LaunchActivity.action", pushed.getAction());

        assertEquals(CHAT_PUSH, ((MainBundle) pushed.getParcelableExtra("mb")).extra);

        // LaunchActivity hands "mb" on to MainActivity through ARouter route /app/MainActivity, which
        // has no generated route table in this build: the main screen is started here as that route would.
        Intent main = new Intent(app, MainActivity.class).putExtras(pushed.getExtras());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Gives the main screen time to read the bundle and switch tabs before the check.
        Backend.await(() -> false, 200);
        assertEquals(3, ((BottomNavigationBar) home.findViewById(R.id.bottom_navigation_bar)).getCurrentSelectedPosition());
    }

    @Test
    public void core19_vendorTokensAreBoundWithTheirVendorCode() {
        Session me = LoggedIn.user(server, "13800000001");
        // A registration broadcast carrying the token, as the vendor SDK sends it after
        // registering.
        app.sendBroadcast(new Intent(PushReceiver.ACTION_REGISTRATION).setPackage(app.getPackageName())
                .putExtra(PushReceiver.EXTRA_TOKEN, "hw-token-1"));
        // The binding is an HTTP call made asynchronously, so the test polls the stub's recorded
        // bindings for up to 5 s.
        assertTrue(Backend.await(() -> !server.state().pushBindings().isEmpty(), 5000));
        PushBinding binding = server.state().pushBindings().get(0);
        assertEquals(me.user.userId, binding.userId);
        assertEquals("hw-token-1", binding.regToken);
        // The test expects vendor code 2 for this receiver.
        assertEquals(2, binding.vendor);
    }

    @Test
    public void core19_passThroughMessageIsNotifiedOnlyInTheBackground() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // In the foreground a pass-through message posts nothing.
        AppState.INSTANCE.setForeground(true);
        deliverMiPush(chatPush(), false);
        assertEquals(0, shadowOf(nm).size());

        AppState.INSTANCE.setForeground(false);
        deliverMiPush(chatPush(), false);
        // The notification is posted under the message's notify id 12.
        Notification n = shadowOf(nm).getNotification(12);
        assertEquals("新消息", shadowOf(n).getContentTitle().toString());
        // Tapping the notification leads to the same launch action and bundle as a clicked push.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(app.getPackageName() + ".LaunchActivity.action", tap.getAction());
        assertEquals(CHAT_PUSH, ((MainBundle) tap.getParcelableExtra("mb")).extra);
    }
}
