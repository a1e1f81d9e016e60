/*
 * Runs the main screen's startup work: it fills default reason lists, registers for push with one
 * vendor chosen by device and OS level, loads gift, app, text, game and notification settings from
 * ApiClient, starts SynchronizeService jobs, and routes the launch intent's ad or push payload to
 * a tab. start() sets the order: initReasons() runs before loadAppSettings(), so the hard-coded
 * reason lists exist first and are replaced only when the server returns non-empty lists. Most Rx
 * subscriptions go into the base presenter's disposables through disposables.add or addDisposable.
 * The launch intent is read from view, while service start and stop calls go through the activity
 * field.
 */
package app.discovery.tab

import android.content.Intent
import android.net.Uri
import android.os.Build
import app.api.ApiClient
import app.base.BasePresenter
import app.cache.user.GiftDao
import app.core.AppState
import app.core.SettingsStore
import app.drawable.LiveEventHub
import app.drawable.LiveGiftConfig
import app.event.EventBus
import app.event.JsonRxTransformers
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.main.launch.MainLauncher
import app.packet.CoreServiceConnector
import app.prefs.LarkPrefs
import app.push.PushTokenManager
import app.res.MomentsSettings
import app.util.PrefsUtils
import com.alibaba.fastjson.JSON
import com.coloros.mcssdk.PushManager
import com.coloros.mcssdk.callback.PushAdapter
import com.huawei.android.hms.agent.HMSAgent
import com.huawei.android.hms.agent.common.handler.ConnectHandler
import com.huawei.android.hms.agent.push.handler.GetTokenHandler
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import lark.invite.LarkInviteHelper
import im.chatmessage.ImCustomMessages
import me.obvenia.peiwo.ObveniaApp
import me.obvenia.peiwo.main.activity.MainActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.core.device.DeviceHelper
import me.zennerel.core.event.VersionEvent
import me.zennerel.core.event.call.SwitchTabEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.gift.GiftMaterial
import me.zennerel.core.model.gift.GiftMaterialList
import me.zennerel.core.model.lark.GamesSettingModel
import me.zennerel.core.model.main.ADs
import me.zennerel.core.model.main.MainBundle
import me.zennerel.core.model.setting.AppCommonSettings
import me.zennerel.core.model.setting.AppTextSettings
import me.zennerel.core.model.setting.NotificationSettings
import me.zennerel.core.model.setting.Reason
import me.zennerel.core.service.SynchronizeService
import app.log.Logger
import org.json.JSONException
import org.json.JSONObject

class MainPresenter(activity: MainActivity) : BasePresenter<MainActivity>(activity) {

    /**
     * Held apart from view and used for starting and stopping SynchronizeService; the other view
     * calls check it for null first.
     */
    private val activity: MainActivity = activity

    /**
     * Set the first time the common-settings request fails. Nothing in this class resets it, so
     * loadAppSettings retries at most once in this presenter's life.
     */
    private var fallbackApplied = false

