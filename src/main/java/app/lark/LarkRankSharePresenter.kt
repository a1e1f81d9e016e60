/*
 * Collects share details from the fragment's arguments once, at construction, and sends them to
 * WeChat chats or moments, QQ, QZone or Weibo, or copies the share URL to the clipboard. Each
 * share method first checks that the target app is installed and that a URL exists, then records
 * the chosen platform in shareChannel. WeChat and Weibo shares that have an icon first load it as
 * a bitmap through an Rx chain; the others are sent at once. When the base class reports a
 * successful share, the presenter records it on the server for the current room and then sends an
 * analytics event.
 */
package app.lark

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import app.presenter.SharePresenter
import app.core.AppState
import app.compress.BitmapCompressor
import app.api.ApiClient
import app.net.params.RequestParams
import app.event.JsonRxTransformers
import app.model.types.JumpTarget
import app.model.types.OperationResult
import app.model.types.SharePlatform
import app.prefs.StringIds
import com.bumptech.glide.Glide
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import me.zennerel.common.activity.QQEntryActivity
import me.zennerel.common.activity.WBEntryActivity
import me.zennerel.larkmodule.activity.LarkRankActivity
import me.zennerel.larkmodule.fragment.LarkRankShareFragment
import org.json.JSONObject

class LarkRankSharePresenter(fragment: LarkRankShareFragment) : SharePresenter<LarkRankShareFragment>(fragment, fragment.activity as LarkRankActivity) {

    /**
     * These fields are filled only in init; with no arguments, the title still gets its default
     * and the other fields stay null.
     */
    private var shareTitle: String? = null
    private var shareContent: String? = null
    private var shareIcon: String? = null
    private var roomId: String? = null
    private var grade: String? = null

    init {
        val args = view?.arguments
        // A missing title falls back to a phrase built around the app name; content and icon fall
        // back to "", so later isNullOrEmpty checks treat missing and empty values alike.
        shareTitle = args?.getString("share_title")?: "来自${view?.getString(StringIds.app_name)?:""}的分享"
        shareContent = args?.getString("share_content")?: ""
        shareIcon = args?.getString("share_icon")?: ""
        // shareUrl belongs to the base class and may stay null, which is why every share method
        // and copyLiveUrl check it before doing anything.
        shareUrl = args?.getString("share_url")
        roomId = args?.getString("room_id")
        grade = args?.getString("grade")
    }


