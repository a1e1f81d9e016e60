/*
 * Serializable comment record with an author, optional audio, flags, counters and a Parent that
 * holds a reduced copy of another comment's fields.
 */
package me.zennerel.core.model.moments;

import java.io.Serializable;

import me.zennerel.core.model.IModel;

public class Comment implements IModel, Serializable {
    public String commentId;
    public String content;
    public User user;
    public AudioInfo audio;
    public boolean isOwner;
    public boolean isAnonymous;
    public boolean isHost;
    public int commentType;
    public int floor;
    public long createdTime;
    public int likersTotal;
    public int attitude;
    public Parent parent;

    /**
     * Parent is static and Serializable, so it serializes along with Comment. Its User and
     * AudioInfo fields are Serializable too, which that requires.
     */
    public static class Parent implements Serializable {
        public String commentId;
        public String content;
        public AudioInfo audio;
        public User user;
        public int floor;
        public boolean isOwner;
        public boolean isAnonymous;
        public boolean isHost;
    }
}
