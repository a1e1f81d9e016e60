package testing;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import me.obvenia.peiwo.ObveniaApp;
import me.zennerel.core.service.CoreService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests run it: on a device whose external storage is mounted (Robolectric's
 * default device has none), with the backend stand-in started before the app reads its setting,
 * the app's CoreService created when it is bound, as Android does, and ARouter's cache of the route
 * classes filled as ARouter fills it on an installed device (it scans the APK's dex files, which a
 * JVM has none of).
 */
public class TestApp extends ObveniaApp {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Backend.start();
        cacheRouteClasses();
        super.onCreate();
        Intent intent = new Intent(this, CoreService.class);
        CoreService service = Robolectric.buildService(CoreService.class, intent).create().get();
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
}
