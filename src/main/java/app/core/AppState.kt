/*
 * Keeps shared runtime state for the process: the Application, the current top activity,
 * foreground and login flags, network type, host and IP lists and reason lists. setTopActivity
 * records the top activity, and both isTopActivity overloads compare against that record, so they
 * return false until it has been called.
 */
package app.core

import android.app.Activity
import android.app.Application
import kotlin.reflect.KClass
import me.zennerel.core.model.setting.HttpHost
import me.zennerel.core.model.setting.Reason
import java.util.concurrent.Executors

/**
 * application is lateinit, so init() must run before it is read.
 */
object AppState {
    lateinit var application: Application
    private var activityClassName: String? = null
    private var activityHash: Int = 0

    /**
     * Created on first use, with one thread more than the processor count; for example, nine
     * threads on eight cores.
     */
    val executorService by lazy { Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1) }

    var networkType = 0
    var startedActivityCount = 0
    var isForeground = false  // 是否在前台
    var isVisible = false     // 是否可见
    var isLoggedIn = false
    var isLocked = false
    var lightNumber = 0

    val httpHosts = ArrayList<HttpHost>()
    val ipList = ArrayList<String>()
    var rootIpBackup = ArrayList<String>()

    var friendDelReasons = ArrayList<Reason>()
    var momentDissReasons = ArrayList<Reason>()
    var reportReasons = ArrayList<Reason>()

    fun isTopActivity(activity: Activity): Boolean {
        return activityHash == System.identityHashCode(activity)
    }

    fun <R : Any> isTopActivity(activityKClass: KClass<R>): Boolean {
        return activityClassName == activityKClass.java.simpleName
    }

    fun setTopActivity(top: Activity) {
        this.activityClassName = top.javaClass.simpleName
        this.activityHash = System.identityHashCode(top)
    }

    /**
     * Derived from startedActivityCount alone; isForeground and isVisible are not consulted.
     */
    val isBackground get() = startedActivityCount == 0

    fun init(application: Application) {
        this.application = application
    }

}
