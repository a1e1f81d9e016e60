/*
 * Runs the callee side of a one-to-one call as a bound service that a CallInActivity attaches to
 * through LocalBinder and then bindCall. bindCall copies the local user and caller data,
 * subscribes to bus events and registers the Agora listener built in onCreate, so onCreate must
 * already have run. A CallCreatedNotify joins the RTC channel, and the remote user joining marks
 * the call connected and starts the duration clock. Remote drops and lost connections arm
 * 40-second timers that end the call unless something cancels them first. Every exit goes through
 * endCall, which can notify the server, then closes the activity and stops the service.
 */
package me.zennerel.call.service

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.call.CallEndReason
import app.core.SettingsStore
import app.agora.events.AgoraEventListener
import app.agora.events.AgoraManager
import app.callmap.AudioPlayer
import app.event.EventBus
import app.packet.CoreServiceConnector
import app.im.tim.TimManager
import app.model.types.ChannelScene
import app.log.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import me.zennerel.call.activity.CallInActivity
import me.zennerel.core.event.ChargeEvent
import me.zennerel.core.event.LogoutEvent
import me.zennerel.core.event.call.BaseCallEvent
import me.zennerel.core.event.call.CallBackgroundEvent
import me.zennerel.core.event.call.CallCreatedNotify
import me.zennerel.core.event.call.CallHangUpNotify
import me.zennerel.core.event.call.CallNotify
import me.zennerel.core.event.call.CallQuitEvent
import me.zennerel.core.event.call.CallStopNotify
import me.zennerel.core.model.user.PWUserModel
import java.lang.ref.SoftReference
import java.util.concurrent.TimeUnit

class CallInService : BaseCallService() {

    /**
     * Each timer is also added to the shared disposables, and its cancel method disposes it and
     * nulls the field so a later start can create a new one.
     */
    private var durationTimer: Disposable? = null
    private var reconnectTimer: Disposable? = null
    private var callTimeoutTimer: Disposable? = null

    // state
    private var connected = false
    /**
     * Set by markRinging and cleared on the first onConnected; connected flips to true only once
     * per service instance.
     */
    private var ringing = false

    // call timeout
    private val timeoutSeconds = 40L

    // call notify
    private var callNotify: CallNotify? = null

    // activity reference
    private var activityRef: SoftReference<CallInActivity>? = null

    // binder
    private val binder = LocalBinder()

    /**
     * Both near callbacks leave the screen alone while the call is in the background.
     */
    override fun onNearEnd() {
        if (isInBackground) {
            return
        }
        // This restores fullscreen while connected, whereas onNearStart always forces
        // non-fullscreen.
        activity?.setFullscreen(isConnected)
    }

    override fun onNearStart() {
        if (isInBackground) {
            return
        }
        activity?.setFullscreen(false)
    }

    // getter
    val activity: CallInActivity?
        get() = activityRef?.get()

    /**
     * Avatar and tags come from the CallNotify stored by bindCall and are null or empty before
     * that call.
     */
    val avatar: String?
        get() = callNotify?.user?.avatar

    /**
     * For tags ["a", "b"] this yields "#a"; only the first tag is shown.
     */
    val tagsText: String
        get() = formatTags(callNotify?.user?.tags)

    val isRinging: Boolean
        get() = ringing

    /**
     * Returns this class's own connected flag, set in onConnected.
     */
    val isConnected2: Boolean
        get() = connected

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    /**
     * The listener is only created here; bindCall later hands it to AgoraManager, which is why it
     * can dereference callSession with !!.
     */
    override fun onCreate() {
        super.onCreate()
        setCallType(inCallType)

        // agora callback
        callSession = object : AgoraEventListener() {
            // Any remote join counts as the call being connected; onConnected guards against doing
            // the start-up work twice.
            override fun onUserJoined(uid: Int, elapsed: Int) {
                onConnected()
            }

            // Passes the rejoined uid so only a rejoin by the local user cancels the call timeout.
            override fun onRejoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
                onCallStatusChanged(uid)
            }

            override fun onUserOffline(uid: Int, reason: Int) {
                onNetworkChanged(uid, reason)
            }

            // The timeout is armed before the background check, so a lost connection still ends
            // the call after 40 seconds even when no UI is shown.
            override fun onConnectionLost() {
                startCallTimeout()
                if (isInBackground) {
                    return
                }
                activity?.runOnUiThread { activity?.showToastText("当前无网络连接") }
            }

            // The quality threshold is applied only to txQuality; rxQuality is ignored.
            override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
                if (txQuality >= 3) {
                    Logger.d("network poor")
                    if (isInBackground) {
                        return
                    }
                    activity?.runOnUiThread { activity?.showToastText("当前网络质量差") }
                }
            }

