// Stands in for the backend's store of what a profile shows beyond the account (photos, tags, levels, medals, live banner, call time, labels), the tag and label catalogs and the order of likes (greetings: ImState; chat rooms: ChatRooms).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.BackendState.User;

public final class UserState {

    /** A photo: its upload key (name) and where it is served. */
    public static final class Photo {
        public final String name;
        public final String url;

        public Photo(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    public static final class Profile {
        public final List<Photo> photos = new ArrayList<>();
        public final List<String> tags = new ArrayList<>();
        /** Achievements: {name, icon url}. */
        public final List<String[]> medals = new ArrayList<>();
        /** Levels (active, voice, krypton); null: none of that kind. */
        public Integer activeLevel;
        public Integer voiceLevel;
        public Integer kryptonLevel;
        /** The user's live room; liveState 0 is on air. */
        public String liveId;
        public int liveState = 2;
        public String liveTopic;
        public String liveBackground;
        public int geoSwitch;
        public String location;
        /** Seconds in calls. */
        public long callDuration;
        /** Chosen label ids by kind (1 self-description, 2 match preference). */
        public final Map<Integer, List<Integer>> labels = new HashMap<>();
    }

    /** A label of the catalog; scope 1 is public, others are hidden (found by search only). */
    public static final class Label {
        public final int labelId;
        public final Group group;
        public final String name;
        public final int scope;

        Label(int labelId, Group group, String name, int scope) {
            this.labelId = labelId;
            this.group = group;
            this.name = name;
            this.scope = scope;
        }
    }

    /** A label group of one kind; selection 1 many, 2 one. */
    public static final class Group {
        public final int groupId;
        public final int kind;
        public final String name;
        public final int selection;
        public final List<Label> labels = new ArrayList<>();

        Group(int groupId, int kind, String name, int selection) {
            this.groupId = groupId;
            this.kind = kind;
            this.name = name;
            this.selection = selection;
        }
    }

    /** Labels a user may hold of one kind. */
    static final int MAX_LABELS = 10;

    private final Map<Integer, Profile> profiles = new HashMap<>();
    private final List<String> tagCatalog = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private final Map<Long, Long> likedAt = new HashMap<>();
    private int nextLabelId;
    private long likeSeq;

    synchronized void reset() {
        profiles.clear();
        tagCatalog.clear();
        groups.clear();
        likedAt.clear();
        nextLabelId = 1;
        likeSeq = 0;
    }

    public synchronized Profile profile(int userId) {
        return profiles.computeIfAbsent(userId, id -> new Profile());
    }

    public synchronized List<String> tagCatalog() {
        return tagCatalog;
    }

    public synchronized Group addLabelGroup(int kind, String name, int selection) {
        Group g = new Group(groups.size() + 1, kind, name, selection);
        groups.add(g);
        return g;
    }

    public synchronized Label addLabel(Group group, String name, int scope) {
        Label l = new Label(nextLabelId++, group, name, scope);
        group.labels.add(l);
        return l;
    }

    synchronized List<Group> groups(int kind) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups) {
            if (g.kind == kind) {
                list.add(g);
            }
        }
        return list;
    }

    synchronized Label label(int kind, int labelId) {
        for (Group g : groups(kind)) {
            for (Label l : g.labels) {
                if (l.labelId == labelId) {
                    return l;
                }
            }
        }
        return null;
    }

    /** How many users chose the label. */
    synchronized int chosenBy(Label label) {
        int n = 0;
        for (Profile p : profiles.values()) {
            List<Integer> ids = p.labels.get(label.group.kind);
            if (ids != null && ids.contains(label.labelId)) {
                n++;
            }
        }
        return n;
    }

    /** Keeps the order of likes, newest last; told by BackendState on every follow change. */
    synchronized void relationChanged(BackendState state, int userId, int friendId) {
        long edge = ((long) userId << 32) | (friendId & 0xffffffffL);
        if (state.follows(userId, friendId)) {
            likedAt.put(edge, ++likeSeq);
        } else {
            likedAt.remove(edge);
        }
    }

