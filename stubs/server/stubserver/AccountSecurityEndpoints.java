// Stands in for the backend's account-security REST methods: GET v1/users/idcard (real-name certification status).
package stubserver;

import stubserver.BackendState.User;
import stubserver.StubServer.StubRequest;

final class AccountSecurityEndpoints {

    private final BackendState state;

    AccountSecurityEndpoints(BackendState state) {
        this.state = state;
    }

    void install(StubServer server) {
        server.route("GET", "v1/users/idcard", this::idCard);
    }

    /** The caller's certification status. */
    private Object idCard(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        return StubServer.obj("isCertified", state.certified(user));
    }
}
