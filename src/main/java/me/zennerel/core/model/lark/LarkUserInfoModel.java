/*
 * Holds a user's profile fields and relationship value. A nested Level pairs two LevelDetail
 * values named voice and krypton.
 */
package me.zennerel.core.model.lark;

import me.zennerel.core.model.IModel;
import me.zennerel.core.model.user.LevelDetail;

public class LarkUserInfoModel implements IModel{
    public String avatar;
    public int userId;
    public String motto;
    public int gender;
    public String name;
    public Level level;
    public String loginTime;
    public int relationship;
    public static class Level {
        public LevelDetail voice;
        public LevelDetail krypton;
    }
}
