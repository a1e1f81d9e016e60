/*
 * Drives sharing of a web page to WeChat, QQ, Qzone, Weibo or the clipboard, plus WeChat and
 * Alipay top-up payments, feedback and opening a live room, all on behalf of a WebViewActivity.
 * shareFromJson fills the title, text, image URL, page URL and source fields, then dispatches to a
 * per-platform method. That method checks the app is installed and the URL is set, records
 * shareChannel, and either sends a request directly or first loads the image with Glide through an
 * Rx pipeline. onShareResult later reports a success to the server using the recorded channel and
 * source. Payment methods store the server's order id when the order is created; the matching
 * check method later verifies that id, and saveOrderIds and restoreOrderIds keep both ids across
 * activity recreation.
 */
package app.presenter

import android.support.v4.app.ActivityCompat
import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import app.api.ApiClient
import app.cache.user.UserDao
import app.compress.BitmapCompressor
import app.core.AppConfig
import app.core.StringIds
import app.core.SettingsStore
import app.event.EventBus
import app.event.JsonRxTransformers
import app.live.session.LiveSession
import app.model.types.OperationResult
import app.model.types.SharePlatform
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.util.PermissionUtils
import app.util.TimeFormatter
import com.bumptech.glide.Glide
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.alipay.sdk.app.PayTask
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import me.zennerel.common.activity.QQEntryActivity
import me.zennerel.common.activity.WBEntryActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.core.event.ChargeEvent
import me.zennerel.core.event.FeedbackReadEvent
import me.zennerel.core.event.TokenTimeoutEvent
import me.zennerel.core.event.WeChatPaymentDownEvent
import me.zennerel.core.model.AliPayResult
import me.zennerel.core.model.PwError
import me.zennerel.core.model.live.LiveInfo
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The activity is passed to SharePresenter twice, as both constructor arguments; hostActivity and
 * view are nullable here, so every UI call below uses safe calls and silently does nothing when
 * they are null.
 */
class WebSharePresenter(activity: WebViewActivity) : SharePresenter<WebViewActivity>(activity, activity) {
    /**
     * Set as a side effect inside startWeChatPay's map step, before the subscriber runs, and read
     * by checkWeChatRecharge; null or empty makes that check only dismiss the loading indicator.
     */
    private var wechatOrderId: String? = null
    /**
     * Set inside startAliPay's map step before the payment flow starts, and read by
     * checkAlipayRecharge with the same null-or-empty rule.
     */
    private var alipayOrderId: String? = null
    private var shareTitle: String? = null
    private var shareText: String? = null
    /**
     * Filled by shareFromJson through optString, so a missing "icon" key gives an empty string,
     * which every share method treats as having no image.
     */
    private var shareImageUrl: String? = null
    /**
     * Sent as "source" by onShareResult; it stays 1 until shareFromJson runs, which sets 0 when
     * the JSON has no "source" key.
     */
    private var shareSource: Int = 1

