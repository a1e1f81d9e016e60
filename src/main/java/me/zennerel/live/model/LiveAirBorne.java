/*
 * Live model holding a guest and text; isCp returns false for a null user and true only when
 * cpLevel is above zero.
 */
package me.zennerel.live.model;

import me.zennerel.core.model.live.ILiveModel;
import me.zennerel.core.model.live.LiveGuest;

public class LiveAirBorne implements ILiveModel {

    public LiveGuest user;
    public String content;

    public boolean isCp() {
        return user != null && user.cpLevel > 0;
    }
}
