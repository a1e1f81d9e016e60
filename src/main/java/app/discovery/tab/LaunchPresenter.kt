/*
 * Drives the launch screen's startup sequence. It asks for storage permission, then phone-state
 * permission, then location permission if the last location check was at least five days ago, and
 * each granted step calls the next. The paths that continue reach proceedToApp, which fetches
 * service settings and falls back across backup root hosts on error. loadAds then shows a cached
 * ad or moves on, and openNextScreen either logs the device in and routes to the home or captcha
 * screen, or sends an inactive user to the welcome screen. The firstRun and lastCheckTime fields
 * carry state between these permission calls.
 */
package app.discovery.tab

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import app.api.ApiClient
import app.base.BasePresenter
import app.cache.user.AccountRepository
import app.cache.user.UserDao
import app.core.AppState
import app.core.SettingsStore
import app.device.monitor.NetworkManager
import app.event.JsonRxTransformers
import app.log.Logger
import app.main.launch.MainLauncher
import app.net.observer.impl.PwErrorObserver
import app.net.params.RequestParams
import app.util.PermissionUtils
import app.util.PrefsUtils
import app.util.displayMetrics
import app.util.randomElem
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.huawei.android.hms.agent.HMSAgent
import com.huawei.android.hms.agent.common.handler.ConnectHandler
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.Locale
import java.util.concurrent.TimeUnit
import keep.peiwo.peiwo.R
import me.obvenia.peiwo.ObveniaApp
import me.obvenia.peiwo.main.activity.LaunchActivity
import me.obvenia.peiwo.main.activity.WelcomeActivity
import me.zennerel.core.device.DeviceHelper
import me.zennerel.core.model.PwError
import me.zennerel.core.model.main.ADs
import me.zennerel.core.model.setting.HttpHost
import me.zennerel.core.model.setting.ServiceContactList
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.user.account.activity.GetCaptchaActivity
import org.json.JSONObject

class LaunchPresenter(activity: LaunchActivity) : BasePresenter<LaunchActivity>(activity) {
    /**
     * Holds only the splash timer from startSplashTimer. It is kept apart from compositeDisposable
     * so that cancelTimer can stop the timer on its own.
     */
    @JvmField
    var disposable: Disposable? = null
    /**
     * Guards startPermissionFlowOnce. openAppSettings sets it back to true so the flow can be
     * started once more after the user returns from settings.
     */
    @JvmField
    var firstRun = true // 防止不同权限重复请求
    /**
     * Epoch milliseconds, where zero forces the location request. Only resumeStartup loads it,
     * from the "current_time" pref that requestLocationPermission writes.
     */
    @JvmField
    var lastCheckTime: Long = 0 // 检测并请求定位权限时间

    /**
     * Coming back from settings with the location code continues startup whatever the user chose,
     * so location never blocks entry.
     */
    override fun onResumeFromSettings(requestCode: Int) {
        if (requestCode == 2308) {
            proceedToApp()
        }
    }

    override fun onRetryFromSettings(requestCode: Int) {
        if (requestCode == 2308) {
            proceedToApp()
        }
    }

    /**
     * The timestamp is saved before the check, so the five-day window counts from the last time
     * this step was reached, whether or not permission was granted. The answer to the request
     * arrives in onLocationPermissionResult under code 2308.
     */
    fun requestLocationPermission() {
        PrefsUtils.putLong2(ObveniaApp.app, "current_time", System.currentTimeMillis())
        if (PermissionUtils.hasAllPermissions(view, Manifest.permission.ACCESS_FINE_LOCATION)) {
            proceedToApp()
        } else if (view != null) {
            ActivityCompat.requestPermissions(view!!, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 2308)
        }
    }

    fun checkPhoneStatePermission() {
        if (PermissionUtils.hasAllPermissions(view, Manifest.permission.READ_PHONE_STATE)) {
            // Integer division gives whole days. 4.9 days since the check yields 4 and skips
            // straight to proceedToApp, while 5 days yields 5 and asks for location again.
            if (lastCheckTime == 0L || (System.currentTimeMillis() - lastCheckTime) / (1000 * 60 * 60 * 24) > 4) {
                requestLocationPermission()
            } else {
                proceedToApp()
            }
        } else if (view != null) {
            ActivityCompat.requestPermissions(view!!, arrayOf(Manifest.permission.READ_PHONE_STATE), 2306)
        }
    }

