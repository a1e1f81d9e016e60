// Stands in for the backend's moments REST methods: the square, friends and topic feeds with their cursor paging, one moment, posting (text, uploaded photos and voice, topic, location, anonymous), comments and replies (text or voice) with their likes, disses and deletion, the topics, a moment's likers; and the moments message box, whose likes, comments and replies it sends as the moments account ("4") through the IM service.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.BackendState.User;
import stubserver.MomentsState.Comment;
import stubserver.MomentsState.Moment;
import stubserver.MomentsState.Topic;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.StubRequest;

final class MomentsEndpoints {

    static final int PAGE = 20;
    /** The IM account whose C2C conversation is the moments message box. */
    static final String BOX = "4";

    private final BackendState state;

    MomentsEndpoints(BackendState state) {
        this.state = state;
    }

    void install(StubServer server) {
        server.route("GET", "v1/moments", this::feed);
        server.route("POST", "v1/moments", this::post);
        server.route("GET", "v1/moments/topics", r -> {
            me(r);
            JsonArray topics = new JsonArray();
            for (Topic t : state.moments.topics()) {
                topics.add(StubServer.obj("topicId", t.topicId, "content", t.content));
            }
            JsonObject reply = new JsonObject();
            reply.add("topics", topics);
            return reply;
        });
        server.route("GET", "v1/moments/{momentId}", r -> json(moment(r), me(r)));
        server.route("GET", "v1/moments/{momentId}/likers", this::likers);
        server.route("GET", "v1/moments/{momentId}/comments", this::comments);
        server.route("POST", "v1/moments/{momentId}/comments", this::addComment);
        server.route("DELETE", "v1/moments/{momentId}/comments/{commentId}", r -> {
            User me = me(r);
            Moment m = moment(r);
            Comment c = comment(r, m);
            if (c.userId != me.userId && m.userId != me.userId) {
                throw new ApiError(UserEndpoints.NOT_ALLOWED, "只能删除自己的评论");
            }
            state.moments.deleteComment(m, c);
            return new JsonObject();
        });
        server.route("POST", "v1/moments/{momentId}/comments/{commentId}/like", r -> {
            User me = me(r);
            Moment m = moment(r);
            Comment c = comment(r, m);
            c.dissers.remove(me.userId);
            if (c.likers.add(me.userId) && c.userId != me.userId) {
                toBox(c.userId, me, 4, m, c, null);
            }
            return StubServer.obj("likersTotal", c.likers.size());
        });
        server.route("DELETE", "v1/moments/{momentId}/comments/{commentId}/like", r -> {
            User me = me(r);
            Comment c = comment(r, moment(r));
            c.likers.remove(me.userId);
            return StubServer.obj("likersTotal", c.likers.size());
        });
        server.route("POST", "v1/moments/{momentId}/comments/{commentId}/diss", r -> {
            User me = me(r);
            Comment c = comment(r, moment(r));
            c.likers.remove(me.userId);
            c.dissers.put(me.userId, r.intParam("reasonId", 0));
            if (r.flag("report")) {
                c.reports.add(r.param("reportContent") == null ? "" : r.param("reportContent"));
            }
            return StubServer.obj("likersTotal", c.likers.size());
        });
    }

    private User me(StubRequest r) {
        return StubServer.authorize(state, r).user;
    }

    private Moment moment(StubRequest r) {
        Moment m = state.moments.moment(r.pathParam("momentId"));
        if (m == null) {
            throw new ApiError(ApiError.NOT_FOUND, "动态不存在");
        }
        return m;
    }

    private Comment comment(StubRequest r, Moment m) {
        Comment c = state.moments.findComment(m.momentId, r.pathParam("commentId"));
        if (c == null) {
            throw new ApiError(ApiError.NOT_FOUND, "评论不存在");
        }
        return c;
    }

    /** A like (through the profile part's like route): its time, and a message in the author's box. */
    static void liked(BackendState state, Moment m, User liker) {
        state.moments.liked(m, liker.userId);
        if (m.userId != liker.userId) {
            new MomentsEndpoints(state).toBox(m.userId, liker, 2, m, null, null);
        }
    }

