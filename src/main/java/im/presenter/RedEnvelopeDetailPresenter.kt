/*
 * Claims red envelopes for the detail dialog. loadEnvelopeDetail claims by rpId alone, and
 * grabEnvelope claims a chat-room envelope by group id and rpId. Both close the dialog with the
 * claimed amount and the new balance. Failure messages come from ToastErrorObserver, with
 * getDefaultMessage supplying the fallback text, and the empty onPwError adds nothing.
 */
package im.presenter

import app.base.BasePresenter
import app.event.JsonRxTransformers
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.im.fragment.RedEnvelopeDetailDialogFragment
import org.json.JSONObject

class RedEnvelopeDetailPresenter(fragment: RedEnvelopeDetailDialogFragment) : BasePresenter<RedEnvelopeDetailDialogFragment>(fragment) {

    fun loadEnvelopeDetail(rpId: Int) {
        // An rpId of 0 counts as no envelope, so a failure toast is shown and no request is made.
        if (rpId == 0) {
            view?.showToast("红包领取失败")
            return
        }

        ApiClient.apiService.receiveRedEnvelope(rpId)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onNext(result: JSONObject) {
                        // optInt returns 0 for a missing field, so a reply without money still
                        // closes the dialog with amount 0. This path passes no tips.
                        val amount = result.optInt("money")
                        val balance = result.optInt("balance")
                        view?.dismissWithResult(amount, balance, null)
                    }

                    override fun getDefaultMessage(): String {
                        return "红包领取失败"
                    }

                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onPwError(error: PwError) {
                    }
                })
    }

    fun grabEnvelope(rpId: Int, groupId: String?) {
        // This path needs a nonzero rpId and a non-empty group id; otherwise it shows the failure
        // toast and makes no request.
        if (rpId == 0 || groupId == null || groupId.isEmpty()) {
            view?.showToast("红包领取失败")
            return
        }
        ApiClient.apiService.receiveChatRoomRedEnvelope(groupId, rpId)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        val balance = jsonObject.optInt("balance", 0)
                        val amount = jsonObject.optInt("money", 0)
                        // This is null when the reply has no "tips" array, and the dialog receives
                        // that null as it is.
                        val tips = jsonObject.optJSONArray("tips")
                        view?.dismissWithResult(amount, balance, tips)
                    }

                    override fun getDefaultMessage(): String {
                        return "红包领取失败"
                    }

                    override fun onComplete() {

                    }

                    override fun onPwError(error: PwError) {

                    }

                })
    }
}
