/*
 * Call start response that adds the CallUser and an int balance.
 */
package me.zennerel.core.event.call;

/**
 * Description : 呼叫主播通知事件
 */
public class CallStartResponse extends BaseCallEvent {
    public CallUser user;
    public int balance;
}
