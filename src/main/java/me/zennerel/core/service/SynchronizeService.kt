/*
 * Runs background jobs in a started Service, chosen by the Intent action: paged contact sync into
 * a local database, APK download with a progress notification and then install, one-by-one
 * download and unzip of gift and red-envelope theme archives, and a periodic device hardware
 * report to analytics. Each job sets its own busy flag before it starts and clears it when its
 * stream ends, then calls stopIfIdle. stopIfIdle stops the service only when all five flags are
 * false. The contact, device, gift and theme subscriptions go into one CompositeDisposable, which
 * onDestroy disposes. Gift and theme jobs keep a list and an index in fields, and each completion
 * callback starts the next item.
 */
package me.zennerel.core.service

import android.support.v4.app.NotificationCompat
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.support.v4.content.FileProvider
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.widget.Toast
import app.core.AppState
import app.core.StringIds
import app.db.BriteDBHelperHolder
import app.cache.user.ContactStore
import app.cache.user.GiftDao
import app.cache.user.RedThemeDao
import app.api.ApiClient
import app.event.EventBus
import app.event.JsonRxTransformers
import app.util.FileDownloader
import app.util.FileManager
import app.util.FileUtils
import app.util.HashUtil
import app.util.NotificationUtils
import app.util.PrefsUtils
import app.ui.CustomToast
import com.bugtags.library.Bugtags
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.squareup.sqlbrite3.BriteDatabase
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import me.zennerel.core.device.DeviceHelper
import me.zennerel.core.event.GiftMaterialDownEvent
import me.zennerel.core.event.SyncContactCompleteEvent
import me.zennerel.core.event.live.RedThemeMaterialDownEvent
import me.zennerel.core.model.gift.GiftMaterial
import me.zennerel.core.model.live.LiveRedTheme
import me.zennerel.core.model.userInfo.FriendList
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * 同步服务
 * 包括：同步通讯录、更新APK、下载动态图
 */
class SynchronizeService : Service() {

    /**
     * True from the first theme download until the last entry of redThemes succeeds or fails.
     * stopIfIdle reads it.
     */
    private var redThemeDownloading = false
    /**
     * Holds the contact page, device upload, gift and theme subscriptions so onDestroy can cut
     * them off. The APK download subscription is never added here.
     */
    private val disposables = CompositeDisposable()
    private var contactSyncing = false
    private var apkDownloading = false
    private var deviceInfoUploading = false
    /**
     * The subscription for the contact page in flight. It is replaced for every page, so
     * cancelContactSync only touches the current one.
     */
    private var contactSyncDisposable: Disposable? = null

