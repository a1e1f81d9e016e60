/*
 * Keeps AppState's top activity current on create, start and resume, and reacts to a few specific
 * screens. Creating MainActivity connects CoreServiceConnector and sets
 * ObveniaApp.app.isInitialized, and destroying it clears the flag. Resuming any screen except
 * CallInActivity cancels all notifications. The started-activity counter calls onAppForeground and
 * reconnects the core service when it goes from 0 to 1, and calls onAppBackground when it goes
 * from 1 to 0.
 */
package app.bootstrap

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.core.AppState
import app.packet.CoreServiceConnector
import me.obvenia.peiwo.ObveniaApp
import me.obvenia.peiwo.main.activity.MainActivity
import me.zennerel.call.activity.CallInActivity
import timber.log.Timber

/**
 * Counts started activities in AppState.startedActivityCount (read by AppState.isBackground) to
 * find foreground and background transitions. Lifecycle callbacks arrive on the main thread, so the
 * counter is not synchronized.
 */
class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        AppState.setTopActivity(activity)
        Timber.i("application activity %s created", activity.javaClass.simpleName)
        // Matched by simple class name, ignoring case, so the package of the activity is not
        // considered.
        if (activity.javaClass.simpleName.equals(MainActivity::class.java.simpleName, ignoreCase = true)) {
            CoreServiceConnector.connect()
            ObveniaApp.app.isInitialized = true
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        Timber.i("application activity %s destroyed", activity.javaClass.simpleName)
        if (activity.javaClass.simpleName.equals(MainActivity::class.java.simpleName, ignoreCase = true)) {
            ObveniaApp.app.isInitialized = false
        }
    }

    override fun onActivityPaused(activity: Activity) {
        Timber.i("application activity %s paused", activity.javaClass.simpleName)
    }

    override fun onActivityResumed(activity: Activity) {
        AppState.setTopActivity(activity)
        Timber.i("application activity %s resumed", activity.javaClass.simpleName)
        if (!activity.javaClass.simpleName.equals(CallInActivity::class.java.simpleName, ignoreCase = true)) {
            ObveniaApp.app.cancelAllNotifications()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStarted(activity: Activity) {
        AppState.setTopActivity(activity)
        Timber.i("application activity %s started", activity.javaClass.simpleName)
        // When one activity opens another, Android starts the new one before stopping the old one.
        // The count goes 1, 2, 1 and neither transition fires. Only a start from 0, such as
        // returning from the background, reaches the foreground branch.
        AppState.startedActivityCount++
        if (AppState.startedActivityCount == 1) {
            ObveniaApp.app.onAppForeground()
            CoreServiceConnector.connect()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        Timber.i("application activity %s stopped", activity.javaClass.simpleName)
        AppState.startedActivityCount--
        if (AppState.startedActivityCount == 0) {
            ObveniaApp.app.onAppBackground()
        }
    }

}
