package me.obvenia.peiwo.wxapi

import app.event.EventBus
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import me.zennerel.core.event.WeChatPaymentDownEvent

/**
 * WeChat calls this screen back when a WeChat Pay request is over. Whatever the outcome, it posts
 * WeChatPaymentDownEvent: the pay presenters then ask the server whether the order was paid.
 */
class WXPayEntryActivity : WXEntryActivity() {

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.getDefault().post(WeChatPaymentDownEvent())
        }
        finish()
    }
}
