// Stands in for the backend's discovery REST methods (guide settings, recommended cards, the daily limit of likes from the cards) and those of the common screens (reports, shares, wallet, recharge orders by Alipay and WeChat Pay, and Alipay's payment notice).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubserver.BackendState.User;
import stubserver.MomentsState.Moment;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.StubRequest;
import stubserver.Wallet.Order;
import stubserver.Wallet.Product;

final class DiscoveryEndpoints {

    /** GET v1/users/recommend: no card is left for the user. */
    static final int NO_MORE_CARDS = 40005;
    /** POST v1/users/follow/{id} from the cards (ImEndpoints): the day's likes are used up. */
    static final int DAILY_LIMIT = 40303;
    /** Verifying an order that the payment service has not reported paid. */
    static final int NOT_PAID = 40009;
    static final String CARDS_SOURCE = "二选一";
    private static final String SIGNS = "摩羯水瓶双鱼白羊金牛双子巨蟹狮子处女天秤天蝎射手摩羯";
    private static final int[] SIGN_EDGES = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    private final BackendState state;
    private StubServer server;

    DiscoveryEndpoints(BackendState state) {
        this.state = state;
    }

    void install(StubServer server) {
        this.server = server;
        server.route("GET", "v1/sys/settings/discovery", this::settings);
        server.route("GET", "v1/users/recommend", this::cards);
        server.route("POST", "v1/spam", this::report);
        server.route("POST", "v1/share", this::share);
        server.route("GET", "v1/users/wallet", r -> StubServer.obj("balance", StubServer.authorize(state, r).user.balance));
        server.route("GET", "v1/pay/items", r -> products());
        server.route("POST", "v1/pay/ali/orders", r -> order(r, "ali"));
        server.route("POST", "v1/pay/wechat/orders", r -> order(r, "wechat"));
        server.route("GET", "v1/pay/ali/orders/{orderId}/verify", this::verify);
        server.route("GET", "v1/pay/wechat/orders/{orderId}/verify", this::verify);
        server.route("POST", "v1/pay/ali/notify", this::alipayNotice);
    }

    private Object settings(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        Discovery d = state.discovery();
        return StubServer.obj("feedGuideSwitch", d.feedGuide && state.moments.latestVoice(user.userId) == null,
                "profileGuideSwitch", d.profileGuide && (user.avatar == null || user.avatar.isEmpty()),
                "content", d.tips);
    }

    /** The next page of users not yet handed out to the caller, not followed, blocked or banned, each with its latest voice. */
    private Object cards(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Set<Integer> handed = state.discovery().handedOut(me.userId);
        List<User> left = new ArrayList<>();
        for (User u : state.users()) {
            if (u.userId != me.userId && !u.banned && !handed.contains(u.userId) && !state.follows(me.userId, u.userId)
                    && state.blockList(me.userId).stream().noneMatch(b -> b.userId == u.userId)) {
                left.add(u);
            }
        }
        if (left.isEmpty()) {
            throw new ApiError(NO_MORE_CARDS, "没有更多了");
        }
        int begin = handed.size();
        JsonArray cards = new JsonArray();
        for (User u : left.subList(0, Math.min(state.discovery().pageSize, left.size()))) {
            handed.add(u.userId);
            cards.add(card(u));
        }
        JsonObject reply = StubServer.obj("begin", begin, "hasMore", left.size() > cards.size());
        reply.add("users", cards);
        return reply;
    }

    private JsonObject card(User u) {
        JsonArray photos = new JsonArray();
        if (u.avatar != null && !u.avatar.isEmpty()) {
            photos.add(StubServer.obj("imageUrl", u.avatar, "thumbnailUrl", u.avatar));
        }
        int age = 0;
        String sign = "";
        if (u.birthday != null && u.birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
            LocalDate born = LocalDate.parse(u.birthday);
            age = Period.between(born, LocalDate.now()).getYears();
            int i = born.getDayOfMonth() < SIGN_EDGES[born.getMonthValue() - 1] ? born.getMonthValue() - 1 : born.getMonthValue();
            sign = SIGNS.substring(i * 2, i * 2 + 2) + "座";
        }
        JsonObject user = StubServer.obj("userId", u.userId, "name", u.name, "avatar", u.avatar, "gender", u.gender,
                "age", age, "constellation", sign, "city", u.city, "imageCount", photos.size());
        user.add("photos", photos);
        JsonObject card = new JsonObject();
        card.add("user", user);
        Moment voice = state.moments.latestVoice(u.userId);
        if (voice != null) {
            card.add("audio", StubServer.obj("feedId", voice.momentId, "length", voice.audioLength,
                    "content", voice.audioContent, "url", voice.audioUrl));
        }
        return card;
    }

