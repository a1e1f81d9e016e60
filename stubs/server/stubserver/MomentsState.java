// Stands in for the backend's store of moments: each moment's author, text, images, voice, topic, likers and disses (what a profile's moments tab reads and changes).
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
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
        comments.clear();
        topics.clear();
        likeTimes.clear();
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

    /** The user's newest moment with a voice, or null (the voice a discovery card plays). */
    public synchronized Moment latestVoice(int userId) {
        for (Moment m : of(userId)) {
            if (m.audioUrl != null) {
                return m;
            }
        }
        return null;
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

    // ---- the moments part: feeds, comments, topics and when each liker liked

    /** A comment on a moment, or a reply to one of its comments. */
    public static final class Comment {
        public final String commentId;
        public final String momentId;
        public final int userId;
        /** The comment this one replies to, or null. */
        public final Comment parent;
        /** Its number among the moment's comments, from 1. */
        public final int floor;
        /** Epoch seconds. */
        public final long createdTime = System.currentTimeMillis() / 1000;
        public String content;
        /** Voice: url, length in seconds, recognised text. */
        public String audioUrl;
        public int audioLength;
        public String audioContent;
        public boolean deleted;
        public final Set<Integer> likers = new LinkedHashSet<>();
        public final Map<Integer, Integer> dissers = new LinkedHashMap<>();
        public final List<String> reports = new ArrayList<>();

        Comment(String commentId, String momentId, int userId, Comment parent, int floor) {
            this.commentId = commentId;
            this.momentId = momentId;
            this.userId = userId;
            this.parent = parent;
            this.floor = floor;
        }
    }

    public static final class Topic {
        public final int topicId;
        public final String content;

        Topic(int topicId, String content) {
            this.topicId = topicId;
            this.content = content;
        }
    }

    /** Per moment, oldest first, deleted ones kept (a reply still quotes them). */
    private final Map<String, List<Comment>> comments = new HashMap<>();
    private final List<Topic> topics = new ArrayList<>();
    /** "momentId:userId" to the epoch second of the like. */
    private final Map<String, Long> likeTimes = new HashMap<>();

    /** Every moment, newest first. */
    public synchronized List<Moment> all() {
        List<Moment> list = new ArrayList<>(moments.values());
        java.util.Collections.reverse(list);
        return list;
    }

    /** A new comment (a reply when parent is set) on the moment, counted in its commentsTotal. */
    public synchronized Comment comment(Moment m, int userId, Comment parent, String content) {
        List<Comment> list = comments(m.momentId);
        Comment c = new Comment(String.valueOf(nextId++), m.momentId, userId, parent, list.size() + 1);
        c.content = content;
        list.add(c);
        m.commentsTotal++;
        return c;
    }

    /** The moment's comments, oldest first, deleted ones too. */
    public synchronized List<Comment> comments(String momentId) {
        return comments.computeIfAbsent(momentId, k -> new ArrayList<>());
    }

    public synchronized Comment findComment(String momentId, String commentId) {
        for (Comment c : comments(momentId)) {
            if (c.commentId.equals(commentId) && !c.deleted) {
                return c;
            }
        }
        return null;
    }

    synchronized void deleteComment(Moment m, Comment c) {
        c.deleted = true;
        m.commentsTotal--;
    }

    /** The topic with this text, made when there is none yet. */
    public synchronized Topic topic(String content) {
        for (Topic t : topics) {
            if (t.content.equals(content)) {
                return t;
            }
        }
        Topic t = new Topic(topics.size() + 1, content);
        topics.add(t);
        return t;
    }

    public synchronized List<Topic> topics() {
        return new ArrayList<>(topics);
    }

    synchronized void liked(Moment m, int userId) {
        likeTimes.put(m.momentId + ":" + userId, System.currentTimeMillis() / 1000);
    }

    /** When the user liked the moment, in epoch seconds (its own time for a like given without a time). */
    synchronized long likeTime(Moment m, int userId) {
        Long time = likeTimes.get(m.momentId + ":" + userId);
        return time == null ? m.createdTime : time;
    }
}
