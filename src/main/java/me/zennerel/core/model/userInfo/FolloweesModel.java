/*
 * One page of followed users as LikeItemModel items, with paging fields and total.
 */
package me.zennerel.core.model.userInfo;

import java.util.List;

public class FolloweesModel {
    public int end;
    public List<LikeItemModel> followees;
    public boolean hasMore;
    public int total;
}
