/*
 * Logs through Timber whether quitting the TIM group failed, with code and message, or succeeded.
 */
package app.live.presenter

import com.tencent.imsdk.TIMCallBack
import timber.log.Timber

object QuitGroupCallback : TIMCallBack {
    override fun onError(error: Int, message: String?) {
        Timber.e("live quit tim group onError : %d, %s", error, message)
    }

    override fun onSuccess() {
        Timber.i("live quit tim group onSuccess")
    }
}
