/*
 * Wraps a list of Gift objects as a single object.
 */
package me.zennerel.core.model.lark;

import java.util.List;

import me.zennerel.core.model.gift.Gift;

public class LarkGiftList {
    public List<Gift> gifts;
}
