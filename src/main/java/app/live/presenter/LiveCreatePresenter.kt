/*
 * Runs the screen where a user prepares and starts a live room. It holds the chosen label,
 * background, topic and geo setting, and turns them into a settings update, then a room create or
 * fetch, then a share and an exit. The start path runs startLive, then an audio permission check,
 * updateLiveSettings, fetchLiveInfo, shareLiveRoom and finally exit. Exit happens directly or
 * after onShareResult or onSocialCallback. Location is gathered separately by requestLocation,
 * gated by the location permission and geoSwitch, and only feeds the next fetchLiveInfo.
 * Sub-screens report back through onActivityResult, and saveState/restoreState carry the fields
 * across recreation with matching keys.
 */
package app.live.presenter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import app.core.SettingsStore
import app.device.monitor.LocationHelper
import app.api.ApiClient
import app.net.observer.impl.SilentObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.event.JsonRxTransformers
import app.live.session.LiveSession
import app.model.types.JumpTarget
import app.model.types.OperationResult
import app.model.types.SharePlatform
import app.util.PermissionUtils
import app.drawable.LiveLayoutHelper
import app.drawable.StringRes
import com.baidu.location.BDLocation
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.live.LiveInfo
import me.zennerel.core.model.live.LiveSettings
import me.zennerel.live.activity.LiveCreateActivity
import me.zennerel.live.activity.LiveSettingBackgroundActivity
import me.zennerel.live.activity.LiveSettingLabelActivity
import org.json.JSONObject
import java.io.File

/**
 * 类描述：直播创建界面presenter
 *
 */
class LiveCreatePresenter(activity: LiveCreateActivity) : SharePresenter<LiveCreateActivity>(activity) {

    /**
     * Set from SettingsStore in init and carried through saveState/restoreState; nothing else in
     * this class reads it.
     */
    private var uid: Int = 0
    /**
     * True from the moment startLive passes both checks until fetchLiveInfo delivers or either
     * request fails; showCreatingOrFinish refuses to close the screen while it is set.
     */
    private var liveRoomCreating = false
    /**
     * Remote background URL returned by the background screen; startLive sends it as "background"
     * only when it is non-empty.
     */
    private var backgroundUrl: String? = null
    /**
     * Local file path of the chosen background, used only to build a file URI for the preview.
     */
    private var backgroundLocalPath: String? = null
    /**
     * Whatever the cover preview currently shows: either liveSettings.background from refreshView
     * or a file URI from onActivityResult. It is handed back to the background screen when that
     * screen is reopened.
     */
    private var currentBackgroundUrl: String? = null
    /**
     * Starts as the intent's parcel or a default instance; geoSwitch and cover are changed in
     * place, so later requests and the background screen see those edits.
     */
    private var liveSettings: LiveSettings
    /**
     * Non-null once the room has been fetched. startLive then skips all requests and shares
     * directly, and the share getters read from it.
     */
    private var liveInfo: LiveInfo? = null
    /**
     * Set when a share is launched. Whichever of onShareResult or onSocialCallback acts first
     * clears it, so exit is not triggered twice by the same share.
     */
    private var socialCallback: Boolean = false
    /**
     * Computed in refreshView; while true, returning from a sub-screen advances the on-screen
     * guide.
     */
    private var needGuide = false

    /**
     * Both request codes are matched in onActivityResult to tell the label result from the
     * background result.
     */
    private val backgroundRequestCode = 1
    private val labelRequestCode = 2

    /**
     * Label choice, seeded from liveSettings.label in init and replaced by the label screen's
     * result. startLive compares it with liveSettings.label to decide whether to send it.
     */
    private var primaryLabelId: Int = 0
    private var primaryLabelName = ""
    private var secondaryLabelId: Int = 0
    private var secondaryLabelName = ""
    /**
     * "latitude,longitude" text; once non-empty, requestLocation treats the fix as held and does
     * not locate again.
     */
    private var location = ""
    private var province: String? = null
    private var city: String? = null
    /**
     * True between the location subscription and its completion or error, so repeated toggles
     * don't start a second lookup.
     */
    private var locating = false
    /**
     * Last topic passed to startLive; onPermissionGranted replays it after the audio permission is
     * granted.
     */
    private var topic = ""

