/*
 * Serializable user id, name, avatar and live id of one owner listed in the rank of LiveIndexList.
 */
package me.zennerel.core.model.live;

import java.io.Serializable;

public class LiveRankOwner implements ILiveModel,Serializable {
    public int userId;
    public String name;
    public String avatar;
    public String liveId;
}
