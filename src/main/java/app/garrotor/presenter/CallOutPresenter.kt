/*
 * Drives an outgoing-call screen by starting and binding CallOutService and mirroring its state
 * into the CallOutActivity view. On a first launch it loads the own user, then binds; once
 * connected it passes the callee id and name from the activity intent to the service and starts
 * ringing. A recreated screen instead reattaches the activity and rebuilds the UI from the
 * service's state. The service reference and the bound flag are set only by the connection
 * callbacks, so the toggle and refresh methods do little until binding completes. Call start and
 * stop reach the service as startService intents carrying an action code.
 */
package app.garrotor.presenter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import me.zennerel.call.activity.CallOutActivity
import me.zennerel.call.service.CallOutService
import me.zennerel.core.model.user.PWUserModel
import timber.log.Timber
import user.profile.UserProfileLauncher

/**
 * isInitial chooses between setting up a fresh call and restoring a screen recreated while the
 * service kept running.
 */
class CallOutPresenter(private val activity: CallOutActivity, isInitial: Boolean): CallPresenter<CallOutActivity>(activity) {
    private var service: CallOutService? = null
    /**
     * Checked and cleared before each unbindService, so a repeated disconnectService or
     * stopAndUnbindService does not unbind again.
     */
    private var bound = false
    /**
     * Loaded before binding on a first launch and carried across recreation through saveState and
     * restoreState.
     */
    private var selfUser: PWUserModel?=null

