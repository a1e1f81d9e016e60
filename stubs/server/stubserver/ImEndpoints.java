// Stands in for the backend's REST methods of instant messaging: IM user signature, likes (from a profile, a card with its daily limit, a live room) and greetings (greetings box, diss), 1:1 red envelopes, friend chat settings (note, free answer, block, delete).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import stubserver.BackendState.User;
import stubserver.ImState.Envelope;
import stubserver.ImState.Greet;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.StubRequest;

/**
 * Routes the instant-messaging REST paths to handlers that read and change the shared BackendState
 * and its ImState, and every handler except icons first authorizes the caller through
 * StubServer.authorize. install must run before any request, because it takes the SocketServer
 * that follow uses to push a greeting like to the target or to withdraw the caller's likes on a
 * diss. Money moves only between User.balance fields: sending an envelope takes it from the sender
 * at once, and only the named receiver can open the envelope, once, to be credited. A path id that
 * is not a number or names no user becomes a not-found ApiError, because the me and other helpers
 * throw rather than return null.
 */
final class ImEndpoints {
    static final int INSUFFICIENT_BALANCE = 40003;
    static final int GREET_PAGE = 20;

    private final BackendState state;
    private SocketServer socket;

    ImEndpoints(BackendState state) {
        this.state = state;
    }

    void install(StubServer server) {
        socket = server.socket();
        server.route("GET", "v1/tim/token", r -> StubServer.obj("sig", ImState.userSig(me(r))));
        server.route("POST", "v1/users/follow/{followerId}", this::follow);
        server.route("GET", "v1/notification/greets", this::greets);
        server.route("POST", "v1/notification/greet/read", this::readGreets);
        server.route("GET", "v1/chat/rp/icons", r -> icons());
        server.route("POST", "v1/chat/rp/send/{receiverId}", this::sendEnvelope);
        server.route("PUT", "v1/chat/rp/receive/{rpId}", this::receiveEnvelope);
        server.route("GET", "v1/users/friends/{friendId}/settings", this::friendSettings);
        server.route("POST", "v1/users/friends/{friendId}/settings", this::saveFriendSettings);
        server.route("POST", "v1/users/friends/{friendId}/note", r -> note(r, r.require("note")));
        server.route("DELETE", "v1/users/friends/{friendId}/note", r -> note(r, null));
        server.route("DELETE", "v1/users/friends/{friendId}", this::deleteFriend);
        server.route("POST", "v1/users/block/{userId}", this::block);
    }

    private User me(StubRequest r) {
        return StubServer.authorize(state, r).user;
    }

    private User other(StubRequest r, String param) {
        User u;
        try {
            u = state.user(Integer.parseInt(r.pathParam(param)));
        } catch (NumberFormatException e) {
            u = null;
        }
        if (u == null) {
            throw new ApiError(ApiError.NOT_FOUND, "用户不存在");
        }
        return u;
    }

    /**
     * isLike false: a diss of the target's greetings (reason, report); else a like, with a greeting
     * (voice key, content, voiceLen, source) unless it makes the two friends; a like from the cards
     * (source 二选一) counts against the day's likes first. LikeUserModel.
     */
    private Object follow(StubRequest r) {
        User me = me(r);
        User target = other(r, "followerId");
        if (target == me) {
            throw new ApiError(ApiError.NOT_FOUND, "用户不存在");
        }
        if ("false".equals(r.param("isLike"))) {
            for (Greet g : state.im.removeGreets(target.userId, me.userId)) {
                socket.removeGreetingLike(me.userId, g.voice != null);
            }
        } else {
            if (DiscoveryEndpoints.CARDS_SOURCE.equals(r.param("source")) && !state.discovery().like(me.userId)) {
                throw new ApiError(DiscoveryEndpoints.DAILY_LIMIT, state.discovery().limitMessage);
            }
            state.follow(me.userId, target.userId);
            if (state.relationship(me.userId, target.userId) == 3) {
                state.contactChanged(me.userId, target.userId);
            } else {
                String voice = r.param("voice");
                Greet g = state.im.addGreet(me.userId, target.userId, r.param("source"), voice, r.param("content"),
                        r.intParam("voiceLen", 0));
                socket.pushGreetingLike(target.userId, me.userId, voice != null, g.content);
            }
        }
        return StubServer.obj("relationship", state.relationType(me.userId, target.userId), "canGreeting", true);
    }

