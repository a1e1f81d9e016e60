/*
 * Holds a list of greetings plus start, end, hasMore and next values that describe the page.
 */
package me.zennerel.core.model.im;

import java.util.List;

import me.zennerel.core.model.IModel;

/**
 * Greets
 */

public class GreetingMessage implements IModel {

    public List<GreetsModel> greets;
    public int start;
    public int end;
    public Boolean hasMore;
    public long next;
}