    init {
        // startAndBindService dereferences connection with !!, so it has to be assigned here
        // before either bind path below runs.
        connection = object: ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                val binder = service as CallOutService.CallOutBinder
                this@CallOutPresenter.service = binder.service
                bound = true
                if(isInitial) {
                    Timber.d("initial view after service connected")
                    // A missing extra yields 0, which the check below treats as invalid; an intent
                    // without calleeId finishes the screen before the service is told anything.
                    val calleeId = getView()?.intent?.getIntExtra("calleeId", 0) ?: 0
                    val calleeName = getView()?.intent?.getStringExtra("calleeName") ?: ""
                    if(getView()?.intent == null || calleeId==0) {
                        getView()?.showToastText("通话异常")
                        getView()?.finish()
                        return
                    }
                    // attachCall runs before startRinging, so the service already holds the callee
                    // id and name when ringing begins.
                    this@CallOutPresenter.service?.attachCall(activity, selfUser, calleeId, calleeName)
                    this@CallOutPresenter.service?.startRinging()
                    if(TextUtils.isEmpty(calleeName)) {
                        getView()?.setNickname("")
                    } else {
                        getView()?.setNickname(calleeName)
                    }
                } else {
                    Timber.d("restore view after service connected")
                    // The recreated activity replaces the one the service held, and the view is
                    // then filled from the service's current call state.
                    this@CallOutPresenter.service?.setActivity(activity)
                    restoreView()
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                Timber.d("onServiceDisconnected")
                this@CallOutPresenter.service = null
                bound = false
            }
        }
        // A first launch waits for loadSelfUser's callback, so selfUser is already set when
        // onServiceConnected passes it to attachCall.
        if(isInitial) {
            loadSelfUser {
                selfUser = it
                startAndBindService()
            }
        } else {
            startAndBindService()
        }
    }

    /**
     * The restored screen goes fullscreen and resets its drag layout only when the service reports
     * a connected call.
     */
    override fun restoreCall() {
        super.restoreCall()
        service?.let {
            if(it.isConnected) {
                getView()?.setFullscreen(true)
                getView()?.resetDragLayout()
            }
        }
    }

    /**
     * startService on the running service delivers the action extra to its onStartCommand; 1 marks
     * call start here and 2 call stop below.
     */
    override fun onCallStart() {
        Intent(getView(), CallOutService::class.java).apply {
            putExtra("action", 1)
            getView()?.startService(this)
        }
    }

    override fun onCallStop() {
        Intent(getView(), CallOutService::class.java).apply {
            putExtra("action", 2)
            getView()?.startService(this)
        }
    }

    fun saveState(outState: Bundle) {
        outState.putParcelable("selfUser", selfUser)
    }

    fun restoreState(savedInstanceState: Bundle) {
        selfUser = savedInstanceState.getParcelable("selfUser")
    }

    /**
     * Foreground mode shows the voice mode button unselected; with no bound service the button is
     * reset to unselected and nothing else happens.
     */
    fun toggleSpeaker() {
        val service = service
        if(service==null || !service.isForeground) {
            getView()?.setVoiceModeSelected(false)
            service?.enterForeground()
        } else {
            getView()?.setVoiceModeSelected(true)
            service.enterBackground()
        }
    }

    /**
     * The button state is set from the service's micMuted flag before the service is asked to
     * change the mic.
     */
    fun toggleMute() {
        val service = service
        if(service==null || !service.micMuted) {
            getView()?.setMuteSelected(true)
            service?.muteMic()
        } else {
            getView()?.setMuteSelected(false)
            service.unmuteMic()
        }
    }

    /**
     * endCallLocally runs first, while the service reference is still held, then the service is
     * unbound and stopped.
     */
    fun hangUp() {
        service?.endCallLocally()
        stopAndUnbindService()
        getView()?.finish()
    }

    /**
     * Unlike stopAndUnbindService this leaves the started service running, so the call outlives
     * the activity and a later presenter with isInitial false can reattach.
     */
    fun disconnectService() {
        dispose()
        val conn = connection
        if(conn!=null) {
            if (bound) {
                bound = false
                getView()?.unbindService(conn)
            }
        }
    }

    /**
     * A started call shows speaking state, avatar, mute and voice mode; otherwise the calling
     * state. Name and tags are set in both cases, and empty tags hide the tag text.
     */
    fun restoreView() {
        val service = service
        if(service != null) {
            Timber.d("restore view")
            if(service.isCallStarted) {
                getView()?.showSpeakingState(false)
                getView()?.loadUserAvatar(service.avatarUrl)
                if(service.micMuted) {
                    getView()?.setMuteSelected(true)
                } else {
                    getView()?.setMuteSelected(false)
                }
                if(service.isForeground) {
                    getView()?.setVoiceModeSelected(false)
                } else {
                    getView()?.setVoiceModeSelected(true)
                }
            } else {
                getView()?.showCallingState()
            }
            val calleeName = service.remoteName ?: ""
            if(TextUtils.isEmpty(calleeName)) {
                getView()?.setNickname("")
            } else {
                getView()?.setNickname(calleeName)
            }
            val tags = service.tagsText
            if(TextUtils.isEmpty(tags)) {
                getView()?.hideTagText()
            } else {
                getView()?.setTagText(tags)
            }
        } else {
            Timber.d("service is null")
        }
    }

    fun updateBackground() {
        getView()?.setCallingBg(service?.selfBackgroundUrl)
    }

    /**
     * Same name, tag and avatar update as restoreView, but also runs while unbound: a null service
     * gives an empty nickname, hidden tags and a null avatar url.
     */
    fun refreshView() {
        val service = service
        val calleeName = service?.remoteName
        if(TextUtils.isEmpty(calleeName)) {
            getView()?.setNickname("")
        } else {
            // TextUtils.isEmpty is true for null, so this branch never meets a null name.
            getView()?.setNickname(calleeName!!)
        }
        val tags = service?.tagsText
        if(TextUtils.isEmpty(tags)) {
            getView()?.hideTagText()
        } else {
            getView()?.setTagText(tags!!)
        }
        getView()?.loadUserAvatar(service?.avatarUrl)
    }

    /**
     * Starting before binding keeps the service alive after a later unbind; BIND_AUTO_CREATE
     * creates it if startService has not yet done so.
     */
    fun startAndBindService() {
        val intent = Intent(getView(), CallOutService::class.java)
        getView()?.startService(intent)
        getView()?.bindService(intent, connection!!, Context.BIND_AUTO_CREATE)
    }

    /**
     * Unbinding comes first because stopService only ends a service once no client is bound to it.
     */
    fun stopAndUnbindService() {
        val conn = connection
        if(conn != null) {
            if(bound) {
                bound = false
                getView()?.unbindService(conn)
            }
        }
        val intent = Intent(getView(), CallOutService::class.java)
        getView()?.stopService(intent)
    }

    /**
     * In the foreground the call screen is brought to front; in the background the call view is
     * minimized and the callee's profile is opened, but only while the service is bound.
     */
    fun showCallNotification() {
        if (!isApplicationBroughtToBackground(getView())) {
            moveToFront(getView())
        } else {
            minimizeCallView(false, true)
            val router = UserProfileLauncher.fromActivity(activity)
            val service = service
            if(service != null) {
                router.withTuid(service.remoteUid)
                router.withGreetingSource("打招呼")
                router.withFrom("call")
                // open the profile without a transition animation
                router.withFlags(65536)
                router.navigateFromActivity()
            }
        }
    }

    /**
     * Forwards the flag to the service's setShowBalanceWarning; ignored while unbound.
     */
    fun setMuted(b: Boolean) {
        service?.setShowBalanceWarning(b)
    }
}
