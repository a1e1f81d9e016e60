package me.zennerel.im.event;

import me.zennerel.core.event.im.IImEvent;

/**
 * Asks the screen whose class name is className to close itself.
 */
public class CloseActivityEvent implements IImEvent {
    public String className;

    public CloseActivityEvent(String className) {
        this.className = className;
    }
}
