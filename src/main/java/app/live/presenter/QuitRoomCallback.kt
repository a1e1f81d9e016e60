package app.live.presenter

import com.tencent.imsdk.TIMCallBack
import n.a.a_2

object QuitRoomCallback : TIMCallBack {
    /**
     * Failure is only logged; quitting the room is not retried.
     */
    override fun onError(error: Int, message: String?) {
        a_2.b("live quit tim broom onError : %d, %s", error, message)
    }

    override fun onSuccess() {
        a_2.c("live quit tim broom onSuccess")
    }
}