    /**
     * channel is a WeChat scene constant. The checks run in order: WeChat installed, then a
     * non-empty URL, and only then is anything sent.
     */
    override fun onShareTo(channel: Int) {
        if(!isWxInstalled()) {
            view?.showToastRes(StringIds.toast_wechat_not_installed)
            return
        }

        if(shareUrl.isNullOrEmpty()) {
            view?.showToastRes(StringIds.toast_unknown_url)
            return
        }

        // Any scene other than WXSceneSession is treated as moments, so only the chat scene maps
        // to WECHAT.
        shareChannel = if(channel == SendMessageToWX.Req.WXSceneSession) {
            SharePlatform.WECHAT
        } else {
            SharePlatform.PENYOUQUAN
        }
        // Without an icon, a webpage message with no thumbnail is sent straight away and the
        // bitmap chain is skipped.
        if(shareIcon.isNullOrEmpty()) {
            val msg = WXMediaMessage()
            msg.title = shareTitle
            msg.mediaObject = WXWebpageObject(shareUrl)
            msg.description = shareContent
            val sendMessageToWXReq = SendMessageToWX.Req()
            sendMessageToWXReq.scene = channel
            sendMessageToWXReq.transaction = System.currentTimeMillis().toString()
            sendMessageToWXReq.message = msg
            wxApi.sendReq(sendMessageToWXReq)
            return
        }

        // Glide's submit(120, 120).get() blocks until the icon loads. It runs inside the
        // observable, whose threads come from ioToMain(). If view is null, nothing is emitted.
        Observable.create(ObservableOnSubscribe<Bitmap> { emitter ->
            view?.run {
                emitter.onNext(Glide.with(this)
                        .asBitmap()
                        .load(shareIcon)
                        .submit(120, 120)
                        .get()
                )
            }
        })
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : Observer<Bitmap> {
                    override fun onSubscribe(d: Disposable) {
                        // The disposable goes to the base class's tracking, and the loading
                        // indicator stays up until onNext or onError hides it.
                        addDisposable(d)
                        view?.showLoading()
                    }

                    override fun onNext(bitmap: Bitmap) {
                        // The downloaded bitmap is scaled to a square of thumbSize on each side
                        // before compression.
                        val thumb = Bitmap.createScaledBitmap(bitmap, thumbSize, thumbSize, true)
                        val imageData = BitmapCompressor.compress(thumb)

                        // The share goes out only if compression returns data under 32000 bytes. A
                        // 40000-byte result, or null, shows the failure toast and sends nothing.
                        if(imageData != null && imageData.size < 32000) {
                            val msg = WXMediaMessage()
                            msg.title = shareTitle
                            msg.mediaObject = WXWebpageObject(shareUrl)
                            msg.thumbData = imageData
                            msg.description = shareContent
                            val sendMessageToWXReq = SendMessageToWX.Req()
                            sendMessageToWXReq.scene = channel
                            // The "image" prefix sets this transaction apart from the plain
                            // timestamp used for shares without an icon.
                            sendMessageToWXReq.transaction = "image" + System.currentTimeMillis()
                            sendMessageToWXReq.message = msg
                            wxApi.sendReq(sendMessageToWXReq)
                        } else {
                            view?.showToastRes(StringIds.toast_social_share_failed)
                        }
                        // The scaled thumbnail is no longer needed once its compressed bytes are
                        // in the message.
                        thumb.recycle()
                        view?.hideLoading()
                    }

                    override fun onError(e: Throwable) {
                        view?.hideLoading()
                        view?.showToastRes(StringIds.toast_social_share_failed)
                    }

                    // The source only ever calls onNext, so loading is hidden there and not here.
                    override fun onComplete() {
                    }
                })
    }

    /**
     * Puts the share URL on the clipboard as unlabelled plain text and confirms with a toast. It
     * does not change shareChannel.
     */
    fun copyLiveUrl() {
        if(shareUrl.isNullOrEmpty()) {
            view?.showToastRes(StringIds.toast_unknown_url)
            return
        }
        val cmb = view?.context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cmb.primaryClip = ClipData.newPlainText(null, shareUrl)
        view?.showToastRes(StringIds.toast_copy_live_url)
    }

    /**
     * Sends the share to QQ through QQEntryActivity. The parameters travel in a Bundle under
     * "share_params", and the icon URL is added only when one is set.
     */
    fun shareToQQ() {
        if(!isQQInstalled()) {
            view?.showToastRes(StringIds.toast_qq_not_installed)
            return
        }

        if(shareUrl.isNullOrEmpty()) {
            view?.showToastRes(StringIds.toast_unknown_url)
            return
        }

        shareChannel = SharePlatform.QQ

        val params = Bundle()
        params.putInt("req_type", 1)

        params.putString("title", shareTitle)
        params.putString("summary", shareContent)
        params.putString("targetUrl", shareUrl)
        if(!shareIcon.isNullOrEmpty()) {
            params.putString("imageUrl", shareIcon)
        }

        // Only the QQ path adds appName, falling back to "" when the view is gone.
        params.putString("appName", view?.getString(StringIds.app_name) ?: "")
        view?.context?.run {
            val intent = Intent(this, QQEntryActivity::class.java)
            intent.putExtra("action", 20)
            intent.putExtra("share_params", params)
            startActivity(intent)
        }
    }

    /**
     * Works like shareToQQ, but sets QZONE and sends the image as a string list rather than a
     * single string.
     */
    fun shareToQZone() {
        if(!isQQInstalled()) {
            view?.showToastRes(StringIds.toast_qq_not_installed)
            return
        }

        if(shareUrl.isNullOrEmpty()) {
            view?.showToastRes(StringIds.toast_unknown_url)
            return
        }

        shareChannel = SharePlatform.QZONE

        val params = Bundle()
        params.putInt("req_type", 1)

        params.putString("title", shareTitle)
        params.putString("summary", shareContent)
        params.putString("targetUrl", shareUrl)
        if(!shareIcon.isNullOrEmpty()) {
            // The non-null assertion relies on the isNullOrEmpty check just above.
            val list = arrayListOf<String>(shareIcon!!)
            params.putStringArrayList("imageUrl",list)
        }


        view?.context?.run {
            val intent = Intent(this, QQEntryActivity::class.java)
            intent.putExtra("action", 20)
            intent.putExtra("share_params", params)
            startActivity(intent)
        }
    }

    /**
     * Shares to Weibo through WBEntryActivity. With no icon, only text is sent; otherwise the icon
     * is loaded first and attached as an ImageObject.
     */
    fun shareToWeibo() {
        if(!isWeiboInstalled()) {
            view?.showToastRes(StringIds.toast_weibo_not_installed)
            return
        }

        if(shareUrl.isNullOrEmpty()) {
            view?.showToastRes(StringIds.toast_unknown_url)
            return
        }

        shareChannel = SharePlatform.WEIBO

        if(shareIcon.isNullOrEmpty()) {
            val textObject = TextObject()
            // The text is the title and the URL on two lines; a null title is written as "null".
            textObject.text = shareTitle + "\n" + shareUrl
            if (view != null && view!!.context != null) {
                val intent = Intent(view!!.context, WBEntryActivity::class.java)
                intent.putExtra("action", 17)
                intent.putExtra("text_object", textObject)
                view!!.context!!.startActivity(intent)
            }
            return
        }

        Observable.create(ObservableOnSubscribe<Bitmap> { emitter ->
            if (view != null) {
                emitter.onNext(Glide.with(view!!)
                        .asBitmap()
                        .load(shareIcon)
                        .submit(120, 120)
                        .get()
                )
            }
        })
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : Observer<Bitmap> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                        view?.showLoading()
                    }

                    override fun onNext(bitmap: Bitmap) {
                        // Loading is hidden before the Weibo activity starts, so the indicator
                        // does not stay over it.
                        view?.hideLoading()
                        val textObject = TextObject()
                        textObject.text = shareTitle + "\n" + shareUrl
                        val imageObject = ImageObject()
                        imageObject.setImageObject(bitmap)
                        if (view != null && view!!.context != null) {
                            val intent = Intent(view!!.context, WBEntryActivity::class.java)
                            intent.putExtra("action", 17)
                            intent.putExtra("text_object", textObject)
                            intent.putExtra("image_object", imageObject)
                            view!!.context!!.startActivity(intent)
                        }
                    }

                    override fun onError(t: Throwable) {
                        view?.hideLoading()
                        view?.showToastRes(StringIds.toast_social_share_failed)
                    }

                    // onComplete also hides loading, although this source never signals
                    // completion.
                    override fun onComplete() {
                        view?.hideLoading()
                    }
                })
    }

    /**
     * Sends the "larkShare" analytics event with the room id, the platform ordinal and the grade.
     * It runs only after the server has recorded the share in onShareResult.
     */
    fun track2() {
        val properties = JSONObject()
        properties.put("room_id", roomId)
        properties.put("shareType", shareChannel.ordinal)
        properties.put("score", grade)
        SensorsDataAPI.sharedInstance(AppState.application).track("larkShare", properties)
    }

    /**
     * Only SUCCESS is acted on, and only when roomId is set. Other results and a null roomId do
     * nothing.
     */
    override fun onShareResult(result: OperationResult) {
        when(result) {
            OperationResult.SUCCESS -> {
                val context = JSONObject()
                roomId?.run{
                    context.put("roomId", roomId)
                    val params = RequestParams.create()
                    params.put("context", context)
                    // source and channel are sent as enum ordinals, so reordering JumpTarget or
                    // SharePlatform changes the numbers the server receives.
                    params.put("source", JumpTarget.LARK_RANK.ordinal)
                    params.put("channel", shareChannel.ordinal)
                    disposables.add(ApiClient.apiService.shareContent(params.toRequestBody())
                            .compose(JsonRxTransformers.scheduledJsonTransformer())
                            .subscribe({
                        // desc defaults to "" when the response lacks it, and it is handed to the
                        // hosting LarkRankActivity if the view is still attached.
                        val desc = it.optString("desc","")
                        (view?.activity as? LarkRankActivity)?.setShareContent(desc)
                        track2()
                    },ShareErrorIgnorer))

                }
            }
            else -> return
        }
    }

    /**
     * Swallows errors from the share-record request, so a failure shows nothing to the user and
     * track2 is not called.
     */
    object ShareErrorIgnorer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }

    }
}
