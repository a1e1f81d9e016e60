/*
 * Holds a list of call history entries along with a tips string.
 */
package me.zennerel.core.model.call;

import java.util.List;

import me.zennerel.core.model.IModel;

public class CallHistoryList implements IModel {

    public List<CallHistory> users;
    public String tips;
}
