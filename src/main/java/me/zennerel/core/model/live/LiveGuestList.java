/*
 * One page of LiveGuest entries with start and end bounds, an interval value and a hasMore flag.
 */
package me.zennerel.core.model.live;

import java.util.List;

public class LiveGuestList implements ILiveModel {
    public int start;
    public int end;

    public int interval;
    public boolean hasMore;
    public List<LiveGuest> guests;
}
