/*
 * Builds an extras Bundle that holds an optional ad under "ad" and a MainBundle under "mb", then
 * navigates to the main screen. The companion helpers check, read and remove those same keys on
 * the receiving Intent. Instances come only from create(), and each setter returns the launcher
 * for chaining before launch.
 */
package app.main.launch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.activitystack.navigate
import app.core.AppState
import app.event.EventBus
import me.zennerel.core.event.user.SwitchAccountEvent
import me.zennerel.core.model.main.ADs
import me.zennerel.core.model.main.MainBundle

class MainLauncher private constructor() {
    private var ad: ADs.AD? = null

    private var mainBundle: MainBundle? = null

    fun setAd(ad: ADs.AD?): MainLauncher {
        this.ad = ad
        return this
    }

    fun setMainBundle(mainBundle: MainBundle?): MainLauncher {
        this.mainBundle = mainBundle
        return this
    }

    /**
     * Does nothing for a null activity. A null ad or MainBundle leaves its key out, so the
     * matching has-check returns false.
     */
    fun launch(activity: Activity?) {
        if (null == activity) {
            return
        }
        Bundle().apply {
            ad?.let { putParcelable("ad", it) }
            mainBundle?.let { putParcelable("mb", it) }
            // While AppState.isLoggedIn is set, an account switch is announced and the flag is
            // cleared. NEW_TASK with CLEAR_TASK then replaces the whole task with the main screen;
            // otherwise plain navigation is used.
            if (AppState.isLoggedIn) {
                EventBus.getDefault().post(SwitchAccountEvent())
                AppState.isLoggedIn = false
                activity.navigate(
                        "/app/MainActivity",
                        this,
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
            } else {
                activity.navigate("/app/MainActivity", this)
            }
        }
    }

    companion object {

        fun create(): MainLauncher {
            return MainLauncher()
        }

        fun hasAdExtra(data: Intent?): Boolean {
            return data?.hasExtra("ad") ?: false
        }

        fun getAdExtra(data: Intent?): ADs.AD? {
            return data?.getParcelableExtra("ad")
        }

        fun removeAdExtra(data: Intent?) {
            if (null != data) {
                data.removeExtra("ad")
            }
        }

        fun hasMainBundleExtra(data: Intent?): Boolean {
            return data?.hasExtra("mb") ?: false
        }

        fun getMainBundleExtra(data: Intent?): MainBundle? {
            return data?.getParcelableExtra("mb")
        }

        fun removeMainBundleExtra(data: Intent?) {
            if (null != data) {
                data.removeExtra("mb")
            }
        }
    }
}
