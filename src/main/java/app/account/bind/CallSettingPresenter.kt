/*
 * Backs the call settings screen, covering the per-minute call price and the call background
 * image. loadSelfUser reads the stored user and shows its price, then loads the server settings,
 * which applySettings turns into a price picker. setCallPrice posts a change and mirrors it into
 * UserDao. The background flow runs through screens and tasks. pickBackground opens the album, and
 * onActivityResult passes the picked file to cropImage and the cropped result to uploadImage.
 * uploadImage compresses it and hands the file to setBackground for upload, the server update, the
 * local save and a CallBackgroundEvent.
 */
package app.account.bind

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.content.ContextCompat
import app.api.ApiClient
import app.base.BasePresenter
import app.cache.user.UserDao
import app.compress.ImageCompressor
import app.core.CallState
import app.event.EventBus
import app.event.JsonRxTransformers
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.util.FileManager
import app.util.HashUtil
import app.util.QiniuUploader
import com.bugtags.library.Bugtags
import com.yalantis.ucrop.UCrop
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import keep.peiwo.peiwo.R
import me.obvenia.peiwo.ObveniaApp
import me.obvenia.peiwo.setting.activity.CallSettingActivity
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.core.event.call.CallBackgroundEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.user.PWUserModel
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import timber.log.Timber

class CallSettingPresenter(val activity: CallSettingActivity) :BasePresenter<CallSettingActivity>(activity){

    /**
     * Set by loadSelfUser; uploadImage reads userId from it, so uploadImage throws if it runs
     * before the stored user has loaded.
     */
    lateinit var selfUser: PWUserModel
    /**
     * Price last shown, first from the stored user and then from the server's currentPrice;
     * setCallPrice compares against it.
     */
    private var callPrice: Int = 0

    /**
     * Price and background changes both go through updateCallSettings; type 2 marks a price
     * change, while setBackground sends type 1.
     */
    fun createPriceRequest(price: Int): Observable<JSONObject> {
        val params = RequestParams.create()
        params.put("price", price)
        params.put("type", 2)
        val body = params.toRequestBody()
        return ApiClient.apiService.updateCallSettings(body).compose(
                JsonRxTransformers.scheduledJsonTransformer())
    }

