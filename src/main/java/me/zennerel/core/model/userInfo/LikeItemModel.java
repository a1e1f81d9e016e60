/*
 * Holds one user's summary for a list row: avatar, name, gender, id, motto, constellation and
 * relationship.
 */
package me.zennerel.core.model.userInfo;

import me.zennerel.core.model.IModel;

public class LikeItemModel implements IModel{
    public String avatar;
    public String name;
    public int gender;
    public int userId;
    public String motto;
    public String constellation;
    public int relationship;
}
