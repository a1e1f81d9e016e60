/*
 * Runs the anonymous random-match voice call as a bound Android service: it loops through
 * matching, joining an RTC channel with a matched user, timing the call, and returning to
 * matching. GarrotorActivity binds through LocalBinder and calls bindActivity, which subscribes to
 * EventBus call, charge, logout and relationship events on the main thread. handleCallEvent routes
 * server events: a created notify stores the match and joins its channel, and the Agora callbacks
 * for self join and remote join switch from the matching timer to the duration timer. Changes,
 * endMatch and offline timeouts go through resetState and usually restart matching. Timers, the
 * current match, tracking timestamps and a soft activity reference are shared state, and UI
 * updates are skipped while inBackground.
 */
package me.zennerel.call.service

import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import android.os.Binder
import android.os.IBinder
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import app.agora.events.AgoraEventListener
import app.agora.events.AgoraManager
import app.api.ApiClient
import app.call.R
import app.call.StringIds
import app.core.AppState
import app.core.FeatureSwitch
import app.event.EventBus
import app.event.JsonRxTransformers
import app.model.types.ChannelScene
import app.model.types.Gender
import app.model.types.RelationType
import app.net.observer.impl.PwErrorObserver
import app.net.params.RequestParams
import app.packet.CoreServiceConnector
import app.util.TimeFormatter
import io.agora.rtc.IRtcEngineEventHandler
import java.lang.ref.SoftReference
import java.util.Random
import java.util.concurrent.TimeUnit
import me.zennerel.call.activity.GarrotorActivity
import me.zennerel.core.event.ChargeEvent
import me.zennerel.core.event.LogoutEvent
import me.zennerel.core.event.RelationshipEvent
import me.zennerel.core.event.call.GarrotorChangeNotify
import me.zennerel.core.event.call.GarrotorChangeResponse
import me.zennerel.core.event.call.GarrotorContinue
import me.zennerel.core.event.call.GarrotorCreatedNotify
import me.zennerel.core.event.call.GarrotorLightNotify
import me.zennerel.core.event.call.GarrotorLightResponse
import me.zennerel.core.event.call.GarrotorStartResponse
import me.zennerel.core.event.call.GarrotorUser
import me.zennerel.core.event.call.BaseCallEvent
import me.zennerel.core.event.call.CallBackgroundEvent
import me.zennerel.core.event.call.CallHangUpNotify
import me.zennerel.core.event.call.CallQuitEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.call.GarrotorSettings
import me.zennerel.core.model.setting.Reason
import me.zennerel.core.model.user.PWUserModel
import app.log.Logger
import org.json.JSONObject

class GarrotorService : BaseCallService() {
    /**
     * Set when this side's light request succeeds, or when the remote light notify for the current
     * room arrives; resetState clears both.
     */
    private var selfLit = false
    private var remoteLit = false
    /**
     * Becomes true when the duration timer reaches beatTime. Until then volume indications are
     * dropped and tips come from confirmText; after that they come from infiniteText.
     */
    var isTimedOut = false
    /**
     * True until the first onJoinChannelSuccess. That first join calls enterForeground, and every
     * later join calls checkConnectState.
     */
    private var waitingInvite = true
    /**
     * Derived from the remote birthday in handleCreatedNotify; 0 between matches.
     */
    var age = 0
        private set
    var remoteAvatar: String? = ""
    var remoteLocation: String? = ""
    var remoteGender = 0
    /**
     * Starts at the unknown code and is updated by the created notify, updateRelation and
     * RelationshipEvent. resetState does not clear it.
     */
    var relationship = RelationType.TYPE_UNKNOW.code
        private set
    var selfAvatar: String? = ""

    /**
     * Each timer is null when not running. endCall disposes all four, and resetState stops only
     * the duration and remote-offline timers.
     */
    private var matchingTimer: Disposable? = null
    private var durationTimer: Disposable? = null
    private var remoteOfflineTimer: Disposable? = null
    private var selfOfflineTimer: Disposable? = null

    /**
     * Every 20th matching tick resends call feedback. Both offline timers wait 40 seconds for a
     * reconnect before giving up.
     */
    private val resendIntervalSec = 20L
    private val offlineTimeoutSec = 40L
    /**
     * beatTime is replaced by each created notify. larkDelaySec is replaced by settings.lark.wait
     * when settings arrive.
     */
    private var beatTime = 60L
    private var larkDelaySec = 60L
    /**
     * Compared with matching-timer seconds: isMaxDurationReached uses elapsedSeconds, and the
     * matching timer shows feedback at tick 90.
     */
    private val maxCallDuration = 90L // 1m 30s

