// Stands in for the backend's account REST methods: POST /oauth/token and v1/accounts/* (login, register, SMS, password, phone and social binding, profile, logout).
package stubserver;

import com.google.gson.JsonObject;

import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.StubRequest;

final class AccountEndpoints {

    /** The "source" of an SMS request, by flow. */
    static final int SOURCE_REGISTER = 1;
    static final int SOURCE_FORGOT_PASSWORD = 2;
    static final int SOURCE_BIND_PHONE = 3;
    static final int SOURCE_CHANGE_PHONE = 4;
    static final int SOURCE_SET_PASSWORD = 5;
    static final int SOURCE_BIND_REQUIRED = 8;

    /** The "source" of POST v1/accounts/settings/pwd/reset. */
    static final int RESET_CHANGE = 1;
    static final int RESET_BY_SMS = 2;

    private final BackendState state;

    AccountEndpoints(BackendState state) {
        this.state = state;
    }

    void install(StubServer server) {
        server.route("POST", "/oauth/token", this::token);
        server.route("POST", "/v1/accounts/login", this::codeLogin);
        server.route("POST", "v1/accounts/register", this::register);
        server.route("GET", "v1/accounts/getcaptcha", r -> captchaConfig());
        server.route("POST", "v1/accounts/captcha", this::checkPhone);
        server.route("POST", "v1/accounts/sms", this::sendSms);
        server.route("POST", "v1/accounts/sms/verify", this::verifySms);
        server.route("POST", "v1/accounts/logout", this::logout);
        server.route("POST", "v1/accounts/settings", this::updateProfile);
        server.route("POST", "v1/accounts/settings/mobile/bind", this::bindMobile);
        server.route("POST", "v1/accounts/settings/pwd/reset", this::resetPassword);
        server.route("POST", "v1/accounts/settings/pwd/forgot", this::forgotPassword);
        server.route("POST", "v1/accounts/login/sns", this::snsLogin);
        server.route("POST", "v1/accounts/sns/rebind", this::rebindSns);
        // ACC-9: WeChat's own OAuth host, which a test points WXEntryActivity.oauthHost at.
        server.route("GET", "sns/oauth2/access_token", this::wechatAccessToken);
    }

    /**
     * WeChat's code → token exchange (authorization_code): the openid the code was issued for, a token
     * and the union id; an unknown or used code gets WeChat's own error reply (status 200, errcode 40029).
     */
    private Object wechatAccessToken(StubRequest r) {
        String openid = state.takeWechatAuthCode(r.param("code"));
        if (openid == null || !"authorization_code".equals(r.param("grant_type")) || r.param("appid") == null) {
            return StubServer.obj("errcode", 40029, "errmsg", "invalid code");
        }
        return StubServer.obj("access_token", state.randomHex(16), "expires_in", 7200, "refresh_token", state.randomHex(16),
                "openid", openid, "scope", "snsapi_userinfo", "unionid", "union-" + openid);
    }

    /** grant_type "password" (mobile or userId + md5 password) or "refresh_token" (userId + refresh_token). */
    private Object token(StubRequest r) {
        String grant = r.require("grant_type");
        if ("password".equals(grant)) {
            String password = r.require("password");
            User user = r.param("mobile") != null ? state.userByMobile(r.param("mobile")) : userById(r.param("userId"));
            if (user == null) {
                throw new ApiError(ApiError.NOT_REGISTERED, "该账号未注册");
            }
            checkNotBanned(user);
            if (user.passwordMd5 == null || !user.passwordMd5.equalsIgnoreCase(password)) {
                throw new ApiError(ApiError.WRONG_PASSWORD, "账号或密码错误");
            }
            return tokenJson(state.issueSession(user, r.param("client_id")));
        }
        if ("refresh_token".equals(grant)) {
            Session old = state.refreshableSession(r.param("refresh_token"));
            String userId = r.param("userId");
            if (old == null || (userId != null && !userId.equals(String.valueOf(old.user.userId)))) {
                throw new ApiError(ApiError.SESSION_OVER, "登录信息已过期，请重新登录");
            }
            state.revoke(old);
            return tokenJson(state.issueSession(old.user, r.param("client_id")));
        }
        throw new ApiError(ApiError.BAD_PARAM, "unsupported grant_type " + grant);
    }

