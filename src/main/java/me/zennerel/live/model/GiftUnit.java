package me.zennerel.live.model;

/**
 * How a gift's count is shown: Gift.unit[0] holds the ordinal as a string ("0" price, "1"
 * amount) and Gift.unit[1] the suffix.
 */
public enum GiftUnit {
    PRICE, AMOUNT
}
