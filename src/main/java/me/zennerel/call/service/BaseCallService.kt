/*
 * Base Android service that holds the state of one voice call and ties the Agora RTC engine, the
 * audio manager and several device event streams to it. onCreate takes the engine and audio
 * manager and subscribes to wired-headset, Bluetooth and phone-state streams, plus proximity on
 * old platforms; all subscriptions go into one CompositeDisposable that endCall and onDestroy tear
 * down. onStartCommand moves the call between an overlay bubble and the normal screen, and both
 * the bubble and the foreground notification reopen whichever activity createCallIntent picks from
 * callType. Speaker routing depends on uiState and the two headset flags together. A separate
 * chain compresses a chosen background image, uploads it, and records the result on the server and
 * in the local user cache.
 */
package me.zennerel.call.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.Gravity
import android.view.WindowManager
import android.widget.Toast
import app.call.CallEndReason
import app.base.call.R
import app.ui.CustomToast
import app.core.CallState
import app.core.SettingsStore
import app.agora.events.AgoraEventListener
import app.agora.events.AgoraManager
import app.cache.user.UserDao
import app.callmap.AudioPlayer
import app.model.types.ChannelScene
import app.device.monitor.BluetoothHeadsetEvents
import app.device.monitor.HeadsetEvents
import app.device.monitor.RangeEvents
import app.device.monitor.TelephoneEvents
import app.api.ApiClient
import app.net.params.RequestParams
import app.event.JsonRxTransformers
import app.packet.CoreServiceConnector
import app.util.FileManager
import app.util.HashUtil
import app.util.NotificationUtils
import app.util.QiniuUploader
import app.util.UiUtils
import app.compress.ImageCompressor
import com.bugtags.library.Bugtags
import io.agora.rtc.RtcEngine
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import me.zennerel.call.activity.GarrotorActivity
import me.zennerel.call.activity.CallInActivity
import me.zennerel.call.activity.CallOutActivity
import me.zennerel.call.widget.FloatCallView
import me.zennerel.core.event.call.CallBackgroundEvent
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Subclasses must call setCallType before startForegroundCall or startInBackground. With callType
 * still 0, createCallIntent returns null, so no notification is posted and a click on the bubble
 * removes it.
 */
abstract class BaseCallService: Service() {

    /**
     * Set by the headset streams. While either flag is true, enterForeground and enterBackground
     * leave the speaker setting alone.
     */
    private var wiredHeadsetConnected = false
    private var bluetoothConnected = false

    private var floatView: FloatCallView? = null
    /**
     * callStatus only ever holds defaultState (0) or connectedState (1); isIdleState and
     * isConnected compare against these.
     */
    private var defaultState = 0
    private val connectedState = 1
    private var callStatus = defaultState

    /**
     * uiState starts at 0, which is neither state, so isForeground stays false until
     * enterForeground or enterBackground runs.
     */
    private val foregroundState = 1
    private val backgroundState = 2
    private var uiState = 0
    /**
     * listenCallInterrupt records SYSTEM_INTERRUPT here before it ends the call.
     */
    var connectionState: CallEndReason = CallEndReason.UNCONNECTED

    /**
     * 0 means unset; the three values below are the only ones createCallIntent maps to an
     * activity.
     */
    private var callType = 0
    val inCallType = 1
    val outCallType = 2
    val anonymousCallType = 3

    var roomId: Long = 0
    var channelId: String? = null
    var callTimestamp: Long = 0
    var remoteUid = 0
    var remoteName: String? = null
    var selfUid = 0
    var mediaType = 0
    var callRole = 0
    var selfName: String? = null
    var selfBackgroundUrl: String? = null
    var balance = 0

    /**
     * Created in onCreate and set to null by disposeSubscriptions. After that, every
     * disposables?.add call is skipped.
     */
    var disposables: CompositeDisposable? = null
        private set
    /**
     * Only stored here by addAgoraEventListener; nothing in this class reads it back.
     */
    var callSession: AgoraEventListener? = null

    /**
     * Returns a new listener on each call. It is kept only if it is then passed to
     * addAgoraEventListener.
     */
    fun createAgoraEventListener(): AgoraEventListener = AgoraEventListener()

