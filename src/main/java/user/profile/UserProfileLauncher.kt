/*
 * Starts navigation to the route /user/UserInfoActivity through ARouter, carrying profile
 * arguments in a Bundle, and records an accessPersonalProfile analytics event after each launch.
 * Callers get an instance from fromActivity or fromFragment, chain the with methods, then call the
 * navigate method that matches the source they passed in. The companion reads the same extra keys
 * back from an incoming Intent, with the same defaults the analytics event uses.
 */
package user.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.alibaba.android.arouter.launcher.ARouter
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.LinkedList

class UserProfileLauncher {

    companion object ChatSessionFactory {
        /**
         * Weak references let finished activities be garbage collected. pushActivity appends at
         * the tail, and an entry whose activity is gone stays in the list as an empty reference.
         */
        val activityStack = LinkedList<WeakReference<Activity>>()

        /**
         * Mutable codes shared by all callers. A launch uses a request code only when
         * withRequestCode is called.
         */
        var requestCodeProfile = 16
        var requestCodeFollow = 17
        var requestCodeReport = 18


        fun fromActivity(activity: Activity): UserProfileLauncher = UserProfileLauncher(activity)

        fun fromFragment(fragment: Fragment): UserProfileLauncher = UserProfileLauncher(fragment)


        fun pushActivity(activity: Activity) {
            val activityHolderWeak = WeakReference<Activity>(activity)
            val localStack = activityStack
            localStack.offer(activityHolderWeak)
        }

        fun getTuidExtra(intent: Intent?): Int {
            // Returns 0 both when the intent is null and when it has no tuid extra.
            return intent?.getIntExtra("tuid", 0) ?: 0
        }

        fun getFromExtra(intent: Intent?): String? {
            return intent?.getStringExtra("from")
        }


        fun getOriginExtra(intent: Intent?): String? {
            return intent?.getStringExtra("origin")
        }



        fun getPositionExtra(intent: Intent?): Int {
            // Returns -1 both for a null intent and for a missing position extra.
            return intent?.getIntExtra("position",-1 ) ?: -1
        }

        fun getGreetingSourceExtra(intent: Intent?): String? {
            return intent?.getStringExtra("greeting_source")
        }

    }

    /**
     * Holds every with value under the keys the companion getters read. Setting the same key twice
     * keeps the last value.
     */
    private var arguments = Bundle()
    private var requestCode: Int = 0
    /**
     * The has fields tell an unset value apart from a value of 0. Flags and a request code are
     * applied only when their with method was called.
     */
    private var hasRequestCode = false

    private var flags: Int = 0
    private var hasFlags = false

    /**
     * The constructor sets only one of the two references. The navigate method for the other
     * source then finds null and does nothing.
     */
    private var activityRef: WeakReference<Activity>? = null

    private var fragmentRef: WeakReference<Fragment>? = null

    constructor(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    constructor(fragment: Fragment) {
        fragmentRef = WeakReference(fragment)
    }

    fun withGreetingSource(greetingSource:String): UserProfileLauncher{
        arguments.putString("greeting_source", greetingSource)
        return this
    }

    fun withTuid(tuid: Int): UserProfileLauncher {
        arguments.putInt("tuid", tuid)
        return this
    }

    fun withFrom(from: String?): UserProfileLauncher {
        arguments.putString("from", from)
        return this
    }

    fun withOrigin(origin: String): UserProfileLauncher {
        arguments.putString("origin", origin)
        return this
    }

    fun withPosition(position: Int): UserProfileLauncher {
        arguments.putInt("position", position)
        return this
    }

    fun withFlags(flags: Int): UserProfileLauncher {
        hasFlags = true
        this.flags = flags
        return this
    }

    fun withRequestCode(requestCode: Int): UserProfileLauncher {
        hasRequestCode = true
        this.requestCode = requestCode
        return this
    }

    fun navigateFromFragment() {
        val fragment = fragmentRef?.get()
        // requireActivity throws IllegalStateException when the fragment is not attached. If the
        // fragment has been collected, fragment is null and the launch is skipped.
        val activity = fragment?.requireActivity()
        if (activity != null) {
            val postcard = ARouter.getInstance().build("/user/UserInfoActivity")
                    .with(arguments)
            if (hasFlags) {
                postcard.withFlags(flags)
            }
            if (hasRequestCode) {
                // The request code is passed together with the host activity, not the fragment.
                postcard.navigation(activity, requestCode)
            } else {
                postcard.navigation(activity)
            }
            trackAccess(fragment?.context)
        }
    }

    fun navigateFromActivity() {
        val activity = activityRef?.get()
        if (activity != null) {
            val postcard = ARouter.getInstance().build("/user/UserInfoActivity")
                    .with(arguments)
            if (hasFlags) {
                postcard.withFlags(flags)
            }
            if (hasRequestCode) {
                postcard.navigation(activity, requestCode)
            } else {
                postcard.navigation(activity)
            }
            trackAccess(activity)
        }
    }
    /**
     * Runs the same steps as navigateFromActivity.
     */
    fun navigateFromActivityAgain() {
        val activity = activityRef?.get()
        if (activity != null) {
            val postcard = ARouter.getInstance().build("/user/UserInfoActivity")
                    .with(arguments)
            if (hasFlags) {
                postcard.withFlags(flags)
            }
            if (hasRequestCode) {
                postcard.navigation(activity, requestCode)
            } else {
                postcard.navigation(activity)
            }
            trackAccess(activity)
        }
    }

    /**
     * Sends the current Bundle values with the same defaults the getters use. A launch without
     * withTuid reports clickee_id 0, and one without withPosition reports position_num -1. A
     * JSONException skips the event.
     */
    private fun trackAccess(context: Context?) {
        try {
            val params = JSONObject().apply {
                put("clickee_id", arguments.getInt("tuid", 0))
                put("source", arguments.getString("from"))
                put("position_num", arguments.getInt("position", -1))
            }
            SensorsDataAPI.sharedInstance(context).track("accessPersonalProfile", params)
        } catch (e: JSONException) {
        }
    }
}
