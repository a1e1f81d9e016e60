// Stands in for the backend's discovery data (guide switches and tips, the cards handed out to each user, the day's likes from the cards) and for what the common screens send (reports, shares).
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Held by BackendState (reset with it); DiscoveryEndpoints reads and writes it under the state's lock. */
public final class Discovery {

    /** One POST v1/spam. */
    public static final class Report {
        public final int reporterId;
        public final String identification;
        public final int source;
        public final int textId;
        /** The photo's key on the upload host, or null. */
        public final String image;
        public final String content;
        /** The block switch (0/1), or -1 when not sent. */
        public final int block;

        Report(int reporterId, String identification, int source, int textId, String image, String content, int block) {
            this.reporterId = reporterId;
            this.identification = identification;
            this.source = source;
            this.textId = textId;
            this.image = image;
            this.content = content;
            this.block = block;
        }
    }

    /** One POST v1/share (or v1/share/video): what was shared (context as sent, e.g. {"liveId"}; its activityId, source) to which channel. */
    public static final class Share {
        public final int userId;
        public final String context;
        public final String activityId;
        public final int source;
        public final int channel;

        Share(int userId, String context, String activityId, int source, int channel) {
            this.userId = userId;
            this.context = context;
            this.activityId = activityId;
            this.source = source;
            this.channel = channel;
        }
    }

    /** The feed guide is offered to users without a voice moment, the profile guide to users without an avatar. */
    public boolean feedGuide;
    public boolean profileGuide;
    public final List<String> tips = new ArrayList<>();
    public int pageSize;
    public int dailyLikes;
    public String limitMessage;
    /** Per user, the users whose cards were handed out to it. */
    private final Map<Integer, Set<Integer>> handedOut = new HashMap<>();
    /** Per user, the day and the number of likes from the cards that day. */
    private final Map<Integer, Object[]> likesToday = new HashMap<>();
    private final List<Report> reports = new ArrayList<>();
    private final List<Share> shares = new ArrayList<>();

    synchronized void reset() {
        feedGuide = true;
        profileGuide = true;
        tips.clear();
        pageSize = 10;
        dailyLikes = 50;
        limitMessage = "今天的喜欢已用完，明天再来吧";
        handedOut.clear();
        likesToday.clear();
        reports.clear();
        shares.clear();
    }

    synchronized Set<Integer> handedOut(int userId) {
        return handedOut.computeIfAbsent(userId, id -> new HashSet<>());
    }

    /** Counts a like from the cards; false when the user has used up today's likes. */
    synchronized boolean like(int userId) {
        String today = LocalDate.now().toString();
        Object[] day = likesToday.get(userId);
        if (day == null || !today.equals(day[0])) {
            day = new Object[]{today, 0};
            likesToday.put(userId, day);
        }
        if ((Integer) day[1] >= dailyLikes) {
            return false;
        }
        day[1] = (Integer) day[1] + 1;
        return true;
    }

    synchronized void addReport(Report report) {
        reports.add(report);
    }

    public synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    synchronized void addShare(Share share) {
        shares.add(share);
    }

    public synchronized List<Share> shares() {
        return new ArrayList<>(shares);
    }
}
