package app.base

/**
 * A view that plays a frame animation (the chat's dice and game results): the listener's prepare
 * runs when the animation is over.
 */
interface FrameAnimationView {
    fun setAnimationListener(listener: Bindable)

    fun startAnimation(frames: IntArray?, showGiftId: Int)
}
