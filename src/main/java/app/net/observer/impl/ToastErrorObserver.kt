/*
 * Works like PwErrorObserver but also shows the error message as a toast before calling onPwError.
 * Unlike that class, it falls back to code 10001 when the error body is unreadable. The toast is
 * skipped for code 40101. onPwError is optional to override here.
 */
package app.net.observer.impl

import app.core.AppState
import app.net.observer.BaseObserver
import app.ui.CustomToast
import retrofit2.HttpException
import me.zennerel.core.model.PwError
import timber.log.Timber
import org.json.JSONObject

abstract class ToastErrorObserver<T> : BaseObserver<T>() {
    override fun onComplete() {

    }

    override fun handleError(e: Throwable) {
        val code: Int
        var msg: String?
        if (e is HttpException) {
            val responseBody = e.response()?.errorBody()
            val error = try {
                JSONObject(responseBody?.string())
            } catch (ex: Exception) {
                // A null result makes both the code and the message take their fallbacks below,
                // rather than the 0 and "" an empty object would give.
                null
            }
            code = error?.optInt("code") ?: 10001
            msg = error?.optString("msg")
            if (msg.isNullOrEmpty())
                msg = getDefaultMessage()
        } else {
            code = 10001
            msg = getDefaultMessage()
        }
        // Code 40101 still reaches Timber and onPwError; only the toast is suppressed.
        if (code != 40101) {
            CustomToast.showText(AppState.application, msg, 0)
        }
        Timber.e("http response error is ${e.message}")
        val pwError = PwError(code, msg, e)
        onPwError(pwError)
    }

    open fun onPwError(error: PwError) {}

    open fun getDefaultMessage(): String? = "网络请求失败"
}
