// Stands in for the backend's REST methods inside a live room (entering and leaving, the member list and cards, mic links, managers, mutes, kicks, ban words, voice categories, red envelopes, gifts with coins, video share) and for the live status of the socket's live pings.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import stubserver.BackendState.User;
import stubserver.LiveRoomState.Category;
import stubserver.LiveRoomState.Gift;
import stubserver.LiveRoomState.Room;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.StubRequest;

final class LiveRoomEndpoints {

    /** Guests per page of GET v1/lives/{liveId}/guests; the app reloads the list after "interval" seconds. */
    static final int GUEST_PAGE = 20;
    static final int GUEST_REFRESH_SECONDS = 10;
    /** Entering a closed room: the app opens the ended page. */
    static final int LIVE_ENDED = 20005;
    static final int NO_BALANCE = 40003;
    static final int NOT_ALLOWED = 40300;
    /** Entering while kicked: the app shows msg in a dialog. */
    static final int KICKED = 40301;

    private final BackendState state;
    private final LiveRoomState rooms;
    private final SocketServer socket;

    LiveRoomEndpoints(BackendState state, SocketServer socket) {
        this.state = state;
        this.rooms = state.liveRooms();
        this.socket = socket;
        socket.setLiveStatusSource(this::liveStatus);
    }

    void install(StubServer server) {
        server.route("POST", "v1/lives/{liveId}/guests", this::enter);
        server.route("DELETE", "v1/lives/{liveId}/guests", this::leave);
        server.route("GET", "v1/lives/{liveId}/guests", this::guests);
        server.route("DELETE", "v1/lives/{liveId}/guests/link/refuse", this::refuseLink);
        server.route("GET", "v1/lives/{liveId}/guests/{guestId}", this::guestDetail);
        server.route("POST", "v1/lives/{liveId}/guests/{guestId}/mic", this::mic);
        server.route("POST", "v1/lives/{liveId}/guests/{guestId}/ban", r -> ban(r, true));
        server.route("DELETE", "v1/lives/{liveId}/guests/{guestId}/ban", r -> ban(r, false));
        server.route("POST", "v1/lives/{liveId}/guests/{guestId}/kick", this::kick);
        server.route("GET", "v1/lives/{liveId}/guests/{guestId}/link", this::link);
        server.route("POST", "v1/lives/{liveId}/guests/{guestId}/link", this::link);
        server.route("DELETE", "v1/lives/{liveId}/guests/{guestId}/link", this::unlink);
        server.route("POST", "v1/lives/{liveId}/manager/{guestId}", this::appointManager);
        server.route("DELETE", "v1/lives/{liveId}/manager/{guestId}", this::removeManager);
        server.route("POST", "v1/lives/{liveId}/banwords", r -> banWord(r, true));
        server.route("DELETE", "v1/lives/{liveId}/banwords", r -> banWord(r, false));
        server.route("GET", "v1/lives/{liveId}/voice/categories", this::categories);
        server.route("POST", "v1/lives/{liveId}/voice/categories/{categoryId}", this::setCategory);
        server.route("GET", "v1/live/redpacket", this::redEnvelope);
        server.route("GET", "v1/gifts", this::gifts);
        server.route("POST", "v1/gifts/{giftId}/send", this::sendGift);
        server.route("POST", "v1/share/video", this::shareVideo);
    }

    // ---- the room

    /** The caller enters as a guest: its LiveGuest; a closed room is 20005, a kicked guest 40301. */
    private Object enter(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        Room room = room(r);
        if (room.state == LiveRoomState.CLOSED) {
            throw new ApiError(LIVE_ENDED, "直播已结束");
        }
        Long until = room.kicked.get(me);
        if (until != null && until > System.currentTimeMillis()) {
            throw new ApiError(KICKED, "你已被踢出直播间，暂时不能进入");
        }
        room.kicked.remove(me);
        if (me != room.ownerId) {
            state.live().join(room.liveId, me);
        }
        return member(room, me);
    }

    /** The caller leaves: off the mic too. */
    private Object leave(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        Room room = room(r);
        room.guests.remove(me);
        room.links.remove(me);
        room.micMuted.remove(me);
        room.invites.remove(me);
        return new JsonObject();
    }

