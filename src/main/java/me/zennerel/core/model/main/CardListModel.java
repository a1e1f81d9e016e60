/*
 * One page of CardModel entries, with a begin value and a flag for more pages.
 */
package me.zennerel.core.model.main;

import java.util.List;

import me.zennerel.core.model.IModel;

public class CardListModel implements IModel {
    public int begin;
    public boolean hasMore;
    public List<CardModel> users;

}
