/*
 * Drives the end-of-live summary screen. It loads statistics for the live id taken from the intent
 * and shares an image of the screen to WeChat, QZone or Weibo. Each share path first checks that
 * the client app is installed, then returns quietly unless imageReady is set, then renders a
 * bitmap through captureBitmap. It sets shareChannel before handing off the image so that
 * onShareResult can report the platform. Every subscription's Disposable goes into the shared
 * disposables set, and each capture error dismisses the loading state and reports FAILED.
 */
package app.live.presenter

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.SilentObserver
import app.net.params.RequestParams
import app.event.JsonRxTransformers
import app.model.types.JumpTarget
import app.model.types.OperationResult
import app.model.types.SharePlatform
import app.util.FileManager
import app.util.HashUtil
import app.util.TimeFormatter
import app.compress.BitmapCompressor
import app.module.live.R
import com.sina.weibo.sdk.api.ImageObject
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import me.zennerel.common.activity.QQEntryActivity
import me.zennerel.common.activity.WBEntryActivity
import me.zennerel.core.model.PwError
import me.zennerel.core.model.live.LiveStatistic
import me.zennerel.live.activity.LiveStatisticActivity
import app.log.Logger
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * <pre>
 * desc   : 直播结束页分享对应的逻辑处理类
 * </pre>
 */
class LiveStatisticPresenter(activity: LiveStatisticActivity) : SharePresenter<LiveStatisticActivity>(activity) {

    /**
     * Stays null until loadArguments runs. While it is null, both the statistics request and the
     * share record are skipped.
     */
    private var liveId: String? = null
    private var ownerName: String? = null

    /**
     * This class sets the flag only when there is no background URL. Because it is public, other
     * code can set it once a background has loaded.
     */
    var imageReady: Boolean = false

    /**
     * createShareBitmap is called again on each subscription. The Single fails when the view is
     * gone or the call returns null, which sends the flow to the subscriber's onError.
     */
    fun captureBitmap(): Single<Bitmap> {
        return Single.create { emitter ->
            val bitmap = view?.createShareBitmap()
            if (bitmap != null) {
                emitter.onSuccess(bitmap)
            } else {
                emitter.onError(Throwable("error"))
            }
        }
    }

    /**
     * Only the live id is given to the base class. The owner name and image URL are reported as
     * null, and isLive returns false.
     */
    override fun getShareId(): String? {
        return liveId
    }

    override fun getOwnerName(): String? {
        return null
    }

    override fun isLive(): Boolean {
        return false
    }

    override fun getImageUrl(): String? {
        return null
    }

    /**
     * Posts a share record with source LIVE_END and the ordinal of the current shareChannel,
     * whatever operationResult holds. Nothing is sent while liveId is null, and the response is
     * not handled here.
     */
    override fun onShareResult(operationResult: OperationResult) {
        val context = JSONObject()
        if (liveId != null) {
            context.put("liveId", this.liveId)
            val params = RequestParams.create()
            params.put("context", context)
            params.put("source", JumpTarget.LIVE_END.ordinal)
            params.put("channel", shareChannel.ordinal)

            val request = params.toRequestBody()
            ApiClient.apiService.shareContent(request)
                    .compose(JsonRxTransformers.scheduledJsonTransformer())
                    .subscribe(SilentObserver<JSONObject>())
        }
    }

    /**
     * shareTo is used as the WeChat scene. The session scene is recorded as WECHAT and any other
     * value as PENYOUQUAN.
     */
    override fun onShareTo(shareTo: Int) {
        if (!isWxInstalled()) {
            view?.showToast(R.string.toast_wechat_not_installed)
            return
        }
        if (!imageReady) return
        captureBitmap()
                .compose(JsonRxTransformers.observableSchedulers())
                .subscribe(object : SingleObserver<Bitmap> {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onSuccess(bitmap: Bitmap) {
                        view?.dismissLoading()
                        val imageObject = WXImageObject(bitmap)
                        val msg = WXMediaMessage()
                        msg.mediaObject = imageObject
                        // The thumbnail is 120 pixels wide and keeps the aspect ratio. A 720×1280
                        // bitmap gives 1280*120/720 = 213 after integer division; multiplying
                        // before dividing keeps the precision.
                        val targetWidth = 120
                        val targetHeight = bitmap.height * targetWidth / bitmap.width
                        val thumb = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
                        // Recycled only after the image object and the scaled thumbnail have been
                        // built from it.
                        bitmap.recycle()
                        msg.thumbData = BitmapCompressor.compress(thumb)
                        val req = SendMessageToWX.Req()
                        req.scene = shareTo
                        if (req.scene == SendMessageToWX.Req.WXSceneSession) {
                            // The prefix plus the current time marks whether the request was a
                            // session or timeline share.
                            req.transaction = "live:session:" + System.currentTimeMillis()
                            shareChannel = SharePlatform.WECHAT
                        } else {
                            req.transaction = "live:timeline:" + System.currentTimeMillis()
                            shareChannel = SharePlatform.PENYOUQUAN
                        }
                        req.message = msg
                        wxApi.sendReq(req)
                    }

                    override fun onError(e: Throwable) {
                        Logger.e(e.message)
                        view?.dismissLoading()
                        onShareResult(OperationResult.FAILED)
                    }
                })
    }

