/*
 * Handles application-wide reactions to bus events, location and version checks. Location is
 * requested as soon as the object is built. Nothing else runs until registerEventListeners is
 * called. That call subscribes on the main thread, sending version events to checkForUpdate,
 * PwError to handleGlobalError, token timeouts to handleTokenTimeout, and contact-sync and
 * TIM-login events to the nested listener objects. Every subscription, including the version
 * request and location stream, goes into the BasePresenter disposables() container, so disposing
 * it stops them all. Coordinates are kept as strings under geo_lat and geo_lon and are blanked
 * whenever they cannot be obtained.
 */
package app.bootstrap

import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.api.ApiClient
import app.base.BasePresenter
import app.core.AppState
import app.core.SettingsStore
import app.device.monitor.LocationHelper
import app.drawable.LiveEventHub
import app.event.EventBus
import app.event.JsonRxTransformers
import app.im.tim.TimManager
import app.ui.CustomToast
import app.util.PermissionUtils
import app.util.PrefsUtils
import com.baidu.location.BDLocation
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import im.chatmessage.ImCustomMessages
import lark.invite.LarkInviteHelper
import login.session.SessionManager
import me.obvenia.peiwo.ObveniaApp
import me.obvenia.peiwo.main.activity.WelcomeActivity
import me.obvenia.peiwo.setting.activity.UpdateAppActivity
import me.zennerel.common.activity.ServerDownActivity
import me.zennerel.core.event.FetchTimTokenAndLoginEvent
import me.zennerel.core.event.SyncContactCompleteEvent
import me.zennerel.core.event.TokenTimeoutEvent
import me.zennerel.core.event.VersionEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.setting.UpdateInfo
import me.zennerel.user.account.activity.SwitchAccountActivity
import me.zennerel.user.event.SwitchAccountTokenEvent
import timber.log.Timber

/**
 * 处理应用级业务，例如定位、版本更新和全局错误.
 */
class AppBootstrap(private val app: ObveniaApp) : BasePresenter<ObveniaApp>(app) {

    /**
     * Wall-clock time in ms of the last version request. Starting at 0 means the first check
     * always passes the 180000 ms throttle.
     */
    private var lastUpdateCheck: Long = 0

    init {
        // Location is requested when the bootstrap is constructed, and again by ObveniaApp.initQt
        // once the start-up permissions are granted.
        requestLocation(app)
    }

