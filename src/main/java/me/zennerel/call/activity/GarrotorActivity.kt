/*
 * Drives the screen for a voice matching call that moves through three displays: matching, matched
 * with a countdown wave, and connected with the partner's profile. The activity builds a
 * GarrotorPresenter with itself and forwards lifecycle events and button clicks to it. Its public
 * show and set methods toggle views and animations. Each show*State method first stops the
 * animations it does not own and then sets visibility, so it can be called in any order. Animators
 * are built lazily once and reused, and at most one guide popup is referenced at a time.
 */
package me.zennerel.call.activity

import android.animation.AnimatorSet
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import app.call.DrawableRes
import app.call.R
import app.call.StringIds
import app.call.ViewIds
import app.call.base.BaseCallActivity
import app.garrotor.presenter.GarrotorPresenter
import app.base.ImageOptionsProvider
import app.model.types.RelationType
import app.util.UiUtils
import com.bumptech.glide.Glide
import io.agora.rtc.IRtcEngineEventHandler
import kotlinx.android.synthetic.main.call_activity_garrotor.*
import app.log.Logger
import me.zennerel.call.fragment.GarrotorChangeDialogFragment
import me.zennerel.call.fragment.GarrotorEditLabelDialogFragment
import me.zennerel.call.fragment.GarrotorFriendDialogFragment
import me.zennerel.call.fragment.GarrotorLightDialogFragment
import me.zennerel.call.widget.WaveView
import me.zennerel.common.fragment.CustomReasonDialogFragment
import me.zennerel.core.event.call.GarrotorUser
import me.zennerel.core.model.setting.Reason

class GarrotorActivity : BaseCallActivity() {
    /**
     * Null until onCreate; every use goes through ?., so calls made before it exists do nothing.
     */
    private var presenter: GarrotorPresenter? = null
    private var cometAnimation: RotateAnimation? = null
    private var fireflyAnimator: AnimatorSet? = null
    private var lightAnimator: ObjectAnimator? = null
    private var likeAnimator: ObjectAnimator? = null
    private var guidePopup: PopupWindow? = null
    /**
     * Each flag turns true once its guide popup has been placed on screen, so that guide is shown
     * only once unless the setters below reset it.
     */
    private var isGuideWaveShown = false
    private var isGuidLightShown = false

    override fun shouldHandleInvite(): Boolean {
        return false
    }

    /**
     * Also dismisses the guide popup, whichever view it is anchored to, so a light hint never
     * points at a hidden button.
     */
    fun hideLightButton() {
        tv_light.visibility = GONE
        bottom_space.visibility = GONE
        if (guidePopup != null) dismissGuidePopup()
    }

    private fun dismissGuidePopup() {
        guidePopup?.dismiss()
    }

    /**
     * The call has moved to the floating window: a guide popup is not left behind.
     */
    fun onCallMinimized() {
        if (guidePopup != null) dismissGuidePopup()
    }

    /**
     * Frames for v_matching_runningnot; played at 120 ms each, six frames make one 720 ms cycle.
     */
    private var runningFrames = intArrayOf(
        DrawableRes.call_garrotor_running_frame_1,
        DrawableRes.call_garrotor_running_frame_2,
        DrawableRes.call_garrotor_running_frame_3,
        DrawableRes.call_garrotor_running_frame_4,
        DrawableRes.call_garrotor_running_frame_5,
        DrawableRes.call_garrotor_running_frame_6
    )

