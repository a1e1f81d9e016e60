/*
 * One page of friend SearchUserModel results with hasMore and end paging.
 */
package me.zennerel.core.model.search;

import java.util.List;

import me.zennerel.core.model.IModel;

public class SearchFriendModel implements IModel {
    public boolean hasMore;
    public int end;
    public List<SearchUserModel> friends;
}
