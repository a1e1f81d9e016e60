/*
 * Plays a frame-by-frame animation by posting one Runnable per frame that sets the view
 * background, looping over the frame array until a gift-dependent frame count is passed.
 * startAnimation picks that count and the delay, then starts the chain with playFrame. Each
 * Runnable posts the next one, and isRunning, frameIndex and frameRunnable are shared by all of
 * them. The listener gets prepare() when the count is passed or when the view is detached, and
 * recycle() when a new animation starts.
 */
package me.zennerel.live.widget

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

import app.base.Bindable
import app.base.FrameAnimationView

class GameAnimImageView : AppCompatImageView, FrameAnimationView {
    override fun clearAnimation() {
        super.clearAnimation()
        isRunning = false
    }

    private var listener: Bindable? = null

    private lateinit var frameRes: IntArray
    private var frameIndex = 0
    private var isRunning = false
    private var frameRunnable: Runnable? = null
    private var frameInterval = 100 // 帧动画的间隔，16ms为约1秒60次

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    }

    private var lastFrame = 900

    override fun onDetachedFromWindow() {
        listener?.prepare()
        frameRunnable?.let {
            removeCallbacks(it)
            frameRunnable = null
        }
        isRunning = false
        super.onDetachedFromWindow()
    }

    override fun setAnimationListener(listener: Bindable) {
        this.listener = listener
    }

    fun setRunning(isRunning: Boolean) {
        this.isRunning = isRunning
    }

    fun isRunning() = isRunning

    /**
     * The gift id decides how many frames are played and the interval between them.
     */
    override fun startAnimation(frames: IntArray?, showGiftId: Int) {
        // Calls with null frames, or made while a chain is running, are ignored; gift ids other
        // than 30 to 33 keep the previous lastFrame and frameInterval.
        if (frames != null && !isRunning) {
            this.frameRes = frames
            frameRunnable?.let {
                removeCallbacks(it)
                frameRunnable = null
            }
            isRunning = true
            when (showGiftId) {
                30 -> {
                    lastFrame = frames.size - 1
                    frameInterval = 100
                }
                31 -> {
                    lastFrame = frames.size - 1
                    frameInterval = 100
                }
                32 -> {
                    // Example: with 5 frames this gives lastFrame 16 at 150 ms. Playback stops
                    // only once frameIndex exceeds lastFrame, so 18 frames are shown: the array
                    // loops three times plus three more frames.
                    lastFrame = (frames.size - 1) * 4
                    frameInterval = 150
                }
                33 -> {
                    lastFrame = (frames.size - 1) * 3
                    frameInterval = 100
                }
            }
            listener?.recycle()
            frameIndex = 0
            playFrame(0, true)
        }
    }

    fun playFrame(index: Int, immediate: Boolean = false) {
        frameRunnable = Runnable {
            // The frame is set before the running check, so after isRunning turns false one
            // pending frame is still drawn before the chain ends.
            setBackgroundResource(frameRes[index])
            if (!isRunning) {
                return@Runnable
            }
            if (lastFrame < frameIndex) {
                setRunning(false)
                listener?.prepare()
            } else {
                frameIndex++
                playFrame(
                    if (index + 1 > frameRes.size - 1) {
                        0
                    } else {
                        index + 1
                    }
                )
            }
        }
        postDelayed(frameRunnable, if (immediate) 0 else frameInterval.toLong())
    }
}