    private var giftDownloading = false
    /**
     * Replaced as a whole by each ACTION_DOWNLOAD_LOTTIE intent. A missing extra gives an empty
     * list.
     */
    private var giftMaterials = ArrayList<GiftMaterial>()
    /**
     * Index of the gift being downloaded. Both the success and error callbacks advance it, and it
     * goes back to 0 after the last item.
     */
    private var giftIndex = 0
    private var redThemes = ArrayList<LiveRedTheme>()
    /**
     * Works like giftIndex, but for redThemes.
     */
    private var redThemeIndex = 0
    /**
     * Returns null, so the service can be started but not bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here stops pending sync pages, uploads and archive downloads, so none of their
        // callbacks run after destruction.
        disposables.dispose()
    }

    /**
     * Picks one job from the intent action. Every path returns the superclass's default start
     * mode. A null intent, a null action or an unknown action only tries to stop the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.action != null) {
            if (intent.action == ACTION_SYNC_CONTACT) {
                startContactSync()
            } else if (intent.action == ACTION_STOP_SYNC_CONTACT) {
                // The flag is cleared before cancelling so that stopIfIdle can stop the service if
                // no other job is running.
                contactSyncing = false
                cancelContactSync()
                stopIfIdle()
            } else if (intent.action == ACTION_DOWNLOAD_APK) {
                // A second download request while one is running is ignored, including the URL it
                // carries.
                if (!apkDownloading) {
                    apkDownloading = true
                    val apkUrl = intent.getStringExtra(KEY_APK_URL)
                    downloadApk(apkUrl)
                }
            } else if (intent.action == ACTION_DOWNLOAD_LOTTIE) {
                val mes = intent
                        .getParcelableArrayListExtra<GiftMaterial>(
                                LIVE_GIFT_EXTRA)
                giftMaterials = mes ?: ArrayList()
                if (giftMaterials.isEmpty()) {
                    // An empty list means there is nothing to fetch, so the method returns before
                    // any download starts.
                    giftDownloading = false
                    return super.onStartCommand(intent, flags, startId)
                }
                // Only the first item is started here. downloadGiftMaterial's callbacks walk the
                // rest using giftIndex.
                downloadGiftMaterial(giftMaterials[0])
            } else if (intent.action == ACTION_UPLOAD_DEVICE_INFO) {
                uploadDeviceInfo()
            } else if (intent.action == ACTION_DOWNLOAD_RED_THEME) {
                val redEnvelope = intent.getParcelableArrayListExtra<LiveRedTheme>(LIVE_RED_THEME)
                redThemes = redEnvelope ?: ArrayList()
                // With no themes the method returns without starting a download.
                if(redThemes.isEmpty()){
                    return super.onStartCommand(intent, flags, startId)
                }
                // Starts the first theme. downloadRedTheme's callbacks continue through redThemes
                // using redThemeIndex.
                downloadRedTheme(redThemes[0])
            } else {
                // Unknown action: the service stops only if nothing else is busy.
                stopIfIdle()
            }
        } else {
            stopIfIdle()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Ignores the value from the download step and unzips the saved archive into the theme
     * directory. It emits what FileUtils.unzip emits, and the next step uses that as the extracted
     * folder name.
     */
    class UnzipRedThemeFunction internal constructor(private val targetRedFile: File, private val unzipRedFile: String) : Function<String, Observable<String>> {
        override fun apply(it: String): Observable<String> {
            return FileUtils.unzip(targetRedFile.absolutePath, unzipRedFile)
        }
    }
    /**
     * Fetches one page of friends from the last stored sync id, saves it, and calls itself again
     * while ContactSaver reports more. Each page builds a new chain, so the sync id is reloaded
     * after the previous page is saved. Example: pages answering true, true, false make three
     * subscriptions and then post one SyncContactCompleteEvent.
     */
    private fun startContactSync() {
        // Drops any page still in flight so two chains never save at the same time.
        cancelContactSync()
        contactSyncing = true
        val writeDb = BriteDBHelperHolder.holder.writeDb
        // Without a writable database no request is made.
        if (writeDb != null) {
            contactSyncDisposable = ContactStore.loadLatestSyncId(writeDb)
                    .flatMap(friendListFetcher)
                    .map(ContactSaver(writeDb))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ hasMore ->
                        cancelContactSync()
                        // hasMore is also false when a page has no friends, because ContactSaver
                        // returns false without saving in that case.
                        if (hasMore) {
                            startContactSync()
                        } else {
                            contactSyncing = false
                            EventBus.getDefault().post(SyncContactCompleteEvent())
                            stopIfIdle()
                        }
                    }, { throwable ->
                        cancelContactSync()
                        contactSyncing = false

                        // A failure posts the same completion event as success, so listeners
                        // cannot tell the two apart from the event alone.
                        EventBus.getDefault().post(
                                SyncContactCompleteEvent())
                        stopIfIdle()
                    })
            // Disposed pages stay in the composite until onDestroy disposes them all.
            contactSyncDisposable?.let { disposables.add(it) }
        }
    }

    /**
     * Counts calls in preferences and reports only on every seventh one, starting with the first.
     * Stored values 0, 7 and 14 upload, while 1 to 6 only increment. The report is delayed three
     * seconds before the flag clears.
     */
    private fun uploadDeviceInfo() {
        val start = PrefsUtils.getInt2(this, "app_start_times", 0)
        PrefsUtils.putInt2(this, "app_start_times", start + 1)
        // The check uses the value read before the increment, so the very first call, with 0,
        // sends a report.
        if (start % 7 != 0) {
            return
        }
        deviceInfoUploading = true
        // Builds one JSON event from build properties and capability checks, tracks it as
        // deviceHardwareInfo, then emits 0 only to signal completion.
        val disposable = Single.create(SingleOnSubscribe<Int> { emitter ->
            val event = JSONObject()
            event.put("d_board", Build.BOARD)
            event.put("d_brand", Build.BRAND)
            event.put("d_device", Build.DEVICE)
            event.put("d_display", Build.DISPLAY)
            event.put("d_fingerPrint", Build.FINGERPRINT)
            event.put("d_user", Build.USER)
            event.put("d_serial", Build.SERIAL)
            event.put("d_product", Build.PRODUCT)
            var s = false
            // The dial intent is only resolved against the package manager to see whether any
            // activity can handle it. Nothing is launched.
            val intent = Intent()
            intent.data = Uri.parse("tel:123456")
            intent.action = Intent.ACTION_DIAL
            // If resolution throws, d_phone_app stays false.
            try {
                if (intent.resolveActivity(packageManager) != null) {
                    s = true
                }
            } catch (e1: Exception) {
            }

            event.put("d_phone_app", s)

            // If the sensor service is missing, both sensor fields are recorded as false.
            val sm = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            val s1 = null != sm?.getDefaultSensor(
                    Sensor.TYPE_LIGHT)
            val s2 = null != sm?.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER)
            event.put("d_light_sensor", s1)
            event.put("d_acce_sensor", s2)

            var tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // A null operator name leaves the key out, because JSONObject.put with a null value
            // removes the mapping.
            event.put("d_network_operator", tm?.getNetworkOperatorName())

            // 设备安全检查
            var xposed = DeviceHelper.checkXposed()
            var cydia = DeviceHelper.checkCydia()
            event.put("d_xposed", xposed)
            event.put("d_cydia", cydia)

            val wm = AppState.application
                    .getApplicationContext().getSystemService(
                            Context.WIFI_SERVICE) as? WifiManager
            // The BSSID is added only when a WifiManager exists and Wi-Fi is enabled.
            if (null != wm && wm.isWifiEnabled) {
                val mInfo = wm.connectionInfo
                event.put("wifi_mac", mInfo.bssid)
            }
            SensorsDataAPI.sharedInstance(this@SynchronizeService).track(
                    "deviceHardwareInfo", event)
            emitter.onSuccess(0)

        })
                .delay(3, TimeUnit.SECONDS)
                .compose(JsonRxTransformers.observableSchedulers<Int>())
                .subscribe({
                    // Runs after the three-second delay, so the service counts as busy for that
                    // long after tracking.
                    deviceInfoUploading = false
                    stopIfIdle()
                }, { throwable ->
                    Bugtags.sendException(throwable)
                    deviceInfoUploading = false
                    stopIfIdle()
                })

        disposables.add(disposable)

    }

    /**
     * Every job calls this when it ends. stopSelf runs only when all five busy flags are clear;
     * otherwise it logs and the service keeps running. A job that never clears its flag keeps the
     * service alive.
     */
    private fun stopIfIdle() {
        if (!apkDownloading
            && !giftDownloading
            && !contactSyncing
            && !deviceInfoUploading
            && !redThemeDownloading) {
            stopSelf()
        } else {
            Timber.i(
                    "other synchronize task is working, can not stopSelf.")
        }
    }

    private fun cancelContactSync() {
        // Skips a null or already disposed subscription. It leaves contactSyncing to the caller.
        if (null != contactSyncDisposable && !contactSyncDisposable!!.isDisposed()) {
            contactSyncDisposable?.dispose()
        }
    }

    /**
     * Downloads one theme zip, unzips it into the theme directory, and records its images. Then,
     * on the main thread, it deletes the zip and starts the next theme. Errors take the same path,
     * so one bad item does not stop the list. Example: with three themes and the second failing,
     * the third still downloads and the index resets to 0.
     */
    private fun downloadRedTheme(redEnvelope: LiveRedTheme) {
        redThemeDownloading = true
        // The zip is named after the theme, so two themes with the same name write to the same
        // file.
        val redFile = FileManager.getThemeFile(this,
                "${redEnvelope.name}.zip")
        val unzipRedFile = FileManager.getThemeDir(this).absolutePath
        disposables.add(
                FileDownloader.extractZipAsync(redEnvelope.url, redFile)
                        .observeOn(Schedulers.io())
                        .flatMap(UnzipRedThemeFunction(redFile, unzipRedFile))
                        .flatMap(Function<String, Observable<String>> { name ->
                            var fileName = name
                            // An empty folder name from unzip falls back to the theme name.
                            if (name == null || name.isEmpty()) {
                                fileName = redEnvelope.name
                            }
                            unzipRedTheme(redEnvelope, unzipRedFile ,fileName)
                            // Emits the directory path, which the subscriber ignores.
                            Observable.just(unzipRedFile)
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                                    // Only the zip is removed. The extracted images stay where
                                    // unzipRedTheme recorded them.
                                    redFile.delete()
                                    redThemeIndex++
                                    if (redThemeIndex < redThemes.size) {
                                        downloadRedTheme(redThemes[redThemeIndex])
                                    } else {
                                        redThemeIndex = 0
                                        redThemeDownloading = false
                                        stopIfIdle()
                                    }
                                }, { throwable: Throwable ->
                                    Timber.d(throwable)
                                    redFile.delete()
                                    redThemeIndex++
                                    if (redThemeIndex < redThemes.size) {
                                        downloadRedTheme(redThemes[redThemeIndex])
                                    } else {
                                        redThemeIndex = 0
                                        redThemeDownloading = false
                                        stopIfIdle()
                                    }
                                })
        )
    }

    /**
     * Finds subfolders of the theme directory named exactly name. For each, it picks the four
     * known images by file name, saves their paths with the theme fields through RedThemeDao,
     * copies the paths into the model and posts an event. Images that are not found are saved as
     * empty strings and stay null on the model. If no folder matches, nothing is saved or posted.
     */
    private fun unzipRedTheme(redEnvelope: LiveRedTheme,unzipRedFile:String, name: String) {
        val resFileList = File(unzipRedFile).listFiles()
        val imageFiles = resFileList
                .filterTo(arrayListOf()){ it.isDirectory&& it.name==name}.map {
                    it.listFiles() }
        imageFiles.forEach {
            var topCard: String? = null
            var bottomCard: String? = null
            var openRed: String? = null
            var resultCard: String? = null
            it.forEach {file ->
                var endIndex =  file.name.indexOf("/")
                val subLastPath = file.name.substring(endIndex + 1)
                if (subLastPath == "redEnvelopeTopCard.png"){
                    topCard = file.absolutePath
                }else if(subLastPath == "redEnvelopeBottomCard.png"){
                    bottomCard = file.absolutePath
                }else if(subLastPath == "redEnvelopeOpen.png"){
                    openRed = file.absolutePath
                }else if(subLastPath == "redEnvelopeResultCard.png"){
                    resultCard = file.absolutePath
                }
            }
            // The database row is written before the model is updated and the event is posted.
            RedThemeDao.saveRedTheme(redEnvelope.name,
                    redEnvelope.id,
                    redEnvelope.version,
                    redEnvelope.color,
                    topCard ?:"",
                    bottomCard ?:"",
                    openRed ?:"",
                    resultCard ?:"")
            redEnvelope.topImagePath = topCard
            redEnvelope.bottomImagePath = bottomCard
            redEnvelope.openImagePath = openRed
            redEnvelope.resultImagePath = resultCard
            EventBus.getDefault().post(
                    RedThemeMaterialDownEvent(redEnvelope))
        }

    }

    /**
     * Same flow as downloadRedTheme, but uses the Lottie directory and giftIndex, and stores
     * results through unzipGiftMaterial.
     */
    private fun downloadGiftMaterial(material: GiftMaterial) {
        giftDownloading = true
        // The zip is named after the material, so materials with the same name share one file.
        val lottieFile = FileManager.getLottieFile(this,
                material.name + ".zip")
        val unzipLottieFile = FileManager.getLottieDir(
                this).absolutePath
        disposables.add(
                FileDownloader.extractZipAsync(material.url, lottieFile)
                        .observeOn(Schedulers.io())
                        .flatMap(UnzipGiftFunction(lottieFile, unzipLottieFile))
                        .flatMap(Function<String, Observable<String>> { name ->
                            var fileName = name
                            // An empty unzip result falls back to the material name as the folder
                            // to scan.
                            if (name == null || name.isEmpty()) {
                                fileName = material.name
                            }
                            unzipGiftMaterial(material, unzipLottieFile, fileName)
                            Observable.just(unzipLottieFile)
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                                    // Deletes only the archive. The unzipped folder stays because
                                    // its paths were just stored.
                                    lottieFile.delete()
                                    giftIndex++
                                    if (giftIndex < giftMaterials.size) {
                                        downloadGiftMaterial(giftMaterials[giftIndex])
                                    } else {
                                        giftIndex = 0
                                        giftDownloading = false
                                        stopIfIdle()
                                    }
                                }, { throwable: Throwable ->
                                    Timber.d(throwable)
                                    lottieFile.delete()
                                    giftIndex++
                                    if (giftIndex < giftMaterials.size) {
                                        downloadGiftMaterial(giftMaterials[giftIndex])
                                    } else {
                                        giftIndex = 0
                                        giftDownloading = false
                                        stopIfIdle()
                                    }
                                })
        )
    }

    /**
     * For each subfolder named exactly name, it takes a subdirectory as the image folder and a
     * file ending in json as the animation, then stores both with GiftDao and posts
     * GiftMaterialDownEvent. If several entries match, the last one in listFiles order wins, and
     * that order is not guaranteed.
     */
    private fun unzipGiftMaterial(material: GiftMaterial,
                                  unzipLottieFile: String, name: String) {
        val resFileList = File(unzipLottieFile).listFiles()
        val resList = resFileList
                .filterTo(arrayListOf()){ it.isDirectory&& it.name==name}.map {
                    it.listFiles() }
        resList.forEach {
            var resPath: String? = null
            var jsonPath: String? = null
            it.forEach {
                if (it.isDirectory) {
                    resPath = it.absolutePath
                } else {
                    if (it.isFile) {
                        // The match has no dot, so a name such as datajson also counts.
                        if (it.name.endsWith("json")) {
                            jsonPath = it.absolutePath
                        }
                    }
                }
            }
            // A part that was not found is saved as an empty string and stays null on the
            // material.
            GiftDao.insertGift(material.name,
                    material.giftId,
                    material.version,
                    material.style,
                    resPath ?:"",
                    jsonPath ?:"")
            material.jsonPath = jsonPath
            material.imagePath = resPath
            EventBus.getDefault().post(
                    GiftMaterialDownEvent(material))
        }

    }

    /**
     * Discards the download step's value and unzips the stored archive into unzipDir. The string
     * it emits becomes the folder name that the next step searches for.
     */
    class UnzipGiftFunction internal constructor(
            private val targetFile: File,
            private val unzipDir: String) : Function<String, Observable<String>> {

        override fun apply(it: String): Observable<String> {
            return FileUtils.unzip(targetFile.absolutePath,
                    unzipDir)
        }
    }

    /**
     * Saves one page and returns whether another page should be fetched. A null or empty friend
     * list returns false without saving, which ends the sync even if the server set hasMore.
     */
    class ContactSaver(val database: BriteDatabase) : Function<FriendList, Boolean> {

        override fun apply(pwContacts: FriendList): Boolean {
            if (null == pwContacts.friends || pwContacts.friends
                        .isEmpty()) return false

            ContactStore.saveFriends(pwContacts, database)

            return pwContacts.hasMore
        }
    }

    /**
     * Turns the stored sync id into the friends request, sending it as the next parameter.
     */
    object friendListFetcher : Function<Long, Observable<FriendList>> {
        override fun apply(syncId: Long): Observable<FriendList> {
            val params = HashMap<String, Any>()
            params["next"] = syncId
            return ApiClient.apiService.fetchFriends(params)
                    .compose(JsonRxTransformers.ioToMain())
        }
    }

    /**
     * An empty URL shows a toast and ends the job. Otherwise it downloads to a temp file with an
     * ongoing progress notification, marks the notification done or failed, and installs the file
     * if it is non-empty. This subscription is never added to disposables.
     */
    private fun downloadApk(url: String?) {
        if (TextUtils.isEmpty(url)) {
            apkDownloading = false
            CustomToast.showText(this, "下载失败，请到侧边栏或应用市场更新", Toast.LENGTH_LONG)
            stopIfIdle()
        } else {
            // The file name is the MD5 string of the URL plus .apk, so the same URL always maps to
            // the same temp file.
            val fileName = String.format("%s.apk", HashUtil.md5String(url))

            val notificationManager = this.getSystemService(
                    Context.NOTIFICATION_SERVICE) as NotificationManager?

            if (Build.VERSION.SDK_INT >= 26) {
                NotificationUtils.createNotificationChannel(this)
            }
            val notification = NotificationCompat.Builder(
                    this, "lark_channel")
                    .setContentTitle("下载" + getString(StringIds.app_name))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)

            // One id per service instance, so every update replaces the same notification.
            val notifyId = this.hashCode()
            val tempFile = File(FileManager.getTempDir(), fileName)
            FileDownloader.downloadWithProgress(url!!, tempFile)
                    .distinctUntilChanged()
                    .filter(EvenNumberFilter)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<Int> {
                        override fun onSubscribe(d: Disposable) {
                        }

                        override fun onNext(value: Int) {
                            updateProgress(value)
                        }

                        override fun onError(e: Throwable) {
                            if (notificationManager != null) {
                                notification.setSmallIcon(android.R.drawable.stat_notify_error).setContentText(
                                        "下载失败").setProgress(0, 0, false).setOngoing(false)
                                notificationManager.notify(notifyId, notification.build())
                            }

                            apkDownloading = false
                            stopIfIdle()
                        }

                        override fun onComplete() {
                            if (notificationManager != null) {
                                notification.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentText(
                                        "下载成功").setProgress(0, 0, false).setOngoing(false)
                                notificationManager.notify(notifyId, notification.build())
                            }

                            //install
                            if (tempFile.exists() && tempFile.length() > 0) {
                                installApk(tempFile)
                            }
                            apkDownloading = false
                            stopIfIdle()
                        }

                        private fun updateProgress(progress: Int) {
                            var actualProgress = progress
                            // Values above 100 are capped, so for example 102 shows as 100/100.
                            if (actualProgress > 100) {
                                actualProgress = 100
                            }
                            if (notificationManager != null) {
                                notification.setContentText(String.format(Locale.getDefault(), "%d/100", actualProgress)).setProgress(
                                        100, actualProgress, false)
                                notificationManager.notify(notifyId, notification.build())
                            }
                        }
                    })
        }
    }

    /**
     * On API 24 and above, the file is shared through a content URI from the packageName.provider
     * FileProvider with a read grant. Older versions pass a file URI. FLAG_ACTIVITY_NEW_TASK is
     * required because a Service has no task to start into.
     */
    private fun installApk(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri: Uri
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(file)
        }

        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        startActivity(intent)
    }

    private object EvenNumberFilter : Predicate<Int> {
        override fun test(integer: Int): Boolean {
            // Passes even values only. A final 100 always passes, while 99 would be dropped.
            return integer % 2 == 0
        }
    }

    companion object {

        /**
         * The contact sync actions are private, so other classes cannot refer to them by name.
         */
        private val ACTION_SYNC_CONTACT = "action_sync_contact"
        val ACTION_UPLOAD_DEVICE_INFO = "action_upload_device_info"
        private val ACTION_STOP_SYNC_CONTACT = "action_stop_sync_contact"
        val ACTION_DOWNLOAD_APK = "action_download_apk"
        val ACTION_DOWNLOAD_LOTTIE = "action_download_lottie"
        val ACTION_DOWNLOAD_RED_THEME = "action_download_red_theme"
        /**
         * Extra keys that onStartCommand reads: the APK URL as a string, and the gift and theme
         * lists as parcelable array lists.
         */
        val KEY_APK_URL = "apk_url"
        val LIVE_GIFT_EXTRA = "live_gift_extra"
        val LIVE_RED_THEME = "live_red_theme"
    }
}
