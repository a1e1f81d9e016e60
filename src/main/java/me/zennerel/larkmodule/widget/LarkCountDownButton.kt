/*
 * Inflates a countdown layout and drains its v_progress child from 1 to 0 over a given duration,
 * with an image shown in iv_content. The animator is created on the first start and reused after
 * that. Stopping cancels the animator and resets the progress view.
 */
package me.zennerel.larkmodule.widget

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import app.prefs.R
import kotlinx.android.synthetic.main.lark_layout_countdown_button.view.*

class LarkCountDownButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                    defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private var animator: ValueAnimator? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.lark_layout_countdown_button, this)
    }

    fun startCountDown(duration: Long) {
        if (animator == null) {
            // ObjectAnimator drives "progress" by calling the matching setter, so v_progress must
            // expose setProgress taking a Float.
            animator = ObjectAnimator.ofFloat(v_progress, "progress", 1f, 0f).apply {
                interpolator = LinearInterpolator()
            }
        }
        // The values and duration are set again on every call, so each start runs from full to
        // empty over the newly given duration.
        animator?.setFloatValues(1f, 0f)
        animator?.duration = duration
        animator?.start()
    }

    fun setContentRes(resId: Int) {
        iv_content.setImageResource(resId)
    }

    fun stopCountDown() {
        // cancel() halts the animator wherever it is, so resetProgress is then called to put the
        // progress view back.
        animator?.cancel()
        v_progress.resetProgress()
    }
}
