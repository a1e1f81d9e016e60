/*
 * Moves a call screen out of view, to the background or into a smaller window, and gates that on
 * the system overlay permission. Minimizing goes through closeCallView, which runs the subclass
 * hook onCallStart before it changes the task, the transition or the wake lock. The permission
 * helpers open the system settings page under request code 2309. handlePermissionRequest later
 * reads the live permission state and routes it to onPermissionGranted or onPermissionDenied.
 * Subclasses supply onCallStart and onCallStop, and may put their service binding in connection.
 */
package app.garrotor.presenter

import android.app.Activity
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.provider.Settings
import app.call.base.BaseCallActivity
import app.base.BasePresenter
import app.core.AppState
import me.zennerel.call.activity.CallSettingActivity
import me.zennerel.common.activity.WalletActivity

abstract class CallPresenter<T : BaseCallActivity>(view: T) : BasePresenter<T>(view) {

    /**
     * Kept here so a subclass can assign it and later unbind with the same instance; it stays null
     * until a subclass does.
     */
    var connection: ServiceConnection? = null

    /**
     * onCallStart runs before any view change, so the subclass hook still sees the activity on
     * screen. With animated false the zero transition removes the exit animation, and the wake
     * lock is released whichever flags are passed.
     */
    fun closeCallView(animated: Boolean, toBackground: Boolean) {
        onCallStart()
        if (toBackground) {
            getView()?.moveTaskToBack(true)
        }
        if (!animated) {
            getView()?.overridePendingTransition(0, 0)
        }
        getView()?.releaseWakeLock()
    }

    /**
     * Takes the same path as closeCallView, with no permission check.
     */
    fun minimizeCallView(animated: Boolean, toBackground: Boolean) {
        closeCallView(animated, toBackground)
    }

    /**
     * Without the overlay permission nothing is closed: the user is sent to the settings page and
     * the call view stays up.
     */
    fun minimizeCallViewChecked(animated: Boolean, toBackground: Boolean) {
        if (!hasOverlayPermission(getView())) {
            askForOverlayPermission(getView())
        } else {
            closeCallView(animated, toBackground)
        }
    }


    // 2309 is the request code of the overlay (floating window) permission
    override fun onPermissionGranted(requestCode: Int) {
        if (requestCode == 2309) {
            getView()?.setFullscreen(true)
        }
    }

    /**
     * Both outcomes return the screen to fullscreen; only the denied path also shows a toast.
     */
    override fun onPermissionDenied(requestCode: Int) {
        if (requestCode == 2309) {
            getView()?.showToastText("没有获得悬浮窗权限")
            getView()?.setFullscreen(true)
        }
    }

    /**
     * Only request code 3 retries the minimize, now without animation and to the background; any
     * other code is ignored.
     */
    fun onOverlayResult(requestCode: Int) {
        if (requestCode == 3) {
            minimizeCallViewChecked(false, true)
        }
    }

    open fun onResume() {

    }


    abstract fun onCallStart()

    abstract fun onCallStop()

    /**
     * restore call status
     */
    open fun restoreCall() {
        // The base restore only runs the subclass stop hook.
        onCallStop()
    }


    /**
     * The call part's CallSettingActivity: an album image becomes the call background (the running
     * call service uploads it), then this screen comes back.
     */
    fun openCallSetting() {
        // The intent carries action extra 1 and the caller's class name under from; nothing runs
        // when the view is gone.
        getView()?.let {
            it.startActivity(Intent(it, CallSettingActivity::class.java).putExtra("action", 1).putExtra("from", it.javaClass.name))
        }
    }

    /**
     * Minimizes without animation into the background before starting the wallet screen, so the
     * call view is out of sight while the wallet shows.
     */
    open fun openWallet() {
        if (!hasOverlayPermission(getView())) {
            askForOverlayPermission(getView())
        } else {
            minimizeCallView(false, true)
            getView()?.startActivity(Intent(getView(), WalletActivity::class.java))
        }
    }

    /**
     * With the permission the view is minimized with animation but kept in its task; without it
     * only a toast is shown.
     */
    fun showNotificationHint() {
        if (hasOverlayPermission(getView())) {
            minimizeCallView(true, false)
        } else {
            getView()?.showToastText("通知栏中查看“当前通话”")
        }
    }

    fun hasOverlayPermission(activity: Activity?): Boolean {
        // A null activity counts as no permission. Below Android M this permission is granted at
        // install, so the check passes without asking the system.
        return activity != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity))
    }

    /**
     * Opens the system page for the floating-window permission; the result comes back to the
     * activity under request code 2309.
     */
    fun askForOverlayPermission(activity: Activity?) {
        // Returns quietly for a null activity or a pre-M device, where there is no settings page
        // to open.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
        activity.startActivityForResult(intent, 2309)
    }

    /**
     * Reports the state of the floating-window permission after its system page returns.
     */
    fun handlePermissionRequest(activity: Activity?, permission: String?, requestCode: Int) {
        if (hasOverlayPermission(activity)) {
            onPermissionGranted(requestCode)
        } else {
            onPermissionDenied(requestCode)
        }
    }

    fun isApplicationBroughtToBackground(activity: Activity?): Boolean {
        return !AppState.isForeground
    }

    fun moveToFront(activity: Activity?) {
        // REORDER_TO_FRONT brings an existing instance of the same activity class to the top of
        // its task instead of creating another.
        activity?.startActivity(Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    fun isActivityAlive(activity: BaseCallActivity?): Boolean {
        // A null activity is reported as not alive.
        return activity != null && activity.isActivityAlive(activity)
    }

    open fun onActivityGone(activity: BaseCallActivity?) {
    }

    /**
     * Only request code 2309 is handled, and nothing is asked of the system here: the current
     * overlay state is read again and reported.
     */
    fun requestPermission(permission: String?, requestCode: Int) {
        if (requestCode == 2309) {
            handlePermissionRequest(getView(), permission, requestCode)
        }
    }

}
