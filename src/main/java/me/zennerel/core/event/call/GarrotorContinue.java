package me.zennerel.core.event.call;

/**
 * Description : 通话继续
 *
 * 主要用来结束通话计时
 */
public class GarrotorContinue extends BaseCallEvent {
}
