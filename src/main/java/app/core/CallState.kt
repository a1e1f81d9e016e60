/*
 * Tracks one call at a time: whether a call is active, its scene and id, whether it is connected,
 * and a pending call notification tied to a numeric session. setCallState updates the first three
 * together, while the connection flag and the pending call are set separately.
 */
package app.core

import app.model.types.ChannelScene
import me.zennerel.core.event.call.CallNotify

object CallState {
    private var inCall = false
    private var callBusiness = ChannelScene.DEFAULT
    private var callId: String? = null
    private var connected: Boolean = false
    private var pendingCall: CallNotify? = null
    private var callSessionId: Long = 0

    fun getCallBusiness(): ChannelScene {
        return callBusiness
    }

    fun isInCall(): Boolean {
        return inCall
    }

    fun setConnected(connected: Boolean) {
        this.connected = connected
    }

    fun setCallState(inCall: Boolean, callBusines: ChannelScene, callId: String?) {
        this.inCall = inCall
        this.callBusiness = callBusines
        this.callId = callId
    }

    /**
     * Drops any pending call and starts a new session, so isCurrentSession then returns false for
     * every earlier id.
     */
    fun resetSession(sessionId: Long) {
        this.pendingCall = null
        this.callSessionId = sessionId
    }

    fun isCurrentSession(sessionId: Long) = sessionId == callSessionId

    fun getCallId(): String? {
        return callId
    }

    fun isConnected(): Boolean {
        return connected
    }

    fun getPendingCall(): CallNotify? {
        return pendingCall
    }

    fun setPendingCall(call: CallNotify?) {
        this.pendingCall = call
    }
}
