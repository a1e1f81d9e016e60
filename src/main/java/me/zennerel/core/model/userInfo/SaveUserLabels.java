/*
 * Holds a single list of integers, named failure.
 */
package me.zennerel.core.model.userInfo;

import java.util.List;

import me.zennerel.core.model.IModel;

public class SaveUserLabels implements IModel{
    public List<Integer> failure;
}
