/*
 * Wraps an ArrayList of Brief user entries as one model.
 */
package me.zennerel.core.model.lark;

import java.util.ArrayList;

import me.zennerel.core.model.IModel;
import me.zennerel.core.model.user.Brief;

/**
 * 最近用户
 */

public class LarkRecentUserModel implements IModel{
    public ArrayList<Brief> users;
}
