// Stands in for the backend's call methods: REST v1/users/call/{userId}/permission, v1/users/call/records (reported partners from DiscoveryEndpoints' reports), v1/users/garrotor/permission, v1/sys/settings/garrotor; and the socket's random-match calls 5121..5131, which pair two waiting users.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.BackendState.User;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.StubRequest;

/**
 * Random match: a user's 5121 puts it in the waiting pool (5122 back); two waiting users that were
 * not each other's last partner are paired at once (5123 to both, each with the other's profile
 * under an alias). Changing partner (5125) or leaving (5131) ends the match: the other side gets
 * 5127 and waits again. Lighting up (5128) reveals the user to the other side (5129, 5130).
 */
public final class CallEndpoints {

    public static final int MATCH_START = 5121;
    public static final int MATCH_STARTED = 5122;
    public static final int MATCH_CREATED = 5123;
    public static final int MATCH_JOINED = 5124;
    public static final int MATCH_CHANGE = 5125;
    public static final int MATCH_CHANGED = 5126;
    public static final int MATCH_CHANGE_NOTIFY = 5127;
    public static final int MATCH_LIGHT = 5128;
    public static final int MATCH_LIT = 5129;
    public static final int MATCH_LIGHT_NOTIFY = 5130;
    public static final int MATCH_LEAVE = 5131;
    /** GET v1/users/garrotor/permission: the user is sealed off random matches. */
    public static final int SEALED = 20020;

    public static final class Match {
        public final long callId;
        public final int userA;
        public final int userB;
        public final String channelId;
        public final long startedAt = System.currentTimeMillis();
        public long endedAt;
        public int endedBy;
        /** Users that reported joining the channel (5124). */
        public final Set<Integer> joined = new LinkedHashSet<>();
        /** Users that lit up (5128). */
        public final Set<Integer> lit = new LinkedHashSet<>();

        Match(long callId, int userA, int userB) {
            this.callId = callId;
            this.userA = userA;
            this.userB = userB;
            this.channelId = "match" + callId;
        }

        public boolean has(int userId) {
            return userId == userA || userId == userB;
        }

        public int other(int userId) {
            return userId == userA ? userB : userA;
        }
    }

    /** One POST v1/spam. */
    private final BackendState state;
    private final SocketServer socket;
    private final Set<Integer> waiting = new LinkedHashSet<>();
    private final Map<Integer, Integer> lastPartner = new HashMap<>();
    private final List<Match> matches = new ArrayList<>();
    private final Map<Integer, String> sealed = new HashMap<>();
    private long nextCallId = 2000001;
    /** Seconds a waiting user is told to expect, and the seconds after which a match may light up. */
    public int expectedWait;
    public int beatTime;
    public final List<String> hints = new ArrayList<>();
    /** While lark is on (MainState.larkSwitch): the match screen's way into a lark team, shown after larkWait seconds of matching. */
    public static final String LARK_TEXT = "去K歌组队";
    public int larkWait;

    CallEndpoints(BackendState state, SocketServer socket) {
        this.state = state;
        this.socket = socket;
        socket.matches = this;
        reset();
    }

    void install(StubServer server) {
        server.route("GET", "v1/users/call/{userId}/permission", this::callPermission);
        server.route("GET", "v1/users/call/records", this::records);
        server.route("GET", "v1/users/garrotor/permission", this::matchPermission);
        server.route("GET", "v1/sys/settings/garrotor", r -> settings());
    }

    /** Forgets the pool, matches, seals and settings (with SocketServer.reset); match ids are not reused. */
    void reset() {
        synchronized (state) {
            waiting.clear();
            lastPartner.clear();
            matches.clear();
            sealed.clear();
            hints.clear();
            expectedWait = 30;
            beatTime = 60;
            larkWait = 60;
        }
    }

    // ---- what tests read and do

    public List<Match> matches() {
        synchronized (state) {
            return new ArrayList<>(matches);
        }
    }

    public List<Integer> waiting() {
        synchronized (state) {
            return new ArrayList<>(waiting);
        }
    }

    /** The user's GET v1/users/garrotor/permission fails with 20020 and msg; null lifts it. */
    public void seal(int userId, String msg) {
        synchronized (state) {
            if (msg == null) {
                sealed.remove(userId);
            } else {
                sealed.put(userId, msg);
            }
        }
    }

    /** A packet from userId, as its connection would send it (the other side of a test's match). */
    public void as(int userId, int msgType, Object... fields) {
        synchronized (state) {
            handle(userId, msgType, SocketServer.packet(msgType, fields));
        }
    }

    // ---- socket

    /** Called by SocketServer (under the state lock) for packets of authorised connections. */
    void handle(int userId, int type, JsonObject p) {
        Match match = activeMatch(userId);
        switch (type) {
            case MATCH_START:
                if (match != null) {
                    end(match, userId);
                }
                waiting.add(userId);
                socket.push(userId, SocketServer.packet(MATCH_STARTED, "code", 0, "costTime", expectedWait,
                        "hint", hints, "csn", p.has("csn") ? p.get("csn").getAsString() : null));
                pair(userId);
                break;
            case MATCH_JOINED:
                if (match != null) {
                    match.joined.add(userId);
                }
                break;
            case MATCH_CHANGE:
                // also the 20 s resend of a user still waiting
                if (match != null) {
                    end(match, userId);
                }
                waiting.add(userId);
                socket.push(userId, SocketServer.packet(MATCH_CHANGED, "code", 0, "costTime", expectedWait, "hint", hints));
                pair(userId);
                break;
            case MATCH_LIGHT:
                if (match == null) {
                    socket.push(userId, SocketServer.packet(MATCH_LIT, "code", ApiError.NOT_FOUND, "msg", "匹配已结束",
                            "callId", p.has("callId") ? p.get("callId").getAsLong() : 0));
                } else {
                    match.lit.add(userId);
                    socket.push(userId, SocketServer.packet(MATCH_LIT, "code", 0, "callId", match.callId));
                    socket.push(match.other(userId), SocketServer.packet(MATCH_LIGHT_NOTIFY, "code", 0, "callId", match.callId));
                }
                break;
            case MATCH_LEAVE:
                waiting.remove(userId);
                if (match != null) {
                    end(match, userId);
                }
                break;
            default:
        }
    }

