// Stands in for the backend's settings REST methods (notification and level-privacy switches, block list and unblock, call settings, beta side bar).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import stubserver.BackendState.Block;
import stubserver.BackendState.LevelSwitch;
import stubserver.BackendState.NotificationSwitches;
import stubserver.BackendState.SideBarEntry;
import stubserver.BackendState.User;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.StubRequest;

final class SettingsEndpoints {

    /** POST v1/users/settings/call "type". */
    static final int CALL_BACKGROUND = 1;
    static final int CALL_PRICE = 2;

    private final BackendState state;

    SettingsEndpoints(BackendState state) {
        this.state = state;
    }

    void install(StubServer server) {
        server.route("GET", "v1/users/settings/notification/switch", this::notificationSwitches);
        server.route("POST", "v1/users/settings/notification/switch", this::saveNotificationSwitches);
        server.route("GET", "v1/users/settings/level/switch", this::levelSwitches);
        server.route("POST", "v1/users/settings/level/switch", this::saveLevelSwitch);
        server.route("GET", "v1/users/blocklist", this::blockList);
        server.route("DELETE", "v1/users/block/{userId}", this::unblock);
        server.route("GET", "v1/users/settings/call", this::callSettings);
        server.route("POST", "v1/users/settings/call", this::saveCallSettings);
        server.route("GET", "v1/sys/settings/beta", r -> betaSideBars());
    }

    private Object notificationSwitches(StubRequest r) {
        NotificationSwitches n = state.notificationSwitches(StubServer.authorize(state, r).user.userId);
        return StubServer.obj("callSwitch", n.callSwitch, "liveSwitch", n.liveSwitch, "emotionSwitch", n.emotionSwitch,
                "contactSwitch", n.contactSwitch, "groupSwitch", n.groupSwitch);
    }

    /** Stores each switch sent; those not sent keep their value. */
    private Object saveNotificationSwitches(StubRequest r) {
        NotificationSwitches n = state.notificationSwitches(StubServer.authorize(state, r).user.userId);
        n.notificationSwitch = flag(r, "notificationSwitch", n.notificationSwitch);
        n.callSwitch = flag(r, "callSwitch", n.callSwitch);
        n.contactSwitch = flag(r, "contactSwitch", n.contactSwitch);
        n.groupSwitch = flag(r, "groupSwitch", n.groupSwitch);
        n.liveSwitch = flag(r, "liveSwitch", n.liveSwitch);
        n.emotionSwitch = flag(r, "emotionSwitch", n.emotionSwitch);
        return new JsonObject();
    }

    /** LevelSettings: voiceSwitch (type 1), kryptonSwitch (2), banGift (3), each {title, desc, isOpened, isHided}. */
    private Object levelSwitches(StubRequest r) {
        int userId = StubServer.authorize(state, r).user.userId;
        JsonObject reply = new JsonObject();
        reply.add("voiceSwitch", levelJson(state.levelSwitch(userId, 1)));
        reply.add("kryptonSwitch", levelJson(state.levelSwitch(userId, 2)));
        reply.add("banGift", levelJson(state.levelSwitch(userId, 3)));
        return reply;
    }

    /** {hide, type}: the switch of that type is opened when hide is true; a hidden switch can't be changed. */
    private Object saveLevelSwitch(StubRequest r) {
        int userId = StubServer.authorize(state, r).user.userId;
        LevelSwitch s = state.levelSwitch(userId, r.intParam("type", 0));
        if (s == null) {
            throw new ApiError(ApiError.BAD_PARAM, "unknown type " + r.param("type"));
        }
        if (s.isHided) {
            throw new ApiError(ApiError.BAD_PARAM, "该设置不可用");
        }
        s.isOpened = r.flag("hide");
        return new JsonObject();
    }

    /**
     * One page of the caller's block list, newest first: it resumes after the "next" blocked time
     * when given (so rows unblocked meanwhile don't shift it), else at offset "start".
     */
    private Object blockList(StubRequest r) {
        int userId = StubServer.authorize(state, r).user.userId;
        List<Block> list = state.blockList(userId);
        int from = Math.max(0, r.intParam("start", 0));
        String next = r.param("next");
        if (next != null && !next.isEmpty()) {
            from = list.size();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).blockedTime.compareTo(next) < 0) {
                    from = i;
                    break;
                }
            }
        }
        from = Math.min(from, list.size());
        int end = Math.min(list.size(), from + state.blockListPageSize());
        JsonArray users = new JsonArray();
        for (Block b : list.subList(from, end)) {
            User u = state.user(b.userId);
            users.add(StubServer.obj("userId", b.userId, "name", u == null ? null : u.name,
                    "avatar", u == null ? null : u.avatar, "blockedTime", b.blockedTime));
        }
        JsonObject reply = StubServer.obj("hasMore", end < list.size(), "end", end);
        reply.add("users", users);
        return reply;
    }

    private Object unblock(StubRequest r) {
        int userId = StubServer.authorize(state, r).user.userId;
        int blocked;
        try {
            blocked = Integer.parseInt(r.pathParam("userId"));
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.BAD_PARAM, "bad userId");
        }
        if (!state.unblock(userId, blocked)) {
            throw new ApiError(ApiError.NOT_FOUND, "该用户不在黑名单中");
        }
        return new JsonObject();
    }

    /** {tips, currentPrice, priceRange: [min, max]}; priceRange is empty without the charge permission. */
    private Object callSettings(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        JsonArray range = new JsonArray();
        int[] bounds = state.callPriceRange(user.userId);
        if (bounds != null) {
            range.add(bounds[0]);
            range.add(bounds[1]);
        }
        JsonObject reply = StubServer.obj("tips", state.callTips(), "currentPrice", user.callPrice);
        reply.add("priceRange", range);
        return reply;
    }

    /** type 2: price 0 (free) or within the caller's priceRange; type 1: the key of a file the caller uploaded, as call background. */
    private Object saveCallSettings(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        int type = r.intParam("type", 0);
        if (type == CALL_PRICE) {
            int price = r.intParam("price", -1);
            int[] bounds = state.callPriceRange(user.userId);
            if (price != 0 && (bounds == null || price < bounds[0] || price > bounds[1])) {
                throw new ApiError(ApiError.BAD_PARAM, "价格不在可设置的范围内");
            }
            user.callPrice = price;
        } else if (type == CALL_BACKGROUND) {
            String key = r.require("url");
            if (state.upload(key) == null || !key.startsWith("u" + user.userId + "/")) {
                throw new ApiError(ApiError.NOT_FOUND, "文件不存在");
            }
            user.callBackground = key;
        } else {
            throw new ApiError(ApiError.BAD_PARAM, "unknown type " + r.param("type"));
        }
        return new JsonObject();
    }

    /** SideBarList: {bars: [{title, desc, icon, url, isOpened}]}. */
    private Object betaSideBars() {
        JsonArray bars = new JsonArray();
        for (SideBarEntry b : state.betaSideBars()) {
            bars.add(StubServer.obj("title", b.title, "desc", b.desc, "icon", b.icon, "url", b.url, "isOpened", b.isOpened));
        }
        JsonObject reply = new JsonObject();
        reply.add("bars", bars);
        return reply;
    }

    private static JsonObject levelJson(LevelSwitch s) {
        return StubServer.obj("title", s.title, "desc", s.desc, "isOpened", s.isOpened, "isHided", s.isHided);
    }

    private static boolean flag(StubRequest r, String name, boolean fallback) {
        return r.param(name) == null ? fallback : r.flag(name);
    }
}
