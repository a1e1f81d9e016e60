/*
 * Logs through Timber whether deleting the TIM group failed, with code and message, or succeeded.
 */
package app.live.presenter

import com.tencent.imsdk.TIMCallBack
import timber.log.Timber

object DeleteGroupCallback : TIMCallBack {
    override fun onError(error: Int, message: String?) {
        Timber.e("live delete tim group onError : %d, %s", error, message)
    }

    override fun onSuccess() {
        Timber.i("live delete tim group onSuccess")
    }
}
