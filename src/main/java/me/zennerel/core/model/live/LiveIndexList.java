/*
 * Serializable bundle of lives, labels, ads, rank owners and a Lark block, plus start, end and
 * hasMore paging values.
 */
package me.zennerel.core.model.live;

import java.io.Serializable;
import java.util.List;

public class LiveIndexList implements ILiveModel,Serializable {
    public List<LiveInfoBrief> lives;
    public List<LiveLabel> labels;
    public List<LiveAds> ads;
    public List<LiveRankOwner> rank;
    public Lark lark;
    public int start;
    public int end;
    public boolean hasMore;

    /**
     * Inner, not static, so each Lark keeps a reference to its enclosing LiveIndexList.
     */
    public class  Lark implements Serializable{
        public  String imageUrl;
        public  String total;
    }

}