    /** SMS-code login; an unknown phone gets a new account with an empty profile (state 0). */
    private Object codeLogin(StubRequest r) {
        if (!"code".equals(r.require("grant_type"))) {
            throw new ApiError(ApiError.BAD_PARAM, "unsupported grant_type " + r.param("grant_type"));
        }
        String mobile = r.require("mobile");
        checkSmsCode(mobile, r.require("code"));
        User user = state.userByMobile(mobile);
        if (user != null) {
            checkNotBanned(user);
        } else {
            user = state.newUser();
            user.setMobile(mobile);
        }
        state.useSmsCode(mobile);
        return tokenJson(state.issueSession(user, r.param("client_id")));
    }

    /** New phone account with password; unBinded takes the phone away from the account that holds it. */
    private Object register(StubRequest r) {
        String mobile = r.require("mobile");
        String password = r.require("password");
        User owner = state.userByMobile(mobile);
        if (owner != null) {
            checkNotBanned(owner);
            if (!r.flag("unBinded")) {
                throw new ApiError(ApiError.BOUND_ELSEWHERE, "该手机号已被其他账号绑定");
            }
        }
        checkSmsCode(mobile, r.require("code"));
        if (owner != null) {
            owner.setMobile(null);
        }
        User user = state.newUser();
        user.setMobile(mobile);
        user.passwordMd5 = password;
        state.useSmsCode(mobile);
        return tokenJson(state.issueSession(user, null));
    }

    /** Geetest API1 reply: a fresh challenge for each request. */
    private Object captchaConfig() {
        return StubServer.obj("success", 1, "gt", state.geetestId(), "challenge", state.randomHex(16), "new_captcha", true);
    }

    /** The check before an SMS is sent: the phone must suit the flow given by "source". */
    private Object checkPhone(StubRequest r) {
        checkPhoneForSource(r, r.require("mobile"));
        return new JsonObject();
    }

    /** Checks as v1/accounts/captcha, then sends a new code (smsType 1 = voice). */
    private Object sendSms(StubRequest r) {
        String mobile = r.require("mobile");
        checkPhoneForSource(r, mobile);
        state.sendSmsCode(mobile, r.intParam("source", 0), r.intParam("smsType", 0) == 1);
        return new JsonObject();
    }

    /** Checks the code without using it up; the flow's last step uses it. */
    private Object verifySms(StubRequest r) {
        checkSmsCode(r.require("mobile"), r.require("code"));
        return new JsonObject();
    }

    /** switch=true (account switch) keeps the session usable; otherwise the session ends. */
    private Object logout(StubRequest r) {
        Session session = StubServer.authorize(state, r);
        if (!r.flag("switch")) {
            state.revoke(session);
        }
        return new JsonObject();
    }

    /** Profile completion: name, avatar, gender; the profile counts as complete once it has a name and a gender. */
    private Object updateProfile(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        String name = r.param("name");
        if (name != null && !name.isEmpty()) {
            user.name = name;
        }
        String avatar = r.param("avatar");
        if (avatar != null && !avatar.isEmpty()) {
            user.avatar = avatar;
        }
        user.gender = r.intParam("gender", user.gender);
        if (user.name != null && !user.name.isEmpty() && user.gender != 0) {
            user.state = 1;
        }
        return new JsonObject();
    }

    /** Binds (or changes to) the phone for the caller; unBinded takes it from the account that holds it. */
    private Object bindMobile(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        String mobile = r.require("mobile");
        User owner = state.userByMobile(mobile);
        if (owner != null && owner != user && !r.flag("unBinded")) {
            throw new ApiError(ApiError.BOUND_ELSEWHERE, "该手机号已被其他账号绑定");
        }
        checkSmsCode(mobile, r.require("code"));
        if (owner != null && owner != user) {
            owner.setMobile(null);
        }
        user.setMobile(mobile);
        state.useSmsCode(mobile);
        return new JsonObject();
    }

    /** source 1: change (oldPassword + password); source 2: set by SMS to the own phone (mobile, code, password). A new token replaces the caller's. */
    private Object resetPassword(StubRequest r) {
        Session session = StubServer.authorize(state, r);
        User user = session.user;
        int source = r.intParam("source", 0);
        String password = r.require("password");
        if (source == RESET_CHANGE) {
            String old = r.require("oldPassword");
            if (user.passwordMd5 == null || !user.passwordMd5.equalsIgnoreCase(old)) {
                throw new ApiError(ApiError.WRONG_PASSWORD, "原密码错误");
            }
        } else if (source == RESET_BY_SMS) {
            String mobile = r.require("mobile");
            if (!user.mobile().equals(BackendState.mobileKey(mobile))) {
                throw new ApiError(ApiError.BAD_PARAM, "手机号与当前账号不符");
            }
            checkSmsCode(mobile, r.require("code"));
            state.useSmsCode(mobile);
        } else {
            throw new ApiError(ApiError.BAD_PARAM, "unknown source " + source);
        }
        user.passwordMd5 = password;
        state.revoke(session);
        return tokenJson(state.issueSession(user, session.clientId));
    }

