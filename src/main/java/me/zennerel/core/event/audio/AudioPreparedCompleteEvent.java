/*
 * Audio-ready event whose constructor fills the inherited audioUrl along with play mode and
 * duration, so all three are set at creation.
 */
package me.zennerel.core.event.audio;

/**
 * Description : 音频播放准备就绪
 */

public class AudioPreparedCompleteEvent extends AudioEvent {
    public int playMode;
    public int duration;

    public AudioPreparedCompleteEvent(String audioUrl, int playMode, int duration) {
        this.audioUrl = audioUrl;
        this.playMode = playMode;
        this.duration = duration;
    }
}