    // ---- feeds

    /**
     * featured 1: everyone's moments (the square), 2: the user's own and those of whom the user
     * follows, 3: one topic's (topicId). Newest first; "next" (the last moment id of the page
     * before) pages on, "start" counts the rows already sent. Nobody sees what they dissed, and
     * another's anonymous moment only in the square and the topic feeds.
     */
    private Object feed(StubRequest r) {
        User me = me(r);
        int featured = r.intParam("featured", 1);
        int topicId = r.intParam("topicId", 0);
        long next = r.param("next") == null ? 0 : Long.parseLong(r.param("next"));
        List<Moment> list = new ArrayList<>();
        for (Moment m : state.moments.all()) {
            boolean own = m.userId == me.userId;
            boolean shown = featured == 2 ? own || !m.anonymous && state.follows(me.userId, m.userId)
                    : featured != 3 || m.topicId == topicId;
            if (shown && !m.dissers.containsKey(me.userId) && (next <= 0 || Long.parseLong(m.momentId) < next)) {
                list.add(m);
            }
        }
        int start = Math.max(0, r.intParam("start", 0));
        List<Moment> page = list.subList(0, Math.min(PAGE, list.size()));
        JsonArray rows = new JsonArray();
        for (Moment m : page) {
            rows.add(json(m, me));
        }
        JsonObject reply = StubServer.obj("end", start + page.size(), "hasMore", page.size() < list.size(),
                "next", page.isEmpty() ? 0 : Long.parseLong(page.get(page.size() - 1).momentId));
        reply.add("moments", rows);
        return reply;
    }

    /** A Moment as the app reads it; another's anonymous moment hides who wrote it. */
    JsonObject json(Moment m, User me) {
        User u = state.user(m.userId);
        boolean own = m.userId == me.userId;
        JsonObject json = StubServer.obj("momentId", m.momentId, "isOwner", own,
                "isAnonymous", m.anonymous, "createdTime", m.createdTime, "content", m.content, "location", m.location,
                "commentsTotal", m.commentsTotal, "likersTotal", m.likers.size(),
                "attitude", m.likers.contains(me.userId) ? 1 : m.dissers.containsKey(me.userId) ? 2 : 0);
        if (m.anonymous && !own) {
            json.add("user", StubServer.obj("userId", 0, "gender", u.gender));
        } else {
            UserState.Profile p = state.profiles.profile(u.userId);
            json.add("user", StubServer.obj("userId", u.userId, "name", u.name, "avatar", u.avatar, "gender", u.gender,
                    "liveId", p.liveState == 0 ? p.liveId : null));
        }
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
        return json;
    }

    // ---- posting

    /** {content, images: [keys], audio: {key, content, length}, topic: {topicId, content}, location, anonymous}. */
    private Object post(StubRequest r) {
        User me = me(r);
        JsonObject body = body(r);
        String content = string(body, "content");
        List<String> images = new ArrayList<>();
        if (body.has("images") && body.get("images").isJsonArray()) {
            for (JsonElement key : body.getAsJsonArray("images")) {
                images.add(uploaded(me, key.getAsString()));
            }
        }
        JsonObject audio = object(body, "audio");
        if ((content == null || content.trim().isEmpty()) && images.isEmpty() && audio == null) {
            throw new ApiError(ApiError.BAD_PARAM, "情绪内容不可为空");
        }
        String audioUrl = audio == null ? null : uploaded(me, string(audio, "key"));
        JsonObject topicJson = object(body, "topic");
        Topic topic = null;
        if (topicJson != null && topicJson.has("topicId")) {
            int id = topicJson.get("topicId").getAsInt();
            for (Topic t : state.moments.topics()) {
                topic = t.topicId == id ? t : topic;
            }
        }
        String topicText = string(topicJson == null ? new JsonObject() : topicJson, "content");
        if (topic == null && topicText != null && !topicText.isEmpty()) {
            topic = state.moments.topic(topicText);
        }
        Moment m = state.moments.post(me.userId, content);
        m.images.addAll(images);
        if (audioUrl != null) {
            m.audioUrl = audioUrl;
            m.audioLength = audio.has("length") ? audio.get("length").getAsInt() : 0;
            m.audioContent = string(audio, "content");
        }
        if (topic != null) {
            m.topicId = topic.topicId;
            m.topic = topic.content;
        }
        String location = string(body, "location");
        m.location = location == null || location.isEmpty() ? null : location;
        m.anonymous = body.has("anonymous") && body.get("anonymous").getAsBoolean();
        return json(m, me);
    }

