/*
 * Wraps a list of LiveCategory entries as one live model.
 */
package me.zennerel.core.model.live;

import java.util.List;

public class LiveCategoryList implements ILiveModel {
    public List<LiveCategory> categories;
}
