/*
 * Tracks the device's network state through one shared companion object. It caches a network type
 * code in networkType, which setNetWorkType fills and NetworkTypeCallback updates once it is
 * registered with the NetworkMonitor. registerNetChangeReceiver must run before the listener,
 * cache and unregister calls, because they all use the lateinit netChangeReceiver. The object also
 * holds one shared WifiLock that is created lazily, plus stateless checks that read
 * ConnectivityManager directly.
 */
package app.device.monitor

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import timber.log.Timber

class NetworkManager {

    companion object NetworkHelper {

        /**
         * Cached type code using getNetworkType's scale, where 0 means no network and 1 means
         * WiFi. isWifi reads this cache, so it is only as current as the last setNetWorkType call
         * or callback.
         */
        private var networkType = 0

        /**
         * Registered by setNetWorkType and removed in unregisterNetChangeReceiver, so the cache
         * follows monitor updates between those calls.
         */
        private val defaultCallBack: NetworkMonitor.NetworkListener = NetworkTypeCallback()

        /**
         * Assigned only in registerNetChangeReceiver; any earlier access throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var netChangeReceiver: NetworkMonitor

        /**
         * Created once on the first acquireWifiLock call; it stays null if the WiFi service is
         * unavailable.
         */
        private var wifiLock: WifiManager.WifiLock? = null

        /**
         * 添加网络变化监听器
         */
        fun addNetworkCallBack(networkCallBack: NetworkMonitor.NetworkListener) {
            netChangeReceiver.addListener(networkCallBack)
        }

        /**
         * 移除网络变化监听器
         */
        fun removeNetworkCallBack(networkCallBack: NetworkMonitor.NetworkListener) {
            netChangeReceiver.removeListener(networkCallBack)
        }
        /**
         * 是否连接无线局域网
         */
        fun isWifi(): Boolean {
            return 1 == networkType
        }

        /**
         * 是否已连接网络(能否进行网络请求)
         */
        fun isNetworkConnected(context: Context?): Boolean {
            try {
                // A null context or a missing service yields false instead of throwing.
                val cm: ConnectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
                val netInfo = cm.activeNetworkInfo
                return netInfo != null && netInfo.isAvailable && netInfo.isConnected
            } catch (e: Exception) {
                return false
            }
        }

        /**
         * 保持Wifi连接
         */
        fun acquireWifiLock(context: Context?) {
            try {
                if (null == wifiLock) {
                    val w: Any? = context?.applicationContext?.getSystemService(Context.WIFI_SERVICE)
                    val wm: WifiManager = w as? WifiManager ?: return
                    // The application context is used and the lock is kept for reuse, so repeated
                    // calls never create a second lock.
                    wifiLock = wm.createWifiLock("lark")
                    wifiLock?.setReferenceCounted(true)
                }

                // The lock is reference counted, so acquiring only when it is not held keeps the
                // count at one. A single releaseWifiLock call then frees it.
                if (wifiLock?.isHeld != true) {
                    wifiLock?.acquire()
                }
            } catch (e: RuntimeException) {
                Timber.d(e)
            }
        }

        /**
         * 释放Wifi连接
         */
        fun releaseWifiLock() {
            try {
                if (wifiLock?.isHeld == true) {
                    wifiLock?.release()
                }
            } catch (e: RuntimeException) {
                Timber.d(e)
            }
        }

        /**
         * 手动注册网络状态变化监听器
         */
        fun registerNetChangeReceiver(context: Context) {
            // Each call replaces the monitor. Listeners added to the previous monitor are not
            // moved to the new one.
            netChangeReceiver = NetworkMonitor()
            netChangeReceiver.register(context)
        }

        /**
         * 手动解除网络状态变化监听器
         */
        fun unregisterNetChangeReceiver(context: Context) {
            // The default callback is detached before unregistering, so a later setNetWorkType on
            // a re-registered monitor starts with no stale listener.
            netChangeReceiver.removeListener(defaultCallBack)
            netChangeReceiver.unregister(context)
        }

        /**
         * 获取当前网络类型：0 无网络，1 WiFi，2/3/4 移动网络
         */
        fun getNetworkType(context: Context?): Int {
            if (context == null) {
                return 0
            }
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null) {
                var activeNetInfo: NetworkInfo? = cm.activeNetworkInfo
                // With no active network on SDK above 19, the code falls back to the mobile
                // network info. A null result gives 0, and a "Cellular" type name gives 3 whether
                // or not it is connected.
                if (activeNetInfo == null && Build.VERSION.SDK_INT > 19) {
                    activeNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                    if (activeNetInfo == null) {
                        return 0
                    }
                    if ("Cellular".equals(activeNetInfo.typeName, ignoreCase = true)) {
                        return 3
                    }
                }
                // -1 stands in when there is no info, so it falls into the else branch below.
                val subType = activeNetInfo?.subtype ?: -1
                if (activeNetInfo != null && activeNetInfo.isConnected) {
                    if ("WIFI".equals(activeNetInfo.typeName, ignoreCase = true)) {
                        return 1
                    }
                    if (activeNetInfo.typeName != null) {
                        val typeName: String = activeNetInfo.typeName
                        if (typeName.toLowerCase().contains("mobile")) {
                            // A connected "mobile" network maps its subtype to a tier: subtype 13
                            // returns 4, subtype 3 returns 3, and a subtype such as 1 or -1
                            // returns 2.
                            return when (subType) {
                                3, 5, 6, 12, 8, 9, 10, 15 -> 3
                                13 -> 4
                                else -> 2
                            }
                        }
                        if ("Cellular".equals(activeNetInfo.typeName, ignoreCase = true)) {
                            return 3
                        }
                    }
                }
            }
            return 0
        }

        /**
         * Clears the cached network type to 0 (no network) until setNetWorkType or the network
         * callback sets it again.
         */
        fun resetState() {
            networkType = 0
        }

        /**
         * 缓存当前网络类型
         */
        fun setNetWorkType(context: Context?) {
            networkType = getNetworkType(context)
            // Registers the default callback on every call, so the cache keeps following monitor
            // updates after this snapshot.
            netChangeReceiver.addListener(defaultCallBack)
        }
    }
    /**
     * 网络状态变化监听器
     */
    class NetworkTypeCallback : NetworkMonitor.NetworkListener {
        override fun onNetTypeChanged(netType: Int) {
            // Writes the companion's cached value, so isWifi reflects the type code the monitor
            // last reported.
            networkType = netType
        }
    }
}
