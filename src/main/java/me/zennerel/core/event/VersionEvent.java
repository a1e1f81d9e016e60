/*
 * The no-arg constructor leaves showDialog false; the other sets it from its argument.
 */
package me.zennerel.core.event;

/**
 * desc :版本事件，showDialog 表示是否显示对话框
 */
public class VersionEvent implements IEvent {
    public boolean showDialog;

    public VersionEvent() {
    }

    public VersionEvent(boolean showDialog) {
        this.showDialog = showDialog;
    }
}
