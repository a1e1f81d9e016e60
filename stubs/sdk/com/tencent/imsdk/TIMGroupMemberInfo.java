// Stand-in for the Tencent IM SDK (old TIM API) group member entry (used when creating a group).
package com.tencent.imsdk;

public class TIMGroupMemberInfo {
    private final String user;
    private int role = IMServer.ROLE_NORMAL;

    public TIMGroupMemberInfo(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