    fun addAgoraEventListener(listener: AgoraEventListener) {
        callSession = listener
    }
    val isIdleState: Boolean
        get() = callStatus == defaultState
    /**
     * Taken from AgoraManager in onCreate. Every engine call uses ?., so each one is silently
     * skipped while this is null.
     */
    private var rtcEngine: RtcEngine? = null
    private var audioManager: AudioManager? = null

    /**
     * startInBackground sets this and resetCall clears it. While it is true, proximity events are
     * dropped.
     */
    var inBackground = false
    val isForeground: Boolean
        get() = uiState == foregroundState
    var micMuted = false
        private set
    val isConnected: Boolean
        get() = callStatus == connectedState
    /**
     * Needs both app notifications allowed by the system and the callSwitch setting. routeAudio
     * plays nothing unless both hold.
     */
    val isCallSwitchEnabled: Boolean
        get() {
            val nmc = NotificationManagerCompat.from(this)
            return nmc.areNotificationsEnabled() && SettingsStore.notificationSettings.callSwitch
        }

    fun leaveRtcChannel() {
        rtcEngine?.leaveChannel()
    }

    /**
     * The profile is set before joinChannel so that it applies to this join. Unmuting afterwards
     * starts each call with the local stream open.
     */
    fun joinRtcChannel(channelName: String?, who: String, uid: Int) {
        rtcEngine?.setChannelProfile(0)
        rtcEngine?.joinChannel("YOUR_AGORA_TOKEN", channelName, who, uid)
        rtcEngine?.muteLocalAudioStream(false)
    }

    /**
     * micMuted changes only when an engine exists, so the flag matches what was actually sent to
     * the engine.
     */
    fun muteMic() {
        rtcEngine?.let {
            micMuted = true
            it.muteLocalAudioStream(true)
        }
    }