    private fun loadGiftMaterials() {
        // zip emits once, after both the local DAO list and the server list arrive, and passes
        // them to GiftMaterialMerger. If either source fails, the error consumer runs instead.
        subscription = Observable.zip(
                GiftDao.loadGifts(),
                giftMaterialSource(),
                GiftMaterialMerger()
        )
                .compose(JsonRxTransformers.ioToMain<ArrayList<GiftMaterial>>())
                .subscribe(object : Consumer<ArrayList<GiftMaterial>> {
                    override fun accept(giftMaterials: ArrayList<GiftMaterial>) {
                        // An empty result means there is nothing new to download, so the service
                        // is not started.
                        if (giftMaterials.size > 0) {
                            val intent = Intent(activity, SynchronizeService::class.java)
                            intent.action = "action_download_lottie"
                            intent.putParcelableArrayListExtra("live_gift_extra", giftMaterials)
                            activity.startService(intent)
                        }
                        // Both callbacks dispose the shared subscription field after the single
                        // zipped result, so this one-shot chain is released without waiting for
                        // presenter teardown.
                        if (subscription != null) {
                            subscription!!.dispose()
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        if (subscription != null) {
                            subscription!!.dispose()
                        }
                    }
                })
        // The disposable is also registered with the base presenter, so teardown cancels a load
        // that is still running.
        if (subscription != null) {
            addDisposable(subscription!!)
        }
    }

    fun giftMaterialSource(): Observable<GiftMaterialList> {
        return ApiClient.apiService.fetchGiftMaterials()
    }


    private fun loadGamesSettings() {
        ApiClient.apiService.fetchLarkSettings()
                .compose(JsonRxTransformers.ioToMain<GamesSettingModel>())
                .subscribe(object : ToastErrorObserver<GamesSettingModel>() {

                    override fun onPwError(e: PwError) {
                        // If the lark settings fail, lark_show falls back to true. A success
                        // writes the server's larkSwitch instead.
                        PrefsUtils.putBoolean2(view, "lark_show", true)
                    }

                    override fun onNext(model: GamesSettingModel) {
                        // Shortcuts are stored as one JSON string in LarkPrefs.
                        val shortcutListJson = JSON.toJSONString(model.shortcuts)
                        LarkPrefs.setLarkShortcuts(shortcutListJson)
                        LarkPrefs.setLarkInviteButton(model.inviteSwitch)
                        PrefsUtils.putBoolean2(view, "lark_show", model.larkSwitch)
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }
                })
    }

    private fun loadNotificationSettings() {
        ApiClient.apiService.fetchNotificationSettings()
                .compose(JsonRxTransformers.ioToMain<NotificationSettings>())
                .subscribe(object : Observer<NotificationSettings> {

                    // Failures are ignored, so the stored push_str and the in-memory settings keep
                    // their earlier values.
                    override fun onError(t: Throwable) {

                    }

                    override fun onNext(notificationSettings: NotificationSettings) {
                        try {
                            val settingStr = JSON.toJSONString(notificationSettings)
                            // Stored under the current SettingsStore.userId, so each user keeps a
                            // separate copy. The same object is then copied into the in-memory
                            // SettingsStore.notificationSettings.
                            PrefsUtils.putUserString(view, SettingsStore.userId, "push_str", settingStr)
                            SettingsStore.notificationSettings.copy(notificationSettings)
                        } catch (e: Exception) {
                            Logger.error(e.message)
                        }

                    }

                    override fun onComplete() {}

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }
                })
    }

    fun stopSyncService() {
        // The same service also runs the lottie download, contact sync and device upload jobs, so
        // stopping it affects all of them.
        activity.stopService(Intent(activity, SynchronizeService::class.java))
    }

    fun refresh() {
        onDestroy()
    }


    /**
     * Seeds four shared lists with built-in defaults. applyTextSettings later replaces each list
     * wholesale when the server returns a non-empty version. Each call appends and never clears,
     * so calling it twice doubles the lists.
     */
    fun initReasons() {
        val reasons = ArrayList<String>()
        reasons.add("就是不喜欢")
        reasons.add("没声音／不讲话")
        reasons.add("声音不好听／长得丑")

        for (i in 0..2) {
            val reason = Reason()
            // The first entry gets id 1 and the rest count down from 7. For i=1 the id is 6 and
            // for i=2 it is 5, so the ids are 1, 6, 5 and not consecutive.
            if (i == 0) reason.textId = 1
            else reason.textId = 7 - i
            reason.desc = reasons[i]
            ImCustomMessages.dissReason.add(reason)
        }

        val momentReasons = ArrayList<String>()
        momentReasons.add("就是不喜欢")
        momentReasons.add("没声音／不讲话")
        momentReasons.add("声音不好听／长得丑")

        for (i in 0..2) {
            val reason = Reason()
            // The moment list uses the same 1, 6, 5 id pattern as the chat list above.
            if (i == 0) reason.textId = 1
            else reason.textId = 7 - i
            reason.desc = momentReasons[i]
            AppState.momentDissReasons.add(reason)
        }

        val friendDelReasons = ArrayList<String>()
        friendDelReasons.add("广告骚扰")
        friendDelReasons.add("说话不礼貌/开车骚扰我")
        friendDelReasons.add("不想透露")

        for (i in 0..2) {
            val reason = Reason()
            // Friend-deletion ids run 1 to 3 in list order.
            reason.textId = i + 1
            reason.desc = friendDelReasons[i]
            AppState.friendDelReasons.add(reason)
        }

        val reportReasons = ArrayList<String>()
        reportReasons.add("自定义举报理由")
        reportReasons.add("牛皮癣小广告")
        reportReasons.add("色情骚扰 / 威胁辱骂 / 血腥暴力")
        reportReasons.add("激进时政或意识形态话题")

        for (i in 0..3) {
            val reason = Reason()
            reason.textId = i + 1
            reason.desc = reportReasons[i]
            // Report reasons carry isReport = true. applyTextSettings sets the same flag on
            // server-supplied report reasons.
            reason.isReport = true
            AppState.reportReasons.add(reason)
        }
    }

