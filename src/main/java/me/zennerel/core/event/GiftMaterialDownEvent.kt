/*
 * Event that carries a single GiftMaterial as its only value.
 */
package me.zennerel.core.event

import me.zennerel.core.model.gift.GiftMaterial

class GiftMaterialDownEvent(val giftMaterial: GiftMaterial) : IEvent
