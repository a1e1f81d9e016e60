/*
 * Serializable author record used by Moment, Comment and Comment.Parent, with an id, name, avatar,
 * flags, gender and liveId.
 */
package me.zennerel.core.model.moments;

import java.io.Serializable;

import me.zennerel.core.model.IModel;

public class User implements IModel, Serializable{
    public int userId;
    public String name;
    public String avatar;
    public boolean isOwner;
    public boolean isAnonymous;
    public int gender;
    public String liveId;
}
