package app.live.presenter

import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMValueCallBack
import n.a.a_2

class SendCommandCallback(private val command: String) : TIMValueCallBack<TIMMessage> {
    override fun onSuccess(timMessage: TIMMessage?) {
        a_2.a("sendTimCommand onSuccess : $command")
    }

    override fun onError(code: Int, desc: String?) {
        // Only the code is logged; desc and the command text are dropped.
        a_2.b("sendTimCommand onError code : $code")
    }
}
