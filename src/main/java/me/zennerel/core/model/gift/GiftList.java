/*
 * Groups gifts into normal, effect and award lists.
 */
package me.zennerel.core.model.gift;

import java.util.List;

import me.zennerel.core.model.IModel;

public class GiftList implements IModel {
    public List<Gift> normal;
    public List<Gift> effect;
    public List<Gift> award;
}
