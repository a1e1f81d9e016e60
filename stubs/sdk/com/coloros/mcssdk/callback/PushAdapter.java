// Stand-in for the OPPO push (mcssdk) callback adapter with empty defaults.
package com.coloros.mcssdk.callback;

public class PushAdapter implements PushCallback {
    @Override
    public void onRegister(int responseCode, String registerID) {
    }
}
