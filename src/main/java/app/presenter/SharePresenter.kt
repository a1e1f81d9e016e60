/*
 * Base presenter for sharing. The init block creates the WeChat and QQ SDK clients from the host
 * activity and registers the WeChat app id. It also subscribes to ShareEvent on the main thread,
 * turning result codes into OperationResult calls on the onShareResult hook. Subclasses override
 * onShareTo and onShareResult, while the presenter offers install checks for each platform.
 * onDestroy unregisters from WeChat.
 */
package app.presenter

import app.base.BasePresenter
import app.base.BaseWebActivity
import app.base.ImageOptionsProvider
import app.base.ItemMarker
import app.core.AppConfig
import app.event.EventBus
import app.model.types.OperationResult
import app.model.types.SharePlatform
import com.sina.weibo.sdk.WbSdk
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.Tencent
import io.reactivex.android.schedulers.AndroidSchedulers
import me.zennerel.core.event.live.ShareEvent
import org.json.JSONException

/**
 * The view type T and the host activity are separate: SDK calls and install checks use
 * hostActivity, not the view.
 */
open class SharePresenter<T : ItemMarker>(
        view: T,
        activity: BaseWebActivity
) : BasePresenter<T>(view), ImageOptionsProvider {

    var shareChannel = SharePlatform.NONE
    val thumbSize = 120
    val wxApi: IWXAPI
    val tencent: Tencent
    val hostActivity: BaseWebActivity
    var shareUrl: String? = null

    init {
        hostActivity = activity
        wxApi = WXAPIFactory.createWXAPI(hostActivity, AppConfig.WX_APP_ID, true)
        tencent = Tencent.createInstance(AppConfig.QQ_APP_ID, hostActivity)
        wxApi.registerApp(AppConfig.WX_APP_ID)

        // Result 0 maps to success, -1 to cancel and 1 to failure; any other code is dropped. The
        // disposable joins compositeDisposable with the presenter's other subscriptions.
        compositeDisposable.add(EventBus.getDefault().observe(ShareEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe {
            when (it.result) {
                0 -> onShareResult(OperationResult.SUCCESS)
                -1 -> onShareResult(OperationResult.CANCEL)
                1 -> onShareResult(OperationResult.FAILED)
            }
        })
    }

    @Throws(JSONException::class)
    open fun onShareResult(result: OperationResult) {

    }

    fun isQQInstalled() = tencent.isSupportSSOLogin(hostActivity)

    fun isWxInstalled(): Boolean = wxApi.isWXAppInstalled

    fun isWeiboInstalled() = WbSdk.isWbInstall(hostActivity)

    /**
     * No-op hook receiving the channel code: 0 from shareToWeChat, 1 from shareToWeChatMoments.
     */
    open fun onShareTo(shareOption: Int) {

    }

    override fun onDestroy() {
        super.onDestroy()

        // Runs after the base cleanup, so WeChat is unregistered last.
        wxApi.unregisterApp()
    }

    fun shareToWeChat() = onShareTo(0)

    fun shareToWeChatMoments() = onShareTo(1)
}
