/*
 * Receives Agora engine callbacks and relays each one to the listener AgoraManager currently
 * holds. AgoraManager passes an instance of this class when it creates the engine, so events flow
 * from the engine to this dispatcher to the listener. The listener is looked up again on every
 * event, so setting or clearing it takes effect for the next callback. With no listener set, the
 * null-checked call skips forwarding, but most handlers still write their log line.
 */
package app.agora.events

import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.IRtcEngineEventHandlerEx
import app.log.Logger
/**
 * @usage Agora SDK Callback事件分发中心，统一从SDK分发到listener实现类
 */
class RtcEventDispatcher : IRtcEngineEventHandlerEx() {

    /**
     * Forwarded without logging, unlike the join, leave and user events below.
     */
    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
        AgoraManager.getAgoraEventListener()?.onNetworkQuality(uid, txQuality, rxQuality)
    }

    override fun onLeaveChannel(stats: IRtcEngineEventHandler.RtcStats) {
        AgoraManager.getAgoraEventListener()?.onLeaveChannel(stats)
        // Logging runs after forwarding, so if the listener throws, this line is skipped.
        Logger.log("onLeaveChannel")
    }

    override fun onRejoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
        AgoraManager.getAgoraEventListener()?.onRejoinChannelSuccess(channel, uid, elapsed)
        Logger.log("onRejoinChannelSuccess -> channel:" + channel +
                " uid:" + uid +
                " elapsed:" + elapsed)
    }

    override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
        AgoraManager.getAgoraEventListener()?.onJoinChannelSuccess(channel, uid, elapsed)
        Logger.log("onJoinChannelSuccess -> channel:" + channel +
                " uid:" + uid +
                " elapsed:" + elapsed)
    }

    override fun onConnectionStateChanged(state: Int, reason: Int) {
        AgoraManager.getAgoraEventListener()?.onConnectionStateChanged(state, reason)
        Logger.log("onConnectionStateChanged -> state:$state reason:$reason")
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        AgoraManager.getAgoraEventListener()?.onUserOffline(uid, reason)
        Logger.log("onUserOffline -> uid:" + uid +
                " reason:" + reason)
    }

    override fun onUserMuteAudio(uid: Int, muted: Boolean) {
        AgoraManager.getAgoraEventListener()?.onUserMuteAudio(uid, muted)
        Logger.log("onUserMuteAudio -> uid:" + uid +
                " muted:" + muted)
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        AgoraManager.getAgoraEventListener()?.onUserJoined(uid, elapsed)
        Logger.log("onUserJoined -> uid:" + uid +
                " elapsed:" + elapsed)
    }

    override fun onConnectionLost() {
        AgoraManager.getAgoraEventListener()?.onConnectionLost()
        Logger.log("onConnectionLost")
    }

    /**
     * AgoraManager turns this callback on with a 500 ms interval. It is forwarded without logging.
     */
    override fun onAudioVolumeIndication(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>?, totalVolume: Int) {
        AgoraManager.getAgoraEventListener()?.onAudioVolumeIndication(speakers, totalVolume)
    }

    /**
     * The listener has no route-change hook, so this only calls the base handler and logs the
     * route value.
     */
    override fun onAudioRouteChanged(routing: Int) {
        super.onAudioRouteChanged(routing)
        Logger.log("onAudioRouteChanged -> $routing")
    }
}