    /** The match ends; the other side is told (5127) and waits again. */
    private void end(Match match, int byUserId) {
        match.endedAt = System.currentTimeMillis();
        match.endedBy = byUserId;
        int other = match.other(byUserId);
        waiting.add(other);
        socket.push(other, SocketServer.packet(MATCH_CHANGE_NOTIFY, "code", 0, "callId", match.callId,
                "costTime", expectedWait, "hint", hints));
        pair(other);
    }

    private void pair(int userId) {
        if (!waiting.contains(userId)) {
            return;
        }
        for (int other : waiting) {
            Integer last = lastPartner.get(userId);
            if (other == userId || (last != null && last == other) || state.user(other) == null || state.user(userId) == null) {
                continue;
            }
            waiting.remove(userId);
            waiting.remove(other);
            lastPartner.put(userId, other);
            lastPartner.put(other, userId);
            Match match = new Match(nextCallId++, userId, other);
            matches.add(match);
            created(match, userId);
            created(match, other);
            return;
        }
    }

    private void created(Match match, int to) {
        User u = state.user(match.other(to));
        JsonObject p = SocketServer.packet(MATCH_CREATED, "code", 0, "callId", match.callId, "channelId", match.channelId,
                "beatTime", beatTime, "isShowEditTagAlert", false);
        JsonObject user = StubServer.obj("userId", u.userId, "name", u.name, "avatar", u.avatar,
                "nickname", "#" + (match.callId % 10000), "gender", u.gender,
                "relationship", state.relationship(to, u.userId), "city", u.city, "birthday", u.birthday);
        user.add("labels", new JsonArray());
        p.add("user", user);
        socket.push(to, p);
    }

    private Match activeMatch(int userId) {
        for (Match m : matches) {
            if (m.endedAt == 0 && m.has(userId)) {
                return m;
            }
        }
        return null;
    }

    // ---- REST

    /** {callPrice} of the callee; error for oneself or an unknown user. */
    private Object callPermission(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        User callee = state.user(parse(r.pathParam("userId")));
        if (callee == null) {
            throw new ApiError(ApiError.NOT_FOUND, "用户不存在");
        }
        if (callee.userId == me) {
            throw new ApiError(ApiError.BAD_PARAM, "不能呼叫自己");
        }
        return StubServer.obj("callPrice", callee.callPrice);
    }

    /** CallHistoryList: the caller's random matches that both sides joined, newest first. */
    private Object records(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        JsonArray users = new JsonArray();
        for (int i = matches.size() - 1; i >= 0; i--) {
            Match m = matches.get(i);
            User u = state.user(m.other(me));
            if (!m.has(me) || m.joined.size() < 2 || u == null) {
                continue;
            }
            long seconds = ((m.endedAt == 0 ? System.currentTimeMillis() : m.endedAt) - m.startedAt) / 1000;
            boolean reported = false;
            for (Discovery.Report report : state.discovery().reports()) {
                reported |= report.reporterId == me && report.identification.equals(String.valueOf(u.userId));
            }
            boolean lit = m.lit.contains(u.userId);
            users.add(StubServer.obj("callId", String.valueOf(m.callId), "duration", String.format("%02d:%02d", seconds / 60, seconds % 60),
                    "userId", u.userId, "gender", u.gender, "isLight", lit ? 1 : 0, "startTime", m.startedAt / 1000,
                    "avatar", lit ? u.avatar : null, "name", lit ? u.name : "#" + (m.callId % 10000),
                    "isLiked", state.follows(me, u.userId), "isReported", reported));
        }
        JsonObject reply = new JsonObject();
        reply.add("users", users);
        return reply;
    }

    private Object matchPermission(StubRequest r) {
        String msg = sealed.get(StubServer.authorize(state, r).user.userId);
        if (msg != null) {
            throw new ApiError(SEALED, msg);
        }
        return new JsonObject();
    }

    /** GarrotorSettings: the tip texts (left out while there are none) and the lark shortcut. */
    private Object settings() {
        JsonObject reply = new JsonObject();
        if (!hints.isEmpty()) {
            reply.add("confirmText", StubServer.GSON.toJsonTree(hints));
            reply.add("infiniteText", StubServer.GSON.toJsonTree(hints));
        }
        reply.add("changeReason", StubServer.obj("infinite", new JsonArray(), "confirm", new JsonArray()));
        reply.add("lark", StubServer.obj("isOpened", state.main.larkSwitch, "text", LARK_TEXT, "wait", larkWait));
        return reply;
    }

    /** LikeUserModel: the caller now follows the user; relationship as the caller sees it. */
    private static int parse(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.BAD_PARAM, "bad userId");
        }
    }
}
