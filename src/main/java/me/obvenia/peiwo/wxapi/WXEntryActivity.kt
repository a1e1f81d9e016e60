package me.obvenia.peiwo.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.core.AppConfig
import app.event.EventBus
import app.model.types.PayResult
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import me.zennerel.core.event.live.ShareEvent
import me.zennerel.core.event.user.SocialEvent
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * WeChat calls this screen back with the result of a request the app sent it.
 *
 * Sign-in (SendAuth): the code WeChat returns is exchanged at WeChat's OAuth endpoint for the
 * access token, open id and union id, which are posted as a SocialEvent with PayResult.SUCCESS;
 * a cancel posts SocialEvent(CANCEL), any other error SocialEvent(FAILED, errCode, errStr).
 * SocialLoginPresenter and AccountBindPresenter take it from there.
 *
 * Share (SendMessageToWX): posts ShareEvent with 0 (sent), -1 (cancelled) or 1 (failed). The
 * response does not say whether it went to a chat or the moments, so no category is set.
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private var wxApi: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.WX_APP_ID)
        wxApi?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    /** WXPayEntryActivity, which WeChat calls back after a payment, takes the response itself. */
    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> fetchAccessToken(resp.code)
                BaseResp.ErrCode.ERR_USER_CANCEL -> EventBus.getDefault().post(SocialEvent(PayResult.CANCEL.code))
                else -> EventBus.getDefault().post(SocialEvent(PayResult.FAILED.code, resp.errCode, resp.errStr))
            }
        } else if (resp.type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            val result = when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> 0
                BaseResp.ErrCode.ERR_USER_CANCEL -> -1
                else -> 1
            }
            EventBus.getDefault().post(ShareEvent(result))
        }
        finish()
    }

    /**
     * Code → token at WeChat's OAuth endpoint, off the main thread; the result is posted as a
     * SocialEvent whatever happens.
     */
    private fun fetchAccessToken(code: String?) {
        Observable.fromCallable {
            val url = HttpUrl.parse(oauthHost + "/sns/oauth2/access_token")!!.newBuilder()
                    .addQueryParameter("appid", AppConfig.WX_APP_ID)
                    .addQueryParameter("secret", AppConfig.WX_APP_SECRET)
                    .addQueryParameter("code", code ?: "")
                    .addQueryParameter("grant_type", "authorization_code")
                    .build()
            val response = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
            JSONObject(response.body()?.string() ?: "{}")
        }
                .subscribeOn(Schedulers.io())
                .subscribe({ json ->
                    val accessToken = json.optString("access_token", "")
                    if (accessToken.isNotEmpty()) {
                        EventBus.getDefault().post(SocialEvent(PayResult.SUCCESS.code,
                                json.optString("openid", ""), accessToken, json.optString("unionid", "")))
                    } else {
                        EventBus.getDefault().post(SocialEvent(PayResult.FAILED.code,
                                json.optInt("errcode", -1), json.optString("errmsg", "")))
                    }
                }, { e ->
                    EventBus.getDefault().post(SocialEvent(PayResult.FAILED.code, -1, e.message))
                })
    }

    companion object {
        /** WeChat's OAuth host (a test points it at its own). */
        @JvmStatic
        var oauthHost = "https://api.weixin.qq.com"
    }
}
