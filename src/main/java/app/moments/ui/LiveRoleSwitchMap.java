package app.moments.ui;

import app.model.types.ChannelScene;

public final class LiveRoleSwitchMap {
    // Maps each ChannelScene ordinal to its switch case index.
    public static final int[] LIVE_ROLE_ORDINALS = new int[ChannelScene.values().length];

    static {
        // Roles not assigned here keep the array default 0, so case indexes start at 1 to stay
        // distinct from it.
        LIVE_ROLE_ORDINALS[ChannelScene.LIVE_OWNER.ordinal()] = 1;
        LIVE_ROLE_ORDINALS[ChannelScene.LIVE_GUEST.ordinal()] = 2;
    }
}
