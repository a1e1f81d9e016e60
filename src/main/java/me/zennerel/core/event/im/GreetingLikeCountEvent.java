/*
 * IM event reporting a user's static and audio greeting counts, whether an audio greeting was
 * added or removed, which greeting kind is current, and the related GreetInfo.
 */
package me.zennerel.core.event.im;

import me.zennerel.core.model.im.GreetInfo;

public class GreetingLikeCountEvent implements IImEvent {
    public long staticGreetCount;// 静态问候
    public long audioGreetCount;// 语音问候
    public boolean isAdd;// 发送或者删除语音问候
    public boolean currentIsAudio;// 是否默认优先问候
    public int userId;
    public GreetInfo greet;

    @Override
    public String toString() {
        // Builds a debug string from every field. greet is appended through its own toString, or
        // as the text null when unset.
        return "GreetingLikeCountEvent{" +
                "staticGreetCount=" + staticGreetCount +
                ", audioGreetCount=" + audioGreetCount +
                ", isAdd=" + isAdd +
                ", currentIsAudio=" + currentIsAudio +
                ", userId=" + userId +
                ", greet=" + greet +
                '}';
    }
}
