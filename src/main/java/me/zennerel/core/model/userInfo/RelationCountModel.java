package me.zennerel.core.model.userInfo;

import me.zennerel.core.model.IModel;

/**
 * Each count starts at -1, so a count never filled in stays apart from a real zero.
 */
public class RelationCountModel implements IModel{
    public int friendsCount=-1;
    public int followersCount=-1;
    public int followeesCount=-1;
    public int chatRoomsCount=-1;
}
