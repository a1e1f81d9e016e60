// Stand-in for the Tencent IM service: the in-process store shared by every TIMManager login context (not an SDK class).
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class IMServer {
    static final int ROLE_NORMAL = 200;
    static final int ROLE_OWNER = 400;

    // Error codes the SDK reports for the same conditions.
    static final int ERR_SDK_NOT_INITIALIZED = 6013;
    static final int ERR_NOT_LOGGED_IN = 6014;
    static final int ERR_INVALID_PARAMETERS = 6017;
    static final int ERR_NO_PERMISSION = 10007;
    static final int ERR_OWNER_CANNOT_QUIT = 10009;
    static final int ERR_GROUP_NOT_FOUND = 10010;
    static final int ERR_GROUP_ID_IN_USE = 10021;
    static final int ERR_GROUP_ID_IN_USE_BY_SELF = 10025;
    static final int ERR_SIG_EXPIRED = 70001;
    static final int ERR_SIG_INVALID = 70052;

    /** The SDK app's secret key; the app's backend signs user signatures with the same key. */
    private static final String SECRET_KEY = "peiwo-im-secret";

    static final Object LOCK = new Object();

    static boolean initialized;
    /** user id -> conversation key -> conversation. */
    static final Map<String, Map<String, ConvStore>> stores = new HashMap<>();
    static final Map<String, Group> groups = new HashMap<>();
    static final Map<String, TIMUserProfile> profiles = new HashMap<>();
    private static long nextId = 1;

    private IMServer() {
    }

    static long newId() {
        synchronized (LOCK) {
            return nextId++;
        }
    }

    static void reset() {
        synchronized (LOCK) {
            initialized = false;
            stores.clear();
            groups.clear();
            profiles.clear();
        }
    }

    /**
     * 0 when sig is the backend's signature for identifier and not expired, else the error code.
     * A signature is url-safe base64 of "identifier:expiry seconds:HMAC-SHA256 hex of the two".
     */
    static int checkSig(String identifier, String sig) {
        // This format is simpler than the IM service's UserSig, which is compressed JSON whose
        // signature also covers the app id and the time of issue.
        String[] parts;
        try {
            parts = new String(java.util.Base64.getUrlDecoder().decode(sig), java.nio.charset.StandardCharsets.UTF_8).split(":");
        } catch (IllegalArgumentException e) {
            return ERR_SIG_INVALID;
        }
        if (parts.length != 3 || !parts[0].equals(identifier) || !parts[2].equals(hmac(parts[0] + ":" + parts[1]))) {
            return ERR_SIG_INVALID;
        }
        try {
            return Long.parseLong(parts[1]) < System.currentTimeMillis() / 1000 ? ERR_SIG_EXPIRED : 0;
        } catch (NumberFormatException e) {
            return ERR_SIG_INVALID;
        }
    }

    private static String hmac(String text) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(SECRET_KEY.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Callbacks reach the app on the main thread, as with the SDK. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void fail(final TIMCallBack cb, final int code, final String desc) {
        if (cb != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    cb.onError(code, desc);
                }
            });
        }
    }

    static void fail(final TIMValueCallBack<?> cb, final int code, final String desc) {
        if (cb != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    cb.onError(code, desc);
                }
            });
        }
    }

    static void succeed(final TIMCallBack cb) {
        if (cb != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    cb.onSuccess();
                }
            });
        }
    }

    static <T> void succeed(final TIMValueCallBack<T> cb, final T value) {
        if (cb != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    cb.onSuccess(value);
                }
            });
        }
    }

    private static String key(TIMConversationType type, String peer) {
        return type.name() + ":" + peer;
    }

    /** Caller holds LOCK. */
    static ConvStore conv(String user, TIMConversationType type, String peer, boolean create) {
        Map<String, ConvStore> userStore = stores.get(user);
        if (userStore == null) {
            if (!create) {
                return null;
            }
            userStore = new LinkedHashMap<>();
            stores.put(user, userStore);
        }
        ConvStore store = userStore.get(key(type, peer));
        if (store == null && create) {
            store = new ConvStore(type, peer);
            userStore.put(key(type, peer), store);
        }
        return store;
    }

    /** Caller holds LOCK. */
    static boolean removeConv(String user, TIMConversationType type, String peer) {
        Map<String, ConvStore> userStore = stores.get(user);
        ConvStore store = userStore == null ? null : userStore.remove(key(type, peer));
        if (store == null) {
            return false;
        }
        for (TIMMessage m : store.messages) {
            m.detach();
        }
        store.messages.clear();
        return true;
    }

    static final class ConvStore {
        final TIMConversationType type;
        final String peer;
        final java.util.ArrayList<TIMMessage> messages = new java.util.ArrayList<>();

        ConvStore(TIMConversationType type, String peer) {
            this.type = type;
            this.peer = peer;
        }
    }

    static final class Group {
        final String id;
        final String type;
        final String name;
        String owner;
        final Map<String, Member> members = new LinkedHashMap<>();

        Group(String id, String type, String name, String owner) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.owner = owner;
        }
    }

    static final class Member {
        int role;
        TIMGroupReceiveMessageOpt recvOpt = TIMGroupReceiveMessageOpt.ReceiveAndNotify;

        Member(int role) {
            this.role = role;
        }
    }
}
