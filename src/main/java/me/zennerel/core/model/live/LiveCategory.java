/*
 * Data holder for one category entry, with a mutable selection flag.
 */
package me.zennerel.core.model.live;

public class LiveCategory implements ILiveModel {
    public int voiceId;
    public String name;
    public boolean isSelected;
}
