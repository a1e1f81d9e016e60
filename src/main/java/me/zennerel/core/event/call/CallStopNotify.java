package me.zennerel.core.event.call;

/**
 * Description : 通话结束请求响应事件
 */
public class CallStopNotify extends BaseCallEvent {
    /**
     * 1: 用户挂断
     * 2: 主播挂断
     * 3: 未接
     */
    public int state;
}