    /**
     * Holds the wall-clock time of the last poor-network toast, which limits that toast to one per
     * 5 seconds.
     */
    private var lastPoorNetworkTime = 0L
    /**
     * Epoch-millisecond stage times for the waiting-time analytics event. They are zeroed after
     * each report and by resetState.
     */
    private var trackingStartTime = 0L
    private var trackingChangeCallTime = 0L
    private var trackingCallReadyTime = 0L
    private var trackingRemoteJoinTime = 0L
    private var trackingSelfJoinTime = 0L
    private var changeCallIndex = 0
    /**
     * A 0/1 flag reported by trackMatchFail. It is set to 1 on a change notify and to 0 on a
     * change response or endMatch.
     */
    private var leftMatchPool = 0
    /**
     * Copied from each created notify. When true, a change or endMatch shows the edit-label dialog
     * instead of restarting matching.
     */
    private var showEditTagAlert = false

    private var soundPool: SoundPool? = null
    /**
     * ppdlSoundId plays once when the remote user joins. matchingSoundId loops while matching and
     * stays -1 if the pool is missing.
     */
    private var ppdlSoundId: Int = 0
    private var matchingSoundId = -1

    /**
     * The current match. It is null between matches, which makes labels and the duration-timer tip
     * null.
     */
    private var createdNotify: GarrotorCreatedNotify? = null

    /**
     * expectedWaitTime is the server cost time in seconds. elapsedSeconds mirrors the matching
     * timer tick, and stopMatchingTimer zeroes both.
     */
    private var expectedWaitTime = 0L
    private var elapsedSeconds = 0L
    /**
     * Rotated every 5 seconds on the matching screen. Only a non-empty server hint array replaces
     * the single default entry.
     */
    private var hints = arrayOf("正在匹配中...")
    private var settings = GarrotorSettings()

    /**
     * Every UI call goes through this soft reference with null-safe calls, so a cleared or missing
     * activity simply skips the update.
     */
    private var activityRef: SoftReference<GarrotorActivity>? = null
    val currentActivity: GarrotorActivity?
        get() = activityRef?.get()

    val beatTimeSec: Int
        get() = beatTime.toInt()

    val labels: List<GarrotorUser.GarrotorLabel>?
        get() = createdNotify?.user?.labels

    val reasons: ArrayList<Reason>
        get() = AppState.reportReasons

    val isSelfLit: Boolean
        get() = selfLit

    /**
     * Example: an expected wait of 0 is true at once; an expected wait of 120 with 60 elapsed is
     * also true because of the 60-second cap.
     */
    val isOverExpectedWait: Boolean
        get() = elapsedSeconds >= expectedWaitTime || elapsedSeconds >= 60

    val isRemoteLit: Boolean
        get() = remoteLit

    /**
     * elapsedSeconds only advances inside the matching timer, so this compares matching time, not
     * connected call time.
     */
    val isMaxDurationReached: Boolean
        get() = elapsedSeconds >= maxCallDuration

    private val binder = LocalBinder()

    /**
     * When in the foreground, onNearEnd sets fullscreen to the connection state, while onNearStart
     * always turns fullscreen off.
     */
    override fun onNearEnd() {
        if (inBackground) {
            return
        }
        currentActivity?.setFullscreen(isConnected)
    }

    override fun onNearStart() {
        if (inBackground) {
            return
        }
        currentActivity?.setFullscreen(false)
    }

    /**
     * Sends one analytics event with the recorded stage timestamps and counter, then zeroes them
     * so the next match starts fresh. It is called right after onRemoteUserJoin on the main
     * thread.
     */
    private fun trackWaitingTime() {
        val properties = JSONObject()
        properties.put("call_id_str", roomId.toString())
        properties.put("channel_id", createdNotify?.channelId)
        properties.put("start_waiting_timestamp", trackingStartTime)
        properties.put("receive_stop_response_timestamp", trackingChangeCallTime)
        properties.put("receive_call_ready_timestamp", trackingCallReadyTime)
        properties.put("remote_join_channel_timestamp", trackingRemoteJoinTime)
        properties.put("self_join_channel_timestamp", trackingSelfJoinTime)
        properties.put("is_timer_tick", changeCallIndex)
        SensorsDataAPI.sharedInstance(this)
                .track("wildCallWaitingTime", properties)
        trackingStartTime = 0
        trackingChangeCallTime = 0
        trackingCallReadyTime = 0
        trackingRemoteJoinTime = 0
        trackingSelfJoinTime = 0
        changeCallIndex = 0
    }