    /**
     * Returns early when the mode is already set, so repeated calls do nothing. The speaker is
     * turned off before the mode switch. routeAudio uses this path when a wired headset is plugged
     * in.
     */
    fun setCommunicationAudioMode() {
        if (audioManager?.mode == AudioManager.MODE_IN_COMMUNICATION) {
            return
        }
        if (audioManager?.isSpeakerphoneOn == true) {
            audioManager?.isSpeakerphoneOn = false
        }
        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    /**
     * Mirror of setCommunicationAudioMode: unless the mode is already normal, it forces the
     * speaker on and then switches to normal mode.
     */
    fun setNormalAudioMode() {
        if (audioManager?.mode == AudioManager.MODE_NORMAL) {
            return
        }
        if (audioManager?.isSpeakerphoneOn != true) {
            audioManager?.isSpeakerphoneOn = true
        }
        audioManager?.mode = AudioManager.MODE_NORMAL
    }

    /**
     * Updates the local status and the app-wide CallState together so the two stay in step.
     */
    fun setIdleStatus() {
        callStatus = defaultState
        CallState.setConnected(false)
    }

    fun setCallingStatus() {
        callStatus = connectedState
        CallState.setConnected(true)
    }

    /**
     * Posts the ongoing-call notification and promotes the service to the foreground, but does
     * nothing when createCallIntent finds no activity. Anonymous calls keep the default texts.
     * Incoming and outgoing calls switch to the named string when remoteName is non-empty. Any
     * other type blanks both texts.
     */
    open fun startForegroundCall() {
        val intent = createCallIntent()
        if (intent != null) {
            var contentText = "正在通话..."
            var ticker = "正在通话"
            if (callType != anonymousCallType) {
                if (callType == inCallType || callType == outCallType) {
                    if (!TextUtils.isEmpty(remoteName)) {
                        contentText = getString(R.string.you_are_calling_with_whom, remoteName)
                    }
                } else {
                    contentText = ""
                    ticker = ""
                }
            }
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            // From Android O a notification must belong to a channel, so the channel is created
            // before the builder refers to the id lark_channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationUtils.createNotificationChannel(this)
            }
            val builder = NotificationCompat.Builder(this, "lark_channel")
                    .setTicker(ticker)
                    .setContentTitle(contentText)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.notification_logo)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
            // The id is the hash of the current millisecond time as a string, so each call to this
            // method posts under a fresh id.
            startForeground(System.currentTimeMillis().toString().hashCode(), builder.build())
        }
    }

    /**
     * Subclass hook; by default it only posts the foreground notification again.
     */
    open fun notifyCallOngoing() {
        System.currentTimeMillis()
        startForegroundCall()
    }

    fun unmuteMic() {
        rtcEngine?.let {
            micMuted = false
            it.muteLocalAudioStream(false)
        }
    }

    /**
     * Connecting Bluetooth always turns the speaker off. On disconnect, the speaker comes on only
     * while uiState is foreground, so a backgrounded call stays on the earpiece.
     */
    fun listenBluetoothHeadset() {
        val disposable = BluetoothHeadsetEvents.create(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { headSet ->
                    bluetoothConnected = headSet
                    if (headSet) {
                        disableSpeakerphone()
                    } else {
                        if (uiState == foregroundState) {
                            enableSpeakerphone()
                        } else {
                            disableSpeakerphone()
                        }
                    }
                })
        disposables?.add(disposable)
    }

    /**
     * Same routing rule as listenBluetoothHeadset, driven by the wired headset stream and its own
     * flag.
     */
    fun listenWiredHeadset() {
        val disposable = HeadsetEvents.create(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { headSet ->
                    wiredHeadsetConnected = headSet
                    if (headSet) {
                        disableSpeakerphone()
                    } else {
                        if (uiState == foregroundState) {
                            enableSpeakerphone()
                        } else {
                            disableSpeakerphone()
                        }
                    }
                })
        disposables?.add(disposable)
    }

    /**
     * debounce(500 ms) emits only after the sensor has been steady for half a second, so brief
     * flickers collapse into one event. skip(1) drops the first settled reading after subscribing.
     * onCreate subscribes only below Lollipop.
     */
    fun listenProximity() {
        val disposable = RangeEvents.create(this)
                .debounce(500, TimeUnit.MILLISECONDS)
                .skip(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { near ->
                    if (isInBackground) {
                        return@Consumer
                    }
                    if (near) {
                        onNearStart()
                    } else {
                        onNearEnd()
                    }
                })
        disposables?.add(disposable)
    }

    /**
     * Subclass hooks for the proximity sensor; by default they do nothing.
     */
    open fun onNearStart() {}
    open fun onNearEnd() {}

    /**
     * Only CALL_STATE_OFFHOOK, meaning a phone call became active, ends this call. Ringing and
     * idle states are ignored.
     */
    fun listenCallInterrupt() {
        val disposable = TelephoneEvents.create(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { state ->
                    if (state != null && state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        connectionState = CallEndReason.SYSTEM_INTERRUPT
                        endCall(true)
                    }
                })
        disposables?.add(disposable)
    }

    /**
     * dispose cancels every held subscription. Nulling the field means a new container exists only
     * after onCreate runs again.
     */
    fun disposeSubscriptions() {
        if (disposables != null) {
            if (!disposables!!.isDisposed) {
                disposables!!.dispose()
            }
            disposables = null
        }
    }

    fun clearPending() {
        if (callType == 0) {
        }
    }

    /**
     * Runs for action 2: it leaves background mode and takes down the bubble. The notification and
     * audio routing are left unchanged.
     */
    fun resetCall() {
        inBackground = false
        removeFloatView()
    }

    /**
     * Synchronized on the service, so overlapping calls run the teardown one after another.
     * Subscriptions are disposed before the channel is left, so headset or interrupt events can't
     * act during teardown. enterForeground resets uiState and the speaker for the next call.
     */
    @Synchronized
    open fun endCall(notify: Boolean) {
        CallState.setConnected(false)
        disposeSubscriptions()
        leaveRtcChannel()
        enterForeground()
        AgoraManager.clearAgoraEventListener()
        setCallStatusGlobal(false, ChannelScene.DEFAULT)
        CoreServiceConnector.resetPingInterval()
        clearPending()
        stopForegroundService()
        removeFloatView()
    }

    override fun onCreate() {
        super.onCreate()
        // The container must exist before the listen calls below, because each of them adds its
        // subscription to it.
        disposables = CompositeDisposable()
        rtcEngine = AgoraManager.agoraRtcEngine
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            listenProximity()
        }
        listenWiredHeadset()
        listenCallInterrupt()
        listenBluetoothHeadset()
    }

    /**
     * Repeats the release steps of endCall, so a service destroyed mid-call still drops its
     * streams, notification and overlay.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposeSubscriptions()
        stopForegroundService()
        removeFloatView()
    }

    /**
     * Binding is not supported; callers use startService with an int extra named action.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a system restart, is ignored. START_NOT_STICKY asks the system not
        // to recreate the service after it is killed.
        if (intent == null) {
            return Service.START_NOT_STICKY
        }

        // 1: move the call to the floating view, 2: leave background mode
        val action = intent.getIntExtra("action", 0)
        Timber.i("onStartCommand action : %d", action)
        when (action) {
            1 -> startInBackground()
            2 -> resetCall()
            else -> {
            }
        }
        return Service.START_NOT_STICKY
    }

    val isInBackground: Boolean
        get() = inBackground

    /**
     * Marks the call screen as visible and uses the speaker unless a wired or Bluetooth headset is
     * connected.
     */
    fun enterForeground() {
        uiState = foregroundState
        if (!wiredHeadsetConnected && !bluetoothConnected) {
            enableSpeakerphone()
        }
    }

    /**
     * Marks the call screen as hidden and routes to the earpiece unless a headset is connected.
     */
    fun enterBackground() {
        uiState = backgroundState
        if (!wiredHeadsetConnected && !bluetoothConnected) {
            disableSpeakerphone()
        }
    }

    private fun removeFloatView() {
        // Only an attached view is removed, since removeView on a view that is not in the window
        // manager throws. The field is cleared in either case.
        if (floatView?.parent != null) {
            val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.removeView(floatView)
        }
        floatView = null
    }

    fun setCallType(type: Int) {
        callType = type
    }

    private fun disableSpeakerphone() {
        rtcEngine?.setEnableSpeakerphone(false)
    }

    private fun enableSpeakerphone() {
        rtcEngine?.setEnableSpeakerphone(true)
    }

    fun showToast(text: String?) {
        CustomToast.showText(this@BaseCallService, text, Toast.LENGTH_SHORT)
    }

    fun showToastResId(resId: Int) {
        CustomToast.showResource(this@BaseCallService, resId, Toast.LENGTH_SHORT)
    }

    /**
     * The third CallState argument is always passed as null from here.
     */
    fun setCallStatusGlobal(isCall: Boolean, callBusiness: ChannelScene) {
        CallState.setCallState(isCall, callBusiness, null)
        Timber.i("set app call status : isCall=" + isCall + " callBusiness=" + callBusiness)
    }

    /**
     * A wired headset selects communication mode with the speaker off; otherwise normal mode is
     * used with the speaker forced on. The Bluetooth flag is not consulted. The mode change
     * happens even when playback is skipped.
     */
    fun routeAudio(file: String, loop: Boolean) {
        if (wiredHeadsetConnected) {
            setCommunicationAudioMode()
        } else {
            setNormalAudioMode()
        }
        if (isCallSwitchEnabled) {
            val player = AudioPlayer.instance
            player.playFile(player.openAssetFd(this, file), loop)
        }
    }

    /**
     * The background URL is updated only if the local file exists, and the upload starts only when
     * the event asks for it.
     */
    open fun onCallBackgroundEvent(event: CallBackgroundEvent) {
        event.run {
            if (FileManager.fileExists(localPath)) {
                selfBackgroundUrl = FileManager.toFileUrl(localPath)
                if (needUpload) {
                    uploadAvatarFile(localPath)
                }
            }
        }
    }

    /**
     * Adds a 66 dp square overlay bubble at the left edge, starting halfway down the screen. It
     * returns early if a bubble is already attached. Any exception, including a refused addView,
     * is reported to Bugtags instead of crashing the service.
     */
    fun getCallStatus() {
        if (floatView?.parent != null) {
            Timber.w("float view has already add to window")
            return
        }
        try {
            // show float window
            val size = UiUtils.dpToPx(this@BaseCallService, 66.0f)
            floatView = FloatCallView(applicationContext)
            floatView?.let { view ->
                view.setImageResource(R.drawable.call_float_window)
                // A tap reopens the call activity in a new task. If callType maps to no activity,
                // the bubble removes itself instead.
                view.setOnClickListener {
                    val intent = createCallIntent()
                    if (intent == null) {
                        removeFloatView()
                        return@setOnClickListener
                    }
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
                val windowManager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val params = WindowManager.LayoutParams()
                // From Android O, apps must use TYPE_APPLICATION_OVERLAY for overlays; older
                // versions use TYPE_SYSTEM_ALERT.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                }
                params.format = PixelFormat.RGBA_8888
                // Not focusable, so keys and input go to the app underneath. Outside touches are
                // still reported, and the view may be positioned past the screen edges.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                params.flags = params.flags or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                params.flags = params.flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                params.alpha = 1.0f
                params.gravity = Gravity.START or Gravity.TOP
                params.x = 0
                val resources = resources
                // For example, on a 1920 px tall display the bubble's top edge sits at y = 960.
                params.y = resources.displayMetrics.heightPixels / 2
                params.width = size
                params.height = size
                view.setParams(windowManager, params)
                windowManager.addView(floatView, params)
            }
        } catch (ex: Exception) {
            Bugtags.sendException(ex)
        }
    }

    /**
     * First step of the background-image chain: compress here, upload in compressImage, then save
     * in uploadImage. The output name is the MD5 of the current time, so each run writes a new
     * file into the user's setting image directory. A compression failure shows a toast and is
     * reported.
     */
    fun uploadAvatarFile(path: String?) {
        if (TextUtils.isEmpty(path)) {
            showToast("上传失败")
            return
        }

        disposables?.let { disposables ->
            val builder = ImageCompressor
            builder.setDestPath(FileManager.getSettingImageDir(selfUid).absolutePath)
            builder.setFileName(HashUtil.md5String(System.currentTimeMillis().toString()))
            disposables.add(builder.compressFileObservable(this, File(path))
                    .compose(JsonRxTransformers.ioToMain())
                    .subscribe(Consumer<File> { file ->
                        compressImage(file.absolutePath)
                    }, Consumer<Throwable> {
                        showToast("图片压缩失败")
                        Bugtags.sendException(it)
                    }))
        }
    }

    /**
     * url is the remote address from the uploader and backgroundUrl is the local path. Because of
     * flatMap, the local cache is updated only after the server call succeeds. Any failure in
     * either step shows the same toast.
     */
    private fun uploadImage(url: String?, backgroundUrl: String) {
        if (url.isNullOrEmpty()) {
            showToast("上传图片失败")
            return
        }

        val params = RequestParams.create()
        params.put("url", url)
        params.put("type", 1)
        val request = params.toRequestBody()
        disposables?.add(ApiClient.apiService.updateCallSettings(request)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .flatMap { UserDao.updateCallBackground(backgroundUrl) }
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(Consumer<Boolean> { },
                        Consumer<Throwable> {
                            showToast("上传失败")
                            Bugtags.sendException(it)
                        }))
    }

    /**
     * Runs for action 2's opposite, action 1: it marks background mode, then shows the bubble.
     */
    fun startInBackground() {
        inBackground = true
        getCallStatus()
    }

    /**
     * Passes kind 3 to the uploader along with the path. On success the returned URL and the local
     * path go to uploadImage; on failure the error is only reported, with no toast.
     */
    private fun compressImage(path: String) {
        if (TextUtils.isEmpty(path)) {
            showToast("图片压缩失败")
            return
        }

        disposables?.add(QiniuUploader.uploadFile(path, 3)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(
                        Consumer<String> { uploadImage(it, path) },
                        Consumer<Throwable> { Bugtags.sendException(it) }))
    }

    /**
     * Returns null for any callType other than the three known codes. The extra lets the activity
     * know it was reopened from the background.
     */
    private fun createCallIntent(): Intent? {
        val intent = Intent()
        if (callType == inCallType) {
            intent.setClass(this, CallInActivity::class.java)
        } else if (callType == outCallType) {
            intent.setClass(this, CallOutActivity::class.java)
        } else if (callType == anonymousCallType) {
            intent.setClass(this, GarrotorActivity::class.java)
        } else {
            return null
        }
        intent.putExtra("is_background_call", true)
        return intent
    }

    /**
     * Passing true also removes the foreground notification.
     */
    fun stopForegroundService() {
        stopForeground(true)
    }

    fun onStatusChanged(status: Int) {}
}