    /** GreetingMessage: the caller's greetings from offset "start", GREET_PAGE at a time. */
    private Object greets(StubRequest r) {
        User me = me(r);
        List<Greet> list = state.im.greets(me.userId);
        int from = Math.min(Math.max(0, r.intParam("start", 0)), list.size());
        int end = Math.min(list.size(), from + GREET_PAGE);
        JsonArray greets = new JsonArray();
        long next = 0;
        for (Greet g : list.subList(from, end)) {
            User u = state.user(g.from);
            JsonObject json = StubServer.obj("greetId", g.greetId, "createdTime", g.createdTime, "source", g.source,
                    "unRead", g.unread, "isReply", state.relationship(me.userId, g.from) == 3);
            json.add("user", StubServer.obj("userId", u.userId, "name", u.name, "avatar", u.avatar));
            json.add("audio", StubServer.obj("content", g.content, "length", g.voiceLen,
                    "url", g.voice == null ? null : "http://" + state.qiniuHost() + "/" + g.voice));
            greets.add(json);
            next = g.createdTime;
        }
        JsonObject reply = StubServer.obj("start", from, "end", end, "hasMore", end < list.size(), "next", next);
        reply.add("greets", greets);
        return reply;
    }

    /** greetId 0 marks all of the caller's greetings read. */
    private Object readGreets(StubRequest r) {
        int greetId = r.intParam("greetId", 0);
        for (Greet g : state.im.greets(me(r).userId)) {
            if (greetId == 0 || g.greetId == greetId) {
                g.unread = false;
            }
        }
        return new JsonObject();
    }

    /** RedEnvelopeList: {iconGroups: [{desc, icons}]}. */
    private Object icons() {
        JsonArray groups = new JsonArray();
        for (String[] g : state.im.iconGroups()) {
            JsonArray icons = new JsonArray();
            for (int i = 1; i < g.length; i++) {
                icons.add(g[i]);
            }
            JsonObject group = StubServer.obj("desc", g[0]);
            group.add("icons", icons);
            groups.add(group);
        }
        JsonObject reply = new JsonObject();
        reply.add("iconGroups", groups);
        return reply;
    }

    /** money (from the sender's balance), content, icon: {balance, rpId}. */
    private Object sendEnvelope(StubRequest r) {
        User me = me(r);
        User receiver = other(r, "receiverId");
        int money = r.intParam("money", 0);
        if (money <= 0) {
            throw new ApiError(ApiError.BAD_PARAM, "金额不正确");
        }
        if (me.balance < money) {
            throw new ApiError(INSUFFICIENT_BALANCE, "余额不足");
        }
        me.balance -= money;
        Envelope e = state.im.addEnvelope(me.userId, receiver.userId, money, r.param("content"), r.param("icon"));
        return StubServer.obj("balance", me.balance, "rpId", e.rpId);
    }

    /** Only the receiver opens it, once: {money, balance}. */
    private Object receiveEnvelope(StubRequest r) {
        User me = me(r);
        Envelope e;
        try {
            e = state.im.envelope(Integer.parseInt(r.pathParam("rpId")));
        } catch (NumberFormatException ex) {
            e = null;
        }
        if (e == null || e.receiver != me.userId) {
            throw new ApiError(ApiError.NOT_FOUND, "红包不存在");
        }
        if (e.received) {
            throw new ApiError(ApiError.BAD_PARAM, "红包已领取");
        }
        e.received = true;
        me.balance += e.money;
        return StubServer.obj("money", e.money, "balance", me.balance);
    }

    private Object friendSettings(StubRequest r) {
        User me = me(r);
        User friend = other(r, "friendId");
        return StubServer.obj("isFreeCall", state.im.freeCall(me.userId, friend.userId),
                "relationship", state.relationType(me.userId, friend.userId));
    }

    /** action: answer the friend's calls free. */
    private Object saveFriendSettings(StubRequest r) {
        state.im.setFreeCall(me(r).userId, other(r, "friendId").userId, r.flag("action"));
        return new JsonObject();
    }

    private Object note(StubRequest r, String note) {
        state.setRemark(me(r).userId, other(r, "friendId").userId, note);
        return new JsonObject();
    }

    /** Both stop following each other (reasonId is only logged). */
    private Object deleteFriend(StubRequest r) {
        User me = me(r);
        User friend = other(r, "friendId");
        state.unfollow(me.userId, friend.userId);
        state.unfollow(friend.userId, me.userId);
        state.contactChanged(me.userId, friend.userId);
        return new JsonObject();
    }

    /** RelationshipModel after the caller blocks the user. */
    private Object block(StubRequest r) {
        User me = me(r);
        User u = other(r, "userId");
        state.block(me.userId, u.userId);
        return StubServer.obj("relationship", state.relationType(me.userId, u.userId));
    }
}
