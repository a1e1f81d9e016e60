/*
 * Red-envelope message made of a packet, its packager, a message type and a current-time value.
 */
package me.zennerel.core.model.live;

public class LiveRedEnvelope implements ILiveModel {
    public LivePacket packet;
    public LivePackager packager;
    public int msgType;
    public long currentTime;

    /**
     * Builds a debug string in which packet and packager appear through their own toString.
     */
    @Override
    public String toString() {
        return "LiveRedEnvelope{" +
                "packet=" + packet +
                ", packager=" + packager +
                ", msgType=" + msgType +
                ", currentTime=" + currentTime +
                '}';
    }
}