            override fun onConnectionStateChanged(state: Int, reason: Int) {
                if (state == 4) {
                    if (isInBackground) {
                        return
                    }
                    activity?.runOnUiThread { activity?.showToastText("网络异常，通话重连中...") }
                }
            }
        }
    }

    /**
     * Clearing the soft reference drops the activity link before the shared audio player is reset.
     */
    override fun onDestroy() {
        super.onDestroy()
        activityRef?.clear()
        AudioPlayer.instance.reset()
    }

    /**
     * Replaces any earlier activity, for example when a new activity instance rebinds to the
     * running service.
     */
    fun setActivity(act: CallInActivity) {
        activityRef?.clear()
        activityRef = SoftReference(act)
    }

    /**
     * The activity is held softly, so the activity getter can return null after garbage collection
     * and every UI call goes through ?. to tolerate that.
     */
    fun bindCall(activity: CallInActivity, model: PWUserModel?, callNotify: CallNotify) {
        this.activityRef = SoftReference(activity)
        model?.let {
            callRole = it.gender
            selfUid = it.userId
            selfName = it.name
            balance = it.balance
            selfBackgroundUrl = it.callBackground
        }
        this.callNotify = callNotify
        remoteUid = callNotify.user?.userId ?: 0
        remoteName = callNotify.user?.name
        // A non-empty saved remark for the caller overrides the caller's own name.
        var remark: String = SettingsStore.getRemark(remoteUid)
        if (remark.isNotEmpty()) {
            remoteName = remark
        }
        // Events are delivered on the main thread and tied to disposables, so the base class can
        // release them together.
        val eventDisposable = EventBus.getDefault().observe(BaseCallEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { event -> handleEvent(event) })
        disposables?.add(eventDisposable)
        val chargeDisposable = EventBus.getDefault().observe(ChargeEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { event -> onCharge(event) })
        disposables?.add(chargeDisposable)
        // Logging out ends the call and notifies the server.
        val logoutDisposable = EventBus.getDefault().observe(LogoutEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { this.endCall(true) })
        disposables?.add(logoutDisposable)

        // bind call listener
        AgoraManager.setAgoraEventListener(this.callSession!!)

        startForegroundCall()
    }

    // event
    private fun handleEvent(event: BaseCallEvent) {
        // Stop and hang-up notifications are handled the same way; other BaseCallEvent types are
        // ignored.
        when (event) {
            is CallCreatedNotify -> onCallCreated(event)
            is CallStopNotify -> onRemoteStop(event.msg)
            is CallHangUpNotify -> onRemoteStop(event.msg)
            is CallQuitEvent -> endCall(true)
            is CallBackgroundEvent -> onCallBackgroundEvent(event)
        }
    }

    // callback
    private fun onConnected() {
        // These steps run on every remote join, even a repeated one, so the reconnect timer is
        // cancelled each time the remote side comes back.
        setCallingStatus()
        setCallStatusGlobal(true, ChannelScene.CALL)
        // cancel call
        CoreServiceConnector.sendCancelCall(roomId)
        cancelReconnectTimer()
        enterBackground()
        ringing = false
        // Only the first join starts the duration timer and pauses the ring, so a rejoin keeps the
        // running clock.
        if (connected) {
            return
        }
        connected = true
        startDurationTimer()
        AudioPlayer.instance.pause()
        if (isInBackground) {
            return
        }
        activity?.runOnUiThread {
            activity?.showConnectedUi(true)
        }
    }

    override fun endCall(notifyServer: Boolean) {
        super.endCall(notifyServer)
        playStopSound()
        // The server receives the current connectionState as its ordinal, for example CALL_TIMEOUT
        // after a timer fires.
        if (notifyServer) {
            // The current connectionState is reported to the server as its ordinal.
            CoreServiceConnector.sendCancelWithReason(roomId, connectionState.ordinal)
        }
        activity?.runOnUiThread {
            activity?.finish()
        }
        this.stopSelf()
    }

    /**
     * The call id becomes roomId, which later cancel and reject messages use.
     */
    private fun onCallCreated(notify: CallCreatedNotify) {
        Logger.d("receive call created event")
        val channelId = notify.channelId
        roomId = notify.callId
        // Without a non-empty channel id or a known local uid the call cannot be joined and is
        // ended with a server notice.
        if (channelId != null && channelId.isNotEmpty() && selfUid != 0) {
            connectionState = CallEndReason.CALL_END
            joinRtcChannel(channelId, selfUid.toString(), selfUid)
        } else {
            endCall(true)
        }
    }

    /**
     * Offline events for any uid other than the caller are ignored.
     */
    private fun onNetworkChanged(uid: Int, state: Int) {
        if (uid != remoteUid) {
            return
        }
        // State 0 ends the call immediately as a timeout, while state 1 starts the reconnect
        // window; other states do nothing.
        if (state == 0) {
            activity?.runOnUiThread {
                activity?.showToastText("对方已挂断")
            }
            connectionState = CallEndReason.CALL_TIMEOUT
            endCall(true)
        } else if (1 == state) {
            startReconnectTimer()
            if (isInBackground) {
                return
            }
            activity?.runOnUiThread {
                activity?.showToastText("网络异常，通话重连中...")
            }
        }
    }

    /**
     * Reaching this means the local side rejoined, so the pending call timeout is no longer
     * needed.
     */
    private fun onCallStatusChanged(uid: Int) {
        if (selfUid == uid) {
            cancelCallTimeout()
        }
    }

    private fun onCharge(event: ChargeEvent) {
        balance = event.money
    }

    /**
     * Ends without notifying the server, because the stop came from the remote side.
     */
    private fun onRemoteStop(reason: String?) {
        Logger.d("receive call stop event")
        if (reason != null && reason.isNotEmpty()) {
            showToast(reason)
        } else {
            showToast("对方已挂断")
        }
        playStopSound()
        endCall(false)
    }

    /**
     * The base class handles the event first; here the activity only refreshes its background with
     * the local user's URL.
     */
    override fun onCallBackgroundEvent(event: CallBackgroundEvent) {
        super.onCallBackgroundEvent(event)
        if (isInBackground) {
            return
        }
        activity?.runOnUiThread {
            activity?.setCallingBg(selfBackgroundUrl)
        }
    }

    private fun formatTags(tags: Array<String>?): String {
        if (tags != null && tags.isNotEmpty()) {
            return "#" + tags[0]
        }
        return ""
    }

    /**
     * Tells the core service to accept the call; the ringing flag stays true until onConnected.
     */
    fun markRinging() {
        ringing = true
        CoreServiceConnector.acceptCall()
    }

    private fun playStopSound() {
        routeAudio("call_music/call_stop.ogg", false)
    }

    private fun playRingSound() {
        routeAudio("call_music/call_ring.mp3", true)
    }

    /**
     * An empty or null reason is sent to the server as "reject", but an IM message goes out only
     * for a real reason and a known caller uid.
     */
    fun reportHangUp(reason: String?) {
        if (reason == null || reason.isEmpty()) {
            CoreServiceConnector.sendRejectCall("reject", 0)
        } else {
            CoreServiceConnector.sendRejectCall(reason, 0)
        }

        // send the reject reason to the remote user over IM
        if (reason != null && reason.isNotEmpty() && remoteUid != 0) {
            TimManager.sendRejectCallMessage(reason, remoteUid, selfName)
        }
    }

    /// timer
    private fun startDurationTimer() {
        // Cancelling first prevents two interval streams from updating the same display.
        cancelDurationTimer()
        durationTimer = Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { time ->
            callTimestamp = time
            if (isInBackground) {
                return@Consumer
            }
            // The interval emits 0, 1, 2 and so on, so 125 seconds shows "02:05" and 3725 shows
            // "01:02:05".
            if (time < 3600) {
                activity?.showDuration(String.format("%02d:%02d", time / 60, time % 60))
            } else {
                activity?.showDuration(String.format("%02d:%02d:%02d", time / 3600, time % 3600 / 60, time % 60))
            }
        }, Consumer<Throwable> { })
        disposables?.add(durationTimer!!)
    }

    /**
     * Marks the global call status before the ring loop starts playing.
     */
    fun startIncomingRing() {
        setCallStatusGlobal(true, ChannelScene.CALL)
        CoreServiceConnector.setPingInterval(10L)
        playRingSound()
    }

    /**
     * A timer that is still pending is kept rather than restarted, so the 40 seconds count from
     * the first drop, not the latest one.
     */
    private fun startReconnectTimer() {
        val timer = reconnectTimer
        if (timer != null && !timer.isDisposed) {
            return
        }
        cancelReconnectTimer()
        // If the remote side has not rejoined when this fires, the call ends as a timeout and the
        // server is notified.
        reconnectTimer = Observable.timer(timeoutSeconds, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Long> {
            connectionState = CallEndReason.CALL_TIMEOUT
            endCall(true)
        })
        disposables?.add(reconnectTimer!!)
    }

    /**
     * Follows the same keep-if-pending rule as the reconnect timer; only a rejoin by the local
     * user cancels it.
     */
    private fun startCallTimeout() {
        val timer = callTimeoutTimer
        if (timer != null && !timer.isDisposed) {
            return
        }
        cancelCallTimeout()
        callTimeoutTimer = Observable.timer(timeoutSeconds, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Long> {
            connectionState = CallEndReason.CALL_TIMEOUT
            endCall(true)
        })
        disposables?.add(callTimeoutTimer!!)
    }

    /**
     * Also called at the start of startDurationTimer, so it must accept a null or already disposed
     * timer.
     */
    private fun cancelDurationTimer() {
        val timer = durationTimer
        if (timer != null && !timer.isDisposed) {
            durationTimer?.dispose()
        }
        durationTimer = null
    }

    private fun cancelReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer!!.dispose()
        }
        reconnectTimer = null
    }

    private fun cancelCallTimeout() {
        if (callTimeoutTimer != null) {
            callTimeoutTimer!!.dispose()
        }
        callTimeoutTimer = null
    }

    // binder
    inner class LocalBinder : Binder() {
        /**
         * Returns the service object itself, so a bound activity can call it directly.
         */
        fun getService(): CallInService {
            return this@CallInService
        }
    }

}
