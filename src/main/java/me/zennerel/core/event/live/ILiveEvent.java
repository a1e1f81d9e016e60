package me.zennerel.core.event.live;

import me.zennerel.core.event.IEvent;

/**
 * Description : 直播事件
 */
public interface ILiveEvent extends IEvent {

}
