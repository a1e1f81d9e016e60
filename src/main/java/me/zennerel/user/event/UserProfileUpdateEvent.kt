package me.zennerel.user.event

import me.zennerel.core.event.IEvent

/**
 * The own profile was saved. Has no fields; the event's type alone is all it carries.
 */
class UserProfileUpdateEvent : IEvent
