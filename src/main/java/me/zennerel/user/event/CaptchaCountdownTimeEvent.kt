package me.zennerel.user.event

import me.zennerel.core.event.IEvent

/**
 * The time an SMS code was sent from the screen of one what_intent, so that another screen of the
 * same flow resumes its 60 s resend countdown from there.
 */
class CaptchaCountdownTimeEvent(val whatIntent: Int, val captchaTimestamp: Long) : IEvent
