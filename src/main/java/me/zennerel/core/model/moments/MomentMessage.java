/*
 * Wraps a Tencent IM TIMMessage together with fields that describe two users, a reduced Moment and
 * Comment, and type codes.
 */
package me.zennerel.core.model.moments;

import com.tencent.imsdk.TIMMessage;

import java.util.ArrayList;

public class MomentMessage {

    public TIMMessage timMessage;
    /**
     * Multiplies timestamp() by 1000L, turning a seconds value into milliseconds; for example,
     * 1500000000 becomes 1500000000000. Throws NullPointerException if timMessage is null.
     */
    public long getTimestamp() {
        return timMessage.timestamp() * 1000L;
    }
    public boolean isLoadAll;

    public int msgType;
    public String source;
    public User user;
    public User host;
    public Moment moment;
    public Comment comment;
    public int actionType;


    public static class User {
        public int userId;
        public String name;
        public String avatar;
        public int gender;
        public boolean isAnonymous;
        public int relationship;
    }

    /**
     * Moment and Comment here are non-static inner classes that shadow the package's top-level
     * Moment and Comment, so the fields above refer to these reduced versions.
     */
    public class Moment {
        public String momentId;
        public ArrayList<String> images;
        public Audio audio;
        public String content;
    }

    public class Comment {
        public Audio audio;
        public String content;
        public String commentId;
    }

    public static class Audio {
        public String content;
    }
}
