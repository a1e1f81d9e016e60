/*
 * Integer fields describing one packet: id, type, status, total, money, wait time and theme id.
 */
package me.zennerel.core.model.live;

public class LivePacket implements ILiveModel{
    public int rpId;

    public int type;
    public int status;
    public int total;
    public int money;
    public int waitTime;

    public int themeId;
}
