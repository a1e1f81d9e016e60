// Stand-in for the Tencent IM SDK (old TIM API) profile look-up, answered from profiles kept in the process.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMFriendshipManager {
    private static final TIMFriendshipManager INSTANCE = new TIMFriendshipManager();

    private TIMFriendshipManager() {
    }

    public static TIMFriendshipManager getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: sets the profile that look-ups return for {@code identifier}. */
    public static void setUserProfile(String identifier, String nickName, String faceUrl) {
        synchronized (IMServer.LOCK) {
            IMServer.profiles.put(identifier, new TIMUserProfile(identifier, nickName, faceUrl));
        }
    }

    static TIMUserProfile profileOf(String identifier) {
        synchronized (IMServer.LOCK) {
            TIMUserProfile p = IMServer.profiles.get(identifier);
            return p != null ? p : new TIMUserProfile(identifier, "", "");
        }
    }

    /** One profile per identifier; a user with no stored profile gets an empty nick name and face URL. */
    public void getUsersProfile(List<String> identifiers, boolean forceUpdate, TIMValueCallBack<List<TIMUserProfile>> cb) {
        if (TIMManager.getInstance().getLoginUser().isEmpty()) {
            IMServer.fail(cb, IMServer.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<TIMUserProfile> result = new ArrayList<>();
        if (identifiers != null) {
            for (String id : identifiers) {
                result.add(profileOf(id));
            }
        }
        IMServer.succeed(cb, result);
    }
}
