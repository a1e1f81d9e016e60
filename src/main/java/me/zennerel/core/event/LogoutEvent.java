/*
 * An event with a reason string, which is null unless assigned.
 */
package me.zennerel.core.event;

/**
 * desc :退出登录事件
 */
public class LogoutEvent implements IEvent {
    public String reason;
}