    /** Forgotten password: new password by SMS code, and a login as that account. */
    private Object forgotPassword(StubRequest r) {
        String mobile = r.require("mobile");
        String password = r.require("password");
        User user = state.userByMobile(mobile);
        if (user == null) {
            throw new ApiError(ApiError.NOT_REGISTERED, "该手机号未注册");
        }
        checkNotBanned(user);
        checkSmsCode(mobile, r.require("code"));
        user.passwordMd5 = password;
        state.useSmsCode(mobile);
        return tokenJson(state.issueSession(user, null));
    }

    /** Login by a social platform's openid; an unknown openid gets a new account (state 0) with the name and avatar sent. */
    private Object snsLogin(StubRequest r) {
        int snsType = r.intParam("snsType", 0);
        String openid = r.require("openid");
        r.require("access_token");
        if (snsType == 0) {
            throw new ApiError(ApiError.BAD_PARAM, "missing parameter snsType");
        }
        User user = state.userBySns(snsType, openid);
        if (user != null) {
            checkNotBanned(user);
        } else {
            user = state.newUser();
            user.snsType = snsType;
            user.openid = openid;
            user.unionid = r.param("unionid");
            user.name = r.param("name");
            user.avatar = r.param("avatar");
        }
        return tokenJson(state.issueSession(user, null));
    }

    /** Binds the caller to a social platform account (replacing its previous one); returns the caller's PWUserModel. */
    private Object rebindSns(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        int snsType = r.intParam("snsType", 0);
        String openid = r.require("openid");
        r.require("access_token");
        if (snsType == 0) {
            throw new ApiError(ApiError.BAD_PARAM, "missing parameter snsType");
        }
        User owner = state.userBySns(snsType, openid);
        if (owner != null && owner != user) {
            throw new ApiError(ApiError.BOUND_ELSEWHERE, "该账号已绑定其他用户");
        }
        user.snsType = snsType;
        user.openid = openid;
        return StartEndpoints.userJson(state, user);
    }

    private void checkPhoneForSource(StubRequest r, String mobile) {
        User owner = state.userByMobile(mobile);
        if (owner != null) {
            checkNotBanned(owner);
        }
        boolean unBinded = r.flag("unBinded");
        switch (r.intParam("source", 0)) {
            case SOURCE_REGISTER:
                if (owner != null && !unBinded) {
                    throw new ApiError(ApiError.BOUND_ELSEWHERE, "该手机号已被其他账号绑定");
                }
                break;
            case SOURCE_FORGOT_PASSWORD:
            case SOURCE_SET_PASSWORD:
                if (owner == null) {
                    throw new ApiError(ApiError.NOT_REGISTERED, "该手机号未注册");
                }
                break;
            case SOURCE_BIND_PHONE:
            case SOURCE_CHANGE_PHONE:
            case SOURCE_BIND_REQUIRED:
                Session session = state.activeSession(r.header("Authorization"));
                if (owner != null && !unBinded && (session == null || session.user != owner)) {
                    throw new ApiError(ApiError.BOUND_ELSEWHERE, "该手机号已被其他账号绑定");
                }
                break;
            default:
                break;
        }
    }

    private void checkSmsCode(String mobile, String code) {
        if (!state.smsCodeValid(mobile, code)) {
            throw new ApiError(ApiError.WRONG_SMS_CODE, "验证码错误或已过期");
        }
    }

    private static void checkNotBanned(User user) {
        if (user.banned) {
            throw new ApiError(ApiError.CONTACT_SERVICE, "账号异常，请联系客服");
        }
    }

    private User userById(String userId) {
        try {
            return userId == null ? null : state.user(Integer.parseInt(userId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject tokenJson(Session session) {
        return StubServer.obj(
                "access_token", session.accessToken,
                "refresh_token", session.refreshToken,
                "token_type", BackendState.TOKEN_TYPE);
    }
}
