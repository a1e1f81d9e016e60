package me.zennerel.core.event.call;

/**
 * Description : 每次点亮一个标签请求响应事件
 */
public class GarrotorLightResponse extends BaseCallEvent {
}
