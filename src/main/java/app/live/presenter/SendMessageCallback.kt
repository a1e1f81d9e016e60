/*
 * Logs the result of sending a TIM text message. On success it logs the text at debug level, and
 * on failure only the error code.
 */
package app.live.presenter

import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMValueCallBack
import timber.log.Timber

class SendMessageCallback(private val text: String) : TIMValueCallBack<TIMMessage> {

    override fun onSuccess(timMessage: TIMMessage?) {
        Timber.d("sendTimMessage onSuccess : $text")
    }

    override fun onError(code: Int, desc: String?) {
        Timber.e("sendTimMessage onError code : $code")
    }
}
