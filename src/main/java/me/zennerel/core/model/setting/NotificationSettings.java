/*
 * Notification switches that can be copied from another instance or all turned off.
 */
package me.zennerel.core.model.setting;

import me.zennerel.core.model.IModel;

public class NotificationSettings implements IModel {
    public boolean callSwitch;

    @Deprecated
    public boolean contactSwitch;

    @Deprecated
    public boolean groupSwitch;

    public boolean liveSwitch;

    public boolean emotionSwitch;

    /**
     * Copies all five switches, the deprecated ones included. A null argument leaves this object
     * unchanged.
     */
    public void copy(NotificationSettings n){
        if (n == null)
            return;
        callSwitch = n.callSwitch;
        contactSwitch = n.contactSwitch;
        groupSwitch = n.groupSwitch;
        liveSwitch = n.liveSwitch;
        emotionSwitch = n.emotionSwitch;
    }

    /**
     * Sets every switch to false, including the deprecated contactSwitch and groupSwitch.
     */
    public void turnoff(){
        callSwitch = false;
        contactSwitch = false;
        groupSwitch = false;
        liveSwitch = false;
        emotionSwitch = false;
    }
}
