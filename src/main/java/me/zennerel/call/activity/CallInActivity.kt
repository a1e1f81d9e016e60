/*
 * Shows the in-call screen in three states (incoming, outgoing and connected) and forwards every
 * user action and lifecycle event to CallInPresenter, which in turn calls back into the show and
 * set methods here. onCreate inflates the layout first, then builds the presenter in first-run or
 * resumed mode, then wires the click streams; the listeners need both the views and a non-null
 * presenter, so the order matters. Throttled click subscriptions and timers are handed to the
 * presenter through addDisposable. The presenter's call-service binding is released in onDestroy.
 */
package me.zennerel.call.activity

import android.support.v7.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.call.R
import app.call.base.BaseCallActivity
import app.garrotor.presenter.CallInPresenter
import app.device.monitor.NetworkManager
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.RxView
import com.alibaba.android.arouter.facade.annotation.Route
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import me.zennerel.call.widget.InputBoxView
import me.zennerel.call.widget.SmoothDragLayout
import timber.log.Timber
import java.util.concurrent.TimeUnit

@Route(path = "/call/CallInActivity")
class CallInActivity : BaseCallActivity() {

    /**
     * Assigned only in onCreate; every use goes through ?. so callbacks arriving before assignment
     * do nothing.
     */
    var presenter: CallInPresenter? = null

    /**
     * Posted so the reset runs after any pending layout of the drag layout.
     */
    fun resetDragLayout() {
        findViewById<SmoothDragLayout>(R.id.smooth_drag_layout).post { findViewById<SmoothDragLayout>(R.id.smooth_drag_layout).resetDragView() }
    }

