package testing;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import me.obvenia.peiwo.ObveniaApp;
import me.zennerel.core.service.CoreService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests run it: on a device whose external storage is mounted (Robolectric's
 * default device has none), with the backend stand-in started before the app reads its setting,
 * and the app's CoreService created when it is bound, as Android does.
 */
public class TestApp extends ObveniaApp {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Backend.start();
        super.onCreate();
        Intent intent = new Intent(this, CoreService.class);
        CoreService service = Robolectric.buildService(CoreService.class, intent).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, CoreService.class), service.onBind(intent));
    }
}
