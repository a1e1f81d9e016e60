/*
 * IEvent carrying a single public integer, waitTime, set by its constructor.
 */
package me.zennerel.live.event;

import me.zennerel.core.event.IEvent;

public class LiveTimeRedEnvelopeEvent implements IEvent {

    public int waitTime;

    public LiveTimeRedEnvelopeEvent(int waitTime) {
        this.waitTime = waitTime;
    }
}
