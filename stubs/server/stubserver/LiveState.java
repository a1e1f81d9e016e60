// Stands in for the backend's stored live-room data: each user's live settings, the rooms (owner, topic, label, cover, background, location, guests, times), the label tree, topics, live banners and gifts received.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.BackendState.User;

/**
 * Kept in BackendState (reset with it) and read and changed under its lock, like the rest of the
 * stand-in. A room is also LiveRoomState's room of the same id (members, mic links, gifts, state 0
 * on live, 1 paused, 2 closed), so the live pings, the room and the live tab tell the same.
 */
public final class LiveState {

    public static final int ON_LIVE = 0;
    public static final int CLOSED = 2;
    /** BackendState ad type of the live tab's banners (type 1 is the launch ad). */
    public static final int BANNER_AD_TYPE = 2;
    /** The CDN path of the live tab's lark entry image (a 1x1 PNG). */
    static final String LARK_IMAGE = "lark/index.png";

    /** One user's settings for the next room (GET/POST v1/lives/settings). */
    public static final class Settings {
        public String topic;
        public int mainLabelId;
        public int subLabelId;
        /** Upload keys (Qiniu stand-in). */
        public String background;
        public String coverImage;
        public boolean geoSwitch;
        /** The user's latest room, or null. */
        public String liveId;
    }

    public static final class Room extends LiveRoomState.Room {
        public final String topic;
        public final int mainLabelId;
        public final int subLabelId;
        public final String coverImage;
        /** "lat,lon" as the create request sent it, or null (location off). */
        public final String location;
        public final String province;
        public final String city;
        /** Unix seconds. */
        public final long createdTime;
        public long closedTime;
        /** Everyone who ever joined (guests: those in the room now). */
        public final Set<Integer> everJoined = new LinkedHashSet<>();

        Room(String liveId, int ownerId, Settings s, String location, String province, String city) {
            super(liveId, ownerId);
            this.topic = s.topic;
            this.mainLabelId = s.mainLabelId;
            this.subLabelId = s.subLabelId;
            this.coverImage = s.coverImage;
            this.background = s.background;
            this.location = location;
            this.province = province;
            this.city = city;
            this.createdTime = System.currentTimeMillis() / 1000;
        }

        public int state() {
            return state;
        }

        public boolean open() {
            return state != CLOSED;
        }
    }

    public static final class Label {
        public final int labelId;
        public final String name;
        public final List<Label> children = new ArrayList<>();

        Label(int labelId, String name) {
            this.labelId = labelId;
            this.name = name;
        }
    }

    /** A live banner: the ad it is (clicks are counted there) and what a tap opens. */
    public static final class Banner {
        public final BackendState.Ad ad;
        /** 1 web page, 2 browser, 3 a room (liveId) or a profile (userId). */
        public final int actionType;
        public final int userId;
        public final String liveId;

        Banner(BackendState.Ad ad, int actionType, int userId, String liveId) {
            this.ad = ad;
            this.actionType = actionType;
            this.userId = userId;
            this.liveId = liveId;
        }
    }

    public static final class Gift {
        public final String liveId;
        public final int fromUserId;
        public final int toUserId;
        public final long value;
        public final long time = System.currentTimeMillis();

        Gift(String liveId, int fromUserId, int toUserId, long value) {
            this.liveId = liveId;
            this.fromUserId = fromUserId;
            this.toUserId = toUserId;
            this.value = value;
        }
    }

    private final BackendState state;
    private final Map<Integer, Settings> settings = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<String> topics = new ArrayList<>();
    private final List<Banner> banners = new ArrayList<>();
    private final List<Gift> gifts = new ArrayList<>();
    private long nextLiveId;
    private int nextMainLabelId;
    private int nextSubLabelId;

    LiveState(BackendState state) {
        this.state = state;
    }

