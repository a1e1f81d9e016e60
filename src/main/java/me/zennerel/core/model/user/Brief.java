/*
 * Holds a short user summary with avatar, name, gender and relationship, plus an isSelected flag
 * that starts false.
 */
package me.zennerel.core.model.user;

import me.zennerel.core.model.IModel;

public class Brief implements IModel {

    public String avatar;
    public String name;
    public int gender;
    public int userId;
    public String loginTime;
    public int relationship;
    public String note;

    public boolean isSelected;
}
