package app.moments.ui;

import app.moments.core.room.LiveRole;

public final class LiveRoleSwitchMap {
    // Maps each LiveRole ordinal to its switch case index.
    public static final int[] LIVE_ROLE_ORDINALS = new int[LiveRole.values().length];

    static {
        // Roles not assigned here keep the array default 0, so case indexes start at 1 to stay
        // distinct from it.
        LIVE_ROLE_ORDINALS[LiveRole.LIVE_OWNER.ordinal()] = 1;
        LIVE_ROLE_ORDINALS[LiveRole.LIVE_GUEST.ordinal()] = 2;
    }
}