    /**
     * A fresh launch turns on speaker mode and starts the comet. A background call or a re-created
     * activity (non-null bundle) skips that and builds the presenter with false instead of true.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.call_activity_garrotor)
        val mLayoutTransition = LayoutTransition()
        // The APPEARING animator is set to the transition's own default, so children added to
        // self_view animate in.
        mLayoutTransition.setAnimator(LayoutTransition.APPEARING, mLayoutTransition.getAnimator(LayoutTransition.APPEARING))
        self_view.layoutTransition = mLayoutTransition
        if (intent.getBooleanExtra("is_background_call", false) || savedInstanceState != null) {
            v_anonymous_wave.setShapeType(WaveView.ShapeType.CIRCLE)
            presenter = GarrotorPresenter(this, false)
        } else {
            switchToSpeaker()
            presenter = GarrotorPresenter(this, true)
        }
        bindListeners()
    }

    /**
     * Stopping animations first also dismisses the guide popup through stopWave, before the
     * presenter releases the call service.
     */
    override fun onDestroy() {
        stopAllAnimations()
        presenter?.unbindCallService()
        super.onDestroy()
    }

    /**
     * The running activity is reused, so the presenter is asked to rebuild the views rather than
     * recreating them here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.log("restore view on new intent")
        presenter?.restoreView()
    }

    override fun onPause() {
        super.onPause()
        presenter?.onResume()
    }

    override fun onResume() {
        super.onResume()
        wave_view?.startAnimation()
        presenter?.restoreCall()
    }

    /**
     * Saving and restoring are delegated to the presenter; onCreate separately treats any saved
     * bundle as a non-fresh start.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.saveState(outState)
    }

    override fun onUserLeave() {
        presenter?.showNotificationHint()
    }

    override fun onBackPressed() {
        showQuitDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.requestPermission("wildcall", requestCode)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter?.restoreState(savedInstanceState)
    }

    override fun setCallingBg(url: String?) {}

    fun releaseCall() {
        presenter?.stopMatching()
    }

    fun setWaveGuideShownFlag(flag: Boolean) {
        isGuideWaveShown = flag
    }

    fun setLightGuideShownFlag(flag: Boolean) {
        isGuidLightShown = flag
    }

    fun setAgeLocation(ageAndLocation: String?) {
        tv_age_location.text = ageAndLocation
    }

    fun setDuration2(duration: String?) {
        tv_duration.text = duration
    }

    /**
     * A null or empty tip keeps whatever text is already there, but the view is made visible in
     * either case.
     */
    fun setToLarkText(tip: String?) {
        if (tip != null && tip.isNotEmpty()) {
            tv_to_lark.text = tip
        }
        tv_to_lark.visibility = VISIBLE
    }

    /**
     * The four friend relations show the friend icon and text and disable the button. A favorite
     * shows the liked icon with like text, also disabled. Any other code re-enables a plain like
     * button, so it can be pressed again.
     */
    fun updateLikeButton(relationType: Int) {
        tv_like.visibility = View.VISIBLE
        if (relationType == RelationType.TYPE_FRIEND.code || relationType == RelationType.TYPE_FRIEND_BLOCK.code ||
                relationType == RelationType.TYPE_FRIEND_BLOCKED.code || relationType == RelationType.TYPE_FRIEND_BLOCK_INTER.code) {
            val drawable = UiUtils.getScaledDrawable(DrawableRes.call_garrotor_friend, this)
            tv_like.setCompoundDrawables(drawable, null, null, null)
            tv_like.setText(StringIds.friend)
            tv_like.isEnabled = false
        } else if (relationType == RelationType.TYPE_FAVORITE.code) {
            val drawable = UiUtils.getScaledDrawable(DrawableRes.call_garrotor_liked, this)
            tv_like.setCompoundDrawables(drawable, null, null, null)
            tv_like.setText(StringIds.like)
            tv_like.isEnabled = false
        } else {
            val drawable = UiUtils.getScaledDrawable(DrawableRes.call_garrotor_like, this)
            tv_like.setCompoundDrawables(drawable, null, null, null)
            tv_like.setText(StringIds.like)
            tv_like.isEnabled = true
        }
    }

    fun setMatchingChronometer(text: String?) {
        tv_matching_chronometer.text = text
    }

    fun setSpeakerSelected(selected: Boolean) {
        tv_speaker.isSelected = selected
    }

