// Stands in for the backend's group chat room REST methods (create, info, update, my nickname, members, invite, remove, quit, my rooms) and room red envelopes (send and grab); rooms are mirrored into the IM stand-in's groups.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import stubserver.BackendState.User;
import stubserver.ChatRooms.Member;
import stubserver.ChatRooms.Packet;
import stubserver.ChatRooms.Room;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.StubRequest;

final class ChatRoomEndpoints {

    /** Not a member of the room, or not its owner. */
    static final int NOT_ALLOWED = 40300;
    /** Balance lower than the red envelope's money (the app then offers to recharge). */
    static final int BALANCE_TOO_LOW = 40003;
    /** ChatRoomInfo.memberType of the owner and of the others. */
    static final int OWNER = 1;
    static final int MEMBER = 2;

    private final BackendState state;

    ChatRoomEndpoints(BackendState state) {
        this.state = state;
    }

    void install(StubServer server) {
        server.route("POST", "v1/chatrooms", this::create);
        server.route("GET", "v1/chatrooms/{roomId}", this::info);
        server.route("PUT", "v1/chatrooms/{roomId}", this::update);
        server.route("GET", "v1/chatrooms/{roomId}/me", this::me);
        server.route("PUT", "v1/chatrooms/{roomId}/me", this::updateMe);
        server.route("GET", "v1/chatrooms/{roomId}/members", this::members);
        server.route("POST", "v1/chatrooms/{roomId}/members", this::invite);
        server.route("DELETE", "v1/chatrooms/{roomId}/members", this::removeOrLeave);
        server.route("GET", "v1/users/chatrooms", this::myRooms);
        server.route("POST", "v1/chatrooms/{roomId}/rp/send", this::sendPacket);
        server.route("PUT", "v1/chatrooms/{roomId}/rp/receive/{rpId}", this::grabPacket);
    }

    /** {name, icon, members: [userId]}: the caller owns the new room; its IM group is created with it. */
    private Object create(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        List<Integer> ids = userIds(r.require("members"));
        Room room = state.chatRooms().create(me.userId, r.require("name"), r.param("icon"), ids);
        return roomJson(room, me.userId);
    }

    private Object info(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        return roomJson(room(r), me.userId);
    }

    /** Any member may rename the room or change its icon, only the owner its notice; tips: [name tip, notice tip]. */
    private Object update(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Room room = memberRoom(r, me);
        String notice = r.param("notice");
        if (notice != null && room.ownerId != me.userId) {
            throw new ApiError(NOT_ALLOWED, "只有群主可以修改群公告");
        }
        String name = r.param("name");
        String icon = r.param("icon");
        if (name != null && !name.isEmpty()) {
            room.name = name;
        }
        if (icon != null && !icon.isEmpty()) {
            room.icon = icon;
        }
        if (notice != null) {
            room.notice = notice;
        }
        JsonArray tips = new JsonArray();
        if (name != null && !name.isEmpty() || notice != null) {
            tips.add(name == null || name.isEmpty() ? "" : me.name + "修改群名为" + name);
            tips.add(notice == null ? "" : me.name + "修改了群公告");
        }
        JsonObject reply = new JsonObject();
        reply.add("tips", tips);
        return reply;
    }

    private Object me(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Room room = memberRoom(r, me);
        Member m = room.members.get(me.userId);
        return StubServer.obj("nickname", m.nickname, "isShowNickname", m.showNickname,
                "memberType", room.ownerId == me.userId ? OWNER : MEMBER);
    }

    private Object updateMe(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Member m = memberRoom(r, me).members.get(me.userId);
        if (r.param("nickname") != null) {
            m.nickname = r.param("nickname");
        }
        if (r.param("isShowNickname") != null) {
            m.showNickname = r.flag("isShowNickname");
        }
        return new JsonObject();
    }

    /** The members, owner first; a member's nickname is the room nickname, else the user's name. */
    private Object members(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Room room = memberRoom(r, me);
        JsonArray members = new JsonArray();
        for (Member m : room.members.values()) {
            User u = state.user(m.userId);
            members.add(StubServer.obj("userId", m.userId, "name", u.name,
                    "nickname", m.nickname.isEmpty() ? u.name : m.nickname, "avatar", u.avatar, "gender", u.gender,
                    "memberType", room.ownerId == m.userId ? OWNER : MEMBER));
        }
        JsonObject reply = new JsonObject();
        reply.add("members", members);
        return reply;
    }

    /** {members: [userId]}: a member invites users into the room and its IM group. */
    private Object invite(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Room room = memberRoom(r, me);
        state.chatRooms().invite(room, userIds(r.require("members")));
        return new JsonObject();
    }

