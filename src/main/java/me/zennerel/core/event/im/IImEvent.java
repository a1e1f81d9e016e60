/*
 * Marker interface grouping IM events under IEvent; it declares no methods of its own.
 */
package me.zennerel.core.event.im;

import me.zennerel.core.event.IEvent;

public interface IImEvent extends IEvent {
}