    /** Keeps the report; with the block switch on, a reported user joins the reporter's block list. */
    private Object report(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        String id = r.require("identification");
        String image = r.param("image");
        if (image != null && state.upload(image) == null) {
            throw new ApiError(ApiError.BAD_PARAM, "photo not uploaded");
        }
        int block = r.intParam("block", -1);
        state.discovery().addReport(new Discovery.Report(me, id, r.intParam("source", 0), r.intParam("textId", 0),
                image, r.param("content"), block));
        if (block == 1 && id.matches("\\d+") && state.user(Integer.parseInt(id)) != null) {
            state.block(me, Integer.parseInt(id));
        }
        return new JsonObject();
    }

    /** Keeps the share: its context as sent (a web page's {"activityId"}, a live room's {"liveId"}), source and channel. */
    private Object share(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        JsonElement context = r.param("context") == null ? null : JsonParser.parseString(r.param("context"));
        JsonElement activity = context != null && context.isJsonObject() ? context.getAsJsonObject().get("activityId") : null;
        state.discovery().addShare(new Discovery.Share(me, r.param("context"), activity == null ? null : activity.getAsString(),
                r.intParam("source", 0), r.intParam("channel", -1)));
        return new JsonObject();
    }

    private Object products() {
        JsonObject reply = new JsonObject();
        reply.add("products", StubServer.GSON.toJsonTree(state.wallet().products()));
        return reply;
    }

    /** A new unpaid order: Alipay's order string (naming where Alipay reports the payment), or WeChat Pay's request fields. */
    private Object order(StubRequest r, String channel) {
        User user = StubServer.authorize(state, r).user;
        Product product = state.wallet().product(r.require("productId"));
        if (product == null) {
            throw new ApiError(ApiError.BAD_PARAM, "商品不存在");
        }
        Order order = state.wallet().newOrder(channel, user.userId, product);
        if ("ali".equals(channel)) {
            return StubServer.obj("orderId", order.orderId, "order", "out_trade_no=" + order.orderId
                    + "&total_amount=" + String.format("%.2f", product.price / 100f)
                    + "&subject=" + product.name + "&notify_url=" + server.baseUrl() + "v1/pay/ali/notify");
        }
        return StubServer.obj("orderId", order.orderId, "partnerid", "stub", "prepayid", "wx" + order.orderId,
                "noncestr", state.randomHex(8), "package", "Sign=WXPay", "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
                "sign", state.randomHex(16));
    }

    /** The balance once the order is paid; the caller's orders only. */
    private Object verify(StubRequest r) {
        User user = StubServer.authorize(state, r).user;
        Order order = state.wallet().order(r.pathParam("orderId"));
        if (order == null || order.userId != user.userId) {
            throw new ApiError(ApiError.NOT_FOUND, "订单不存在");
        }
        if (!order.paid) {
            throw new ApiError(NOT_PAID, "订单未支付");
        }
        return StubServer.obj("balance", user.balance);
    }

    /** Alipay reports a paid order (out_trade_no, trade_status): its coins go to the buyer, once. */
    private Object alipayNotice(StubRequest r) {
        Order order = state.wallet().order(r.param("out_trade_no"));
        if (order == null) {
            throw new ApiError(ApiError.NOT_FOUND, "订单不存在");
        }
        if (!order.paid && "TRADE_SUCCESS".equals(r.param("trade_status"))) {
            state.user(order.userId).balance += state.wallet().coins(order);
            order.paid = true;
        }
        return new JsonObject();
    }
}
