/*
 * IM group event carrying an action code, message body and type, and member count; the
 * one-argument constructor sets only the action.
 */
package me.zennerel.core.event.im;

/**
 * Description : 接收通讯云IM消息
 */

public class GroupEvent implements IImEvent {
    public int action;// 0: 加群, 1: 退群, 2:群解散
    public String messageBody;
    public int messageType;
    public int memberSize;

    public GroupEvent() {
    }

    public GroupEvent(int action) {
        this.action = action;
    }
}
