/*
 * Event for a change to a friend's info: action_code holds a flag such as ACTION_UPDATE_NOTENAME,
 * and noteName holds the new name.
 */
package me.zennerel.core.event.user;

public class UpdateInfoEvent {
    public String noteName;
    public int action_code;
    public static final int ACTION_UPDATE_NOTENAME = 0x01;
    public static final int ACTION_UPDATE_DELETE_FRIEND = 0x02;

    public UpdateInfoEvent(String noteName, int action_code) {
        this.noteName = noteName;
        this.action_code = action_code;
    }

    public UpdateInfoEvent() {
    }
}
