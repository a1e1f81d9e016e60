package me.zennerel.common.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.event.EventBus
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.auth.WbConnectErrorMessage
import com.sina.weibo.sdk.auth.sso.SsoHandler
import com.sina.weibo.sdk.share.WbShareCallback
import com.sina.weibo.sdk.share.WbShareHandler
import me.zennerel.core.event.live.ShareEvent

/**
 * Carries one Weibo request, chosen by the extra "action", and finishes.
 *
 * 17, share: the extras "text_object" and/or "image_object" go to Weibo; the outcome is posted as
 * ShareEvent(0 sent / -1 cancelled / 1 failed, category 2).
 *
 * 18, sign-in: the result is RESULT_OK with "openid" (the Weibo uid) and "opentoken", result 10
 * with "error_msg" on failure, RESULT_CANCELED when the user backs out.
 */
class WBEntryActivity : Activity(), WbShareCallback {

    private var shareHandler: WbShareHandler? = null
    private var ssoHandler: SsoHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (intent?.getIntExtra("action", 0)) {
            17 -> share()
            18 -> signIn()
            else -> finish()
        }
    }

    private fun share() {
        val message = WeiboMultiMessage()
        message.textObject = intent.getParcelableExtra<TextObject>("text_object")
        message.imageObject = intent.getParcelableExtra<ImageObject>("image_object")
        shareHandler = WbShareHandler(this)
        shareHandler?.registerApp()
        shareHandler?.shareMessage(message, false)
    }

    private fun signIn() {
        ssoHandler = SsoHandler(this)
        ssoHandler?.authorize(object : WbAuthListener {
            override fun onSuccess(token: Oauth2AccessToken) {
                val data = Intent()
                data.putExtra("openid", token.uid)
                data.putExtra("opentoken", token.token)
                setResult(Activity.RESULT_OK, data)
                finish()
            }

            override fun cancel() {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }

            override fun onFailure(errorMessage: WbConnectErrorMessage) {
                val data = Intent()
                data.putExtra("error_msg", errorMessage.errorMessage)
                setResult(10, data)
                finish()
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        shareHandler?.doResultIntent(intent, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ssoHandler?.authorizeCallBack(requestCode, resultCode, data)
    }

    override fun onWbShareSuccess() {
        EventBus.getDefault().post(ShareEvent(0, 2))
        finish()
    }

    override fun onWbShareCancel() {
        EventBus.getDefault().post(ShareEvent(-1, 2))
        finish()
    }

    override fun onWbShareFail() {
        EventBus.getDefault().post(ShareEvent(1, 2))
        finish()
    }
}
