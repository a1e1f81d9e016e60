/*
 * Runs the caller's side of an outgoing call as a bound service. attachCall stores both users,
 * subscribes to call, charge and logout events, and starts the foreground call, which arms a
 * 40-second ring timeout. Server events then drive the flow through dispatchCallEvent: a good
 * start response stores room and price, a created notify joins the RTC channel, and the remote
 * user joining calls startCall, which starts the per-second duration and billing timer. The
 * activity is held softly, and UI updates are skipped while isInBackground is set. Hang-ups,
 * timeouts, failed responses and logout all finish in endCall, which closes the activity and stops
 * the service.
 */
package me.zennerel.call.service

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.agora.events.AgoraEventListener
import app.agora.events.AgoraManager
import app.call.CallEndReason
import app.call.StringIds
import app.callmap.AudioPlayer
import app.event.EventBus
import app.model.types.ChannelScene
import app.model.types.Gender
import app.packet.CoreServiceConnector
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import me.zennerel.call.activity.CallOutActivity
import me.zennerel.core.event.ChargeEvent
import me.zennerel.core.event.LogoutEvent
import me.zennerel.core.event.call.BaseCallEvent
import me.zennerel.core.event.call.CallBackgroundEvent
import me.zennerel.core.event.call.CallCreatedNotify
import me.zennerel.core.event.call.CallHangUpNotify
import me.zennerel.core.event.call.CallQuitEvent
import me.zennerel.core.event.call.CallStartResponse
import me.zennerel.core.event.call.CallStopNotify
import me.zennerel.core.model.user.PWUserModel
import app.log.Logger
import java.lang.ref.SoftReference
import java.util.concurrent.TimeUnit

class CallOutService : BaseCallService() {

