/*
 * An empty IEvent type, told apart from other events only by its class.
 */
package me.zennerel.core.event;

public class FeedbackEvent implements IEvent {
}
