/*
 * Holds a login flag and a network type, defaulting to false and zero.
 */
package me.zennerel.core.event;

import me.zennerel.core.event.live.ILiveEvent;

public class TcpConnectStateEvent implements ILiveEvent {
    public boolean isLogin = false;
    public int netType = 0;
}
