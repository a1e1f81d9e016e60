/*
 * Shows a bottom dialog with a hold-to-record button and hands all recording work to a
 * ScreenRecordPresenter built from the fragment arguments. Pressing the button asks the presenter
 * for screen capture. Dragging outside the button marks the take as cancelled, and lifting the
 * finger asks the presenter to stop with that flag. A 30 second animator slides the progress bar
 * in and also requests a stop when it ends. The public view methods change the button icon, the
 * tip text and the progress bar.
 */
package me.zennerel.live.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.LinearInterpolator
import kotlinx.android.synthetic.main.live_dialog_record.*
import app.ui.CustomToast
import app.base.ItemMarker
import app.util.displayMetrics
import me.zennerel.live.R
import app.live.presenter.ScreenRecordPresenter

/**
 * 视频录制视图
 */
class LiveRecordDialogFragment : DialogFragment(), ItemMarker {

    private var screenWidth = 0f
    /**
     * Set once the animator passes 3 s, so the bar colour changes only on the first update past
     * that point.
     */
    private var thresholdReached = false
    /**
     * Shared by the touch handler and the animator end listener; it is true while the finger is
     * outside the button and is passed to onStopRequested by whichever of them ends the take.
     */
    var cancelRequested = false
    private var progressAnimator: ObjectAnimator? = null
    private var highlightColor = Color.parseColor("#FF00FF")
    /**
     * Reused by isTouchInside on every move event instead of allocating a new rectangle.
     */
    private val touchBounds = RectF()

    /**
     * Built on first access; missing arguments fall back to an empty live id and false for
     * isOwner, while name and avatar stay null. NONE mode does no locking, so access must stay on
     * one thread.
     */
    val presenter: ScreenRecordPresenter by lazy(LazyThreadSafetyMode.NONE) {
        ScreenRecordPresenter(this,
                arguments?.getString("liveId") ?: "",
                arguments?.getBoolean("isOwner") ?: false,
                arguments?.getString("ownerName"),
                arguments?.getString("ownerAvatar"))
    }

    companion object {
        /**
         * Packs the values into the arguments bundle so they survive recreation, under the same
         * keys the presenter factory reads back.
         */
        fun newInstance(liveId: String?, isOwner: Boolean, ownerName: String?, ownerAvatar: String?): LiveRecordDialogFragment {
            return LiveRecordDialogFragment().apply { arguments = Bundle().apply {
                putString("liveId", liveId)
                putBoolean("isOwner", isOwner)
                putString("ownerName", ownerName)
                putString("ownerAvatar", ownerAvatar)
            } }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_BottomDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.window?.attributes?.gravity = Gravity.BOTTOM
        return inflater.inflate(R.layout.live_dialog_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Falls back to 0 when detached, which leaves the bar and threshold marker at offset 0.
        screenWidth = context?.let { it.displayMetrics.widthPixels.toFloat() } ?: 0f

        // 录制进度
        v_record_progress.translationX = -screenWidth.toFloat()
        // Slides the bar linearly from fully off the left edge to its resting position over 30 s;
        // e.g. with a width of 1080 px it starts at -1080 and is at -972 after 3 s.
        progressAnimator = ObjectAnimator.ofFloat(v_record_progress, View.TRANSLATION_X, -screenWidth.toFloat(), 0f).apply {
            interpolator = LinearInterpolator()
            duration = 30 * 1000L
            addListener(object : AnimatorListenerAdapter() {
                // Also fires after cancel(), so a cancel with this listener attached ends the take
                // through the presenter; resetProgress and onDestroy remove it first to avoid
                // that.
                override fun onAnimationEnd(animation: Animator?) {
                    presenter.onStopRequested(cancelRequested)
                }
            })
        }
        progressAnimator?.addUpdateListener {
            // currentPlayTime is in milliseconds, so this is the 3 s mark.
            if (!thresholdReached && it.currentPlayTime > 3 * 1000) {
                thresholdReached = true
                v_record_progress?.setBackgroundColor(highlightColor)
            }
        }
        // 录制进度达到3秒时，颜色变化
        v_record_threshold.translationX = (screenWidth.toDouble() * 0.095).toFloat()

        iv_record_button.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Each new press starts as a normal take, clearing a cancel flag left from an
                    // earlier drag.
                    cancelRequested = false
                    // 录制按钮出现动画
                    iv_record_button.scaleX = .5f
                    iv_record_button.scaleY = .5f
                    iv_record_button.animate().scaleX(1f).scaleY(1f)
                            .setInterpolator(BounceInterpolator()).setDuration(1000).start()
                    presenter.requestScreenCapture()
                }
                MotionEvent.ACTION_MOVE -> {
                    // rawX and rawY are screen coordinates, so they are checked against the
                    // button's on-screen rectangle rather than its local bounds.
                    if (isTouchInside(view, event.rawX, event.rawY)) {
                        cancelRequested = false
                        showRecordTip()
                    } else {
                        cancelRequested = true
                        tv_record_tips.setText(R.string.live_video_record_cancel)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // The stop request carries whether the finger was outside the button at its
                    // last move.
                    presenter.onStopRequested(cancelRequested)
                }
            }
            // Consuming every event keeps MOVE and UP events coming to this listener after DOWN.
            true
        }
        tv_record_tips.setOnClickListener { dismiss() }
    }

