package moments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.LaunchActivity;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.zennerel.common.widget.SwipeRefreshTableView;
import me.zennerel.moments.fragment.MomentsIndexFragment;
import stubserver.BackendState.User;
import stubserver.StubServer;
import testing.Backend;
import testing.Screens;

import static org.junit.Assert.assertEquals;
import static testing.Screens.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other users of a test, and what the moments tests read off the screens. */
final class Moments {
    private Moments() {
    }

    static User user(StubServer server, String phone, String name) {
        User u = server.state().createUser(phone, "secret1").user;
        u.name = name;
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
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list laid out on a phone-sized screen, so that its rows exist. */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(16000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 16000);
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

    /** The rows once the list shows that many whose texts contain the marker. */
    static List<String> awaitRows(RecyclerView list, String marker, int count) {
        assertTrue(rows(list) + " of " + (list.getAdapter() == null ? "no adapter" : list.getAdapter().getItemCount()),
                Backend.await(() -> list.getAdapter() != null
                && rows(list).stream().filter(r -> r.contains(marker)).count() == count, 5000));
        return rows(list);
    }

    /** The row of the list whose texts contain the text. */
    static View row(RecyclerView list, String text) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (String.join("|", texts(list.getChildAt(i))).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** Picks the item of the list dialog the screen showed last. */
    static void choose(String item) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                chooseAt(i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Picks the index-th item of the list dialog the screen showed last (their texts may be hidden). */
    static void chooseAt(int index) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
    }

    /** The splash, started with a stored login, opens the main screen; then its moments tab. */
    static MainActivity openMain() {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = Screens.next(launch.get());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        launch.pause().stop().destroy();
        ViewGroup bar = home.findViewById(R.id.bottom_navigation_bar);
        tabView(bar, 2).performClick();
        Backend.await(() -> false, 100);
        return home;
    }

    /** The index-th tab of the bottom bar (its tabs are the views of class BottomNavigationTab). */
    static View tabView(ViewGroup bar, int index) {
        List<View> tabs = new ArrayList<>();
        collectTabs(bar, tabs);
        return tabs.get(index);
    }

    static void collectTabs(View view, List<View> tabs) {
        if (view.getClass().getSimpleName().equals("BottomNavigationTab")
                || view.getClass().getSuperclass().getSimpleName().equals("BottomNavigationTab")) {
            tabs.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTabs(((ViewGroup) view).getChildAt(i), tabs);
            }
        }
    }

    static View momentsTab(MainActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag("TabMomentsFragment").getView();
    }

    /** The feed page of the moments tab: 1 square, 2 friends. */
    static Fragment page(MainActivity home, int type) {
        Fragment tab = home.getSupportFragmentManager().findFragmentByTag("TabMomentsFragment");
        assertTrue(Backend.await(() -> tab.getChildFragmentManager().getFragments().size() == 2, 5000));
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (f instanceof MomentsIndexFragment && f.getArguments().getInt("momentsType") == type) {
                return f;
            }
        }
        throw new AssertionError("no page " + type);
    }

    static SwipeRefreshTableView table(MainActivity home, int type) {
        return page(home, type).getView().findViewById(R.id.rcv_moments);
    }

    static RecyclerView feed(MainActivity home, int type) {
        return table(home, type).getRecyclerView();
    }
}
