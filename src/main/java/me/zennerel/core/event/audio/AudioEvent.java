/*
 * Base audio event holding an audio URL string; the other audio events extend it.
 */
package me.zennerel.core.event.audio;

import me.zennerel.core.event.IEvent;

/**
 * Description : 基本Audio播放事件
 */

public class AudioEvent implements IEvent {
    public String audioUrl = "";
}
