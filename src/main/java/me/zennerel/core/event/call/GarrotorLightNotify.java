package me.zennerel.core.event.call;

/**
 * Description : 每次点亮一个标签通知事件
 */
public class GarrotorLightNotify extends BaseCallEvent {
}
