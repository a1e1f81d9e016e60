/*
 * Groups a packet, its packager and a balance value into one model.
 */
package me.zennerel.core.model.live;

public class LiveGradRedEnvelope implements ILiveModel {
    public LivePacket packet;
    public LivePackager packager;
    public int balance;
}