    /**
     * Dragging is allowed only in fullscreen, which the matched and connected states turn on and
     * the matching state turns off.
     */
    override fun setFullscreen(fullscreen: Boolean) {
        smooth_drag_layout.setDragEnabled(fullscreen)
    }

    /**
     * Null or empty input only hides the container and returns; old tag views stay until the next
     * non-empty list clears them.
     */
    fun showTags(labels: List<GarrotorUser.GarrotorLabel>?) {
        if (labels == null || labels.isEmpty()) {
            fl_tags.visibility = GONE
            return
        }
        fl_tags.collapse()
        fl_tags.clearViews()
        val resources = resources
        // Padding of 5 dp in pixels, doubled horizontally; at density 3 that is 15 px top and
        // bottom and 30 px at the sides.
        val padding = (resources.displayMetrics.density * 5).toInt()
        for (i in labels.indices) {
            val tag = String.format("#%s", labels[i].name)
            val textView = TextView(this@GarrotorActivity)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            textView.setPadding(2 * padding, padding, 2 * padding, padding)
            textView.maxLines = 1
            textView.text = tag
            // The privacy background needs both scope 2 and a match; the text colour depends on
            // the match alone.
            if (labels[i].scope == 2 && labels[i].matched) {
                textView.setBackgroundResource(DrawableRes.call_garrotor_privacy_label_bg)
            } else {
                textView.setBackgroundResource(DrawableRes.call_garrotor_open_label_bg)
            }
            if (labels[i].matched) {
                textView.setTextColor(Color.parseColor("#38769D"))
            } else {
                textView.setTextColor(Color.parseColor("#CACACC"))
            }
            fl_tags.addView(textView)
        }
        fl_tags.visibility = VISIBLE
    }

    fun showCustomReasonDialog() {
        val dialogFragment = CustomReasonDialogFragment.newInstance()
        // A typed reason is reported with code 1 and friend set to true, and then the screen
        // returns to matching.
        dialogFragment.setOnDissTypeChangedListener { content -> finishWithReason(1, true, content) }
        showDialog(dialogFragment, "custom")
    }

    /**
     * The level is set to the starting percent at once so the wave does not jump, and then it
     * animates for duration milliseconds.
     */
    fun startWave(percent: Float, duration: Long) {
        v_anonymous_wave.percent = percent
        v_anonymous_wave.setWaterLevelRatio(percent)
        v_anonymous_wave.visibility = VISIBLE
        v_anonymous_wave.animateToPercent(percent, duration)
        if (!isGuideWaveShown) {
            showGuidePopup(v_anonymous_wave, DrawableRes.call_garrotor_guide_light)
        }
    }

    fun onSpeakerVolume(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>) {
        presenter?.onSpeakersVolume(speakers)
    }

    /**
     * After the report, the screen returns to a non-running, non-first matching state: the
     * countdown shows empty and the feedback icon is hidden.
     */
    fun finishWithReason(reason: Int, friend: Boolean, customReason: String) {
        presenter?.reportUser(reason, friend, customReason)
        showMatchingState(false, false)
    }

    /**
     * With no reasons to choose from, it reports at once with code -1 and no text, the same path
     * as the substitution button.
     */
    private fun showReportDialog(rejectReasons: ArrayList<Reason>?) {
        if (rejectReasons != null && rejectReasons.isNotEmpty()) {
            showDialog(GarrotorChangeDialogFragment.newInstance(rejectReasons), "report")
        } else {
            finishWithReason(-1, false, "")
        }
    }

    fun showLightDialog(userId: String?, monitored: Boolean) {
        showDialog(GarrotorLightDialogFragment.newInstance(userId, monitored), "light")
    }

    fun showFriendDialog(userId: String?, nickname: String?) {
        showDialog(GarrotorFriendDialogFragment.newInstance(userId, nickname), "friend")
    }

