/*
 * ILiveModel data holder with public fields and no methods; style and textMargin start at 0,
 * diceAnimPlayed starts false, and object fields stay null until assigned.
 */
package me.zennerel.live.model;

import me.zennerel.core.model.live.ILiveModel;
import me.zennerel.core.model.live.LivePackager;
import me.zennerel.core.model.live.LivePacket;
import me.zennerel.core.model.live.LiveUser;

public class LiveMessage implements ILiveModel {

    public int msgType;
    public LiveUser user;
    public String content;
    public int times;
    public int count;
    public int[] countArray;
    public LivePacket packet;
    public LivePackager packager;
    public int style = 0;
    public int textMargin = 0;
    public boolean diceAnimPlayed = false;
}
