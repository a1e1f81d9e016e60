/*
 * Carries a single int status for the members' ready state.
 */
package me.zennerel.core.model.lark;

import me.zennerel.core.model.IModel;

public class LarkMembersReadyModel implements IModel {
    public int status;
}
