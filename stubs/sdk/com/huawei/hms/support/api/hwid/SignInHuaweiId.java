// Stand-in for the Huawei ID signed-in account.
package com.huawei.hms.support.api.hwid;

public class SignInHuaweiId {
    private final String openId;
    private final String accessToken;
    private final String displayName;
    private final String photoUrl;
    private final int status;

    /** Stand-in constructor, for tests to build the account that HMSAgent.Hwid.signIn returns. */
    public SignInHuaweiId(String openId, String accessToken, String displayName, String photoUrl, int status) {
        this.openId = openId;
        this.accessToken = accessToken;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.status = status;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public int getStatus() {
        return status;
    }
}
