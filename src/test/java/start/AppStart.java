package start;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import me.obvenia.peiwo.main.activity.LaunchActivity;
import testing.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the backend stand-in, then the app as Android does (the
 * Application, then the launcher Activity), and prints what each screen shows while following
 * the start flow to the first screen that waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @BeforeClass
    public static void startBackend() {
        // Backend.start sets the app.host, app.tcp, app.qiniu and app.analytics properties on its
        // first call only; later calls reuse the same server.
        System.out.println("backend stand-in: " + Backend.start().baseUrl());
    }

    @Test
    public void start() {
        // The permissions are granted before the launcher is built, so its permission checks
        // already find them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Stops after at most five screens, so a chain of screens that keep opening each other
        // still ends.
        for (int screen = 0; screen < 5 && activity != null; screen++) {
            print(activity);
            final Activity current = activity;
            // await drives the main looper for up to 8 seconds; its result is ignored, because a
            // timeout simply leaves getNextStartedActivity returning null below.
            Backend.await(() -> shadowOf(current).peekNextStartedActivity() != null, 8000);
            Intent next = shadowOf(current).getNextStartedActivity();
            // An intent without a component names no class to build, so it is reported like no
            // intent at all.
            if (next == null || next.getComponent() == null) {
                System.out.println("-> waits for the user");
                return;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The started intent is handed to buildActivity, so the new screen receives its
                // extras.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
                activity = controller.get();
            } catch (ClassNotFoundException e) {
                System.out.println("-> opens " + next.getComponent().getClassName() + " (not in the build)");
                return;
            }
        }
    }

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("screen: " + activity.getClass().getName());
        for (String text : texts) {
            System.out.println("  text: " + text);
        }
        // Only the most recently created dialog is checked, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            List<String> dialogTexts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), dialogTexts);
            for (String text : dialogTexts) {
                System.out.println("  dialog: " + text);
            }
        }
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText() != null && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
