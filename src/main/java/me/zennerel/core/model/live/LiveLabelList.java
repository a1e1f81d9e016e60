/*
 * Wraps an ArrayList of LiveLabel entries as one live model.
 */
package me.zennerel.core.model.live;

import java.util.ArrayList;

public class LiveLabelList implements ILiveModel {
    public ArrayList<LiveLabel> labels;
}
