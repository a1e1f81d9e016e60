/*
 * Serializable post record with text, image URLs, author, optional audio, likers, counters, a
 * topic and a location. Its User, AudioInfo and MomentsTopic fields are Serializable classes,
 * which Java serialization of a Moment needs.
 */
package me.zennerel.core.model.moments;

import java.io.Serializable;
import java.util.List;

import me.zennerel.core.model.IModel;

public class Moment implements IModel, Serializable {
    public String momentId;
    public String content;
    public List<String> images;
    public User user;
    public AudioInfo audio;
    public List<User> likers;
    public boolean isOwner;
    public boolean isAnonymous;
    public int likersTotal;
    public int attitude;
    public int commentsTotal;
    public MomentsTopic topic;
    public String location;
    public long createdTime;
}
