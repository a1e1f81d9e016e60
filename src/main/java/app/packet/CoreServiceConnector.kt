/*
 * Process-wide entry point to the core service: it binds to the service, keeps the returned binder
 * and forwards call and packet requests to it. Every forwarding method does nothing while no
 * binder is held, that is before the first connection completes or after unbind or a service
 * disconnect. connect() only starts binding when there is no binder, so a later call is needed to
 * ask the service to connect.
 */
package app.packet

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.core.AppState
import me.zennerel.core.service.CoreService
import org.json.JSONException
import timber.log.Timber

object CoreServiceConnector {

    private var binder: CoreServiceBinder? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                // The cast succeeds only for a CoreServiceBinder. Any other binder type is logged
                // and leaves binder unchanged.
                binder = service as CoreServiceBinder?
            } catch (e: ClassCastException) {
                Timber.e("onServiceConnected error: " + e.message)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            binder = null
        }
    }

    fun bind(context: Context) {
        context.bindService(Intent(context, CoreService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Unbinds only while a binder is held, so calling this before the service has connected does
     * nothing.
     */
    fun unbind(context: Context) {
        if (connection != null) {
            if (binder != null) {
                context.unbindService(connection)
                binder = null
            }
        }
    }

    /**
     * With no binder, this call only starts binding and does not connect. Once bound, it asks the
     * service to connect unless a call is already up.
     */
    fun connect() {
        if (binder == null) {
            bind(AppState.application)
        } else {
            if (!binder!!.isInCall()) {
                binder?.acceptCall()
            }
        }
    }

    fun hangUp() {
        binder?.hangUp()
    }

    val isInCall: Boolean
        get() = binder != null && binder!!.isInCall()

    /**
     * Puts the heartbeat interval back to 20 seconds.
     */
    fun resetPingInterval() {
        binder?.setPingInterval(20)
    }

    fun sendHeartbeat() {
        binder?.sendHeartbeat()
    }

    fun sendPing() {
        binder?.sendPing()
    }

    @Throws(JSONException::class)
    fun acceptCall() {
        binder?.sendAcceptCall()
    }

    fun sendCallRequest(calleeId: Int) {
        binder?.sendCallRequest(calleeId)
    }

    fun sendRejectCall(message: String?, rejectType: Int) {
        binder?.sendRejectCall(message, rejectType)
    }

    fun sendCancelWithReason(callId: Long, reason: Int) {
        binder?.sendCancelWithReason(callId, reason)
    }

    /**
     * Sends the packet built by the binder's sendCallStatus.
     */
    fun sendCallCancel2(callId: Long) {
        binder?.sendCallStatus(callId)
    }

    fun sendCallCancel(callId: Long) {
        binder?.sendCallCancel(callId)
    }

    fun sendCancelCall(callId: Long) {
        binder?.sendCancelCall(callId)
    }

    fun setPingInterval(seconds: Long) {
        binder?.setPingInterval(seconds)
    }

    fun sendCallTransfer(callId: Long, remoteId: Int) {
        binder?.sendCallTransfer(callId, remoteId)
    }

    fun sendCallFeedback(callId: Long, reasonId: Int, isSpam: Boolean) {
        binder?.sendCallFeedback(callId, reasonId, isSpam)
    }
}
