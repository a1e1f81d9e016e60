package me.zennerel.core.event;

/**
 * desc :事件marker接口
 */
public interface IEvent {
}
