/*
 * IM event signalling a profile change, carrying a user id and an avatar thumbnail, both set by
 * its constructor.
 */
package me.zennerel.core.event.im;

/**
 * Description : TIM个人信息变更
 */

public class TimProfileUpdateEvent implements IImEvent {
    public int uid;
    public String avatar_thumbnail;

    public TimProfileUpdateEvent(int uid, String avatar_thumbnail) {
        this.uid = uid;
        this.avatar_thumbnail = avatar_thumbnail;
    }
}
