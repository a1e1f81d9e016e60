/*
 * A live event carrying a money amount; the no-arg constructor leaves it zero.
 */
package me.zennerel.core.event;

import me.zennerel.core.event.live.ILiveEvent;

public class ChargeEvent implements ILiveEvent {
    public int money;

    public ChargeEvent(int money) {
        this.money = money;
    }

    public ChargeEvent() {
    }
}