    /**
     * The install check and the URL check run first and return with a toast. With no image the
     * request is sent at once; otherwise the image is loaded, scaled, compressed and attached as a
     * thumbnail before sending.
     */
    override fun onShareTo(scene: Int) {
        if (!isWxInstalled()) {
            hostActivity?.showToast(StringIds.toast_wechat_not_installed)
            return
        }
        if (shareUrl.isNullOrEmpty()) {
            hostActivity?.showToast(StringIds.toast_unknown_url)
            return
        }
        // Any scene other than WXSceneSession is recorded as PENYOUQUAN, and onShareResult later
        // reports the recorded channel's ordinal.
        shareChannel = if (scene == SendMessageToWX.Req.WXSceneSession) SharePlatform.WECHAT else SharePlatform.PENYOUQUAN
        if (shareImageUrl.isNullOrEmpty()) {
            val msg = WXMediaMessage()
            msg.title = shareTitle
            msg.mediaObject = WXWebpageObject(shareUrl)
            msg.description = shareText
            val req = SendMessageToWX.Req()
            req.scene = scene
            req.transaction = System.currentTimeMillis().toString()
            req.message = msg
            wxApi.sendReq(req)
        } else {
            // get() blocks until Glide has a 120 by 120 bitmap, on whatever thread ioToMain
            // subscribes on. If hostActivity is null, nothing is emitted and no share is sent.
            Observable.create(ObservableOnSubscribe<Bitmap> { e ->
                hostActivity?.run {
                    e.onNext(Glide.with(this).asBitmap().load(shareImageUrl).submit(120, 120).get())
                }
            }).compose(JsonRxTransformers.ioToMain())
                    .subscribe(object : PwErrorObserver<Bitmap>() {
                        override fun onSubscribe(d: Disposable) {
                            // Registering the disposable lets the presenter cancel the pending
                            // image load along with its other subscriptions.
                            addDisposable(d)
                            hostActivity?.showLoading(false)
                        }

                        override fun onPwError(error: PwError) {
                            hostActivity?.dismissLoading()
                            hostActivity?.showToast(StringIds.toast_social_share_failed)
                        }

                        override fun onNext(bitmap: Bitmap) {

                            // Width and height are both thumbSize, so a non-square image is
                            // stretched into a square rather than cropped.
                            val thumb = Bitmap.createScaledBitmap(bitmap, thumbSize, thumbSize, true)
                            // WeChat rejects thumbnails of 32000 bytes or more
                            val array = BitmapCompressor.compress(thumb)
                            // If compression yields null or 32000 bytes or more, no request is
                            // sent and the failure toast shows instead.
                            if (array != null && array.size < 32000) {
                                val msg = WXMediaMessage()
                                msg.title = shareTitle
                                msg.mediaObject = WXWebpageObject(shareUrl)
                                msg.thumbData = array
                                msg.description = shareText
                                val req = SendMessageToWX.Req()
                                req.scene = scene
                                // The transaction id here is "image" followed by the current
                                // milliseconds, such as "image1000", while the imageless path uses
                                // the bare milliseconds.
                                req.transaction = "image" + System.currentTimeMillis()
                                req.message = msg
                                wxApi.sendReq(req)
                            } else {
                                hostActivity?.showToast(StringIds.toast_social_share_failed)
                            }
                            // thumbData holds the compressed byte array, not the bitmap, so the
                            // scaled copy is recycled once the request has been built.
                            thumb.recycle()
                            hostActivity?.dismissLoading()
                        }
                    })
        }
    }

    /**
     * Broadcasts the coin count as a ChargeEvent for any EventBus subscriber.
     */
    fun postChargeEvent(coins: Int) {
        EventBus.getDefault().post(ChargeEvent(coins))
    }

    /**
     * Copies shareUrl as plain text with a null label; an empty or missing URL shows the
     * unknown-URL toast and leaves the clipboard unchanged.
     */
    fun copyLinkToClipboard() {
        val u = shareUrl
        if (u.isNullOrEmpty()) {
            hostActivity?.showToast(StringIds.toast_unknown_url)
            return
        }
        val clipboard = hostActivity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(null, shareUrl)
        clipboard.primaryClip = clip
        hostActivity?.showToast(StringIds.toast_copy_live_url)
    }

    fun postTokenTimeout() {
        // Posts a TokenTimeoutEvent with a fixed code and message, leaving the reaction to
        // subscribers.
        EventBus.getDefault().post(TokenTimeoutEvent(40104, "The user close of the account successfully"))
    }

    /**
     * Each WeChatPaymentDownEvent starts checkWeChatRecharge 3 seconds later on the main thread;
     * the subscription sits in disposables, so it lasts until they are cleared, and a second call
     * to this method adds a second subscriber.
     */
    fun observeWeChatPaymentDown() {
        disposables.add(EventBus.getDefault()
                .observe(WeChatPaymentDownEvent::class.java)
                .delay(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<WeChatPaymentDownEvent> {
                    override fun accept(event: WeChatPaymentDownEvent) {
                        checkWeChatRecharge()
                    }
                }))
    }

    /**
     * Builds a QQ share bundle and hands it to QQEntryActivity with action 20; the image URL goes
     * in as a single string and is left out when empty.
     */
    fun shareToQq() {
        if (!isQQInstalled()) {
            hostActivity?.showToast(StringIds.toast_qq_not_installed)
            return
        }
        if (shareUrl.isNullOrEmpty()) {
            hostActivity?.showToast(StringIds.toast_unknown_url)
            return
        }

        shareChannel = SharePlatform.QQ
        val params = Bundle()
        params.putInt("req_type", 1)
        params.putString("title", shareTitle)
        params.putString("summary", shareText)
        params.putString("targetUrl", shareUrl)
        if (!shareImageUrl.isNullOrEmpty()) {
            params.putString("imageUrl", shareImageUrl)
        }
        // Falls back to an empty app name when the activity is gone, so the bundle always has the
        // key.
        params.putString("appName", hostActivity?.getString(StringIds.app_name) ?: "")

        val intent = Intent(hostActivity, QQEntryActivity::class.java)
        intent.putExtra("action", 20)
        intent.putExtra("share_params", params)
        hostActivity?.startActivity(intent)
    }

