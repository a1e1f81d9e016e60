/*
 * Outgoing voice call screen that shows the state pushed by CallOutPresenter and forwards the
 * user's actions to it. onCreate builds the presenter first. It is flagged true only on a fresh
 * foreground launch, meaning no "is_background_call" extra and no saved bundle, and in that case
 * the calling UI is drawn first. bindListeners then wires throttled clicks whose subscriptions are
 * handed to the presenter through addDisposable. Lifecycle callbacks delegate to the presenter,
 * and the display methods switch between the calling and speaking layouts.
 */
package me.zennerel.call.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import app.base.ImageOptionsProvider
import app.call.R
import app.call.base.BaseCallActivity
import app.garrotor.presenter.CallOutPresenter
import app.device.monitor.NetworkManager
import app.log.Logger
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.call_activity_call_out.*
import me.zennerel.call.widget.SmoothDragLayout
import java.util.concurrent.TimeUnit

class CallOutActivity : BaseCallActivity() {

    companion object

    private var alertDialog: AlertDialog? = null
    private var presenter: CallOutPresenter? = null

    /**
     * Posted to the view's queue so the change runs on the UI thread after pending layout work;
     * the calling state disables dragging and the speaking state enables it.
     */
    override fun setFullscreen(enable: Boolean) {
        smooth_drag_layout.post { smooth_drag_layout.setDragEnabled(enable) }
    }

    fun resetDragLayout() {
        smooth_drag_layout.post { smooth_drag_layout.resetDragView() }
    }

    /**
     * Back does not finish the activity; it asks the presenter to minimize, the same call the
     * iv_push_top button makes.
     */
    override fun onBackPressed() {
        presenter?.minimizeCallViewChecked(true, true)
    }

    override fun shouldHandleInvite(): Boolean {
        return false
    }

    /**
     * When the existing instance is relaunched, it redraws from the presenter's state instead of
     * being recreated.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.i("restore view on new intent")
        presenter?.restoreView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.call_activity_call_out)

        // Example: a launch with is_background_call=false and no saved bundle draws the calling UI
        // and passes true. A background call, or recreation with a saved bundle, passes false and
        // leaves the UI to the presenter.
        presenter = if (!intent.getBooleanExtra("is_background_call", false) && savedInstanceState == null) {
            showCallingState()
            CallOutPresenter(this, true)
        } else {
            CallOutPresenter(this, false)
        }
        // Must run after the presenter is assigned, because every click handler calls the
        // presenter and every subscription is registered through presenter?.addDisposable.
        bindListeners()
    }

    fun bindListeners() {
        smooth_drag_layout.setOnDragListener(object : SmoothDragLayout.DragListener {
            override fun onDragStateChanged(state: Int) {
                // Drag state values are passed to the presenter unchanged.
                presenter?.onOverlayResult(state)
            }
        })

        // throttleFirst keeps the first click and drops any others within one second, so taps at 0
        // ms and 400 ms trigger a single call.
        val userInfoDisposable = RxView.clicks(ll_enter_userinfo)
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    presenter?.showCallNotification()
                }
        presenter?.addDisposable(userInfoDisposable)

        val voiceModelDisposable = RxView.clicks(tv_voice_mode)
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    presenter?.toggleSpeaker()
                }
        presenter?.addDisposable(voiceModelDisposable)

        val hangUpDisposable = RxView.clicks(iv_hangup)
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    presenter?.hangUp()
                }
        presenter?.addDisposable(hangUpDisposable)

        val pushTopDisposable = RxView.clicks(iv_push_top)
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    presenter?.minimizeCallViewChecked(true, true)
                }
        presenter?.addDisposable(pushTopDisposable)

        val muteDisposable = RxView.clicks(tv_mute_control)
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    presenter?.toggleMute()
                }
        presenter?.addDisposable(muteDisposable)
        // This listener is plain, with no throttle and no disposable.
        iv_call_bg.setOnClickListener { presenter?.openCallSetting() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy, so the base class tears down first.
        presenter?.disconnectService()
    }

    override fun onResume() {
        super.onResume()
        presenter?.restoreCall()
    }

    override fun onPause() {
        super.onPause()
        presenter?.onResume()
    }

    fun showBalanceNotEnoughDialog() {
        // Returns early while a dialog is already showing, so repeated low-balance warnings do not
        // stack.
        if (alertDialog != null && alertDialog?.isShowing!!) {
            return
        }
        alertDialog = with(AlertDialog.Builder(this)) {
            setMessage(R.string.balance_not_enough_will_hungup)
            // The positive button opens the wallet and mutes; the negative button unmutes.
            setPositiveButton("充值") { _, _ ->
                presenter?.openWallet()
                presenter?.setMuted(true)
            }
            setNegativeButton("取消") { _, _ ->
                presenter?.setMuted(false)
            }
            create()
        }
        alertDialog?.show()
    }

    fun showCallingState() {
        setFullscreen(false)
        iv_push_top.visibility = View.GONE
        loadDefaultBackground()
        ll_action_container.visibility = View.GONE
        showCallStatus(getString(R.string.is_calling))
        // The guide text is chosen by the network type at the moment this is called, Wi-Fi versus
        // anything else.
        if (NetworkManager.isWifi()) {
            tv_charge_free_guide.text = getString(R.string.calling_outgoing_wifi)
        } else {
            tv_charge_free_guide.text = getString(R.string.calling_outgoing_mobile_network)
        }
        tv_voice_mode.isSelected = true
    }

    /**
     * force true keeps the guide visible and fades it to alpha 0 after five seconds, leaving it
     * VISIBLE but transparent; false hides it at once.
     */
    fun showSpeakingState(force: Boolean) {
        setFullscreen(true)
        iv_push_top.visibility = View.VISIBLE
        presenter?.updateBackground()
        ll_action_container.visibility = View.VISIBLE
        showCallStatus(resources.getString(R.string.is_speaking))
        if (force) {
            val disposable = Observable.timer(5, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        tv_charge_free_guide.animate().alpha(0f).start()
                    }
            // Registered with the presenter like the click subscriptions.
            presenter?.addDisposable(disposable)
        } else {
            tv_charge_free_guide.visibility = View.GONE
        }
    }

