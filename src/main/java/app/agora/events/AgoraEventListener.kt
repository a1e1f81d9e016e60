/*
 * Defines the hooks that RtcEventDispatcher forwards engine events to. Every method is an empty
 * open stub, so a subclass overrides only the events it needs. AgoraManager holds at most one such
 * listener at a time.
 */
package app.agora.events

import io.agora.rtc.IRtcEngineEventHandler

/**
 * @usage Agora事件回调的监听基类，默认空实现
 */
open class AgoraEventListener {

    open fun onConnectionStateChanged(state: Int, reason: Int) {}

    open fun onLeaveChannel(stats: IRtcEngineEventHandler.RtcStats?) {}

    open fun onRejoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {}

    open fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {}

    open fun onConnectionLost() {}

    open fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {}

    open fun onAudioVolumeIndication(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>?, totalVolume: Int) {}

    open fun onUserJoined(uid: Int, elapsed: Int) {}

    open fun onUserOffline(uid: Int, reason: Int) {}

    open fun onUserMuteAudio(uid: Int, muted: Boolean) {}

}
