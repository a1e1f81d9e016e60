/*
 * Start response event adding an int cost time and a string array of hints.
 */
package me.zennerel.core.event.call;

/**
 * Description : 呼叫紫音请求响应事件
 */
public class GarrotorStartResponse extends BaseCallEvent {
    /**
     * 通话时长
     */
    public int costTime;

    public String[] hint;
}
