/*
 * Groups five result pages (users, followees, followers, friends and chat rooms) into one object;
 * any field left unset stays null.
 */
package me.zennerel.core.model.search;

import me.zennerel.core.model.IModel;

public class SearchModel implements IModel {
    public SearchAllUserModel user;
    public SearchFolloweeModel followee;
    public SearchFollowerModel follower;
    public SearchFriendModel friend;
    public SearchChatRoomList chatroom;
}
