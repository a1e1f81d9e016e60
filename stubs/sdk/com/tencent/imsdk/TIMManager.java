// Stand-in for the Tencent IM SDK (old TIM API) entry point: init, login/logout, listeners, conversations.
package com.tencent.imsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Backed by an in-process store, so that several login contexts (see getInstanceById) can message
 * each other.
 */
public class TIMManager {
    private static TIMManager defaultInstance;
    private static final Map<String, TIMManager> contexts = new HashMap<>();
    private static final List<TIMManager> all = new CopyOnWriteArrayList<>();

    private final TIMGroupManager groupManager = new TIMGroupManager(this);
    private final List<TIMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String loginUser = "";
    private TIMUserConfig userConfig;
    private TIMOfflinePushSettings offlinePushSettings;
    private TIMOfflinePushToken offlinePushToken;

    private TIMManager() {
        all.add(this);
    }

    public static synchronized TIMManager getInstance() {
        if (defaultInstance == null) {
            defaultInstance = new TIMManager();
        }
        return defaultInstance;
    }

    /**
     * Stand-in only: a separate login context, so that a test can act as another user in the same
     * process (log it in, then send to or receive from the app's user).
     */
    public static synchronized TIMManager getInstanceById(String contextId) {
        TIMManager m = contexts.get(contextId);
        if (m == null) {
            m = new TIMManager();
            contexts.put(contextId, m);
        }
        return m;
    }

    /** Stand-in only: forgets every login context, message, group and profile. */
    public static synchronized void reset() {
        for (TIMManager m : all) {
            m.loginUser = "";
            m.listeners.clear();
        }
        all.clear();
        contexts.clear();
        defaultInstance = null;
        IMServer.reset();
    }

    TIMGroupManager groupManager() {
        return groupManager;
    }

    public boolean init(Context context, TIMSdkConfig config) {
        if (context == null || config == null) {
            return false;
        }
        synchronized (IMServer.LOCK) {
            IMServer.initialized = true;
        }
        return true;
    }

    public void setUserConfig(TIMUserConfig config) {
        this.userConfig = config;
    }

    public void addMessageListener(TIMMessageListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(TIMMessageListener listener) {
        listeners.remove(listener);
    }

    /** The logged-in identifier, or "" when not logged in. */
    public String getLoginUser() {
        return loginUser;
    }

    /**
     * Logs in at once when userSig is the backend's valid signature for the identifier; the result
     * reaches {@code cb} on the main thread. Another context logged in as the same user is forced
     * offline.
     */
    public void login(String identifier, String userSig, final TIMCallBack cb) {
        boolean initialized;
        synchronized (IMServer.LOCK) {
            initialized = IMServer.initialized;
        }
        if (!initialized) {
            IMServer.fail(cb, IMServer.ERR_SDK_NOT_INITIALIZED, "sdk not initialized");
            return;
        }
        if (identifier == null || identifier.isEmpty() || userSig == null || userSig.isEmpty()) {
            IMServer.fail(cb, IMServer.ERR_INVALID_PARAMETERS, "identifier or userSig is empty");
            return;
        }
        int sigError = IMServer.checkSig(identifier, userSig);
        if (sigError != 0) {
            IMServer.fail(cb, sigError, "userSig rejected");
            return;
        }
        final List<TIMUserStatusListener> kicked = new ArrayList<>();
        for (TIMManager other : all) {
            if (other != this && identifier.equals(other.loginUser)) {
                other.loginUser = "";
                TIMUserStatusListener l = other.userConfig == null ? null : other.userConfig.getUserStatusListener();
                if (l != null) {
                    kicked.add(l);
                }
            }
        }
        loginUser = identifier;
        final TIMConnListener conn = userConfig == null ? null : userConfig.getConnectionListener();
        IMServer.post(new Runnable() {
            @Override
            public void run() {
                for (TIMUserStatusListener l : kicked) {
                    l.onForceOffline();
                }
                if (conn != null) {
                    conn.onConnected();
                }
                if (cb != null) {
                    cb.onSuccess();
                }
            }
        });
    }

    public void logout(TIMCallBack cb) {
        loginUser = "";
        IMServer.succeed(cb);
    }

    public void initStorage(String identifier, TIMCallBack cb) {
        boolean initialized;
        synchronized (IMServer.LOCK) {
            initialized = IMServer.initialized;
        }
        if (!initialized) {
            IMServer.fail(cb, IMServer.ERR_SDK_NOT_INITIALIZED, "sdk not initialized");
        } else {
            IMServer.succeed(cb);
        }
    }

    public void setOfflinePushSettings(TIMOfflinePushSettings settings) {
        this.offlinePushSettings = settings;
    }

    public void setOfflinePushToken(TIMOfflinePushToken token, TIMCallBack cb) {
        if (loginUser.isEmpty()) {
            IMServer.fail(cb, IMServer.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        this.offlinePushToken = token;
        IMServer.succeed(cb);
    }

    /** Opens (and, when logged in, creates locally) the conversation with {@code peer}. */
    public TIMConversation getConversation(TIMConversationType type, String peer) {
        String user = loginUser;
        if (!user.isEmpty() && peer != null && !peer.isEmpty() && type != null) {
            synchronized (IMServer.LOCK) {
                IMServer.conv(user, type, peer, true);
            }
        }
        return new TIMConversation(this, user, type, peer);
    }

    public List<TIMConversation> getConversationList() {
        List<TIMConversation> result = new ArrayList<>();
        String user = loginUser;
        if (user.isEmpty()) {
            return result;
        }
        synchronized (IMServer.LOCK) {
            Map<String, IMServer.ConvStore> userStore = IMServer.stores.get(user);
            if (userStore != null) {
                for (IMServer.ConvStore c : userStore.values()) {
                    result.add(new TIMConversation(this, user, c.type, c.peer));
                }
            }
        }
        return result;
    }

    public boolean deleteConversationAndLocalMsgs(TIMConversationType type, String peer) {
        String user = loginUser;
        if (user.isEmpty() || type == null || peer == null) {
            return false;
        }
        synchronized (IMServer.LOCK) {
            return IMServer.removeConv(user, type, peer);
        }
    }

    /** Hands newly arrived messages to the listeners of every context logged in as {@code user}. */
    static void dispatch(String user, List<TIMMessage> msgs) {
        for (TIMManager m : all) {
            if (!user.equals(m.loginUser)) {
                continue;
            }
            List<TIMMessage> batch = new ArrayList<>(msgs);
            for (TIMMessageListener l : m.listeners) {
                if (l.onNewMessages(batch)) {
                    break;
                }
            }
        }
    }
}
