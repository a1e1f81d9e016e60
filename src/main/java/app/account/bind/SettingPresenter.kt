/*
 * Drives the main settings screen. loadSettings records the current user id, shows version state
 * from preferences, asks the feedback SDK for the unread count and posts a VersionEvent. Version
 * state comes from three preference values: checkUpdate refreshes them from the server and clears
 * the new-version badge, while loadVersionInfo only reads them. Logout goes through confirmLogout,
 * which blocks during a call and asks for confirmation before logout sends its request. Feedback
 * needs the camera permission; if it is missing, the permission is requested with code 2310, and
 * onPermissionResult reopens feedback for that code.
 */
package app.account.bind

import android.Manifest
import android.content.Intent
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import app.base.BasePresenter
import app.core.CallState
import app.core.SettingsStore
import app.event.EventBus
import app.event.JsonRxTransformers
import app.api.ApiClient
import app.net.params.RequestParams
import app.util.PermissionUtils
import app.util.PrefsUtils
import app.util.TimeFormatter
import login.session.SessionManager
import me.obvenia.peiwo.setting.activity.AboutUsActivity
import me.obvenia.peiwo.setting.activity.AccountInfoActivity
import me.obvenia.peiwo.setting.activity.CallSettingActivity
import me.obvenia.peiwo.setting.activity.MessageSettingActivity
import me.obvenia.peiwo.setting.activity.SettingActivity
import me.obvenia.peiwo.setting.activity.UpdateAppActivity
import me.zennerel.core.event.FeedbackReadEvent
import me.zennerel.core.event.VersionEvent
import me.zennerel.core.model.setting.UpdateInfo
import me.zennerel.user.account.activity.SwitchAccountActivity
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class SettingPresenter(activity: SettingActivity) : BasePresenter<SettingActivity>(activity) {

    /**
     * Sent to the feedback SDK as userid; it stays 0 until loadSettings or setUserId runs.
     */
    private var userId: Int = 0

    /**
     * Only 2310, the request code used in openFeedback, is handled: a result for it runs
     * openFeedback again, and other codes are ignored.
     */
    override fun onPermissionResult(requestCode: Int) {
        when (requestCode) {
            2310 -> {
                openFeedback()
            }
        }
    }

    fun setUserId(userId: Int) {
        this.userId = userId
    }

    fun loadUnreadCount() {
        FeedbackAPI.getFeedbackUnreadCount(object : IUnreadCountCallback {
            // View changes are posted through runOnUiThread instead of being made directly in the
            // SDK callback. A count of zero or less hides the badge.
            override fun onSuccess(count: Int) {
                Timber.i("get feedback unread success : %d", count)
                if (count > 0) {
                    view?.runOnUiThread {
                        view?.setFeedbackUnreadCount(count)
                    }
                } else {
                    view?.runOnUiThread { view?.hideFeedbackUnread() }
                }
            }

            override fun onError(code: Int, msg: String?) {
                Timber.e("get feedback unread error : %d", code)
                view?.runOnUiThread { view?.hideFeedbackUnread() }
            }

        })

    }

    fun loadVersionInfo() {
        // Compares the stored targetVersion with the fixed code. A stored 300090 is shown and
        // enables the check, with the badge appearing only if showBadgeVersion is still below
        // 300090; a stored 0, or any value up to 300081, disables the check.
        val targetVersion = PrefsUtils.getInt2(view, "targetVersion", 0)
        view?.setVersionName("")
        // 300081 is the current version code
        if (300081 < targetVersion) {
            val showBadgeVersion = PrefsUtils.getInt2(view, "showBadgeVersion", 0)
            if (showBadgeVersion < targetVersion) {
                view?.showNewVersionBadge()
            }
            view?.setVersionInfo("" + targetVersion)
            view?.enableCheckVersion()
        } else {
            view?.setVersionInfo("\u5df2\u662f\u6700\u65b0\u7248\u672c")
            view?.disableCheckVersion()
        }
    }

    fun logout() {
        val params = RequestParams.create()
        // switch set to false is the only parameter sent with the logout request.
        params.put("switch", false)
        val body = params.toRequestBody()
        object : Observer<JSONObject> {
            override fun onSubscribe(d: Disposable) {
                view?.showLoading(false)
                disposables.add(d)
            }

            override fun onNext(json: JSONObject) {
                view?.dismissLoading()
                SessionManager.logoutAndRestart()
                view?.finish()
            }

            // Failure takes the same path as success, so the local session is ended and the app
            // restarted whether or not the server call succeeds.
            override fun onError(e: Throwable) {
                view?.dismissLoading()
                SessionManager.logoutAndRestart()
                view?.finish()
            }

            override fun onComplete() {}
        }.let {
            ApiClient.apiService.logoutAccount(body)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(it)
        }
    }

    fun confirmLogout() {
        // A call in progress stops logout before any dialog is shown.
        if (CallState.isInCall()) {
            view?.showToastText("\u6b63\u5728\u901a\u8bdd\u4e2d\uff0c\u4e0d\u53ef\u9000\u51fa\u767b\u5f55")
            return
        }
        // The dialog is built only while the view exists, and only the positive button leads to
        // logout.
        view?.let { settingActivity ->
            AlertDialog.Builder(settingActivity).setTitle("")
                .setMessage("\u9000\u51fa\u540e\u4f60\u5c06\u65e0\u6cd5\u6536\u5230\u522b\u4eba\u7684\u4fe1\u606f\uff0c\u522b\u4eba\u4e5f\u65e0\u6cd5\u627e\u5230\u4f60\uff0c\u662f\u5426\u7ee7\u7eed")
                .setPositiveButton("") { dialog, which -> logout() }.setNegativeButton("", null).create()
                .show()
        }
    }

    fun loadSettings() {
        setUserId(SettingsStore.userId)
        loadVersionInfo()
        loadUnreadCount()

        EventBus.getDefault().post(VersionEvent())
    }

    fun openAboutUs() {
        val intent = Intent(view, AboutUsActivity::class.java)
        view?.startActivity(intent)
    }

    fun openAccountInfo() {
        view?.startActivity(Intent(view, AccountInfoActivity::class.java))
    }

    fun openCallSettings() {
        view?.startActivity(Intent(view, CallSettingActivity::class.java))
    }

    fun openFeedback() {
        // When the camera permission is missing, the method returns right after requesting it; the
        // feedback screen opens later through onPermissionResult.
        if (!PermissionUtils.hasAllPermissions(view, Manifest.permission.CAMERA)) {
            // 没有权限则申请
            view?.let { settingActivity ->
                ActivityCompat.requestPermissions(settingActivity, arrayOf(Manifest.permission.CAMERA), 2310)
            }
            return
        }

        // Extra info for the feedback SDK. A JSONException is only printed, and any fields put
        // before it are still sent.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("userid", userId)
            jsonObject.put("loginTime", TimeFormatter.getTimestamp())
            jsonObject.put("visitPath", "")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        FeedbackAPI.setAppExtInfo(jsonObject)
        FeedbackAPI.openFeedbackActivity()

        // The unread state is cleared on screen and broadcast as soon as feedback opens, without
        // asking the SDK again.
        EventBus.getDefault().post(FeedbackReadEvent())
        view?.hideFeedbackUnread()
    }

    fun openMessageSettings() {
        view?.startActivity(Intent(view, MessageSettingActivity::class.java))
    }


    fun openSwitchAccount() {
        val intent = Intent(view, SwitchAccountActivity::class.java)
        view?.startActivity(intent)
    }

    fun checkUpdate() {
        object : Observer<UpdateInfo> {
            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onNext(updateInfo: UpdateInfo) {
                // All three preferences are written before the comparison. showBadgeVersion is set
                // to targetVersion, so loadVersionInfo no longer shows the badge for that version.
                PrefsUtils.putInt2(view, "minVersion", updateInfo.minVersion)
                PrefsUtils.putInt2(view, "targetVersion", updateInfo.targetVersion)
                PrefsUtils.putInt2(view, "showBadgeVersion", updateInfo.targetVersion)
                view?.hideNewVersionBadge()
                // Uses the same threshold as loadVersionInfo: a higher target opens
                // UpdateAppActivity with the UpdateInfo attached, and otherwise a toast is shown.
                if (300081 < updateInfo.targetVersion) {
                    val localIntent = Intent(view, UpdateAppActivity::class.java)
                    localIntent.putExtra("updateInfo", updateInfo)
                    localIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    view?.startActivity(localIntent)
                } else {
                    view?.showToastText("\u4f60\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c\u4e86")
                }
            }

            override fun onError(e: Throwable) {
                view?.showToastText("\u83b7\u53d6\u7248\u672c\u4fe1\u606f\u5931\u8d25")
            }

            override fun onComplete() {}
        }.let {
            ApiClient.apiService.fetchVersionInfo()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(it)
        }
    }
}
