/*
 * Holds a list of Product records.
 */
package me.zennerel.core.model.recharge;

import java.util.ArrayList;

import me.zennerel.core.model.IModel;

public class ProductList implements IModel {
    public ArrayList<Product> products;
}
