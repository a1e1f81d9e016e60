/*
 * A TIM callback whose success and error handlers both do nothing.
 */
package app.live.presenter

import com.tencent.imsdk.TIMCallBack

object IgnoreCallback : TIMCallBack {
    override fun onError(error: Int, message: String?) {}
    override fun onSuccess() {}
}