    override fun onStart() {
        super.onStart()
        // Stretches the window to full width, with the height taken from the content.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onPause() {
        super.onPause()
        // cancel() here still reaches onAnimationEnd, so pausing mid-take sends a stop request;
        // the colour update listener is then dropped.
        if (progressAnimator?.isRunning == true) {
            progressAnimator?.cancel()
            progressAnimator?.removeAllUpdateListeners()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are removed first so the cancel below sends no further stop request.
        progressAnimator?.removeAllListeners()
        progressAnimator?.cancel()

        // The presenter is lazy, so if nothing has used it yet, this call creates it first.
        presenter.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    fun showToast(toast: String) {
        // Skipped when the fragment is not attached to an activity.
        activity?.let { CustomToast.showText(it, toast, 0) }
    }

    // 判断手指是否在按钮中
    private fun isTouchInside(view: View, rawX: Float, rawY: Float): Boolean {
        // For a 200×200 button at screen position (400, 1600), the rectangle is 400–600 by
        // 1600–1800, so a finger at (650, 1700) counts as outside.
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        touchBounds.left = location[0].toFloat()
        touchBounds.top = location[1].toFloat()
        touchBounds.right = (location[0] + view.width).toFloat()
        touchBounds.bottom = (location[1] + view.height).toFloat()
        return touchBounds.contains(rawX, rawY)
    }

    // 按钮变换图标状态
    fun updateRecordButton(start: Boolean) {
        if (start) {
            // Safe calls skip the update once the view is gone.
            iv_record_button?.setImageResource(R.drawable.live_record_start)
        } else {
            iv_record_button?.setImageResource(R.drawable.live_record_stop)
        }
    }

    // 显示提示文字
    fun showRecordTip() {
        tv_record_tips.setText(R.string.live_video_record_tips)
    }

    // 显示取消录制提示文字
    fun showCancelTip() {
        tv_record_tips.setText(R.string.cancel)
    }

    // 开始录制进度
    fun startProgress() {
        // start() plays from the -screenWidth start value, and if the full 30 s elapse, the end
        // listener requests a stop.
        progressAnimator?.start()
    }

    // 重置录制进度
    fun resetProgress() {
        // Listeners are removed before cancel so a reset does not trigger a stop. They are added
        // back afterwards, so a later startProgress still requests a stop when it ends.
        val savedListeners = progressAnimator?.listeners?.let { ArrayList(it) }
        progressAnimator?.removeAllListeners()
        progressAnimator?.cancel()
        savedListeners?.forEach { progressAnimator?.addListener(it) }
        // cancel() leaves the bar where it stopped, so it is moved back off-screen explicitly.
        v_record_progress?.translationX = -screenWidth.toFloat()
    }
}
