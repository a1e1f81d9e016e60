package me.zennerel.core.event

/**
 * 获取Im Token并登录
 */
class FetchTimTokenAndLoginEvent(val uid: Int) : IEvent {

}
