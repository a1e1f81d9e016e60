/*
 * An abstract base for call screens that run immersive, without a toolbar, and fade out on finish.
 * onCreate makes the status bar translucent before the parent sets up the screen, then sets the
 * pending call in CallState to null. A wake lock, which stays null unless a subclass assigns it,
 * is acquired on every resume and released on destroy. Subclasses must implement fullscreen
 * switching and the calling background, and may override onUserLeave to react when the user
 * leaves.
 */
package app.call.base

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import app.base.BaseWebActivity
import app.call.R
import app.call.DrawableRes
import app.core.CallState
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/**
 * Base activity shared by the call screens.
 */
abstract class BaseCallActivity : BaseWebActivity() {
    var wakeLock: PowerManager.WakeLock? = null

    override fun useImmersiveMode(): Boolean {
        return true
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish() so the fade replaces the default exit animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    abstract fun setFullscreen(fullscreen: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the window flags are set before the parent builds the
        // screen.
        setTransparentStatusBar()
        super.onCreate(savedInstanceState)
        CallState.setPendingCall(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseWakeLock()
    }

    override fun onResume() {
        super.onResume()
        // acquireWakeLock skips a lock that is already held, so repeated resumes do not stack
        // acquisitions.
        acquireWakeLock()
    }

    open fun onUserLeave() {
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Forwards the system hint to the overridable onUserLeave hook, which does nothing by
        // default.
        onUserLeave()
    }

    /**
     * Uses the same default drawable for loading, failure and a null model; it skips the memory
     * cache and keeps only source data on disk.
     */
    val requestOptions: RequestOptions = RequestOptions()
        .placeholder(DrawableRes.call_bg_default)
        .error(DrawableRes.call_bg_default)
        .fallback(DrawableRes.call_bg_default)
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.DATA)
        .dontAnimate()

    private val requestOptionsAvatar: RequestOptions = RequestOptions()
        .placeholder(R.color.zennerel_color_c11)
        .error(R.color.zennerel_color_c11)
        .fallback(R.color.zennerel_color_c11)
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.DATA)
        .dontAnimate()

    abstract fun setCallingBg(avatar: String?)

    val isLollipopOrLater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    fun setTransparentStatusBar() {
        if (isLollipopOrLater) {
            val window = window
            window.statusBarColor = Color.parseColor("#20000000")
            // Lets content lay out behind the status bar while keeping insets stable.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    fun acquireWakeLock() {
        // A null lock makes the comparison false, so nothing is acquired.
        if (wakeLock?.isHeld == false) {
            wakeLock?.acquire()
        }
    }

    fun releaseWakeLock() {
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
    }
}
