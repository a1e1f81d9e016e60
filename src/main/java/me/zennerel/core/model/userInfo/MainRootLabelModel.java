/*
 * Wraps the list of first-level label groups, each a MainLabel holding its SubLabels.
 */
package me.zennerel.core.model.userInfo;

import java.util.List;

import me.zennerel.core.model.IModel;

public class MainRootLabelModel implements IModel{
    public List<MainLabel> labels;
}
