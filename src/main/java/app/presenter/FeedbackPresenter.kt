/*
 * Opens the feedback activity once the camera permission is held. When the permission is missing
 * it requests it with code 2310 and returns, and onPermissionResult calls openFeedback again.
 * Before opening, it attaches the user id, the current time as login time and an empty visit path
 * as extra info. It then posts a FeedbackReadEvent.
 */
package app.presenter

import android.Manifest
import android.app.Activity
import android.support.v4.app.ActivityCompat
import app.base.BasePresenter
import app.core.SettingsStore
import app.event.EventBus
import app.util.PermissionUtils
import app.util.TimeFormatter
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import me.zennerel.core.event.FeedbackReadEvent
import org.json.JSONException
import org.json.JSONObject

/** Opens the feedback page for the network-error and system-message screens. */
class FeedbackPresenter : BasePresenter<Activity> {

    constructor(activity: Activity) : super(activity)

    override fun onPermissionResult(requestCode: Int) {
        // 2310: camera permission request
        if (requestCode == 2310) {
            openFeedback()
        }
    }

    fun openFeedback() {
        view?.let {
            if (!PermissionUtils.hasAllPermissions(it, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.CAMERA), 2310)
                return
            }
        }

        val extInfo = JSONObject()
        // A JSONException is only printed; the object is still sent with whatever keys were put
        // before the failure.
        try {
            extInfo.put("userid", SettingsStore.userId)
            extInfo.put("loginTime", TimeFormatter.getCurrentTime())
            extInfo.put("visitPath", "")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        FeedbackAPI.setAppExtInfo(extInfo)
        FeedbackAPI.openFeedbackActivity()
        // Posted right after launching the feedback screen, not when the user returns from it.
        EventBus.getDefault().post(FeedbackReadEvent())
    }
}
