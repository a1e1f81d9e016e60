/*
 * Logs through Timber whether quitting the TIM room failed, with code and message, or succeeded.
 */
package app.live.presenter

import com.tencent.imsdk.TIMCallBack
import timber.log.Timber

object QuitRoomCallback : TIMCallBack {
    override fun onError(error: Int, message: String?) {
        Timber.e("live quit tim broom onError : %d, %s", error, message)
    }

    override fun onSuccess() {
        Timber.i("live quit tim broom onSuccess")
    }
}
