package livelists;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import me.obvenia.peiwo.main.activity.MainActivity;
import me.obvenia.peiwo.main.fragment.TabLiveIndexFragment;
import testing.Backend;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the live tests read and tap: the live tab, a list's row by its text, the next screen. */
final class LiveScreens {
    private LiveScreens() {
    }

    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** The screen started with the intent, resumed; it ends with closeAll(). */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        OPENED.add(controller);
        return controller.get();
    }

    /** Ends the screens a test opened, as the app's screens end before another test's app starts. */
    static void closeAll() {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            OPENED.get(i).pause().stop().destroy();
        }
        OPENED.clear();
    }

    /** The main screen's live tab, the tab it opens on. */
    static TabLiveIndexFragment liveTab() {
        MainActivity home = open(MainActivity.class, null);
        return (TabLiveIndexFragment) home.getSupportFragmentManager().findFragmentByTag("TabLiveIndexFragment");
    }

    static Intent next(Activity activity) {
        assertTrue("no screen opened", Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null, 8000));
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row of the list that shows the text, once there is one. */
    static View row(RecyclerView list, String text) {
        View[] found = new View[1];
        Backend.await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        }, 5000);
        assertNotNull("no row shows " + text, found[0]);
        return found[0];
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
