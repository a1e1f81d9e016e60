/*
 * Shows a hand that bobs up and down and a ripple that pulses in scale, both looping until
 * cancelled. The constructors inflate the layout into this view. startAnimations builds both
 * animators on its first call and restarts the same ones on later calls, and findCachedView
 * memoizes the child lookups the animators target.
 */
package me.zennerel.live.widget

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import me.obvenia.peiwo.R.layout as LayoutIds
import app.drawable.ViewIds

import java.util.HashMap

/**
 * A custom view with a hand and ripple animation that suggests
 * users that it's a button.
 */
class GuideClickView : FrameLayout {
    private var viewCache: HashMap<Int, View>? = null

    private var rippleAnimator: AnimatorSet? = null
    private var handAnimator: ObjectAnimator? = null

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    fun init(context: Context?, attrs: AttributeSet?, defStyle: Int = 0) {
        // attachToRoot is true, so the hand and ripple images become children of this view and
        // findCachedView can find them.
        LayoutInflater.from(context).inflate(LayoutIds.live_guide_click_view, this, true)
    }

    /**
     * Cancelling leaves the animators in place, so a later startAnimations restarts them without
     * rebuilding.
     */
    fun cancelAnimations() {
        handAnimator?.cancel()
        rippleAnimator?.cancel()
    }

    fun startAnimations() {
        if (handAnimator == null) {
            // The hand moves 16 px up over 768 ms, then back, forever, at constant speed.
            handAnimator = ObjectAnimator.ofFloat(findCachedView(ViewIds.iv_guide_hand) as ImageView?,
                    View.TRANSLATION_Y, 0.0f, -16.0f)
            handAnimator?.let {
                it.duration = 768
                it.repeatCount = ObjectAnimator.INFINITE
                it.repeatMode = ObjectAnimator.REVERSE
                it.interpolator = LinearInterpolator()
            }
        }
        if (rippleAnimator == null) {
            // Two animators scale the ripple from 1.0 to 1.28 on each axis; played together with
            // equal timing, they keep it round.
            val rippleAnimatorX = ObjectAnimator.ofFloat(findCachedView(ViewIds.iv_guide_ripple) as ImageView?,
                    View.SCALE_X, 1.0f, 1.28f)
            val rippleAnimatorY = ObjectAnimator.ofFloat(findCachedView(ViewIds.iv_guide_ripple) as ImageView?,
                    View.SCALE_Y, 1.0f, 1.28f)
            rippleAnimator = AnimatorSet()
            with(rippleAnimatorX) {
                duration = 768
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
            }
            with(rippleAnimatorY) {
                duration = 768
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
            }
            rippleAnimator?.playTogether(rippleAnimatorX, rippleAnimatorY)
            rippleAnimator?.interpolator = LinearInterpolator()
        }
        handAnimator?.start()
        rippleAnimator?.start()
    }

    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // A missing id is stored as null, which reads back as null, so that lookup repeats on the
        // next call.
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
