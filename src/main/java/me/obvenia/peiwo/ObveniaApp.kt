package me.obvenia.peiwo

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import app.bootstrap.ActivityLifecycleTracker
import app.bootstrap.AppBootstrap
import app.bootstrap.CrashHandler
import app.core.AppConfig
import app.core.AppState
import app.device.monitor.NetworkManager
import app.im.tim.TimManager
import app.log.StacktraceTree
import com.alibaba.android.arouter.launcher.ARouter
import com.bugtags.library.Bugtags
import com.bumptech.glide.Glide
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.valbelix.monitor.ScreenStateMonitor
import login.session.SessionManager
import me.zennerel.core.device.DeviceHelper
import timber.log.Timber

/**
 * The Application: fills AppConfig, installs the crash handler, the log tree, the activity
 * tracker, routes and the network receiver, starts the app-wide listeners and restores the
 * logged-in user.
 */
open class ObveniaApp : Application() {

    /** True while the main screen exists. */
    var isInitialized = false

    val deviceId: String
        get() = AppConfig.deviceId

    private var qtInitialized = false

    private lateinit var bootstrap: AppBootstrap

    override fun onCreate() {
        super.onCreate()
        app = this
        AppState.init(this)
        loadConfig()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler())
        Timber.plant(StacktraceTree())
        registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        ARouter.init(this)
        NetworkManager.registerNetChangeReceiver(this)
        bootstrap = AppBootstrap(this)
        bootstrap.registerEventListeners()
        TimManager.init2()
        SessionManager.setUpCurrentUser(null)
        ScreenStateMonitor(this).setListener(object : ScreenStateMonitor.StateListener {
            override fun onScreenOff() { AppState.isVisible = false }
            override fun onUserPresent() { AppState.isVisible = true }
            override fun onPowerConnected() {}
            override fun onPowerDisconnected() {}
            override fun onBatteryChanged(intent: Intent) {}
        })
    }

    private fun loadConfig() {
        AppConfig.VERSION_NAME = getString(R.string.config_version_name)
        AppConfig.VERSION_CODE = getString(R.string.config_version_code)
        AppConfig.FLAVOR = getString(R.string.config_flavor)
        AppConfig.CLIENT_ID = getString(R.string.config_client_id)
        AppConfig.CLIENT_SECRET = getString(R.string.config_client_secret)
        AppConfig.CLIENT_APP = getString(R.string.config_client_app)
        AppConfig.WX_APP_ID = getString(R.string.config_wx_app_id)
        AppConfig.WX_APP_SECRET = getString(R.string.config_wx_app_secret)
        AppConfig.QQ_APP_ID = getString(R.string.config_qq_app_id)
        AppConfig.DEFAULT_HOST = System.getProperty("app.host") ?: getString(R.string.config_default_host)
        AppConfig.DEFAULT_TCP = System.getProperty("app.tcp") ?: getString(R.string.config_default_tcp)
        AppConfig.QINIU_UP_HOST = System.getProperty("app.qiniu") ?: ""
        DeviceHelper.cache = DeviceHelper.getDeviceUuid(this)
        AppConfig.deviceId = DeviceHelper.cache
    }

    /**
     * The start-up steps that need the phone-state and storage permissions; runs once: analytics
     * (its server URL a setting, app.analytics overriding it; the app's crash handler stays the
     * process's), crash reporting, and the location asked for again now that it may be granted.
     */
    fun initQt() {
        if (qtInitialized) return
        qtInitialized = true
        val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
        SensorsDataAPI.startWithConfigOptions(this, SAConfigOptions(System.getProperty("app.analytics") ?: getString(R.string.config_analytics_url)))
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        Bugtags.start(getString(R.string.config_bugtags_app_key), this)
        bootstrap.requestLocation(this)
    }

    fun onAppForeground() {
        AppState.isForeground = true
    }

    fun onAppBackground() {
        AppState.isForeground = false
    }

    fun cancelAllNotifications() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    fun clearMemoryCache() {
        Glide.get(this).clearMemory()
    }

    companion object {
        lateinit var app: ObveniaApp
    }
}