    fun startCall() {
        presenter?.refreshView()
    }

    fun setVoiceModeSelected(selected: Boolean) {
        tv_voice_mode.isSelected = selected
    }

    fun setMuteSelected(isMute: Boolean) {
        tv_mute_control.isSelected = isMute
    }

    // Status text shares the duration view, in a smaller size than the running duration
    fun showCallStatus(status: String?) {
        tv_call_duration.text = status
        tv_call_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
    }

    /**
     * Uses the same view as the status text but at 22sp instead of 17sp, so switching between them
     * also resizes.
     */
    fun setCallDuration(time: String) {
        tv_call_duration.text = time
        tv_call_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
    }

    fun loadUserAvatar(url: String?) {
        // Skips loading for a null or empty URL and for a dead activity; the avatar URL is built
        // with size 35.
        if (!TextUtils.isEmpty(url) && isActivityAlive(this)) {
            Glide.with(this).load(app.base.buildAvatarUrl(url, 35, this))
                    .apply(ImageOptionsProvider.avatarOptions(this))
                    .into(iv_start_userinfo)
        }
    }

    /**
     * There is no URL check here; only the activity's liveness gates the load, using the base
     * class's requestOptions.
     */
    override fun setCallingBg(backgroundUrl: String?) {
        if (isActivityAlive(this)) {
            Glide.with(this).load(backgroundUrl)
                    .apply(requestOptions)
                    .into(iv_call_bg)
        }
    }

    fun loadDefaultBackground() {
        if (isActivityAlive(this)) {
            Glide.with(this).load(R.drawable.call_bg_default)
                    .apply(requestOptions)
                    .into(iv_call_bg)
        }
    }

    fun setTagText(text: String?) {
        tv_tag.text = text
        tv_tag.visibility = View.VISIBLE
    }

    fun hideTagText() {
        tv_tag.visibility = View.GONE
    }

    fun setNickname(nickname: String?) {
        tv_nickname.text = nickname
    }

    override fun onUserLeave() {
        presenter?.showNotificationHint()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter?.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.saveState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded as a permission request tagged "call" with its request code,
        // whatever the resultCode or data.
        presenter?.requestPermission("call", requestCode)
    }
}
