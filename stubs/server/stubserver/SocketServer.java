// Stands in for the app's TCP socket backend (CoreService's server): auth 4353, ping 4609, heartbeat 4355, one-to-one calls 4865/4868/4870/4871, and pushes 5633, 5634, 4896, 5377, 6149.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.BackendState.Session;
import stubserver.BackendState.User;

/**
 * Packets are JSON objects with "msgType" (framing in {@link SocketFrames}). Everything runs under
 * the BackendState lock, like the REST handlers, so tests may call any method at any time. A push
 * to a user without an authorised connection is dropped (no offline queue).
 */
public final class SocketServer {

    // client -> server
    public static final int AUTH = 4353;
    public static final int HEARTBEAT = 4355;
    public static final int PING = 4609;
    public static final int CALL_REQUEST = 4865;
    public static final int CALL_ANSWER = 4868;
    public static final int CALL_CANCEL = 4870;
    public static final int CALL_CANCEL_REASON = 4871;
    // server -> client
    public static final int AUTH_RESULT = 4354;
    public static final int PONG = 4610;
    public static final int CALL_START_RESPONSE = 4866;
    public static final int CALL_NOTIFY = 4867;
    public static final int CALL_CREATED = 4869;
    public static final int CALL_STOP = 4872;
    public static final int CALL_HISTORY = 4896;
    public static final int LARK_INVITE = 5377;
    public static final int RELATIONSHIP = 5633;
    public static final int GREETING_LIKE = 5634;
    public static final int LIVE_QUIT = 6149;

    public static final int TOKEN_EXPIRED = 40101;
    public static final int AUTH_FAILED = 40104;
    public static final int CALL_BAD_CALLEE = 40001;
    public static final int CALL_NO_BALANCE = 40200;
    public static final int CALL_NO_USER = 40400;
    public static final int CALL_BUSY = 40900;

    /** CallStopNotify.state: 1 caller hung up, 2 callee hung up, 3 not answered. */
    public static final int STOP_BY_CALLER = 1;
    public static final int STOP_BY_CALLEE = 2;
    public static final int STOP_UNANSWERED = 3;
    /** CallHistoryNotify.finishType as this stand-in sends it. */
    public static final int FINISH_TALKED = 1;
    public static final int FINISH_CANCELLED = 2;
    public static final int FINISH_REJECTED = 3;

    public static final class Call {
        public static final int RINGING = 0;
        public static final int TALKING = 1;
        public static final int ENDED = 2;

        public final long callId;
        public final int callerId;
        public final int calleeId;
        public final long startedAt = System.currentTimeMillis();
        public int state = RINGING;
        public String channelId;
        public long acceptedAt;
        public long endedAt;
        public int endedBy;
        /** The callee's reject message, or the 4871 reason of the side that ended it. */
        public String endReason;
        /** Users that reported joining the channel (4870 while talking). */
        public final Set<Integer> joined = new LinkedHashSet<>();

        Call(long callId, int callerId, int calleeId) {
            this.callId = callId;
            this.callerId = callerId;
            this.calleeId = calleeId;
        }

        boolean has(int userId) {
            return userId == callerId || userId == calleeId;
        }

        int other(int userId) {
            return userId == callerId ? calleeId : callerId;
        }
    }

    public static final class LiveRoom {
        public final long liveId;
        public final int ownerId;
        /** LiveStatus.code: 0 on live, 1 paused, 2 closed (the app leaves the room). */
        public int state;
        public String msg;
        public String banWords;
        public long giftValue;
        /** Sum of the lightNumber of all live pings. */
        public long lights;

        LiveRoom(long liveId, int ownerId) {
            this.liveId = liveId;
            this.ownerId = ownerId;
        }
    }

    /** One packet as received from or sent to a connection; userId 0 before auth. */
    public static final class Logged {
        public final long time = System.currentTimeMillis();
        public final int userId;
        public final boolean incoming;
        public final JsonObject packet;

        Logged(int userId, boolean incoming, JsonObject packet) {
            this.userId = userId;
            this.incoming = incoming;
            this.packet = packet.deepCopy();
        }