    /** LiveGuestList from the offset "start": linked guests first, then the others in joining order. */
    private Object guests(StubRequest r) {
        StubServer.authorize(state, r);
        Room room = room(r);
        List<Integer> ordered = new ArrayList<>();
        for (int id : room.guests) {
            if (room.links.contains(id)) {
                ordered.add(id);
            }
        }
        for (int id : room.guests) {
            if (!room.links.contains(id)) {
                ordered.add(id);
            }
        }
        int start = Math.max(0, r.intParam("start", 0));
        int end = Math.min(ordered.size(), start + GUEST_PAGE);
        JsonArray list = new JsonArray();
        for (int i = start; i < end; i++) {
            list.add(member(room, ordered.get(i)));
        }
        return StubServer.obj("start", start, "end", end, "hasMore", end < ordered.size(),
                "interval", GUEST_REFRESH_SECONDS, "guests", list);
    }

    /** LiveGuestDetail with the actions the caller may take on that member (see interactSwitch). */
    private Object guestDetail(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        Room room = room(r);
        int guestId = guestId(r);
        JsonObject detail = member(room, guestId);
        User user = state.user(guestId);
        detail.addProperty("motto", user.motto);
        detail.addProperty("relationship", state.relationship(me, guestId));
        detail.add("interactSwitch", interactSwitch(room, me, guestId));
        return detail;
    }

    /**
     * Each state 1 undoes (leave the mic, dismiss, unban, —) and 2 does (to the mic, appoint, ban,
     * kick; kickState 2: already kicked); 0 hides the action. The owner acts on anyone, a manager on
     * guests that are not managers, a guest only on its own link (a manager may go to the mic).
     */
    private JsonObject interactSwitch(Room room, int me, int guestId) {
        int link = 0;
        int manager = 0;
        int ban = 0;
        int kick = 0;
        boolean inRoom = room.guests.contains(guestId);
        boolean owner = me == room.ownerId;
        if (guestId == room.ownerId) {
            // nothing to do to the owner
        } else if (owner || (room.managers.contains(me) && !room.managers.contains(guestId) && me != guestId)) {
            link = !inRoom ? 0 : room.links.contains(guestId) ? 1 : 2;
            manager = !owner ? 0 : room.managers.contains(guestId) ? 1 : 2;
            ban = room.banned.contains(guestId) ? 1 : 2;
            kick = room.kicked.containsKey(guestId) ? 2 : 1;
        } else if (me == guestId) {
            link = room.links.contains(me) ? 1 : room.managers.contains(me) ? 2 : 0;
        }
        JsonObject o = new JsonObject();
        o.addProperty("linkState", link);
        o.addProperty("managerState", manager);
        o.addProperty("banState", ban);
        o.addProperty("kickState", kick);
        return o;
    }

    /** {isMute}: a linked user's own mic, or the owner's. */
    private Object mic(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        Room room = room(r);
        int guestId = guestId(r);
        if (guestId != me && me != room.ownerId) {
            throw new ApiError(NOT_ALLOWED, "不能操作他人的麦克风");
        }
        if (r.flag("isMute")) {
            room.micMuted.add(guestId);
        } else {
            room.micMuted.remove(guestId);
        }
        return new JsonObject();
    }

    private Object ban(StubRequest r, boolean ban) {
        int me = StubServer.authorize(state, r).user.userId;
        Room room = room(r);
        int guestId = managed(room, me, guestId(r));
        if (ban) {
            room.banned.add(guestId);
        } else {
            room.banned.remove(guestId);
        }
        return new JsonObject();
    }

    /** {duration}: 1 five minutes, 2 thirty minutes, 3 this live; the guest is put out at once (socket 6149). */
    private Object kick(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        Room room = room(r);
        int guestId = managed(room, me, guestId(r));
        int duration = r.intParam("duration", 3);
        long until = duration == 1 ? System.currentTimeMillis() + 5 * 60_000L
                : duration == 2 ? System.currentTimeMillis() + 30 * 60_000L : Long.MAX_VALUE;
        room.kicked.put(guestId, until);
        room.guests.remove(guestId);
        room.links.remove(guestId);
        room.invites.remove(guestId);
        socket.forceQuitLive(guestId, "你已被踢出直播间");
        return new JsonObject();
    }

