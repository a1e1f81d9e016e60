/*
 * Backs the message settings screen. It reports and clears two on-disk cache directories, and
 * keeps a local copy of the notification switches that is filled first from SettingsStore and then
 * from the server. It also reads level-based visibility switches from the server to decide which
 * rows the activity shows. Construction runs init, so cache sizes, the user key and both network
 * loads start as soon as the presenter is created. The switch setters only change the local copy;
 * saveNotificationSettings then writes it to per-user preferences, copies it into SettingsStore
 * and uploads it.
 */
package app.account.bind

import android.support.v4.app.NotificationManagerCompat
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.base.BasePresenter
import app.core.SettingsStore
import app.event.JsonRxTransformers
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.util.FileManager
import app.util.PrefsUtils
import com.bumptech.glide.Glide
import com.alibaba.fastjson.JSON
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import me.obvenia.peiwo.ObveniaApp
import me.obvenia.peiwo.setting.activity.BlockListActivity
import me.obvenia.peiwo.setting.activity.DeviceHelpActivity
import me.obvenia.peiwo.setting.activity.MessageSettingActivity
import me.zennerel.core.model.PwError
import me.zennerel.core.model.setting.LevelSettings
import me.zennerel.core.model.setting.NotificationSettings
import org.json.JSONObject

class MessageSettingPresenter(activity: MessageSettingActivity) : BasePresenter<MessageSettingActivity>(activity) {
    /**
     * Working copy of the switches. It is filled with copy() rather than replaced, so the instance
     * the setters modify is the same one that gets saved.
     */
    internal var notificationSettings = NotificationSettings()
    /**
     * Preference slot used as the key for the saved settings; init sets it to the logged-in user
     * id.
     */
    internal var selectedIndex = 0
    /**
     * Last result of checkNotificationEnabled. It stays false until that method runs, and
     * uploadNotificationSettings sends it as notificationSwitch.
     */
    private var notificationEnabled = false
    /**
     * Kept as a non-null context for Glide and NotificationManagerCompat, which take it directly
     * instead of the nullable view.
     */
    private val settingActivity: MessageSettingActivity

    init {
        settingActivity = activity

        // Runs after settingActivity is assigned, because showTotalCacheSize reads that field.
        init()
    }

    fun setSelectedIndex(idx: Int) {
        selectedIndex = idx
    }

    fun clearImageCache() {
        // Deletes only the direct children of the audio directory. A null from listFiles is
        // skipped by the check, and a child that is itself a non-empty directory is not removed by
        // delete().
        val dir = FileManager.getAudioDir()
        if (dir.exists()) {
            val children = dir.listFiles()
            if (children != null && children.isNotEmpty()) {
                for (aChildren in children) {
                    aChildren.delete()
                }
            }
        }
        view?.showToastText("")
        view?.setAudioCacheSize("")
    }

    fun clearAllCache() {
        // Uses the same flat deletion as clearImageCache, but on the image directory, and then
        // clears the app's in-memory cache.
        val dir = FileManager.getImageDir()
        if (dir.exists()) {
            val children = dir.listFiles()
            if (children != null && children.isNotEmpty()) {
                for (aChildren in children) {
                    aChildren.delete()
                }
            }
        }
        ObveniaApp.app.clearMemoryCache()
        view?.showToastText("")
        view?.setImgCacheSize("")
    }

    fun loadCacheSize() {
        // Shows the audio directory size, formatted by FileManager, on the audio cache row; a
        // missing directory is shown without being measured.
        val imgdir = FileManager.getAudioDir()
        if (imgdir.exists()) {
            val size = FileManager.getDirSize(imgdir)
            val sizeString = FileManager.formatSize(size)
            view?.setAudioCacheSize(sizeString)
        } else {
            view?.setAudioCacheSize("")
        }
    }

    fun showTotalCacheSize() {
        val imgdir = FileManager.getImageDir()
        // The Glide photo cache is measured whether or not the image directory exists. The row
        // shows the sum when it does (for example 2 MB of images plus 3 MB of Glide cache gives 5
        // MB) and the Glide size alone otherwise.
        val glideImgCacheSize = FileManager.getDirSize(Glide.getPhotoCacheDir(settingActivity))
        if (imgdir.exists()) {
            val sizeString = FileManager.formatSize(FileManager.getDirSize(imgdir) + glideImgCacheSize)
            view?.setImgCacheSize(sizeString)
        } else {
            view?.setImgCacheSize(FileManager.formatSize(glideImgCacheSize))
        }
    }

    fun loadNotificationSettings() {
        // Shows the stored switches immediately; onNext later overwrites them with the server's
        // values, and a failed fetch leaves the stored values in place.
        notificationSettings.copy(SettingsStore.notificationSettings)
        view?.setCallSwitch(notificationSettings.callSwitch)
        view?.setLiveSwitch(notificationSettings.liveSwitch)
        view?.setEmotionSwitch(notificationSettings.emotionSwitch)

        object : ToastErrorObserver<NotificationSettings>() {
            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onNext(settings: NotificationSettings) {
                notificationSettings.copy(settings)
                view?.setCallSwitch(notificationSettings.callSwitch)
                view?.setLiveSwitch(notificationSettings.liveSwitch)
                view?.setEmotionSwitch(notificationSettings.emotionSwitch)
            }
        }.let {
            ApiClient.apiService.fetchNotificationSettings()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(it)
        }
    }

    fun saveNotificationSettings() {
        // The preference write and the SettingsStore copy happen before the upload, so a failed
        // upload still leaves the change saved locally.
        val settingsString = JSON.toJSONString(notificationSettings)
        PrefsUtils.putUserString(view, selectedIndex, "push_str", settingsString)
        SettingsStore.notificationSettings.copy(notificationSettings)
        uploadNotificationSettings()
    }

