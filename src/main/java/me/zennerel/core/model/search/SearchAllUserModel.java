/*
 * One page of SearchUserModel results with hasMore and end paging values.
 */
package me.zennerel.core.model.search;

import java.util.List;

import me.zennerel.core.model.IModel;

public class SearchAllUserModel implements IModel {
    public boolean hasMore;
    public int end;
    public List<SearchUserModel> users;
}