    void reset() {
        settings.clear();
        rooms.clear();
        labels.clear();
        topics.clear();
        banners.clear();
        gifts.clear();
        nextLiveId = 500001;
        nextMainLabelId = 1;
        nextSubLabelId = 1;
        state.putCdnFile(LARK_IMAGE, java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
    }

    // ---- what tests set up

    /** A main label with its sub-labels; ids count up from 1 (main and sub apart), as the app's defaults expect. */
    public Label addLabel(String name, String... subLabels) {
        synchronized (state) {
            Label main = new Label(nextMainLabelId++, name);
            for (String sub : subLabels) {
                main.children.add(new Label(nextSubLabelId++, sub));
            }
            labels.add(main);
            return main;
        }
    }

    public void addTopic(String topic) {
        synchronized (state) {
            topics.add(topic);
        }
    }

    public Banner addBanner(String image, String link, String title, int actionType, int userId, String liveId) {
        synchronized (state) {
            Banner b = new Banner(state.addAd(BANNER_AD_TYPE, image, link, title), actionType, userId, liveId);
            banners.add(b);
            return b;
        }
    }

    /** The user's room opened from the given settings (as POST v1/lives/settings then POST v1/lives would). */
    public Room openRoom(int ownerId, String topic, int mainLabelId, int subLabelId, String location) {
        synchronized (state) {
            Settings s = settings(ownerId);
            s.topic = topic;
            s.mainLabelId = mainLabelId;
            s.subLabelId = subLabelId;
            return create(ownerId, location, null, null);
        }
    }

    /** userId is in the room now (as POST v1/lives/{id}/guests). */
    public void join(String liveId, int userId) {
        synchronized (state) {
            Room room = rooms.get(liveId);
            room.guests.add(userId);
            room.everJoined.add(userId);
        }
    }

    public void leave(String liveId, int userId) {
        synchronized (state) {
            rooms.get(liveId).guests.remove(userId);
        }
    }

    /** A gift of value from one user to another in the room: counted in the room's gift value and the rankings. */
    public void recordGift(String liveId, int fromUserId, int toUserId, long value) {
        synchronized (state) {
            gifts.add(new Gift(liveId, fromUserId, toUserId, value));
            rooms.get(liveId).giftValue += value;
        }
    }

    // ---- what tests read

    public Settings settings(int userId) {
        synchronized (state) {
            return settings.computeIfAbsent(userId, k -> new Settings());
        }
    }

    public Room room(String liveId) {
        synchronized (state) {
            return rooms.get(liveId);
        }
    }

    public List<Room> rooms() {
        synchronized (state) {
            return new ArrayList<>(rooms.values());
        }
    }

    // ---- what the endpoints do

    List<Label> labels() {
        return labels;
    }

    Label label(int labelId) {
        for (Label l : labels) {
            if (l.labelId == labelId) {
                return l;
            }
        }
        return null;
    }

    static Label child(Label main, int subId) {
        if (main != null) {
            for (Label l : main.children) {
                if (l.labelId == subId) {
                    return l;
                }
            }
        }
        return null;
    }

    List<String> topics() {
        return topics;
    }

    List<Banner> banners() {
        return banners;
    }

    List<Gift> gifts() {
        return gifts;
    }

    /** The owner's room, open from now on; the owner's settings point at it. */
    Room create(int ownerId, String location, String province, String city) {
        Settings s = settings(ownerId);
        String liveId = String.valueOf(nextLiveId++);
        Room room = new Room(liveId, ownerId, s, location, province, city);
        rooms.put(liveId, room);
        s.liveId = liveId;
        return room;
    }

    /** Closed for good (as its owner's DELETE v1/lives/{id}): the members' next live ping tells them. */
    public void close(Room room) {
        synchronized (state) {
            if (room.open()) {
                room.closedTime = System.currentTimeMillis() / 1000;
                room.guests.clear();
                room.state = CLOSED;
            }
        }
    }

    /** The user's open room, or null. */
    Room openRoomOf(int userId) {
        String liveId = settings(userId).liveId;
        Room room = liveId == null ? null : rooms.get(liveId);
        return room != null && room.open() ? room : null;
    }

    /** Open rooms, most listened first (then the most gifted, then the newest). */
    List<Room> openRooms() {
        List<Room> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (r.open()) {
                list.add(r);
            }
        }
        list.sort(Comparator.comparingInt((Room r) -> -r.guests.size())
                .thenComparingLong(r -> -r.giftValue)
                .thenComparingLong(r -> -r.createdTime));
        return list;
    }

    /** Whether the user opened a room before this one. */
    boolean hadEarlierRoom(Room room) {
        for (Room r : rooms.values()) {
            if (r == room) {
                return false;
            }
            if (r.ownerId == room.ownerId) {
                return true;
            }
        }
        return false;
    }

    /** [lat, lon] from "lat,lon", or null. */
    static double[] latLon(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Where the user last said it was: the geo of its last X-PW-Source header ("geo=lat,lon;"), or null. */
    static double[] userPosition(User user) {
        String header = user.lastSourceHeader;
        int at = header == null ? -1 : header.indexOf("geo=");
        if (at < 0) {
            return null;
        }
        int end = header.indexOf(';', at);
        return latLon(header.substring(at + 4, end < 0 ? header.length() : end));
    }

    /** Great-circle distance in km. */
    static double distanceKm(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }
}
