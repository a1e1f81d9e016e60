/*
 * Plain IModel data holder with a resource id, an index, and the strings regular and name.
 */
package me.zennerel.im.model;

import me.zennerel.core.model.IModel;

public class BaseSticker implements IModel {
    public int resId;
    public int index;
    public String regular;
    public String name;
}
