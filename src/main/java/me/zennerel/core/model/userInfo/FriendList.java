/*
 * A page of Friend entries with hasMore, next and end values for paging.
 */
package me.zennerel.core.model.userInfo;

import java.util.List;

import me.zennerel.core.model.IModel;

public class FriendList implements IModel{
    public boolean hasMore;
    public long next;
    public int end;
    public List<Friend> friends;
}
