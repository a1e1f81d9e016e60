/*
 * Holds a count of followed lives and a list of brief entries, each with a live id and an owner
 * avatar.
 */
package me.zennerel.core.model.live;

import java.util.List;

public class LiveFollowBriefList implements ILiveModel {
    // 关注的在播数
    public int count;
    public List<LiveFollowBrief> lives;

    /**
     * Non-static inner class, so each instance keeps a reference to an enclosing
     * LiveFollowBriefList.
     */
    public class LiveFollowBrief implements ILiveModel {
        public String liveId;
        public Owner owner;
    }

    public class Owner implements ILiveModel {
        public String avatar;
    }

}