    // 当前权限是否被拒绝，用于区分第一次申请权限走系统弹框，以后则走app提供的弹框询问用户
    private var firstRequestPermission = true


    /**
     * With no view or no "liveSettings" extra, a default LiveSettings is used. A saved label's
     * null names become empty strings so the label text never needs null checks.
     */
    init {
        uid = SettingsStore.userId
        liveSettings = view?.intent?.getParcelableExtra<LiveSettings>("liveSettings")
                ?: LiveSettings()
        liveSettings.label?.let {
            this.primaryLabelId = it.mainId
            this.primaryLabelName = it.mainName ?: ""
            this.secondaryLabelId = it.subId
            this.secondaryLabelName = it.subName ?: ""
        }
    }

    /**
     * Passes the current choice so the label screen can preselect it; the result arrives in
     * onActivityResult under labelRequestCode.
     */
    fun openLabelSetting() {
        val intent = Intent(view, LiveSettingLabelActivity::class.java)
        intent.putExtra("mainLabelId", primaryLabelId)
        intent.putExtra("subLabelId", secondaryLabelId)
        intent.putExtra("mainLabelName", primaryLabelName)
        intent.putExtra("subLabelName", secondaryLabelName)
        view?.startActivityForResult(intent, labelRequestCode)
    }

    /**
     * Sends the whole settings parcel plus the URL being previewed; the result arrives under
     * backgroundRequestCode.
     */
    fun openBackgroundSetting() {
        val intent = Intent(view, LiveSettingBackgroundActivity::class.java)
        intent.putExtra("liveSettings", liveSettings)
        intent.putExtra("backgroundUrl", currentBackgroundUrl)
        view?.startActivityForResult(intent, backgroundRequestCode)
    }

