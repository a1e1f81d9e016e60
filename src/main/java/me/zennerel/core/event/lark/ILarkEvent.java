package me.zennerel.core.event.lark;

import me.zennerel.core.event.IEvent;

/**
 * Description : 间谍热线
 */
public interface ILarkEvent extends IEvent {
}
