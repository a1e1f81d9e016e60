/*
 * One page of blocked users, with hasMore and end for requesting further pages.
 */
package me.zennerel.core.model.userInfo;

import java.util.List;

import me.zennerel.core.model.IModel;

public class BlockListModel implements IModel{
    public boolean hasMore;
    public int end;
    public List<BlockModel> users;
}