    /**
     * The owner or a manager asks a guest to the mic (an invite); a guest goes to the mic itself
     * when it was invited or is a manager.
     */
    private Object link(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        Room room = room(r);
        int guestId = guestId(r);
        if (guestId != me) {
            managed(room, me, guestId);
            if (!room.guests.contains(guestId)) {
                throw new ApiError(NOT_ALLOWED, "对方已不在直播间");
            }
            room.invites.add(guestId);
        } else if (room.invites.remove(me) || room.managers.contains(me)) {
            room.links.add(me);
        } else {
            throw new ApiError(NOT_ALLOWED, "需要声优邀请才能上麦");
        }
        return new JsonObject();
    }

    private Object unlink(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        Room room = room(r);
        int guestId = guestId(r);
        if (guestId != me) {
            managed(room, me, guestId);
        }
        room.links.remove(guestId);
        room.micMuted.remove(guestId);
        return new JsonObject();
    }

    private Object refuseLink(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        room(r).invites.remove(me);
        return new JsonObject();
    }

    /** Only the owner; a room keeps managerLimit managers, so the earliest may be replaced (lastManagerName). */
    private Object appointManager(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        Room room = ownRoom(r.pathParam("liveId"), me);
        int guestId = guestId(r);
        String last = null;
        if (!room.managers.contains(guestId) && room.managers.size() >= rooms.managerLimit()) {
            int earliest = room.managers.iterator().next();
            room.managers.remove(earliest);
            last = state.user(earliest).name;
        }
        room.managers.add(guestId);
        return StubServer.obj("lastManagerName", last);
    }

    private Object removeManager(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        ownRoom(r.pathParam("liveId"), me).managers.remove(guestId(r));
        return new JsonObject();
    }

    /** Only the owner: adds the word in "banWords", or removes it. */
    private Object banWord(StubRequest r, boolean add) {
        int me = StubServer.authorize(state, r).user.userId;
        Room room = ownRoom(r.pathParam("liveId"), me);
        String word = r.require("banWords");
        room.banWords.remove(word);
        if (add) {
            room.banWords.add(word);
        }
        return new JsonObject();
    }

    private Object categories(StubRequest r) {
        StubServer.authorize(state, r);
        Room room = room(r);
        JsonArray list = new JsonArray();
        for (Category c : rooms.categories(r.intParam("ownerGender", 1))) {
            list.add(StubServer.obj("voiceId", c.voiceId, "name", c.name, "isSelected", c.voiceId == room.voiceCategory));
        }
        return StubServer.obj("categories", list);
    }

    private Object setCategory(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        Room room = ownRoom(r.pathParam("liveId"), me);
        int categoryId = (int) Double.parseDouble(r.pathParam("categoryId"));
        User owner = state.user(me);
        boolean known = false;
        for (Category c : rooms.categories(owner.gender)) {
            known |= c.voiceId == categoryId;
        }
        if (!known) {
            throw new ApiError(ApiError.BAD_PARAM, "unknown category " + categoryId);
        }
        room.voiceCategory = categoryId;
        return new JsonObject();
    }

    /** LiveRedEnvelope of the room's countdown envelope (waitTime: seconds left), or no packet. */
    private Object redEnvelope(StubRequest r) {
        StubServer.authorize(state, r);
        Room room = rooms.room(r.require("liveId"));
        if (room == null || room.redEnvelope == null) {
            return StubServer.obj("currentTime", System.currentTimeMillis());
        }
        LiveRoomState.RedEnvelope e = room.redEnvelope;
        long left = Math.max(0, (e.opensAt - System.currentTimeMillis()) / 1000);
        User packager = state.user(e.packagerId);
        return StubServer.obj("currentTime", System.currentTimeMillis(),
                "packet", StubServer.obj("rpId", e.rpId, "type", e.type, "total", e.total, "waitTime", left),
                "packager", StubServer.obj("userId", packager.userId, "name", packager.name, "avatar", packager.avatar));
    }

    // ---- gifts

    /** GiftList: the catalogue's gifts by type (normal 1, effect 2, award 3). */
    private Object gifts(StubRequest r) {
        StubServer.authorize(state, r);
        return StubServer.obj("normal", giftJson(rooms.gifts(1)), "effect", giftJson(rooms.gifts(2)),
                "award", giftJson(rooms.gifts(3)));
    }

