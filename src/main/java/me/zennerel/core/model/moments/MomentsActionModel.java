/*
 * Holds a single field, a likers total.
 */
package me.zennerel.core.model.moments;

public class MomentsActionModel {
    public int likersTotal;//点赞的数量
}
