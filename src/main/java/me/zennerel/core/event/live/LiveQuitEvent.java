/*
 * Live event for quitting, carrying a message and a show-dialog flag.
 */
package me.zennerel.core.event.live;

public class LiveQuitEvent implements ILiveEvent {
    public String msg;
    public boolean isShowDialog;
}