    /**
     * Stops every call animation except the comet, which is restarted at the end, and hides all
     * call controls. stopWave also dismisses any guide popup. With running true the frame
     * animation plays and the countdown is hidden; otherwise an empty countdown is shown.
     */
    fun showMatchingState(running: Boolean, isFirst: Boolean) {
        setFullscreen(false)
        stopFireflyAnimation()
        stopWave()
        stopAvatarAnimation()
        stopRunningAnimation()
        stopLightAnimation()
        stopLikeAnimation()
        v_anonymous_wave.visibility = GONE
        tv_matched_tips.visibility = GONE
        tv_nickname.visibility = GONE
        tv_age_location.visibility = GONE
        fl_tags.visibility = GONE
        tv_label_desc.visibility = GONE
        ll_bottom_control.visibility = GONE
        iv_report.visibility = GONE
        iv_push_top.visibility = GONE
        tv_mute.visibility = GONE
        tv_speaker.visibility = GONE
        tv_duration.visibility = GONE
        tv_matching_chronometer.visibility = VISIBLE
        tv_matching_tips.visibility = VISIBLE
        tv_mute.isSelected = false
        if (isFirst)
            iv_feedback.visibility = VISIBLE
        else
            iv_feedback.visibility = GONE
        if (running) {
            tv_matching_countdown.visibility = GONE
            startRunningAnimation()
        } else {
            tv_matching_countdown.text = ""
            tv_matching_countdown.visibility = VISIBLE
        }
        startCometAnimation()
    }

    /**
     * duration is multiplied by 1000 for startWave, and the wave fills from 0 over that time; the
     * light button stays hidden until showLabelDesc or showConnectedState shows it.
     */
    fun showMatchedState(duration: Long) {
        stopCometAnimation()
        stopRunningAnimation()
        stopAvatarAnimation()
        iv_feedback.visibility = GONE
        tv_to_lark.visibility = GONE
        tv_matching_countdown.visibility = GONE
        tv_matching_chronometer.visibility = GONE
        tv_matching_tips.visibility = GONE
        tv_matched_tips.visibility = VISIBLE
        tv_duration.visibility = VISIBLE
        tv_nickname.visibility = VISIBLE
        tv_age_location.visibility = VISIBLE
        fl_tags.visibility = VISIBLE
        tv_mute.visibility = VISIBLE
        tv_speaker.visibility = VISIBLE
        hideLightButton()
        bottom_space.visibility = GONE
        ll_bottom_control.visibility = VISIBLE
        iv_report.visibility = VISIBLE
        presenter?.updateCallInfo()
        startFireflyAnimation()
        startWave(0f, duration * 1000)
        iv_push_top.visibility = VISIBLE
        setFullscreen(true)
    }

