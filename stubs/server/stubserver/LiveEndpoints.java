// Stands in for the backend's live-room REST methods (v1/lives: settings, topics, labels, create, info, close, statistics; the index, nearby, fresh, followed, by-label and recommended lists) and the relationship the live pages read (v1/users/relationships).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import stubserver.BackendState.User;
import stubserver.LiveState.Label;
import stubserver.LiveState.Room;
import stubserver.LiveState.Settings;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.StubRequest;

final class LiveEndpoints {

    /** Rooms per page of every list. */
    static final int PAGE = 20;
    /** Nearby: rooms within this many km of the caller. */
    static final double NEARBY_KM = 50;
    /** The live tab's ranking: gifts received within the last hour, the top three. */
    static final long RANK_WINDOW_MS = 60 * 60 * 1000L;
    static final int RANK_SIZE = 3;
    /** Creating a live room needs the real-name certification (the app opens it on this code). */
    static final int NOT_CERTIFIED = 40302;
    static final int NOT_OWNER = 40300;

    private final BackendState state;
    private final LiveState live;
    private final Random random = new Random();

    LiveEndpoints(BackendState state) {
        this.state = state;
        this.live = state.live();
    }

    void install(StubServer server) {
        server.route("GET", "v1/lives/settings", this::settings);
        server.route("POST", "v1/lives/settings", this::saveSettings);
        server.route("GET", "v1/lives/topics", this::topic);
        server.route("GET", "v1/lives/labels", r -> labels());
        server.route("GET", "v1/lives/labels/{labelId}/children", this::labelChildren);
        server.route("POST", "v1/lives", this::create);
        server.route("GET", "v1/lives/index", this::index);
        server.route("GET", "v1/lives/nearby", this::nearby);
        server.route("GET", "v1/lives/fresh/recommends", this::fresh);
        server.route("GET", "v1/lives/follow", this::followed);
        server.route("GET", "v1/lives/recommends", this::recommends);
        server.route("GET", "v1/lives", this::byLabel);
        server.route("GET", "v1/lives/{liveId}", this::info);
        server.route("DELETE", "v1/lives/{liveId}", this::close);
        server.route("GET", "v1/users/relationships/{userId}", this::relationship);
    }

    // ---- settings and create

    /** LiveSettings: the caller's latest room (liveId, its state) and the settings for the next one. */
    private Object settings(StubRequest r) {
        User user = certifiedUser(r);
        Settings s = live.settings(user.userId);
        Room last = s.liveId == null ? null : live.room(s.liveId);
        Label main = live.label(s.mainLabelId);
        Label sub = LiveState.child(main, s.subLabelId);
        JsonObject reply = StubServer.obj("liveId", s.liveId, "topic", s.topic, "liveType", 0, "background", fileUrl(s.background),
                "geoSwitch", s.geoSwitch, "platform", 0, "state", last == null ? LiveState.CLOSED : last.state(),
                "isShowGuide", last == null);
        if (main != null && sub != null) {
            reply.add("label", StubServer.obj("mainId", main.labelId, "mainName", main.name, "subId", sub.labelId, "subName", sub.name));
        }
        if (s.coverImage != null) {
            reply.add("cover", StubServer.obj("image", fileUrl(s.coverImage), "state", 0));
        }
        return reply;
    }

    /**
     * Stores what is sent (topic, label ids, geoSwitch, background or coverImage as the caller's
     * upload keys); a background also becomes that of the caller's room in liveId, else of its open room.
     */
    private Object saveSettings(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        Settings s = live.settings(user.userId);
        String mainId = r.param("mainLabelId");
        if (mainId != null) {
            int main = r.intParam("mainLabelId", 0);
            int sub = r.intParam("subLabelId", 0);
            if ((main != 0 || sub != 0) && LiveState.child(live.label(main), sub) == null) {
                throw new ApiError(ApiError.BAD_PARAM, "标签不存在");
            }
            s.mainLabelId = main;
            s.subLabelId = sub;
        }
        String background = ownUpload(user, r.param("background"));
        String cover = ownUpload(user, r.param("coverImage"));
        if (r.param("topic") != null) {
            s.topic = r.param("topic");
        }
        if (r.param("geoSwitch") != null) {
            s.geoSwitch = r.flag("geoSwitch");
        }
        if (background != null) {
            s.background = background;
            Room open = r.param("liveId") == null ? live.openRoomOf(user.userId) : room(r.param("liveId"));
            if (open != null && open.ownerId != user.userId) {
                throw new ApiError(NOT_OWNER, "只有房主可以设置");
            }
            if (open != null) {
                open.background = background;
            }
        }
        if (cover != null) {
            s.coverImage = cover;
        }
        return new JsonObject();
    }

