/*
 * Audio error event that adds only an int error code, set by its constructor; the inherited
 * audioUrl keeps its default unless assigned.
 */
package me.zennerel.core.event.audio;

/**
 * Description : 音频播放错误事件
 */

public class AudioPlayErrorEvent extends AudioEvent {
    public int errorCode;

    public AudioPlayErrorEvent(int errorCode) {
        this.errorCode = errorCode;
    }
}
