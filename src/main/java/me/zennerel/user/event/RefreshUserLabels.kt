package me.zennerel.user.event

import me.zennerel.core.event.IEvent

/**
 * The self-description labels were saved; labels holds their names joined by ",".
 */
class RefreshUserLabels : IEvent {
    var labels: String = ""
}
