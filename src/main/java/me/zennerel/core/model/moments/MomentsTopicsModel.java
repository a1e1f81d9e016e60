/*
 * Holds a list of MomentsTopic entries.
 */
package me.zennerel.core.model.moments;

import java.util.List;

public class MomentsTopicsModel {
    public List<MomentsTopic> topics;
}
