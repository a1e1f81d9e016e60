package me.zennerel.core.event;

/**
 * desc : 通讯录同步完成事件
 */
public class SyncContactCompleteEvent implements IEvent {
}
