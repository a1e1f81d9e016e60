/*
 * Detailed guest profile with identity fields, voice and krypton LevelDetail values grouped in
 * Level, and integer states for manager, link, kick and ban actions grouped in InteractSwitch.
 */
package me.zennerel.core.model.live;

import me.zennerel.core.model.user.LevelDetail;

public class LiveGuestDetail implements ILiveModel {
    public int userId;
    public String name;
    public String avatar;
    public int gender;
    public int relationship;
    public Level level;
    public InteractSwitch interactSwitch;
    public String motto;
    public boolean isManager;
    public boolean isLink;

    public static class Level {
        public LevelDetail voice;
        public LevelDetail krypton;
    }

    public static class InteractSwitch {
        public int managerState;
        public int linkState;
        public int kickState;
        public int banState;
    }
}
