/*
 * Live-room user with identity, cp level, a UserLevel and fresh, guard and manager flags; unlike
 * LiveGuest it is not Parcelable.
 */
package me.zennerel.core.model.live;

import me.zennerel.core.model.user.UserLevel;

public class LiveUser implements ILiveModel {
    public int userId;
    public String name;
    public int gender;
    public int cpLevel;
    public UserLevel level;
    public boolean isFresh;
    public boolean isGuard;
    public boolean isManager;
}