    fun loadLevelSettings() {
        object : Observer<LevelSettings> {
            override fun onSubscribe(d: Disposable) {
                // This is a plain Observer, so an error only closes the loading indicator.
                view?.showLoading(false)
                disposables.add(d)
            }

            override fun onNext(model: LevelSettings) {
                view?.dismissLoading()

                val hideVoice = model.voiceSwitch
                val hideKrypton = model.kryptonSwitch
                // The hide row is hidden only when both switches are present and both are hidden;
                // a missing switch keeps it visible.
                if ((hideVoice != null && hideVoice.isHided) && (hideKrypton != null && hideKrypton.isHided)) {
                    view?.hideNotificationHide()
                } else {
                    view?.showNotificationHide()
                }

                val kry = model.kryptonSwitch
                if (kry != null) {
                    view?.setLevelLimitText(kry.desc)
                    // The second argument is visibility, the inverse of isHided.
                    view?.setKryptonGoldState(kry.isOpened, !kry.isHided)
                }
                // Both switches write the same limit text, so when both are present the voice
                // description, written second, is the one that stays.
                val voi = model.voiceSwitch
                if (voi != null) {
                    view?.setLevelLimitText(voi.desc)
                    view?.setLiveLevelState(voi.isOpened, !voi.isHided)
                }
                val gift = model.banGift
                // A null banGift leaves the gift row as it was. Otherwise isHided chooses between
                // showing the row with its state and text, or hiding it.
                if (gift != null) {
                    if (!gift.isHided) {
                        view?.showRefuseGift()
                        view?.setRefuseGiftChecked(gift.isOpened)
                        view?.setRefuseGiftText(gift.title, gift.desc)
                    } else {
                        view?.hideRefuseGift()
                    }
                }
            }

            override fun onError(e: Throwable) {
                view?.dismissLoading()
            }

            override fun onComplete() {}
        }.let {
            ApiClient.apiService.fetchLevelSettings()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(it)
        }
    }

    fun openAppSettings() {
        // Starts the help screen and then the system app-details page for this package, so the
        // details page ends up on top of the help screen.
        val localIntent = Intent(view, DeviceHelpActivity::class.java)
        view?.startActivity(localIntent)
        val packageURI = Uri.parse("package:" + view?.packageName)
        val localIntent2 = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
        view?.startActivity(localIntent2)
    }

    fun init() {
        showTotalCacheSize()
        loadCacheSize()
        // The push settings are kept per user, under the logged-in user's id.
        setSelectedIndex(SettingsStore.userId)
        loadNotificationSettings()
        loadLevelSettings()
    }


    fun checkNotificationEnabled() {
        // Reads whether the system allows this app's notifications and stores the result for the
        // next upload.
        notificationEnabled = NotificationManagerCompat.from(settingActivity).areNotificationsEnabled()
        if (notificationEnabled) {
            view?.showPushOn()
        } else {
            view?.showPushOff()
        }
    }

    fun uploadNotificationSettings() {
        // Sends five individual switches plus the system flag in one request, including the
        // contact and group switches, which have no setters in this class.
        val params = RequestParams.create()
        params.put("notificationSwitch", notificationEnabled)
        params.put("callSwitch", notificationSettings.callSwitch)
        params.put("contactSwitch", notificationSettings.contactSwitch)
        params.put("groupSwitch", notificationSettings.groupSwitch)
        params.put("liveSwitch", notificationSettings.liveSwitch)
        params.put("emotionSwitch", notificationSettings.emotionSwitch)
        val body = params.toRequestBody()
        object : Observer<JSONObject> {
            override fun onSubscribe(d: Disposable) {

            }

            override fun onNext(obj: JSONObject) {

            }

            // Only a failure gives feedback; success is silent.
            override fun onError(e: Throwable) {
                view?.showToastText("")
            }

            override fun onComplete() {

            }
        }.let {
            ApiClient.apiService.updateNotificationSwitch(body)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(it)
        }
    }

    fun openBlockList() {
        view?.startActivity(Intent(view, BlockListActivity::class.java))
    }

    fun setCallSwitch(callSwitch: Boolean) {
        notificationSettings.callSwitch = callSwitch
    }

    fun setLiveSwitch(liveSwitch: Boolean) {
        notificationSettings.liveSwitch = liveSwitch
    }

    fun setEmotionSwitch(emotionSwitch: Boolean) {
        notificationSettings.emotionSwitch = emotionSwitch
    }

    fun updateVisibility(hide: Boolean, type: Int) {
        // type selects the setting, as mapped in onPwError below: 1 for live level, 2 for krypton
        // gold, 3 for refuse gift.
        val params = RequestParams.create()
        params.put("hide", hide)
        params.put("type", type)
        val body = params.toRequestBody()
        object : ToastErrorObserver<JSONObject>() {
            override fun onSubscribe(d: Disposable) {
                view?.showLoading(false)
                disposables.add(d)
            }

            override fun onNext(json: JSONObject) {
                view?.dismissLoading()
            }

            // Calls the view method that matches the type, for example toggleRefuseGiftSwitch for
            // type 3; any other type value leaves the view unchanged.
            override fun onPwError(e: PwError) {
                view?.dismissLoading()
                when (type) {
                    1 -> view?.toggleLiveLevelSwitch()
                    2 -> view?.syncKryptonGoldSwitch()
                    3 -> view?.toggleRefuseGiftSwitch()
                }
            }
        }.let {
            ApiClient.apiService.switchLevelSettings(body)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(it)
        }
    }
}
