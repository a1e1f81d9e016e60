// Stands in for the backend's user REST methods: profiles and their editing (photos, name, motto, tags, birthday, location), the tag and label catalogs and a user's labels, likes (permission, unlike), the lists of likes and fans with their paging, removing a fan, search by name or id (chat rooms: ChatRooms) and a user's moments (like, diss, delete).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubserver.BackendState.User;
import stubserver.ChatRooms.Room;
import stubserver.MomentsState.Moment;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.StubRequest;
import stubserver.UserState.Group;
import stubserver.UserState.Label;
import stubserver.UserState.Photo;
import stubserver.UserState.Profile;

final class UserEndpoints {

    /** Rows per page of the lists and of each search section when no limit is sent. */
    static final int PAGE = 20;
    /** Rows of each section when a search asks for all of them. */
    static final int PREVIEW = 2;
    /** Recommended labels shown at most. */
    static final int RECOMMENDED = 6;
    static final int NOT_ALLOWED = 40300;

    private final BackendState state;

    UserEndpoints(BackendState state) {
        this.state = state;
        state.addRelationListener((userId, friendId) -> state.profiles.relationChanged(state, userId, friendId));
    }

    void install(StubServer server) {
        server.route("GET", "v1/users/followees", r -> likes(r, true));
        server.route("GET", "v1/users/followers", r -> likes(r, false));
        server.route("GET", "v1/users/tags", r -> tree("tags", state.profiles.tagCatalog()));
        server.route("GET", "v1/users/labels", this::labelCatalog);
        server.route("GET", "v1/search", this::search);
        server.route("GET", "v1/users/{userId}", this::profile);
        server.route("POST", "v1/users/{userId}", this::update);
        server.route("GET", "v1/users/{userId}/labels", this::userLabels);
        server.route("POST", "v1/users/{userId}/labels", this::saveLabels);
        server.route("GET", "v1/users/follow/{followerId}/permission", this::permission);
        server.route("DELETE", "v1/users/follow/{followerId}", r -> {
            User me = me(r);
            User u = other(r, "followerId");
            state.unfollow(me.userId, u.userId);
            return StubServer.obj("relationship", state.relationType(me.userId, u.userId));
        });
        server.route("DELETE", "v1/users/followers/{followerId}", r -> {
            state.unfollow(other(r, "followerId").userId, me(r).userId);
            return new JsonObject();
        });
        server.route("GET", "v1/users/{userId}/moments", this::moments);
        server.route("DELETE", "v1/moments/{momentId}", this::deleteMoment);
        server.route("POST", "v1/moments/{momentId}/like", r -> like(r, true));
        server.route("DELETE", "v1/moments/{momentId}/like", r -> like(r, false));
        server.route("POST", "v1/moments/{momentId}/diss", this::diss);
    }

    private User me(StubRequest r) {
        return StubServer.authorize(state, r).user;
    }

    private User other(StubRequest r, String param) {
        User u;
        try {
            u = state.user(Integer.parseInt(r.pathParam(param)));
        } catch (NumberFormatException e) {
            u = null;
        }
        if (u == null) {
            throw new ApiError(ApiError.NOT_FOUND, "用户不存在");
        }
        return u;
    }

    /** The path's user when it is the caller; else error 40300. */
    private User self(StubRequest r) {
        User me = me(r);
        if (other(r, "userId") != me) {
            throw new ApiError(NOT_ALLOWED, "只能修改自己的资料");
        }
        return me;
    }

