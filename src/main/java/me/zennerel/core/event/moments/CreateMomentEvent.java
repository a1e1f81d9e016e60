/*
 * Event wrapping one Moment, stored as passed in the public, mutable moment field.
 */
package me.zennerel.core.event.moments;

import me.zennerel.core.event.IEvent;
import me.zennerel.core.model.moments.Moment;

public class CreateMomentEvent implements IEvent {

    public Moment moment;

    public CreateMomentEvent(Moment moment) {
        this.moment = moment;
    }
}
