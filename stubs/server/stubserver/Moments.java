// Stands in for the backend's stored moments, as far as the discovery tab uses them: the voice "say hi" moment a user posts and the voice its cards play.
package stubserver;

import java.util.ArrayList;
import java.util.List;

/** Held by BackendState (reset with it); DiscoveryEndpoints writes it under the state's lock. */
public final class Moments {

    public static final class Moment {
        public final String momentId;
        public final int userId;
        public final long createdTime;
        public String content;
        public String topic;
        public boolean anonymous;
        /** The voice's key on the upload host, its recognised text and its length in seconds; key null without a voice. */
        public String audioKey;
        public String audioContent;
        public int audioLength;

        Moment(String momentId, int userId, long createdTime) {
            this.momentId = momentId;
            this.userId = userId;
            this.createdTime = createdTime;
        }
    }

    private final List<Moment> moments = new ArrayList<>();
    private int nextId;

    synchronized void reset() {
        moments.clear();
        nextId = 1;
    }

    synchronized Moment add(int userId) {
        Moment moment = new Moment("m" + nextId++, userId, System.currentTimeMillis() / 1000);
        moments.add(0, moment);
        return moment;
    }

    /** Newest first. */
    public synchronized List<Moment> all() {
        return new ArrayList<>(moments);
    }

    /** The user's newest moment with a voice, or null. */
    public synchronized Moment latestVoice(int userId) {
        for (Moment m : moments) {
            if (m.userId == userId && m.audioKey != null) {
                return m;
            }
        }
        return null;
    }
}
