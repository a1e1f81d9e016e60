// Stand-in for the Tencent IM SDK (old TIM API) user status listener.
package com.tencent.imsdk;

public interface TIMUserStatusListener {
    /** The same account logged in elsewhere, so this login was ended. */
    void onForceOffline();

    void onUserSigExpired();
}
