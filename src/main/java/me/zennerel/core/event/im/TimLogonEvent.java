package me.zennerel.core.event.im;

/**
 * Description : TIm登录
 */

public class TimLogonEvent implements IImEvent {
}
