// Stands in for the backend's lark (karaoke game) REST methods: teams (create, members, join, leave or kick, ready and start, invites by socket 5377 and by token), rooms (vie, score, ban, leave, rank), the users a list asks for, and the music-taste (CyroTix) pages; it runs the game by sending the system account's messages into the IM groups.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.imsdk.IMServerGroups;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import stubserver.BackendState.User;
import stubserver.LarkGames.Label;
import stubserver.LarkGames.Member;
import stubserver.LarkGames.Player;
import stubserver.LarkGames.Room;
import stubserver.LarkGames.Share;
import stubserver.LarkGames.Song;
import stubserver.LarkGames.Team;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.StubRequest;

/**
 * Runs the karaoke team-and-room game over REST: the team handlers change the members and status
 * of LarkGames teams and keep each team's IM group in step, and after every ready call
 * LarkGames.match is asked for a formed room, whose start creates the room's IM group and sends
 * message 24 to each of its teams. From then on vie and score drive the room, one singer per
 * stage: vie claims the stage, and score checks the recognizer's JSON against the stage's song,
 * moves to the next stage and sends 26, or sends 29 when the songs run out or no player who stayed
 * has energy left. Every game message goes out as a custom IM group message from LarkGames.SYSTEM,
 * as UTF-8 JSON, and each team change sends 23 with the team's current JSON, while a kicked member
 * gets 5378 over the socket. The server field is set only by install and is read for the rank's
 * share link, so install must run before any request.
 */
final class LarkEndpoints {

    /** Not a member, not the owner, a full team or a team that is playing. */
    static final int NOT_ALLOWED = 40300;
    /** Stage results: 1 failed, 2 passed. */
    static final int FAILED = 1;
    static final int PASSED = 2;

    private final BackendState state;
    private final SocketServer socket;
    private StubServer server;

    LarkEndpoints(BackendState state, SocketServer socket) {
        this.state = state;
        this.socket = socket;
    }

    void install(StubServer server) {
        this.server = server;
        server.route("POST", "v1/lark/teams", this::createTeam);
        server.route("GET", "v1/lark/teams/{teamId}/members", r -> teamJson(team(r)));
        server.route("POST", "v1/lark/teams/{teamId}/members", this::join);
        server.route("DELETE", "v1/lark/teams/{teamId}/members", this::leaveOrKick);
        server.route("POST", "v1/lark/teams/{teamId}/members/ready", this::ready);
        server.route("POST", "v1/lark/teams/{teamId}/members/invite", this::invite);
        server.route("GET", "v1/lark/teams/{teamId}/members/invite", this::inviteToken);
        server.route("POST", "v1/lark/rooms/{roomId}/link", this::vie);
        server.route("POST", "v1/lark/rooms/{roomId}/players/score", this::score);
        server.route("GET", "v1/lark/rooms/{roomId}/players/ban", this::banned);
        server.route("DELETE", "v1/lark/rooms/{roomId}/players", this::leaveRoom);
        server.route("GET", "v1/lark/rooms/{roomId}/rank", this::rank);
        server.route("GET", "v1/users/specified", this::specifiedUsers);
        server.route("GET", "v1/iduet/{userId}", this::tastes);
        server.route("POST", "v1/iduet/{userId}", this::addTaste);
    }

    private Object createTeam(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        return teamJson(state.lark().createTeam(me.userId));
    }

    /** {joinType, userId (who invited)}: the caller joins the team and its IM group. */
    private Object join(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Team team = team(r);
        if (!team.members.containsKey(me.userId)) {
            if (team.members.size() >= LarkGames.SEATS || team.teamStatus != 0) {
                throw new ApiError(NOT_ALLOWED, "房间人数已满");
            }
            state.lark().leaveAll(me.userId);
            team.members.put(me.userId, new Member(me.userId, 0, 0));
            IMServerGroups.addMembers(team.teamId, java.util.Collections.singletonList(String.valueOf(me.userId)));
            teamChanged(team);
        }
        return teamJson(team);
    }