    /**
     * Every bind returns the same LocalBinder, which hands out this service instance.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    /**
     * Sets the call type, registers the base listener plus the match-specific listener below,
     * prepares sounds, and fetches settings once per service instance.
     */
    override fun onCreate() {
        super.onCreate()
        setCallType(anonymousCallType)
        addAgoraEventListener(createAgoraEventListener())
        addAgoraEventListener(object : AgoraEventListener() {
            override fun onAudioVolumeIndication(speakerInfos: Array<IRtcEngineEventHandler.AudioVolumeInfo>?, totalVolume: Int) {
                // Volumes reach the UI only in the foreground, after beatTime has been reached,
                // and when there is at least one speaker entry.
                if (inBackground || !isTimedOut || speakerInfos == null || speakerInfos.isEmpty()) {
                    return
                }
                currentActivity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        currentActivity?.onSpeakerVolume(speakerInfos)
                    }
                })
            }

            override fun onRejoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
                // A rejoin by this user on the current channel cancels the 40-second timer started
                // by onConnectionLost.
                if (uid == selfUid && channel == channelId) {
                    cancelSelfOfflineTimer()
                }
            }

            override fun onUserOffline(uid: Int, reason: Int) {
                // Only the current remote uid with reason 1 starts the remote offline timer. The
                // timer starts even in the background; only the toast is skipped.
                if (uid == remoteUid && 1 == reason) {
                    startRemoteOfflineTimer()
                    if (inBackground) {
                        return
                    }
                    currentActivity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            currentActivity?.showToast(StringIds.garrotor_network_lost_remote)
                        }
                    })
                }
            }

            // Records the self-join time and sends a call cancel for the current room. The first
            // join enters the foreground; later joins pick foreground or background through
            // checkConnectState.
            override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
                trackingSelfJoinTime = System.currentTimeMillis()
                CoreServiceConnector.sendCallCancel(roomId)
                if (waitingInvite) {
                    enterForeground()
                } else {
                    checkConnectState()
                }

                waitingInvite = false
            }

            override fun onUserJoined(uid: Int, elapsed: Int) {
                trackingRemoteJoinTime = System.currentTimeMillis()
                // Hops to the main thread so that onRemoteUserJoin, its timers and the UI run
                // there, and analytics are sent after the state change.
                AndroidSchedulers.mainThread().scheduleDirect {
                    onRemoteUserJoin(uid)
                    trackWaitingTime()
                }
            }

            override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
                // Example: txQuality 3 arriving 6000 ms after the last toast records the time and
                // toasts again; a second report 2000 ms later is dropped.
                if (txQuality >= 3 && System.currentTimeMillis() - lastPoorNetworkTime > 5000) {
                    lastPoorNetworkTime = System.currentTimeMillis()
                    if (inBackground) {
                        return
                    }
                    currentActivity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            currentActivity?.showToast(StringIds.garrotor_network_poor)
                        }
                    })
                }
            }

            override fun onConnectionLost() {
                // The offline timer starts even in the background; only the toast depends on the
                // foreground.
                startSelfOfflineTimer()
                if (inBackground) {
                    return
                }
                currentActivity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        currentActivity?.showToast(StringIds.network_disabled)
                    }
                })
            }

            override fun onConnectionStateChanged(state: Int, reason: Int) {
                if (state == 4) {
                    if (inBackground) {
                        return
                    }
                    currentActivity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            currentActivity?.showToast(StringIds.garrotor_network_lost_me)
                        }
                    })
                }
            }
        })
        // The pool plays at most 2 streams at once. Loading is asynchronous, so the listener
        // starts the looping matching sound if it finishes while still idle, covering a play call
        // that ran before the load.
        soundPool = SoundPool(2, AudioManager.STREAM_MUSIC, 0)
        soundPool?.setOnLoadCompleteListener { _, sampleId, _ ->
            if (sampleId == matchingSoundId && isIdleState) {
                soundPool?.play(matchingSoundId, 1f, 1f, 0, -1, 1f)
            }
        }
        // If the pool is null, the ids fall back to 0 and -1.
        ppdlSoundId = soundPool?.load(this, R.raw.call_ppdl, 1) ?: 0
        matchingSoundId = soundPool?.load(this, R.raw.call_matching, 1) ?: -1
        requestSettings()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the soft reference once the base teardown has run.
        activityRef?.clear()
    }

    /**
     * Handles GarrotorContinue. Unlike startMatching, it does not set the global call status or
     * the ping interval.
     */
    fun restartMatching() {
        CoreServiceConnector.sendPing()
        startMatchingTimer()
    }

    fun startMatching() {
        // Marks the global call status for this scene, pings, sets the ping interval to 10, and
        // starts the matching timer.
        setCallStatusGlobal(true, ChannelScene.GARROTOR)
        CoreServiceConnector.sendPing()
        CoreServiceConnector.setPingInterval(10L)
        startMatchingTimer()
    }

    /**
     * Updates both the field and the stored match's user so later reads from either agree.
     */
    fun updateRelation(relationship: Int) {
        Logger.info("update relation=" + relationship)
        this.relationship = relationship
        createdNotify?.user?.relationship = relationship
    }

    /**
     * Must run before server events can be handled, because the EventBus subscriptions are made
     * here. Missing user data falls back to the male code, uid 0 and balance 0, and each call adds
     * another set of subscriptions.
     */
    fun bindActivity(activity: GarrotorActivity, userModel: PWUserModel?) {
        activityRef = SoftReference(activity)
        callRole = userModel?.gender ?: Gender.MALE.code
        selfUid = userModel?.userId ?: 0
        mediaType = userModel?.balance ?: 0
        selfAvatar = userModel?.avatar

        // subscribe service event
        val s1 = EventBus.getDefault().observe(BaseCallEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> handleCallEvent(event) }
        disposables?.add(s1)

        // subscribe charge event
        val s2 = EventBus.getDefault().observe(ChargeEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { this.handleCharge(it) }
        disposables?.add(s2)

        val s3 = EventBus.getDefault().observe(LogoutEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { endCall(false) }
        disposables?.add(s3)

        // subscribe relation event
        val s4 = EventBus.getDefault().observe(RelationshipEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { this.handleRelationship(it) }
        disposables?.add(s4)
        // callSession!! throws if the base service has no session at this point.
        AgoraManager.setAgoraEventListener(callSession!!)

        startForegroundCall()
        // Marks the start of waiting for the analytics events.
        trackingStartTime = System.currentTimeMillis()
    }

    /**
     * Swaps in another activity instance without re-subscribing to events. The old reference is
     * cleared first.
     */
    fun setActivity(act: GarrotorActivity) {
        activityRef?.clear()
        activityRef = SoftReference(act)
    }

    /**
     * Runs on the main thread because of observeOn in bindActivity. Unknown event types are
     * ignored; a quit event ends with sync true and a server hang-up with false.
     */
    private fun handleCallEvent(event: BaseCallEvent) {
        when (event) {
            is GarrotorStartResponse -> handleStartResponse(event)
            is GarrotorCreatedNotify -> handleCreatedNotify(event)
            is GarrotorChangeResponse -> handleChangeResponse(event)
            is GarrotorChangeNotify -> handleChangeNotify(event)
            is GarrotorLightResponse -> handleLightResponse(event)
            is GarrotorLightNotify -> handleLightNotify(event)
            is GarrotorContinue -> restartMatching()
            is CallHangUpNotify -> handleHangUp(event)
            is CallQuitEvent -> endCall(true)
            is CallBackgroundEvent -> onCallBackgroundEvent(event)
            else -> {
            }
        }
    }

    /**
     * After the base teardown, disposes every timer, cancels the room, releases the sound pool,
     * finishes the activity and stops the service, so the instance cannot be used to match again.
     */
    override fun endCall(sync: Boolean) {
        super.endCall(sync)
        matchingTimer?.dispose()
        matchingTimer = null
        remoteOfflineTimer?.dispose()
        remoteOfflineTimer = null
        selfOfflineTimer?.dispose()
        selfOfflineTimer = null
        durationTimer?.dispose()
        durationTimer = null
        CoreServiceConnector.sendCallCancel2(roomId)
        soundPool?.release()

        currentActivity?.runOnUiThread(object : Runnable {
            override fun run() {
                currentActivity?.finish()
            }
        })

        stopSelf()
    }

    /**
     * If matching has already run past the new expected wait, the animation starts here, because
     * the timer only starts it on the exact tick. Example: 30 seconds elapsed with a cost time of
     * 20 starts it now.
     */
    private fun handleStartResponse(response: GarrotorStartResponse) {
        Logger.info("receive garrotor start response event waiting : " + response.costTime)
        expectedWaitTime = response.costTime.toLong()
        if (response.hint != null && response.hint!!.isNotEmpty()) {
            hints = response.hint!!
        }
        if (elapsedSeconds > expectedWaitTime) {
            currentActivity?.startRunningAnimation()
        }
    }

    /**
     * Stores the match and its room and channel ids, then leaves any current channel before
     * joining the new one. Without a channel id or a self uid the call ends with sync.
     */
    private fun handleCreatedNotify(notify: GarrotorCreatedNotify) {

        Logger.info("receive garrotor ready event user is " + notify.user?.userId + " relation " + notify.user?.relationship)
        trackingCallReadyTime = System.currentTimeMillis()

        this.createdNotify = notify
        roomId = notify.callId
        channelId = notify.channelId
        showEditTagAlert = notify.isShowEditTagAlert
        notify.user?.let {
            remoteGender = it.gender
            remoteName = it.nickname
            remoteAvatar = it.avatar
            age = TimeFormatter.calculateAge(it.birthday)
            relationship = it.relationship
            // Falls back to a fixed location string when the city is null or empty.
            remoteLocation = if (it.city == null || it.city!!.isEmpty()) {
                "火星"
            } else {
                it.city
            }
        }

        // Used by the duration timer's timeout check and by showMatchedState.
        beatTime = notify.beatTime
        leaveRtcChannel()
        if (!channelId.isNullOrEmpty() && selfUid != 0) {
            joinRtcChannel(channelId, selfUid.toString(), selfUid)
        } else {
            endCall(true)
        }
    }

    /**
     * Only while no periodic resend has happened (changeCallIndex 0) does it take the new wait and
     * hints, so responses that arrive after a resend leave the countdown as it is.
     */
    private fun handleChangeResponse(response: GarrotorChangeResponse) {
        Logger.info("receive garrotor change response")
        leftMatchPool = 0

        trackingChangeCallTime = System.currentTimeMillis()
        if (changeCallIndex == 0) {
            expectedWaitTime = response.costTime.toLong()
            if (response.hint != null && response.hint!!.isNotEmpty()) {
                hints = response.hint!!
            }
            if (elapsedSeconds > expectedWaitTime) {
                currentActivity?.startRunningAnimation()
            }
        }
    }

    /**
     * The remote side ended the match: resets state and sets the pool flag to 1. With the edit-tag
     * flag set, it cancels with room 0 and shows the dialog without restarting matching.
     */
    private fun handleChangeNotify(notify: GarrotorChangeNotify) {
        Logger.info("receive garrotor change notify")
        resetState()
        leftMatchPool = 1
        trackingChangeCallTime = System.currentTimeMillis()
        expectedWaitTime = notify.costTime.toLong()
        if (notify.hint != null && notify.hint!!.isNotEmpty()) {
            hints = notify.hint!!
        }
        // Called directly because this handler already runs on the main thread.
        currentActivity?.showMatchingState(false, false)
        if (showEditTagAlert) {
            CoreServiceConnector.sendCallCancel2(0L)
            currentActivity?.runOnUiThread { currentActivity?.showEditLabelDialog() }
        } else {
            startMatchingTimer()
        }
    }

    /**
     * Shows the server message if there is one, then ends without sync.
     */
    private fun handleHangUp(notify: CallHangUpNotify) {
        Logger.info("receive garrotor hangup by server event")
        if (!notify.msg.isNullOrEmpty()) {
            showToast(notify.msg)
        }
        endCall(false)
    }

    /**
     * Ignores responses for another room. A non-zero code toasts the message and leaves selfLit
     * false.
     */
    private fun handleLightResponse(response: GarrotorLightResponse) {
        Logger.info("receive light response : " + response.code)
        if (response.callId != roomId) {
            return
        }
        if (response.code != 0) {
            showToast(response.msg)
            return
        }
        selfLit = true
        if (inBackground) {
            return
        }
        currentActivity?.runOnUiThread(object : Runnable {
            override fun run() {
                currentActivity?.hideLightButton()
                currentActivity?.showLightDialog(selfAvatar, true)
            }
        })
    }

    private fun handleLightNotify(notify: GarrotorLightNotify) {
        Logger.info("receive remote light event")
        if (notify.callId != roomId) {
            return
        }
        remoteLit = true
        // Refreshes remoteName from the match user's name field; handleCreatedNotify used the
        // nickname.
        remoteName = createdNotify?.user?.name
        if (inBackground) {
            return
        }
        currentActivity?.runOnUiThread(object : Runnable {
            override fun run() {
                // Passing selfLit lets the profile view reflect whether both sides have lit.
                currentActivity?.showRemoteProfile(remoteName, remoteAvatar, relationship, selfLit)
            }
        })
    }

    /**
     * Ignores events with user id 0 or for a friend other than the current remote. A friend
     * relation shows the friend dialog, and a fans relation plays the like animation.
     */
    private fun handleRelationship(event: RelationshipEvent) {
        Logger.info("receive relation event relation=" + event.relationship)
        if (0 == event.userId || event.friendId != remoteUid) {
            return
        }

        relationship = event.relationship
        createdNotify?.user?.relationship = relationship
        if (inBackground) {
            return
        }

        currentActivity?.updateLikeButton(event.relationship)
        if (event.relationship == RelationType.TYPE_FRIEND.code) {
            currentActivity?.runOnUiThread(object : Runnable {
                override fun run() {
                    currentActivity?.showFriendDialog(selfAvatar, remoteAvatar)
                }
            })
        } else if (event.relationship == RelationType.TYPE_FANS.code) {
            currentActivity?.runOnUiThread(object : Runnable {
                override fun run() {
                    currentActivity?.startLikeAnimation()
                }
            })
        } else {
            currentActivity?.runOnUiThread { }
        }
    }

    /**
     * mediaType holds the charged amount, replacing the balance set in bindActivity.
     */
    private fun handleCharge(event: ChargeEvent) {
        mediaType = event.money
    }

    /**
     * Leaves the current match. A report is sent only when settings define changeReason, the
     * caller asks for one, and textId matches a known reason; the break limits it to one report.
     * The edit-tag path then cancels and shows the dialog; otherwise feedback is sent and matching
     * restarts.
     */
    fun endMatch(textId: Int, shouldSendReport: Boolean, reportContent: String?) {
        leftMatchPool = 0
        if (settings.changeReason != null && shouldSendReport) {
            val reports = AppState.reportReasons
            for (reason in reports) {
                if (textId == reason.textId) {
                    sendReport(textId, reportContent)
                    break
                }
            }
        }

        if (showEditTagAlert) {
            CoreServiceConnector.sendCallCancel2(roomId)
            // State is reset before matching restarts, so the new timer runs with no stale remote
            // data and in the idle status.
            resetState()
            currentActivity?.runOnUiThread(object : Runnable {
                override fun run() {
                    currentActivity?.showEditLabelDialog()
                }
            })
        } else {
            CoreServiceConnector.sendCallFeedback(roomId, textId, shouldSendReport)
            resetState()
            startMatchingTimer()
        }
    }

    /**
     * Stops any previous matching timer, which also zeroes its counters, then loops the matching
     * sound and ticks once per second on the main thread starting from 0.
     */
    private fun startMatchingTimer() {
        Logger.info("start matching interval")
        stopMatchingTimer()
        soundPool?.play(matchingSoundId, 1f, 1f, 0, -1, 1f)
        matchingTimer = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ timestamp ->
                    if (isConnected) {
                        Logger.info("has matched, dispose")
                        matchingTimer?.dispose()
                        return@subscribe
                    }

                    elapsedSeconds = timestamp
                    // Example: ticks 20, 40 and 60 each resend feedback with text id 0 and bump
                    // changeCallIndex; tick 0 is skipped.
                    if (timestamp > 0 && timestamp % resendIntervalSec == 0L) {
                        Logger.info("unmatch or userjoined timeout, resend wildcall message")
                        changeCallIndex++
                        CoreServiceConnector.sendCallFeedback(roomId, 0, false)
                    }
                    // The lark text is set once, on the exact tick, and before the background
                    // check, so it is set in the background too.
                    if (timestamp == larkDelaySec && settings.lark != null && settings.lark!!.isOpened) {
                        currentActivity?.setToLarkText(settings.lark?.text)
                    }

                    if (inBackground) {
                        return@subscribe
                    }

                    // Example: tick 75 shows "01:15".
                    currentActivity?.setMatchingChronometer(String.format("%02d:%02d", timestamp / 60, timestamp % 60))
                    if (timestamp % 5 == 0L && hints.isNotEmpty()) {
                        // Example: with 3 hints, tick 35 gives 35 / 5 = 7 and 7 % 3 = 1, so
                        // hints[1] is shown.
                        val index = (timestamp.toInt() / 5) % hints.size
                        currentActivity?.setMatchingTips(hints[index])
                    }

                    // Example: with an expected wait of 20, tick 5 shows "15" and tick 20 starts
                    // the animation. Once past the wait, or when it is 0 or less, tick 90 shows
                    // feedback unless 90 is itself the expected tick, which only starts the
                    // animation.
                    if (timestamp >= expectedWaitTime || expectedWaitTime <= 0) {
                        if (timestamp == expectedWaitTime && expectedWaitTime > 0) {
                            currentActivity?.startRunningAnimation()
                        } else if (timestamp == maxCallDuration) {
                            currentActivity?.showFeedback()
                        }
                    } else {
                        currentActivity?.setCountdownText((expectedWaitTime - timestamp).toString())
                    }

                }, { Logger.error(it.message) })
    }

    /**
     * Zeroes the resend count and both elapsed and expected seconds, so a following start response
     * sets a fresh wait. autoPause pauses every playing stream.
     */
    private fun stopMatchingTimer() {
        changeCallIndex = 0
        elapsedSeconds = 0
        expectedWaitTime = elapsedSeconds
        matchingTimer?.dispose()
        matchingTimer = null
        soundPool?.autoPause()
    }

    /**
     * Does nothing while a live timer exists, so repeated connection losses do not push back the
     * 40-second deadline. On expiry it toasts and ends the call without sync; a self rejoin
     * cancels it.
     */
    fun startSelfOfflineTimer() {
        Logger.info("self offline, start timer to waiting reconnect")
        if (selfOfflineTimer != null && !selfOfflineTimer!!.isDisposed) {
            return
        }
        cancelSelfOfflineTimer()
        selfOfflineTimer = Observable.timer(offlineTimeoutSec, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Long> {
                    override fun accept(aLong: Long) {
                        showToastResId(StringIds.garrotor_stop_because_network_lost)
                        endCall(false)
                    }
                })
        disposables?.add(selfOfflineTimer!!)
    }

    /**
     * Does nothing while a live timer exists. After 40 seconds it leaves the match without a
     * report and shows the matching state. A rejoin by the same remote user or resetState cancels
     * it.
     */
    fun startRemoteOfflineTimer() {
        Logger.info("remote user offline, start timer to waiting reconnect")
        if (remoteOfflineTimer != null && !remoteOfflineTimer!!.isDisposed) {
            return
        }
        cancelRemoteOfflineTimer()
        remoteOfflineTimer = Observable.timer(offlineTimeoutSec, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Long> {
                    override fun accept(aLong: Long) {
                        showToastResId(StringIds.garrotor_stop_because_network_lost)
                        endMatch(0, false, null)
                        currentActivity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                currentActivity?.showMatchingState(false, false)
                            }
                        })
                    }
                })
        disposables?.add(remoteOfflineTimer!!)
    }

    /**
     * Resets the displayed call duration along with disposing the timer.
     */
    private fun stopDurationTimer() {
        currentActivity?.setDuration2("00:00")
        durationTimer?.dispose()
        durationTimer = null
    }

    private fun cancelSelfOfflineTimer() {
        selfOfflineTimer?.dispose()
        selfOfflineTimer = null
    }

    private fun cancelRemoteOfflineTimer() {
        remoteOfflineTimer?.dispose()
        remoteOfflineTimer = null
    }

    /**
     * Skipped while connected. The duration is whole seconds since trackingStartTime: a start
     * 95,500 ms earlier reports 95.
     */
    fun trackMatchFail() {
        if (isConnected) {
            Logger.info("is on phone, no statistics")
            return
        }

        val now = System.currentTimeMillis()
        val duration = (now - trackingStartTime) / 1000

        val properties = JSONObject()
        properties.put("start_match_timestamp", TimeFormatter.format(trackingStartTime))
        properties.put("fail_leave_match_timestamp", TimeFormatter.format(now))
        properties.put("match_duration", duration)
        properties.put("is_left_match_pool", this.leftMatchPool)
        SensorsDataAPI.sharedInstance(this)
                .track("wildCallFail", properties)
    }

    /**
     * Always switches to calling and stops matching. The same uid counts as a rejoin: the offline
     * timer is cancelled and the running duration timer is kept. A new uid is stored and a fresh
     * duration timer starts.
     */
    fun onRemoteUserJoin(uid: Int) {
        setCallingStatus()
        stopMatchingTimer()
        if (remoteUid.toLong() == uid.toLong()) {
            Logger.info("the same remote user $remoteUid rejoin")
            cancelRemoteOfflineTimer()
            return
        }

        remoteUid = uid
        startDurationTimer()
        if (inBackground) {
            return
        }
        currentActivity?.runOnUiThread(object : Runnable {
            override fun run() {
                currentActivity?.showMatchedState(beatTime)
            }
        })

    }

    /**
     * Plays the match sound once (loop 0) and publishes elapsed seconds as callTimestamp. At tick
     * beatTime it sets isTimedOut even in the background.
     */
    private fun startDurationTimer() {
        Logger.info("start duration interval")
        stopDurationTimer()
        soundPool?.play(ppdlSoundId, 1f, 1f, 0, 0, 1f)
        durationTimer = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { timestamp ->
                    callTimestamp = timestamp
                    if (timestamp == beatTime) {
                        isTimedOut = true
                        if (inBackground) {
                            return@subscribe
                        }
                        currentActivity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                currentActivity?.showLabelDesc(createdNotify?.tip)
                            }
                        })
                    }

                    if (inBackground) {
                        return@subscribe
                    }
                    currentActivity?.setDuration2(String.format("%02d:%02d", timestamp / 60, timestamp % 60))
                    // While this side has not lit and both text lists are present, a random tip is
                    // picked every 5 seconds: from confirmText before beatTime, from infiniteText
                    // after it.
                    if (!selfLit && settings.infiniteText != null && settings.confirmText != null && timestamp % 5 == 0L) {
                        if (isTimedOut) {
                            currentActivity?.setMatchedTips(settings.infiniteText?.get(Random().nextInt(settings.infiniteText!!.size)))
                        } else {
                            currentActivity?.setMatchedTips(settings.confirmText?.get(Random().nextInt(settings.confirmText!!.size)))
                        }
                    }
                }
        disposables?.add(durationTimer!!)
    }

    /**
     * Returns to idle with no remote user: clears match data and flags, leaves the channel,
     * unmutes, stops the duration and remote-offline timers and restarts the waiting clock. The
     * matching timer, the self-offline timer, relationship and remoteGender are left as they are.
     */
    private fun resetState() {
        setIdleStatus()
        createdNotify = null
        remoteUid = 0
        remoteName = ""
        remoteAvatar = ""
        age = 0
        remoteLocation = ""
        selfLit = false
        remoteLit = false
        isTimedOut = false
        callTimestamp = 0
        leaveRtcChannel()
        unmuteMic()
        stopDurationTimer()
        cancelRemoteOfflineTimer()
        trackingStartTime = System.currentTimeMillis()
        trackingChangeCallTime = 0
        trackingCallReadyTime = 0
        trackingRemoteJoinTime = 0
        trackingSelfJoinTime = 0
        changeCallIndex = 0

        roomId = 0
        channelId = null
    }

    /**
     * Posts the report for the current remote uid with source 1. Results and errors are ignored,
     * and the subscription is tracked in disposables.
     */
    private fun sendReport(textId: Int, content: String?) {
        val params = RequestParams.create()
        params.put("identification", remoteUid)
        params.put("source", 1)
        params.put("textId", textId)
        params.put("content", content)
        val body = params.toRequestBody()
        ApiClient.apiService.reportSpam(body)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : PwErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables?.add(d)
                    }

                    override fun onPwError(error: PwError) {

                    }

                    override fun onNext(t: JSONObject) {

                    }

                })
    }

    /**
     * Replaces the settings; lark is dropped when the feature switch is disabled, and larkDelaySec
     * is taken from lark.wait. On error the default settings stay in place.
     */
    fun requestSettings() {
        ApiClient.apiService.fetchGarrotorSettings()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<GarrotorSettings>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables?.add(d)
                    }

                    override fun onNext(garrotorSettings: GarrotorSettings) {
                        settings = garrotorSettings
                        if (FeatureSwitch.isDisabled()) {
                            settings.lark = null
                        }
                        settings.lark?.let {
                            larkDelaySec = it.wait.toLong()
                        }
                    }

                    override fun onPwError(error: PwError) {

                    }
                })
    }

    /**
     * Picks foreground or background handling from the base isForeground flag.
     */
    fun checkConnectState() {
        if (isForeground) {
            enterForeground()
        } else {
            enterBackground()
        }
    }

    /**
     * Sends a call transfer for the current room and remote uid.
     */
    fun reportMatchState() {
        CoreServiceConnector.sendCallTransfer(roomId, remoteUid)
    }

    /**
     * Lets in-process clients get this service instance directly after binding.
     */
    inner class LocalBinder : Binder() {
        fun getService(): GarrotorService = this@GarrotorService
    }
}