    /**
     * Drag is disabled, and the action container, answer and reject rows are all hidden while the
     * network status text is shown. The guide string is picked by whether the device is on Wi-Fi.
     */
    fun showIncomingUi() {
        setFullscreen(false)
        findViewById<ImageView>(R.id.iv_push_top).visibility = View.GONE
        loadCallBackground()
        findViewById<LinearLayout>(R.id.ll_action_container).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_answer_call).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_reject_call).visibility = View.GONE
        setDurationText("网络初始化中...")
        if (NetworkManager.isWifi()) {
            findViewById<TextView>(R.id.tv_charge_free_guide).text = getString(R.string.calling_incoming_wifi)
        } else {
            findViewById<TextView>(R.id.tv_charge_free_guide).text = getString(R.string.calling_outgoing_mobile_network)
        }
        findViewById<TextView>(R.id.tv_voice_mode).isSelected = true
    }

    /**
     * Glide refuses to start a load for a destroyed activity, hence the liveness check before
     * using the shared requestOptions.
     */
    fun loadCallBackground() {
        if (!isActivityAlive(this)) {
            return
        }
        run {
            Glide.with(this).load(R.drawable.call_bg_default).apply(requestOptions).into(findViewById<ImageView>(R.id.iv_call_bg))
        }
    }

    /**
     * Drag state ints go straight to the presenter. Each click stream is throttled and its
     * disposable handed to the presenter.
     */
    fun bindClickListeners() {
        findViewById<SmoothDragLayout>(R.id.smooth_drag_layout).setOnDragListener(object : SmoothDragLayout.DragListener {
            override fun onDragStateChanged(state: Int) {
                presenter?.onOverlayResult(state)
            }
        })

        // throttleFirst passes only the first click in each one-second window, so taps at 0 ms and
        // 400 ms trigger one answerCall and a tap at 1200 ms triggers another.
        val userInfoDisposable = RxView.clicks(findViewById<LinearLayout>(R.id.ll_enter_userinfo)).throttleFirst(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Any> {
            presenter?.answerCall()
        })
        presenter?.addDisposable(userInfoDisposable)

        val voiceModelDisposable = RxView.clicks(findViewById<TextView>(R.id.tv_voice_mode)).throttleFirst(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Any> {
            presenter?.toggleSpeaker()
        })
        presenter?.addDisposable(voiceModelDisposable)

        val hangUpDisposable = RxView.clicks(findViewById<ImageView>(R.id.iv_hangup)).throttleFirst(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Any> {
            presenter?.endCall()
        })
        presenter?.addDisposable(hangUpDisposable)

        val answerCallDisposable = RxView.clicks(findViewById<ImageView>(R.id.iv_answer_call)).throttleFirst(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Any> {
            presenter?.resumeCall()
        })
        presenter?.addDisposable(answerCallDisposable)

        val pushTopDisposable = RxView.clicks(findViewById<ImageView>(R.id.iv_push_top)).throttleFirst(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Any> {
            presenter?.minimizeCallViewChecked(true, true)
        })
        presenter?.addDisposable(pushTopDisposable)

        val muteDisposable = RxView.clicks(findViewById<TextView>(R.id.tv_mute_control)).throttleFirst(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Any> { presenter?.toggleMute() })
        presenter?.addDisposable(muteDisposable)
        // The background tap uses a plain listener, so it is neither throttled nor registered with
        // the presenter.
        findViewById<ImageView>(R.id.iv_call_bg).setOnClickListener { presenter?.openCallSetting() }
    }

    fun hideAnswerRejectButtons() {
        findViewById<LinearLayout>(R.id.ll_answer_call).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_reject_call).visibility = View.GONE
        setDurationText("网络初始化中...")
    }

    /**
     * The liveness guard and commitAllowingStateLoss keep the add from throwing once the activity
     * has saved its state. The listener is set on the instance after commit because the commit
     * itself runs asynchronously.
     */
    fun showRejectInputBox() {
        if (!isActivityAlive(this)) {
            return
        }
        val rejectFragment = InputBoxView.newInstance()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(rejectFragment, "custom_reject")
        transaction.commitAllowingStateLoss()
        rejectFragment.setOnInputConfirmListener(object : InputBoxView.OnInputConfirmListener {
            override fun onInputConfirm(input: String) {
                presenter?.rejectCall(input)
            }
        })
    }

    /**
     * Unlike the incoming state, both the answer and reject rows are shown here, with the
     * waiting-for-response text.
     */
    fun showOutgoingUi() {
        setFullscreen(false)
        findViewById<ImageView>(R.id.iv_push_top).visibility = View.GONE
        loadCallBackground()
        findViewById<LinearLayout>(R.id.ll_action_container).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_reject_call).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_answer_call).visibility = View.VISIBLE
        setDurationText(getString(R.string.waiting_response))
        if (NetworkManager.isWifi()) {
            findViewById<TextView>(R.id.tv_charge_free_guide).text = getString(R.string.calling_incoming_wifi)

        } else {
            findViewById<TextView>(R.id.tv_charge_free_guide).text = getString(R.string.calling_outgoing_mobile_network)
        }
        findViewById<TextView>(R.id.tv_voice_mode).isSelected = true
    }

    fun showRejectDialog() {
        // The reasons array supplies both the dialog items and the reply text, so a preset reply
        // is the array entry at the tapped index; indexes above 5 match no branch and do nothing.
        val reasons = resources.getStringArray(R.array.call_reject_arrays)
        AlertDialog.Builder(this).setTitle("挂断来电并信息回复").setItems(reasons, DialogInterface.OnClickListener { dialog, which ->
            // The first five items are preset replies, the sixth opens a custom input box
            when (which) {
                0, 1, 2, 3, 4 -> {
                    presenter?.rejectCall(reasons[which])
                }
                5 -> showRejectInputBox()
            }
        }).create().show()
    }

    /**
     * Enabling fullscreen turns dragging on, so the user can drag the call view. The push-top
     * button and action container appear, and the background comes from the presenter.
     */
    fun showConnectedUi(showGuideText: Boolean) {
        setFullscreen(true)
        findViewById<ImageView>(R.id.iv_push_top).visibility = View.VISIBLE
        presenter?.updateBackground()
        findViewById<LinearLayout>(R.id.ll_answer_call).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_reject_call).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_action_container).visibility = View.VISIBLE
        setDurationText(resources.getString(R.string.is_speaking))
        if (showGuideText) {
            // After five seconds the guide text fades to alpha 0 but stays VISIBLE. The timer is
            // registered so the presenter can cancel it before it fires.
            val disposable = Observable.timer(5, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Long> { findViewById<TextView>(R.id.tv_charge_free_guide).animate().alpha(0f).start() })
            presenter?.addDisposable(disposable)
        } else {
            findViewById<TextView>(R.id.tv_charge_free_guide).visibility = View.GONE
        }
    }

    fun setMuteSelected(selected: Boolean) {
        findViewById<TextView>(R.id.tv_mute_control).isSelected = selected
    }

    /**
     * Status text uses 17sp, while showDuration uses 22sp for the running timer; each call resets
     * the size, so switching between them always restores the right size.
     */
    fun setDurationText(durationText: String?) {
        findViewById<TextView>(R.id.tv_call_duration).text = durationText
        findViewById<TextView>(R.id.tv_call_duration).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
    }

    /**
     * Null or empty avatars skip loading and keep whatever image is already shown.
     */
    fun loadAvatar(avatar: String?) {
        if (!TextUtils.isEmpty(avatar) && isActivityAlive(this)) {
            val imageView = findViewById<CircleImageView>(R.id.iv_start_userinfo)
            Glide.with(this).load(app.base.buildAvatarUrl(avatar, 35, this)).apply(ImageOptionsProvider.avatarOptions(this@CallInActivity)).into(imageView)
        }
    }

    /**
     * Showing text also unhides the tag, which hideTag reverses.
     */
    fun setTagText(tagText: String?) {
        findViewById<TextView>(R.id.tv_tag).text = tagText
        findViewById<TextView>(R.id.tv_tag).visibility = View.VISIBLE
    }

    fun setNickname(nickname: String?) {
        findViewById<TextView>(R.id.tv_nickname).text = nickname
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.requestPermission("call", requestCode = requestCode)
    }

    /**
     * super is not called, so back never finishes the activity; it minimises the call view
     * instead.
     */
    override fun onBackPressed() {
        presenter?.minimizeCallViewChecked(true, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.call_activity_call_in)
        // A background-started call or a recreation with saved state gets isFirst = false and
        // skips the outgoing UI. A fresh launch shows the outgoing UI before the presenter exists.
        presenter = if (intent.getBooleanExtra("is_background_call", false) || savedInstanceState != null) {
            CallInPresenter(this, isFirst = false)
        } else {
            showOutgoingUi()
            CallInPresenter(this, isFirst = true)
        }
        bindClickListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.unbindCallService()
    }

    /**
     * When an existing instance is brought back with a new intent, the presenter restores the view
     * for the current call state.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Timber.d("restore view on new intent")
        presenter?.restoreView()
    }

    override fun onPause() {
        super.onPause()
        presenter?.onResume()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        presenter?.onRequestPermissionsResult(this, "call", requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores into the presenter created in onCreate, which was built with isFirst =
        // false because savedInstanceState was non-null.
        presenter?.restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        presenter?.restoreCall()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with restoreState in onRestoreInstanceState, which reads what is written here.
        presenter?.saveState(outState)
    }

    /**
     * Same liveness guard as loadCallBackground, because Glide cannot load into a destroyed
     * activity.
     */
    override fun setCallingBg(imageUrl: String?) {
        if (!isActivityAlive(this)) {
            return
        }
        Glide.with(this).load(imageUrl).apply(requestOptions).into(findViewById<ImageView>(R.id.iv_call_bg))
    }

    override fun shouldHandleInvite(): Boolean {
        return false
    }

    override fun onUserLeave() {
        presenter?.showNotificationHint()
    }

    fun hideTag() {
        findViewById<TextView>(R.id.tv_tag).visibility = View.GONE
    }

    /**
     * Only toggles drag on the drag layout (fullscreen true means drag enabled), posted so it
     * applies after layout.
     */
    override fun setFullscreen(fullscreen: Boolean) {
        findViewById<SmoothDragLayout>(R.id.smooth_drag_layout).post { findViewById<SmoothDragLayout>(R.id.smooth_drag_layout).setDragEnabled(fullscreen) }
    }

    fun setVoiceModeSelected(selected: Boolean) {
        findViewById<TextView>(R.id.tv_voice_mode).isSelected = selected
    }

    fun showDuration(duration: String) {
        findViewById<TextView>(R.id.tv_call_duration).text = duration
        findViewById<TextView>(R.id.tv_call_duration).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
    }
}
