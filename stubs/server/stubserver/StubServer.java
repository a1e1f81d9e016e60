// Stands in for the app's REST backend host: HTTP server on 127.0.0.1, router, request parsing, JSON replies and the request log; starts the socket backend too.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in backend. Replies are the model itself as the JSON body (no envelope). Errors are a
 * 4xx status whose body is {"code": <code>, "msg": <text>}, which is what the app's observers read
 * from HttpException.errorBody() and what TokenInterceptor checks for 40101/40104.
 */
public final class StubServer {

    static final Gson GSON = new Gson();

    private final BackendState state;
    private final SocketServer socket;
    private final QiniuHost qiniu;
    private final List<Route> routes = new ArrayList<>();
    private final List<StubRequest> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public StubServer() {
        this(new BackendState());
    }

    public StubServer(BackendState state) {
        this.state = state;
        this.socket = new SocketServer(state);
        this.qiniu = new QiniuHost(state);
        new StartEndpoints(state).install(this);
        new AccountEndpoints(state).install(this);
        new CoreEndpoints(state).install(this);
        new AccountSecurityEndpoints(state).install(this);
        new SettingsEndpoints(state).install(this);
        new ChatRoomEndpoints(state).install(this);
        new ImEndpoints(state).install(this);
        new MainEndpoints(state).install(this);
        new LiveEndpoints(state).install(this);
        new UserEndpoints(state).install(this);
        new DiscoveryEndpoints(state).install(this);
        new LiveRoomEndpoints(state, socket).install(this);
        new CallEndpoints(state, socket).install(this);
        new MomentsEndpoints(state).install(this);
        new LarkEndpoints(state, socket).install(this);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer().start();
        if (args.length > 0) {
            server.state().setTcpServers(args[0]);
        }
        System.out.println(server.baseUrl() + " tcp " + server.socket().hostPort());
    }

    public synchronized StubServer start() throws IOException {
        if (server != null) {
            return this;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        socket.start();
        state.setDefaultTcpServer(socket.hostPort());
        qiniu.start();
        return this;
    }

    public synchronized int port() {
        if (server == null) {
            throw new IllegalStateException("server not started");
        }
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            socket.stop();
            qiniu.stop();
        }
    }

    public BackendState state() {
        return state;
    }

    /** The socket backend; v1/sys/service hands out its "127.0.0.1:<port>" unless tcpServers are set. */
    public SocketServer socket() {
        return socket;
    }

    /** The Qiniu upload stand-in's "127.0.0.1:<port>" (the app's app.qiniu setting). */
    public String qiniuHost() {
        return qiniu.hostPort();
    }

    public int socketPort() {
        return socket.port();
    }

