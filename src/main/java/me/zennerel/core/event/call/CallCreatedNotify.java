/*
 * Call event that adds a channel id string to the shared call fields.
 */
package me.zennerel.core.event.call;

/**
 * Description : 呼叫主播通知事件
 */
public class CallCreatedNotify extends BaseCallEvent {
    public String channelId;
}