    /**
     * Each call adds a fresh set of subscriptions, so calling it twice makes every event handled
     * twice.
     */
    fun registerEventListeners() {
        val versionEventSubscription = EventBus.getDefault().observe(VersionEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<VersionEvent> {
                override fun accept(versionEvent: VersionEvent) {
                    checkForUpdate(versionEvent.showDialog)
                }
            })
        val pwErrorEventSubscription = EventBus.getDefault().observe(PwError::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<PwError> {
                override fun accept(pwError: PwError) {
                    handleGlobalError(pwError)
                }
            })
        val syncContactEventSubscription = EventBus.getDefault().observe(SyncContactCompleteEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(SyncContactCompleteListener)
        val tokenTimeoutEventSubscription = EventBus.getDefault().observe(TokenTimeoutEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<TokenTimeoutEvent> {
                override fun accept(tokenTimeoutEvent: TokenTimeoutEvent) {
                    handleTokenTimeout(tokenTimeoutEvent)
                }
            })
        val fetchTimTokenAndLoginEventSubscription = EventBus.getDefault().observe(FetchTimTokenAndLoginEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(FetchTokenLoginListener)
        disposables().add(versionEventSubscription)
        disposables().add(pwErrorEventSubscription)
        disposables().add(syncContactEventSubscription)
        disposables().add(tokenTimeoutEventSubscription)
        disposables().add(fetchTimTokenAndLoginEventSubscription)
        // The helpers get the same container, so their subscriptions end together with the ones
        // above.
        LarkInviteHelper.registerEvents(disposables())
        LiveEventHub.subscribeEvents(disposables())
        ImCustomMessages.subscribeGreetEvents(disposables())
    }

    /**
     * A timeout while SwitchAccountActivity is on top is re-posted as SwitchAccountTokenEvent.
     * Otherwise it becomes a PwError with the same code and msg. This class's own PwError
     * subscription then receives it and logs out in handleGlobalError.
     */
    private fun handleTokenTimeout(tokenTimeoutEvent: TokenTimeoutEvent) {
        if (AppState.isTopActivity(SwitchAccountActivity::class)) {
            EventBus.getDefault().post(SwitchAccountTokenEvent())
        } else {
            EventBus.getDefault().post(PwError(tokenTimeoutEvent.code, tokenTimeoutEvent.msg))
        }
    }

    // 检测位置权限并获取精确定位
    fun requestLocation(context: Context) {
        // Without fine-location permission the stored coordinates are blanked, so stale values
        // from an earlier fix are not kept.
        if (!PermissionUtils.hasAllPermissions(context, "android.permission.ACCESS_FINE_LOCATION")) {
            Timber.w("application do not has location permission")
            PrefsUtils.putString2(context, "geo_lat", "")
            PrefsUtils.putString2(context, "geo_lon", "")
            return
        }
        // Success writes latitude and longitude through LocationSuccessCallback, and errors blank
        // them through LocationErrorCallback. Both get the context passed here.
        disposables().add(LocationHelper.observeLocation()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(LocationSuccessCallback(context), LocationErrorCallback(context)))
    }

    private fun checkForUpdate(fromUser: Boolean) {
        // Throttles to one request per 180000 ms (3 minutes), even when fromUser is true. For
        // example, checks at 0 s and 100 s mean the second returns here, while one at 200 s
        // proceeds.
        if (System.currentTimeMillis() - lastUpdateCheck < 180000) {
            return
        }
        // Stamped before the request is sent, so a failed request still blocks further checks for
        // the full window.
        lastUpdateCheck = System.currentTimeMillis()
        ApiClient.apiService.fetchVersionInfo()
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : Observer<UpdateInfo> {
                override fun onSubscribe(disposable: Disposable) {
                    disposables().add(disposable)
                }

                override fun onNext(updateInfo: UpdateInfo) {
                    // Read before the overwrite below, so the comparison uses the target stored by
                    // the previous check.
                    val prevTargetVersion = PrefsUtils.getInt2(app, "targetVersion", 0)
                    PrefsUtils.putInt2(app, "minVersion", updateInfo.minVersion)
                    PrefsUtils.putInt2(app, "targetVersion", updateInfo.targetVersion)
                    var shouldRemind = false
                    if (fromUser) {
                        // A reminder is due only for user-requested checks, when isHided is true
                        // or the target changed. Stored 5 and received 6 gives true, while stored
                        // 6 and received 6 with isHided false gives false.
                        shouldRemind = updateInfo.isHided || !updateInfo.isHided && prevTargetVersion != updateInfo.targetVersion
                    }
                    // The update screen opens only if minVersion is above 300081, the update is
                    // forced or a reminder is due, and the app is in the foreground.
                    if (300081 < updateInfo.minVersion && (updateInfo.isForced || shouldRemind) && AppState.isForeground) {
                        val intent = Intent(app, UpdateAppActivity::class.java)
                        intent.putExtra("updateInfo", updateInfo)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        // NEW_TASK is required because the activity is started from the
                        // application context rather than from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        app.startActivity(intent)
                    }
                }

                override fun onError(throwable: Throwable) {

                }

                override fun onComplete() {

                }
            })// ignore error
    }

    private fun handleGlobalError(pwError: PwError) {
        Timber.d("handleGlobalError : " + pwError.code)
        // Every PwError logs out first, so codes other than 50301 and 40104 end after the logout.
        SessionManager.logout2()
        when (pwError.code) {
            // The message is re-emitted on the main thread. ServerDownActivity then opens with it
            // as the "message" extra, and CLEAR_TASK with NEW_TASK replaces the existing back
            // stack.
            50301 -> Observable.just(pwError.msg)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<String?> {
                    override fun accept(msg: String?) {
                        val intent = Intent(app, ServerDownActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        intent.putExtra("message", msg)
                        app.startActivity(intent)
                    }
                })
            // An authentication failure shows a toast and restarts at WelcomeActivity, clearing
            // the back stack.
            40104 -> {
                CustomToast.showText(app, "用户认证失败，请重试登录", Toast.LENGTH_SHORT)
                val intent = Intent(app, WelcomeActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                app.startActivity(intent)
            }
        }
    }

    /**
     * Stores the fix as decimal strings in preferences, under the same keys that requestLocation
     * blanks.
     */
    private class LocationSuccessCallback : Consumer<BDLocation> {

        private var context: Context? = null

        constructor(c: Context) {
            this.context = c
        }

        override fun accept(bdLocation: BDLocation) {
            Timber.i("application get location success : %s %s", bdLocation.latitude, bdLocation.longitude)
            PrefsUtils.putString2(context, "geo_lat", bdLocation.latitude.toString())
            PrefsUtils.putString2(context, "geo_lon", bdLocation.longitude.toString())
        }
    }

    private class LocationErrorCallback : Consumer<Throwable> {

        private var context: Context? = null

        constructor(c: Context) {
            this.context = c
        }

        override fun accept(throwable: Throwable) {
            Timber.e("application get location onerror")
            PrefsUtils.putString2(context, "geo_lat", "")
            PrefsUtils.putString2(context, "geo_lon", "")
        }
    }

    /**
     * A finished contact sync triggers SettingsStore.syncRemarks.
     */
    private object SyncContactCompleteListener : Consumer<SyncContactCompleteEvent> {
        override fun accept(syncContactCompleteEvent: SyncContactCompleteEvent) {
            SettingsStore.syncRemarks()
        }
    }

    /**
     * Logs into TIM with the uid carried by the event.
     */
    private object FetchTokenLoginListener : Consumer<FetchTimTokenAndLoginEvent> {
        override fun accept(fetchTimTokenAndLoginEvent: FetchTimTokenAndLoginEvent) {
            TimManager.loginTim(fetchTimTokenAndLoginEvent.uid)
        }
    }
}