    /** Every request received so far, oldest first. */
    public List<StubRequest> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests with this method and path; the path may be given with or without its leading slash. */
    public List<StubRequest> requests(String method, String path) {
        String wanted = trimSlash(path);
        List<StubRequest> found = new ArrayList<>();
        for (StubRequest r : requests) {
            if (r.method.equalsIgnoreCase(method) && trimSlash(r.path).equals(wanted)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Clears the request log and all backend state, and closes the socket connections. */
    public void reset() {
        requests.clear();
        state.reset();
        socket.reset();
    }

    void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, segments(pattern), handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status;
        JsonElement body;
        try {
            StubRequest request = StubRequest.read(exchange);
            // The match with the fewest path parameters wins (v1/users/friends over v1/users/{userId}).
            Route route = null;
            Map<String, String> found = null;
            for (Route candidate : routes) {
                Map<String, String> params = candidate.match(request.method, segments(request.rawPath));
                if (params != null && (found == null || params.size() < found.size())) {
                    route = candidate;
                    found = params;
                }
            }
            if (found != null) {
                request.pathParams.putAll(found);
            }
            requests.add(request);
            if (route == null) {
                throw new ApiError(ApiError.NOT_FOUND, "no route for " + request.method + " " + request.path);
            }
            if (request.badBody) {
                throw new ApiError(ApiError.BAD_PARAM, "request body is not a JSON object");
            }
            Object result;
            synchronized (state) {
                result = route.handler.handle(request);
            }
            status = 200;
            body = GSON.toJsonTree(result == null ? new JsonObject() : result);
        } catch (ApiError e) {
            status = e.status();
            body = obj("code", e.code, "msg", e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = obj("code", 10001, "msg", String.valueOf(e));
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Builds a JSON object from alternating keys and values; null values are left out of the reply. */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            o.add(String.valueOf(keysAndValues[i]), GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    /** The session of the request's Authorization header, or error 40101 when it is missing, unknown, expired or revoked. */
    static BackendState.Session authorize(BackendState state, StubRequest request) {
        BackendState.Session session = state.activeSession(request.header("Authorization"));
        if (session == null) {
            throw new ApiError(ApiError.TOKEN_INVALID, "token invalid");
        }
        return session;
    }

    private static String trimSlash(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static List<String> segments(String path) {
        List<String> list = new ArrayList<>();
        for (String s : trimSlash(path).split("/", -1)) {
            list.add(s);
        }
        if (list.size() > 1 && list.get(list.size() - 1).isEmpty()) {
            list.remove(list.size() - 1);
        }
        return list;
    }

    private static String decode(String s, boolean query) {
        try {
            return URLDecoder.decode(query ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key, true), decode(value, true));
        }
        return map;
    }

    interface Handler {
        Object handle(StubRequest request);
    }

    private static final class Route {
        final String method;
        final List<String> pattern;
        final Handler handler;

        Route(String method, List<String> pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }

        /** The path parameters when method and path match, else null. */
        Map<String, String> match(String requestMethod, List<String> path) {
            if (!method.equalsIgnoreCase(requestMethod) || path.size() != pattern.size()) {
                return null;
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < path.size(); i++) {
                String p = pattern.get(i);
                String value = decode(path.get(i), false);
                if (p.startsWith("{") && p.endsWith("}")) {
                    params.put(p.substring(1, p.length() - 1), value);
                } else if (!p.equals(value)) {
                    return null;
                }
            }
            return params;
        }
    }

    /** One received request as the handlers and the tests see it. */
    public static final class StubRequest {
        public final long time = System.currentTimeMillis();
        public final String method;
        /** The decoded path as sent, e.g. "/v1/ads/3/click". */
        public final String path;
        /** Header names are case-insensitive. */
        public final Map<String, List<String>> headers;
        public final Map<String, String> query;
        /** Query parameters, then the form or JSON body's top-level fields (body wins on a clash); values as strings. */
        public final Map<String, String> params;
        public final Map<String, String> pathParams = new LinkedHashMap<>();
        public final String body;
        final String rawPath;
        final boolean badBody;

        private StubRequest(String method, String rawPath, Map<String, List<String>> headers, Map<String, String> query,
                            Map<String, String> params, String body, boolean badBody) {
            this.method = method;
            this.rawPath = rawPath;
            this.path = decode(rawPath, false);
            this.headers = headers;
            this.query = query;
            this.params = params;
            this.body = body;
            this.badBody = badBody;
        }

        static StubRequest read(HttpExchange exchange) throws IOException {
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                headers.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
            }
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String body = readAll(exchange.getRequestBody());
            Map<String, String> params = new LinkedHashMap<>(query);
            boolean badBody = false;
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.contains("x-www-form-urlencoded")) {
                params.putAll(parseForm(body));
            } else if (!body.trim().isEmpty()) {
                try {
                    JsonElement json = JsonParser.parseString(body);
                    if (json.isJsonObject()) {
                        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                            JsonElement v = e.getValue();
                            if (v.isJsonNull()) {
                                continue;
                            }
                            params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                        }
                    } else {
                        badBody = true;
                    }
                } catch (JsonSyntaxException e) {
                    badBody = true;
                }
            }
            return new StubRequest(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    Collections.unmodifiableMap(headers), Collections.unmodifiableMap(query), params, body, badBody);
        }

        /** First value of a header, or null. */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String param(String name) {
            return params.get(name);
        }

        public String pathParam(String name) {
            return pathParams.get(name);
        }

        /** The parameter, or error 40001 when it is missing or empty. */
        String require(String name) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new ApiError(ApiError.BAD_PARAM, "missing parameter " + name);
            }
            return value;
        }

        int intParam(String name, int fallback) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                return fallback;
            }
            try {
                return (int) Double.parseDouble(value);
            } catch (NumberFormatException e) {
                throw new ApiError(ApiError.BAD_PARAM, "parameter " + name + " is not a number");
            }
        }

        boolean flag(String name) {
            String value = params.get(name);
            return "true".equalsIgnoreCase(value) || "1".equals(value);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** An error reply: HTTP status code/100 (a 4xx), body {"code", "msg"}. */
    static final class ApiError extends RuntimeException {
        static final int BAD_PARAM = 40001;
        static final int WRONG_SMS_CODE = 40004;
        static final int WRONG_PASSWORD = 40006;
        static final int TOKEN_INVALID = 40101;
        static final int SESSION_OVER = 40104;
        static final int CONTACT_SERVICE = 40303;
        static final int NOT_FOUND = 40400;
        static final int BOUND_ELSEWHERE = 40901;
        static final int NOT_REGISTERED = 40902;
        private static final long serialVersionUID = 1L;

        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }

        int status() {
            int status = code / 100;
            return status >= 400 && status < 500 ? status : 400;
        }
    }
}
