package app.callmap;

import app.session.SessionType;

public final class CallTypeSwitchMap {
    // 以枚举序号为下标，值为对应分支的编号
    public static final int[] OWNER_FIRST_ORDER = new int[SessionType.values().length];
    public static final int[] OWNER_FIRST_ORDER_ALT;
    // 与上面两张表的区别：LIVE_GUEST 排在 LIVE_OWNER 之前
    public static final int[] GUEST_FIRST_ORDER;

    static {
        OWNER_FIRST_ORDER[SessionType.CALL.ordinal()] = 1;
        OWNER_FIRST_ORDER[SessionType.GARROTOR.ordinal()] = 2;
        OWNER_FIRST_ORDER[SessionType.LIVE_OWNER.ordinal()] = 3;
        OWNER_FIRST_ORDER[SessionType.LIVE_GUEST.ordinal()] = 4;
        OWNER_FIRST_ORDER[SessionType.LARK_TEAM.ordinal()] = 5;
        OWNER_FIRST_ORDER[SessionType.LARK_ROOM.ordinal()] = 6;
        OWNER_FIRST_ORDER_ALT = new int[SessionType.values().length];
        OWNER_FIRST_ORDER_ALT[SessionType.CALL.ordinal()] = 1;
        OWNER_FIRST_ORDER_ALT[SessionType.GARROTOR.ordinal()] = 2;
        OWNER_FIRST_ORDER_ALT[SessionType.LIVE_OWNER.ordinal()] = 3;
        OWNER_FIRST_ORDER_ALT[SessionType.LIVE_GUEST.ordinal()] = 4;
        OWNER_FIRST_ORDER_ALT[SessionType.LARK_TEAM.ordinal()] = 5;
        OWNER_FIRST_ORDER_ALT[SessionType.LARK_ROOM.ordinal()] = 6;
        GUEST_FIRST_ORDER = new int[SessionType.values().length];
        GUEST_FIRST_ORDER[SessionType.CALL.ordinal()] = 1;
        GUEST_FIRST_ORDER[SessionType.GARROTOR.ordinal()] = 2;
        GUEST_FIRST_ORDER[SessionType.LIVE_GUEST.ordinal()] = 3;
        GUEST_FIRST_ORDER[SessionType.LIVE_OWNER.ordinal()] = 4;
        GUEST_FIRST_ORDER[SessionType.LARK_TEAM.ordinal()] = 5;
        GUEST_FIRST_ORDER[SessionType.LARK_ROOM.ordinal()] = 6;
    }
}