    /** ?userId=: the caller leaves, or the owner kicks a member (who gets 5378). */
    private Object leaveOrKick(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Team team = memberTeam(r, me);
        int userId = r.intParam("userId", me.userId);
        if (userId != me.userId) {
            if (team.members.get(me.userId).role != 1 || !team.members.containsKey(userId)) {
                throw new ApiError(NOT_ALLOWED, "只有房主可以踢人");
            }
            socket.push(userId, SocketServer.packet(5378, "content", "你已被" + me.name + "踢出房间"));
        }
        state.lark().remove(team, userId);
        IMServerGroups.removeMember(team.teamId, String.valueOf(userId));
        if (!team.members.isEmpty()) {
            team.teamStatus = 0;
            teamChanged(team);
        }
        return new JsonObject();
    }

    /**
     * {gameStatus}: a member gets ready or not; the owner starts matching (everyone ready) or
     * stops it, as does a member who is no longer ready. A room formed by the start gets its game.
     */
    private Object ready(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Team team = memberTeam(r, me);
        Member m = team.members.get(me.userId);
        int status = r.intParam("gameStatus", 0);
        if (m.role == 1 && status == 1) {
            for (Member other : team.members.values()) {
                if (other.gameStatus == 0) {
                    throw new ApiError(NOT_ALLOWED, "还有人未准备，不可开始");
                }
            }
            team.teamStatus = 1;
        } else {
            m.gameStatus = status;
            if (status == 0) {
                team.teamStatus = 0;
            }
        }
        teamChanged(team);
        Room room = state.lark().match();
        if (room != null) {
            startGame(room);
        }
        return StubServer.obj("status", status);
    }

    private Object invite(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Team team = memberTeam(r, me);
        int userId = r.intParam("userId", 0);
        if (state.user(userId) == null || team.members.size() >= LarkGames.SEATS) {
            throw new ApiError(NOT_ALLOWED, "邀请失败");
        }
        socket.pushLarkInvite(userId, me.userId, team.teamId, team.label == null ? "" : team.label.labelName);
        return new JsonObject();
    }

    /** The token a friend pastes to join: "♪♪" base64("inviter,teamId") "♪♪", with the inviter's name inside "ㄴ…ㄱ". */
    private Object inviteToken(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Team team = memberTeam(r, me);
        String token = Base64.getEncoder().encodeToString((me.userId + "," + team.teamId).getBytes(StandardCharsets.UTF_8));
        return StubServer.obj("sharedToken", token, "content", "♪♪" + token + "♪♪ㄴ" + me.name + "ㄱ");
    }

    /** {stage}: the first live player to vie in the room's stage sings it (25 to the room). */
    private Object vie(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Room room = room(r);
        Player p = room.players.get(me.userId);
        if (p == null || p.energy == 0 || room.over || room.singer != 0 || r.intParam("stage", 0) != room.stage) {
            throw new ApiError(NOT_ALLOWED, "抢唱失败");
        }
        room.singer = me.userId;
        p.challengeTotal++;
        send(room.roomId, StubServer.obj("msgType", 25, "stage", room.stage, "link", me.userId));
        return new JsonObject();
    }

    /**
     * {stage, score (the recognizer's reply)}: the singer passes when the humming recognized is
     * the stage's song, else loses one energy; then the next stage (26), or the end (29) after the
     * last song or when nobody has energy left.
     */
    private Object score(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Room room = room(r);
        if (room.singer != me.userId || r.intParam("stage", 0) != room.stage) {
            throw new ApiError(NOT_ALLOWED, "不是你的演唱");
        }
        Player p = room.players.get(me.userId);
        boolean passed = recognized(r.param("score"), room.songs.get(room.stage - 1));
        if (passed) {
            p.passingTotal++;
        } else {
            p.energy--;
        }
        room.singer = 0;
        room.stage++;
        boolean alive = false;
        for (Player other : room.players.values()) {
            alive |= other.energy > 0 && !other.left;
        }
        room.over = room.stage > room.songs.size() || !alive;
        JsonObject msg = StubServer.obj("msgType", room.over ? 29 : 26, "stage", room.stage, "result", passed ? PASSED : FAILED);
        msg.add("players", players(room));
        send(room.roomId, msg);
        return new JsonObject();
    }