    /**
     * Shared call controls are shown first; the branches below then decide the wave, the avatar
     * and the light button.
     */
    fun showConnectedState(clearTags: Boolean, isLight: Boolean, isLiked: Boolean,
                           avatar: String?, relationType: Int, matchedElapsed: Long, allMatchedDuration: Long) {
        iv_feedback.visibility = GONE
        tv_to_lark.visibility = GONE
        tv_matching_countdown.visibility = GONE
        tv_matching_chronometer.visibility = GONE
        tv_matching_tips.visibility = GONE
        tv_matched_tips.visibility = VISIBLE
        tv_mute.visibility = VISIBLE
        tv_speaker.visibility = VISIBLE
        ll_bottom_control.visibility = VISIBLE
        iv_report.visibility = VISIBLE
        tv_duration.visibility = VISIBLE
        tv_nickname.visibility = VISIBLE
        tv_age_location.visibility = VISIBLE
        fl_tags.visibility = VISIBLE

        // With clearTags, a liked partner's avatar replaces the wave and the light button shows
        // only if not yet lit. Otherwise the wave is full and static.
        if (clearTags) {
            if (isLight) {
                hideLightButton()
                bottom_space.visibility = GONE
            } else {
                showLightButton()
                bottom_space.visibility = VISIBLE
            }
            if (isLiked) {
                v_anonymous_wave.visibility = GONE
                fl_infinite_remote_avatar.visibility = VISIBLE
                loadRemoteAvatar(avatar)
                updateLikeButton(relationType)
            } else {
                v_anonymous_wave.percent = 1f
                v_anonymous_wave.visibility = VISIBLE
                fl_infinite_remote_avatar.visibility = GONE
            }
        } else {
            startFireflyAnimation()
            fl_infinite_remote_avatar.visibility = GONE
            // The wave resumes where it would be: elapsed 30 of 120 starts at 0.25 and animates
            // over (120-30)*1000 = 90000. A total of 0 with elapsed 0 or more takes the full-wave
            // branch, so the division never runs with a zero divisor.
            if (matchedElapsed >= allMatchedDuration)
                v_anonymous_wave.percent = 1f
            else
                startWave((matchedElapsed.toFloat()) / (allMatchedDuration).toFloat(), (allMatchedDuration - matchedElapsed) * 1000)
            v_anonymous_wave.visibility = VISIBLE
            hideLightButton()
            bottom_space.visibility = GONE
        }
        iv_push_top.visibility = VISIBLE
        setFullscreen(true)
    }

    /**
     * Replaces the anonymous wave with the partner's avatar, opens the light dialog, and pulses
     * the light button only if not already lit.
     */
    fun showRemoteProfile(nickname: String?, avatar: String?, relationType: Int, isLight: Boolean) {
        v_anonymous_wave.visibility = GONE
        fl_infinite_remote_avatar.visibility = VISIBLE
        setNickname(nickname)
        loadRemoteAvatar(avatar)
        updateLikeButton(relationType)
        showLightDialog(avatar, false)
        if (!isLight)
            startLightAnimation()
    }

    /**
     * Alpha is reset to 1 before the fade, so a repeated call restarts the 10 second fade from
     * fully visible.
     */
    fun showLabelDesc(labels: String?) {
        stopFireflyAnimation()
        stopWave()
        v_anonymous_wave.percent = 1f
        showLightButton()
        bottom_space.visibility = VISIBLE
        tv_label_desc.visibility = VISIBLE
        tv_label_desc.text = labels
        tv_label_desc.alpha = 1f
        tv_label_desc.animate().alpha(0f).setDuration(10 * 1000).start()
    }

    /**
     * Item index picks the presenter call; items 1 and 2 pass 2 and 1 with false, while
     * restartMatching passes 1 with true.
     */
    private fun showOperationMenu() {
        AlertDialog.Builder(this)
                .setTitle("请选择下一步操作")
                .setItems(arrayOf("修改我的乐见", "修改匹配偏好", "修改自我描述")) { dialog, which ->
                    when (which) {
                        0 -> // 修改我的乐见
                            presenter?.openCyroTix()
                        1 -> // 修改匹配偏好
                            presenter?.openEditLabels(2, false)
                        2 -> // 修改自我描述
                            presenter?.openEditLabels(1, false)
                    }
                }
                .create()
                .show()
    }

    /**
     * Not cancelable, so only the positive button ends the call through the presenter; the back
     * key always lands here.
     */
    fun showQuitDialog() {
        AlertDialog.Builder(this)
                .setMessage("是否要退出实时匹配？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认") { dialog, which -> presenter?.finishCall() }
                .setCancelable(false)
                .create()
                .show()
    }

    fun showFeedback() {
        iv_feedback.visibility = VISIBLE
    }

    fun showEditLabelDialog() {
        showDialog(GarrotorEditLabelDialogFragment.newInstance(), "editLabel")
    }