    fun setCallPrice(price: Int) {
        // Picking the price that is already current closes the screen without any request.
        if (callPrice == price) {
            attachedActivity?.finish()
            return
        }
        // The local user record is only updated after the server accepts the price, and the screen
        // closes both on success and on a server error.
        createPriceRequest(price)
                .flatMap { UserDao.updateCallPrice(price) }
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<Boolean>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(o: Boolean) {}

                    override fun onComplete() {
                        attachedActivity?.showToastText("设置成功")
                        attachedActivity?.finish()
                    }

                    override fun onPwError(error: PwError) {
                        attachedActivity?.finish()
                    }

                    override fun getDefaultMessage(): String = "设置失败"
                })
    }

    /**
     * The stored price is shown at once and is replaced by the server's currentPrice when
     * loadSettingsData answers.
     */
    fun loadSelfUser() {
        withSelfUser { selfUser ->
            this.selfUser = selfUser
            callPrice = this.selfUser.callPrice
            attachedActivity?.showChargePrice(callPrice)
            loadSettingsData()
        }
    }

    /** Hands the logged-in user stored by UserDao to block, on the main thread. */
    private fun withSelfUser(block: (PWUserModel) -> Unit) {
        compositeDisposable.add(UserDao.getUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ block(it) }, { Timber.e(it) }))
    }

    fun loadSettingsData() {
        ApiClient.apiService.fetchCallSettings()
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {

                    override fun onSubscribe(d: Disposable) {
                        // The loading indicator shows on subscribe and is dismissed on a server
                        // error or on completion.
                        attachedActivity?.showLoading(false)
                        compositeDisposable.add(d)
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        applySettings(jsonObject)
                    }

                    override fun onPwError(error: PwError) {
                        attachedActivity?.dismissLoading()
                    }

                    override fun onComplete() {
                        attachedActivity?.dismissLoading()
                    }

                    override fun getDefaultMessage(): String = "加载数据失败"
                })
    }

    fun pickBackground() {
        // Request code 9001 must match the branch in onActivityResult; the extras ask the album
        // for a single image.
        val intent = Intent(attachedActivity, AlbumCompatActivity::class.java)
        intent.putExtra("choose", 1)
        intent.putExtra("max_select", 1)
        intent.putExtra("from", "setting_background")
        attachedActivity?.startActivityForResult(intent, 9001)
    }

    fun cropImage(uri: Uri) {
        val options = UCrop.Options()
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
        options.setHideBottomControls(true)
        options.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimary))
        options.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark))
        // The aspect ratio follows the display: a 1080 by 1920 screen gives a 1080:1920 crop.
        attachedActivity?.resources?.displayMetrics?.let {
            val width = it.widthPixels
            val height = it.heightPixels

            // Output goes to the temp dir under an MD5 of the current time in milliseconds, so
            // repeated crops get distinct names.
            val destPath = Uri.fromFile(File(FileManager.getTempDir(), HashUtil.md5String(System.currentTimeMillis().toString())))
            val crop = UCrop.of(uri, destPath).withOptions(options).withAspectRatio(width.toFloat(), height.toFloat())

            crop.start(attachedActivity!!)
        }
    }

    fun applySettings(jsonObject: JSONObject){
        val tips = jsonObject.optString("tips")?:""
        attachedActivity?.setCallChargeDesc(tips)
        // optInt yields 0 when currentPrice is absent, which matches the free slot in the picker.
        callPrice = jsonObject.optInt("currentPrice")
        attachedActivity?.showChargePrice(callPrice)
        try {
            // getJSONArray throws when priceRange is missing; that lands in the catch below after
            // the price has already been shown.
            val priceRange = jsonObject.getJSONArray("priceRange")
            // With fewer than two bounds, the price stays shown but cannot be tapped.
            if (priceRange.length() < 2) {
                attachedActivity?.showChargePrice(callPrice)
                attachedActivity?.setChargeClickable(false)
                return
            }

            val minPrice = priceRange.getInt(0)
            val maxPrice = priceRange.getInt(1)

            // one extra slot in front for the free option
            val count = maxPrice - minPrice + 2
            // Example: range [3, 6] gives count 6 - 3 + 2 = 5 and prices [0, 3, 4, 5, 6].
            val priceList = IntArray(count)
            val priceDescList = Array(count) { "" }

            priceList[0] = 0
            priceDescList[0] = "免费"

            var i = 1
            var base = minPrice
            // Fills slots 1 to count-1 with consecutive prices from minPrice up to maxPrice
            // inclusive, each labelled per minute.
            while (i < count) {
                priceList[i] = base
                priceDescList[i] = priceList[i].toString() + "口粮/分钟"
                base++
                i++
            }
            attachedActivity?.setPriceOptions(callPrice, priceList, priceDescList)
        } catch (e: JSONException) {
            Timber.e(e.message)
        }
    }


    fun openPriceEditor() {
        val app = attachedActivity?.applicationContext as ObveniaApp

        // The price cannot be changed during a call; a toast is the only response.
        if (CallState.isInCall()) {
            attachedActivity?.showToastText(attachedActivity?.getString(R.string.toast_cannot_set_price_incalling))
            return
        }

        attachedActivity?.showPriceSetter()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Results other than RESULT_OK, such as a cancelled album or crop, are ignored.
        if (resultCode ==  Activity.RESULT_OK) {
            when (requestCode) {
                UCrop.REQUEST_CROP -> intent?.let {
                    val imageUri = UCrop.getOutput(it)
                    uploadImage(imageUri)
                }
                9001 -> {
                    // Only the first selected path is used; a missing or empty list returns
                    // without cropping.
                    val localImages = intent?.getStringArrayListExtra("album_result")
                    if (localImages == null || localImages.size == 0) {
                        return
                    }
                    val filepath = Uri.fromFile(File(localImages[0]))
                    cropImage(filepath)
                }
                else -> {
                }
            }
        }
    }

    fun uploadImage(image: Uri?) {
        // A null crop output counts as a failed upload and only shows a toast.
        if(image==null) {
            attachedActivity?.showToastText("上传失败")
            return
        }
        val settingDir = FileManager.getSettingImageDir(selfUser.userId)
        val destPath = settingDir.absolutePath //设置目录
        val destName = HashUtil.md5String(System.currentTimeMillis().toString()) //不传后缀

        val compressor = ImageCompressor.Builder
        compressor.setDestPath(destPath)
        compressor.setFileName(destName)
        // The loading indicator opened on subscribe stays up through setBackground, which
        // dismisses it when its own chain ends.
        compressor.compressUriObservable(attachedActivity!!, image)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : Observer<File> {

                    override fun onSubscribe(d: Disposable) {
                        attachedActivity?.showLoading(false)
                        compositeDisposable.add(d)
                    }

                    override fun onNext(t: File) {
                        setBackground(t.path)
                    }

                    override fun onError(e: Throwable) {
                        Bugtags.sendException(e)
                        attachedActivity?.dismissLoading()
                        attachedActivity?.showToastText("上传失败")
                    }

                    override fun onComplete() {}
                })
    }

    fun setBackground(localPath: String) {
        // Upload type 3 goes to QiniuUploader, and the key it emits is sent as the background url.
        // After the server accepts it, UserDao stores the local path, not the key.
        QiniuUploader.uploadFile(localPath, 3).subscribeOn(
                Schedulers.io())
                .flatMap { imageKey ->
                    val params = RequestParams.create()
                    params.put("url", imageKey)
                    params.put("type", 1)
                    val requestBody = params.toRequestBody()
                    ApiClient.apiService.updateCallSettings(requestBody)
                            .compose(JsonRxTransformers.ioToMain())
                }
                .flatMap { UserDao.updateCallBackground(localPath) }
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : Observer<Boolean> {

                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(o: Boolean) {
                        // The event carries localPath and is posted before onComplete, so
                        // listeners see it before the success toast.
                        postBackgroundEvent(o)
                    }

                    override fun onComplete() {
                        attachedActivity?.dismissLoading()
                        attachedActivity?.showToastText("操作成功")
                    }

                    // A failure at any stage (upload, server update or local save) ends here and
                    // is reported to Bugtags.
                    override fun onError(e: Throwable) {
                        attachedActivity?.dismissLoading()
                        attachedActivity?.showToastText("上传失败")
                        Bugtags.sendException(e)
                    }

                    private fun postBackgroundEvent(success: Boolean) {
                        val event = CallBackgroundEvent()
                        event.localPath = localPath
                        EventBus.getDefault().post(event)
                    }
                })
    }
}
