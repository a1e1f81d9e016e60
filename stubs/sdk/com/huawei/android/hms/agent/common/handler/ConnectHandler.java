// Stand-in for the Huawei HMSAgent connect result handler.
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    void onConnect(int rst);
}
