/*
 * Shares a live room to WeChat session or timeline, QQ, QZone and Weibo, and copies its link.
 * Subclasses supply the share id, cover image, owner name and live state. Each share first checks
 * that the client app is installed and the id is non-empty. It then builds the link from the live
 * URL prefix set at construction plus the id. The WeChat and Weibo paths load the cover as a 120
 * by 120 bitmap before sending, while QQ and QZone pass the image URL. Every path records the
 * platform in shareChannel before handing off.
 */
package app.live.presenter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import app.api.UrlConstants
import app.base.BaseWebActivity
import app.base.ItemMarker
import app.compress.BitmapCompressor
import app.event.JsonRxTransformers
import app.live.R
import app.model.types.SharePlatform
import com.bumptech.glide.Glide
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import me.zennerel.common.activity.QQEntryActivity
import me.zennerel.common.activity.WBEntryActivity
import io.reactivex.schedulers.Schedulers

abstract class SharePresenter<T>(view: T) : app.presenter.SharePresenter<T>(view, view)
    where T : BaseWebActivity, T : ItemMarker {

    init {
        // Replaces the base prefix, so every link built here is the live prefix followed by the
        // share id.
        shareUrl = UrlConstants.liveUrlPrefix
    }

    /**
     * A null or empty share id stops every share and the copy action with an unknown-URL toast.
     */
    abstract fun getShareId(): String?
    abstract fun getImageUrl(): String?
    abstract fun getOwnerName(): String?
    abstract fun isLive(): Boolean

    /**
     * 分享至微信/朋友圈
     * @param scene WXSceneSession（微信） or WXSceneTimeline（朋友圈）
     */
    override fun onShareTo(scene: Int) {
        if (!isWxInstalled()) {
            view?.showToast(R.string.toast_wechat_not_installed)
            return
        }
        val id = getShareId()
        if (id.isNullOrEmpty()) {
            view?.showToast(R.string.toast_unknown_url)
            return
        }
        val imageUrl = getImageUrl()
        // With no cover image, the message is sent at once without a thumbnail.
        if (imageUrl.isNullOrEmpty()) {
            sendWeChatMessage(id, scene, null)
            return
        }
        // submit(120, 120).get() blocks until Glide returns the bitmap, so the load is subscribed
        // on Schedulers.io(). If the view is gone, nothing is emitted and no message is sent.
        Observable.create(ObservableOnSubscribe<Bitmap> { emitter ->
            val activity: BaseWebActivity? = view
            if (activity != null) {
                val bm = Glide.with(activity)
                        .asBitmap()
                        .load(imageUrl)
                        .submit(120, 120)
                        .get()
                emitter.onNext(bm)
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(object : Observer<Bitmap> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                        // Loading is shown as soon as the load is subscribed, before any bitmap
                        // arrives.
                        view?.showLoading(false)
                    }

                    override fun onNext(bitmap: Bitmap) {
                        view?.dismissLoading()
                        sendWeChatMessage(id, scene, bitmap)
                    }

                    // A failed image load cancels the share with a toast; it does not fall back to
                    // a message without a thumbnail.
                    override fun onError(e: Throwable) {
                        view?.dismissLoading()
                        view?.showToast(R.string.toast_social_share_failed)
                    }

                    override fun onComplete() {
                        view?.dismissLoading()
                    }
                })
    }

    /**
     * Copies the same link the shares use, shareUrl followed by the id, as a plain-text clip with
     * a null label.
     */
    fun copyLiveUrl() {
        val id = getShareId()
        if (id.isNullOrEmpty()) {
            view?.showToast(R.string.toast_unknown_url)
            return
        }
        val clipboard = view?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(null, shareUrl + id)
        clipboard.primaryClip = clip
        view?.showToast(R.string.toast_copy_live_url)
    }

    open fun shareToQQ() {
        if (!isQQInstalled()) {
            view?.showToast(R.string.toast_qq_not_installed)
            return
        }
        val id = getShareId()
        if (id.isNullOrEmpty()) {
            view?.showToast(R.string.toast_unknown_url)
            return
        }
        val name = getOwnerName()
        val imageUrl = getImageUrl()
        val params = Bundle()
        // The req_type value and the action extra below go unchanged to QQEntryActivity in the
        // share_params bundle.
        params.putInt("req_type", 1)
        // The title wording depends on isLive(). For example, with owner name A, the live title is
        // "你的 A 已上线，快来" plus the app name plus "聊天吧". The other title ends with the character
        // built from code point 0x1F60F.
        if (isLive()) {
            params.putString("title", "你的 $name 已上线，快来" + (view?.getString(R.string.app_name) ?: "") + "聊天吧")
        } else {
            params.putString("title", "$name 正在" + (view?.getString(R.string.app_name) ?: "") + String(Character.toChars(0x1F60F)))
        }
        params.putString("summary", "这个主播的声音好听skr人，安排一下")
        params.putString("targetUrl", shareUrl + id)
        // For QQ the image is optional and is passed as a single string URL. QZone below puts a
        // one-element list under the same key.
        if (!imageUrl.isNullOrEmpty()) {
            params.putString("imageUrl", imageUrl)
        }
        params.putString("appName", view?.getString(R.string.app_name) ?: "")
        shareChannel = SharePlatform.QQ
        val intent = Intent(view, QQEntryActivity::class.java)
        intent.putExtra("action", 20)
        intent.putExtra("share_params", params)
        view?.startActivity(intent)
    }

    /**
     * Same as shareToQQ, except for the action code, the image passed as a list, and no appName
     * entry.
     */
    open fun shareToQZone() {
        if (!isQQInstalled()) {
            view?.showToast(R.string.toast_qq_not_installed)
            return
        }
        val id = getShareId()
        if (id.isNullOrEmpty()) {
            view?.showToast(R.string.toast_unknown_url)
            return
        }
        val name = getOwnerName()
        val imageUrl = getImageUrl()
        val params = Bundle()
        params.putInt("req_type", 1)
        if (isLive()) {
            params.putString("title", "你的 $name 已上线，快来" + view?.getString(R.string.app_name) + "聊天吧")
        } else {
            params.putString("title", "$name 正在" + view?.getString(R.string.app_name) + String(Character.toChars(0x1F60F)))
        }
        params.putString("summary", "这个主播的声音好听skr人，安排一下")
        params.putString("targetUrl", shareUrl + id)
        if (!imageUrl.isNullOrEmpty()) {
            val thumbList = ArrayList<String?>()
            thumbList.add(imageUrl)
            params.putStringArrayList("imageUrl", thumbList)
        }
        shareChannel = SharePlatform.QZONE
        val intent = Intent(view, QQEntryActivity::class.java)
        intent.putExtra("action", 17)
        intent.putExtra("share_params", params)
        view?.startActivity(intent)
    }

    /**
     * Follows the WeChat flow, but hands the result to sendWeiboMessage.
     */
    open fun shareToWeibo() {
        if (!isWeiboInstalled()) {
            view?.showToast(R.string.toast_weibo_not_installed)
            return
        }
        val id = getShareId()
        if (id.isNullOrEmpty()) {
            view?.showToast(R.string.toast_unknown_url)
            return
        }
        val imageUrl = getImageUrl()
        if (imageUrl.isNullOrEmpty()) {
            sendWeiboMessage(id, null)
            return
        }
        Observable.create(ObservableOnSubscribe<Bitmap> { emitter ->
            val activity: BaseWebActivity? = view
            if (activity != null) {
                val bm = Glide.with(activity)
                        .asBitmap()
                        .load(imageUrl)
                        .submit(120, 120)
                        .get()
                emitter.onNext(bm)
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(object : Observer<Bitmap> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                        view?.showLoading(false)
                    }

                    override fun onNext(bitmap: Bitmap) {
                        view?.dismissLoading()
                        sendWeiboMessage(id, bitmap)
                    }

                    override fun onError(e: Throwable) {
                        view?.dismissLoading()
                        view?.showToast(R.string.toast_social_share_failed)
                    }

                    override fun onComplete() {
                        view?.dismissLoading()
                    }
                })
    }

    /**
     * Builds a web-page message that points at shareUrl plus id, with the same live-dependent
     * title and fixed description as the QQ shares.
     */
    private fun sendWeChatMessage(id: String, scene: Int, bitmap: Bitmap?) {
        val name = getOwnerName()
        val message = WXMediaMessage()
        if (isLive()) {
            message.title = "你的 $name 已上线，快来" + (view?.getString(R.string.app_name) ?: "") + "聊天吧"
        } else {
            message.title = "$name 正在" + (view?.getString(R.string.app_name) ?: "") + String(Character.toChars(0x1F60F))
        }
        val webpage = WXWebpageObject(shareUrl + id)
        message.mediaObject = webpage
        if (bitmap != null) {
            val bytes = BitmapCompressor.compress(bitmap)
            // Example: a compressed thumbnail of 31999 bytes is attached, but one of 32000 bytes
            // or a null result leaves thumbData unset, and the message is still sent.
            if (bytes != null && bytes.size < 32000)
                message.thumbData = bytes
        }
        message.description = "这个主播的声音好听skr人，安排一下"

        val req = SendMessageToWX.Req()
        req.scene = scene
        // The scene picks both the transaction prefix and shareChannel. WXSceneSession gives
        // "live:session:" plus the current millis and WECHAT; any other scene gives the timeline
        // prefix and PENYOUQUAN.
        if (scene == SendMessageToWX.Req.WXSceneSession) {
            req.transaction = "live:session:" + System.currentTimeMillis()
            shareChannel = SharePlatform.WECHAT
        } else {
            req.transaction = "live:timeline:" + System.currentTimeMillis()
            shareChannel = SharePlatform.PENYOUQUAN
        }
        req.message = message
        wxApi.sendReq(req)
    }

    /**
     * Weibo gets the title, summary and link joined into one text with space-newline separators.
     * The bitmap is added as an ImageObject only when one was loaded, and both go as intent extras
     * to WBEntryActivity.
     */
    private fun sendWeiboMessage(id: String, bitmap: Bitmap?) {
        val name = getOwnerName()
        val intent = Intent(view, WBEntryActivity::class.java)
        intent.putExtra("action", 17)
        val textObject = TextObject()
        if (isLive()) {
            textObject.text = "你的 $name 已上线，快来" + view?.getString(R.string.app_name) + "聊天吧" + " \n" +
                    "这个主播的声音好听skr人，安排一下" + " \n" +
                    shareUrl + id
        } else {
            textObject.text = "$name 正在" + view?.getString(R.string.app_name) + String(Character.toChars(0x1F60F)) + " \n" +
                    "这个主播的声音好听skr人，安排一下" + " \n" +
                    shareUrl + id
        }
        intent.putExtra("text_object", textObject)
        if (bitmap != null) {
            val imageObject = ImageObject()
            imageObject.setImageObject(bitmap)
            intent.putExtra("image_object", imageObject)
        }
        // shareChannel is set before the activity starts, as on every other path.
        shareChannel = SharePlatform.WEIBO
        view?.startActivity(intent)
    }
}
