// Stand-in for the Huawei HMSAgent update-check result handler.
package com.huawei.android.hms.agent.common.handler;

public interface CheckUpdateHandler {
    void onResult(int rst);
}
