/*
 * Serializable summary of one live for list display: cover, topic, guest count, label names,
 * location, recommend reason, highlight and lark flags, a red packet and an owner.
 */
package me.zennerel.core.model.live;

import java.io.Serializable;

public class LiveInfoBrief implements ILiveModel,Serializable {
    public String liveId;
    public String topic;
    public int guestNumber;
    public String coverImage;
    public LivePacket redPacket;
    public LiveOwner owner;
    public String mainLabelName;
    public String subLabelName;
    public String location;
    public String name;
    public int recommendReasonId;
    public String recommendReasonDesc;
    public boolean isHighlight;
    public boolean isLark;
    public String category;

    /**
     * Static nested owner summary, so it can be built and serialized without an enclosing
     * LiveInfoBrief.
     */
    public static class LiveOwner implements ILiveModel,Serializable {
        public String name;
        public int userId;
        public int gender;
        public int voiceLevel;
    }
}
