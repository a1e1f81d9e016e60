/*
 * Gift display styles: static, dynamic or full screen.
 */
package me.zennerel.core.model.gift;

public enum GiftStyle {
    STATIC, DYNAMIC, FULL_SCREEN
}
