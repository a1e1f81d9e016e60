/*
 * Holds one leaderboard entry: the user's profile, grade, counts of challenges, passes and gifts,
 * rank position, and follow and like flags.
 */
package me.zennerel.core.model.lark;

import me.zennerel.core.model.IModel;

/**
 * 通关榜的实体
 */

public class LarkRankModel implements IModel{
    public int userId;
    public String name;
    public String desc;
    public int gender;
    public String avatar;
    public String grade;
    public int challengeTotal;
    public int passingTotal;
    public int giftTotal;
    public int rank;
    public boolean isFollowee;
    public boolean likeSuccess;
}
