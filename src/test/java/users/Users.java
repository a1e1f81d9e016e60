package users;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.cache.user.AccountRepository;
import app.cache.user.UserDao;
import app.core.SettingsStore;
import app.db.BriteDBHelperHolder;
import app.util.PrefsUtils;
import login.session.SessionManager;
import me.zennerel.core.model.user.PWUserModel;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.StubServer;
import testing.Backend;

import static org.junit.Assert.assertTrue;
import static testing.Screens.texts;
import static org.robolectric.Shadows.shadowOf;

/** The users of a test on the stand-in, and what the tests read off the screens. */
final class Users {
    private Users() {
    }

    /**
     * A user logged in as the login flow leaves it (profile in the user table, account marked
     * logged in, tokens in the user's prefs), restored by the app as at its start.
     */
    static Session loggedIn(StubServer server, String phone, String name) {
        Session session = server.state().createUser(phone, "secret1");
        session.user.name = name;
        session.user.birthday = "1995-10-12";
        int uid = session.user.userId;
        PWUserModel model = new PWUserModel();
        model.userId = uid;
        model.name = name;
        model.state = 1;
        model.birthday = session.user.birthday;
        Application app = RuntimeEnvironment.getApplication();
        // The app's own restore at its start may still clear the user id meanwhile: then the
        // user's database can't be opened, and the writes are made again.
        for (int attempt = 1; ; attempt++) {
            SettingsStore.INSTANCE.setUserId(uid);
            BriteDBHelperHolder.DatabaseManagerHolder.getHolder().closeDatabases();
            try {
                UserDao.INSTANCE.replaceUser(model).blockingFirst();
                AccountRepository.INSTANCE.saveAccount(model, false).blockingFirst();
                break;
            } catch (RuntimeException e) {
                if (attempt == 3) {
                    throw e;
                }
            }
        }
        PrefsUtils.INSTANCE.putUserString(app, uid, "accessToken", session.authorization());
        PrefsUtils.INSTANCE.putUserString(app, uid, "refreshToken", session.refreshToken);
        PrefsUtils.INSTANCE.putUserString(app, uid, "tim_token", "sig" + uid);
        SessionManager.SessionHelper.setUpCurrentUser(null);
        assertTrue(Backend.await(() -> SettingsStore.INSTANCE.getUserId() == uid
                && session.authorization().equals(SettingsStore.INSTANCE.getAccessToken()), 5000));
        return session;
    }

    /** Another user of the backend. */
    static User user(StubServer server, String phone, String name, String birthday) {
        User u = server.state().createUser(phone, "secret1").user;
        u.name = name;
        u.birthday = birthday;
        u.motto = name + " motto";
        return u;
    }

    /** The screen the activity started next (waiting for the network work that leads to it). */
    static Intent next(Activity activity) {
        assertTrue("no screen opened from " + activity.getClass().getSimpleName(),
                Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null, 8000));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the screen of the intent as Android would start it. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The list laid out on a phone-sized screen, so that its rows exist. */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The visible texts of each row of the list, top first, joined by "|". */
    static List<String> rows(RecyclerView list) {
        laidOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join("|", texts(list.getChildAt(i))));
        }
        return rows;
    }

    /** The row of the list whose texts contain the text. */
    static View row(RecyclerView list, String text) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }
}