    /**
     * Entry point of the permission chain. If storage is already granted, it falls through to the
     * phone-state check without a prompt.
     */
    fun checkStoragePermission() {
        if (PermissionUtils.hasAllPermissions(view, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            checkPhoneStatePermission()
        } else if (view != null) {
            ActivityCompat.requestPermissions(view!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2305)
        }
    }

    @SuppressLint("NewApi")
    fun proceedToApp() {
        // The Huawei connect runs beside the settings request, and its update check starts only
        // when the connect callback fires.
        ObveniaApp.app.initQt()
        if (DeviceHelper.isHuawei()) {
            val handler: ConnectHandler = object : ConnectHandler {
                override fun onConnect(rst: Int) {
                    Logger.info("huawei connect rest : $rst")
                    HMSAgent.checkUpdate(view, null)
                }
            }
            HMSAgent.connect(view, handler)
        }
        loadServiceConfig()
    }

    /** 权限流程只执行一次  */
    fun startPermissionFlowOnce() {
        // The flag is cleared before the chain starts, so later calls do nothing until
        // openAppSettings resets it.
        if (firstRun) {
            firstRun = false
            checkStoragePermission()
        }
    }

    fun loadAds() {
        // Resolution is sent as height by width, so a 1920 by 1080 portrait screen gives
        // "1920x1080". Those same numbers are used when no view is attached.
        val height = view?.displayMetrics?.heightPixels ?: 1920
        val width = view?.displayMetrics?.widthPixels ?: 1080
        val map: MutableMap<String, String> = HashMap()
        map["resolution"] = "${height}x$width"
        map["type"] = "1"
        // The response is only written to prefs. The empty observer callbacks mean nothing here
        // reacts to it directly.
        ApiClient.apiService.fetchAds(map).flatMap {
            PrefsUtils.putString2(view, "ads", JSON.toJSONString(it))
            Observable.just(it)
        }.compose(JsonRxTransformers.ioToMain<ADs>()).subscribe(object : PwErrorObserver<ADs>() {
            override fun onPwError(error: PwError) {
            }

            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onNext(ads: ADs) {
            }
        })
        // This is read right after subscribing, so the ad shown is whatever the prefs hold at this
        // point, typically a value stored on an earlier launch.
        val adJson = PrefsUtils.getString2(view, "ads", "")
        if (adJson.isEmpty()) {
            openNextScreen(null)
        } else {
            try {
                val ad = JSON.parseObject(adJson, ADs::class.java)
                // Only the first ad is considered, and it needs a non-empty image. Any missing
                // piece, or a parse failure below, leads to openNextScreen with no ad.
                if (ad == null || ad.ads == null || ad.ads.size == 0 || ad.ads[0] == null || ad.ads[0].image == null || ad.ads[0].image.isEmpty()) {
                    openNextScreen(null)
                } else {
                    view?.showAd(ad.ads[0])
                }
            } catch (e: JSONException) {
                openNextScreen(null)
            }
        }
    }

    /**
     * On success the raw settings are cached under "serviceContact" so that a later onError can
     * read backup root hosts from them.
     */
    fun loadServiceConfig() {
        ApiClient.apiService.fetchServiceSettings().compose(JsonRxTransformers.scheduledJsonTransformer()).subscribe(object : Observer<JSONObject> {
            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onNext(configureJson: JSONObject) {
                PrefsUtils.putString2(ObveniaApp.app, "serviceContact", configureJson.toString())
                try {
                    val serviceList = JSON.parseObject(configureJson.toString(), ServiceContactList::class.java)
                    // Hosts are appended to the shared AppState lists without checking for entries
                    // already present.
                    if (serviceList.httpServers != null && serviceList.httpServers!!.size > 0) {
                        for (ip in serviceList.httpServers!!) {
                            AppState.httpHosts.add(HttpHost(ip, ""))
                        }
                    }
                    if (serviceList.tcpServers != null && serviceList.tcpServers!!.size > 0) {
                        AppState.ipList.addAll(serviceList.tcpServers!!)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // This runs even when parsing failed, so a malformed response still moves startup
                // forward.
                loadAds()
            }

            override fun onError(e: Throwable) {
                // 当前ip不可以，拿其他ip地址尝试
                val list = AppState.rootIpBackup
                // Backup hosts come from AppState first, and only an empty list is filled from the
                // cached settings. Trace with hosts A and B cached: A fails, the list becomes [A,
                // B], A is removed and B is tried. If B then fails, the list is [B], B is removed,
                // and with nothing left loadAds runs.
                if (list.isEmpty()) {
                    val str = PrefsUtils.getString2(ObveniaApp.app, "serviceContact", "")
                    if (str.isNotEmpty()) {
                        try {
                            val serviceList = JSON.parseObject(str, ServiceContactList::class.java)
                            if (serviceList != null && serviceList.rootIPBackup != null && serviceList.rootIPBackup!!.isNotEmpty()) {
                                list.addAll(serviceList.rootIPBackup!!)
                            }
                        } catch (e1: JSONException) {
                            e1.printStackTrace()
                        }

                    }
                }
                // The failed host is removed before a new one is picked, so it is not retried. The
                // list shrinks each round, which ends the recursion.
                list.remove(ApiClient.currentRootHost)
                if (list.isNotEmpty()) {
                    val ip = list.randomElem()
                    ApiClient.currentRootHost = ip
                    ApiClient.setInterceptorHost(ip)
                    loadServiceConfig()
                } else {
                    loadAds()
                }
            }

            override fun onComplete() {
            }
        })
    }

    /** 读取上次请求定位权限的时间后重新执行权限流程  */
    fun resumeStartup() {
        // Clearing firstRun stops a later startPermissionFlowOnce from starting a second chain.
        // The loaded time lets the phone-state step skip location if it was asked within the last
        // five days.
        firstRun = false
        lastCheckTime = PrefsUtils.getLong2(ObveniaApp.app, "current_time", 0L)
        checkStoragePermission()
    }

    fun cancelTimer() {
        disposable?.dispose()
    }

    fun startSplashTimer() {
        // After two seconds, on the main thread, the app moves on with no ad, unless cancelTimer
        // disposes the timer first.
        disposable = Observable.timer(2, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Long?> {
            override fun accept(aLong: Long?) {
                openNextScreen(null)
            }
        })
    }

    fun openAppSettings() {
        // Setting firstRun again lets startPermissionFlowOnce rerun the chain after the user comes
        // back from the settings screen.
        firstRun = true
        val uri = Uri.parse("package:" + view?.packageName)
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        view?.startActivityForResult(intent, 1)
    }

    fun onPhoneStatePermissionResult(grantResults: IntArray?) {
        // An empty result gets the same handling as a denial: a dialog chosen by the rationale
        // flag, then a failure report.
        if (grantResults == null || grantResults.isEmpty()) {
            if (PermissionUtils.shouldShowRationale(view, Manifest.permission.READ_PHONE_STATE)) {
                view?.showDeviceInfoDialog()
            } else {
                view?.showPhoneStateDialog()
            }
            reportPermissionResult("", 2306, false)
        } else {
            // On grant, this repeats the day check from checkPhoneStatePermission and reports
            // success only after the next step has started.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (lastCheckTime == 0L || (System.currentTimeMillis() - lastCheckTime) / (1000 * 60 * 60 * 24) > 4) {
                    requestLocationPermission()
                } else {
                    proceedToApp()
                }
                reportPermissionResult("", 2306, true)
            } else {
                // 第一次请求权限或者权限被禁用；系统不在询问；
                if (PermissionUtils.shouldShowRationale(view, Manifest.permission.READ_PHONE_STATE)) {
                    view?.showDeviceInfoDialog()
                } else {
                    view?.showPhoneStateDialog()
                }
                reportPermissionResult("", 2306, false)
            }
        }
    }

    fun onStoragePermissionResult(grantResults: IntArray?) {
        if (grantResults == null || grantResults.isEmpty()) {
            if (PermissionUtils.shouldShowRationale(view, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                view?.showCacheDialog()
            } else {
                view?.showStorageDialog()
            }
            reportPermissionResult("", 2305, false)
        } else {
            // Granted storage starts the phone-state check before success is reported.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPhoneStatePermission()
                reportPermissionResult("", 2305, true)
            } else {
                // 第一次请求权限或者权限被禁用；系统不在询问；
                if (PermissionUtils.shouldShowRationale(view, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    view?.showCacheDialog()
                } else {
                    view?.showStorageDialog()
                }
                reportPermissionResult("", 2305, false)
            }
        }
    }

    fun onLocationPermissionResult(grantResults: IntArray?) {
        if (grantResults == null || grantResults.isEmpty()) {
            // An empty result returns without calling proceedToApp, so startup halts at this step.
            return
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Granting goes through onRetryFromSettings, so every continuing case shares the 2308
            // handling that calls proceedToApp.
            onRetryFromSettings(2308)
        } else {
            if (!PermissionUtils.shouldShowRationale(view, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Only a denial with no rationale to show opens the settings dialog. A denial with
                // a rationale continues startup without location.
                showPermissionDialog(
                    view,
                    2308,
                    R.string.permission_location_title,
                    R.string.permission_location_message)
            } else {
                onRetryFromSettings(2308)
            }
        }
    }

    override fun onRequestPermissionsResult(activity: Activity?, permission: String?, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // These codes match those passed to ActivityCompat.requestPermissions above. Any other
        // code is ignored.
        when (requestCode) {
            2305 -> onStoragePermissionResult(grantResults)
            2306 -> onPhoneStatePermissionResult(grantResults)
            2308 -> onLocationPermissionResult(grantResults)
        }
    }

    fun loginDevice(ad: ADs.AD?) {
        // Builds a semicolon-separated key=value string such as
        // "platform=1;appVersion=300081;osVersion=28;...;isp=...". Geo is added only when a
        // latitude was stored, and isp comes last with no trailing semicolon.
        val strBuilder = StringBuilder()
        strBuilder.append("platform=1;")
        strBuilder.append("appVersion=300081;")
        strBuilder.append("osVersion=" + Build.VERSION.SDK_INT + ";")
        strBuilder.append("deviceId=" + ObveniaApp.app.deviceId + ";")
        strBuilder.append("deviceType=" + Build.MODEL + "," + Build.VERSION.SDK_INT + ";")
        strBuilder.append("approach=" + NetworkManager.getNetworkType(view) + ";")
        val geoLat = PrefsUtils.getString2(view, "geo_lat", "")
        val geoLon = PrefsUtils.getString2(view, "geo_lon", "")
        if (!TextUtils.isEmpty(geoLat)) {
            strBuilder.append("geo=" + String.format(Locale.getDefault(), "%s,%s", geoLat, geoLon) + ";")
        }
        strBuilder.append("isp=" + DeviceHelper.getOperatorName(view))
        val params = RequestParams.create()
        params.put("client_id", "YOUR_CLIENT_ID")
        val requestBody = params.toRequestBody()
        val httpRequest = ApiClient.apiService.touchOauth(requestBody)
        // The oauth touch must succeed before the profile request runs, and the touch's own result
        // is discarded.
        val meRequest = httpRequest.flatMap {
            ApiClient.apiService.fetchOauthMe(strBuilder.toString(), 0)
        }
        // For the fetched user, the password flag is stored per user and the user id is set
        // globally. The login state update runs as a separate subscription, and the stream
        // continues with the result of UserDao.replaceUser.
        meRequest.flatMap { userModel ->
            PrefsUtils.putUserBoolean(ObveniaApp.app, userModel.userId, "isSetedPWD", userModel.isSetedPwd)
            SettingsStore.userId = userModel.userId
            compositeDisposable.add(AccountRepository.updateLoginState(userModel.userId, 1).subscribe(Consumer { aBoolean -> },
                Consumer { it.printStackTrace() }))
            UserDao.replaceUser(userModel)
        }.compose(JsonRxTransformers.ioToMain<PWUserModel>()).subscribe(object : PwErrorObserver<PWUserModel>() {
            override fun onSubscribe(d: Disposable) {
                addDisposable(d)
            }

            override fun onNext(t: PWUserModel) {
                // Users flagged as needing a mobile number go to the captcha screen, and this
                // activity is not finished on that path.
                if (t.isNeedMobile) {
                    val intent = Intent(view as Activity?, GetCaptchaActivity::class.java)
                    intent.putExtra("what_intent", 8)
                    intent.putExtra("intentIsFresh", 0)
                    view?.startActivity(intent)
                } else {
                    openHomeWithAd(ad)
                }
            }

            override fun onPwError(error: PwError) {
                // For this code nothing is shown and no screen opens. Every other error shows a
                // toast and still continues to the home screen.
                if (error.code == 40101) {
                    return
                }
                view?.showToastText("登录信息已失效，请重新登录")
                openHomeWithAd(ad)
            }
        })
    }

    fun openHomeWithAd(ad: ADs.AD?) {
        // The main bundle extra from the intent that started this activity is passed through to
        // the home screen together with the ad. This activity finishes after the launch.
        MainLauncher.create().apply {
            val caller: Activity? = view
            setMainBundle(MainLauncher.getMainBundleExtra(caller?.intent))
            setAd(ad)
        }.launch(view)
        view?.finish()
    }

    fun openNextScreen(ad: ADs.AD?) {
        // Active users are logged in and routed by loginDevice. Everyone else goes to the welcome
        // screen, which gets the ad only when there is one.
        if (UserDao.isUserActive()) {
            loginDevice(ad)
        } else {
            val intent = Intent(view, WelcomeActivity::class.java)
            if (ad != null) {
                intent.putExtra("ad", ad)
            }
            view?.startActivity(intent)
            view?.finish()
        }
    }
}
