/*
 * Binder returned by the core service. It builds JSON request packets, stamps each with a csn and
 * posts them to a Handler whose thread does the sending, while call control and the heartbeat
 * interval go straight to the service. For call requests and pings, a Timer keyed by csn resends
 * the packet once after five seconds. Calling cancelMessageTimer with that csn before then stops
 * the resend.
 */
package app.packet

import android.os.Binder
import android.os.Handler
import me.zennerel.core.service.CoreService
import org.json.JSONException
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

/**
 * Builds JSON packets and hands them to the Handler, whose thread performs the send.
 * setPingInterval instead calls the service directly.
 */
class CoreServiceBinder(private val service: CoreService, private val handle: Handler) : Binder() {

    /**
     * Maps each csn to its resend timer. It is read and changed both on the caller's thread and on
     * timer threads.
     */
    private val timers = HashMap<String, Timer>()

    fun acceptCall() {
        service.connectAsync()
    }

    fun hangUp() {
        service.disconnect()
    }

    fun isInCall(): Boolean {
        return service.isConnected()
    }

    fun sendMessage(json: JSONObject) {
        // csn is the current time in milliseconds as text. If two timed packets get the same csn,
        // the later timer replaces the earlier one in timers. A resend writes a fresh csn into the
        // same JSONObject.
        json.put("csn", System.currentTimeMillis().toString())
        val message = handle.obtainMessage()
        // The JSONObject itself travels in the message without being copied.
        message.obj = json
        handle.sendMessage(message)
    }

    fun sendCancelCall(callId: Long) {
        val json = JSONObject()
        json.put("msgType", 4870)
        json.put("callId", callId)
        sendMessage(json)
    }

    @Throws(JSONException::class)
    fun sendAcceptCall() {
        val json = JSONObject()
        // Accept and reject share one message type and differ only by action: 1 here, 2 in
        // sendRejectCall.
        json.put("msgType", 4868)
        json.put("action", 1)
        sendMessage(json)
    }

    fun sendHeartbeat() {
        val json = JSONObject()
        json.put("msgType", 4355)
        sendMessage(json)
    }

    fun sendCallStatus(callId: Long) {
        val json = JSONObject()
        json.put("msgType", 5131)
        json.put("callId", callId)
        sendMessage(json)
    }

    fun setPingInterval(seconds: Long) {
        // The interval goes straight to the service; no packet is queued here.
        service.sendHeartbeat(seconds)
    }

    fun sendCallRequest(calleeId: Int) {
        val json = JSONObject()
        json.put("msgType", 4865)
        json.put("calleeId", calleeId)
        sendMessage(json)
        // The timer starts after queuing and reads the csn that sendMessage has just stored in
        // json.
        startMessageTimer(json)
    }

    fun sendPing() {
        val json = JSONObject()
        json.put("msgType", 5121)
        sendMessage(json)
        startMessageTimer(json)
    }

    fun sendAuth(accessToken: String) {
        val json = JSONObject()
        json.put("msgType", 4353)
        json.put("authorization", accessToken)
        json.put("version", "v3.0")
        sendMessage(json)
    }

    fun sendRejectCall(message: String?, rejectType: Int) {
        val json = JSONObject()
        json.put("msgType", 4868)
        json.put("action", 2)
        json.put("message", message)
        json.put("rejectType", rejectType)
        sendMessage(json)
    }

    fun sendCancelWithReason(callId: Long, reason: Int) {
        val json = JSONObject()
        json.put("msgType", 4871)
        json.put("callId", callId)
        json.put("reason", reason)
        sendMessage(json)
    }

    fun sendCallFeedback(callId: Long, reasonId: Int, isSpam: Boolean) {
        val json = JSONObject()
        json.put("msgType", 5125)
        json.put("callId", callId)
        json.put("reasonId", reasonId)
        json.put("isSpam", isSpam)
        sendMessage(json)
    }

    fun sendCallCancel(callId: Long) {
        val json = JSONObject()
        json.put("msgType", 5124)
        json.put("callId", callId)
        sendMessage(json)
    }

    fun sendCallTransfer(callId: Long, remoteId: Int) {
        val json = JSONObject()
        json.put("msgType", 5128)
        json.put("callId", callId)
        json.put("remoteId", remoteId)
        sendMessage(json)
    }

    /**
     * The timer is scheduled every 5000 ms, but the task cancels it on its first run, so there is
     * at most one resend. For example, a ping queued at time t is resent at t+5s unless its csn is
     * cancelled first.
     */
    private fun startMessageTimer(data: JSONObject) {
        val csn = data.optString("csn")
        val timer = Timer()
        // 每5秒触发一次
        timer.schedule(HeartbeatTask(csn, data), 5000, 5000)
        timers[csn] = timer
    }

    /**
     * An unknown csn is ignored.
     */
    fun cancelMessageTimer(csn: String) {
        val timer = timers[csn]
        if (timer != null) {
            timer.cancel()
            timers.remove(csn)
        }
    }

    /**
     * 计时器未被取消时重发一次消息，随后取消计时器
     */
    inner class HeartbeatTask(private val csn: String, private val messageJson: JSONObject): TimerTask() {
        override fun run() {
            // The task does nothing if its csn has already been removed by cancelMessageTimer.
            if (timers.containsKey(csn)) {
                sendMessage(messageJson)
                cancelMessageTimer(csn)
            }
        }
    }
}
