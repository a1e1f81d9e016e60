/*
 * Runs the incoming-call screen and leaves call state to CallInService, which it both starts and
 * binds. isFirst separates a new incoming call from a recreated screen. On a new call the
 * presenter loads the self user first, then binds; once connected it reads the CallNotify from the
 * intent, binds the call and starts ringing. On a recreated screen it re-attaches the activity and
 * rebuilds the UI from the service's state. Finishing always ends the call, unbinds and stops the
 * service, then closes the activity.
 */
package app.garrotor.presenter

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import app.util.PermissionUtils
import me.zennerel.call.activity.CallInActivity
import me.zennerel.call.service.CallInService
import me.zennerel.core.event.call.CallNotify
import me.zennerel.core.model.user.PWUserModel
import timber.log.Timber
import user.profile.UserProfileLauncher
import app.core.CallState

class CallInPresenter(activity: CallInActivity, isFirst: Boolean) : CallPresenter<CallInActivity>(activity) {
    private var service: CallInService? = null
    private var serviceBound: Boolean = false
    private val activity: CallInActivity? = activity
    private var selfUser: PWUserModel? = null
    /**
     * Starts as true and is recomputed by checkRecordPermission, which runs during init and at
     * every resumeCall.
     */
    private var recordAudioGranted = true

    init {
        // Stored in the inherited connection field, which startAndBindService, unbindCallService
        // and stopCallService all use.
        this.connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                val localBinder = service as CallInService.LocalBinder
                this@CallInPresenter.service = localBinder.getService()
                this@CallInPresenter.serviceBound = true

                if (isFirst) {
                    Timber.d("initial view after service connected")
                    var callNotify : CallNotify? = null
                    // The CallNotify is read from the "bd" bundle under CallNotify.KEY_CALL_EVENT.
                    // A missing bundle or a missing parcel both leave it null and close the screen
                    // below.
                    val bd = view?.intent?.getBundleExtra("bd")
                    if(bd != null){
                        callNotify = bd.getParcelable(CallNotify.KEY_CALL_EVENT)
                    }
                    if (callNotify == null) {
                        view?.showToastText("通话异常")
                        view?.finish()
                        return
                    }

                    // When CallState reports this callId as the current session, the screen shows
                    // a toast and closes without binding the call or ringing.
                    if (CallState.isCurrentSession(callNotify.callId)) {
                        view?.showToastText("对方已挂断")
                        view?.finish()
                        return
                    }

                    // On this path selfUser was set before binding began, because
                    // startAndBindService runs only inside the loadSelfUser callback.
                    this@CallInPresenter.service?.bindCall(activity, selfUser, callNotify)
                    this@CallInPresenter.service?.startIncomingRing()
                    // Runs after bindCall so the name, tags and avatar come from the call just
                    // bound.
                    updateCallInfo()
                } else {
                    Timber.d("restore view after service connected")
                    this@CallInPresenter.service?.setActivity(activity)
                    // The activity must be re-attached before restoreView reads the service's
                    // state into the new screen.
                    restoreView()
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                Timber.d("onServiceDisconnected")
                this@CallInPresenter.service = null
                this@CallInPresenter.serviceBound = false
            }
        }

        // On a new call, binding waits for the self user so bindCall receives it; a recreated
        // screen binds at once and leaves selfUser to restoreState.
        if (isFirst) {
            loadSelfUser { userModel ->
                this@CallInPresenter.selfUser = userModel
                startAndBindService()
            }
        } else {
            startAndBindService()
        }

