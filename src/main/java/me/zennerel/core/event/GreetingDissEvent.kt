/*
 * Event type with no data, so its class alone is the signal.
 */
package me.zennerel.core.event

class GreetingDissEvent : IEvent
