/*
 * Holds three int tables indexed by ChannelScene ordinal, each giving six named scenes the numbers
 * 1 to 6. Any other enum constant keeps the array default of 0. The first two tables hold
 * identical values. The third swaps the numbers of LIVE_GUEST and LIVE_OWNER.
 */
package app.callmap;

import app.model.types.ChannelScene;

public final class CallTypeSwitchMap {
    // 以枚举序号为下标，值为对应分支的编号
    public static final int[] OWNER_FIRST_ORDER = new int[ChannelScene.values().length];
    public static final int[] OWNER_FIRST_ORDER_ALT;
    // 与上面两张表的区别：LIVE_GUEST 排在 LIVE_OWNER 之前
    public static final int[] GUEST_FIRST_ORDER;

    static {
        OWNER_FIRST_ORDER[ChannelScene.CALL.ordinal()] = 1;
        OWNER_FIRST_ORDER[ChannelScene.GARROTOR.ordinal()] = 2;
        OWNER_FIRST_ORDER[ChannelScene.LIVE_OWNER.ordinal()] = 3;
        OWNER_FIRST_ORDER[ChannelScene.LIVE_GUEST.ordinal()] = 4;
        OWNER_FIRST_ORDER[ChannelScene.LARK_TEAM.ordinal()] = 5;
        OWNER_FIRST_ORDER[ChannelScene.LARK_ROOM.ordinal()] = 6;
        // Filled entry for entry with the same numbers as OWNER_FIRST_ORDER.
        OWNER_FIRST_ORDER_ALT = new int[ChannelScene.values().length];
        OWNER_FIRST_ORDER_ALT[ChannelScene.CALL.ordinal()] = 1;
        OWNER_FIRST_ORDER_ALT[ChannelScene.GARROTOR.ordinal()] = 2;
        OWNER_FIRST_ORDER_ALT[ChannelScene.LIVE_OWNER.ordinal()] = 3;
        OWNER_FIRST_ORDER_ALT[ChannelScene.LIVE_GUEST.ordinal()] = 4;
        OWNER_FIRST_ORDER_ALT[ChannelScene.LARK_TEAM.ordinal()] = 5;
        OWNER_FIRST_ORDER_ALT[ChannelScene.LARK_ROOM.ordinal()] = 6;
        GUEST_FIRST_ORDER = new int[ChannelScene.values().length];
        GUEST_FIRST_ORDER[ChannelScene.CALL.ordinal()] = 1;
        GUEST_FIRST_ORDER[ChannelScene.GARROTOR.ordinal()] = 2;
        // LIVE_GUEST gets 3 and LIVE_OWNER gets 4, the reverse of the other two tables.
        GUEST_FIRST_ORDER[ChannelScene.LIVE_GUEST.ordinal()] = 3;
        GUEST_FIRST_ORDER[ChannelScene.LIVE_OWNER.ordinal()] = 4;
        GUEST_FIRST_ORDER[ChannelScene.LARK_TEAM.ordinal()] = 5;
        GUEST_FIRST_ORDER[ChannelScene.LARK_ROOM.ordinal()] = 6;
    }
}