    /**
     * One gift to each receiver of the room: the owner, or linked guests; others are in offLink,
     * those who refuse gifts (level switch 3) in banGift. The sender pays for the ones that got it;
     * 40003 when the coins are short.
     */
    private Object sendGift(StubRequest r) {
        User sender = StubServer.authorize(state, r).user;
        Gift gift = rooms.gift((int) Double.parseDouble(r.pathParam("giftId")));
        if (gift == null) {
            throw new ApiError(ApiError.NOT_FOUND, "no such gift");
        }
        Room room = rooms.room(r.require("roomId"));
        if (room == null) {
            throw new ApiError(ApiError.NOT_FOUND, "no such live");
        }
        List<Integer> success = new ArrayList<>();
        List<Integer> offLink = new ArrayList<>();
        List<Integer> banGift = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(r.require("receivers")).getAsJsonArray()) {
            int id = e.getAsInt();
            if (id != room.ownerId && !room.links.contains(id)) {
                offLink.add(id);
            } else if (state.levelSwitch(id, 3).isOpened) {
                banGift.add(id);
            } else {
                success.add(id);
            }
        }
        int cost = gift.price * success.size();
        if (sender.balance < cost) {
            throw new ApiError(NO_BALANCE, "余额不足");
        }
        sender.balance -= cost;
        String orderId = null;
        for (int id : success) {
            User receiver = state.user(id);
            receiver.balance += gift.price;
            state.live().recordGift(room.liveId, sender.userId, id, gift.price);
            orderId = rooms.recordGift(sender.userId, id, gift.giftId, room.liveId);
        }
        return StubServer.obj("orderId", orderId, "balance", sender.balance, "success", success,
                "offLink", offLink, "banGift", banGift);
    }

    // ---- share

    /** Kept with the other shares (POST v1/share): source, channel and context. */
    private Object shareVideo(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        state.discovery().addShare(new Discovery.Share(me, r.param("context"), null, r.intParam("source", 0), r.intParam("channel", -1)));
        return new JsonObject();
    }

    // ---- socket live pings

    /** The live status a member's ping gets (LiveStatus fields); its lights count for the room. */
    private JsonObject liveStatus(long liveId, int userId, long lights) {
        Room room = rooms.room(String.valueOf(liveId));
        if (room == null) {
            return null;
        }
        room.lights += lights;
        return StubServer.obj("code", room.state, "guestNumber", room.guests.size(), "giftValue", room.giftValue,
                "banWords", room.banWordsText(), "isManager", room.managers.contains(userId),
                "isLinked", room.links.contains(userId));
    }

    // ---- helpers

    private Room room(StubRequest r) {
        Room room = rooms.room(r.pathParam("liveId"));
        if (room == null) {
            throw new ApiError(ApiError.NOT_FOUND, "no such live");
        }
        return room;
    }

    private Room ownRoom(String liveId, int me) {
        Room room = rooms.room(liveId);
        if (room == null) {
            throw new ApiError(ApiError.NOT_FOUND, "no such live");
        }
        if (room.ownerId != me) {
            throw new ApiError(NOT_ALLOWED, "只有声优可以操作");
        }
        return room;
    }

    /** The guest, when the caller is the owner, or a manager acting on a guest that is not one. */
    private int managed(Room room, int me, int guestId) {
        boolean allowed = me == room.ownerId
                || (room.managers.contains(me) && guestId != room.ownerId && !room.managers.contains(guestId));
        if (!allowed || guestId == me) {
            throw new ApiError(NOT_ALLOWED, "没有权限");
        }
        return guestId;
    }

    private static int guestId(StubRequest r) {
        return (int) Double.parseDouble(r.pathParam("guestId"));
    }

    /** A member as LiveGuest (and the owner of LiveInfo). */
    private JsonObject member(Room room, int userId) {
        User user = state.user(userId);
        if (user == null) {
            throw new ApiError(ApiError.NOT_FOUND, "no such user");
        }
        return StubServer.obj("userId", user.userId, "name", user.name, "avatar", user.avatar, "gender", user.gender,
                "isManager", room.managers.contains(userId), "isLink", room.links.contains(userId),
                "isMute", room.micMuted.contains(userId), "isBanGift", state.levelSwitch(userId, 3).isOpened);
    }

    private static JsonArray giftJson(List<Gift> gifts) {
        JsonArray list = new JsonArray();
        for (Gift g : gifts) {
            list.add(StubServer.obj("giftId", g.giftId, "name", g.name, "price", g.price, "style", 0, "mode", 0));
        }
        return list;
    }
}
