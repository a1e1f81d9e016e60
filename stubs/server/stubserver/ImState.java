// Stands in for the backend's IM-side records: user signatures for the Tencent IM stand-in, greetings, 1:1 red envelopes, friend chat settings.
package stubserver;

import com.tencent.imsdk.TIMFriendshipManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.BackendState.User;

public final class ImState {
    /** The IM SDK app's secret key, as set on the IM service (com.tencent.imsdk.IMServer) too. */
    private static final String SECRET_KEY = "peiwo-im-secret";
    private static final long SIG_TTL_SECONDS = 180L * 24 * 60 * 60;

    /** A like with an optional voice or text greeting, from one user to another. */
    public static final class Greet {
        public final int greetId;
        public final int from;
        public final int to;
        public final String source;
        /** The Qiniu key of the voice greeting, or null. */
        public final String voice;
        public final String content;
        public final int voiceLen;
        public final long createdTime = System.currentTimeMillis() / 1000;
        public boolean unread = true;

        Greet(int greetId, int from, int to, String source, String voice, String content, int voiceLen) {
            this.greetId = greetId;
            this.from = from;
            this.to = to;
            this.source = source;
            this.voice = voice;
            this.content = content;
            this.voiceLen = voiceLen;
        }
    }

    public static final class Envelope {
        public final int rpId;
        public final int sender;
        public final int receiver;
        public final int money;
        public final String content;
        public final String icon;
        public boolean received;

        Envelope(int rpId, int sender, int receiver, int money, String content, String icon) {
            this.rpId = rpId;
            this.sender = sender;
            this.receiver = receiver;
            this.money = money;
            this.content = content;
            this.icon = icon;
        }
    }

    /** Per receiver, newest first. */
    private final Map<Integer, List<Greet>> greets = new HashMap<>();
    private final Map<Integer, Envelope> envelopes = new HashMap<>();
    /** Envelope styles: {desc, icon urls...}. */
    private final List<String[]> iconGroups = new ArrayList<>();
    /** "user:friend" pairs where the user answers the friend's calls free. */
    private final List<String> freeCalls = new ArrayList<>();
    private int nextId;

    synchronized void reset() {
        greets.clear();
        envelopes.clear();
        iconGroups.clear();
        freeCalls.clear();
        nextId = 1;
    }

    /**
     * A signature the IM service accepts for the user (url-safe base64 of "uid:expiry:HMAC-SHA256
     * hex"); like the backend's account import, it gives the IM service the user's name and avatar.
     */
    public static String userSig(User user) {
        TIMFriendshipManager.setUserProfile(String.valueOf(user.userId), user.name, user.avatar);
        return sign(String.valueOf(user.userId));
    }

    /** The signature alone, e.g. for the backend's own IM accounts ("1": system notices). */
    public static String sign(String identifier) {
        String text = identifier + ":" + (System.currentTimeMillis() / 1000 + SIG_TTL_SECONDS);
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return java.util.Base64.getUrlEncoder().encodeToString((text + ":" + hex).getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized Greet addGreet(int from, int to, String source, String voice, String content, int voiceLen) {
        Greet g = new Greet(nextId++, from, to, source, voice, content, voiceLen);
        greets.computeIfAbsent(to, k -> new ArrayList<>()).add(0, g);
        return g;
    }

    /** The greetings userId got, newest first. */
    public synchronized List<Greet> greets(int userId) {
        return new ArrayList<>(greets.getOrDefault(userId, new ArrayList<>()));
    }

    /** Drops the greetings from `from` to `to`; the removed ones. */
    synchronized List<Greet> removeGreets(int from, int to) {
        List<Greet> removed = new ArrayList<>();
        List<Greet> list = greets.get(to);
        if (list != null) {
            for (Greet g : list) {
                if (g.from == from) {
                    removed.add(g);
                }
            }
            list.removeAll(removed);
        }
        return removed;
    }

    public synchronized void addIconGroup(String desc, String... icons) {
        String[] group = new String[icons.length + 1];
        group[0] = desc;
        System.arraycopy(icons, 0, group, 1, icons.length);
        iconGroups.add(group);
    }

    synchronized List<String[]> iconGroups() {
        return new ArrayList<>(iconGroups);
    }

    /** An envelope as the backend stores it when sender's app sends it. */
    public synchronized Envelope addEnvelope(int sender, int receiver, int money, String content, String icon) {
        Envelope e = new Envelope(nextId++, sender, receiver, money, content, icon);
        envelopes.put(e.rpId, e);
        return e;
    }

    public synchronized Envelope envelope(int rpId) {
        return envelopes.get(rpId);
    }

    synchronized void setFreeCall(int userId, int friendId, boolean free) {
        freeCalls.remove(userId + ":" + friendId);
        if (free) {
            freeCalls.add(userId + ":" + friendId);
        }
    }

    public synchronized boolean freeCall(int userId, int friendId) {
        return freeCalls.contains(userId + ":" + friendId);
    }
}
