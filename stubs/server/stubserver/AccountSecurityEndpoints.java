// Stands in for the backend's account-security REST methods: GET v1/users/idcard (real-name certification status), GET v1/fs/tokens (Qiniu upload tokens for QiniuHost).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubserver.BackendState.User;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.StubRequest;

final class AccountSecurityEndpoints {

    private final BackendState state;

    AccountSecurityEndpoints(BackendState state) {
        this.state = state;
    }

    void install(StubServer server) {
        server.route("GET", "v1/users/idcard", this::idCard);
        server.route("GET", "v1/fs/tokens", this::uploadTokens);
    }

    /** The caller's certification status. */
    private Object idCard(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        return StubServer.obj("isCertified", state.certified(user));
    }

    /** "count" upload tokens of the "type" (1 avatar, 3 call background ...), each with its key and the URL it is served at. */
    private Object uploadTokens(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        int count = r.intParam("count", 1);
        if (count < 1 || count > 9) {
            throw new ApiError(ApiError.BAD_PARAM, "bad count " + count);
        }
        JsonArray tokens = new JsonArray();
        for (int i = 0; i < count; i++) {
            String[] t = state.issueUploadToken(user.userId, r.intParam("type", 0));
            tokens.add(StubServer.obj("key", t[0], "token", t[1], "url", t[2]));
        }
        JsonObject reply = new JsonObject();
        reply.add("tokens", tokens);
        return reply;
    }
}
