/*
 * One page of followers as LikeItemModel items, with paging fields and total.
 */
package me.zennerel.core.model.userInfo;

import java.util.List;

public class FollowersModel {
    public int end;
    public List<LikeItemModel> followers;
    public boolean hasMore;
    public int total;
}
