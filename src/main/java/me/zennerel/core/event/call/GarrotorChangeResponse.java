/*
 * Response event that adds a cost time value and an array of hint strings.
 */
package me.zennerel.core.event.call;

/**
 * Description : 换人请求响应事件
 */
public class GarrotorChangeResponse extends BaseCallEvent {
    /**
     * 通话时长
     */
    public int costTime;

    public String[] hint;
}