    /** {"topic"}: one of the topics, at random; {} when there are none. */
    private Object topic(StubRequest r) {
        StubServer.authorize(state, r);
        List<String> topics = live.topics();
        return topics.isEmpty() ? new JsonObject() : StubServer.obj("topic", topics.get(random.nextInt(topics.size())));
    }

    private Object labels() {
        JsonArray list = new JsonArray();
        for (Label l : live.labels()) {
            list.add(labelJson(l));
        }
        JsonObject reply = new JsonObject();
        reply.add("labels", list);
        return reply;
    }

    private Object labelChildren(StubRequest r) {
        Label main;
        try {
            main = live.label(Integer.parseInt(r.pathParam("labelId")));
        } catch (NumberFormatException e) {
            main = null;
        }
        if (main == null) {
            throw new ApiError(ApiError.NOT_FOUND, "标签不存在");
        }
        return labelJson(main);
    }

    /**
     * {"liveId"}: the caller's room opened from its settings (a topic is needed), at the location
     * sent when there is one; the caller's room that is still open when there is one.
     */
    private Object create(StubRequest r) {
        User user = certifiedUser(r);
        Room room = live.openRoomOf(user.userId);
        if (room == null) {
            Settings s = live.settings(user.userId);
            if (s.topic == null || s.topic.trim().isEmpty()) {
                throw new ApiError(ApiError.BAD_PARAM, "电台状态不能为空");
            }
            String location = r.param("");
            room = live.create(user.userId, LiveState.latLon(location) == null ? null : location, r.param("province"), r.param("city"));
        }
        return StubServer.obj("liveId", room.liveId);
    }

    // ---- one room

    /** LiveInfo of the room for the caller; with source=2, the room's LiveStatistic (its owner only). */
    private Object info(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        Room room = room(r.pathParam("liveId"));
        User owner = state.user(room.ownerId);
        if (r.intParam("source", 0) == 2) {
            if (room.ownerId != user.userId) {
                throw new ApiError(NOT_OWNER, "只有房主可以查看");
            }
            return StubServer.obj("background", fileUrl(room.background), "createdTime", room.createdTime,
                    "closedTime", room.open() ? System.currentTimeMillis() / 1000 : room.closedTime,
                    "giftValue", room.giftValue, "guestNumber", room.everJoined.size(),
                    "ownerName", owner.name, "lightNumber", room.lights);
        }
        int relationship = state.relationship(user.userId, owner.userId);
        JsonObject reply = StubServer.obj("liveId", room.liveId, "name", room.topic, "coverUrl", fileUrl(room.coverImage),
                "state", room.state(), "background", fileUrl(room.background), "banWords", room.banWordsText(),
                "giftValue", room.giftValue, "guestNumber", room.guests.size(), "relationship", relationship, "liveType", 0);
        Label main = live.label(room.mainLabelId);
        Label sub = LiveState.child(main, room.subLabelId);
        if (sub != null) {
            reply.add("label", StubServer.obj("mainId", main.labelId, "mainName", main.name, "subId", sub.labelId, "subName", sub.name));
        }
        reply.add("owner", StubServer.obj("userId", owner.userId, "name", owner.name, "avatar", owner.avatar,
                "gender", owner.gender, "relationship", relationship, "isMute", room.micMuted.contains(owner.userId),
                "isBanGift", state.levelSwitch(owner.userId, 3).isOpened));
        return reply;
    }

