package testing;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import app.api.ApiClient;
import app.core.AppConfig;
import app.core.AppState;
import app.core.CallState;
import app.core.SettingsStore;
import app.db.BriteDBHelperHolder;
import app.model.types.ChannelScene;
import app.packet.CoreServiceConnector;
import com.tencent.imsdk.TIMManager;

import me.obvenia.peiwo.ObveniaApp;
import me.zennerel.core.model.setting.HttpHost;
import me.zennerel.core.service.CoreService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests run it: on a device whose external storage is mounted (Robolectric's
 * default device has none) and which granted the app's install-time permissions, with the backend
 * stand-in started before the app reads its setting, the app's CoreService created at start and
 * handed to the app's binds (Android creates it on the first bind; Robolectric's bindService
 * creates no service), and ARouter's cache of the route
 * classes filled as ARouter fills it on an installed device (it scans the APK's dex files, which a
 * JVM has none of).
 */
public class TestApp extends ObveniaApp {
    /** The CoreService of this process; an earlier test's died with its process. */
    private static CoreService service;

    @Override
    public void onCreate() {
        // An earlier test's timer can still post a reconnect to this main looper; until the service
        // below exists, such a bind gets a binder that is not the service's, which the connector
        // ignores (Robolectric's default would call onServiceConnected with a null name).
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, CoreService.class), new Binder());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Android grants the manifest's install-time (normal) permissions as it installs the app
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.DISABLE_KEYGUARD, Manifest.permission.VIBRATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.BLUETOOTH, Manifest.permission.FOREGROUND_SERVICE);
        onWifi(this);
        Backend.start();
        freshProcess();
        cacheRouteClasses();
        super.onCreate();
        // the server host an earlier test's app fell back to is not this process's
        ApiClient.INSTANCE.switchHost(new HttpHost(AppConfig.DEFAULT_HOST, ""));
        // Android hands the sticky connectivity broadcast to a receiver as it registers (the app's
        // network receiver skips that first one); Robolectric doesn't.
        sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent intent = new Intent(this, CoreService.class);
        service = Robolectric.buildService(CoreService.class, intent).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, CoreService.class), service.onBind(intent));
    }

    private void cacheRouteClasses() {
        Set<String> names = new HashSet<>();
        try {
            for (URL url : Collections.list(getClassLoader().getResources("com/alibaba/android/arouter/routes"))) {
                for (String file : new File(url.toURI()).list()) {
                    names.add("com.alibaba.android.arouter.routes." + file.replace(".class", ""));
                }
            }
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            getSharedPreferences("SP_AROUTER_CACHE", MODE_PRIVATE).edit()
                    .putStringSet("ROUTER_MAP", names)
                    .putString("LAST_VERSION_NAME", info.versionName)
                    .putInt("LAST_VERSION_CODE", info.versionCode)
                    .commit();
        } catch (java.io.IOException | URISyntaxException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device is on Wi-Fi. Android names the network type; Robolectric's default network has no
     * name, which the app reads as "no network".
     */
    public static void onWifi(Context context) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /**
     * Each test runs the app as a new process would: the process-wide state an earlier test's app
     * left (its bound CoreService and socket, which never connects again, IM login, server host,
     * open databases, started activities, call or lark scene) is gone.
     */
    private static void freshProcess() {
        CoreServiceConnector.INSTANCE.hangUp();
        if (service != null) {
            // its socket threads would otherwise connect it again as this process's user: a connect
            // under way ends (it holds stateLock), then none starts (connecting stays set)
            try {
                Field connecting = CoreService.class.getDeclaredField("connecting");
                Field lock = CoreService.class.getDeclaredField("stateLock");
                connecting.setAccessible(true);
                lock.setAccessible(true);
                for (int pass = 0; pass < 2; pass++) {
                    synchronized (lock.get(service)) {
                        connecting.set(service, true);
                    }
                    service.disconnect();
                    Thread.sleep(100);
                }
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        TIMManager.reset();
        AppState.INSTANCE.getHttpHosts().clear();
        try {
            Field binder = CoreServiceConnector.class.getDeclaredField("binder");
            binder.setAccessible(true);
            binder.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        CallState.INSTANCE.setCallState(false, ChannelScene.DEFAULT, null);
        SettingsStore.INSTANCE.setUserId(0);
        SettingsStore.INSTANCE.setAccessToken("");
        BriteDBHelperHolder.DatabaseManagerHolder.getHolder().closeDatabases();
        AppState.INSTANCE.setStartedActivityCount(0);
        AppState.INSTANCE.setForeground(false);
        AppState.INSTANCE.setVisible(false);
    }
}
