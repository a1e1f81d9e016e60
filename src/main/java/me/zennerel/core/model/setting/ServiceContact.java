/*
 * Contact entry with an operateType code, a desc and a detail string.
 */
package me.zennerel.core.model.setting;

import me.zennerel.core.model.IModel;

public class ServiceContact implements IModel {
    public int operateType;
    public String desc;
    public String detail;
}
