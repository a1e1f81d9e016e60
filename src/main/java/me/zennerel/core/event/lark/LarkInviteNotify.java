/*
 * Invite notice carrying inviter details, a team id and text. Inviter is a non-static inner class,
 * so every Inviter instance needs an enclosing LarkInviteNotify.
 */
package me.zennerel.core.event.lark;

/**
 * Description : 512邀请通知事件
 */
public class LarkInviteNotify implements ILarkEvent {
    public Inviter inviter;
    public String teamId;
    public String content;

    public class Inviter {
        public int userId;
        public int gender;
        public String name;
        public String avatar;
        public String motto;
    }
}