    /** Its owner ends the room. */
    private Object close(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        Room room = room(r.pathParam("liveId"));
        if (room.ownerId != user.userId) {
            throw new ApiError(NOT_OWNER, "只有房主可以结束电台");
        }
        live.close(room);
        return new JsonObject();
    }

    // ---- lists (LiveList: lives, start, end, hasMore; "start" is the offset)

    /** LiveIndexList: the open rooms, and on the first page the banners, the ranking and the main labels. */
    private Object index(StubRequest r) {
        StubServer.authorize(state, r);
        int start = r.intParam("start", 0);
        JsonObject reply = page(live.openRooms(), start);
        if (start == 0) {
            JsonArray ads = new JsonArray();
            for (LiveState.Banner b : live.banners()) {
                ads.add(StubServer.obj("adsId", b.ad.adsId, "imageUrl", b.ad.image, "linkUrl", b.ad.link, "title", b.ad.title,
                        "actionType", b.actionType, "userId", b.userId, "liveId", b.liveId));
            }
            reply.add("ads", ads);
            reply.add("rank", ranking());
            reply.add("labels", ((JsonObject) labels()).get("labels"));
            reply.add("lark", StubServer.obj("total", String.valueOf(state.lark().teamCount()), "imageUrl", state.cdnUrl(LiveState.LARK_IMAGE)));
        }
        return reply;
    }

    /** Open rooms with a location within NEARBY_KM of where the caller last was, nearest first. */
    private Object nearby(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        double[] here = LiveState.userPosition(user);
        List<Room> near = new ArrayList<>();
        Map<Room, Double> km = new HashMap<>();
        for (Room room : live.openRooms()) {
            double[] at = LiveState.latLon(room.location);
            if (here != null && at != null && room.ownerId != user.userId) {
                double d = LiveState.distanceKm(here, at);
                if (d <= NEARBY_KM) {
                    km.put(room, d);
                    near.add(room);
                }
            }
        }
        near.sort(Comparator.comparingDouble(km::get));
        return page(near, r.intParam("start", 0));
    }

    /** Open rooms of users live for the first time, newest first. */
    private Object fresh(StubRequest r) {
        StubServer.authorize(state, r);
        List<Room> list = new ArrayList<>();
        for (Room room : live.openRooms()) {
            if (!live.hadEarlierRoom(room)) {
                list.add(room);
            }
        }
        list.sort(Comparator.comparingLong((Room room) -> -room.createdTime).thenComparing(room -> -Long.parseLong(room.liveId)));
        return page(list, r.intParam("start", 0));
    }

    /** Open rooms of the users the caller follows; with isBrief=1, LiveFollowBriefList {count, lives: [{liveId, owner{avatar}}]}. */
    private Object followed(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        List<Room> list = new ArrayList<>();
        for (Room room : live.openRooms()) {
            if (state.follows(user.userId, room.ownerId)) {
                list.add(room);
            }
        }
        if (r.intParam("isBrief", 0) == 1) {
            JsonArray lives = new JsonArray();
            for (Room room : list) {
                JsonObject brief = StubServer.obj("liveId", room.liveId);
                brief.add("owner", StubServer.obj("avatar", state.user(room.ownerId).avatar));
                lives.add(brief);
            }
            JsonObject reply = StubServer.obj("count", list.size());
            reply.add("lives", lives);
            return reply;
        }
        return page(list, r.intParam("start", 0));
    }

    /** Open rooms of a main label (isMain=1) or of one of its sub-labels (subId). */
    private Object byLabel(StubRequest r) {
        StubServer.authorize(state, r);
        int mainId = r.intParam("mainId", 0);
        boolean whole = r.intParam("isMain", 0) == 1;
        int subId = r.intParam("subId", 0);
        List<Room> list = new ArrayList<>();
        for (Room room : live.openRooms()) {
            if (room.mainLabelId == mainId && (whole || room.subLabelId == subId)) {
                list.add(room);
            }
        }
        return page(list, r.intParam("start", 0));
    }