    /**
     * 获取话题
     */
    fun fetchTopic() {
        // Uses SilentObserver, so a failure shows nothing. optString yields "" for a missing key,
        // and takeIf drops it, so the view's topic is only replaced by a real value.
        ApiClient.apiService.fetchLiveTopics()
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : SilentObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: JSONObject) {
                        t.optString("topic").takeIf { it.isNotEmpty() }?.run {
                            view?.setLiveTopic(this)
                        }
                    }
                })
    }

    fun requestLocation() {
        // An in-flight lookup or an already held fix makes this a no-op, so turning geo on again
        // reuses the earlier coordinates.
        if (locating || location.isNotEmpty()) {
            return
        }
        val act = view ?: return
        // Without the permission it asks with request code 2308 and stops.
        // onRequestPermissionsResult later calls back into requestLocation on grant.
        if (!PermissionUtils.hasAllPermissions(act, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(act, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 2308)
            return
        }
        // Results are delivered on the main thread because the callbacks write presenter fields
        // and touch the view.
        LocationHelper.observeLocation()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<BDLocation> {
                    override fun onSubscribe(d: Disposable) {
                        locating = true
                        addDisposable(d)
                    }

                    override fun onNext(t: BDLocation) {
                        // The string concatenation formats the doubles. For example, latitude 31.2
                        // and longitude 121.4 give "31.2,121.4".
                        location = "" + t.latitude + "," + t.longitude
                        province = t.province
                        city = t.city
                    }

                    // On failure geo is switched off in both the settings and the UI, so
                    // fetchLiveInfo will not attach a location and startLive sends geoSwitch
                    // false.
                    override fun onError(e: Throwable) {
                        locating = false
                        liveSettings.geoSwitch = false
                        view?.setLocationClosed()
                        view?.showToast(StringRes.toast_location_failed)
                    }

                    override fun onComplete() {
                        locating = false
                    }
                })
    }

    // **************************************
    // UI相关
    // **************************************

    fun isNeedGuide() = needGuide

    /**
     * While a create request is in flight the close is refused and a "creating room" toast is
     * shown instead.
     */
    fun showCreatingOrFinish() {
        if (liveRoomCreating) {
            view?.showToastText("正在创建房间")
            return
        }

        view?.finish()
    }

    /**
     * Turning geo on also starts a location lookup; that call returns at once if a fix is already
     * held or in progress.
     */
    fun toggleGeo() {
        if (liveSettings.geoSwitch) {
            liveSettings.geoSwitch = false
            view?.setLocationClosed()
        } else {
            liveSettings.geoSwitch = true
            view?.setLocationOpen()
            requestLocation()
        }
    }

    /**
     * 直播状态默认为空
     */
    fun startLiveDefault() {
        // The empty topic always takes startLive's empty branch, which shows a toast and plays the
        // random-topic animation instead of creating anything.
        startLive("")
    }


    /**
     * 处理第三方分享回调
     */
    fun onSocialCallback() {
        // Callbacks before the room exists are ignored. The flag is cleared before exit so a
        // repeated callback cannot exit twice.
        if (liveInfo == null) return
        if (socialCallback) {
            socialCallback = false
            exit()
        }
    }

    // **************************************
    // 直播创建流程
    // **************************************

    fun refreshView() {
        // An empty background falls back to a blurred one; otherwise the URL is both shown and
        // remembered as the current preview.
        if (liveSettings.background.isNullOrEmpty()) {
            view?.applyBlurredBackground()
        } else {
            currentBackgroundUrl = liveSettings.background
            view?.loadCoverImage(currentBackgroundUrl)
        }

        // The label reads "main - sub", for example "Music - Pop", whenever a main name exists.
        if (liveSettings.label?.mainName.isNullOrEmpty()) {
            view?.setLiveLabel("")
        } else {
            view?.setLiveLabel("${liveSettings.label?.mainName} - ${liveSettings.label?.subName}")
        }

        // A saved geo-on setting immediately starts a location lookup.
        if (liveSettings.geoSwitch) {
            view?.setLocationOpen()
            requestLocation()
        } else {
            view?.setLocationClosed()
        }

        // A null isShowGuide counts as false, and a compact layout always suppresses the guide.
        needGuide = liveSettings.isShowGuide ?: false
        if (LiveLayoutHelper.isCompact()) {
            needGuide = false
        }
        if (needGuide) view?.showLabelGuide()
    }

    /**
     * 分享直播间
     */
    private fun shareLiveRoom() {
        // The flag is set before launching the share so that the returning callback knows to exit.
        // Channel NONE skips sharing and exits at once.
        socialCallback = true
        when (shareChannel) {
            SharePlatform.WEIBO -> shareToWeibo()
            SharePlatform.WECHAT -> shareToWeChat()
            SharePlatform.PENYOUQUAN -> shareToWeChatMoments()
            SharePlatform.QZONE -> shareToQZone()
            SharePlatform.NONE -> exit()
            else -> {
            }
        }
    }

    /**
     * 获取直播信息
     */
    fun fetchLiveInfo() {
        // Coordinates, province and city are attached only when geo is on and a fix is already
        // held; a lookup still in progress is not waited for.
        val params = RequestParams.create()
        if (liveSettings.geoSwitch && location.isNotEmpty()) {
            params.put("", location)
            params.put("province", province)
            params.put("city", city)
        }
        val observable: Observable<LiveInfo>
        val liveId = liveSettings.liveId
        // With no liveId a room is created and then fetched by the returned "liveId". With a
        // liveId, states 0 and 1 fetch that room, and any other state creates a new one. For
        // example, a liveId with state 2 goes the create route.
        if (liveId.isNullOrEmpty()) {
            observable = ApiClient.apiService.createLive(params.toRequestBody())
                    .compose(JsonRxTransformers.scheduledJsonTransformer())
                    .flatMap { ApiClient.apiService.fetchLiveInfo(it.optString("liveId")) }
        } else {
            when (liveSettings.state) {
                0, 1 ->
                    observable = ApiClient.apiService.fetchLiveInfo(liveId)
                else -> observable = ApiClient.apiService.createLive(params.toRequestBody())
                        .compose(JsonRxTransformers.scheduledJsonTransformer())
                        .flatMap { ApiClient.apiService.fetchLiveInfo(it.optString("liveId")) }
            }
        }
        // The default error message is empty, and both callbacks clear liveRoomCreating so the
        // start button can be used again.
        observable
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: LiveInfo) {
                        // liveInfo is stored before sharing because the share getters and exit
                        // read it.
                        liveInfo = t
                        shareLiveRoom()
                        liveRoomCreating = false
                    }

                    override fun onPwError(error: PwError) {
                        liveRoomCreating = false
                    }

                    override fun getDefaultMessage(): String {
                        return ""
                    }
                })
    }

    // **************************************
    // 功能操作
    // **************************************

    fun exit() {
        // The live info is handed to LiveSession before the follow-up screen opens. Without a
        // view, nothing is opened or finished.
        LiveSession.withLiveInfo(liveInfo)
        view?.let {
            LiveSession.openAfterLiveEnded(it)
            view?.finish()
        }
    }

    /**
     * The three share getters read liveInfo and return null until a room has been fetched.
     */
    override fun getShareId() = liveInfo?.liveId

    override fun getImageUrl() = liveInfo?.owner?.avatar

    override fun getOwnerName() = liveInfo?.owner?.name

    override fun onShareResult(result: OperationResult) {
        // Clearing the flag first stops a later onSocialCallback from exiting a second time.
        socialCallback = false
        if (result == OperationResult.SUCCESS) {
            val context = JSONObject()
            // On success the share is reported with the live id, this screen as source and the
            // channel ordinal. The report is fire-and-forget through SilentObserver.
            context.put("liveId", liveInfo?.liveId ?: return)
            val params = RequestParams.create()
            params.put("context", context)
            params.put("source", JumpTarget.LIVE_CREATE.ordinal)
            params.put("channel", shareChannel.ordinal)
            ApiClient.apiService.shareContent(params.toRequestBody())
                    .compose(JsonRxTransformers.scheduledJsonTransformer())
                    .subscribe(SilentObserver<JSONObject>())
        }
        exit()
    }

    /**
     * 权限允许
     */
    override fun onPermissionGranted(requestCode: Int) {
        // 2308 is the location request and reopens geo before locating. 2307 is the audio request
        // and replays startLive with the stored topic.
        when (requestCode) {
            2308 -> {
                view?.setLocationOpen()
                requestLocation()
            }
            2307 -> startLive(topic)
            else -> {
            }
        }
    }

    /**
     * 权限拒绝
     */
    override fun onPermissionDenied(requestCode: Int) {
        // A refused location request switches geo off. A refused audio request closes the screen,
        // since a live cannot start without it.
        when (requestCode) {
            2308 -> {
                liveSettings.geoSwitch = false
                view?.setLocationClosed()
            }
            2307 -> view?.finish()
        }
    }

    /**
     * Only the location code gets local cleanup; every code is then passed to the superclass.
     */
    override fun onPermissionDeniedForever(activity: Activity, requestCode: Int) {
        if (requestCode == 2308) {
            liveSettings.geoSwitch = false
            view?.setLocationClosed()
        }
        super.onPermissionDeniedForever(activity, requestCode)
    }

    override fun isLive(): Boolean {
        return true
    }

    override fun onRequestPermissionsResult(activity: Activity?, pageTag: String?,
                                            requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Location results are handled here, audio results go to the superclass, and other codes
        // are ignored.
        if (requestCode == 2308) {
            // An empty grantResults, such as from an interrupted request, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(2308)
                reportPermissionResult(pageTag, 2308, true)
            } else {
                // The first denial goes straight to onPermissionDenied, while later ones show the
                // app's explanatory dialog. Each outcome is reported with its page tag.
                if (firstRequestPermission) {
                    onPermissionDenied(2308)
                    reportPermissionResult(pageTag, 2308, false)
                } else {
                    showPermissionDialog(activity, 2308,
                            StringRes.permission_location_title, StringRes.permission_location_message)
                    reportPermissionResult(pageTag, 2308, false)
                }
            }
            // Cleared after any location result, including a grant, so every later denial takes
            // the dialog path.
            firstRequestPermission = false
        } else if (requestCode == 2307) {
            super.onRequestPermissionsResult(activity, pageTag, requestCode, permissions, grantResults)
        }
    }

    fun startLive(topic: String) {
        // The topic is stored before any check so a later audio grant can replay it.
        this.topic = topic
        if (topic.isEmpty()) {
            view?.showToastText("电台状态不能为空呐")
            view?.startRandomTopicAnimation()
            return
        }
        val act = view ?: return
        // Missing audio permission asks with request code 2307; onPermissionGranted resumes here.
        if (!PermissionUtils.hasAllPermissions(act, Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(act, arrayOf(Manifest.permission.RECORD_AUDIO), 2307)
            return
        }

        // Set only after both checks pass, so an empty topic or a pending permission never blocks
        // closing the screen.
        liveRoomCreating = true
        // 若直播间已被创建过直接分享
        if (liveInfo != null) {
            shareLiveRoom()
            return
        }
        val params = RequestParams.create()
        params.put("topic", topic)
        if (!backgroundUrl.isNullOrEmpty()) {
            params.put("background", backgroundUrl)
        }
        val label = liveSettings.label
        // The label is sent only when none was saved or the ids changed. For example, saved 3/7
        // and picked 3/9 sends both ids, while picked 3/7 sends nothing.
        if (label == null || primaryLabelId != label.mainId || secondaryLabelId != label.subId) {
            params.put("mainLabelId", primaryLabelId)
            params.put("subLabelId", secondaryLabelId)
        }
        // geoSwitch is always sent, reflecting any toggle or location failure since init.
        params.put("geoSwitch", liveSettings.geoSwitch)
        ApiClient.apiService.updateLiveSettings(params.toRequestBody())
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: JSONObject) {
                        // Success only continues the chain, and fetchLiveInfo clears
                        // liveRoomCreating.
                        fetchLiveInfo()
                    }

                    override fun onPwError(error: PwError) {
                        liveRoomCreating = false
                    }

                    override fun getDefaultMessage(): String {
                        return ""
                    }
                })
    }

    /**
     * 处理activity相关回调
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The guide advances on every return from a sub-screen, even a cancelled one: label leads
        // to the topic step and background leads to the start step.
        if (needGuide) {
            when (requestCode) {
                labelRequestCode -> view?.showTopicGuide()
                backgroundRequestCode -> view?.showStartGuide()
            }
        }
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            backgroundRequestCode -> {
                if (data == null) return
                // A cover URL marks the cover as state 1 with that image pending, but only if the
                // settings already hold a cover object.
                val coverUrl = data.getStringExtra("coverUrl")
                backgroundUrl = data.getStringExtra("backgroundUrl")
                backgroundLocalPath = data.getStringExtra("backgroundPath")
                if (!coverUrl.isNullOrEmpty()) {
                    liveSettings.cover?.state = 1
                    liveSettings.cover?.auditingImage = coverUrl
                }
                if (!backgroundLocalPath.isNullOrEmpty()) {
                    currentBackgroundUrl = Uri.fromFile(File(backgroundLocalPath)).toString()
                    view?.loadCoverImage(currentBackgroundUrl)
                }
            }
            labelRequestCode -> {
                if (data == null) return
                // Missing id extras fall back to 1 and missing names to empty strings.
                primaryLabelId = data.getIntExtra("mainLabelId", 1)
                secondaryLabelId = data.getIntExtra("subLabelId", 1)
                primaryLabelName = data.getStringExtra("mainLabelName") ?: ""
                secondaryLabelName = data.getStringExtra("subLabelName") ?: ""
                view?.setLiveLabel("$primaryLabelName - $secondaryLabelName")
            }
        }
    }

    /**
     * A channel is accepted only if its app is installed. Accepting one highlights it and resets
     * the other three, so at most one stays selected. Any other channel changes nothing.
     */
    fun selectShareChannel(channel: SharePlatform) {
        when (channel) {
            SharePlatform.WEIBO -> {
                if (!isWeiboInstalled()) {
                    view?.showToast(StringRes.toast_weibo_not_installed)
                    return
                }
                shareChannel = SharePlatform.WEIBO
                view?.selectWeiboShare()
                view?.resetWechatShare()
                view?.resetTimelineShare()
                view?.resetQzoneShare()
            }
            SharePlatform.WECHAT -> {
                if (!isWxInstalled()) {
                    view?.showToast(StringRes.toast_wechat_not_installed)
                    return
                }
                shareChannel = SharePlatform.WECHAT
                view?.resetWeiboShare()
                view?.selectWechatShare()
                view?.resetTimelineShare()
                view?.resetQzoneShare()
            }
            SharePlatform.PENYOUQUAN -> {
                if (!isWxInstalled()) {
                    view?.showToast(StringRes.toast_wechat_not_installed)
                    return
                }
                shareChannel = SharePlatform.PENYOUQUAN
                view?.resetWeiboShare()
                view?.resetWechatShare()
                view?.selectTimelineShare()
                view?.resetQzoneShare()
            }
            SharePlatform.QZONE -> {
                if (!isQQInstalled()) {
                    view?.showToast(StringRes.toast_qq_not_installed)
                    return
                }
                shareChannel = SharePlatform.QZONE
                view?.resetWeiboShare()
                view?.resetWechatShare()
                view?.resetTimelineShare()
                view?.selectQzoneShare()
            }
            else -> {

            }
        }
    }

    /**
     * Keys must match saveState exactly. A missing settings parcel falls back to a default
     * LiveSettings, and missing names fall back to empty strings.
     */
    fun restoreState(savedInstanceState: Bundle) {
        uid = savedInstanceState.getInt("uid")
        liveRoomCreating = savedInstanceState.getBoolean("liveRoomCrating")
        primaryLabelId = savedInstanceState.getInt("primaryLabelId")
        secondaryLabelId = savedInstanceState.getInt("secondaryLabelId")
        primaryLabelName = savedInstanceState.getString("primaryLabelName") ?: ""
        secondaryLabelName = savedInstanceState.getString("secondaryLabelName") ?: ""
        backgroundUrl = savedInstanceState.getString("backgroundUrl")
        backgroundLocalPath = savedInstanceState.getString("backgroundLocalPath")
        currentBackgroundUrl = savedInstanceState.getString("currentBackgroundUrl")
        liveSettings = savedInstanceState.getParcelable<LiveSettings>("liveSettings") ?: LiveSettings()
        liveInfo = savedInstanceState.getParcelable("liveRoomInfo")
        socialCallback = savedInstanceState.getBoolean("socialCallBack")
        needGuide = savedInstanceState.getBoolean("needGuide")
        location = savedInstanceState.getString("") ?: ""
        province = savedInstanceState.getString("province")
        city = savedInstanceState.getString("city")
        firstRequestPermission = savedInstanceState.getBoolean("firstRequestPermission")
    }

    /**
     * Writes every field restoreState reads, including liveInfo, so a recreated screen that
     * already holds a room shares it directly instead of creating another.
     */
    fun saveState(outState: Bundle) {
        outState.putInt("uid", uid)
        outState.putBoolean("liveRoomCrating", liveRoomCreating)
        outState.putInt("primaryLabelId", primaryLabelId)
        outState.putInt("secondaryLabelId", secondaryLabelId)
        outState.putString("primaryLabelName", primaryLabelName)
        outState.putString("secondaryLabelName", secondaryLabelName)
        outState.putString("backgroundUrl", backgroundUrl)
        outState.putString("backgroundLocalPath", backgroundLocalPath)
        outState.putString("currentBackgroundUrl", currentBackgroundUrl)
        outState.putParcelable("liveSettings", liveSettings)
        outState.putParcelable("liveRoomInfo", liveInfo)
        outState.putBoolean("socialCallBack", socialCallback)
        outState.putBoolean("needGuide", needGuide)
        outState.putString("", location)
        outState.putString("province", province)
        outState.putString("city", city)
        outState.putBoolean("firstRequestPermission", firstRequestPermission)
    }
}
