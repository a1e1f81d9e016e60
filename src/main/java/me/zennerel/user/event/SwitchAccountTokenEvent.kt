package me.zennerel.user.event

import me.zennerel.core.event.IEvent

/**
 * The session of the account being switched to has expired (40104 while the switch-account screen
 * is on top). Has no fields; the event's type alone is all it carries.
 */
class SwitchAccountTokenEvent : IEvent
