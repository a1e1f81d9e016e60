/*
 * Holds a message, content, whether greeting is allowed, and the relationship value.
 */
package me.zennerel.core.model.userInfo;

import me.zennerel.core.model.IModel;

public class LikeUserModel implements IModel{
    public String message;
    public String content;
    public boolean canGreeting;
    public int relationship;
}
