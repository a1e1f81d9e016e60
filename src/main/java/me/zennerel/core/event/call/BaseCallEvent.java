/*
 * Abstract base for call events, holding a shared result code, message and call id.
 */
package me.zennerel.core.event.call;

import me.zennerel.core.event.IEvent;

public abstract class BaseCallEvent implements IEvent {
    public int code;
    public String msg;
    public long callId;
}
