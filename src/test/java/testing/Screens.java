package testing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.obvenia.peiwo.main.activity.LaunchActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on a screen: type into a field, wait for the next screen. */
public final class Screens {
    private Screens() {
    }

    /** The app's start screen, until it has loaded the socket servers and finished; the screens it opened are left unbuilt. */
    public static void startScreen() {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(Backend.await(launch::isFinishing, 8000));
        while (shadowOf(launch).getNextStartedActivity() != null) {
            // the main screen it opened is built by the tests that need it
        }
    }

    /** The social app (WeChat, QQ, Weibo) is installed on the device, with its signing certificate (hex) or none. */
    public static void install(String packageName, String signatureHex) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        if (signatureHex != null) {
            info.signatures = new Signature[] {new Signature(signatureHex)};
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** WeChat is installed with the certificate its SDK checks. */
    public static void installWeChat() throws IOException {
        try (InputStream in = Screens.class.getResourceAsStream("/account/wechat-signature.hex")) {
            install("com.tencent.mm", new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        }
    }

    /** The next screen the activity started, waiting for the network work that leads to it. */
    public static Intent next(Activity activity) {
        assertTrue("no screen opened from " + activity.getClass().getSimpleName(),
                Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null, 8000));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Types into the first text field inside the view (the view itself when it is one). */
    public static void type(View view, String text) {
        EditText field = field(view);
        assertNotNull("no text field in " + view, field);
        field.requestFocus();
        field.setText(text);
        Backend.await(() -> true, 0);
    }

    /** The texts of the shown, non-empty text views inside the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = field(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
