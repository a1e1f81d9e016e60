// Stands in for the backend's store of moments: each moment's author, text, images, voice, topic, likers and disses (what a profile's moments tab reads and changes).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MomentsState {

    public static final class Moment {
        public final String momentId;
        public final int userId;
        /** Epoch seconds. */
        public final long createdTime;
        public String content;
        public boolean anonymous;
        public String location;
        public final List<String> images = new ArrayList<>();
        /** Voice: url, length in seconds, recognised text. */
        public String audioUrl;
        public int audioLength;
        public String audioContent;
        public int topicId;
        public String topic;
        public int commentsTotal;
        /** Who liked it, oldest first. */
        public final Set<Integer> likers = new LinkedHashSet<>();
        /** Who dissed it, with the reason id. */
        public final Map<Integer, Integer> dissers = new LinkedHashMap<>();
        /** Report texts (reason 1 with text, or any reported diss). */
        public final List<String> reports = new ArrayList<>();

        Moment(String momentId, int userId, long createdTime) {
            this.momentId = momentId;
            this.userId = userId;
            this.createdTime = createdTime;
        }
    }

    private final Map<String, Moment> moments = new LinkedHashMap<>();
    private int nextId;

    synchronized void reset() {
        moments.clear();
        nextId = 1;
    }

    /** A new moment of the user, newer than every earlier one. */
    public synchronized Moment post(int userId, String content) {
        Moment m = new Moment(String.valueOf(nextId++), userId, System.currentTimeMillis() / 1000);
        m.content = content;
        moments.put(m.momentId, m);
        return m;
    }

    public synchronized Moment moment(String momentId) {
        return moments.get(momentId);
    }

    synchronized boolean delete(String momentId) {
        return moments.remove(momentId) != null;
    }

    /** The user's moments, newest first. */
    public synchronized List<Moment> of(int userId) {
        List<Moment> list = new ArrayList<>();
        for (Moment m : moments.values()) {
            if (m.userId == userId) {
                list.add(0, m);
            }
        }
        return list;
    }

    synchronized int count(int userId) {
        return of(userId).size();
    }
}
