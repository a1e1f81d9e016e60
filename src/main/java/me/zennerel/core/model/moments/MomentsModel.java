/*
 * Page of Moment posts with end, next and hasMore paging values.
 */
package me.zennerel.core.model.moments;

import java.util.List;

import me.zennerel.core.model.IModel;

public class MomentsModel implements IModel {

    public List<Moment> moments;
    public int end;
    public long next;
    public boolean hasMore;
}