    /**
     * The first time the button appears, a guide popup is anchored to it.
     */
    fun showLightButton() {
        tv_light.visibility = VISIBLE
        if (!isGuidLightShown) {
            showGuidePopup(tv_light, DrawableRes.call_garrotor_guide_lighted)
        }
    }

    fun stopAvatarBreath() {
        iv_remote_avatar.stopBreathing()
    }

    /**
     * Built once: alpha 0 to 1 to 0 and scale 1 to 1.6 to 1, each 2500 ms and repeating forever.
     * stopFireflyAnimation cancels but keeps the set, so later calls restart the same instance.
     */
    fun startFireflyAnimation() {
        iv_anonymous_firefly.visibility = View.VISIBLE
        if (fireflyAnimator == null) {
            fireflyAnimator = AnimatorSet()
            val alpah = ObjectAnimator.ofFloat(iv_anonymous_firefly, "alpha", 0.0f, 1.0f, 0.0f)
            alpah.repeatCount = ObjectAnimator.INFINITE
            alpah.duration = 2500

            val xScale = ObjectAnimator.ofFloat(iv_anonymous_firefly, "scaleX", 1.0f, 1.6f, 1.0f)
            xScale.duration = 2500
            xScale.repeatCount = ObjectAnimator.INFINITE

            val yScale = ObjectAnimator.ofFloat(iv_anonymous_firefly, "scaleY", 1.0f, 1.6f, 1.0f)
            yScale.duration = 2500
            yScale.repeatCount = ObjectAnimator.INFINITE

            fireflyAnimator?.playTogether(alpah, xScale, yScale)
        }
        fireflyAnimator?.start()
    }

    fun startLightAnimation() {
        if (lightAnimator == null) {
            lightAnimator = ObjectAnimator.ofFloat(tv_light, View.ALPHA, 0.0f, 1.0f)
            lightAnimator?.duration = 768
            lightAnimator?.repeatMode = ObjectAnimator.REVERSE
            // Integer division gives 12 repeats, so 13 passes of 768 ms (9984 ms). REVERSE makes
            // odd passes fade in and even ones fade out, so it ends fully visible.
            lightAnimator?.repeatCount = 25 / 2
            lightAnimator?.start()
        } else {
            // An existing animator is restarted only when idle, so repeated calls do not reset a
            // running pulse.
            if (lightAnimator != null && ((lightAnimator?.isRunning) != true))
                lightAnimator?.start()
        }
    }

    /**
     * Same 13-pass reversing pulse as the light button, applied to the like button.
     */
    fun startLikeAnimation() {
        if (likeAnimator == null) {
            likeAnimator = ObjectAnimator.ofFloat(tv_like, View.ALPHA, 0.0f, 1.0f)
            likeAnimator?.duration = 768
            likeAnimator?.repeatMode = ObjectAnimator.REVERSE
            likeAnimator?.repeatCount = 25 / 2
            likeAnimator?.start()
        } else {
            if (likeAnimator != null && (likeAnimator?.isRunning != true))
                likeAnimator?.start()
        }
    }

    /**
     * One full turn about the view's centre every 6 seconds at constant speed, forever; the
     * animation object is reused across matching rounds.
     */
    private fun startCometAnimation() {
        if (cometAnimation == null) {
            cometAnimation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            cometAnimation?.duration = (6 * 1000).toLong()
            cometAnimation?.interpolator = LinearInterpolator()
            cometAnimation?.repeatCount = Animation.INFINITE
        }
        v_matching_comet.visibility = VISIBLE
        v_matching_comet.startAnimation(cometAnimation)
    }

    fun startRunningAnimation() {
        // The guard checks visibility as well, because stopRunningAnimation only hides the view; a
        // hidden view is restarted here.
        if ((v_matching_running.visibility == VISIBLE)
                && v_matching_running.isRunning())
            return
        tv_matching_countdown.text = ""
        tv_matching_countdown.visibility = GONE
        v_matching_running.setInfinite(true)
        v_matching_running.setInterval(120)
        v_matching_running.visibility = VISIBLE
        v_matching_running.start(runningFrames)
    }

