/*
 * Logs the result of sending a TIM command. On success it logs the command text at debug level,
 * and on failure only the error code.
 */
package app.live.presenter

import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMValueCallBack
import timber.log.Timber

class SendCommandCallback(private val command: String) : TIMValueCallBack<TIMMessage> {
    override fun onSuccess(timMessage: TIMMessage?) {
        Timber.d("sendTimCommand onSuccess : $command")
    }

    override fun onError(code: Int, desc: String?) {
        Timber.e("sendTimCommand onError code : $code")
    }
}
