// Stand-in for the OPPO push (mcssdk) registration callback.
package com.coloros.mcssdk.callback;

public interface PushCallback {
    void onRegister(int responseCode, String registerID);
}
