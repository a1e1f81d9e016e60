// Stands in for the backend's start-path REST methods: GET v1/sys/service, GET v1/ads, POST v1/ads/{adsId}/click, POST /oauth/touch, GET /oauth/me.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubserver.BackendState.Ad;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.StubRequest;

final class StartEndpoints {

    private final BackendState state;

    StartEndpoints(BackendState state) {
        this.state = state;
    }

    void install(StubServer server) {
        server.route("GET", "v1/sys/service", r -> service());
        server.route("GET", "v1/ads", this::ads);
        server.route("POST", "v1/ads/{adsId}/click", this::adClick);
        server.route("POST", "/oauth/touch", this::touch);
        server.route("GET", "/oauth/me", this::me);
    }

    /** ServiceContactList: httpServers, tcpServers ("host:port"), rootIPBackup, contactWay. */
    private Object service() {
        return StubServer.obj(
                "httpServers", state.httpServers(),
                "tcpServers", state.tcpServers(),
                "rootIPBackup", state.rootIpBackup(),
                "contactWay", state.contactWays());
    }

    /** ADs: {"ads": [{adsId, image, link, title}]}, only the ads of the "type" query when it is given. */
    private Object ads(StubRequest r) {
        String type = r.param("type");
        Integer wanted = type == null || type.isEmpty() ? null : r.intParam("type", 0);
        JsonArray list = new JsonArray();
        for (Ad ad : state.ads(wanted)) {
            list.add(StubServer.obj("adsId", ad.adsId, "image", ad.image, "link", ad.link, "title", ad.title));
        }
        JsonObject reply = new JsonObject();
        reply.add("ads", list);
        return reply;
    }

    /** Records the click for the body's userId, else the caller's user, else 0. */
    private Object adClick(StubRequest r) {
        Ad ad;
        try {
            ad = state.ad(Integer.parseInt(r.pathParam("adsId")));
        } catch (NumberFormatException e) {
            ad = null;
        }
        if (ad == null) {
            throw new ApiError(ApiError.NOT_FOUND, "广告不存在");
        }
        Session session = state.activeSession(r.header("Authorization"));
        int userId = r.intParam("userId", session == null ? 0 : session.user.userId);
        state.recordAdClick(ad, userId);
        return new JsonObject();
    }

    /** Checks the caller's token and marks its session as used now. */
    private Object touch(StubRequest r) {
        Session session = StubServer.authorize(state, r);
        session.touchedAt = System.currentTimeMillis();
        return StubServer.obj("userId", session.user.userId);
    }

    /** The caller's PWUserModel; keeps the X-PW-Source header on the user. */
    private Object me(StubRequest r) {
        Session session = StubServer.authorize(state, r);
        session.user.lastSourceHeader = r.header("X-PW-Source");
        return userJson(state, session.user);
    }

    /** The PWUserModel fields the app reads. */
    static JsonObject userJson(BackendState state, User user) {
        JsonArray photos = new JsonArray();
        if (user.avatar != null && !user.avatar.isEmpty()) {
            photos.add(StubServer.obj("imageUrl", user.avatar, "thumbnailUrl", user.avatar, "name", user.avatar));
        }
        JsonObject json = StubServer.obj(
                "userId", user.userId,
                "snsType", user.snsType,
                "state", user.state,
                "name", user.name,
                "avatar", user.avatar,
                "gender", user.gender,
                "birthday", user.birthday,
                "motto", user.motto,
                "city", user.city,
                "province", user.province,
                "mobile", user.mobile(),
                "phoneCode", user.countryCode,
                "isSetedPwd", user.passwordMd5 != null,
                "isNeedMobile", state.needsMobile(user),
                "callPrice", user.callPrice,
                "balance", user.balance,
                "callBackground", user.callBackground,
                "loginTime", user.loginTime);
        json.add("photos", photos);
        state.profiles.describe(state, user, json);
        return json;
    }
}
