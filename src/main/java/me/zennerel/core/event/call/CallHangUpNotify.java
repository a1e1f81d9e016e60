package me.zennerel.core.event.call;

/**
 * Description : 挂断通知事件
 */
public class CallHangUpNotify extends BaseCallEvent {
}
