/*
 * Plain product record with an id, price, rewardKind, send and an int name.
 */
package me.zennerel.core.model.recharge;

import me.zennerel.core.model.IModel;

public class Product implements IModel {
    public String productId;
    public int price;
    public int rewardKind;
    public int send;
    public int name;
}
