/*
 * Figures for one live: background, created and closed times, gift value, guest count, owner name
 * and light count.
 */
package me.zennerel.core.model.live;

public class LiveStatistic implements ILiveModel {
    public String background;
    public long createdTime;
    public long closedTime;
    public int giftValue;
    public int guestNumber;
    public String ownerName;
    public int lightNumber;
}