    /**
     * Passed only as the error consumer of the duration timer, so a failure there ends that
     * subscription without reaching RxJava's global error handler; the two timeout timers
     * subscribe without one.
     */
    private object ErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable?) {
            // Errors from the call timer are ignored.
        }
    }

    /**
     * Guards startCall so a repeated remote join does not restart the timer; callConnected is set
     * at the same moment and picks the stop or reject sound and text when the call ends.
     */
    private var callStarted = false
    private var callConnected = false
    /**
     * Per-interval rate taken from the start response; stays 0 when the response has no user, and
     * the timer then never charges.
     */
    private var price = 0

    /**
     * Lets the low-balance warning fire once; setShowBalanceWarning can turn it back on.
     */
    private var showBalanceWarning = true
    private var timerDisposable: Disposable? = null
    private var reconnectTimeoutDisposable: Disposable? = null
    private var ringTimeoutDisposable: Disposable? = null

    private var startResponse: CallStartResponse? = null
    /**
     * Soft reference, so the activity can be collected while the call runs; every use goes through
     * the nullable getter below.
     */
    private var activityRef: SoftReference<CallOutActivity>? = null

    private val binder = CallOutBinder()

    private val activity: CallOutActivity?
        get() = activityRef?.get()

    val isCallStarted: Boolean
        get() = callStarted

    val avatarUrl: String?
        get() = startResponse?.user?.avatar

    val tagsText: String
        get() = formatTags(startResponse?.user?.tags)

    /**
     * Skipped in background; otherwise fullscreen follows the connection state.
     */
    override fun onNearEnd() {
        if (isInBackground) {
            return
        }
        activity?.setFullscreen(isConnected)
    }

    override fun onNearStart() {
        if (isInBackground) {
            return
        }
        activity?.setFullscreen(false)
    }

    override fun startForegroundCall() {
        super.startForegroundCall()
        startRingTimeout()
    }

    // Charges half of the price every 30 seconds and warns once when the balance runs low.
    private fun deductBalance() {
        // Integer half of the price, e.g. price 5 gives 2; a price of 1 gives 0, so nothing is
        // charged.
        val half = (price * 0.5f).toInt()
        if (half == 0) {
            return
        }
        balance -= half
        // The warning range is 1 up to just under two prices. With price 10, balance 25 drops to
        // 20 (outside 1..19), then to 15, which shows the warning once.
        if (showBalanceWarning && balance in 1..(price * 2 - 1)) {
            showBalanceWarning = false
            if (isInBackground) {
                showToastResId(StringIds.balance_not_enough_will_hungup)
            } else {
                activity?.showBalanceNotEnoughDialog()
            }
        }
    }

    /**
     * Plays the stop sound and ends with notifyServer set, so the server receives the cancel
     * reason.
     */
    fun endCallLocally() {
        playStopMusic()
        endCall(true)
    }

    fun playStopMusic() {
        routeAudio("call_music/call_stop.ogg", false)
    }

    fun playRingMusic() {
        routeAudio("call_music/call_ring.mp3", true)
    }

    fun playRejectMusic() {
        // callRole holds the gender code set in attachCall; code 2 picks the first sound file, any
        // other value the second.
        if (callRole == 2) {
            routeAudio("call_music/reject1.mp3", false)
        } else {
            routeAudio("call_music/reject2.mp3", false)
        }
    }

    private fun playTimeoutMusic() {
        if (callRole == 2) {
            routeAudio("call_music/timeout1.mp3", false)
        } else {
            routeAudio("call_music/timeout2.mp3", false)
        }
    }

    /**
     * Only a rejoin by this user cancels the ring timeout; other uids leave it running.
     */
    private fun onRingCancelled(uid: Int) {
        if (selfUid == uid) {
            disposeRingTimeout()
        }
    }

    private fun cancelRingTimeout() {
        disposeRingTimeout()
    }

    /**
     * Called on each remote join. The status, cancel-call and reconnect-timeout steps run every
     * time, so a remote rejoin after a drop clears the pending reconnect timeout; the steps after
     * the callStarted check run once per service.
     */
    private fun startCall() {
        setCallingStatus()
        setCallStatusGlobal(true, ChannelScene.CALL)
        CoreServiceConnector.sendCancelCall(roomId)
        disposeReconnectTimeout()
        enterBackground()
        if (callStarted) {
            return
        }
        callStarted = true
        callConnected = true
        startTimer()
        AudioPlayer.instance.pause()
        if (!isInBackground) {
            activity?.runOnUiThread { activity?.showSpeakingState(true) }
        }
    }

    /**
     * Any running timer is disposed first, so a second call restarts counting from 0 rather than
     * stacking tickers.
     */
    fun startTimer() {
        disposeTimer()
        timerDisposable = Observable.interval(1L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer<Long> { sec ->
                    callTimestamp = sec
                    // interval emits 0 on its first tick, so the first charge happens one second
                    // in, then every 30 ticks; charging and callTimestamp update also run in
                    // background.
                    if (price > 0 && sec % 30 == 0L) {
                        deductBalance()
                    }
                    if (isInBackground) {
                        return@Consumer
                    }
                    // Under an hour shows mm:ss, e.g. 125 gives 02:05; from 3600 on shows
                    // hh:mm:ss, e.g. 3725 gives 01:02:05.
                    if (sec < 60 * 60) {
                        activity?.setCallDuration(String.format("%02d:%02d", sec / 60, sec % 60))
                    } else {
                        activity?.setCallDuration(
                            String.format(
                                "%02d:%02d:%02d",
                                sec / (60 * 60),
                                sec % 3600 / 60,
                                sec % 60
                            )
                        )
                    }
                },
                ErrorIgnorer
            )

        disposables?.add(timerDisposable!!)
    }

    fun startReconnectTimeout() {
        // A still-running reconnect timer is kept, so repeated drop reports do not extend the
        // 40-second limit.
        if (reconnectTimeoutDisposable != null && !reconnectTimeoutDisposable!!.isDisposed()) {
            return
        }
        disposeReconnectTimeout()
        // After 40 seconds without a rejoin the call ends as a timeout and the server is told;
        // startCall disposes this when the remote user returns.
        reconnectTimeoutDisposable = Observable.timer(40L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Long> {
                playTimeoutMusic()
                connectionState = CallEndReason.CALL_TIMEOUT
                endCall(true)
            })
        disposables?.add(reconnectTimeoutDisposable!!)
    }

    fun startRinging() {
        setCallStatusGlobal(true, ChannelScene.CALL)
        // Sends the call request to the remote user and pings every 10 seconds while ringing.
        CoreServiceConnector.sendCallRequest(remoteUid)
        CoreServiceConnector.setPingInterval(10L)
        playRingMusic()
    }

    private fun startRingTimeout() {
        // Same keep-if-running rule as the reconnect timer; armed from startForegroundCall and
        // again on connection loss.
        if (ringTimeoutDisposable != null && !ringTimeoutDisposable!!.isDisposed()) {
            return
        }
        disposeRingTimeout()
        // Unlike the reconnect timeout, this one plays no sound before ending the call with the
        // timeout reason.
        ringTimeoutDisposable = Observable.timer(40L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Long> {
                connectionState = CallEndReason.CALL_TIMEOUT
                endCall(true)
            })
        disposables?.add(ringTimeoutDisposable!!)
    }

    fun disposeTimer() {
        if (timerDisposable != null && !timerDisposable!!.isDisposed()) {
            timerDisposable?.dispose()
        }
        timerDisposable = null
    }

    fun disposeReconnectTimeout() {
        if (reconnectTimeoutDisposable != null) {
            reconnectTimeoutDisposable!!.dispose()
        }
        reconnectTimeoutDisposable = null
    }

    fun disposeRingTimeout() {
        if (ringTimeoutDisposable != null) {
            ringTimeoutDisposable!!.dispose()
        }
        ringTimeoutDisposable = null
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // Registers two Agora listeners: the shared one from createAgoraEventListener and this
        // service's own for ring, network and remote-user events.
        setCallType(outCallType)
        addAgoraEventListener(createAgoraEventListener())
        addAgoraEventListener(object : AgoraEventListener() {
            override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
                // Joining the channel ourselves cancels the ring timeout whatever uid is reported.
                cancelRingTimeout()
            }

            override fun onRejoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
                onRingCancelled(uid)
            }

            override fun onConnectionLost() {
                startRingTimeout()
                if (isInBackground) {
                    return
                }
                activity?.runOnUiThread { activity?.showToastText("当前无网络连接") }
            }

            override fun onConnectionStateChanged(state: Int, reason: Int) {
                // Only state 4 produces the reconnecting toast; other states are ignored here.
                if (state == 4) {
                    if (isInBackground) {
                        return
                    }
                    activity?.runOnUiThread { activity?.showToastText("网络异常，通话重连中...") }
                }
            }

            override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
                // Any transmit quality value of 3 or above triggers the poor-network toast, once
                // per callback.
                if (txQuality >= 3) {
                    if (isInBackground) {
                        return
                    }
                    activity?.runOnUiThread { activity?.showToastText("当前网络质量差") }
                }
            }

            override fun onUserJoined(uid: Int, elapsed: Int) {
                startCall()
            }

            override fun onUserOffline(uid: Int, reason: Int) {
                onCallStatusChanged(uid, reason)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the activity reference and resets the shared audio player so no call sound keeps
        // playing after the service ends.
        activityRef?.clear()
        AudioPlayer.instance.reset()
    }

    /**
     * Call events arrive on the main thread from the subscription in attachCall; event types not
     * listed here are ignored.
     */
    private fun dispatchCallEvent(event: BaseCallEvent) {
        if (event is CallStartResponse) {
            onCallStartResponse(event)
        } else if (event is CallCreatedNotify) {
            onCallCreated(event)
        } else if (event is CallStopNotify) {
            // Stop and hang-up notifies are handled the same way, and both end without notifying
            // the server.
            onCallStopped(event.msg)
        } else if (event is CallHangUpNotify) {
            onCallStopped(event.msg)
        } else if (event is CallQuitEvent) {
            endCall(true)
        } else if (event is CallBackgroundEvent) {
            onCallBackgroundEvent(event)
        }
    }

    fun setShowBalanceWarning(show: Boolean) {
        showBalanceWarning = show
    }

    fun onCallStopped(msg: String?) {
        Logger.info("receive call stop call event")
        // A server message wins; otherwise one of two fixed texts is chosen by whether the call
        // ever connected, and the same flag picks stop or reject sound.
        if (!msg.isNullOrEmpty()) {
            showToast(msg)
        } else {
            if (callConnected) {
                showToast("对方已挂断")
            } else {
                showToast("对方未接听")
            }
        }
        if (callConnected) {
            playStopMusic()
        } else {
            playRejectMusic()
        }
        endCall(false)
    }

    fun attachCall(
        activity: CallOutActivity,
        currentUser: PWUserModel?,
        targetUid: Int,
        targetName: String?
    ) {
        // Missing user data falls back to the male gender code, uid 0 and balance 0; uid 0 later
        // makes onCallCreated abort the call.
        activityRef = SoftReference(activity)
        callRole = currentUser?.gender ?: Gender.MALE.code
        selfUid = currentUser?.userId ?: 0
        selfName = currentUser?.name
        balance = currentUser?.balance ?: 0
        selfBackgroundUrl = currentUser?.callBackground
        remoteUid = targetUid
        remoteName = targetName
        val callEventDisposable = EventBus.getDefault()
            .observe(BaseCallEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<BaseCallEvent> { event -> dispatchCallEvent(event) })
        disposables?.add(callEventDisposable)
        val chargeEventDisposable = EventBus.getDefault()
            .observe(ChargeEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ChargeEvent> { this.applyCharge(it) })
        disposables?.add(chargeEventDisposable)
        val logoutEventDisposable = EventBus.getDefault()
            .observe(LogoutEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<LogoutEvent> { endCall(true) })
        disposables?.add(logoutEventDisposable)
        // Throws if callSession is null. The listener must be set before startForegroundCall,
        // which arms the ring timeout.
        AgoraManager.setAgoraEventListener(callSession!!)
        startForegroundCall()
    }

    fun setActivity(act: CallOutActivity) {
        // Clears the old reference before replacing it, so the previous activity is no longer
        // reachable from the service.
        activityRef?.clear()
        this.activityRef = SoftReference(act)
    }

    fun onCallStartResponse(response: CallStartResponse) {
        // Code 0 means accepted. The stored response backs avatarUrl and tagsText, and its balance
        // replaces the local one.
        if (response.code == 0) {
            startResponse = response
            roomId = response.callId
            balance = response.balance
            price = if (response.user != null) response.user!!.price else 0
            if (!isInBackground) {
                activity?.runOnUiThread { activity?.startCall() }
            }
        } else {
            // Any non-zero code rejects the call: server message or a fixed text, reject sound,
            // and an end without notifying the server.
            if (response.msg.isNullOrEmpty()) {
                showToast("对方不方便接听电话")
            } else {
                showToast(response.msg!!)
            }
            playRejectMusic()
            endCall(false)
        }
    }

    fun onCallCreated(notify: CallCreatedNotify) {
        Logger.info("receive call ready event")
        val channelId = notify.channelId
        roomId = notify.callId
        // An empty channel id or uid 0 aborts the call; otherwise the end reason is preset to a
        // normal end before the channel is joined, with the uid used both as text and as number.
        if (channelId.isNullOrEmpty() || selfUid == 0) {
            showToast("通话异常")
            endCall(false)
        } else {
            connectionState = CallEndReason.CALL_END
            joinRtcChannel(channelId, selfUid.toString(), selfUid)
        }
    }

    private fun onCallStatusChanged(uid: Int, status: Int) {
        // Only the remote user's status matters; status 0 ends the call with the timeout reason,
        // status 1 starts the reconnect timeout, and any other status is ignored.
        if (uid != remoteUid) {
            return
        }
        if (status == 0) {
            activity?.runOnUiThread { activity?.showToastText("对方已挂断") }
            connectionState = CallEndReason.CALL_TIMEOUT
            endCall(true)
        } else if (1 == status) {
            startReconnectTimeout()
            if (isInBackground) {
                return
            }
            activity?.runOnUiThread { activity?.showToastText("网络异常，通话重连中...") }
        }
    }

    private fun applyCharge(event: ChargeEvent) {
        // Replaces the balance with the charged total rather than adding to it.
        balance = event.money
    }

    override fun onCallBackgroundEvent(event: CallBackgroundEvent) {
        super.onCallBackgroundEvent(event)
        if (isInBackground) {
            return
        }
        activity?.runOnUiThread { activity?.setCallingBg(selfBackgroundUrl) }
    }

    /**
     * Shows only the first tag with a # prefix, e.g. ["a","b"] gives "#a"; null or empty gives "".
     */
    fun formatTags(tags: Array<String>?): String {
        return if (tags == null || tags.isEmpty()) {
            ""
        } else {
            "#" + tags[0]
        }
    }

    override fun endCall(notifyServer: Boolean) {
        super.endCall(notifyServer)
        if (notifyServer) {
            // Sends the ordinal of whichever end reason was set last, for example CALL_TIMEOUT
            // from a timer or CALL_END from onCallCreated.
            CoreServiceConnector.sendCancelWithReason(roomId, connectionState.ordinal)
        }
        activity?.runOnUiThread({ activity?.finish() })
        stopSelf()
    }

    companion object {
    }

    /**
     * Returned from onBind, so a bound activity gets the service instance and calls its methods
     * directly.
     */
    inner class CallOutBinder : Binder() {
        val service: CallOutService
            get() = this@CallOutService
    }
}
