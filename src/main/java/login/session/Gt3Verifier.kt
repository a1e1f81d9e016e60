/*
 * Runs a Geetest GT3 captcha check. startGeetestVerification builds a new config bean whose
 * listener reacts to SDK events, hands it to the SDK and starts the custom flow. When the user
 * presses the captcha button, loadApi1Config fetches parameters from the API, stores them on that
 * bean and calls getGeetest() to continue. The dialog result is parsed as JSON, and the callback
 * set by setOnRequestSMSListener gets the three values only when all are present. Request
 * subscriptions go into the shared CompositeDisposable.
 */
package login.session

import android.content.Context
import android.widget.Toast
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import app.event.JsonRxTransformers
import app.ui.CustomToast
import com.geetest.sdk.GT3ConfigBean
import com.geetest.sdk.GT3ErrorBean
import com.geetest.sdk.GT3GeetestUtils
import com.geetest.sdk.GT3Listener
import com.alibaba.fastjson.JSON
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import timber.log.Timber
import org.json.JSONObject

/**
 * Helper class that handles GT3 GeeTest verification flow.
 */
class Gt3Verifier(
    private val context: Context,
    private val gt3GeetestUtils: GT3GeetestUtils,
    private val compositeDisposable: CompositeDisposable
) {
    /** Optional GT3 configuration bean. */
    var gt3ConfigBean: GT3ConfigBean? = null

    /** Callback listener for SMS request verification results. */
    private var smsRequestListener: CaptchaCallback? = null

    /**
     * Can be set at any time before the dialog result arrives; while it is null, a successful
     * result reaches no one.
     */
    fun setOnRequestSMSListener(onRequestSMSListener: CaptchaCallback) {
        smsRequestListener = onRequestSMSListener
    }

    /**
     * Loads the API1 parameters required by GT3 verification.
     */
    fun loadApi1Config() {
        ApiClient.apiService.fetchCaptcha()
            .compose(JsonRxTransformers.scheduledJsonTransformer())
            .subscribe(object : ToastErrorObserver<JSONObject>() {
                // The API response is the parameter set the SDK needs before it can show the
                // challenge.
                override fun onNext(parmas: JSONObject) {
                    // Uses the bean from the latest startGeetestVerification call, so the
                    // parameters end up in that bean's configuration.
                    gt3ConfigBean?.setApi1Json(parmas)
                    gt3GeetestUtils.getGeetest()
                }

                override fun onSubscribe(d: Disposable) {
                    // Tracking the subscription lets the owner cancel a pending request by
                    // clearing the composite.
                    compositeDisposable.add(d)
                }

                override fun getDefaultMessage(): String =
                    "验证失败"
            })
    }

    /**
     * Starts GT3 verification.
     */
    fun startGeetestVerification(needSms: Boolean) {
        // Each call replaces the previous bean, so the listener below captures this call's needSms
        // value.
        gt3ConfigBean = GT3ConfigBean()
        gt3ConfigBean?.apply {
            setPattern(1)
            setCanceledOnTouchOutside(false)
            setDebug(false)
            setLang(null)
            setTimeout(10000)
            setWebviewTimeout(10000)
            setListener(object : GT3Listener() {
                override fun onButtonClick() {
                    // Request the API1 parameters again.
                    loadApi1Config()
                }

                override fun onSuccess(s: String?) {
                    Timber.d("GT3BaseListener-->onSuccess-->$s")
                }

                override fun onApi1Result(s: String?) {
                    Timber.d("GT3BaseListener-->onApi1Result-->" + s!!)
                }

                override fun onDialogReady(s: String?) {
                    Timber.d("GT3BaseListener-->onDialogReady-->" + s!!)
                }

                override fun onDialogResult(s: String?) {
                    Timber.d("GT3BaseListener-->onDialogResult-->$s")
                    // A null result shows the failed dialog and does not call the listener.
                    if (s == null) {
                        gt3GeetestUtils.showFailedDialog()
                        return
                    }
                    val json = com.alibaba.fastjson.JSON.parseObject(s)
                    // Missing keys become empty strings, so they fail the check below. For
                    // example, {"geetest_challenge":"a","geetest_validate":"b"} has no seccode and
                    // leads to the failed dialog.
                    val challenge = json.getString("geetest_challenge") ?: ""
                    val validate = json.getString("geetest_validate") ?: ""
                    val seccode = json.getString("geetest_seccode") ?: ""
                    if (challenge.isNotEmpty() && validate.isNotEmpty() && seccode.isNotEmpty()) {
                        // Verification succeeded; notify the SMS listener.
                        smsRequestListener?.onVerified(
                            needSms,
                            challenge,
                            validate,
                            seccode
                        )
                    } else {
                        // Verification failed; reset the dialog.
                        gt3GeetestUtils.showFailedDialog()
                    }
                }

                override fun onStatistics(s: String?) {
                    Timber.d("GT3BaseListener-->onStatistics-->$s")
                }

                override fun onClosed(i: Int) {
                    Timber.d("GT3BaseListener-->onClosed-->$i")
                }

                override fun onFailed(errorBean: GT3ErrorBean) {
                    // Only the SDK error description is shown to the user; the full bean goes to
                    // the log.
                    Timber.d("GT3BaseListener-->onFailed-->$errorBean")
                    // The toast shows errorBean.errorDesc using the Context passed to the constructor.
                    CustomToast.showText(context, errorBean.errorDesc, Toast.LENGTH_SHORT)
                }
            })
        }
        // The bean, with its listener attached, is passed in before startCustomFlow() is called.
        gt3GeetestUtils.init(gt3ConfigBean)
        // The custom flow starts only after init has received this call's bean and listener.
        gt3GeetestUtils.startCustomFlow()
    }
}
