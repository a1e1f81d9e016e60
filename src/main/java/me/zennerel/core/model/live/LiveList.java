/*
 * One page of LiveInfoBrief entries with start and end bounds and a hasMore flag.
 */
package me.zennerel.core.model.live;

import java.util.List;

public class LiveList implements ILiveModel {
    public List<LiveInfoBrief> lives;
    public int start;
    public int end;
    public boolean hasMore;
}
