/*
 * Search result user with an id, name, avatar, gender, follower count, note and an isSelected
 * flag.
 */
package me.zennerel.core.model.search;

public class SearchUserModel {
    public String name;
    public String avatar;
    public int gender;
    public int userId;
    public int followersTotal;
    public boolean isSelected;
    public String note;
}