    synchronized long likedAt(int userId, int friendId) {
        Long at = likedAt.get(((long) userId << 32) | (friendId & 0xffffffffL));
        return at == null ? 0 : at;
    }

    /**
     * Adds what a PWUserModel shows beyond the account to the user's JSON: photos (the first is the
     * avatar), tags, constellation, levels, live banner, medals, how many like the user, whether
     * they posted moments, and the location switch.
     */
    synchronized void describe(BackendState state, User user, JsonObject json) {
        Profile p = profile(user.userId);
        if (!p.photos.isEmpty()) {
            JsonArray photos = new JsonArray();
            for (Photo photo : p.photos) {
                photos.add(StubServer.obj("imageUrl", photo.url, "thumbnailUrl", photo.url, "name", photo.name));
            }
            json.add("photos", photos);
        }
        json.add("tags", StubServer.GSON.toJsonTree(p.tags));
        json.addProperty("constellation", constellation(user.birthday) > 0 ? NAMES[constellation(user.birthday)] : null);
        JsonObject level = new JsonObject();
        Integer[] levels = {p.activeLevel, p.voiceLevel, p.kryptonLevel};
        String[] kinds = {"active", "voice", "krypton"};
        for (int i = 0; i < 3; i++) {
            if (levels[i] != null) {
                level.add(kinds[i], StubServer.obj("level", levels[i]));
            }
        }
        json.add("level", level);
        if (p.liveId != null) {
            json.add("live", StubServer.obj("liveId", p.liveId, "state", p.liveState, "topic", p.liveTopic,
                    "background", p.liveBackground));
        }
        JsonArray medals = new JsonArray();
        for (String[] m : p.medals) {
            medals.add(StubServer.obj("name", m[0], "url", m[1]));
        }
        json.add("medal", medals);
        int fans = 0;
        for (User u : state.users()) {
            if (state.follows(u.userId, user.userId)) {
                fans++;
            }
        }
        json.addProperty("followersTotal", fans);
        json.addProperty("isPublishedMoments", state.moments.count(user.userId) > 0 ? 1 : 0);
        json.addProperty("geoSwitch", p.geoSwitch);
    }

    /** Constellation names by the app's index (1 Gemini ... 12 Capricorn). */
    static final String[] NAMES = {"", "双子座", "双鱼座", "白羊座", "金牛座", "水瓶座", "巨蟹座", "狮子座", "处女座",
            "天秤座", "天蝎座", "射手座", "摩羯座"};

    /** The index of a "yyyy-MM-dd" birthday's constellation, 0 when it has none. */
    static int constellation(String birthday) {
        String[] parts = birthday == null ? new String[0] : birthday.split("-");
        if (parts.length < 3) {
            return 0;
        }
        int month;
        int day;
        try {
            month = Integer.parseInt(parts[1]);
            day = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return 0;
        }
        if (month < 1 || month > 12) {
            return 0;
        }
        // Signs from Capricorn (January) round to Capricorn, each starting on its first day.
        int[] signs = {12, 5, 2, 3, 4, 1, 6, 7, 8, 9, 10, 11, 12};
        int[] firstDays = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
        return day < firstDays[month - 1] ? signs[month - 1] : signs[month];
    }

    /** The other two signs of the sign's element (fire, earth, air, water), the compatible ones. */
    static List<Integer> compatible(int sign) {
        int[][] elements = {{3, 7, 11}, {4, 8, 12}, {1, 9, 5}, {6, 10, 2}};
        List<Integer> list = new ArrayList<>();
        for (int[] element : elements) {
            for (int s : element) {
                if (s == sign) {
                    for (int other : element) {
                        if (other != sign) {
                            list.add(other);
                        }
                    }
                }
            }
        }
        return list;
    }
}