    private fun loadAppSettings() {
        // Two independent requests start here, and neither waits for the other. Each one updates
        // the shared settings stores when it succeeds.
        ApiClient.apiService.fetchCommonSettings()
                .compose(JsonRxTransformers.ioToMain<AppCommonSettings>())
                .subscribe(object : Observer<AppCommonSettings> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onError(throwable: Throwable) {
                        // retry the settings requests once
                        if (!fallbackApplied) {
                            fallbackApplied = true
                            // Calling loadAppSettings again also re-issues the text-settings
                            // request, even when that request succeeded.
                            loadAppSettings()
                        }
                    }

                    override fun onNext(t: AppCommonSettings) {
                        LiveGiftConfig.saveCommonSettings(t)
                        LarkPrefs.saveGiftComboSettings(t)
                        // transSwitch is stored as the int preference asr_mode on the application
                        // context, not on the activity.
                        PrefsUtils.putInt2(AppState.application, "asr_mode", t.transSwitch)
                    }

                    override fun onComplete() {}
                })

        ApiClient.apiService.fetchTextSettings()
                .compose(JsonRxTransformers.ioToMain<AppTextSettings>())
                .subscribe(object : Observer<AppTextSettings> {
                    public override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    // A text-settings failure leaves the reason lists at their defaults from
                    // initReasons.
                    override fun onError(throwable: Throwable) {

                    }

                    override fun onNext(settings: AppTextSettings) {
                        applyTextSettings(settings)
                    }

                    override fun onComplete() {}
                })
    }

    fun start() {
        // Order matters: default reasons must exist before loadAppSettings can overwrite them, and
        // the pending intent is handled only after push and settings requests have started.
        initReasons()
        registerPush()
        subscribeSwitchTab()
        loadGiftMaterials()
        loadAppSettings()
        startSyncServices()

        loadGamesSettings()
        loadNotificationSettings()

        handlePendingIntent(view?.intent)

        // Posts a VersionEvent(true) for other subscribers on EventBus.
        EventBus.getDefault().post(VersionEvent(true))
    }

    fun subscribeSwitchTab() {
        // Any SwitchTabEvent selects tab 2, whatever the event holds, and the tab switch runs on
        // the main thread.
        disposables.add(EventBus.getDefault().observe(SwitchTabEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<SwitchTabEvent> {
                    override fun accept(switchTabEvent: SwitchTabEvent) {
                        view?.selectTab(2)
                    }
                }))
    }


    private var subscription: Disposable? = null

    private fun registerPush() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below Android N, every device registers with MiPush.
            MiPushClient.registerPush(ObveniaApp.app, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY")
        } else {
            //Huawei
            if (DeviceHelper.isHuawei() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //连接华为移动服务，收到回调后才能使用华为推送服务
                HMSAgent.connect(view, HmsConnectHandler())
            } else if (DeviceHelper.isOppo() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                // A registration exception is only logged, so the app carries on without a push
                // token from this vendor.
                try {
                    PushManager.getInstance().register(view, "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET", OppoPushCallback())
                } catch (e: Exception) {
                    Logger.info("oppo push register fail" + e.message)
                }

            } else if (DeviceHelper.isVivo() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                PushClient.getInstance(view).initialize()
                PushClient.getInstance(view).turnOnPush(object : IPushActionListener {
                    override fun onStateChanged(state: Int) {
                        // The token is sent only when state is 0. Any other state is logged and
                        // nothing is registered.
                        if (state == 0) {// 推送开启成功
                            Logger.info("vivo push open success")
                            val instance = PushTokenManager.instance
                            instance.pushToken = PushClient.getInstance(view).regId
                            instance.setVendor(4)
                            instance.registerPushToken()
                            instance.reportPushToken()
                        } else {
                            Logger.info("vivo push open fail state=" + state)
                        }
                    }
                })
            } else {
                //Xiaomi
                MiPushClient.registerPush(ObveniaApp.app, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY")
            }
        }
    }

    /**
     * Two separate intents go to the same service with different actions, contact sync and
     * device-info upload. Each is started only when view is present, and the heartbeat is sent
     * either way.
     */
    private fun startSyncServices() {
        val intent = Intent(view, SynchronizeService::class.java)
        intent.action = "action_sync_contact"
        if (view != null) {
            view!!.startService(intent)
        }

        val uploadDeviceIntent = Intent(view, SynchronizeService::class.java)
        uploadDeviceIntent.action = "action_upload_device_info"
        if (view != null) {
            view!!.startService(uploadDeviceIntent)
        }

        CoreServiceConnector.sendHeartbeat()
    }

    fun handlePendingIntent(intent: Intent?) {
        // A null intent, for example when view is gone in start(), makes the method return without
        // doing anything.
        if (intent == null) return
        if (MainLauncher.hasAdExtra(intent)) {
            val ad = MainLauncher.getAdExtra(intent)
            // The ad extra is removed after reading. The ad is opened only if a non-null AD came
            // back.
            MainLauncher.removeAdExtra(intent)
            if (ad != null) {
                openAd(ad)
            }
        }
        if (MainLauncher.hasMainBundleExtra(intent)) {
            val bundle = MainLauncher.getMainBundleExtra(intent)
            MainLauncher.removeMainBundleExtra(intent)
            if (bundle != null && bundle.extra != null) {
                Logger.info("pending intent extra: " + bundle.extra!!)
                // pushType stays -1 if the extra is not valid JSON or has no pushType key. Then no
                // tab branch matches, but the click is still tracked.
                var pushType = -1
                try {
                    val jsonObject = JSONObject(bundle.extra)
                    pushType = jsonObject.optInt("pushType", -1)
                    bundle.pushType = pushType
                    val pushMsg = jsonObject.optString("pushMsg")
                    // receiver is read from the nested pushMsg JSON string and becomes
                    // bundle.userId, which trackPushClick then reads.
                    if (pushMsg != null && pushMsg.isNotEmpty()) {
                        val msgObj = JSONObject(pushMsg)
                        bundle.userId = msgObj.optString("receiver")
                    }
                } catch (e: Exception) {
                    Logger.error(e.message)
                }

                // Lark invites and live pushes both open tab 0 but use different view calls. The
                // four chat-like push types open tab 3 and pass the bundle to
                // onConversationBundle.
                if (pushType == MainBundle.PUSH_TYPE_LARK_INVITE) {
                    if (view != null) {
                        view!!.selectTab(0)
                    }
                    if (view != null) {
                        view!!.showLiveBundle(bundle)
                    }

                } else if (pushType == MainBundle.PUSH_TYPE_LIVE) {
                    if (view != null) {
                        view!!.selectTab(0)
                    }
                    if (view != null) {
                        view!!.updateLiveBundle(bundle)
                    }
                } else if (pushType == MainBundle.PUSH_TYPE_CHAT || pushType == MainBundle.PUSH_TYPE_CHATROOM || pushType == MainBundle.PUSH_TYPE_GREETING || pushType == MainBundle.PUSH_TYPE_EMOTION_DELIVERY) {
                    if (view != null) {
                        view!!.selectTab(3)
                    }
                    if (view != null) {
                        view!!.onConversationBundle(bundle)
                    }
                }

                trackPushClick(bundle)
            }
        } else {
            Logger.info("no pending intent")
        }
    }

    /**
     * Runs when HMS connects. Only result code 0 asks for a token, and the token result code is
     * only logged.
     */
    private class HmsConnectHandler : ConnectHandler {
        override fun onConnect(rst: Int) {
            Logger.info("hms connected rst : " + rst)
            if (rst == 0) {
                HMSAgent.Push.getToken(HmsTokenHandler())
            }
        }

        private inner class HmsTokenHandler : GetTokenHandler {
            override fun onResult(rtnCode: Int) {
                Logger.info("hms get push token result : " + rtnCode)
            }
        }
    }

    private class OppoPushCallback : PushAdapter() {
        override fun onRegister(responseCode: Int, registerID: String?) {
            // A success needs code 0 and a non-empty registerID. That ID becomes the token and
            // follows the same register-then-report steps as the vivo path.
            if (responseCode == 0 && registerID != null && registerID.isNotEmpty()) {
                Logger.info("oppo push register success registerId " + registerID)
                val instance = PushTokenManager.instance
                instance.pushToken = registerID
                instance.setVendor(3)
                instance.registerPushToken()
                instance.reportPushToken()
            } else {
                Logger.info("oppo push register fail code=" + responseCode + ", msg=" + registerID)
            }
        }
    }


    /**
     * Each reason list is replaced only when the server list is non-null and non-empty; otherwise
     * the defaults stay. The three hint and topic fields are assigned every time, even when the
     * server sends null.
     */
    private fun applyTextSettings(settings: AppTextSettings) {
        if (settings.greetDiss != null && !settings.greetDiss.isEmpty()) {
            ImCustomMessages.dissReason.clear()
            ImCustomMessages.dissReason.addAll(settings.greetDiss)
        }
        if (settings.momentDiss != null && !settings.momentDiss.isEmpty()) {
            AppState.momentDissReasons.clear()
            AppState.momentDissReasons.addAll(settings.momentDiss)
        }
        if (settings.friendDel != null && !settings.friendDel.isEmpty()) {
            AppState.friendDelReasons.clear()
            AppState.friendDelReasons.addAll(settings.friendDel)
        }
        if (settings.report != null && !settings.report.isEmpty()) {
            AppState.reportReasons.clear()
            // Server report reasons get isReport set before they are added, to match the defaults
            // built in initReasons.
            for (i in settings.report.indices) {
                settings.report[i].isReport = true
            }
            AppState.reportReasons.addAll(settings.report)
        }
        LiveEventHub.liveHint = settings.liveHint
        LarkInviteHelper.larkHint = settings.larkHint
        MomentsSettings.defaultTopic = settings.momentTopic
    }

    private fun openAd(ad: ADs.AD) {
        // An empty or missing link means the ad is not reported and nothing opens.
        if (ad.link == null || ad.link.length == 0) return
        val uri = Uri.parse(ad.link)
        // The separator depends on whether the link already has a query. A link with no query ends
        // up with "?ads_id=12" appended, and one with "a=1" gets "&ads_id=12". The separator is
        // written back into ad.link on the shared AD object.
        if (uri.query == null || uri.query.length == 0) {
            ad.link = ad.link + "?"
        } else {
            ad.link = ad.link + "&"
        }
        val link = ad.link + "ads_id=" + ad.adsId
        val params = RequestParams.create()
        params.put("userId", SettingsStore.userId)
        // The WebView opens after the click report finishes, whether it succeeds or fails, so a
        // reporting failure never blocks the ad page.
        disposables.add(ApiClient.apiService.reportAdsClick(ad.adsId, params.toRequestBody())
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : Consumer<JSONObject> {
                    override fun accept(jsonObject: JSONObject) {
                        val intent = Intent(view, WebViewActivity::class.java)
                        intent.putExtra("url", link)
                        if (view != null) {
                            view!!.startActivity(intent)
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        val intent = Intent(view, WebViewActivity::class.java)
                        intent.putExtra("url", link)
                        if (view != null) {
                            view!!.startActivity(intent)
                        }
                    }
                }))
    }

    private fun trackPushClick(bundle: MainBundle) {
        val properties = JSONObject()
        if (bundle.userId != null) {
            // toIntOrNull gives null for a non-numeric userId, and org.json's put with a null
            // value removes the key, so clickee_id is then left out.
            properties.put("clickee_id", bundle.userId!!.toIntOrNull())
        }
        val pushType = bundle.pushType
        if (pushType == MainBundle.PUSH_TYPE_CHAT) {
            // A chat push from user "1" is tracked as official_message. Every other sender is
            // tracked as friend_message.
            if ("1" == bundle.userId) {
                properties.put("push_type", "official_message")
            } else {
                properties.put("push_type", "friend_message")
            }
        } else if (pushType == MainBundle.PUSH_TYPE_LIVE) {
            try {
                val jsonObject = JSONObject(bundle.extra)
                val pushMsg = jsonObject.optString("pushMsg")
                if (pushMsg != null && pushMsg.isNotEmpty()) {
                    val msgObj = JSONObject(pushMsg)
                    // A positive messageId marks the live push as official.
                    if (msgObj.optInt("messageId", 0) > 0) {
                        properties.put("push_type", "official_live")
                    } else {
                        properties.put("push_type", "live")
                    }
                    val liveId = msgObj.optString("liveId")
                    if (liveId != null && liveId.isNotEmpty()) {
                        // The clickee id is the part of liveId before the first underscore, so
                        // "123_abc" gives 123 and replaces any receiver-based clickee_id. A
                        // leading underscore (pos 0) or no underscore leaves the earlier value.
                        val pos = liveId.indexOf("_")
                        if (pos > 0) {
                            val uid = liveId.substring(0, pos)
                            properties.put("clickee_id", uid.toIntOrNull())
                        }
                    }
                }
            } catch (e: JSONException) {
            }

        } else if (pushType == MainBundle.PUSH_TYPE_GREETING) {
            properties.put("push_type", "greeting_message")
        } else if (pushType == MainBundle.PUSH_TYPE_EMOTION_DELIVERY) {
            properties.put("push_type", "feed_message_box")
        }

        // Every click is sent as a clickPush event. A push type not listed above is sent with only
        // clickee_id, if present.
        SensorsDataAPI.sharedInstance(view).track("clickPush", properties)
    }

    /**
     * Rebuilds LiveGiftConfig.giftMaterials from the local list and returns the server gifts that
     * still need downloading.
     */
    private class GiftMaterialMerger : BiFunction<ArrayList<GiftMaterial>, GiftMaterialList, ArrayList<GiftMaterial>> {
        override fun apply(localGiftMaterial: ArrayList<GiftMaterial>, serverGiftMaterial: GiftMaterialList): ArrayList<GiftMaterial> {
            var i: Int
            var j: Int
            // The shared map is cleared and rebuilt, keyed by giftId, so a later local entry with
            // the same giftId replaces an earlier one.
            LiveGiftConfig.giftMaterials.clear()
            i = 0
            j = localGiftMaterial.size
            while (i < j) {
                val giftMaterial = localGiftMaterial[i]
                // The two named effects also store their gift ids in LiveGiftConfig.
                if (giftMaterial.name == "dynamic_effect") {
                    LiveGiftConfig.dynamicEffectGiftId = giftMaterial.giftId
                } else if (giftMaterial.name == "fullscreen_effect") {
                    LiveGiftConfig.fullscreenEffectGiftId = giftMaterial.giftId
                }
                LiveGiftConfig.giftMaterials.put(giftMaterial.giftId, giftMaterial)
                ++i
            }
            val downloadList = ArrayList<GiftMaterial>()
            // A null or empty server list gives an empty download list, so nothing is downloaded.
            if (serverGiftMaterial.gifts != null && !serverGiftMaterial.gifts.isEmpty()) {
                if (localGiftMaterial.size == 0) {
                    downloadList.addAll(serverGiftMaterial.gifts)
                } else {
                    // All server gifts start on the download list, and a gift is removed only when
                    // a local copy has the same giftId and name and a version at least as high.
                    // Server gift 5 at version 3 stays against local version 2 and is removed
                    // against local version 3.
                    downloadList.addAll(serverGiftMaterial.gifts)
                    i = 0
                    j = serverGiftMaterial.gifts.size
                    while (i < j) {
                        val serverGift = serverGiftMaterial.gifts[i]
                        for (m in localGiftMaterial.indices) {
                            val localGift = localGiftMaterial[m]
                            if (serverGift.giftId == localGift.giftId && serverGift.name == localGift.name && serverGift.version <= localGift.version) {
                                // remove takes out the first element equal to serverGift under
                                // GiftMaterial's equals, and a repeat match only tries again.
                                downloadList.remove(serverGift)
                            }
                        }
                        ++i
                    }
                }
            }
            return downloadList
        }

    }

}
