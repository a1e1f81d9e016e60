// Stands in for the backend's stored group chat rooms (members, room nicknames) and red envelopes (room packets and who grabbed how much).
package stubserver;

import com.tencent.imsdk.IMServerGroups;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Held by BackendState (reset with it); ChatRoomEndpoints reads and writes it under the state's lock. */
public final class ChatRooms {

    public static final class Member {
        public final int userId;
        /** The room nickname; "" when none is set. */
        public String nickname = "";
        public boolean showNickname;

        Member(int userId) {
            this.userId = userId;
        }
    }

    public static final class Room {
        public final String roomId;
        public String name;
        /** The icon's key on the upload host. */
        public String icon;
        public String notice = "";
        public int ownerId;
        /** In joining order; the owner first. */
        public final Map<Integer, Member> members = new LinkedHashMap<>();

        Room(String roomId) {
            this.roomId = roomId;
        }
    }

    public static final class Packet {
        public final int rpId;
        public final String roomId;
        public final int senderId;
        public final int money;
        public final int quantity;
        public final String content;
        /** Grabber -> amount, in grabbing order. */
        public final Map<Integer, Integer> grabbed = new LinkedHashMap<>();

        Packet(int rpId, String roomId, int senderId, int money, int quantity, String content) {
            this.rpId = rpId;
            this.roomId = roomId;
            this.senderId = senderId;
            this.money = money;
            this.quantity = quantity;
            this.content = content;
        }

        int left() {
            int sum = 0;
            for (int amount : grabbed.values()) {
                sum += amount;
            }
            return money - sum;
        }
    }

    private final Random random = new Random();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<Integer, Packet> packets = new LinkedHashMap<>();
    private int nextRoom;
    private int nextPacket;

    synchronized void reset() {
        rooms.clear();
        packets.clear();
        nextRoom = 1;
        nextPacket = 1;
    }

    /** A new room owned by ownerId with these other members, and its IM group. */
    public synchronized Room create(int ownerId, String name, String icon, List<Integer> memberIds) {
        Room room = new Room("room" + nextRoom++);
        room.name = name;
        room.icon = icon;
        room.ownerId = ownerId;
        room.members.put(ownerId, new Member(ownerId));
        rooms.put(room.roomId, room);
        IMServerGroups.create(room.roomId, name, String.valueOf(ownerId), new ArrayList<String>());
        invite(room, memberIds);
        return room;
    }

    /** Adds the users to the room and its IM group. */
    public synchronized void invite(Room room, List<Integer> userIds) {
        List<String> imIds = new ArrayList<>();
        for (int id : userIds) {
            room.members.putIfAbsent(id, new Member(id));
            imIds.add(String.valueOf(id));
        }
        IMServerGroups.addMembers(room.roomId, imIds);
    }

    /** Takes the user out of the room and its IM group; an owner hands the room to the next member, and the last one ends it. */
    public synchronized void remove(Room room, int userId) {
        room.members.remove(userId);
        IMServerGroups.removeMember(room.roomId, String.valueOf(userId));
        if (room.members.isEmpty()) {
            rooms.remove(room.roomId);
        } else if (room.ownerId == userId) {
            room.ownerId = room.members.keySet().iterator().next();
        }
    }

    public synchronized Room room(String roomId) {
        return rooms.get(roomId);
    }

    /** The rooms the user is a member of, oldest first. */
    public synchronized List<Room> roomsOf(int userId) {
        List<Room> list = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (room.members.containsKey(userId)) {
                list.add(room);
            }
        }
        return list;
    }

    public synchronized Packet addPacket(String roomId, int senderId, int money, int quantity, String content) {
        Packet packet = new Packet(nextPacket++, roomId, senderId, money, quantity, content);
        packets.put(packet.rpId, packet);
        return packet;
    }

    public synchronized Packet packet(int rpId) {
        return packets.get(rpId);
    }

    /** The grabber's share: the rest for the last one, else a random 1 .. twice the mean, leaving at least 1 for each one after. */
    synchronized int share(Packet packet) {
        int left = packet.left();
        int count = packet.quantity - packet.grabbed.size();
        if (count == 1) {
            return left;
        }
        int max = Math.min(2 * left / count, left - (count - 1));
        return 1 + random.nextInt(Math.max(1, max));
    }
}
