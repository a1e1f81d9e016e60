/*
 * Drives the app's start path under Robolectric against a stub HTTP backend. It covers the crash
 * handler set at process start, routing from the welcome screen to the main screen, and the launch
 * screen's permission check. It also covers the launch screen's location and analytics start-up
 * and its service and ads requests, plus the welcome pager with its login and register buttons.
 * The backend starts once for the class and is reset before each test. Each test begins with
 * storage, phone state and fine location granted, and a single test denies one of them to take the
 * other branch. Backend.await polls a condition up to a timeout for the work the launch screen
 * does asynchronously.
 */
package core;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPIEmptyImplementation;

import app.activitystack.RouterNavigationKt;
import app.bootstrap.CrashHandler;
import app.util.PrefsUtils;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.obvenia.peiwo.main.activity.LaunchActivity;
import me.obvenia.peiwo.main.activity.WelcomeActivity;
import stubserver.StubServer;
import testing.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CORE-1 (process start), CORE-2 (splash, permissions, auto login) and CORE-3 (welcome pages). */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Shared by every test in the class; its recorded requests and state are cleared before each
     * test in grantPermissions.
     */
    private static StubServer server;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void grantPermissions() {
        // Reset first, so the request lists asserted below hold only the calls made by the test
        // that follows.
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void core1_processStartInstallsCrashHandlerAndRoutes() {
        // The handler is already set once the application object exists, before any activity is
        // built, so this assertion needs no screen.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Navigation goes by route path; the intent it starts must name the main activity's class.
        RouterNavigationKt.navigate(welcome, "/app/MainActivity");
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    /** The permissions are granted after the app's onCreate (setUp), as in the splash's request on a first launch. */
    @Test
    public void core1_startUpAfterThePermissionsStartsAnalyticsAndTakesTheLocation() {
        Application app = RuntimeEnvironment.getApplication();
        // The saved latitude starts empty, so a later match proves this launch wrote it.
        assertEquals("", PrefsUtils.INSTANCE.getString2(app, "geo_lat", ""));
        BDLocation fix = new BDLocation();
        fix.setLocType(BDLocation.TypeGpsLocation);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        // The location client hands out this fixed GPS fix; finally clears it again so later tests
        // don't get the same location.
        LocationClient.setLastKnownLocation(fix);
        try {
            Robolectric.buildActivity(LaunchActivity.class).setup();
            // The location is saved asynchronously, so the test polls for up to five seconds; the
            // double 31.25 is stored as the string "31.25".
            assertTrue(Backend.await(() -> "31.25".equals(PrefsUtils.INSTANCE.getString2(app, "geo_lat", "")), 5000));
        } finally {
            LocationClient.setLastKnownLocation(null);
        }
        assertEquals("121.5", PrefsUtils.INSTANCE.getString2(app, "geo_lon", ""));
        // A real analytics instance, not the empty fallback implementation, shows that analytics
        // were started after the permissions.
        assertFalse(SensorsDataAPI.sharedInstance() instanceof SensorsDataAPIEmptyImplementation);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    @Test
    public void core2_coldStartLoadsServiceAndAdsThenOpensWelcome() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The splash moves on only after its asynchronous loading, so the test waits up to eight
        // seconds for it to start the next activity.
        assertTrue(Backend.await(() -> shadowOf(launch).peekNextStartedActivity() != null, 8000));
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // After opening the welcome screen the splash finishes itself, so it does not stay on the
        // back stack.
        assertTrue(launch.isFinishing());
        assertFalse(server.requests("GET", "v1/sys/service").isEmpty());
        // The ads request may come after the move to the welcome screen, so it is polled on its
        // own; its type query parameter must be "1".
        assertTrue(Backend.await(() -> !server.requests("GET", "v1/ads").isEmpty(), 5000));
        assertEquals("1", server.requests("GET", "v1/ads").get(0).query.get("type"));
    }

    @Test
    public void core2_withoutStoragePermissionAsksForIt() {
        // Denying storage overrides the grant from grantPermissions, for this test only.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The launch screen asks for the permission with request code 2305 and makes no service
        // request while the permission is missing.
        assertEquals(2305, shadowOf(launch).getLastRequestedPermission().requestCode);
        assertTrue(server.requests("GET", "v1/sys/service").isEmpty());
    }

    @Test
    public void core3_welcomeShowsPagesAndOpensLoginAndRegister() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.vp_welcome);
        // Four pages in the pager and one dot per page.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((ViewGroup) welcome.findViewById(R.id.ll_dots)).getChildCount());

        welcome.findViewById(R.id.tv_login).performClick();
        // Each click starts one activity and getNextStartedActivity consumes it, so the second
        // call below sees only the register intent.
        Intent login = shadowOf(welcome).getNextStartedActivity();
        assertEquals("me.zennerel.user.account.activity.LoginActivity", login.getComponent().getClassName());

        welcome.findViewById(R.id.tv_register).performClick();
        Intent register = shadowOf(welcome).getNextStartedActivity();
        assertEquals("me.zennerel.user.account.activity.RegisterActivity", register.getComponent().getClassName());
        // Register is opened with what_intent set to 1; the default 0 would show the extra was
        // missing.
        assertEquals(1, register.getIntExtra("what_intent", 0));
    }
}