    private static boolean recognized(String reply, Song song) {
        try {
            JsonObject json = JsonParser.parseString(reply).getAsJsonObject();
            if (json.getAsJsonObject("status").get("code").getAsInt() != 0) {
                return false;
            }
            for (JsonElement match : json.getAsJsonObject("metadata").getAsJsonArray("humming")) {
                if (song.name.equalsIgnoreCase(match.getAsJsonObject().get("title").getAsString())) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        return false;
    }

    private Object banned(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        return StubServer.obj("isBanned", room(r).banned.contains(me.userId));
    }

    private Object leaveRoom(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Room room = room(r);
        Player p = room.players.get(me.userId);
        if (p != null) {
            p.left = true;
            IMServerGroups.removeMember(room.roomId, String.valueOf(me.userId));
        }
        return new JsonObject();
    }

    /** LarkRankListModel: the players by passed stages, then energy; the caller's team; the room's share page. */
    private Object rank(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        Room room = room(r);
        List<Player> order = new ArrayList<>(room.players.values());
        order.sort((a, b) -> a.passingTotal != b.passingTotal ? b.passingTotal - a.passingTotal : b.energy - a.energy);
        JsonArray ranks = new JsonArray();
        for (Player p : order) {
            User u = state.user(p.userId);
            ranks.add(StubServer.obj("userId", u.userId, "name", u.name, "gender", u.gender, "avatar", u.avatar,
                    "desc", u.motto, "rank", ranks.size() + 1, "challengeTotal", p.challengeTotal,
                    "passingTotal", p.passingTotal, "giftTotal", 0, "isFollowee", state.follows(me.userId, u.userId),
                    "grade", grade(p.passingTotal, room.songs.size())));
        }
        Player mine = room.players.get(me.userId);
        Team team = mine == null ? null : state.lark().team(mine.teamId);
        JsonObject reply = StubServer.obj("teamId", mine == null ? null : mine.teamId,
                "isSingle", team == null || team.members.size() == 1);
        reply.add("ranks", ranks);
        reply.add("share", StubServer.obj("url", server.baseUrl() + "v1/lark/rooms/" + room.roomId + "/rank",
                "title", room.label == null ? "" : room.label.labelName, "content", "", "shareOpen", true, "awardOpen", false));
        return reply;
    }

    /** The grade of passing that many of the room's songs: all SSS, two thirds S, a third A, some B, none C. */
    static String grade(int passed, int songs) {
        if (passed == 0) {
            return "C";
        }
        return passed >= songs ? "SSS" : 3 * passed >= 2 * songs ? "S" : 3 * passed >= songs ? "A" : "B";
    }

    /** ?users=[1, 2]: LarkRecentUserModel of those users (Brief), in that order. */
    private Object specifiedUsers(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        JsonArray users = new JsonArray();
        for (String id : r.require("users").replaceAll("[\\[\\] ]", "").split(",")) {
            User u = id.isEmpty() ? null : state.user(Integer.parseInt(id));
            if (u != null) {
                users.add(StubServer.obj("userId", u.userId, "name", u.name, "avatar", u.avatar, "gender", u.gender,
                        "loginTime", u.loginTime, "relationship", state.relationship(me.userId, u.userId)));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("users", users);
        return reply;
    }

    /** ?type=1: the homepages (CyroTixHomepage); type=2&source&start&limit: a page of song lists (CyroTixSongList). */
    private Object tastes(StubRequest r) {
        StubServer.authorize(state, r);
        int userId = Integer.parseInt(r.pathParam("userId"));
        int type = r.intParam("type", 1);
        List<Share> shares = state.lark().shares(userId, type, type == 1 ? 0 : r.intParam("source", 1));
        int start = Math.min(shares.size(), Math.max(0, r.intParam("start", 0)));
        int end = type == 1 ? shares.size() : Math.min(shares.size(), start + r.intParam("limit", 20));
        JsonArray items = new JsonArray();
        for (Share s : shares.subList(start, end)) {
            items.add(StubServer.obj("name", s.link, "source", s.source, "status", 1, "link", s.link));
        }
        JsonObject reply = StubServer.obj("start", start, "end", end, "hasMore", end < shares.size());
        reply.add(type == 1 ? "homepages" : "playlists", items);
        return reply;
    }

    /** {source, type, share}: only the user's own page is edited. */
    private Object addTaste(StubRequest r) {
        User me = StubServer.authorize(state, r).user;
        if (!String.valueOf(me.userId).equals(r.pathParam("userId"))) {
            throw new ApiError(NOT_ALLOWED, "只能编辑自己的乐见");
        }
        state.lark().share(me.userId, r.intParam("source", 1), r.intParam("type", 1), r.require("share"));
        return new JsonObject();
    }

    // ---- the game

    /** 24 to each team of the room: its players and songs; the room's IM group has the players. */
    private void startGame(Room room) {
        List<String> ids = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();
        for (Player p : room.players.values()) {
            ids.add(String.valueOf(p.userId));
            if (!teamIds.contains(p.teamId)) {
                teamIds.add(p.teamId);
            }
        }
        IMServerGroups.create(room.roomId, room.label == null ? "" : room.label.labelName, LarkGames.SYSTEM, ids);
        JsonArray songs = new JsonArray();
        for (Song s : room.songs) {
            JsonObject song = StubServer.obj("audioId", s.audioId, "name", s.name, "artist", s.artist, "lyric", s.lyric,
                    "nextLyric", s.nextLyric, "originUrl", s.originUrl);
            song.add("singer", StubServer.obj("name", s.artist, "avatar", ""));
            songs.add(song);
        }
        for (String teamId : teamIds) {
            JsonObject info = StubServer.obj("msgType", 24, "roomId", room.roomId, "stage", room.stage);
            info.add("players", players(room));
            info.add("songs", songs);
            info.add("songLabel", labelJson(room.label));
            send(teamId, info);
            teamChanged(state.lark().team(teamId));
        }
    }

    private JsonArray players(Room room) {
        JsonArray players = new JsonArray();
        for (Player p : room.players.values()) {
            User u = state.user(p.userId);
            players.add(StubServer.obj("userId", u.userId, "name", u.name, "gender", u.gender, "avatar", u.avatar == null ? "" : u.avatar,
                    "motto", u.motto, "energy", p.energy, "passingTotal", p.passingTotal, "gameStatus", 1,
                    "isReal", true, "isLink", room.singer == p.userId));
        }
        return players;
    }

    /** 23 to the team's IM group: who is in it now, ready or not, and whether it is matching. */
    private void teamChanged(Team team) {
        if (team != null) {
            JsonObject msg = teamJson(team);
            msg.addProperty("msgType", 23);
            send(team.teamId, msg);
        }
    }

    private static void send(String groupId, JsonObject msg) {
        IMServerGroups.sendCustom(groupId, LarkGames.SYSTEM, StubServer.GSON.toJson(msg).getBytes(StandardCharsets.UTF_8));
    }

    /** LarkTeamsModel (with teamStatus): tuid is the owner. */
    private JsonObject teamJson(Team team) {
        JsonArray members = new JsonArray();
        int owner = 0;
        for (Member m : team.members.values()) {
            User u = state.user(m.userId);
            owner = m.role == 1 ? m.userId : owner;
            members.add(StubServer.obj("userId", u.userId, "name", u.name, "gender", u.gender, "avatar", u.avatar,
                    "gameStatus", m.gameStatus, "role", m.role));
        }
        JsonObject reply = StubServer.obj("teamId", team.teamId, "tuid", owner, "teamStatus", team.teamStatus);
        reply.add("songLabel", labelJson(team.label));
        reply.add("members", members);
        return reply;
    }

    private static JsonElement labelJson(Label label) {
        return label == null ? null : StubServer.obj("labelId", label.labelId, "labelName", label.labelName);
    }

    private Team team(StubRequest r) {
        StubServer.authorize(state, r);
        Team team = state.lark().team(r.pathParam("teamId"));
        if (team == null) {
            throw new ApiError(ApiError.NOT_FOUND, "房间已解散");
        }
        return team;
    }

    private Team memberTeam(StubRequest r, User me) {
        Team team = team(r);
        if (!team.members.containsKey(me.userId)) {
            throw new ApiError(NOT_ALLOWED, "你不在这个房间");
        }
        return team;
    }

    private Room room(StubRequest r) {
        Room room = state.lark().room(r.pathParam("roomId"));
        if (room == null) {
            throw new ApiError(ApiError.NOT_FOUND, "房间不存在");
        }
        return room;
    }
}
