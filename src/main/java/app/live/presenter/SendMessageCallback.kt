package app.live.presenter

import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMValueCallBack
import n.a.a_2

class SendMessageCallback(private val text: String) : TIMValueCallBack<TIMMessage> {

    override fun onSuccess(timMessage: TIMMessage?) {
        a_2.a("sendTimMessage onSuccess : $text")
    }

    override fun onError(code: Int, desc: String?) {
        // Only the code is logged; desc and the message text are dropped.
        a_2.b("sendTimMessage onError code : $code")
    }
}