        @Override
        public String toString() {
            return (incoming ? "<- " : "-> ") + userId + " " + packet;
        }
    }

    private final BackendState state;
    private final List<Conn> conns = new ArrayList<>();
    private final Map<Integer, Conn> byUser = new HashMap<>();
    private final Map<Long, Call> calls = new LinkedHashMap<>();
    private final Map<Long, LiveRoom> lives = new HashMap<>();
    private final Map<Integer, long[]> greetCounts = new HashMap<>();
    private final Map<Integer, JsonObject> lastGreet = new HashMap<>();
    private final List<Logged> log = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;
    private long nextCallId = 1000001;
    private LiveStatusSource liveStatusSource;

    /** The live status (LiveStatus fields) of a room's member for its ping, given the lights it reports; null: none kept. */
    public interface LiveStatusSource {
        JsonObject status(long liveId, int userId, long lights);
    }

    void setLiveStatusSource(LiveStatusSource source) {
        liveStatusSource = source;
    }

    public SocketServer(BackendState state) {
        this.state = state;
        state.addRelationListener(this::relationChanged);
    }

    // ---- lifecycle

    public SocketServer start() throws IOException {
        synchronized (state) {
            if (serverSocket == null) {
                ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
                serverSocket = ss;
                daemon(() -> acceptLoop(ss), "stub-socket-accept").start();
            }
            return this;
        }
    }

    public int port() {
        synchronized (state) {
            if (serverSocket == null) {
                throw new IllegalStateException("socket server not started");
            }
            return serverSocket.getLocalPort();
        }
    }