        // The permission check runs right away and does not wait for the service connection.
        checkRecordPermission()
    }

    override fun restoreCall() {
        super.restoreCall()
        // When no service is connected the call to super still runs, but the fullscreen and
        // drag-layout reset are skipped.
        if (service == null) {
            return
        }
        if (service != null && service?.isConnected == true) {
            view?.setFullscreen(true)
            view?.resetDragLayout()
        }
    }

    override fun onCallStart() {
        val intent = Intent(view, CallInService::class.java)
        intent.putExtra("action", 1)
        view?.startService(intent)
    }

    override fun onCallStop() {
        val intent = Intent(view, CallInService::class.java)
        intent.putExtra("action", 2)
        try {
            view?.startService(intent)
        } catch (e: SecurityException) {
        }

    }

    fun resumeCall() {
        checkRecordPermission()
        // If the permission was just requested, this returns without marking the call as ringing
        // or hiding the buttons; the user has to trigger resumeCall again after granting.
        if (!recordAudioGranted) {
            return
        }
        service?.markRinging()
        view?.hideAnswerRejectButtons()
    }

    fun checkRecordPermission() {
        val act = view ?: return

        if (!PermissionUtils.hasAllPermissions(act, Manifest.permission.RECORD_AUDIO)) {
            // The App does not have the RECORD_AUDIO permission
            recordAudioGranted = false
            // The result is delivered to the activity's permission-result callback under this
            // request code.
            ActivityCompat.requestPermissions(act, arrayOf(Manifest.permission.RECORD_AUDIO), 2307)
            return
        } else {
            recordAudioGranted = true
        }
    }

    fun toggleSpeaker() {
        // Flips the service between foreground and background and selects voice mode while it is
        // in background. A null service falls into the else branch, which updates the view while
        // the safe call does nothing.
        if (service != null && service?.isForeground == true) {
            view?.setVoiceModeSelected(true)
            service?.enterBackground()
        } else {
            view?.setVoiceModeSelected(false)
            service?.enterForeground()
        }
    }

    fun toggleMute() {
        if (service != null && service?.micMuted == true) {
            view?.setMuteSelected(false)
            service?.unmuteMic()
        } else {
            view?.setMuteSelected(true)
            service?.muteMic()
        }
    }

    fun endCall() {
        // A connected call ends with a hang-up report. Any other state, including no service,
        // shows the reject dialog.
        if (service != null && service?.isConnected == true) {
            finishCall(true)
        } else {
            view?.showRejectDialog()
        }
    }

    fun unbindCallService() {
        // serviceBound is cleared before unbinding, so a second call, or a later stopCallService,
        // does not unbind again.
        dispose()
        val connection = this.connection
        if (connection != null && serviceBound) {
            serviceBound = false
            view?.unbindService(connection)
        }
    }

    fun restoreView() {
        val service = this.service
        if (service != null) {
            Timber.d("restore view")
            // A connected call restores its avatar and both toggles. Foreground maps to voice mode
            // not selected, which matches toggleSpeaker.
            if (service.isConnected2) {
                view?.showConnectedUi(false)
                view?.loadAvatar(this.service?.avatar)
                if (this.service?.micMuted == true) {
                    view?.setMuteSelected(true)
                } else {
                    view?.setMuteSelected(false)
                }
                if (this.service?.isForeground == true) {
                    view?.setVoiceModeSelected(false)
                } else {
                    view?.setVoiceModeSelected(true)
                }
            } else if (service.isRinging) {
                view?.showIncomingUi()
            } else {
                view?.showOutgoingUi()
            }
            if (TextUtils.isEmpty(service.remoteName)) {
                view?.setNickname("")
            } else {
                view?.setNickname(service.remoteName)
            }
            val tagText = service.tagsText
            if (TextUtils.isEmpty(tagText)) {
                view?.hideTag()
            } else {
                view?.setTagText(tagText)
            }
        } else {
            Timber.d("service is null")
        }
    }

    fun updateBackground() {
        view?.setCallingBg(service?.selfBackgroundUrl)
    }

    /**
     * 更新通话信息
     */
    fun updateCallInfo() {
        // Tolerates a null service: the nickname is cleared, the tag hidden and the avatar loaded
        // with null.
        val service = this.service
        val remoteName = service?.remoteName
        if (TextUtils.isEmpty(remoteName)) {
            view?.setNickname("")
        } else {
            view?.setNickname(remoteName)
        }

        val tag = service?.tagsText
        if (TextUtils.isEmpty(tag)) {
            view?.hideTag()
        } else {
            view?.setTagText(tag)
        }

        view?.loadAvatar(service?.avatar)
    }

    fun startAndBindService() {
        val intent = Intent(view, CallInService::class.java)
        // keep service alive
        view?.startService(intent)

        val connection = this.connection
        if (connection != null) {
            // BIND_AUTO_CREATE binds to the service started just above; the started state keeps it
            // running after this connection is unbound.
            view?.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    fun stopCallService() {
        // Unbinds only while still bound, then stops the service in either case.
        if (this.connection != null && serviceBound) {
            serviceBound = false
            view?.unbindService(this.connection)
        }
        val intent = Intent(view, CallInService::class.java)
        view?.stopService(intent)
    }

    fun answerCall() {
        // If the activity is already gone, onActivityGone handles it and nothing is minimized or
        // opened.
        if (!isActivityAlive(view)) {
            onActivityGone(view)
            return
        }

        minimizeCallView(false, true)
        val launcher = UserProfileLauncher.fromActivity(activity!!)
        launcher.withGreetingSource("匹配")
        val service = this.service
        // With no service connected the view is still minimized, but no profile screen opens.
        if (service != null) {
            launcher.withTuid(service.remoteUid)
            launcher.withFrom("call")
            launcher.withFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            launcher.navigateFromActivity()
        }
    }

    fun saveState(outState: Bundle) {
        // Saved so a recreated presenter, which skips loadSelfUser, can get the self user back
        // through restoreState.
        outState.putParcelable("selfUser", selfUser)
    }

    fun restoreState(savedInstanceState: Bundle) {
        selfUser = savedInstanceState.getParcelable("selfUser")
    }

    fun finishCall(reportHangup: Boolean) {
        // The service ends the call before it is unbound and stopped; the activity closes last.
        service?.endCall(reportHangup)
        stopCallService()
        view?.finish()
    }

    fun rejectCall(reason: String) {
        service?.reportHangUp(reason)
        // The hang-up is reported here with the reason, so finishCall is passed false and does not
        // report it a second time.
        finishCall(false)
    }

}
