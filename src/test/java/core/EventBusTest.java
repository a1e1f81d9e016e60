/*
 * Checks the app event bus on its own instance: plain posts reach only observers of a matching
 * type, and sticky events are replayed to later sticky observers until removed.
 */
package core;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app-wide event bus that joins the socket, the bootstrap and the screens (CORE-11, CORE-14, CORE-18). */
public class EventBusTest {
    @Test
    public void stickyEventReachesLateObserversUntilRemoved() {
        EventBus bus = new EventBus();
        List<Object> seen = new ArrayList<>();
        bus.observe(String.class).subscribe(seen::add);
        bus.postSticky("greet");
        // An Integer does not match the String observer, so only "greet" is seen.
        bus.post(1);
        assertEquals(1, seen.size());

        List<String> late = new ArrayList<>();
        // observeSticky replays the last sticky String even though it was posted before
        // subscribing.
        bus.observeSticky(String.class).subscribe(late::add);
        assertEquals("greet", late.get(0));

        // After removal, a new sticky observer gets nothing replayed.
        bus.removeStickyEvents();
        List<String> after = new ArrayList<>();
        bus.observeSticky(String.class).subscribe(after::add);
        assertTrue(after.isEmpty());
    }
}
