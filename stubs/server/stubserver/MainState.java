// State of the backend stand-in's main-screen methods (MainEndpoints): the system settings it hands out and the analytics events it received (users' self labels: UserState).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MainState {
    /** AppCommonSettings.transSwitch (speech-to-text mode). */
    public int transSwitch;
    /** GamesSettingModel: the lark game tab and its invite button. */
    public boolean larkSwitch;
    public boolean inviteSwitch;
    /** AppTextSettings hints; null leaves them out. */
    public String liveHint;
    public String larkHint;
    /** The moments' default topic, which the app stores as it comes (a string, "" for none). */
    public String momentTopic;
    /** AppTextSettings reason lists by name (report, greetDiss, friendDel, momentDiss): texts, ids 1.. in order. */
    private final Map<String, List<String>> reasons = new LinkedHashMap<>();
    private final List<JsonObject> analyticsEvents = new ArrayList<>();

    synchronized void reset() {
        transSwitch = 0;
        larkSwitch = true;
        inviteSwitch = false;
        liveHint = null;
        larkHint = null;
        momentTopic = "";
        reasons.clear();
        analyticsEvents.clear();
    }

    public synchronized void setReasons(String list, String... texts) {
        reasons.put(list, Arrays.asList(texts));
    }

    synchronized Map<String, List<String>> reasons() {
        return new LinkedHashMap<>(reasons);
    }

    synchronized void recordEvents(List<JsonObject> events) {
        analyticsEvents.addAll(events);
    }

    /** The analytics events received, oldest first: {type, event, distinct_id, properties ...} as the SDK sent them. */
    public synchronized List<JsonObject> analyticsEvents() {
        return new ArrayList<>(analyticsEvents);
    }
}
