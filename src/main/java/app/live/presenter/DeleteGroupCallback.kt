package app.live.presenter

import com.tencent.imsdk.TIMCallBack
import n.a.a_2

object DeleteGroupCallback : TIMCallBack {
    /**
     * Failure is only logged; the group delete is not retried.
     */
    override fun onError(error: Int, message: String?) {
        a_2.b("live delete tim group onError : %d, %s", error, message)
    }

    override fun onSuccess() {
        a_2.c("live delete tim group onSuccess")
    }
}