    /**
     * With "member": the owner removes that member. Without: the caller leaves; an owner who leaves
     * hands the room to the next member, and the last one to leave ends it.
     */
    private Object removeOrLeave(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Room room = memberRoom(r, me);
        int target = r.intParam("member", me.userId);
        if (target != me.userId && room.ownerId != me.userId) {
            throw new ApiError(NOT_ALLOWED, "只有群主可以移除成员");
        }
        if (!room.members.containsKey(target)) {
            throw new ApiError(ApiError.BAD_PARAM, "not a member: " + target);
        }
        state.chatRooms().remove(room, target);
        return new JsonObject();
    }

    /** ChatRoomList of the caller's rooms from "start", at most "limit" of them. */
    private Object myRooms(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        List<Room> list = state.chatRooms().roomsOf(me.userId);
        int start = Math.min(Math.max(0, r.intParam("start", 0)), list.size());
        int end = Math.min(list.size(), start + Math.max(0, r.intParam("limit", 20)));
        JsonArray rooms = new JsonArray();
        for (Room room : list.subList(start, end)) {
            rooms.add(roomJson(room, me.userId));
        }
        JsonObject reply = StubServer.obj("hasMore", end < list.size(), "roomTotal", list.size(), "start", start, "end", end);
        reply.add("rooms", rooms);
        return reply;
    }

    /** {money, quantity, content, icon}: the money leaves the sender's balance, to be shared by quantity grabbers. */
    private Object sendPacket(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Room room = memberRoom(r, me);
        int money = r.intParam("money", 0);
        int quantity = r.intParam("quantity", 0);
        if (quantity < 1 || quantity > 100 || money < quantity) {
            throw new ApiError(ApiError.BAD_PARAM, "bad money " + money + " or quantity " + quantity);
        }
        if (me.balance < money) {
            throw new ApiError(BALANCE_TOO_LOW, "余额不足");
        }
        me.balance -= money;
        Packet packet = state.chatRooms().addPacket(room.roomId, me.userId, money, quantity, r.param("content"));
        return StubServer.obj("balance", me.balance, "rpId", packet.rpId);
    }

    /** A member's share of one of the room's packets, once each; tips: what the room is told. */
    private Object grabPacket(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Room room = memberRoom(r, me);
        Packet packet = state.chatRooms().packet(Integer.parseInt(r.pathParam("rpId")));
        if (packet == null || !packet.roomId.equals(room.roomId)) {
            throw new ApiError(ApiError.NOT_FOUND, "no such red envelope");
        }
        if (packet.grabbed.containsKey(me.userId)) {
            throw new ApiError(ApiError.BAD_PARAM, "你已经领过这个红包了");
        }
        if (packet.grabbed.size() == packet.quantity) {
            throw new ApiError(ApiError.BAD_PARAM, "红包已被领完");
        }
        int money = state.chatRooms().share(packet);
        packet.grabbed.put(me.userId, money);
        me.balance += money;
        String sender = state.user(packet.senderId).name;
        JsonArray tips = new JsonArray();
        tips.add(me.name + "领取了" + sender + "的红包");
        if (packet.grabbed.size() == packet.quantity) {
            tips.add(sender + "的红包已被领完");
        }
        JsonObject reply = StubServer.obj("money", money, "balance", me.balance);
        reply.add("tips", tips);
        return reply;
    }

    private Room room(StubRequest r) {
        Room room = state.chatRooms().room(r.pathParam("roomId"));
        if (room == null) {
            throw new ApiError(ApiError.NOT_FOUND, "no such room");
        }
        return room;
    }

    private Room memberRoom(StubRequest r, User me) {
        Room room = room(r);
        if (!room.members.containsKey(me.userId)) {
            throw new ApiError(NOT_ALLOWED, "你不是群成员");
        }
        return room;
    }

    /** ChatRoomInfo as the caller sees it; the icon is served by the upload host. */
    private JsonObject roomJson(Room room, int userId) {
        String icon = room.icon == null || room.icon.isEmpty() ? "" : "http://" + state.qiniuHost() + "/" + room.icon;
        int type = !room.members.containsKey(userId) ? 0 : room.ownerId == userId ? OWNER : MEMBER;
        return StubServer.obj("roomId", room.roomId, "name", room.name, "icon", icon, "notice", room.notice,
                "ownerId", room.ownerId, "memberTotal", room.members.size(), "memberType", type);
    }

    /** The user ids of a JSON array such as "[10002,10003]"; each must be a user. */
    private List<Integer> userIds(String json) {
        List<Integer> ids = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                ids.add(e.getAsInt());
            }
        } catch (RuntimeException e) {
            throw new ApiError(ApiError.BAD_PARAM, "members is not a list of user ids");
        }
        for (int id : ids) {
            if (state.user(id) == null) {
                throw new ApiError(ApiError.BAD_PARAM, "no user " + id);
            }
        }
        return ids;
    }
}
