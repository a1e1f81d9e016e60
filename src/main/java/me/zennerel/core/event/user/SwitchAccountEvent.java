/*
 * Marker event with no fields; only its type carries meaning to receivers.
 */
package me.zennerel.core.event.user;

import me.zennerel.core.event.IEvent;

public class SwitchAccountEvent implements IEvent {
}
