/*
 * ILiveModel data holder with four public fields and no behavior.
 */
package me.zennerel.live.model;

import me.zennerel.core.model.live.ILiveModel;

public class LiveGiftBroadcast implements ILiveModel {
    public String liveId;
    public String imageUrl;
    public String content;
    public int type;
}
