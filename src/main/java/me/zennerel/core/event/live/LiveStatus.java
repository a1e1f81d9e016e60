/*
 * Live room status snapshot: guest count, manager and link flags, voice level and score, gift
 * value, state, result code and message, ban words, rank text, guard guest and cp level.
 */
package me.zennerel.core.event.live;

import me.zennerel.core.model.live.LiveGuest;

public class LiveStatus implements ILiveEvent {
    public int guestNumber;
    public boolean isManager;
    public boolean isLinked;
    public int ownerVoiceLevel;
    public long liveVoiceScore;
    public long giftValue;
    public int state;
    public int code;
    public String msg;
    public String banWords;
    public String rankText;
    public LiveGuest guard;
    public int cpLevel;
}