    /**
     * Same bundle as shareToQq, but QQEntryActivity gets action 17, and Qzone takes the image URL
     * as a string list rather than a single string.
     */
    fun shareToQzone() {
        if (!isQQInstalled()) {
            hostActivity?.showToast(StringIds.toast_qq_not_installed)
            return
        }
        if (shareUrl.isNullOrEmpty()) {
            hostActivity?.showToast(StringIds.toast_unknown_url)
            return
        }
        shareChannel = SharePlatform.QZONE
        val params = Bundle()
        params.putInt("req_type", 1)
        params.putString("title", shareTitle)
        params.putString("summary", shareText)
        params.putString("targetUrl", shareUrl)
        if (!shareImageUrl.isNullOrEmpty()) {
            val imgoUrls = arrayListOf<String>()
            // The isNullOrEmpty check just above means the value is non-null here; the list always
            // has exactly one entry.
            imgoUrls.add(shareImageUrl!!)
            params.putStringArrayList("imageUrl", imgoUrls)
        }

        val intent = Intent(hostActivity, QQEntryActivity::class.java)
        intent.putExtra("action", 17)
        intent.putExtra("share_params", params)
        hostActivity?.startActivity(intent)
    }

    /**
     * The Weibo text joins the share text and URL with a space and a newline: "Join" and the page
     * URL give "Join \n" followed by the URL. Without an image it opens WBEntryActivity at once;
     * otherwise it loads the image first.
     */
    fun shareToWeibo() {
        if (!isWeiboInstalled()) {
            hostActivity?.showToast(StringIds.toast_weibo_not_installed)
            return
        }
        if (shareUrl.isNullOrEmpty()) {
            hostActivity?.showToast(StringIds.toast_unknown_url)
            return
        }
        shareChannel = SharePlatform.WEIBO
        if (shareImageUrl.isNullOrEmpty()) {
            val textObject = TextObject()
            textObject.text = String.format("%s \n%s", shareText, shareUrl)

            val intent = Intent(hostActivity, WBEntryActivity::class.java)
            intent.putExtra("action", 17)
            intent.putExtra("text_object", textObject)
            hostActivity?.startActivity(intent)
        } else {
            // The same blocking Glide load as the WeChat path, but the full 120 by 120 bitmap goes
            // to ImageObject with no scaling or size check.
            Observable.create(ObservableOnSubscribe<Bitmap> { e ->
                hostActivity?.run {
                    e.onNext(Glide.with(this).asBitmap().load(shareImageUrl).submit(120, 120).get())
                }
            }).compose(JsonRxTransformers.ioToMain())
                    .subscribe(object : PwErrorObserver<Bitmap>() {
                        override fun onComplete() {
                            hostActivity?.dismissLoading()
                        }

                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                            hostActivity?.showLoading(false)
                        }

                        override fun onNext(bitmap: Bitmap) {
                            // Loading is dismissed before the hand-off, since this emitter only
                            // calls onNext.
                            hostActivity?.dismissLoading()
                            val textObject = TextObject()
                            textObject.text = String.format("%s \n%s", shareText, shareUrl)

                            val imageObject = ImageObject()
                            imageObject.setImageObject(bitmap)

                            val intent = Intent(hostActivity, WBEntryActivity::class.java)
                            intent.putExtra("action", 17)
                            intent.putExtra("text_object", textObject)
                            intent.putExtra("image_object", imageObject)
                            hostActivity?.startActivity(intent)
                        }

                        override fun onPwError(error: PwError) {
                            hostActivity?.dismissLoading()
                            hostActivity?.showToast(StringIds.toast_social_share_failed)
                        }
                    })
        }
    }

    /**
     * Without camera permission it requests it with code 2310 and returns; onPermissionResult
     * calls this method again for that code, so the check repeats after the user answers.
     */
    fun openFeedback() {
        if (!PermissionUtils.hasAllPermissions(hostActivity, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(hostActivity!!, arrayOf(Manifest.permission.CAMERA), 2310)
            return
        }
        val uid = SettingsStore.userId
        val obj = JSONObject()
        try {
            obj.put("userid", uid)
            obj.put("loginTime", TimeFormatter.now())
            // If any put throws, the exception is only printed, and setAppExtInfo still receives
            // whatever keys were added before it.
            obj.put("visitPath", "联系我们->反馈")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        FeedbackAPI.setAppExtInfo(obj)
        FeedbackAPI.openFeedbackActivity()
        // FeedbackReadEvent is posted right after the feedback screen is asked to open, not when
        // the user finishes.
        EventBus.getDefault().post(FeedbackReadEvent())
    }

    /**
     * Verifies the stored Alipay order. ChargeBalanceMapper turns the response into the user's new
     * balance and a Boolean, and that Boolean picks the success or failure toast.
     */
    fun checkAlipayRecharge() {
        if (alipayOrderId.isNullOrEmpty()) {
            hostActivity?.dismissLoading()
            return
        }
        ApiClient.apiService
                .verifyAliPayOrder(alipayOrderId ?: return)
                .compose(JsonRxTransformers.jsonSingleTransformer())
                .flatMap(ChargeBalanceMapper)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<Boolean>() {
                    override fun onSubscribe(d: Disposable) {
                        hostActivity?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onPwError(error: PwError) {
                        hostActivity?.dismissLoading()
                    }

                    override fun onComplete() {
                    }

                    override fun getDefaultMessage(): String {
                        return ""
                    }

                    // true means the cached balance update succeeded and shows the success toast;
                    // false shows pay_failed.
                    override fun onNext(success: Boolean) {
                        handleResult(success)
                    }

                    private fun handleResult(success: Boolean) {
                        hostActivity?.dismissLoading()
                        if (success)
                            hostActivity?.showToast(StringIds.toast_new_finance_pay_successful)
                        else
                            hostActivity?.showToast(StringIds.pay_failed)
                    }
                })
    }

    /**
     * Same flow as checkAlipayRecharge, for the WeChat order id and through FinanceBalanceMapper.
     * It runs after each WeChatPaymentDownEvent when observeWeChatPaymentDown is active.
     */
    fun checkWeChatRecharge() {
        if (wechatOrderId.isNullOrEmpty()) {
            hostActivity?.dismissLoading()
            return
        }
        ApiClient.apiService
                .verifyWechatOrder(wechatOrderId ?: return)
                .compose(JsonRxTransformers.jsonSingleTransformer())
                .flatMap(FinanceBalanceMapper)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<Boolean>() {
                    override fun onSubscribe(d: Disposable) {
                        hostActivity?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onPwError(error: PwError) {
                        hostActivity?.dismissLoading()
                    }

                    override fun getDefaultMessage(): String {
                        return ""
                    }

                    override fun onNext(success: Boolean) {
                        handleResult(success)
                    }

                    private fun handleResult(success: Boolean) {
                        hostActivity?.dismissLoading()
                        if (success)
                            hostActivity?.showToast(StringIds.toast_new_finance_pay_successful)
                        else
                            hostActivity?.showToast(StringIds.pay_failed)
                    }
                })
    }

    /**
     * Only request code 2310, which openFeedback uses for the camera request, is handled; any
     * other code is ignored.
     */
    override fun onPermissionResult(requestCode: Int) {
        if (requestCode == 2310) {
            openFeedback()
        }
    }


    /**
     * No loading indicator is shown. On success LiveSession receives the live info, position and
     * order number before openAfterLiveEnded is called, so that call sees all three values. Errors
     * go to ToastErrorObserver.
     */
    fun openLiveRoom(liveId: String, livePosition: String, livePositionOrderNum: Int) {
        ApiClient.apiService
                .fetchLiveInfo(liveId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onNext(liveInfoModel: LiveInfo) {
                        LiveSession.apply {
                            withLiveInfo(liveInfoModel)
                            withLivePosition(livePosition)
                            withLivePositionOrderNum(livePositionOrderNum)
                            hostActivity?.let { openAfterLiveEnded(it) }
                        }
                    }
                })
    }

    /**
     * Creates a WeChat order for productId, builds a PayReq from the response and sends it through
     * wxApi. Payment is verified later by checkWeChatRecharge, not here.
     */
    fun startWeChatPay(productId: String) {
        if (!isWxInstalled()) {
            hostActivity?.showToast(StringIds.toast_wechat_not_installed)
            return
        }
        val params = RequestParams.create()
        params.put("productId", productId)
        val body = params.toRequestBody()

        ApiClient.apiService
                .createWechatOrder(body)
                .compose(JsonRxTransformers.jsonSingleTransformer())
                .map(object : Function<JSONObject, PayReq> {
                    @Throws(Exception::class)
                    override fun apply(jsonObject: JSONObject): PayReq {
                        val req = PayReq()
                        req.appId = AppConfig.WX_APP_ID
                        // Stored before the request is sent, so a later WeChatPaymentDownEvent can
                        // verify this order even if the activity was recreated, provided
                        // saveOrderIds and restoreOrderIds were called.
                        wechatOrderId = jsonObject.optString("orderId")
                        // optString returns an empty string for any missing field, so an
                        // incomplete response still builds a PayReq; sendReq then decides whether
                        // it is accepted.
                        req.partnerId = jsonObject.optString("partnerid")
                        req.nonceStr = jsonObject.optString("noncestr")
                        req.packageValue = jsonObject.optString("package")
                        req.prepayId = jsonObject.optString("prepayid")
                        req.timeStamp = jsonObject.optString("timestamp")
                        req.sign = jsonObject.optString("sign")
                        return req
                    }
                })
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<PayReq>() {
                    override fun onSubscribe(d: Disposable) {
                        hostActivity?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onPwError(error: PwError) {
                        hostActivity?.dismissLoading()
                    }

                    override fun getDefaultMessage(): String {
                        return ""
                    }

                    override fun onComplete() {
                        hostActivity?.dismissLoading()
                    }

                    override fun onNext(payReq: PayReq) {
                        hostActivity?.dismissLoading()
                        val ret = wxApi.sendReq(payReq)
                        // A false return from sendReq shows pay_failed; the order id stays stored
                        // either way.
                        if (!ret) {
                            hostActivity?.showToast(StringIds.pay_failed)
                        }
                    }
                })
    }

    /**
     * Unlike startWeChatPay, there is no install check and no loading shown on subscribe.
     * PayTask.pay runs inside the map step and returns the SDK's result string when the payment
     * flow ends.
     */
    fun startAliPay(productId: String) {
        val params = RequestParams.create()
        params.put("productId", productId)
        val body = params.toRequestBody()
        ApiClient.apiService
                .createAliPayOrder(body)
                .compose(JsonRxTransformers.jsonSingleTransformer())
                .map(object : Function<JSONObject, String> {
                    @Throws(Exception::class)
                    override fun apply(jsonObject: JSONObject): String? {
                        alipayOrderId = jsonObject.optString("orderId")
                        val order = jsonObject.optString("order")
                        val payTask = PayTask(hostActivity)
                        return payTask.pay(order, true)
                    }
                })
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<String>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun getDefaultMessage(): String {
                        return ""
                    }

                    override fun onNext(result: String) {
                        hostActivity?.dismissLoading()
                        val aliPayResult = AliPayResult(result)
                        val resultStatus = aliPayResult.resultStatus
                        // Only "9000" leads to server verification through checkAlipayRecharge.
                        // "8000" shows a fixed message, "6001" shows the SDK's memo, and any other
                        // status shows pay_failed.
                        when (resultStatus) {
                            "9000" -> checkAlipayRecharge()
                            "8000" -> hostActivity?.showToastText("支付结果确认中")
                            "6001" -> hostActivity?.showToastText(aliPayResult.memo)
                            else -> hostActivity?.showToast(StringIds.pay_failed)
                        }
                    }
                })
    }

    /**
     * Paired with restoreOrderIds through the same two keys, so a verification still pending when
     * the activity is recreated can find its order id.
     */
    fun saveOrderIds(outState: Bundle?) {
        outState?.putString("wechatOrderId", wechatOrderId)
        outState?.putString("alipayOrderId", alipayOrderId)
    }

    /**
     * A null bundle sets both ids to null, after which the check methods only dismiss loading.
     */
    fun restoreOrderIds(savedInstanceState: Bundle?) {
        wechatOrderId = savedInstanceState?.getString("wechatOrderId")
        alipayOrderId = savedInstanceState?.getString("alipayOrderId")
    }

    /**
     * Every field is overwritten from the JSON before dispatch, and missing keys become empty
     * strings or 0. The channel int is matched against enum ordinals: SharePlatform.QQ.ordinal
     * runs shareToQq. An int matching none of the five, the clipboard's included, opens the share
     * dialog. Malformed JSON throws in the constructor, so the fields are left unchanged and
     * nothing is shown.
     */
    fun shareFromJson(shareJson: String, channel: Int) {
        try {
            val jsonObject = JSONObject(shareJson)
            shareTitle = jsonObject.optString("title")
            shareText = jsonObject.optString("text")
            shareImageUrl = jsonObject.optString("icon")
            shareUrl = jsonObject.optString("url")
            shareSource = jsonObject.optInt("source")
            when (channel) {
                SharePlatform.WECHAT.ordinal -> shareToWeChat()
                SharePlatform.PENYOUQUAN.ordinal -> shareToWeChatMoments()
                SharePlatform.QQ.ordinal -> shareToQq()
                SharePlatform.QZONE.ordinal -> shareToQzone()
                SharePlatform.WEIBO.ordinal -> shareToWeibo()
                else -> {
                    view?.showShareDialog()
                }
            }
        } catch (ignored: JSONException) {
        }
    }

    /**
     * Unlike shareFromJson, this accepts CLIPPER and copies the link; any other unlisted value
     * does nothing, with no dialog.
     */
    fun shareToChannel(channel: SharePlatform) {
        when (channel) {
            SharePlatform.WECHAT -> shareToWeChat()
            SharePlatform.PENYOUQUAN -> shareToWeChatMoments()
            SharePlatform.QQ -> shareToQq()
            SharePlatform.QZONE -> shareToQzone()
            SharePlatform.WEIBO -> shareToWeibo()
            SharePlatform.CLIPPER -> copyLinkToClipboard()
            else -> {}
        }
    }

    /**
     * SUCCESS reports the share to the server with an activityId of the user id, an underscore and
     * the current milliseconds, such as "42_1000", along with shareSource and the channel's
     * ordinal. The view gets 0 when the request succeeds and 1 when it errors. FAILED sends 1
     * without a request, and CANCEL sends nothing to the view.
     */
    @Throws(JSONException::class)
    override fun onShareResult(result: OperationResult) {
        when (result) {
            OperationResult.SUCCESS -> {
                val context = JSONObject()
                context.put("activityId", "${SettingsStore.userId}_" + System.currentTimeMillis())
                val params = RequestParams.create()
                params.put("context", context)
                params.put("source", shareSource)
                params.put("channel", shareChannel.ordinal)
                val body = params.toRequestBody()
                disposables.add(ApiClient.apiService
                        .shareContent(body)
                        .compose(JsonRxTransformers.ioToMain())
                        .subscribe(Consumer {
                            view?.sendShareResult(0)
                            hostActivity?.dismissLoading()
                        }, Consumer {
                            view?.sendShareResult(1)
                            hostActivity?.dismissLoading()
                        }))
            }
            OperationResult.FAILED -> {
                view?.sendShareResult(1)
                hostActivity?.dismissLoading()
            }
            OperationResult.CANCEL -> hostActivity?.dismissLoading()
        }
    }

    /**
     * Reads "balance", 0 when absent, posts it as a ChargeEvent, and returns UserDao's update of
     * the cached balance. That Observable's Boolean becomes the success flag in
     * checkAlipayRecharge.
     */
    private object ChargeBalanceMapper : Function<JSONObject, Observable<Boolean>> {
        override fun apply(jsonObject: JSONObject): Observable<Boolean> {
            val balance = jsonObject.optInt("balance")
            EventBus.getDefault()
                    .post(ChargeEvent(balance))
            return UserDao.updateBalance(balance)
        }
    }

    /**
     * Same steps as ChargeBalanceMapper; checkWeChatRecharge uses this one, so its result likewise
     * decides that method's toast.
     */
    private object FinanceBalanceMapper : Function<JSONObject, Observable<Boolean>> {
        override fun apply(jsonObject: JSONObject): Observable<Boolean> {
            val balance = jsonObject.optInt("balance")
            EventBus.getDefault()
                    .post(ChargeEvent(balance))
            return UserDao.updateBalance(balance)
        }
    }
}
