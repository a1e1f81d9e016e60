/*
 * Label node whose children list holds sub-labels of the same type, forming a tree.
 */
package me.zennerel.core.model.live;

import java.io.Serializable;
import java.util.List;

public class LiveLabel implements ILiveModel,Serializable {
    public int labelId;
    public String name;
    public List<LiveLabel> children;
}
