/*
 * Static helpers that live-room tests use to drive the room's screens under Robolectric. info
 * blocks until the app's API client returns a room entry. open passes that entry through
 * LiveSession from a throwaway host activity and builds LiveActivity from the intent it started.
 * connectSocket runs the start screen, connects the core service and waits for the server to see
 * the user. The remaining methods read state off the views that result, and json builds request or
 * message bodies from key/value pairs.
 */
package liveroom;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.api.ApiClient;
import app.live.session.LiveSession;
import app.packet.CoreServiceConnector;
import me.obvenia.peiwo.R;
import me.zennerel.core.model.live.LiveInfo;
import me.zennerel.live.activity.LiveActivity;
import stubserver.StubServer;
import testing.Backend;
import testing.Screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the live-room tests do on the room's screens. */
final class Rooms {
    private Rooms() {
    }

    /** The room's entry as the lists get it. */
    static LiveInfo info(String liveId) {
        // blockingFirst holds the test thread until the observable emits its first item, so
        // callers get a filled LiveInfo rather than a pending request.
        return ApiClient.INSTANCE.getApiService().fetchLiveInfo(liveId).blockingFirst();
    }

    /** As a list screen opens a room: LiveSession, then the screen its route starts. */
    static ActivityController<LiveActivity> open(LiveInfo info) {
        // A plain Activity acts as the list screen so that openLiveRoom has a context to start
        // from; the next intent it started is the room's route.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        LiveSession.Builder.withLiveInfo(info).openLiveRoom(list);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(LiveActivity.class, intent).setup();
    }

    /** The app's socket as the app connects it: the start screen fetches the socket servers, the main screen connects. */
    static void connectSocket(StubServer server, int userId) {
        Screens.startScreen();
        CoreServiceConnector.INSTANCE.connect();
        // Fails the test unless the server reports this user's socket connected within 8000 ms.
        assertTrue(Backend.await(() -> server.socket().isConnected(userId), 8000));
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // An always-true condition with no wait: called only for what Backend.await does on the
        // way, before the fragment list is read.
        Backend.await(() -> true, 0);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // Null when no attached fragment is an instance of type, so callers must check.
        return null;
    }

    /** The texts of a list's rows, laid out as on a screen. */
    static String texts(View view) {
        // Measuring and laying out first lets adapter-backed lists create their row views; without
        // it the walk could find no rows.
        layout(view);
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    static void layout(View view) {
        // EXACTLY specs fix the size at 480x1600 px, so each call lays out the same area whatever
        // the device configuration.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    private static void collect(View view, StringBuilder texts) {
        // Subclasses of TextView match here and end the walk on that branch; each text is followed
        // by a newline, so two rows give "a\nb\n".
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Null when the latest dialog has no view with the message id.
        return message == null ? null : message.getText().toString();
    }

    static String dialogTitle() {
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            // Reads pairs; an odd trailing key is ignored, so json("a", 1, "b") gives {"a":1}.
            // Each key must be a String, or the cast throws.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
