/*
 * One blocked user's avatar, name, id and the time they were blocked.
 */
package me.zennerel.core.model.userInfo;

import me.zennerel.core.model.IModel;

public class BlockModel implements IModel {
    public String avatar;
    public String name;
    public int userId;
    public String blockedTime;
}
