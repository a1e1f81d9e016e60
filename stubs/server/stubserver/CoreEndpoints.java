// Stands in for the backend's core background methods (GET v1/sys/settings/version, GET v1/users/friends, GET v1/gifts/material, POST v1/users/settings/push/bind) and for the CDN host that serves APKs, gift animations and red-envelope themes.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Executors;

import stubserver.BackendState.GiftMaterialEntry;
import stubserver.BackendState.Release;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.StubServer.StubRequest;

final class CoreEndpoints {

    /** Friends per page of GET v1/users/friends. */
    static final int FRIEND_PAGE = 20;

    private final BackendState state;

    CoreEndpoints(BackendState state) {
        this.state = state;
        state.addRelationListener(state::contactChanged);
        startCdn();
    }

    void install(StubServer server) {
        server.route("GET", "v1/sys/settings/version", r -> version());
        server.route("GET", "v1/users/friends", this::friends);
        server.route("GET", "v1/gifts/material", r -> giftMaterials());
        server.route("POST", "v1/users/settings/push/bind", this::bindPush);
    }

    /** UpdateInfo of the published release; with none published, version 0 (nothing to update). */
    private Object version() {
        Release r = state.release();
        if (r == null) {
            return StubServer.obj("minVersion", 0, "targetVersion", 0, "isHided", false, "isForced", false);
        }
        return StubServer.obj("title", r.title, "content", r.content, "url", state.cdnUrl(r.apkPath),
                "minVersion", r.minVersion, "targetVersion", r.targetVersion, "isHided", r.hided, "isForced", r.forced);
    }

    /**
     * FriendList of the caller's contacts changed after the sync id "next" (-1 or absent: from the
     * start), oldest change first, FRIEND_PAGE at a time; "next" of the reply is the last change's id.
     */
    private Object friends(StubRequest r) {
        Session session = StubServer.authorize(state, r);
        int me = session.user.userId;
        String from = r.param("next");
        long after = from == null || from.isEmpty() ? -1 : (long) Double.parseDouble(from);
        List<long[]> changes = state.contactChangesAfter(me, after);
        JsonArray friends = new JsonArray();
        long next = after;
        for (int i = 0; i < changes.size() && i < FRIEND_PAGE; i++) {
            int friendId = (int) changes.get(i)[0];
            next = changes.get(i)[1];
            User u = state.user(friendId);
            if (u == null) {
                continue;
            }
            friends.add(StubServer.obj(
                    "userId", u.userId,
                    "name", u.name,
                    "avatar", u.avatar,
                    "gender", u.gender,
                    "birthday", u.birthday,
                    "motto", u.motto,
                    "city", u.city,
                    "province", u.province,
                    "countryCode", u.countryCode,
                    "callPrice", u.callPrice,
                    "loginTime", u.loginTime,
                    "note", state.remark(me, friendId),
                    "relationship", state.relationship(me, friendId)));
        }
        JsonObject reply = StubServer.obj("hasMore", changes.size() > FRIEND_PAGE, "next", next, "end", changes.size() > FRIEND_PAGE ? 0 : 1);
        reply.add("friends", friends);
        return reply;
    }

    /** GiftMaterialList: {"gifts": [{giftId, name, version, style, url}]}. */
    private Object giftMaterials() {
        JsonArray gifts = new JsonArray();
        for (GiftMaterialEntry g : state.giftMaterials()) {
            gifts.add(StubServer.obj("giftId", g.giftId, "name", g.name, "version", g.version, "style", g.style,
                    "url", state.cdnUrl(g.zipPath)));
        }
        JsonObject reply = new JsonObject();
        reply.add("gifts", gifts);
        return reply;
    }

    /** Binds the caller's vendor push token (regToken, vendor 1 Xiaomi, 2 Huawei, 3 Oppo, 4 Vivo). */
    private Object bindPush(StubRequest r) {
        Session session = StubServer.authorize(state, r);
        state.bindPushToken(session.user.userId, r.require("regToken"), r.intParam("vendor", 0));
        return new JsonObject();
    }

    /** The CDN: a second HTTP host on 127.0.0.1 serving the files in BackendState (404 for others). */
    private void startCdn() {
        try {
            HttpServer cdn = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            cdn.setExecutor(Executors.newCachedThreadPool(run -> {
                Thread t = new Thread(run, "stub-cdn");
                t.setDaemon(true);
                return t;
            }));
            cdn.createContext("/", this::serveFile);
            cdn.start();
            state.setCdnBase("http://127.0.0.1:" + cdn.getAddress().getPort() + "/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        byte[] bytes = state.cdnFile(exchange.getRequestURI().getPath().substring(1));
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
