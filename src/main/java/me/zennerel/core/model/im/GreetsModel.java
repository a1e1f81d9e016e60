/*
 * Represents one greeting, combining the sender, id, time, source, unread flag and audio with
 * three local boolean flags.
 */
package me.zennerel.core.model.im;

import me.zennerel.core.model.IModel;
import me.zennerel.core.model.moments.AudioInfo;

/**
 * Greets
 */

public class GreetsModel implements IModel {

    public GreetUserModel user;

    public int greetId;
    public long createdTime;
    public String source;
    /**
     * unRead is a boxed Boolean, so it can be null when never set, unlike the primitive flags
     * below.
     */
    public Boolean unRead;
    public AudioInfo audio;

    /**
     * isSelected, isReply and readState all default to false. toString prints the first two but
     * not readState.
     */
    public boolean isSelected = false;
    public boolean isReply = false;
    public boolean readState = false;

    @Override
    public String toString() {
        return "GreetsModel{" +
                "user=" + user +
                ", greetId=" + greetId +
                ", createdTime=" + createdTime +
                ", source='" + source + '\'' +
                ", unRead=" + unRead +
                ", audio=" + audio +
                ", isSelected=" + isSelected +
                ", isReply=" + isReply +
                '}';
    }
}