    /**
     * wave_view is accessed through ?., unlike the other views here.
     */
    fun stopAllAnimations() {
        wave_view?.cancelAnimation()
        stopAvatarAnimation()
        stopWave()
        stopFireflyAnimation()
        stopCometAnimation()
        stopRunningAnimation()
        stopLightAnimation()
        stopLikeAnimation()
    }

    /**
     * Also dismisses the guide popup, since the wave is one of its anchors.
     */
    private fun stopWave() {
        v_anonymous_wave.cancelAnimation()
        if (guidePopup != null) dismissGuidePopup()
    }

    private fun stopAvatarAnimation() {
        iv_remote_avatar.resetBreathing()
        fl_infinite_remote_avatar.visibility = GONE
    }

    private fun stopFireflyAnimation() {
        fireflyAnimator?.cancel()
        iv_anonymous_firefly.clearAnimation()
        iv_anonymous_firefly.visibility = GONE
    }

    /**
     * Alpha is forced back to 1 so a pulse cancelled mid-fade does not leave the button partly
     * transparent.
     */
    fun stopLightAnimation() {
        if (lightAnimator != null && (lightAnimator?.isRunning == true))
            lightAnimator?.cancel()
        tv_light.alpha = 1.0f
    }

    private fun stopLikeAnimation() {
        if (likeAnimator != null && (likeAnimator?.isRunning == true))
            likeAnimator?.cancel()
        tv_like.alpha = 1.0f
    }

    private fun stopCometAnimation() {
        cometAnimation?.cancel()
        v_matching_comet.clearAnimation()
        v_matching_comet.visibility = GONE
    }

    /**
     * Hiding the view is what lets the next startRunningAnimation pass its guard and start the
     * frames again.
     */
    private fun stopRunningAnimation() {
        v_matching_running.clearAnimation()
        v_matching_running.visibility = GONE
    }

    fun restartMatching() {
        presenter?.openEditLabels(1, true)
    }

    fun setCountdownText(text: String?) {
        tv_matching_countdown.text = text
    }

