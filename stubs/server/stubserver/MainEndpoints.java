// Stands in for the backend's main-screen methods (system, text and games settings; followed live rooms; the Me tab's relation counts; its self labels: UserEndpoints) and for the analytics server that receives the app's events.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.StubRequest;

final class MainEndpoints {

    private final BackendState state;

    MainEndpoints(BackendState state) {
        this.state = state;
    }

    void install(StubServer server) {
        server.route("GET", "v1/sys/settings", r -> commonSettings());
        server.route("GET", "v1/sys/settings/texts", r -> textSettings());
        server.route("GET", "v1/lark/setting", r -> gamesSettings());
        server.route("GET", "v1/users/relationships/statistics", this::relationCounts);
        server.route("POST", "sa", this::analytics);
    }

    private Object commonSettings() {
        return StubServer.obj("transSwitch", state.main.transSwitch);
    }

    /** AppTextSettings: the hints and each reason list set, reasons numbered 1.. in order. */
    private Object textSettings() {
        MainState main = state.main;
        JsonObject reply = StubServer.obj("liveHint", main.liveHint, "larkHint", main.larkHint, "momentTopic", main.momentTopic);
        for (Map.Entry<String, List<String>> list : main.reasons().entrySet()) {
            JsonArray reasons = new JsonArray();
            for (int i = 0; i < list.getValue().size(); i++) {
                reasons.add(StubServer.obj("textId", i + 1, "desc", list.getValue().get(i)));
            }
            reply.add(list.getKey(), reasons);
        }
        return reply;
    }

    private Object gamesSettings() {
        JsonObject reply = StubServer.obj("larkSwitch", state.main.larkSwitch, "inviteSwitch", state.main.inviteSwitch);
        reply.add("shortcuts", StubServer.GSON.toJsonTree(state.lark().shortcuts));
        return reply;
    }

    /**
     * RelationCountModel of the caller: friends follow each other, followees are followed by the
     * caller only, followers follow the caller only; chat rooms are those the caller is in.
     */
    private Object relationCounts(StubRequest r) {
        int me = StubServer.authorize(state, r).user.userId;
        int[] counts = new int[4];
        for (BackendState.User u : state.users()) {
            counts[state.relationship(me, u.userId)]++;
        }
        return StubServer.obj("friendsCount", counts[3], "followeesCount", counts[2], "followersCount", counts[1], "chatRoomsCount", state.chatRooms().roomsOf(me).size());
    }

    /** The analytics SDK's upload: form field data_list, base64 of the (gzip = 1: gzipped) JSON array of events. */
    private Object analytics(StubRequest r) {
        try {
            byte[] data = Base64.getMimeDecoder().decode(r.require("data_list"));
            if ("1".equals(r.param("gzip"))) {
                data = gunzip(data);
            }
            List<JsonObject> events = new ArrayList<>();
            for (JsonElement e : JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonArray()) {
                events.add(e.getAsJsonObject());
            }
            state.main.recordEvents(events);
            return new JsonObject();
        } catch (IOException | RuntimeException e) {
            throw new ApiError(ApiError.BAD_PARAM, "bad data_list: " + e);
        }
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
