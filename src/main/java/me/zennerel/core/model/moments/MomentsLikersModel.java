/*
 * Page of likers, each a nested User with an id, name, avatar, gender and like time, plus end and
 * hasMore paging values. The nested User shadows the package's top-level User.
 */
package me.zennerel.core.model.moments;

import java.util.List;

import me.zennerel.core.model.IModel;

public class MomentsLikersModel implements IModel {
    public int end;
    public boolean hasMore;
    public List<User> users;


    public static class User {
        public int userId;
        public String name;
        public String avatar;
        public int gender;
        public long likeTime;
    }
}
