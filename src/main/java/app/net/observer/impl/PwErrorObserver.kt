/*
 * Turns a failed request into a PwError carrying a code, a message and the original throwable, and
 * hands it to the subclass through onPwError. For an HttpException, the code and message are read
 * from the JSON error body. If that body can't be parsed, an empty object is used, so the code
 * becomes 0 and the message falls back to getDefaultMessage. Any other throwable gets code 10001
 * and the default message.
 */
package app.net.observer.impl

import app.net.observer.BaseObserver
import retrofit2.HttpException
import me.zennerel.core.model.PwError
import timber.log.Timber
import org.json.JSONObject

abstract class PwErrorObserver<T> : BaseObserver<T>() {
    override fun onComplete() {

    }

    override fun handleError(e: Throwable) {
        val code: Int
        var msg: String?
        if (e is HttpException) {
            val responseBody = e.response()?.errorBody()
            // Parse failures, including a missing body, are caught here. optInt then yields 0 and
            // optString yields "", which the empty check below replaces with the default.
            val error = try {
                JSONObject(responseBody?.string())
            } catch (ex: Exception) {
                JSONObject()
            }
            code = error.optInt("code")
            msg = error.optString("msg")
            if (msg.isNullOrEmpty())
                msg = getDefaultMessage()
        } else {
            code = 10001
            msg = getDefaultMessage()
        }
        Timber.e("http response error is ${e.message}")
        val pwError = PwError(code, msg, e)
        onPwError(pwError)
    }

    abstract fun onPwError(error: PwError)

    open fun getDefaultMessage(): String? = "网络请求失败"
}
