/*
 * Mutable gift record with ids, pricing and display fields. comboTotal defaults to 1 and timing to
 * false.
 */
package me.zennerel.core.model.gift;

import me.zennerel.core.model.live.ILiveModel;

public class Gift implements ILiveModel {

    public int giftId;
    public int style;
    public int mode;
    public int price;
    public int amount;
    public String comboId;
    public int position;
    public long tick;

    public String borderUrl;
    public String linkUrl;
    public String name;
    public String imageUrl;
    public String[] unit;
    public int actionType;

    /**
     * Timing values kept as strings alongside the numeric tick field.
     */
    public String tickSeconds;
    public String tickMillisSeconds;

    public int comboTotal = 1;

    public boolean timing = false;
}