    /**
     * The background is handled first because it may set imageReady. liveId must be read before
     * loadStatistic, which skips the request when liveId is null.
     */
    fun loadArguments() {
        loadBackground(view?.intent?.getStringExtra("backgroundUrl"))
        liveId = view?.intent?.getStringExtra("liveId")
        ownerName = view?.intent?.getStringExtra("ownerName")
        view?.setOwnerName(ownerName)
        loadStatistic()
    }

    override fun shareToQZone() {
        if (!isQQInstalled()) {
            view?.showToast(R.string.toast_qq_not_installed)
            return
        }
        if (!imageReady) return
        // The QZone path writes the bitmap to a file first, because the intent carries a file path
        // inside a one-item imageUrl list, not the bitmap itself.
        captureBitmap()
                .map(this::writeBitmapToFile)
                .compose(JsonRxTransformers.observableSchedulers())
                .subscribe(object : SingleObserver<String> {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onSuccess(bitmapPath: String) {
                        val activity = view
                        if (activity != null) {
                            activity.dismissLoading()
                            shareChannel = SharePlatform.QZONE
                            val bundle = Bundle()
                            bundle.putInt("req_type", 3)
                            // The summary is the app name followed by a fixed suffix. If the view
                            // is gone, the app name part is empty.
                            val title = "${view?.getString(R.string.app_name) ?: ""}直播"
                            bundle.putString("summary", title)
                            val list = ArrayList<String>()
                            list.add(bitmapPath)
                            bundle.putStringArrayList("imageUrl", list)
                            val intent = Intent(activity, QQEntryActivity::class.java)
                            intent.putExtra("action", 18)
                            intent.putExtra("share_params", bundle)
                            activity.startActivity(intent)
                        }
                    }

                    override fun onError(e: Throwable) {
                        Logger.e(e.message)
                        view?.dismissLoading()
                        onShareResult(OperationResult.FAILED)
                    }
                })
    }

    override fun shareToWeibo() {
        if (!isWeiboInstalled()) {
            view?.showToast(R.string.toast_weibo_not_installed)
            return
        }
        if (!imageReady) return
        captureBitmap()
                .compose(JsonRxTransformers.observableSchedulers())
                .subscribe(object : SingleObserver<Bitmap> {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onSuccess(bitmap: Bitmap) {
                        val activity = view
                        if (activity != null) {
                            activity.dismissLoading()
                            shareChannel = SharePlatform.WEIBO
                            // Weibo gets the bitmap itself, wrapped in an ImageObject and passed
                            // as an intent extra.
                            val imageObject = ImageObject()
                            imageObject.setImageObject(bitmap)
                            val intent = Intent(activity, WBEntryActivity::class.java)
                            intent.putExtra("action", 17)
                            intent.putExtra("image_object", imageObject)
                            activity.startActivity(intent)
                        }
                    }

                    override fun onError(e: Throwable) {
                        Logger.e(e.message)
                        view?.dismissLoading()
                        onShareResult(OperationResult.FAILED)
                    }
                })
    }

    /**
     * On an API error the screen closes. On success each value is followed by a newline and a
     * caption, so every count shows on two lines. The duration is closedTime minus createdTime
     * converted to Int and passed to TimeFormatter.
     */
    fun loadStatistic() {
        if (liveId != null) {
            val apiService = ApiClient.apiService
            apiService.liveStatistic(this.liveId!!)
                    .compose(JsonRxTransformers.ioToMain())
                    .subscribe(object : PwErrorObserver<LiveStatistic>() {
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }

                        override fun onPwError(error: PwError) {
                            view?.finish()
                        }

                        override fun onNext(liveStatistic: LiveStatistic) {
                            view?.setGuestCount("${liveStatistic.guestNumber}\n收听")
                            view?.setKouliangCount("${liveStatistic.giftValue}\n粮票")
                            view?.setDurationCount("${TimeFormatter.format((liveStatistic.closedTime - liveStatistic.createdTime).toInt())}\n时长")
                            view?.setLightCount("${liveStatistic.lightNumber}\n点亮")
                        }
                    })
        }
    }

    /**
     * With no URL there is no background to wait for, so sharing is enabled at once.
     */
    fun loadBackground(backgroundUrl: String?) {
        if (backgroundUrl != null && !backgroundUrl.isEmpty()) {
            view?.loadBackground(backgroundUrl)
        } else {
            imageReady = true
        }
    }

    /**
     * The file name is the MD5 hex of the current time string with ".jpg" appended, written into
     * the share image directory. If bitmap is null, an empty file is still created and its path is
     * returned.
     */
    private fun writeBitmapToFile(bitmap: Bitmap?): String {
        val bitmapFile = File(FileManager.getShareImageDir(), HashUtil.md5Hex(System.currentTimeMillis().toString() + ".jpg"))
        val bitmapStream = FileOutputStream(bitmapFile)
        bitmap?.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream)
        bitmapStream.flush()
        bitmapStream.close()
        return bitmapFile.absolutePath
    }
}
