// Stands in for Qiniu's upload host (form upload: multipart POST of token, key and file) and serves the stored files back (GET /<key>).
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** An upload is accepted when its token was handed out by GET v1/fs/tokens for that key; the bytes are kept in BackendState. */
final class QiniuHost {
    private final BackendState state;
    private HttpServer server;
    private ExecutorService executor;

    QiniuHost(BackendState state) {
        this.state = state;
    }

    synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-qiniu");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        state.setQiniuHost(hostPort());
    }

    synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** "127.0.0.1:<port>", the upload host the app is pointed at. */
    synchronized String hostPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status;
        byte[] body;
        String type = "application/json; charset=utf-8";
        if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            byte[] file = state.upload(exchange.getRequestURI().getPath().substring(1));
            status = file == null ? 404 : 200;
            body = file == null ? error("file not found") : file;
            if (file != null) {
                type = "application/octet-stream";
            }
        } else {
            Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), readAll(exchange.getRequestBody()));
            String token = text(parts.get("token"));
            String key = text(parts.get("key"));
            byte[] file = parts.get("file");
            if (token == null || file == null) {
                status = 400;
                body = error("token or file missing");
            } else if (key == null || !key.equals(state.uploadTokenKey(token))) {
                status = 401;
                body = error("bad token");
            } else {
                state.storeUpload(key, file);
                // The hash sent back here comes from BackendState.md5 over the file's bytes read
                // as ISO-8859-1, whereas Qiniu replies with its own etag (derived from SHA-1), so
                // the two values cannot be compared.
                JsonObject reply = StubServer.obj("key", key, "hash", BackendState.md5(new String(file, StandardCharsets.ISO_8859_1)));
                status = 200;
                body = StubServer.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("X-Reqid", state.randomHex(8));
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] error(String msg) {
        return StubServer.GSON.toJson(StubServer.obj("error", msg)).getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] part) {
        return part == null ? null : new String(part, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            int n = headers.indexOf("name=\"");
            if (n < 0) {
                continue;
            }
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
