/*
 * Carries user, friend and relationship ints; localLike starts at zero.
 */
package me.zennerel.core.event;

import me.zennerel.core.event.live.ILiveEvent;

public class RelationshipEvent implements ILiveEvent{
    public int userId;
    public int friendId;
    public int relationship;
    public int localLike = 0;
}