    /** The most listened open rooms, the caller's own left out (one page). */
    private Object recommends(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        List<Room> list = new ArrayList<>();
        for (Room room : live.openRooms()) {
            if (room.ownerId != user.userId) {
                list.add(room);
            }
        }
        return page(list, 0);
    }

    // ---- relations

    private Object relationship(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        return StubServer.obj("relationship", state.relationship(user.userId, other(r).userId));
    }

    // ---- helpers

    private User certifiedUser(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        if (!state.certified(user)) {
            throw new ApiError(NOT_CERTIFIED, "开电台需要先实名认证");
        }
        return user;
    }

    private Room room(String liveId) {
        Room room = live.room(liveId);
        if (room == null) {
            throw new ApiError(ApiError.NOT_FOUND, "电台不存在");
        }
        return room;
    }

    private User other(StubRequest r) {
        User other;
        try {
            other = state.user(Integer.parseInt(r.pathParam("userId")));
        } catch (NumberFormatException e) {
            other = null;
        }
        if (other == null) {
            throw new ApiError(ApiError.NOT_FOUND, "用户不存在");
        }
        return other;
    }

    /** The key when the user uploaded it; null when none is given; error 40400 for another's or a missing file. */
    private String ownUpload(User user, String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        if (state.upload(key) == null || !key.startsWith("u" + user.userId + "/")) {
            throw new ApiError(ApiError.NOT_FOUND, "文件不存在");
        }
        return key;
    }

    private String fileUrl(String key) {
        return key == null ? null : "http://" + state.qiniuHost() + "/" + key;
    }

    private JsonObject page(List<Room> rooms, int start) {
        int from = Math.max(0, Math.min(start, rooms.size()));
        int end = Math.min(rooms.size(), from + PAGE);
        JsonArray lives = new JsonArray();
        for (Room room : rooms.subList(from, end)) {
            lives.add(brief(room));
        }
        JsonObject reply = StubServer.obj("start", from, "end", end, "hasMore", end < rooms.size());
        reply.add("lives", lives);
        return reply;
    }

    /** LiveInfoBrief. */
    private JsonElement brief(Room room) {
        User owner = state.user(room.ownerId);
        Label main = live.label(room.mainLabelId);
        Label sub = LiveState.child(main, room.subLabelId);
        JsonObject brief = StubServer.obj("liveId", room.liveId, "topic", room.topic, "guestNumber", room.guests.size(),
                "coverImage", fileUrl(room.coverImage), "name", owner.name, "location", room.city,
                "mainLabelName", main == null ? null : main.name, "subLabelName", sub == null ? null : sub.name);
        brief.add("owner", StubServer.obj("userId", owner.userId, "name", owner.name, "gender", owner.gender));
        return brief;
    }

    /** LiveRankOwner list: the users given the most in gifts within RANK_WINDOW_MS, with their open room. */
    private JsonArray ranking() {
        long since = System.currentTimeMillis() - RANK_WINDOW_MS;
        Map<Integer, Long> received = new HashMap<>();
        for (LiveState.Gift g : live.gifts()) {
            if (g.time >= since) {
                received.merge(g.toUserId, g.value, Long::sum);
            }
        }
        List<Integer> top = new ArrayList<>(received.keySet());
        top.sort(Comparator.comparingLong((Integer id) -> -received.get(id)).thenComparingInt(id -> id));
        JsonArray rank = new JsonArray();
        for (Integer id : top.subList(0, Math.min(RANK_SIZE, top.size()))) {
            User u = state.user(id);
            Room open = live.openRoomOf(id);
            rank.add(StubServer.obj("userId", id, "name", u.name, "avatar", u.avatar, "liveId", open == null ? null : open.liveId));
        }
        return rank;
    }

    private static JsonObject labelJson(Label l) {
        JsonObject o = StubServer.obj("labelId", l.labelId, "name", l.name);
        JsonArray children = new JsonArray();
        for (Label c : l.children) {
            children.add(StubServer.obj("labelId", c.labelId, "name", c.name));
        }
        o.add("children", children);
        return o;
    }
}
