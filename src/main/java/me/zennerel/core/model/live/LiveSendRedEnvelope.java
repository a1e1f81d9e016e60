/*
 * Holds a red packet id and a balance value.
 */
package me.zennerel.core.model.live;

public class LiveSendRedEnvelope implements ILiveModel {
    public int rpId;
    public int balance;
}
