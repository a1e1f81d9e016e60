package me.zennerel.core.event.audio;

/**
 * Description : 停止音频播放
 */

public class AudioPlayCompleteEvent extends AudioEvent {
}