    /** "127.0.0.1:<port>", the form of v1/sys/service tcpServers. */
    public String hostPort() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        synchronized (state) {
            if (serverSocket != null) {
                close(serverSocket);
                serverSocket = null;
            }
            for (Conn c : new ArrayList<>(conns)) {
                dropConn(c);
            }
        }
    }

    /** Closes all connections and forgets calls, live rooms, greeting counts and the packet log. */
    public void reset() {
        synchronized (state) {
            for (Conn c : new ArrayList<>(conns)) {
                dropConn(c);
            }
            calls.clear();
            lives.clear();
            greetCounts.clear();
            lastGreet.clear();
            log.clear();
            nextCallId = 1000001;
        }
    }

    // ---- what tests read

    /** Users with an authorised open connection, ascending. */
    public List<Integer> connectedUsers() {
        synchronized (state) {
            return new ArrayList<>(new TreeSet<>(byUser.keySet()));
        }
    }

    public boolean isConnected(int userId) {
        synchronized (state) {
            return byUser.containsKey(userId);
        }
    }

    /** The packets received from this user's connections (the auth packet included), oldest first. */
    public List<JsonObject> received(int userId) {
        return packets(userId, true, -1);
    }

    public List<JsonObject> received(int userId, int msgType) {
        return packets(userId, true, msgType);
    }

    /** The packets written to this user's connections, oldest first. */
    public List<JsonObject> sent(int userId) {
        return packets(userId, false, -1);
    }

    public List<JsonObject> sent(int userId, int msgType) {
        return packets(userId, false, msgType);
    }

    /** Every packet in and out, oldest first. */
    public List<Logged> log() {
        return new ArrayList<>(log);
    }

    /** Waits until at least count packets of msgType (-1 any) came from the user; false on timeout. */
    public boolean awaitReceived(int userId, int msgType, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (packets(userId, true, msgType).size() < count) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Waits until the user has an authorised connection; false on timeout. */
    public boolean awaitConnected(int userId, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!isConnected(userId)) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Closes the user's connections (the app sees the connection drop and reconnects). */
    public void disconnect(int userId) {
        synchronized (state) {
            for (Conn c : new ArrayList<>(conns)) {
                if (c.userId == userId) {
                    dropConn(c);
                }
            }
        }
    }

    public Call call(long callId) {
        synchronized (state) {
            return calls.get(callId);
        }
    }

    public List<Call> calls() {
        synchronized (state) {
            return new ArrayList<>(calls.values());
        }
    }

    public LiveRoom liveRoom(long liveId) {
        synchronized (state) {
            return lives.get(liveId);
        }
    }

    // ---- what tests do (each as the backend would on its own)

    /** Sends any packet to the user's connection; false when the user has none. */
    public boolean push(int userId, JsonObject packet) {
        synchronized (state) {
            Conn c = byUser.get(userId);
            return c != null && c.send(packet);
        }
    }

    /** 5633: toUserId's relationship to friendId changed (RelationType codes, e.g. 0 stranger, 1 fan, 2 favorite, 3 friend, 4.. blocks). */
    public boolean pushRelationship(int toUserId, int friendId, int relationship) {
        return push(toUserId, packet(RELATIONSHIP, "userId", toUserId, "friendId", friendId,
                "relationship", relationship, "localLike", 0));
    }

    /** fromUserId greets (likes) toUserId with an audio or a text greeting: counted, then 5634 to toUserId. */
    public boolean pushGreetingLike(int toUserId, int fromUserId, boolean audio, String content) {
        synchronized (state) {
            User from = requireUser(fromUserId);
            long[] counts = greetCounts.computeIfAbsent(toUserId, k -> new long[2]);
            counts[audio ? 1 : 0]++;
            lastGreet.put(toUserId, StubServer.obj("senderName", from.name, "content", content,
                    "createdTime", System.currentTimeMillis() / 1000, "latestIsAudio", audio));
            return pushGreetCounts(toUserId, fromUserId, true, audio);
        }
    }

    /** One of toUserId's greetings was read or deleted: counted down, then 5634 with isAdd false (no greet once none are left). */
    public boolean removeGreetingLike(int toUserId, boolean audio) {
        synchronized (state) {
            long[] counts = greetCounts.computeIfAbsent(toUserId, k -> new long[2]);
            counts[audio ? 1 : 0] = Math.max(0, counts[audio ? 1 : 0] - 1);
            if (counts[0] + counts[1] == 0) {
                lastGreet.remove(toUserId);
            }
            return pushGreetCounts(toUserId, 0, false, audio);
        }
    }

    /** 4896 to userId: the record of a call to calleeId (the app posts it into the IM chat with calleeId). */
    public boolean pushCallHistory(int userId, int calleeId, int finishType, String content) {
        return push(userId, packet(CALL_HISTORY, "finishType", finishType, "calleeId", calleeId, "content", content));
    }

    /** 5377 to toUserId: fromUserId invites to lark team teamId. */
    public boolean pushLarkInvite(int toUserId, int fromUserId, String teamId, String content) {
        synchronized (state) {
            User from = requireUser(fromUserId);
            JsonObject p = packet(LARK_INVITE, "teamId", teamId, "content", content);
            p.add("inviter", StubServer.obj("userId", from.userId, "gender", from.gender, "name", from.name,
                    "avatar", from.avatar, "motto", from.motto));
            return push(toUserId, p);
        }
    }

    /** 6149 to userId: leave the live room now (the app shows msg in a dialog). */
    public boolean forceQuitLive(int userId, String msg) {
        return push(userId, packet(LIVE_QUIT, "msg", msg));
    }

    /** A live room the live pings (source 3, liveId) report on. */
    public LiveRoom openLive(long liveId, int ownerId) {
        synchronized (state) {
            LiveRoom room = new LiveRoom(liveId, ownerId);
            lives.put(liveId, room);
            return room;
        }
    }

    /** The next live ping of each member gets code 2 (closed) and msg. */
    public void closeLive(long liveId, String msg) {
        synchronized (state) {
            LiveRoom room = lives.get(liveId);
            if (room != null) {
                room.state = 2;
                room.msg = msg;
            }
        }
    }

    /** fromUserId calls toUserId, as a 4865 from fromUserId would. The callee rings even when not connected. Null when refused. */
    public Call placeCall(int fromUserId, int toUserId) {
        synchronized (state) {
            return startCall(fromUserId, toUserId, null);
        }
    }

    /** calleeId answers its ringing call, as a 4868 from calleeId would; false when it has none. */
    public boolean answerCall(int calleeId, boolean accept, String message) {
        synchronized (state) {
            return answer(calleeId, accept, message);
        }
    }

    /** userId hangs up (or cancels) its current call, as a 4871 would; false when it has none. */
    public boolean hangUp(int userId) {
        synchronized (state) {
            Call call = activeCall(userId);
            if (call == null) {
                return false;
            }
            finish(call, userId, null);
            return true;
        }
    }

    // ---- connections

    private final class Conn implements Runnable {
        final Socket socket;
        final OutputStream out;
        int userId;
        int pingSource;
        long liveId;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (true) {
                    JsonObject packet;
                    try {
                        packet = SocketFrames.read(in);
                    } catch (JsonParseException e) {
                        continue; // framed well but not JSON: skip it
                    }
                    if (packet == null) {
                        break;
                    }
                    synchronized (state) {
                        handle(this, packet);
                    }
                }
            } catch (IOException e) {
                // dropped or bad framing: close below
            } finally {
                synchronized (state) {
                    dropConn(this);
                }
            }
        }

        /** Writes the whole packet with one write(). */
        boolean send(JsonObject packet) {
            byte[] bytes = SocketFrames.encode(packet, SocketFrames.PLAIN);
            try {
                synchronized (out) {
                    out.write(bytes);
                    out.flush();
                }
            } catch (IOException e) {
                dropConn(this);
                return false;
            }
            log.add(new Logged(userId, false, packet));
            return true;
        }
    }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket socket = ss.accept();
                socket.setTcpNoDelay(true);
                Conn c = new Conn(socket);
                synchronized (state) {
                    conns.add(c);
                }
                daemon(c, "stub-socket-conn").start();
            } catch (IOException e) {
                // closed by stop(), or one failed accept
            }
        }
    }

    private void dropConn(Conn c) {
        conns.remove(c);
        if (byUser.get(c.userId) == c) {
            byUser.remove(c.userId);
        }
        close(c.socket);
    }

    // ---- packets from clients

    private void handle(Conn c, JsonObject p) {
        int type = (int) num(p, "msgType", -1);
        if (type == AUTH) {
            authorize(c, p);
        }
        log.add(new Logged(c.userId, true, p));
        if (type == PING) {
            ping(c, p);
        }
        if (c.userId == 0) {
            return; // nothing else before auth
        }
        switch (type) {
            case CALL_REQUEST:
                startCall(c.userId, (int) num(p, "calleeId", 0), str(p, "csn"));
                break;
            case CALL_ANSWER:
                answer(c.userId, num(p, "action", 0) == 1, str(p, "message"));
                break;
            case CALL_CANCEL:
            case CALL_CANCEL_REASON:
                cancel(c.userId, num(p, "callId", 0), type == CALL_CANCEL_REASON ? str(p, "reason") : null);
                break;
            default:
                // 4355 heartbeat and all else (garrotor 5121..5131): only logged
        }
    }

    /** valid token -> 0; expired or revoked -> 40101 (the app refreshes and reconnects, as on REST); unknown -> 40104 and close. */
    private void authorize(Conn c, JsonObject p) {
        if (byUser.get(c.userId) == c) {
            byUser.remove(c.userId);
        }
        c.userId = 0;
        Session session = state.session(str(p, "authorization"));
        if (session != null && state.activeSession(str(p, "authorization")) == session) {
            c.userId = session.user.userId;
            byUser.put(c.userId, c);
            c.send(packet(AUTH_RESULT, "code", 0));
        } else if (session != null) {
            c.send(packet(AUTH_RESULT, "code", TOKEN_EXPIRED, "msg", "token expired"));
        } else {
            c.send(packet(AUTH_RESULT, "code", AUTH_FAILED, "msg", "auth failed"));
            dropConn(c);
        }
    }

    /** Echoes the source; for source 3 (live) adds the LiveStatus of the room in liveId (defaults when there is none). */
    private void ping(Conn c, JsonObject p) {
        c.pingSource = (int) num(p, "source", 0);
        c.liveId = c.pingSource == 3 ? num(p, "liveId", 0) : 0;
        if (c.pingSource != 3) {
            c.send(packet(PONG, "source", c.pingSource));
            return;
        }
        LiveRoom room = lives.get(c.liveId);
        int guests = 0;
        if (room == null) {
            room = new LiveRoom(c.liveId, 0); // not kept: all defaults
        } else {
            room.lights += num(p, "lightNumber", 0);
            for (Conn o : byUser.values()) {
                if (o.pingSource == 3 && o.liveId == room.liveId && o.userId != room.ownerId) {
                    guests++;
                }
            }
        }
        JsonObject pong = packet(PONG, "source", 3, "code", room.state, "msg", room.msg, "guestNumber", guests,
                "giftValue", room.giftValue, "banWords", room.banWords, "isManager", false, "isLinked", false,
                "ownerVoiceLevel", 0, "liveVoiceScore", 0, "state", 0, "cpLevel", 0);
        JsonObject kept = liveStatusSource == null ? null : liveStatusSource.status(c.liveId, c.userId, num(p, "lightNumber", 0));
        if (kept != null) {
            kept.entrySet().forEach(e -> pong.add(e.getKey(), e.getValue()));
        }
        c.send(pong);
    }

    // ---- calls

    /** The caller gets 4866 (csn echoed); on success the callee gets 4867. A resent 4865 for the same ringing call gets the same callId. */
    private Call startCall(int callerId, int calleeId, String csn) {
        User caller = state.user(callerId);
        User callee = state.user(calleeId);
        Call current = activeCall(callerId);
        int code = 0;
        String msg = null;
        if (current != null && current.callerId == callerId && current.calleeId == calleeId && current.state == Call.RINGING) {
            push(callerId, callStarted(current, caller, callee, csn));
            return current;
        } else if (calleeId == callerId) {
            code = CALL_BAD_CALLEE;
            msg = "不能呼叫自己";
        } else if (caller == null || callee == null) {
            code = CALL_NO_USER;
            msg = "用户不存在";
        } else if (current != null || activeCall(calleeId) != null) {
            code = CALL_BUSY;
            msg = "对方正在通话中";
        } else if (callee.callPrice > 0 && caller.balance < callee.callPrice) {
            code = CALL_NO_BALANCE;
            msg = "余额不足";
        }
        if (code != 0) {
            push(callerId, packet(CALL_START_RESPONSE, "code", code, "msg", msg, "csn", csn));
            return null;
        }
        Call call = new Call(nextCallId++, callerId, calleeId);
        calls.put(call.callId, call);
        push(callerId, callStarted(call, caller, callee, csn));
        JsonObject notify = packet(CALL_NOTIFY, "code", 0, "callId", call.callId);
        notify.add("user", callUser(caller));
        push(calleeId, notify);
        return call;
    }

    private JsonObject callStarted(Call call, User caller, User callee, String csn) {
        JsonObject p = packet(CALL_START_RESPONSE, "code", 0, "callId", call.callId, "balance", caller.balance, "csn", csn);
        p.add("user", callUser(callee));
        return p;
    }

    /** CallUser: the user's own profile and call price. */
    private static JsonObject callUser(User user) {
        return StubServer.obj("userId", user.userId, "name", user.name, "avatar", user.avatar,
                "gender", user.gender, "price", user.callPrice);
    }

    /** 4868 carries no callId: it answers the user's ringing incoming call. Accept -> 4869 to both sides; reject -> 4872 to the caller. */
    private boolean answer(int calleeId, boolean accept, String message) {
        Call call = activeCall(calleeId);
        if (call == null || call.calleeId != calleeId || call.state != Call.RINGING) {
            return false;
        }
        if (!accept) {
            finish(call, calleeId, message);
            return true;
        }
        call.state = Call.TALKING;
        call.acceptedAt = System.currentTimeMillis();
        call.channelId = "call" + call.callId;
        push(call.callerId, packet(CALL_CREATED, "code", 0, "callId", call.callId, "channelId", call.channelId));
        push(call.calleeId, packet(CALL_CREATED, "code", 0, "callId", call.callId, "channelId", call.channelId));
        return true;
    }

    /**
     * 4870 while ringing, or 4871 at any time: the call ends and the other side gets 4872. The app
     * also sends 4870 on joining the channel of a call that is talking: that is only noted. An
     * unknown callId (the callee's is 0 until 4869) means the user's current call.
     */
    private void cancel(int userId, long callId, String reason) {
        Call call = calls.get(callId);
        if (call == null || !call.has(userId) || call.state == Call.ENDED) {
            call = activeCall(userId);
        }
        if (call == null) {
            return;
        }
        if (reason == null && call.state == Call.TALKING) {
            call.joined.add(userId);
        } else {
            finish(call, userId, null);
            call.endReason = reason;
        }
    }

    /** Ends the call: 4872 (with msg, e.g. the callee's reject message) to the other side, 4896 call history to the caller. */
    private void finish(Call call, int byUserId, String msg) {
        boolean talked = call.state == Call.TALKING;
        call.state = Call.ENDED;
        call.endedAt = System.currentTimeMillis();
        call.endedBy = byUserId;
        call.endReason = msg;
        boolean byCaller = byUserId == call.callerId;
        int stopState = byCaller ? STOP_BY_CALLER : talked ? STOP_BY_CALLEE : STOP_UNANSWERED;
        push(call.other(byUserId), packet(CALL_STOP, "code", 0, "callId", call.callId, "state", stopState, "msg", msg));
        if (talked) {
            long seconds = (call.endedAt - call.acceptedAt) / 1000;
            pushCallHistory(call.callerId, call.calleeId, FINISH_TALKED,
                    String.format("通话时长 %02d:%02d", seconds / 60, seconds % 60));
        } else {
            pushCallHistory(call.callerId, call.calleeId, byCaller ? FINISH_CANCELLED : FINISH_REJECTED,
                    byCaller ? "已取消" : "对方已拒绝");
        }
    }

    /** The user's ringing or talking call, or null. */
    private Call activeCall(int userId) {
        for (Call call : calls.values()) {
            if (call.state != Call.ENDED && call.has(userId)) {
                return call;
            }
        }
        return null;
    }

    // ---- pushes from state

    /** Follow changed between two users: each gets its own view of the relation. */
    private void relationChanged(int userId, int friendId) {
        synchronized (state) {
            pushRelationship(userId, friendId, state.relationship(userId, friendId));
            pushRelationship(friendId, userId, state.relationship(friendId, userId));
        }
    }

    private boolean pushGreetCounts(int toUserId, int fromUserId, boolean isAdd, boolean audio) {
        long[] counts = greetCounts.get(toUserId);
        JsonObject p = packet(GREETING_LIKE, "staticGreetCount", counts[0], "audioGreetCount", counts[1],
                "isAdd", isAdd, "currentIsAudio", audio, "userId", fromUserId);
        JsonObject greet = lastGreet.get(toUserId);
        if (greet != null) {
            p.add("greet", greet.deepCopy());
        }
        return push(toUserId, p);
    }

    // ---- helpers

    private User requireUser(int userId) {
        User user = state.user(userId);
        if (user == null) {
            throw new IllegalArgumentException("no user " + userId);
        }
        return user;
    }

    private List<JsonObject> packets(int userId, boolean incoming, int msgType) {
        List<JsonObject> list = new ArrayList<>();
        for (Logged l : log) {
            if (l.userId == userId && l.incoming == incoming && (msgType == -1 || num(l.packet, "msgType", -1) == msgType)) {
                list.add(l.packet.deepCopy());
            }
        }
        return list;
    }

    /** {"msgType": msgType, key: value, ...}; null values are left out. */
    static JsonObject packet(int msgType, Object... keysAndValues) {
        JsonObject p = new JsonObject();
        p.addProperty("msgType", msgType);
        for (Map.Entry<String, JsonElement> e : StubServer.obj(keysAndValues).entrySet()) {
            if (!e.getValue().isJsonNull()) {
                p.add(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    /** A number (or numeric string, or boolean as 0/1) member, else fallback. */
    private static long num(JsonObject p, String key, long fallback) {
        JsonElement e = p.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return fallback;
        }
        if (e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean() ? 1 : 0;
        }
        try {
            return e.getAsJsonPrimitive().getAsBigDecimal().longValue();
        } catch (NumberFormatException x) {
            return fallback;
        }
    }

    private static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