    private static JsonObject body(StubRequest r) {
        return r.body == null || r.body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(r.body).getAsJsonObject();
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject object(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    /** The served URL of a file the user uploaded under the key; else error 40001. */
    private String uploaded(User me, String key) {
        if (key == null || state.upload(key) == null || !key.startsWith("u" + me.userId + "/")) {
            throw new ApiError(ApiError.BAD_PARAM, "文件未上传");
        }
        return "http://" + state.qiniuHost() + "/" + key;
    }

    // ---- comments

    /**
     * CommentsModel: the comments newest first, without those deleted, paged like the feeds; with
     * "commentId" (a message box entry) that comment comes as the top comment of the first page.
     */
    private Object comments(StubRequest r) {
        User me = me(r);
        Moment m = moment(r);
        long next = r.param("next") == null ? 0 : Long.parseLong(r.param("next"));
        List<Comment> list = new ArrayList<>();
        for (Comment c : state.moments.comments(m.momentId)) {
            if (!c.deleted && (next <= 0 || Long.parseLong(c.commentId) < next)) {
                list.add(0, c);
            }
        }
        List<Comment> page = list.subList(0, Math.min(PAGE, list.size()));
        JsonArray rows = new JsonArray();
        for (Comment c : page) {
            rows.add(json(m, c, me));
        }
        JsonObject reply = StubServer.obj("end", Math.max(0, r.intParam("start", 0)) + page.size(),
                "hasMore", page.size() < list.size(), "isShowParent", true,
                "next", page.isEmpty() ? 0 : Long.parseLong(page.get(page.size() - 1).commentId));
        Comment top = next > 0 || r.param("commentId") == null ? null : state.moments.findComment(m.momentId, r.param("commentId"));
        if (top != null) {
            reply.add("topComment", json(m, top, me));
        }
        reply.add("comments", rows);
        return reply;
    }

    private JsonObject json(Moment m, Comment c, User me) {
        JsonObject json = StubServer.obj("commentId", c.commentId, "content", c.content, "floor", c.floor,
                "createdTime", c.createdTime, "likersTotal", c.likers.size(),
                "attitude", c.likers.contains(me.userId) ? 1 : c.dissers.containsKey(me.userId) ? 2 : 0);
        author(json, m, c, me);
        if (c.parent != null) {
            JsonObject parent = StubServer.obj("commentId", c.parent.deleted ? null : c.parent.commentId,
                    "content", c.parent.content, "floor", c.parent.floor);
            author(parent, m, c.parent, me);
            json.add("parent", parent);
        }
        return json;
    }

    /** Who wrote the comment: isOwner (the caller), isHost (the moment's author, hidden on an anonymous moment). */
    private void author(JsonObject json, Moment m, Comment c, User me) {
        User u = state.user(c.userId);
        boolean host = c.userId == m.userId;
        boolean hidden = host && m.anonymous && c.userId != me.userId;
        json.addProperty("isOwner", c.userId == me.userId);
        json.addProperty("isHost", host);
        json.addProperty("isAnonymous", host && m.anonymous);
        json.add("user", hidden ? StubServer.obj("userId", 0, "gender", u.gender)
                : StubServer.obj("userId", u.userId, "name", u.name, "avatar", u.avatar, "gender", u.gender));
        if (c.audioUrl != null) {
            json.add("audio", StubServer.obj("url", c.audioUrl, "length", c.audioLength, "content", c.audioContent));
        }
    }

    /** {content} or {audio: {key, content, length}}, with commentId for a reply; the Comment. */
    private Object addComment(StubRequest r) {
        User me = me(r);
        Moment m = moment(r);
        JsonObject body = body(r);
        String content = string(body, "content");
        JsonObject audio = object(body, "audio");
        if ((content == null || content.trim().isEmpty()) && audio == null) {
            throw new ApiError(ApiError.BAD_PARAM, "评论内容不可为空");
        }
        String audioUrl = audio == null ? null : uploaded(me, string(audio, "key"));
        String parentId = string(body, "commentId");
        Comment parent = null;
        if (parentId != null && !parentId.isEmpty()) {
            parent = state.moments.findComment(m.momentId, parentId);
            if (parent == null) {
                throw new ApiError(ApiError.NOT_FOUND, "评论不存在");
            }
        }
        Comment c = state.moments.comment(m, me.userId, parent, audio == null ? content : null);
        if (audioUrl != null) {
            c.audioUrl = audioUrl;
            c.audioLength = audio.has("length") ? audio.get("length").getAsInt() : 0;
            c.audioContent = string(audio, "content");
        }
        if (parent != null && parent.userId != me.userId) {
            toBox(parent.userId, me, 3, m, c, state.user(parent.userId));
        } else if (parent == null && m.userId != me.userId) {
            toBox(m.userId, me, 1, m, c, null);
        }
        return json(m, c, me);
    }

    private Object likers(StubRequest r) {
        me(r);
        Moment m = moment(r);
        List<Integer> ids = new ArrayList<>(m.likers);
        java.util.Collections.reverse(ids);
        int start = Math.min(Math.max(0, r.intParam("start", 0)), ids.size());
        int end = Math.min(ids.size(), start + PAGE);
        JsonArray users = new JsonArray();
        for (int id : ids.subList(start, end)) {
            User u = state.user(id);
            users.add(StubServer.obj("userId", id, "name", u.name, "avatar", u.avatar, "gender", u.gender,
                    "likeTime", state.moments.likeTime(m, id)));
        }
        JsonObject reply = StubServer.obj("end", end, "hasMore", end < ids.size());
        reply.add("users", users);
        return reply;
    }

    // ---- the message box

    /**
     * A MomentMessage (actionType 1 comment, 2 like, 3 reply, 4 comment like) from the moments
     * account to the user, as an IM custom message (msgType 10, "source" its preview text).
     */
    private void toBox(int to, User from, int actionType, Moment m, Comment c, User host) {
        boolean hidden = m.anonymous && from.userId == m.userId;
        JsonObject json = StubServer.obj("msgType", 10, "actionType", actionType,
                "source", c == null || c.content == null ? from.name : from.name + "：" + c.content);
        json.add("user", StubServer.obj("userId", hidden ? 0 : from.userId, "name", hidden ? null : from.name,
                "avatar", hidden ? null : from.avatar, "gender", from.gender, "isAnonymous", hidden,
                "relationship", state.relationship(to, from.userId)));
        if (host != null) {
            json.add("host", StubServer.obj("userId", host.userId, "name", host.name));
        }
        JsonObject moment = StubServer.obj("momentId", m.momentId, "content", m.content);
        moment.add("images", StubServer.GSON.toJsonTree(m.images));
        if (m.audioUrl != null) {
            moment.add("audio", StubServer.obj("content", m.audioContent));
        }
        json.add("moment", moment);
        if (c != null) {
            JsonObject comment = StubServer.obj("commentId", c.commentId, "content", c.content);
            if (c.audioUrl != null) {
                comment.add("audio", StubServer.obj("content", c.audioContent));
            }
            json.add("comment", comment);
        }
        TIMManager box = TIMManager.getInstanceById("moments box");
        if (box.getLoginUser().isEmpty()) {
            box.login(BOX, ImState.sign(BOX), null);
        }
        TIMMessage message = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(StubServer.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        message.addElement(elem);
        box.getConversation(TIMConversationType.C2C, String.valueOf(to)).sendMessage(message, null);
    }
}
