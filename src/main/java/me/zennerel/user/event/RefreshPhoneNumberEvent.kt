package me.zennerel.user.event

import me.zennerel.core.event.IEvent

/**
 * The bound phone number changed: the account screen reloads it. Has no fields.
 */
class RefreshPhoneNumberEvent : IEvent
