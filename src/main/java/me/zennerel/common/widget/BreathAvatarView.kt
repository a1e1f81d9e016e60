package me.zennerel.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import de.hdodenhof.circleimageview.CircleImageView

/**
 * A round avatar with a coloured ring behind it that swells and fades once ("breathes") while the
 * user speaks.
 */
class BreathAvatarView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    val circleImageView: CircleImageView? = CircleImageView(context)
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * 0 when still, up to 1 at the widest point of a breath.
     */
    private var breath = 0f
    private var breathing = false
    private var breathAnimator: android.animation.ValueAnimator? = null

    init {
        setWillNotDraw(false)
        val size = LayoutParams.MATCH_PARENT
        addView(circleImageView, LayoutParams(size, size, Gravity.CENTER))
        circleImageView?.scaleX = 0.8f
        circleImageView?.scaleY = 0.8f
        circleImageView?.setPadding(0, 0, 0, 0)
    }

    fun setAvatarBorderColor(color: Int) {
        circleImageView?.borderColor = color
    }

    fun setCircleBaseColor(color: Int) {
        circlePaint.color = color
        invalidate()
    }

    /**
     * One breath of 800 ms; a call while breathing is ignored.
     */
    fun startBreathing() {
        if (breathing) return
        breathing = true
        val animator = android.animation.ValueAnimator.ofFloat(0f, 1f, 0f)
        breathAnimator = animator
        animator.duration = 800
        animator.addUpdateListener {
            breath = it.animatedValue as Float
            invalidate()
        }
        animator.addListener(object : android.animation.AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: android.animation.Animator) {
                breathing = false
                breath = 0f
                invalidate()
            }
        })
        animator.start()
    }

    /**
     * Ends a breath under way at once; the ring disappears.
     */
    fun stopBreathing() {
        breathAnimator?.cancel()
    }

    fun resetBreathing() {
        stopBreathing()
    }

    override fun onDraw(canvas: Canvas) {
        if (breath > 0f) {
            val radius = Math.min(width, height) / 2f
            circlePaint.alpha = ((1f - breath) * 255).toInt()
            canvas.drawCircle(width / 2f, height / 2f, radius * (0.8f + 0.2f * breath), circlePaint)
        }
        super.onDraw(canvas)
    }
}
