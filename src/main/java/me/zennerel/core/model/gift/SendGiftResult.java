/*
 * Result of sending a gift. amount defaults to -1, and three lists hold integers.
 */
package me.zennerel.core.model.gift;

import java.util.List;

public class SendGiftResult {
    public String orderId;
    public int amount = -1;
    public int balance;
    public List<Integer> success;
    public List<Integer> offLink;
    public List<Integer> banGift;
}
