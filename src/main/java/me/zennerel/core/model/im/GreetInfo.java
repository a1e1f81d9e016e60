/*
 * Summarizes a greeting: the sender's name, its content, its creation time and whether the latest
 * one was audio.
 */
package me.zennerel.core.model.im;

import me.zennerel.core.model.IModel;

/**
 * Greets
 */

public class GreetInfo implements IModel {
    public String senderName;
    public String content;
    public long createdTime;
    public boolean latestIsAudio;

    /**
     * Prints all four fields for logging, with the string values in quotes.
     */
    @Override
    public String toString() {
        return "GreetInfo{" +
                "senderName='" + senderName + '\'' +
                ", content='" + content + '\'' +
                ", createdTime=" + createdTime +
                ", latestIsAudio=" + latestIsAudio +
                '}';
    }
}