    fun setMatchingTips(tips: String?) {
        tv_matching_tips.setText(tips)
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both show the placeholder text.
     */
    fun setNickname(nickname: String?) {
        if (!TextUtils.isEmpty(nickname)) {
            tv_nickname.text = nickname
        } else {
            tv_nickname.setText("暂无")
        }
    }

    /**
     * Skipped when the activity is no longer alive or the avatar view has no inner circle image;
     * the URL is built with size argument 118.
     */
    fun loadRemoteAvatar(avatar: String?) {
        if (isActivityAlive(this)) {
            iv_remote_avatar.circleImageView?.let {
                Glide.with(this)
                    .load(app.base.buildAvatarUrl(avatar, 118, this))
                    .apply(ImageOptionsProvider.avatarOptions(this))
                    .into(it)
            }
        }
    }

    fun setMatchedTips(tips: String?) {
        tv_matched_tips.setText(tips)
    }

    // Starts in speaker mode with the matching animation running
    private fun switchToSpeaker() {
        // Selection states are set only in the UI here; no presenter toggle is called.
        setFullscreen(false)
        tv_speaker.isSelected = true
        tv_mute.isSelected = false
        startCometAnimation()
        v_anonymous_wave.setShapeType(WaveView.ShapeType.CIRCLE)
    }

    /**
     * Factory for the two tip switchers: each child is a single centred line at 14 sp, so old and
     * new tips stack in the same spot.
     */
    private fun createTipView(): TextView {
        val tv = TextView(this)
        tv.setTextColor(Color.parseColor("#A1A1B3"))
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tv.maxLines = 1
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        tv.layoutParams = params
        return tv
    }

    private fun bindListeners() {
        smooth_drag_layout.setOnDragListener { overlay -> presenter?.onOverlayResult(overlay) }
        iv_push_top.setOnClickListener { presenter?.minimizeCallViewChecked(true, true) }
        tv_matching_tips.setFactory { createTipView() }
        tv_matched_tips.setFactory { createTipView() }
        // Mute and speaker flip their selected state first and then tell the presenter; the mute
        // button calls toggleVideo.
        tv_mute.setOnClickListener {
            tv_mute.isSelected = !tv_mute.isSelected
            presenter?.toggleVideo()
        }
        tv_speaker.setOnClickListener {
            tv_speaker.isSelected = !tv_speaker.isSelected
            presenter?.toggleAudio()
        }
        iv_quit.setOnClickListener { showQuitDialog() }
        iv_remote_avatar.setOnClickListener { presenter?.startMatch() }
        // Clicking the light stops its pulse, drops its guide popup and the matched tip, then asks
        // the presenter to refresh the call.
        tv_light.setOnClickListener {
            stopLightAnimation()
            if (guidePopup != null) dismissGuidePopup()
            tv_matched_tips.visibility = GONE
            presenter?.refreshCall()
        }
        tv_like.setOnClickListener {
            stopLikeAnimation()
            presenter?.likeUser()
        }
        tv_substitution.setOnClickListener { finishWithReason(-1, false, "") }
        iv_report.setOnClickListener { showReportDialog(presenter?.getRejectReasons()) }
        iv_feedback.setOnClickListener { presenter?.openFeedback() }
        tv_to_lark.setOnClickListener{
            presenter?.loadLarkTeams()
        }
        iv_edit_label.setOnClickListener { showOperationMenu() }
    }

    @SuppressLint("InflateParams")
    private fun showGuidePopup(anchor: View, resId: Int) {
        // The old reference is replaced, not dismissed, so any earlier popup stays up until it is
        // dismissed directly.
        guidePopup = null
        val contentView: View = LayoutInflater.from(this).inflate(R.layout.call_layout_anony_guide_pop, null)
        contentView.findViewById<ImageView>(ViewIds.iv_popup_window_call).setImageResource(resId)
        guidePopup = PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        guidePopup?.isOutsideTouchable = true
        guidePopup?.isFocusable = false
        guidePopup?.isTouchable = true
        contentView.findViewById<ImageView>(ViewIds.iv_popup_window_call).setOnClickListener { guidePopup?.dismiss() }
        guidePopup?.animationStyle = android.R.style.Animation_Dialog
        // A background drawable is set so that outside touches can dismiss the window.
        guidePopup?.setBackgroundDrawable(ColorDrawable(0))
        // Measured unspecified to learn its height before it is shown, so it can be placed above
        // the anchor.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val popupWindowHeight = contentView.measuredHeight
        // Placement waits for layout so the anchor's screen position is valid; the listener
        // removes itself and runs once.
        anchor.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                anchor.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val location = IntArray(2)
                anchor.getLocationOnScreen(location)
                if (anchor == v_anonymous_wave) {
                    // Left edge at the anchor's centre, bottom 9 dp above it: an anchor at (100,
                    // 800), 200 wide, with a 60 px popup at density 3 gives (200, 713).
                    guidePopup?.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + anchor.width / 2,
                            location[1] - popupWindowHeight - UiUtils.dpToPx(this@GarrotorActivity, 9.0f).toInt())
                    isGuideWaveShown = true
                } else {
                    // For the light button the popup is shifted 10 dp left and sits 5 dp above;
                    // the flag is set only once it is placed.
                    guidePopup?.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + anchor.width / 2 - UiUtils.dpToPx(this@GarrotorActivity, 10.0f).toInt(),
                            location[1] - popupWindowHeight - UiUtils.dpToPx(this@GarrotorActivity, 5.0f).toInt())
                    isGuidLightShown = true
                }
            }
        })
    }

}
