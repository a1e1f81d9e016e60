/*
 * Holds an integer tag that is 0 when none is given, and implements no interface.
 */
package me.zennerel.core.event.call

class SwitchTabEvent(val tag: Int = 0)
