/*
 * Empty IEvent type with no fields; only its class carries meaning.
 */
package me.zennerel.live.event;

import me.zennerel.core.event.IEvent;

public class LiveGiftRefreshEvent implements IEvent {

    public LiveGiftRefreshEvent() {
    }
}
