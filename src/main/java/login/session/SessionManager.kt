package login.session

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import app.core.AppState
import app.core.CallState
import app.core.SettingsStore
import app.db.BriteDBHelperHolder
import app.cache.user.AccountRepository
import app.cache.user.UserDao
import app.im.tim.TimManager
import app.activitystack.navigate
import app.event.EventBus
import app.model.types.ChannelScene
import app.packet.CoreServiceConnector
import app.util.PrefsUtils
import app.ui.CustomToast
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.bugtags.library.Bugtags
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMManager
import com.xiaomi.mipush.sdk.MiPushClient
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import me.zennerel.core.event.LogoutEvent
import me.zennerel.core.model.setting.NotificationSettings
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.service.SynchronizeService
import timber.log.Timber

/**
 * Manager responsible for session state, user caching and third-party SDK restoration.
 */
class SessionManager {
    /**
     * Helper providing various session-related utilities.
     */
    companion object SessionHelper {
        /**
         * Cancels all active notifications from the notification manager.
         */
        fun cancelNotifications() {
            // Failures from cancelAll are only logged, so logout carries on even if clearing
            // notifications throws.
            val notificationManager = AppState.application
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            try {
                notificationManager.cancelAll()
            } catch (e: Exception) {
                Timber.e(e.message)
            }
        }

        /**
         * Restores the user's session state from storage after login.
         */
        fun restoreUserState(context: Context) {
            // The key is scoped by the current SettingsStore.userId, so the user id must be set
            // before this runs. An absent value reads as an empty string.
            val pushSettingsJson = PrefsUtils.getUserString(
                context,
                SettingsStore.userId,
                "push_str",
                ""
            )
            // If parsing throws or yields null, the existing notificationSettings are kept
            // unchanged.
            var settings: NotificationSettings? = null
            try {
                settings = JSON.parseObject(pushSettingsJson, NotificationSettings::class.java)
            } catch (e: JSONException) {
                Timber.d(e)
            }
            if (settings != null) {
                SettingsStore.notificationSettings = settings
            }
            TimManager.loginTim(
                SettingsStore.userId, true, ImLoginCallback()
            )
            SettingsStore.syncRemarks()
            Bugtags.setUserData("uid", SettingsStore.userId.toString())
            SensorsDataAPI.sharedInstance(context).login(
                SettingsStore.userId.toString()
            )
        }

        /**
         * Performs the actual logout operations, stopping services and clearing data.
         */
        fun logout2() {
            // Order matters: the login-state update and the tim_token write below both read
            // SettingsStore.userId, so they must run before setUserId(0) clears it.
            CallState.setCallState(false, ChannelScene.DEFAULT, null)
            CoreServiceConnector.hangUp()
            val service = AppState.application
            service.stopService(Intent(service, SynchronizeService::class.java))
            // Both repository calls are started and not awaited. Their results (and errors: the
            // databases are closed below) arrive on the main thread and are discarded.
            AccountRepository.updateLoginState(SettingsStore.userId, 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }, { })
            AccountRepository.deleteHiddenAccounts()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }, { })
            SensorsDataAPI.sharedInstance(service).logout()
            PrefsUtils.putUserString(
                AppState.application, SettingsStore.userId,
                "tim_token", ""
            )
            SettingsStore.notificationSettings.turnoff()
            // From here on, per-user lookups keyed by userId resolve to user 0.
            SettingsStore.userId = 0
            SettingsStore.accessToken = ""
            TIMManager.getInstance().logout(EmptyImCallback())
            EventBus.getDefault().post(LogoutEvent())
            cancelNotifications()
            BriteDBHelperHolder.holder.closeDatabases()
            Bugtags.removeAllUserData()
            CustomToast.cancelAll()
            // Push unregistration happens only when MiPushClient reports that MIUI push is in use
            // on this device.
            if (MiPushClient.shouldUseMIUIPush(AppState.application)) {
                MiPushClient.unregisterPush(AppState.application)
            }
        }

        /**
         * Currently cached verification code.
         */
        private var verifyCode: String? = null

        /**
         * Returns the cached verification code.
         */
        fun getVerifyCode(): String? = verifyCode

        /**
         * Caches a new verification code for later use.
         */
        fun setVerifyCode(code: String?) {
            // This cached value is shared with SmsCodeObserver, which compares against it so it
            // does not post the same code twice.
            verifyCode = code
        }

        /**
         * A logged-in user keeps their own saved token when a login, exchange or reset for an
         * account does not complete.
         */
        fun restoreSavedToken() {
            if (AppState.isLoggedIn) {
                SettingsStore.accessToken =
                    PrefsUtils.getUserString(AppState.application, SettingsStore.userId, "accessToken", "")
            }
        }

        /**
         * Logs out the user and restarts the app at the welcome screen.
         */
        fun logoutAndRestart() {
            // Logout finishes before navigation. The clear-task flag drops the existing back
            // stack, so the welcome screen becomes the only task root.
            logout2()
            navigate(
                AppState.application,
                "/app/WelcomeActivity",
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        }

        /**
         * Converts a push type code; unknown codes map to -1.
         */
        fun toPushType(apiPushType: Int): Int {
            // Codes 4 and 5 both map to 4, and 6 maps to 5. Any code not listed, such as 7 or 0,
            // yields -1.
            when (apiPushType) {
                1 -> return 1
                2 -> return 2
                3 -> return 3
                4 -> return 4
                5 -> return 4
                6 -> return 5
                8 -> return 8
                9 -> return 9
                else -> return -1
            }
        }

        /**
         * Initializes the current user session using the provided user model or from the database.
         */
        @SuppressLint("CheckResult")
        fun setUpCurrentUser(model: PWUserModel?) {
            // With no model, the session is rebuilt from the database and restored only when the
            // stored state is 1. A non-null model is not read; it triggers a restore from the
            // current session directly.
            if (model == null) {
                AccountRepository.queryLoggedInUserId()
                    .flatMap(UidTokenMapper)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(LoginResultConsumer, ErrorIgnoringConsumer)
            } else {
                restoreUserState(AppState.application)
            }
        }

        /**
         * IM login callback handling success and error results.
         */
        class ImLoginCallback : TIMCallBack {
            override fun onError(code: Int, desc: String?) {
                Timber.d("tim login error")
            }
            override fun onSuccess() {
                Timber.d("tim login success")
                // Live groups are left right after every successful IM login, including a restore.
                TimManager.quitLiveGroups()
            }
        }

        /**
         * Empty IM callback used when logging out.
         */
        class EmptyImCallback : TIMCallBack {
            override fun onError(code: Int, desc: String?) { }
            override fun onSuccess() { }
        }

        /**
         * Maps a user ID to session information from the database.
         */
        object UidTokenMapper : Function<Int, Observable<Int>> {
            override fun apply(uid: Int): Observable<Int> {
                // The user id is set first because the access-token lookup below is keyed by
                // SettingsStore.userId. Both values stay set even if the returned state is not 1.
                SettingsStore.userId = uid
                SettingsStore.accessToken = 
                    PrefsUtils.getUserString(
                        AppState.application,
                        SettingsStore.userId,
                        "accessToken",
                        ""
                    )
                
                return UserDao.getState()
            }
        }

        /**
         * Consumer handling the result after the user ID is mapped.
         */
        object LoginResultConsumer : Consumer<Int?> {
            override fun accept(integer: Int?) {
                // Only a state of exactly 1 restores the session. Null or any other value leaves
                // it as set by UidTokenMapper.
                if (integer != null && integer == 1) {
                    SessionManager.restoreUserState(AppState.application)
                }
            }
        }

        /**
         * Error consumer that intentionally ignores the error.
         */
        object ErrorIgnoringConsumer : Consumer<Throwable> {
            /**
             * Errors from the logged-in-user lookup are dropped, so a failed restore leaves the
             * app logged out without notice.
             */
            override fun accept(throwable: Throwable?) { }
        }
    }
}
