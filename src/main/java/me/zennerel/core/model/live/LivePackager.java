/*
 * User id, avatar and name of the packager paired with a LivePacket in the red-envelope models.
 */
package me.zennerel.core.model.live;

public class LivePackager implements ILiveModel {
    public int userId;
    public String avatar;
    public String name;
}
