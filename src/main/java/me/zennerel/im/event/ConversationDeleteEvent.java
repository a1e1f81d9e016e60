/*
 * Carries one uid string, otherUid, as an IImEvent payload with no behaviour.
 */
package me.zennerel.im.event;

import me.zennerel.core.event.im.IImEvent;

public class ConversationDeleteEvent implements IImEvent {
    public String otherUid;
}
