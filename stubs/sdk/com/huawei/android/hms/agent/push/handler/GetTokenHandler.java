// Stand-in for the Huawei HMSAgent push token request handler (the token itself arrives at PushReceiver.onToken).
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int rtnCode);
}
