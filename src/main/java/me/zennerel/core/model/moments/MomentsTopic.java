/*
 * Serializable topic with an id, its text and an isSelected flag.
 */
package me.zennerel.core.model.moments;

import java.io.Serializable;

import me.zennerel.core.model.IModel;

public class MomentsTopic implements IModel, Serializable {
    public int topicId;
    public String content;
    public boolean isSelected;
}
