/*
 * Kick-out notice whose only payload is a text content string.
 */
package me.zennerel.core.event.lark;

/**
 * Description : 512踢出房间通知事件
 */
public class LarkKickOutNotify implements ILarkEvent {
    public String content;
}
