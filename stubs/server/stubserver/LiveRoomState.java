// Stands in for the backend's state inside live rooms: members, managers, mic links and invites, mutes, kicks, ban words, voice categories, gifts and coins, lights, and red envelopes (the rooms themselves are LiveState's, one per liveId).
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read and changed under the BackendState lock (the REST handlers hold it; tests seed through the
 * synchronized methods here).
 */
public final class LiveRoomState {

    /** LiveInfo.state / LiveStatus.code. */
    public static final int ON_LIVE = 0;
    public static final int PAUSED = 1;
    public static final int CLOSED = 2;

    /** Each is a LiveState.Room (one room per liveId): LiveState opens and closes it. */
    public static class Room {
        public final String liveId;
        public final int ownerId;
        public int state = ON_LIVE;
        /** The room's background: the key of an upload (Qiniu stand-in), or null. */
        public String background;
        public final List<String> banWords = new ArrayList<>();
        public long giftValue;
        public long lights;
        public int voiceCategory;
        /** Guests in the room now (the owner is not one), in joining order. */
        public final Set<Integer> guests = new LinkedHashSet<>();
        public final Set<Integer> managers = new LinkedHashSet<>();
        public final Set<Integer> links = new LinkedHashSet<>();
        /** Guests the owner or a manager asked to the mic, until they link or refuse. */
        public final Set<Integer> invites = new LinkedHashSet<>();
        /** Guests who may not chat (ban). */
        public final Set<Integer> banned = new LinkedHashSet<>();
        /** Linked users whose mic is muted. */
        public final Set<Integer> micMuted = new LinkedHashSet<>();
        /** Kicked guests: the time until which they may not enter (Long.MAX_VALUE: this live). */
        public final Map<Integer, Long> kicked = new HashMap<>();
        /** The countdown red envelope the owner put in the room, or null. */
        public RedEnvelope redEnvelope;

        Room(String liveId, int ownerId) {
            this.liveId = liveId;
            this.ownerId = ownerId;
        }

        public String banWordsText() {
            return String.join(",", banWords);
        }
    }

    public static final class Gift {
        public final int giftId;
        /** GET v1/gifts giftType: 1 normal, 2 effect, 3 award. */
        public final int type;
        public final String name;
        public final int price;

        Gift(int giftId, int type, String name, int price) {
            this.giftId = giftId;
            this.type = type;
            this.name = name;
            this.price = price;
        }
    }

    public static final class GiftSent {
        public final String orderId;
        public final int senderId;
        public final int receiverId;
        public final int giftId;
        public final String roomId;

        GiftSent(String orderId, int senderId, int receiverId, int giftId, String roomId) {
            this.orderId = orderId;
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.giftId = giftId;
            this.roomId = roomId;
        }
    }

    public static final class RedEnvelope {
        public final int rpId;
        public final int packagerId;
        /** LivePacket.type: 3 a countdown envelope. */
        public final int type;
        public final int total;
        public final long opensAt;

        RedEnvelope(int rpId, int packagerId, int type, int total, long opensAt) {
            this.rpId = rpId;
            this.packagerId = packagerId;
            this.type = type;
            this.total = total;
            this.opensAt = opensAt;
        }
    }

    public static final class Category {
        public final int voiceId;
        public final int gender;
        public final String name;

        Category(int voiceId, int gender, String name) {
            this.voiceId = voiceId;
            this.gender = gender;
            this.name = name;
        }
    }

    private final BackendState state;
    private final Map<Integer, Gift> gifts = new LinkedHashMap<>();
    private final List<GiftSent> giftsSent = new ArrayList<>();
    private final List<Category> categories = new ArrayList<>();
    private int managerLimit;
    private int nextRpId;

    LiveRoomState(BackendState state) {
        this.state = state;
    }

    void reset() {
        gifts.clear();
        giftsSent.clear();
        categories.clear();
        managerLimit = 1;
        nextRpId = 1;
    }

    /** A room the owner runs now, opened as LiveState opens it (name: its topic), with a numeric id as the socket's live pings send. */
    public Room openRoom(int ownerId, String name) {
        return state.live().openRoom(ownerId, name, 0, 0, null);
    }

    /** LiveState's room of that id. */
    public Room room(String liveId) {
        return state.live().room(liveId);
    }

    /** A gift of the catalogue of GET v1/gifts. */
    public Gift addGift(int giftId, int type, String name, int price) {
        synchronized (state) {
            Gift gift = new Gift(giftId, type, name, price);
            gifts.put(giftId, gift);
            return gift;
        }
    }

    public List<GiftSent> giftsSent() {
        synchronized (state) {
            return new ArrayList<>(giftsSent);
        }
    }

    /** A voice category an owner of this gender may give the room. */
    public Category addCategory(int voiceId, int gender, String name) {
        synchronized (state) {
            Category category = new Category(voiceId, gender, name);
            categories.add(category);
            return category;
        }
    }

    /** The owner puts a countdown red envelope of total coins in the room, opening in waitSeconds. */
    public RedEnvelope putRedEnvelope(String liveId, int total, int waitSeconds) {
        synchronized (state) {
            Room room = room(liveId);
            room.redEnvelope = new RedEnvelope(nextRpId++, room.ownerId, 3, total,
                    System.currentTimeMillis() + waitSeconds * 1000L);
            return room.redEnvelope;
        }
    }

    /** How many managers a room keeps; appointing one more replaces the earliest. */
    public void setManagerLimit(int limit) {
        synchronized (state) {
            managerLimit = limit;
        }
    }

    // ---- for the endpoints (caller holds the lock)

    Gift gift(int giftId) {
        return gifts.get(giftId);
    }

    List<Gift> gifts(int type) {
        List<Gift> list = new ArrayList<>();
        for (Gift gift : gifts.values()) {
            if (gift.type == type) {
                list.add(gift);
            }
        }
        return list;
    }

    List<Category> categories(int gender) {
        List<Category> list = new ArrayList<>();
        for (Category category : categories) {
            if (category.gender == gender) {
                list.add(category);
            }
        }
        return list;
    }

    int managerLimit() {
        return managerLimit;
    }

    String recordGift(int senderId, int receiverId, int giftId, String roomId) {
        GiftSent sent = new GiftSent(state.randomHex(8), senderId, receiverId, giftId, roomId);
        giftsSent.add(sent);
        return sent.orderId;
    }
}
