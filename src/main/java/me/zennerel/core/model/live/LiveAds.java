/*
 * Plain data holder for one advertisement entry; it is Serializable so it can travel inside the
 * serializable LiveIndexList.
 */
package me.zennerel.core.model.live;

import java.io.Serializable;

public class LiveAds implements ILiveModel,Serializable {
    public String  imageUrl;
    public String  linkUrl;
    public String  title;
    public int  actionType;
    public int userId;
    public String liveId;
    public int adsId;
}
