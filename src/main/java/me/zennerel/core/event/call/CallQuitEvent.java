package me.zennerel.core.event.call;

/**
 * Description : 结束通话
 */
public class CallQuitEvent extends BaseCallEvent {
}
