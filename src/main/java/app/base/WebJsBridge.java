package app.base;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Base of the objects a WebView page calls through addJavascriptInterface. The activity is held
 * weakly; every page call is a no-op here and a bridge overrides the ones its page uses.
 */
public class WebJsBridge<A extends Activity> {
    private final WeakReference<A> activityRef;

    public WebJsBridge(A activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /** The activity, or null once it has been collected. */
    public A getActivity() {
        return activityRef.get();
    }

    /**
     * Page calls arrive on a WebView thread: block runs on the activity's UI thread, and only
     * while the activity exists and is not finishing.
     */
    public void runOnActivity(final Function1<? super A, Unit> block) {
        final A activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    block.invoke(activity);
                }
            }
        });
    }

    @JavascriptInterface
    public void openUserPage(int userId, String from, int position) {
    }

    @JavascriptInterface
    public void goLive2(String liveId, String name, int rank) {
    }

    @JavascriptInterface
    public void openUrl(String url) {
    }

    @JavascriptInterface
    public void syncWallet(int type, int extra) {
    }

    @JavascriptInterface
    public String getRoomId() {
        return "";
    }

    @JavascriptInterface
    public void openWallet() {
    }
}
