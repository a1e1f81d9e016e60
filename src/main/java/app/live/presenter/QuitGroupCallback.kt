package app.live.presenter

import com.tencent.imsdk.TIMCallBack
import n.a.a_2

object QuitGroupCallback : TIMCallBack {
    /**
     * Failure is only logged; quitting the group is not retried.
     */
    override fun onError(error: Int, message: String?) {
        a_2.b("live quit tim group onError : %d, %s", error, message)
    }

    override fun onSuccess() {
        a_2.c("live quit tim group onSuccess")
    }
}
