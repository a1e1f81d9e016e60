/*
 * Gift mode constants: normal, share, award, self and ads.
 */
package me.zennerel.core.model.gift;

public enum GiftMode {
    NORMAL, SHARE, AWARD, SELF, ADS
}