    private static JsonObject tree(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, StubServer.GSON.toJsonTree(value));
        return o;
    }

    // ---- profiles

    /** PWUserModel with the caller's relationship; source 3 adds the call time (own) or the compatible constellations (others). */
    private Object profile(StubRequest r) {
        User me = me(r);
        User u = other(r, "userId");
        JsonObject json = StartEndpoints.userJson(state, u);
        json.addProperty("relationship", state.relationType(me.userId, u.userId));
        if (r.intParam("source", 1) == 3) {
            if (u == me) {
                json.addProperty("callDuration", state.profiles.profile(u.userId).callDuration);
            } else {
                json.add("coConstellation", StubServer.GSON.toJsonTree(UserState.compatible(UserState.constellation(u.birthday))));
            }
        }
        return json;
    }

    /** The fields sent: name, birthday, motto, tags (comma separated), geoSwitch, province, city, photos (upload keys; the first is the avatar). */
    private Object update(StubRequest r) {
        User me = self(r);
        Profile p = state.profiles.profile(me.userId);
        if (r.param("name") != null) {
            me.name = r.require("name");
        }
        if (r.param("birthday") != null) {
            me.birthday = r.param("birthday");
        }
        if (r.param("motto") != null) {
            me.motto = r.param("motto");
        }
        if (r.param("tags") != null) {
            p.tags.clear();
            for (String tag : r.param("tags").split(",")) {
                if (!tag.trim().isEmpty()) {
                    p.tags.add(tag.trim());
                }
            }
        }
        p.geoSwitch = r.intParam("geoSwitch", p.geoSwitch);
        if (r.param("province") != null || r.param("city") != null) {
            me.province = r.param("province");
            me.city = r.param("city");
        }
        if (r.param("photos") != null) {
            List<Photo> photos = new ArrayList<>();
            for (JsonElement e : JsonParser.parseString(r.param("photos")).getAsJsonArray()) {
                if (e.isJsonNull()) {
                    throw new ApiError(ApiError.BAD_PARAM, "photos: not an image key");
                }
                String name = e.getAsString();
                String url = "http://" + state.qiniuHost() + "/" + name;
                for (Photo old : p.photos) {
                    if (old.name.equals(name)) {
                        url = old.url;
                    }
                }
                photos.add(new Photo(name, url));
            }
            p.photos.clear();
            p.photos.addAll(photos);
            me.avatar = photos.isEmpty() ? null : photos.get(0).url;
        }
        return new JsonObject();
    }

    // ---- likes

    /** Whether the like needs a greeting: a fan is liked back at once (friends), anyone else keeps the relation and gets a greeting. */
    private Object permission(StubRequest r) {
        User me = me(r);
        User u = other(r, "followerId");
        if (state.relationship(me.userId, u.userId) == 1) {
            state.follow(me.userId, u.userId);
        }
        int rel = state.relationType(me.userId, u.userId);
        return StubServer.obj("relationship", rel, "canGreeting", rel != 3);
    }

    /** Followees (liked, not liking back) or followers (liking, not liked back), latest like first, from "start", "limit" at a time. */
    private Object likes(StubRequest r, boolean followees) {
        User me = me(r);
        List<User> list = new ArrayList<>();
        for (User u : state.users()) {
            if (state.relationship(me.userId, u.userId) == (followees ? 2 : 1)) {
                list.add(u);
            }
        }
        list.sort((a, b) -> Long.compare(
                followees ? state.profiles.likedAt(me.userId, b.userId) : state.profiles.likedAt(b.userId, me.userId),
                followees ? state.profiles.likedAt(me.userId, a.userId) : state.profiles.likedAt(a.userId, me.userId)));
        int start = Math.min(Math.max(0, r.intParam("start", 0)), list.size());
        int end = Math.min(list.size(), start + r.intParam("limit", PAGE));
        JsonArray rows = new JsonArray();
        for (User u : list.subList(start, end)) {
            int sign = UserState.constellation(u.birthday);
            rows.add(StubServer.obj("userId", u.userId, "name", u.name, "avatar", u.avatar, "gender", u.gender,
                    "motto", u.motto, "constellation", sign > 0 ? UserState.NAMES[sign] : null,
                    "relationship", state.relationType(me.userId, u.userId)));
        }
        JsonObject reply = StubServer.obj("end", end, "hasMore", end < list.size(), "total", list.size());
        reply.add(followees ? "followees" : "followers", rows);
        return reply;
    }

    // ---- rooms

    private static JsonArray roomsJson(List<Room> rooms) {
        JsonArray rows = new JsonArray();
        for (Room room : rooms) {
            rows.add(StubServer.obj("roomId", room.roomId, "name", room.name, "icon", room.icon, "ownerId", room.ownerId,
                    "memberTotal", room.members.size()));
        }
        return rows;
    }

    // ---- tags and labels

    private static JsonObject labelJson(Label l) {
        return StubServer.obj("labelId", l.labelId, "name", l.name, "scope", l.scope, "groupId", l.group.groupId,
                "selection", l.group.selection);
    }

    /** MainRootLabelModel: the groups of a kind with their public labels. */
    private Object labelCatalog(StubRequest r) {
        me(r);
        JsonArray groups = new JsonArray();
        for (Group g : state.profiles.groups(r.intParam("kind", 1))) {
            JsonArray labels = new JsonArray();
            for (Label l : g.labels) {
                if (l.scope == 1) {
                    labels.add(labelJson(l));
                }
            }
            JsonObject group = StubServer.obj("groupId", g.groupId, "name", g.name, "selection", g.selection);
            group.add("labels", labels);
            groups.add(group);
        }
        JsonObject reply = new JsonObject();
        reply.add("labels", groups);
        return reply;
    }

    /** The user's labels of a kind; recommend=1: public ones not chosen, most chosen by others first; isHide=1: the hidden ones. */
    private Object userLabels(StubRequest r) {
        me(r);
        User u = other(r, "userId");
        int kind = r.intParam("kind", 1);
        List<Integer> chosen = state.profiles.profile(u.userId).labels.getOrDefault(kind, new ArrayList<>());
        List<Label> list = new ArrayList<>();
        if (r.flag("recommend") || r.flag("isHide")) {
            for (Group g : state.profiles.groups(kind)) {
                for (Label l : g.labels) {
                    if (r.flag("isHide") ? l.scope != 1 : l.scope == 1 && !chosen.contains(l.labelId)) {
                        list.add(l);
                    }
                }
            }
            if (r.flag("recommend")) {
                list.sort((a, b) -> state.profiles.chosenBy(b) - state.profiles.chosenBy(a));
                list = list.subList(0, Math.min(RECOMMENDED, list.size()));
            }
        } else {
            for (int id : chosen) {
                list.add(state.profiles.label(kind, id));
            }
        }
        JsonArray labels = new JsonArray();
        for (Label l : list) {
            labels.add(labelJson(l));
        }
        JsonObject reply = new JsonObject();
        reply.add("labels", labels);
        return reply;
    }

    /** Keeps the known labels of the kind, MAX_LABELS at most; the others come back as "failure". */
    private Object saveLabels(StubRequest r) {
        User me = self(r);
        int kind = r.intParam("kind", 1);
        List<Integer> kept = new ArrayList<>();
        List<Integer> failure = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(r.param("labels") == null ? "[]" : r.param("labels")).getAsJsonArray()) {
            int id = e.getAsInt();
            if (state.profiles.label(kind, id) != null && kept.size() < UserState.MAX_LABELS && !kept.contains(id)) {
                kept.add(id);
            } else {
                failure.add(id);
            }
        }
        state.profiles.profile(me.userId).labels.put(kind, kept);
        return tree("failure", failure);
    }

    // ---- search

    /**
     * SearchModel for "key" (a name part, or a user id) from "start": all users, the caller's
     * friends, likes, fans and rooms. "q" asks for one section, PAGE at a time (1 friends, 2 likes,
     * 3 fans, 4 rooms, 5 users); without it every section gives its first PREVIEW.
     */
    private Object search(StubRequest r) {
        User me = me(r);
        String key = r.require("key").toLowerCase(Locale.ROOT);
        int start = Math.max(0, r.intParam("start", 0));
        int q = r.intParam("q", 0);
        int page = q == 0 ? PREVIEW : PAGE;
        List<List<User>> sections = Arrays.asList(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (User u : state.users()) {
            String note = state.remark(me.userId, u.userId);
            boolean named = u.name != null && u.name.toLowerCase(Locale.ROOT).contains(key);
            if (u == me || !(named || String.valueOf(u.userId).equals(key)
                    || note != null && note.toLowerCase(Locale.ROOT).contains(key))) {
                continue;
            }
            sections.get(0).add(u);
            int rel = state.relationship(me.userId, u.userId);
            if (rel > 0) {
                sections.get(rel == 3 ? 1 : rel == 2 ? 2 : 3).add(u);
            }
        }
        String[] names = {"user", "friend", "followee", "follower"};
        String[] lists = {"users", "friends", "followees", "followers"};
        int[] scopes = {5, 1, 2, 3};
        JsonObject reply = new JsonObject();
        for (int i = 0; i < 4; i++) {
            if (q != 0 && q != scopes[i]) {
                continue;
            }
            List<User> list = sections.get(i);
            int from = Math.min(start, list.size());
            int end = Math.min(list.size(), from + page);
            JsonArray rows = new JsonArray();
            for (User u : list.subList(from, end)) {
                int fans = 0;
                for (User f : state.users()) {
                    fans += state.follows(f.userId, u.userId) ? 1 : 0;
                }
                rows.add(StubServer.obj("userId", u.userId, "name", u.name, "avatar", u.avatar, "gender", u.gender,
                        "followersTotal", fans, "note", state.remark(me.userId, u.userId)));
            }
            JsonObject section = StubServer.obj("hasMore", end < list.size(), "end", end);
            section.add(lists[i], rows);
            reply.add(names[i], section);
        }
        if (q != 0 && q != 4) {
            return reply;
        }
        List<Room> rooms = new ArrayList<>();
        for (Room room : state.chatRooms().roomsOf(me.userId)) {
            if (room.name != null && room.name.toLowerCase(Locale.ROOT).contains(key)) {
                rooms.add(room);
            }
        }
        int from = Math.min(start, rooms.size());
        int end = Math.min(rooms.size(), from + page);
        JsonObject section = StubServer.obj("hasMore", end < rooms.size(), "end", end);
        section.add("chatrooms", roomsJson(rooms.subList(from, end)));
        reply.add("chatroom", section);
        return reply;
    }

    // ---- moments

    private Moment moment(StubRequest r) {
        Moment m = state.moments.moment(r.pathParam("momentId"));
        if (m == null) {
            throw new ApiError(ApiError.NOT_FOUND, "动态不存在");
        }
        return m;
    }

    /** MomentsModel of the user's moments, newest first, from "start": others see neither the anonymous ones nor those they dissed. */
    private Object moments(StubRequest r) {
        User me = me(r);
        User u = other(r, "userId");
        List<Moment> list = new ArrayList<>();
        for (Moment m : state.moments.of(u.userId)) {
            if (u == me || !m.anonymous && !m.dissers.containsKey(me.userId)) {
                list.add(m);
            }
        }
        int start = Math.min(Math.max(0, r.intParam("start", 0)), list.size());
        int end = Math.min(list.size(), start + PAGE);
        JsonArray rows = new JsonArray();
        for (Moment m : list.subList(start, end)) {
            JsonObject json = StubServer.obj("momentId", m.momentId, "isOwner", m.userId == me.userId,
                    "isAnonymous", m.anonymous, "createdTime", m.createdTime, "content", m.content, "location", m.location,
                    "commentsTotal", m.commentsTotal, "likersTotal", m.likers.size(),
                    "attitude", m.likers.contains(me.userId) ? 1 : m.dissers.containsKey(me.userId) ? 2 : 0);
            String liveId = state.profiles.profile(u.userId).liveState == 0 ? state.profiles.profile(u.userId).liveId : null;
            json.add("user", StubServer.obj("userId", u.userId, "name", u.name, "avatar", u.avatar, "gender", u.gender,
                    "liveId", liveId));
            json.add("images", StubServer.GSON.toJsonTree(m.images));
            json.add("topic", StubServer.obj("topicId", m.topicId, "content", m.topic));
            if (m.audioUrl != null) {
                json.add("audio", StubServer.obj("url", m.audioUrl, "length", m.audioLength, "content", m.audioContent));
            }
            JsonArray likers = new JsonArray();
            for (int id : m.likers) {
                User liker = state.user(id);
                likers.add(StubServer.obj("userId", id, "name", liker.name, "avatar", liker.avatar));
            }
            json.add("likers", likers);
            rows.add(json);
        }
        JsonObject reply = StubServer.obj("end", end, "hasMore", end < list.size(),
                "next", end > start ? list.get(end - 1).createdTime : 0);
        reply.add("moments", rows);
        return reply;
    }

    private Object deleteMoment(StubRequest r) {
        User me = me(r);
        Moment m = moment(r);
        if (m.userId != me.userId) {
            throw new ApiError(NOT_ALLOWED, "只能删除自己的动态");
        }
        state.moments.delete(m.momentId);
        return new JsonObject();
    }

    private Object like(StubRequest r, boolean like) {
        User me = me(r);
        Moment m = moment(r);
        if (like) {
            m.dissers.remove(me.userId);
            if (m.likers.add(me.userId)) {
                MomentsEndpoints.liked(state, m, me);
            }
        } else {
            m.likers.remove(me.userId);
        }
        return StubServer.obj("likersTotal", m.likers.size());
    }

    /** reasonId, report (also a report to the staff), reportContent. */
    private Object diss(StubRequest r) {
        User me = me(r);
        Moment m = moment(r);
        m.likers.remove(me.userId);
        m.dissers.put(me.userId, r.intParam("reasonId", 0));
        if (r.flag("report")) {
            m.reports.add(r.param("reportContent") == null ? "" : r.param("reportContent"));
        }
        return StubServer.obj("likersTotal", m.likers.size());
    }
}
