/*
 * Call event adding finish type, callee id and text content to the shared fields.
 */
package me.zennerel.core.event.call;

/**
 * Description : 文字通话记录更新
 */
public class CallHistoryNotify extends BaseCallEvent {
    public int finishType;
    public int calleeId;
    public String content;
}
